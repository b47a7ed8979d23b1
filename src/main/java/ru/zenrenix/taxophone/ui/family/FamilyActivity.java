/*
 * Lists the client's cards by mask and ticks those the family may pay with. A tap asks
 * PaymentManager to switch the tapped card's flag, and on success reloads the whole list so the
 * ticks follow the service. The callback given to start is kept in a static field and run once,
 * when the screen finishes for good.
 */
package ru.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.payment.PaymentManager;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/** The client's family account: the client's cards, each ticked when the family may pay with it; a tap switches it. */
public class FamilyActivity extends BaseActivity {

    /**
     * Static so it reaches the instance that start opens, even after that instance is recreated;
     * each start replaces it.
     */
    private static Runnable closeCallback;

    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Kept in list order so a tapped position maps to its card; replaced on each load.
     */
    private List<CardForStorage> cards = new ArrayList<>();

    /** onClosed (may be null) runs when the screen closes, so that the opening screen takes up any change. */
    public static void start(Context context, Runnable onClosed) {
        closeCallback = onClosed;
        context.startActivity(new Intent(context, FamilyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.family_title);
        ListView list = findViewById(R.id.screen_list);
        // Multiple choice lets each row carry its own tick.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener((parent, view, position, id) -> {
            CardForStorage card = cards.get(position);
            // Sends the opposite of the flag from the last load: a ticked card is sent false. The
            // list then reloads, so the tick shows what the service holds.
            subscriptions.add(PaymentManager.getInstance().setCardFamilyAvailable(card.getCardId(), !card.isFamilyAvailable())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(done -> loadCards(), this::onError));
        });
        loadCards();
    }

    @Override
    protected void onDestroy() {
        subscriptions.dispose();
        // Read into a local so the field can be cleared before the callback runs.
        Runnable callback = closeCallback;
        // isFinishing is false when the screen is only recreated, so the callback stays for the
        // instance that finishes later.
        if (isFinishing() && callback != null) {
            // Cleared first so the callback runs only once.
            closeCallback = null;
            callback.run();
        }
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private void loadCards() {
        subscriptions.add(PaymentManager.getInstance().loadSimpleFamilyCards(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> showCards((List<CardForStorage>) loaded), this::onError));
    }

    private void showCards(List<CardForStorage> loaded) {
        cards = loaded;
        List<String> rows = new ArrayList<>();
        for (CardForStorage card : cards) {
            rows.add(card.getMask());
        }
        ListView list = findViewById(R.id.screen_list);
        // The ticks are set after the adapter so that they apply to the new rows.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        for (int i = 0; i < cards.size(); i++) {
            list.setItemChecked(i, cards.get(i).isFamilyAvailable());
        }
    }

    /**
     * Takes Object so that the same method reference can serve every subscribe call here.
     */
    private void onError(Object error) {
        ErrorLogger.getInstance().log((Throwable) error);
        showToast(R.string.auth_view_request_error);
    }
}
