package ru.zenrenix.taxophone.provider.payment_provider.models;

/** A bank card as the payment gate knows it: the gate's card id. */
public class CommonCard {

    protected String cardId;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
