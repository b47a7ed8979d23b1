/*
 * Reads a sum from the form and asks PaymentManager to create an invoice for the current client,
 * off the main thread, with the result handled back on it. The callback given to start is kept in
 * a static field, not in the intent, until the invoice succeeds or the screen finishes. The button
 * stays disabled while a request is pending and is enabled again on failure. Disposing the
 * subscriptions in onDestroy keeps a late result from touching a destroyed screen.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.payment.PaymentManager;
import client.ClientManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Tops up the client's balance: the taxi service makes an invoice for the sum entered and mails it.
 * Once the invoice is made, the callback the screen was opened with runs and the screen closes.
 */
public class FundsFillingActivity extends BaseActivity {

    /**
     * Static, so it reaches the new activity instance. Only one callback is held at a time, so a
     * second start replaces an earlier one that has not yet run.
     */
    private static Runnable filledCallback;

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /** Opens the top-up; onFilled (may be null) runs once the invoice is made. */
    public static void start(Context context, Runnable onFilled) {
        // Set before the activity starts, so the field is already in place when the screen's
        // request completes.
        filledCallback = onFilled;
        context.startActivity(new Intent(context, FundsFillingActivity.class));
    }

    /** The same top-up, opened from an order. */
    public static void startFromOrder(Context context, Runnable onFilled) {
        start(context, onFilled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.funds_filling_title);
        ((TextView) findViewById(R.id.screen_text)).setText(R.string.funds_filling_text);
        EditText amount = findViewById(R.id.screen_field);
        amount.setHint(R.string.funds_filling_amount_hint);
        // Allows digits and both decimal separators. Text such as "1.2.3" still gets through here,
        // but parsing rejects it and a snackbar is shown.
        amount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        Button button = findViewById(R.id.screen_button);
        button.setText(R.string.funds_filling_create_invoice);
        button.setOnClickListener(v -> createInvoice(amount.getText().toString()));
    }

    @Override
    protected void onDestroy() {
        subscriptions.dispose();
        // isFinishing is false when the screen is recreated for a configuration change, so a
        // rotated screen keeps its callback. The callback is dropped only on a real close.
        if (isFinishing()) {
            filledCallback = null;
        }
        super.onDestroy();
    }

    private void createInvoice(String amountText) {
        Button button = findViewById(R.id.screen_button);
        double amount;
        try {
            // For example, " 250,50 " is trimmed and the comma is replaced, giving "250.50", which
            // parses as 250.5. Empty text throws and shows the bad-amount message.
            amount = Double.parseDouble(amountText.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            Snackbar.make(button, R.string.funds_filling_bad_amount, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Disabled so repeated taps cannot create a second invoice while the first is pending.
        button.setEnabled(false);
        CreateInvoiceParam param = new CreateInvoiceParam(ClientManager.getInstance().getCurrentClientId(), amount);
        subscriptions.add(PaymentManager.getInstance().createInvoiceAsync(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(created -> {
                    // The field is copied and cleared before the callback runs, so the callback
                    // runs at most once.
                    Runnable callback = filledCallback;
                    filledCallback = null;
                    if (callback != null) {
                        callback.run();
                    }
                    setResult(RESULT_OK);
                    finish();
                }, error -> {
                    button.setEnabled(true);
                    // A server ApiException carries a message that can be shown to the client. Any
                    // other failure, such as a network error, shows the generic request error
                    // instead.
                    String message = error instanceof ServerApi.ApiException ? ((Throwable) error).getMessage() : getString(R.string.auth_view_request_error);
                    Snackbar.make(button, message, Snackbar.LENGTH_LONG).show();
                }));
    }
}
