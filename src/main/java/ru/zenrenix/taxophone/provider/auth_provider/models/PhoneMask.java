package ru.zenrenix.taxophone.provider.auth_provider.models;

/** The service's phone template (see PhoneMaskSymbols) and the prefix a new number starts with. */
public class PhoneMask {

    private String template;
    private String prefix;

    public String getTemplate() {
        return template;
    }

    public String getPrefix() {
        return prefix;
    }
}
