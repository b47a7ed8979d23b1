package routes;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import city.CityManager;
import crews.CrewTypesProvider;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * The current city's route transport (buses): its routes, stops and vehicles as loaded from the
 * service, the route and stops the client chose, and the routes suggested for his trip. Loaded data
 * is shown once applyLoadedRoutes takes it.
 */
public class RoutesStore {

    /** The index of the stops tab among the route transport tabs (routes, stops). */
    private static final int STOPS_TAB_INDEX = 1;

    private static final RoutesStore INSTANCE = new RoutesStore();

    /** The service's answers to GET /route_transport/... */
    private static class Routes {
        List<Route> routes;
    }

    private static class Stops {
        List<Stop> stops;
    }

    private static class Vehicles {
        List<CrewInfo> vehicles;
    }

    private volatile List<Route> routes = Collections.emptyList();
    private volatile List<Stop> stops = Collections.emptyList();
    private volatile List<CrewInfo> vehicles = Collections.emptyList();
    private volatile List<Route> loadedRoutes;
    private volatile List<Stop> loadedStops;
    private volatile List<CrewInfo> loadedVehicles;
    private volatile List<RouteTransportSuggest> routeSuggests = Collections.emptyList();
    private volatile Route selectedRoute;
    private volatile Stop selectedStop;
    private volatile Stop sourceStop;
    private volatile Stop destinationStop;
    private volatile boolean routeVisible;
    private volatile boolean routeTransportEnabled;

    public static RoutesStore getInstance() {
        return INSTANCE;
    }

    /** Drops what was loaded and gives the id of the city's bus crew type; an error if the city has none. */
    public Single<Integer> reload() {
        return Single.fromCallable(() -> {
            loadedRoutes = null;
            loadedStops = null;
            loadedVehicles = null;
            List<CrewType> types = CrewTypesProvider.getInstance().getCrewTypes();
            if (types != null) {
                for (CrewType type : types) {
                    if (type.isBusType()) return type.getCrewTypeId();
                }
            }
            throw new IOException("The city has no route transport");
        });
    }

    public Single<List<Route>> loadRoutes() {
        return Single.fromCallable(() -> loadedRoutes = ServerApi.get(path("routes"), Routes.class).routes);
    }

    public Single<List<Stop>> loadStops() {
        return Single.fromCallable(() -> loadedStops = ServerApi.get(path("stops"), Stops.class).stops);
    }

    /** The vehicles on the city's routes now. */
    public Single<List<CrewInfo>> loadTransport() {
        return Single.fromCallable(() -> loadedVehicles = ServerApi.get(path("vehicles"), Vehicles.class).vehicles);
    }

    private static String path(String what) throws IOException {
        CityInfo city = CityManager.getInstance().getCurrentCity();
        if (city == null) {
            throw new IOException("No city is chosen");
        }
        return "/route_transport/" + what + "?city_id=" + URLEncoder.encode(city.getId(), "UTF-8");
    }

    /** Shows what was loaded. */
    public void applyLoadedRoutes() {
        if (loadedRoutes != null) routes = loadedRoutes;
        if (loadedStops != null) stops = loadedStops;
        if (loadedVehicles != null) vehicles = loadedVehicles;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /** The buses on the city's routes, as loaded last. */
    public List<CrewInfo> getVehicles() {
        return vehicles;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public void clearRoutes() {
        routes = Collections.emptyList();
    }

    public void clearStops() {
        stops = Collections.emptyList();
    }

    /** The shown route with this id, or null. */
    public Route getRoute(long id) {
        for (Route route : routes) {
            if (route.getId() == id) return route;
        }
        return null;
    }

    /** The shown stop with this id, or null. */
    public Stop getStop(long id) {
        for (Stop stop : stops) {
            if (stop.getId() == id) return stop;
        }
        return null;
    }

    public Stop findStop(long id) {
        return getStop(id);
    }

    public int getStopsTabIndex() {
        return STOPS_TAB_INDEX;
    }

    public void setRouteSuggests(List<RouteTransportSuggest> suggests) {
        routeSuggests = new ArrayList<>(suggests);
    }

    public void setSelectedRoute(Route route) {
        selectedRoute = route;
    }

    public Route getSelectedRoute() {
        return selectedRoute;
    }

    public void setSelectedStop(Stop stop) {
        selectedStop = stop;
    }

    public void setSourceStop(Stop stop) {
        sourceStop = stop;
    }

    public void setDestinationStop(Stop stop) {
        destinationStop = stop;
    }

    public void setRouteVisible(boolean visible) {
        routeVisible = visible;
    }

    public boolean isRouteSelected() {
        return selectedRoute != null;
    }

    public boolean isStopSelected() {
        return selectedStop != null;
    }

    /** The trip's stops are both set. */
    public boolean isRouteSet() {
        return sourceStop != null && destinationStop != null;
    }

    /** A chosen route is shown on the map. */
    public boolean isRouteModeActive() {
        return routeVisible && selectedRoute != null;
    }

    public boolean isRouteTransportEnabled() {
        return routeTransportEnabled;
    }

    public void setRouteTransportEnabled(boolean enabled) {
        routeTransportEnabled = enabled;
    }

    /** Forgets the client's choice: route, stops and suggestions. */
    public void clear() {
        selectedRoute = null;
        selectedStop = null;
        sourceStop = null;
        destinationStop = null;
        routeSuggests = Collections.emptyList();
    }

    /** Forgets everything, loaded data too (another city). */
    public void reset() {
        clear();
        routes = Collections.emptyList();
        stops = Collections.emptyList();
        vehicles = Collections.emptyList();
        loadedRoutes = null;
        loadedStops = null;
        loadedVehicles = null;
        routeVisible = false;
        routeTransportEnabled = false;
    }
}
