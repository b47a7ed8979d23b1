/*
 * Lists the client's current orders as rows of order id and state. onCreate first shows the count
 * passed by the opening screen with no rows. It then replaces the title and rows with each list
 * that AppController.observeOrders emits. The subscription lives until onDestroy.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.AppController;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/** The client's current orders, as the taxi service lists them. */
public class CurrentOrdersActivity extends BaseActivity {

    private static final String EXTRA_ORDERS_COUNT = "orders_count";

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /** Opens the list; until the service answers, the title shows the count the opening screen knew. */
    public static void start(Context context, int ordersCount) {
        // The count shows 0 when the extra is missing.
        context.startActivity(new Intent(context, CurrentOrdersActivity.class).putExtra(EXTRA_ORDERS_COUNT, ordersCount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        // With an empty list the rows start blank while the title already shows the known count.
        showOrders(getIntent().getIntExtra(EXTRA_ORDERS_COUNT, 0), Collections.emptyList());
        subscriptions.add(AppController.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orders -> showOrders(orders.size(), orders), error -> {
                    ErrorLogger.getInstance().log(error);
                    // After an error the screen keeps what it last showed; once the stream has
                    // failed, no further lists arrive.
                    showToast(R.string.auth_view_request_error);
                }));
    }

    @Override
    protected void onDestroy() {
        // dispose rather than clear, since the activity won't subscribe again.
        subscriptions.dispose();
        super.onDestroy();
    }

    private void showOrders(int count, List<CreatedOrder> orders) {
        ((TextView) findViewById(R.id.screen_title)).setText(getString(R.string.current_orders_title, count));
        List<String> rows = new ArrayList<>();
        for (CreatedOrder order : orders) {
            // Each row is built from the order's id and state through one string resource.
            rows.add(getString(R.string.current_orders_row, order.getOrderId(), order.getState()));
        }
        ((ListView) findViewById(R.id.screen_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, rows));
    }
}
