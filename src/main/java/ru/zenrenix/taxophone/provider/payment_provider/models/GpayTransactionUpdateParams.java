package ru.zenrenix.taxophone.provider.payment_provider.models;

/** Updates or completes the open wallet transaction, with the sum to pay now. */
public class GpayTransactionUpdateParams {

    private final String transactionId;
    private final long orderId;
    private final double amount;

    public GpayTransactionUpdateParams(String transactionId, long orderId, double amount) {
        this.transactionId = transactionId;
        this.orderId = orderId;
        this.amount = amount;
    }
}
