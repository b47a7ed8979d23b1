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

/** The client's finished orders, as the taxi service lists them; the open item is marked when asked. */
public class OrdersHistoryActivity extends BaseActivity {

    /** Run once when the screen it was handed to closes. */
    public interface OnCloseListener {
        void onClose();
    }

    private static final String EXTRA_SHOW_SELECTED = "show_selected";

    private static OnCloseListener closeListener;

    private final j8.a_2 subscriptions = new j8.a_2();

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
        subscriptions.c(OrdersHistoryProvider.getInstance().loadHistory()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(this::showHistory, error -> {
                    ErrorLogger.getInstance().log(error);
                    showToast(R.string.auth_view_request_error);
                }));
    }

    @Override
    protected void onDestroy() {
        subscriptions.f();
        OnCloseListener listener = closeListener;
        if (isFinishing() && listener != null) {
            closeListener = null;
            listener.onClose();
        }
        super.onDestroy();
    }

    private void showHistory(List<OrdersHistoryItem> items) {
        OrdersHistoryItem selected = getIntent().getBooleanExtra(EXTRA_SHOW_SELECTED, false)
                ? OrdersHistoryProvider.getInstance().getSelectedItem() : null;
        ListView list = findViewById(R.id.screen_list);
        List<String> rows = new ArrayList<>();
        for (OrdersHistoryItem item : items) {
            rows.add(getString(R.string.orders_history_row, item.getOrderId(), item.getDeparture(), item.getArrival(), item.getCost()));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, rows));
        for (int i = 0; i < items.size(); i++) {
            if (selected != null && items.get(i).getOrderId() == selected.getOrderId()) {
                list.setItemChecked(i, true);
            }
        }
    }
}
