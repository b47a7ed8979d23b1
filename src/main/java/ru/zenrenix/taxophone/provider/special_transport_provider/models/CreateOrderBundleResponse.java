package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Map;

/** The service's answer to a special transport bundle: its id, whether it runs on a route, and the parameters that ask for its crews. */
public class CreateOrderBundleResponse {

    private long bundleId;
    private boolean hasRoute;
    private Map<String, String> params;

    public long getBundleId() {
        return bundleId;
    }

    public boolean hasRoute() {
        return hasRoute;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
