package ru.zenrenix.taxophone.provider.auth_provider.internal;

/** The digit place of the service's phone template and of the phone field's mask. */
public final class PhoneMaskSymbols {

    public static final char TEMPLATE_DIGIT = '#';
    public static final char MASK_DIGIT = '_';

    private PhoneMaskSymbols() {
    }
}
