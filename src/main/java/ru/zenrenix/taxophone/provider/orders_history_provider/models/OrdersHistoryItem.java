package ru.zenrenix.taxophone.provider.orders_history_provider.models;

/** One past order of the client's history. */
public class OrdersHistoryItem {

    private long orderId;

    public long getOrderId() {
        return orderId;
    }
}
