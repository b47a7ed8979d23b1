package ru.zenrenix.taxophone.provider.time_provider.models;

import java.util.TimeZone;

/** A time zone the app shows times in: a city's, or the device's (CURRENT). */
public class TaxophoneTimeZone {

    /** The device's time zone. */
    public static final TaxophoneTimeZone CURRENT = new TaxophoneTimeZone(TimeZone.getDefault().getID());

    private final String id;

    public TaxophoneTimeZone(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(id);
    }
}
