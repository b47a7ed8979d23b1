/*
 * Holds one stop's id, name and coordinates behind getters only; nothing here sets them, so unset
 * fields stay 0 or null.
 */
package ru.zenrenix.taxophone.provider.routes_provider.models;

/** A stop of the city's route transport. */
public class Stop {

    private long id;
    private String name;
    private double latitude;
    private double longitude;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
