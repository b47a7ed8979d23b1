/*
 * Loads the client's order history off the main thread and lists one row per item on it. When the
 * intent asks for it, the row whose order id matches the provider's selected item is checked. The
 * close listener is held in a static field from start until the screen finishes, then runs once.
 * The load is disposed on destroy so it cannot reach views that are gone.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import history.OrdersHistoryProvider;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/** The client's finished orders, as the taxi service lists them; the open item is marked when asked. */
public class OrdersHistoryActivity extends BaseActivity {

    /** Run once when the screen it was handed to closes. */
    public interface OnCloseListener {
        void onClose();
    }

    private static final String EXTRA_SHOW_SELECTED = "show_selected";

    /**
     * Static, so it reaches the activity instance. Each start replaces it, so only one pending
     * listener exists.
     */
    private static OnCloseListener closeListener;

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /** Opens the history; showSelected marks OrdersHistoryProvider's open item. The listener (may be null) runs on close. */
    public static void start(Context context, boolean showSelected, OnCloseListener listener) {
        closeListener = listener;
        context.startActivity(new Intent(context, OrdersHistoryActivity.class).putExtra(EXTRA_SHOW_SELECTED, showSelected));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.orders_history_title);
        subscriptions.add(OrdersHistoryProvider.getInstance().loadHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showHistory, error -> {
                    ErrorLogger.getInstance().log(error);
                    showToast(R.string.auth_view_request_error);
                }));
    }

    @Override
    protected void onDestroy() {
        // Disposed before anything else, so a load that completes late never calls showHistory on
        // a destroyed screen.
        subscriptions.dispose();
        OnCloseListener listener = closeListener;
        // isFinishing rules out recreation for a configuration change. Clearing the field first
        // means the listener runs at most once.
        if (isFinishing() && listener != null) {
            closeListener = null;
            listener.onClose();
        }
        super.onDestroy();
    }

    private void showHistory(List<OrdersHistoryItem> items) {
        // Null when marking was not requested, so no row is checked.
        OrdersHistoryItem selected = getIntent().getBooleanExtra(EXTRA_SHOW_SELECTED, false)
                ? OrdersHistoryProvider.getInstance().getSelectedItem() : null;
        ListView list = findViewById(R.id.screen_list);
        List<String> rows = new ArrayList<>();
        for (OrdersHistoryItem item : items) {
            rows.add(getString(R.string.orders_history_row, item.getOrderId(), item.getDeparture(), item.getArrival(), item.getCost()));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, rows));
        for (int i = 0; i < items.size(); i++) {
            // Matched by order id, not by identity, because the selected item comes from the
            // provider while the list comes from a fresh load. For example, if the selected id is
            // 42 and it sits at index 3, row 3 is checked.
            if (selected != null && items.get(i).getOrderId() == selected.getOrderId()) {
                list.setItemChecked(i, true);
            }
        }
    }
}
