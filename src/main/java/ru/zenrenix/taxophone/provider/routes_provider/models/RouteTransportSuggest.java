package ru.zenrenix.taxophone.provider.routes_provider.models;

/** A route the service suggests for a trip, and whether it is ridden in its own direction. */
public class RouteTransportSuggest {

    private final Route route;
    private final boolean forward;

    public RouteTransportSuggest(Route route, boolean forward) {
        this.route = route;
        this.forward = forward;
    }

    public Route getRoute() {
        return route;
    }
}
