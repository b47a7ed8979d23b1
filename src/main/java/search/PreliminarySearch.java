package search;

import android.location.Location;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import city.CityManager;
import io.reactivex.Single;
import org.reactivestreams.Publisher;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import location.LocationProvider;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * The address search the menu opens with before the client types: the service's addresses of the
 * current city nearest to the client, searched again each time they are marked as needing it.
 */
public class PreliminarySearch {

    private static final PreliminarySearch INSTANCE = new PreliminarySearch();

    /** The service's answer to GET /addresses/search. */
    private static class Addresses {
        List<HistoryAddress> addresses;
    }

    private final BehaviorSubject<Boolean> needsUpdate = BehaviorSubject.createDefault(true);

    public static PreliminarySearch getInstance() {
        return INSTANCE;
    }

    /** The search works once a city is chosen. */
    public boolean isEnabled() {
        return CityManager.getInstance().getCurrentCity() != null;
    }

    public void setNeedsUpdate(boolean needed) {
        needsUpdate.onNext(needed);
    }

    /** The city to search in; an error until one is chosen, so that the caller tries again. */
    public Single<CityInfo> observeQueries() {
        return Single.fromCallable(() -> {
            CityInfo city = CityManager.getInstance().getCurrentCity();
            if (city == null) {
                throw new IllegalStateException("No city to search addresses in");
            }
            return city;
        });
    }

    /** The addresses found, each time the search needs an update. */
    public Publisher<List<HistoryAddress>> getQueryTransformer() {
        Flowable<List<HistoryAddress>> results = needsUpdate.toFlowable(BackpressureStrategy.LATEST)
                .filter(needed -> needed)
                .observeOn(Schedulers.io())
                .map(needed -> search());
        return results;
    }

    private List<HistoryAddress> search() throws Exception {
        CityInfo city = CityManager.getInstance().getCurrentCity();
        if (city == null) {
            return new ArrayList<>();
        }
        StringBuilder path = new StringBuilder("/addresses/search?query=&city_id=")
                .append(URLEncoder.encode(city.getId(), "UTF-8"));
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            path.append(String.format(Locale.US, "&lat=%f&lon=%f", location.getLatitude(), location.getLongitude()));
        }
        return ServerApi.get(path.toString(), Addresses.class).addresses;
    }
}
