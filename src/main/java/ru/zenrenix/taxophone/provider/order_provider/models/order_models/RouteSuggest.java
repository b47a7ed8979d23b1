package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

/** A route (of route transport) the service suggests for the order. */
public class RouteSuggest {

    private long routeId;
    private boolean backWay;

    public long getRouteId() {
        return routeId;
    }

    /** The route is taken in its backward direction. */
    public boolean isBackWay() {
        return backWay;
    }
}
