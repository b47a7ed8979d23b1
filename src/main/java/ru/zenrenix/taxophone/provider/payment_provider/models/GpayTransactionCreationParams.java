package ru.zenrenix.taxophone.provider.payment_provider.models;

/** Opens a wallet transaction: for an order (orderId above 0) or for the client's account. */
public class GpayTransactionCreationParams {

    private final long orderId;
    private final String paymentSystem;

    public GpayTransactionCreationParams(long orderId, String paymentSystem) {
        this.orderId = orderId;
        this.paymentSystem = paymentSystem;
    }
}
