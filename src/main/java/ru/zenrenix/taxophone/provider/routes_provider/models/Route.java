package ru.zenrenix.taxophone.provider.routes_provider.models;

import java.util.List;

/** A route of the city's route transport (a bus line) and its stops in order. */
public class Route {

    private long id;
    private String number;
    private List<Long> stopIds;

    public long getId() {
        return id;
    }

    public List<Long> getStopIds() {
        return stopIds;
    }
}
