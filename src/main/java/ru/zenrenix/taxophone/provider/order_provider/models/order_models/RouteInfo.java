package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.List;

/** The routes the service suggests for an order, with the stops to board and to leave at. */
public class RouteInfo {

    private List<RouteSuggest> routeSuggests;
    private Long sourceStopId;
    private Long destStopId;

    public List<RouteSuggest> getRouteSuggests() {
        return routeSuggests;
    }

    public Long getSourceStopId() {
        return sourceStopId;
    }

    public Long getDestStopId() {
        return destStopId;
    }
}
