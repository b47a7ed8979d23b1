package ru.zenrenix.taxophone.provider.time_provider.models;

import java.util.TimeZone;

/** A time zone as the service names it (e.g. an order's departure time zone). */
public class TaxophoneTimeZone {

    /** The device's own time zone. */
    public static final TaxophoneTimeZone CURRENT = new TaxophoneTimeZone(TimeZone.getDefault().getID());

    private final String id;

    public TaxophoneTimeZone(String id) {
        this.id = id;
    }
}
