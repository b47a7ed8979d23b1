package ru.zenrenix.taxophone.provider.payment_provider.models;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/** Pays a sum through a wallet: a top-up, or the driver's tips for an order (with its crew). */
public class GpayRefillTransactionParams {

    private final PaymentOptions.GpayCardInfo cardInfo;
    private final String cardId;
    private final double amount;
    private final CrewInfo crew;
    private final long orderId;
    private String paymentSystem = "gpay";

    public GpayRefillTransactionParams(PaymentOptions.GpayCardInfo cardInfo, String cardId, double amount, CrewInfo crew, long orderId) {
        this.cardInfo = cardInfo;
        this.cardId = cardId;
        this.amount = amount;
        this.crew = crew;
        this.orderId = orderId;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
