package specials;

import android.location.Location;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import city.CityManager;
import io.reactivex.Single;
import location.LocationProvider;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * Special transport: the service makes a bundle for the client's city and place, whose parameters
 * ask for its crews; while the client orders it, its flow is active.
 */
public class SpecialTransportManager {

    private static final SpecialTransportManager INSTANCE = new SpecialTransportManager();

    /** The service's answer to GET /crews. */
    private static class Crews {
        List<CrewInfo> crews;
    }

    private volatile boolean flowActive;
    private volatile CreateOrderBundleResponse bundle;

    public static SpecialTransportManager getInstance() {
        return INSTANCE;
    }

    public boolean isFlowActive() {
        return flowActive;
    }

    public boolean isActive() {
        return isFlowActive();
    }

    public void setFlowActive(boolean active) {
        flowActive = active;
    }

    /** Asks the service for a bundle in the current city at the client's place; "special transport unavailable" where there is none. */
    public Single<CreateOrderBundleResponse> createOrderBundle() {
        return Single.fromCallable(() -> {
            CityInfo city = CityManager.getInstance().getCurrentCity();
            Map<String, Object> request = new HashMap<>();
            request.put("city_id", city != null ? city.getId() : null);
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null) {
                request.put("latitude", location.getLatitude());
                request.put("longitude", location.getLongitude());
            }
            return bundle = ServerApi.post("/special_transport/bundle", request, CreateOrderBundleResponse.class);
        });
    }

    /** Reads the bundle again from the service and gives its crews request's parameters. */
    public Single<Map<String, String>> reload() {
        return Single.fromCallable(() -> {
            CreateOrderBundleResponse current = bundle;
            if (current == null) {
                throw new IllegalStateException("No special transport bundle");
            }
            bundle = ServerApi.get("/special_transport/bundle?bundle_id=" + current.getBundleId(), CreateOrderBundleResponse.class);
            return getRequestParams();
        });
    }

    /** The parameters that ask for the bundle's crews, or none without a bundle. */
    public Map<String, String> getRequestParams() {
        CreateOrderBundleResponse current = bundle;
        return current != null && current.getParams() != null ? current.getParams() : Collections.emptyMap();
    }

    /** The crews the parameters ask for. */
    public Single<List<CrewInfo>> loadCrews(Map<String, String> params) {
        return Single.fromCallable(() -> {
            StringBuilder path = new StringBuilder("/crews");
            char separator = '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                path.append(separator).append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
            return ServerApi.get(path.toString(), Crews.class).crews;
        });
    }

    /** The bundle runs on a fixed route. */
    public boolean hasRoute() {
        CreateOrderBundleResponse current = bundle;
        return current != null && current.hasRoute();
    }
}
