/*
 * Keeps the current city's stops so repeat calls need no request. getStops returns the kept list
 * when there is one. Otherwise it asks the service with the city id and, when a last location is
 * known, the client's coordinates, and keeps the answer. refresh clears the kept list so the next
 * getStops asks again.
 */
package dd;

import android.location.Location;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import city.CityManager;
import io.reactivex.Single;
import location.LocationProvider;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/** The current city's route transport stops, the nearest to the client first; kept until refresh. */
public class RouteTransportProvider {

    private static final RouteTransportProvider INSTANCE = new RouteTransportProvider();

    /** The service's answer to GET /route_transport/stops. */
    private static class Stops {
        List<Stop> stops;
    }

    private volatile List<Stop> stops;

    public static RouteTransportProvider getInstance() {
        return INSTANCE;
    }

    /** The next getStops asks the service again. */
    public void refresh() {
        stops = null;
    }

    public Single<List<Stop>> getStops() {
        return Single.fromCallable(() -> {
            // The field is read once into a local, so a refresh between the check and the return
            // can't turn the result into null.
            List<Stop> kept = stops;
            if (kept != null) {
                return kept;
            }
            CityInfo city = CityManager.getInstance().getCurrentCity();
            // Thrown inside fromCallable, so it reaches the subscriber as the Single's error.
            if (city == null) {
                throw new IllegalStateException("No city is chosen");
            }
            StringBuilder path = new StringBuilder("/route_transport/stops?city_id=").append(URLEncoder.encode(city.getId(), "UTF-8"));
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null) {
                // Locale.US keeps a dot as the decimal mark, and %f prints six decimals: 55.75
                // becomes 55.750000.
                path.append(String.format(Locale.US, "&lat=%f&lon=%f", location.getLatitude(), location.getLongitude()));
            }
            // The answer is kept before it is returned. If it holds no stops list, nothing is
            // kept, and the next call asks again.
            return stops = ServerApi.get(path.toString(), Stops.class).stops;
        });
    }
}
