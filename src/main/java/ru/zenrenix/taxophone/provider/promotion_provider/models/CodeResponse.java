package ru.zenrenix.taxophone.provider.promotion_provider.models;

/** The taxi service's answer to a code check: the code's kind ("promo" or "referral") and its discount in percent. */
public class CodeResponse {

    public static final String PROMO = "promo";
    public static final String REFERRAL = "referral";

    private String code;
    private String kind;
    private int discount;

    public String getKind() {
        return kind;
    }
}
