package ru.zenrenix.taxophone.provider.payment_provider.models;

import app.payment.PaymentManager;

/** The payment choice as the user edits it before it is applied to the live PaymentOptions. */
public class PaymentOptionsForEdit {

    String paymentType;
    String cardId;
    boolean useBonus;
    double bonusSum;
    double totalSum;

    public PaymentOptionsForEdit(String paymentType, String cardId, boolean useBonus, double bonusSum, double totalSum) {
        this.paymentType = paymentType;
        this.cardId = cardId;
        this.useBonus = useBonus;
        this.bonusSum = bonusSum;
        this.totalSum = totalSum;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public boolean useBonus() {
        return useBonus;
    }

    /** The bonus the service lets the current order use, capped by the total; 0 without the bonus. */
    public double getDiscountForCurrentOrder() {
        return useBonus ? Math.min(PaymentManager.getInstance().getBonusLimit(), totalSum) : 0.0;
    }
}
