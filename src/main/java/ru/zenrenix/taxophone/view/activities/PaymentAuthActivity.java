package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.payment.PaymentManager;
import core.AppController;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The bank's confirmation of the current order's card payment. The bank's page (at the path
 * PaymentManager keeps) can't be had here, so the screen names it and takes the code the bank sent,
 * which goes to the taxi service. Once the service has answered, the screen closes with RESULT_OK
 * and the opening screen checks the payment; back closes it with RESULT_CANCELED.
 */
public class PaymentAuthActivity extends BaseActivity {

    /** The request codes the opening screen reads the result under: the trip's payment, and tips. */
    public static final int REQUEST_PAYMENT = 525;
    public static final int REQUEST_TIPS = 351;

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), REQUEST_PAYMENT);
    }

    public static void startForTips(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), REQUEST_TIPS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.payment_auth_title);
        ((TextView) findViewById(R.id.screen_text)).setText(
                getString(R.string.payment_auth_text, PaymentManager.getInstance().getConfirmationPath()));
        EditText code = findViewById(R.id.screen_field);
        code.setHint(R.string.payment_auth_code_hint);
        Button button = findViewById(R.id.screen_button);
        button.setText(R.string.payment_auth_confirm);
        button.setOnClickListener(v -> confirm(code.getText().toString().trim()));
    }

    @Override
    protected void onDestroy() {
        subscriptions.dispose();
        super.onDestroy();
    }

    private void confirm(String code) {
        Button button = findViewById(R.id.screen_button);
        PaymentManager payments = PaymentManager.getInstance();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        String paymentId = order != null ? payments.getPendingPaymentId(order.getOrderId()) : "";
        button.setEnabled(false);
        subscriptions.add(payments.confirmCardPayment(paymentId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> {
                    setResult(RESULT_OK);
                    finish();
                }, error -> {
                    button.setEnabled(true);
                    String message = error instanceof ServerApi.ApiException ? error.getMessage() : getString(R.string.auth_view_request_error);
                    Snackbar.make(button, message, Snackbar.LENGTH_LONG).show();
                }));
    }
}
