/*
 * Counts the route transport vehicles in the current city by polling the service every ten seconds
 * on the io scheduler. Each tick builds the request path from the current city and the selected
 * route at that moment, so changing either takes effect on the next tick.
 */
package transport;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import city.CityManager;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import routes.RoutesStore;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/** How many route transport vehicles are out in the current city (on the chosen route, if any), asked every ten seconds. */
public class TransportUpdatesProvider {

    private static final long POLL_SECONDS = 10;

    private static final TransportUpdatesProvider INSTANCE = new TransportUpdatesProvider();

    /** The service's answer to GET /route_transport/vehicles. */
    private static class Vehicles {
        /**
         * Filled from the vehicles field of the service's JSON answer.
         */
        List<CrewInfo> vehicles;
    }

    public static TransportUpdatesProvider getInstance() {
        return INSTANCE;
    }

    public Observable<Integer> getCountUpdates() {
        // The first tick comes at once, then one every 10 seconds. An exception thrown by count
        // ends the stream with that error, and no more ticks follow.
        Observable<Integer> counts = Observable.interval(0, POLL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> count());
        return counts;
    }

    private int count() throws Exception {
        CityInfo city = CityManager.getInstance().getCurrentCity();
        // Without a city no request is made, and the count is 0.
        if (city == null) {
            return 0;
        }
        // The city id is URL-encoded because it is text. For city "omsk" with no route selected
        // the path is /route_transport/vehicles?city_id=omsk.
        StringBuilder path = new StringBuilder("/route_transport/vehicles?city_id=").append(URLEncoder.encode(city.getId(), "UTF-8"));
        Route route = RoutesStore.getInstance().getSelectedRoute();
        if (route != null) {
            // The route id is appended unencoded and narrows the count to that route.
            path.append("&route_id=").append(route.getId());
        }
        return ServerApi.get(path.toString(), Vehicles.class).vehicles.size();
    }
}
