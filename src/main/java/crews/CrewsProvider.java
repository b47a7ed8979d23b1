package crews;

import android.location.Location;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import city.CityManager;
import core.AppController;
import io.reactivex.Single;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import location.LocationProvider;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * The crews near the client, as the service finds them around the last location (or the current
 * city's centre without one): all of them, those of the chosen crew type, or those offered for
 * the current order. The streams ask again every ten seconds; the last list is kept.
 */
public class CrewsProvider {

    private static final long POLL_SECONDS = 10;

    private static final CrewsProvider INSTANCE = new CrewsProvider();

    /** The service's answer to GET /crews. */
    private static class Crews {
        List<CrewInfo> crews;
    }

    private volatile List<CrewInfo> crews;
    private volatile boolean crewsLoaded;
    private volatile boolean crewsVisible = true;
    private volatile boolean autoAssign = true;

    public static CrewsProvider getInstance() {
        return INSTANCE;
    }

    /** All crews near the client. */
    public Flowable<List<CrewInfo>> observeNearbyCrews() {
        return poll(false, false);
    }

    /** The crews of the chosen crew type near the client. */
    public Flowable<List<CrewInfo>> observeChosenTypeCrews() {
        return poll(true, false);
    }

    public Flowable<List<CrewInfo>> getAllCrews() {
        return poll(false, false);
    }

    public Flowable<List<CrewInfo>> getAvailableCrews() {
        return poll(true, false);
    }

    /** The crews of the chosen type that the service offers for the current order. */
    public Flowable<List<CrewInfo>> getOrderCrews() {
        return poll(true, true);
    }

    /** The crews of the chosen type near the client, once; they count as loaded. */
    public Single<List<CrewInfo>> loadCrews() {
        return Single.fromCallable(() -> {
            List<CrewInfo> loaded = request(true, false);
            crews = loaded;
            crewsLoaded = true;
            return loaded;
        });
    }

    /** An answer that comes once its poll is stopped (its screen paused or closed) is dropped: it can't replace the crews found since. */
    private Flowable<List<CrewInfo>> poll(boolean chosenType, boolean forOrder) {
        return Flowable.defer(() -> {
            AtomicBoolean stopped = new AtomicBoolean();
            return Flowable.interval(0, POLL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                    .map(tick -> request(chosenType, forOrder))
                    .doOnNext(found -> {
                        if (!stopped.get()) crews = found;
                    })
                    .doOnCancel(() -> stopped.set(true));
        });
    }

    private List<CrewInfo> request(boolean chosenType, boolean forOrder) throws IOException {
        StringBuilder path = new StringBuilder("/crews?");
        Location location = LocationProvider.getInstance().getLastLocation();
        CityInfo city = CityManager.getInstance().getCurrentCity();
        if (location != null) {
            path.append(String.format(Locale.US, "lat=%f&lon=%f", location.getLatitude(), location.getLongitude()));
        } else if (city != null && city.getCityCircle() != null && city.getCityCircle().isValid()) {
            path.append(String.format(Locale.US, "lat=%f&lon=%f", city.getCityCircle().getLatitude(), city.getCityCircle().getLongitude()));
        } else {
            throw new IOException("No location and no city to find crews around");
        }
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (chosenType && type != null) {
            path.append("&crew_type_id=").append(type.getCrewTypeId());
        }
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (forOrder && order != null) {
            path.append("&order_id=").append(order.getOrderId());
        }
        if (city != null) {
            path.append("&city_id=").append(URLEncoder.encode(city.getId(), "UTF-8"));
        }
        return ServerApi.get(path.toString(), Crews.class).crews;
    }

    /** The last crews found, or null. */
    public List<CrewInfo> getCrews() {
        return crews;
    }

    public boolean hasCrews() {
        List<CrewInfo> list = crews;
        return list != null && !list.isEmpty();
    }

    /** The crews were loaded by loadCrews since the last clear. */
    public boolean isCrewsLoaded() {
        return crewsLoaded;
    }

    public void clear() {
        crews = null;
        crewsLoaded = false;
    }

    /** The last found crew with this id, or null. */
    public CrewInfo getCrew(int crewId) {
        List<CrewInfo> list = crews;
        if (list != null) {
            for (CrewInfo crew : list) {
                if (crew.getId() == crewId) return crew;
            }
        }
        return null;
    }

    public void setCrewsVisible(boolean visible) {
        crewsVisible = visible;
    }

    public boolean isCrewsDisplayEnabled() {
        return crewsVisible;
    }

    public boolean isCrewsHidden() {
        return !crewsVisible;
    }

    /** The client may pick a crew himself: the chosen type allows it. */
    public boolean isCrewSelectionEnabled() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        return type != null && type.isCrewSelectionAllowed();
    }

    /** Whether the service picks the crew for the order; the client picking one turns it off. */
    public void setAutoAssign(boolean assign) {
        autoAssign = assign;
    }
}
