package ru.zenrenix.taxophone.provider.payment_provider.models;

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
}
