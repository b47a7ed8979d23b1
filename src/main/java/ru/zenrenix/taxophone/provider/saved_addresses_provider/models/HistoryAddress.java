package ru.zenrenix.taxophone.provider.saved_addresses_provider.models;

/** An address the client used or saved before. */
public class HistoryAddress {

    private Long id;
    private String name;
    private double lat;
    private double lon;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }
}
