package ru.zenrenix.taxophone.provider.payment_provider.models;

/** A card of the client as the app lists and keeps it. */
public class CardForStorage extends CommonCard {

    private String mask;
    private boolean sberPay;
    private boolean familyAvailable;

    /** The card's number as shown, e.g. "**** 4242". */
    public String getMask() {
        return mask;
    }

    public boolean isSberPayCard() {
        return sberPay;
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }
}
