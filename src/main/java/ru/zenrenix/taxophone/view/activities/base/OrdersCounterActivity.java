package ru.zenrenix.taxophone.view.activities.base;

import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import core.AppController;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/**
 * The base of the screens with the orders counter: each time the screen is shown, it loads the
 * client's current orders from the taxi service and counts them.
 */
public class OrdersCounterActivity extends LocationActivity {

    private final j8.a_2 counterSubscriptions = new j8.a_2();
    private List<CreatedOrder> orders = Collections.emptyList();

    @Override
    protected void onResume() {
        super.onResume();
        counterSubscriptions.c(AppController.getInstance().observeOrders()
                .q0(f9.a_2.b())
                .X(i8.a_2.a())
                .m0(loaded -> orders = loaded, ErrorLogger.getInstance()::log));
    }

    @Override
    protected void onPause() {
        counterSubscriptions.e();
        super.onPause();
    }

    /** The client's current orders, as last loaded. */
    public int getOrdersCount() {
        return orders.size();
    }

    /** The client has current orders besides the one this app follows. */
    public boolean hasOtherOrders() {
        CreatedOrder current = AppController.getInstance().getCurrentOrder();
        for (CreatedOrder order : orders) {
            if (current == null || order.getOrderId() != current.getOrderId()) {
                return true;
            }
        }
        return false;
    }

    public void showOrdersCount(int count, TextView view) {
        view.setText(String.valueOf(count));
    }
}
