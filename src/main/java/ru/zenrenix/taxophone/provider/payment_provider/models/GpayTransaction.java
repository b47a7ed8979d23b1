package ru.zenrenix.taxophone.provider.payment_provider.models;

/** A wallet (Google Pay or SberPay) transaction opened on the taxi service, with the card it pays by. */
public class GpayTransaction {

    /** No transaction: the wallet isn't used. */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    private String transactionId;
    private String cardId;

    public String getTransactionId() {
        return transactionId;
    }

    public String getCardId() {
        return cardId;
    }
}
