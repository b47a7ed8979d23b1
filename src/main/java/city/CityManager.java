package city;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import location.LocationProvider;
import logging.ErrorLogger;
import crews.CrewTypesProvider;
import roadevents.RoadEventsManager;
import roadevents.RoadEventsStore;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

/**
 * The city the app works in, and the service's groups (VTM) with their cities. The chosen city is
 * kept in the app's preferences by saveCity; a new city loads its crew types and road events.
 */
public class CityManager {

    private static final String PREFERENCES = "city";
    private static final String SAVED_CITY = "city";

    private static final CityManager INSTANCE = new CityManager();

    /** The service's answer to GET /cities. */
    private static class VtmGroups {
        List<VtmInfo> vtmGroups;
    }

    private final BehaviorSubject<VtmInfo> vtmInfo = BehaviorSubject.create();
    private volatile List<VtmInfo> vtmList = Collections.emptyList();
    private volatile CityInfo currentCity;
    private CityInfo defaultCity;
    private boolean cityChanged;
    private volatile boolean loading;

    public static CityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the groups and their cities (unless a load is under way); without a current city, takes
     * the saved one, or else the city at the last location, as the service finds it.
     */
    public synchronized void initialize() {
        if (loading) {
            return;
        }
        loading = true;
        Completable.fromAction(this::load).subscribeOn(Schedulers.io())
                .doFinally(() -> loading = false)
                .subscribe(() -> { }, ErrorLogger.getInstance()::log);
    }

    private void load() throws IOException {
        List<VtmInfo> groups = ServerApi.get("/cities", VtmGroups.class).vtmGroups;
        vtmList = groups != null ? groups : Collections.emptyList();
        if (currentCity == null) {
            CityInfo city = ServerApi.GSON.fromJson(preferences().getString(SAVED_CITY, null), CityInfo.class);
            Location location = LocationProvider.getInstance().getLastLocation();
            if (city == null && location != null) {
                try {
                    city = ServerApi.get(String.format(Locale.US, "/cities/at?lat=%f&lon=%f",
                            location.getLatitude(), location.getLongitude()), CityInfo.class);
                } catch (ServerApi.ApiException outsideEveryCity) {
                    city = null;
                }
            }
            setCurrentCity(findCity(city));
        } else {
            publishVtmInfo();
        }
    }

    /** The group of the current city, as it changes; subscribing loads the cities if they are not loaded. */
    public Observable<VtmInfo> observeVtmInfo() {
        Observable<VtmInfo> changes = vtmInfo.distinctUntilChanged((first, second) -> first.getId().equals(second.getId()));
        return Observable.defer(() -> {
            initialize();
            return changes;
        });
    }

    /** The chosen city, or null until one is chosen. */
    public CityInfo getCurrentCity() {
        return currentCity;
    }

    /** The chosen city's id on the service, or null. */
    public String getCurrentCityId() {
        CityInfo city = currentCity;
        return city != null ? city.getId() : null;
    }

    public String getSelectedCityId() {
        return getCurrentCityId();
    }

    /** Chooses the city; another city than before loads its crew types and road events. Null forgets the saved city too. */
    public void setCurrentCity(CityInfo city) {
        CityInfo previous = currentCity;
        currentCity = city;
        if (city == null) {
            preferences().edit().remove(SAVED_CITY).apply();
        } else if (!city.equals(previous)) {
            CrewTypesProvider.getInstance().startUpdates(city);
            RoadEventsManager.getInstance().load(city);
            RoadEventsStore.getInstance().load(city);
        }
        publishVtmInfo();
    }

    public void setDefaultCity(CityInfo city) {
        defaultCity = city;
    }

    public void setCityChanged(boolean changed) {
        cityChanged = changed;
    }

    /** Keeps the city in the preferences; initialize takes it when the app starts again. */
    public void saveCity(CityInfo city) {
        preferences().edit().putString(SAVED_CITY, ServerApi.GSON.toJson(city)).apply();
    }

    /** The group that holds the current city, or null. */
    public VtmInfo getVtmInfo() {
        CityInfo city = currentCity;
        for (VtmInfo group : vtmList) {
            if (city != null && group.getCities() != null && group.getCities().contains(city)) {
                return group;
            }
        }
        return null;
    }

    public List<VtmInfo> getVtmList() {
        return vtmList;
    }

    /** The cities of all groups, or with currentGroupOnly those of the current city's group. */
    public List<CityInfo> getCities(boolean currentGroupOnly) {
        List<CityInfo> cities = new ArrayList<>();
        VtmInfo current = getVtmInfo();
        for (VtmInfo group : vtmList) {
            if ((!currentGroupOnly || group == current) && group.getCities() != null) {
                cities.addAll(group.getCities());
            }
        }
        return cities;
    }

    /** The loaded city that is this one, or the given one. */
    private CityInfo findCity(CityInfo city) {
        for (CityInfo candidate : getCities(false)) {
            if (candidate.equals(city)) {
                return candidate;
            }
        }
        return city;
    }

    private void publishVtmInfo() {
        VtmInfo group = getVtmInfo();
        if (group != null) {
            vtmInfo.onNext(group);
        }
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
