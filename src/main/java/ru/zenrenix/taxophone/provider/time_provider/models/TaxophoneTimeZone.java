package ru.zenrenix.taxophone.provider.time_provider.models;

import java.util.TimeZone;

/** A time zone the taxi service names; CURRENT is the device's. */
public class TaxophoneTimeZone {

    public static final TaxophoneTimeZone CURRENT = new TaxophoneTimeZone(TimeZone.getDefault().getID());

    private final String id;

    public TaxophoneTimeZone(String id) {
        this.id = id;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(id);
    }
}
