package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/** The work copy of a created order that the client edits. */
public class UpdatedOrder {

    private final long orderId;

    /** A copy of the created order to edit. */
    public UpdatedOrder(CreatedOrder order) {
        orderId = order.getOrderId();
    }

    public long getOrderId() {
        return orderId;
    }
}
