package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card sent to the payment gate to be added or bound: its number, holder, expiry and CVV. The
 * gate's answer to a binding may name a bank page to open for the holder's consent.
 */
public class CardForGate extends CommonCard {

    private String number;
    private String holder;
    private String expiry;
    private String cvv;
    private String authorizationPath;

    public CardForGate(String number, String holder, String expiry, String cvv) {
        this.number = number;
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    /** The bank's online page has to confirm the binding. */
    public boolean needToOpenSBOL() {
        return authorizationPath != null && !authorizationPath.isEmpty();
    }
}
