package crews;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import client.ClientManager;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import routes.RoutesStore;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The crew types of the current city, loaded from the service when the city changes and every
 * minute after, and the one the client chose. A pending reset puts the choice back to the default
 * type once the screen that asked for it is left.
 */
public class CrewTypesProvider {

    private static final long UPDATE_MINUTES = 1;

    private static final CrewTypesProvider INSTANCE = new CrewTypesProvider();

    private volatile ListCrewTypes listCrewTypes;
    private volatile CrewType selectedCrewType;
    private volatile boolean pendingReset;
    private volatile boolean loading;
    private Disposable updates;
    private final PublishSubject<List<CrewType>> loads = PublishSubject.create();

    public static CrewTypesProvider getInstance() {
        return INSTANCE;
    }

    /** Loads the city's crew types now and every minute, until stopUpdates or another city. */
    public synchronized void startUpdates(CityInfo city) {
        stopUpdates();
        loading = true;
        updates = Flowable.interval(0, UPDATE_MINUTES, TimeUnit.MINUTES, Schedulers.io())
                .subscribe(tick -> load(city), ErrorLogger.getInstance()::log);
    }

    public synchronized void stopUpdates() {
        if (updates != null) {
            updates.dispose();
            updates = null;
        }
        loading = false;
    }

    private void load(CityInfo city) {
        try {
            apply(ServerApi.get("/crew_types?city_id=" + URLEncoder.encode(city.getId(), "UTF-8"), ListCrewTypes.class));
        } catch (IOException e) {
            loading = false;
            ErrorLogger.getInstance().log(e);
        }
    }

    /** The loaded types replace the old ones; the chosen type stays if the city still has it, else the default is chosen. */
    private synchronized void apply(ListCrewTypes loaded) {
        listCrewTypes = loaded;
        loading = false;
        if (loaded != null && loaded.getCrewTypes() != null) loads.onNext(loaded.getCrewTypes());
        CrewType selected = selectedCrewType;
        CrewType same = selected != null ? getCrewType(selected.getCrewTypeId()) : null;
        selectedCrewType = same != null ? same : getDefaultCrewType(ClientManager.getInstance().getClientInfo());
    }

    /** Emits the city's crew types each time they are loaded (on the loading thread). */
    public Observable<List<CrewType>> observeCrewTypes() {
        return loads;
    }

    /** Forgets the types and the choice (a city change). */
    public synchronized void clear() {
        listCrewTypes = null;
        selectedCrewType = null;
    }

    public boolean isLoading() {
        return loading;
    }

    public ListCrewTypes getListCrewTypes() {
        return listCrewTypes;
    }

    /** The current city's crew types, or null before they load. */
    public List<CrewType> getCrewTypes() {
        ListCrewTypes list = listCrewTypes;
        return list != null ? list.getCrewTypes() : null;
    }

    /** The type with this id, or null. */
    public CrewType getCrewType(int crewTypeId) {
        List<CrewType> types = getCrewTypes();
        if (types != null) {
            for (CrewType type : types) {
                if (type.getCrewTypeId() != null && type.getCrewTypeId() == crewTypeId) {
                    return type;
                }
            }
        }
        return null;
    }

    public CrewType findById(int crewTypeId) {
        return getCrewType(crewTypeId);
    }

    /** The city's default type that is not hidden, else its first type that is not hidden, else null. */
    public CrewType getDefaultCrewType(ClientInfo client) {
        List<CrewType> types = getCrewTypes();
        CrewType first = null;
        if (types != null) {
            for (CrewType type : types) {
                if (!type.isHidden() && type.isDefault()) {
                    return type;
                }
                if (!type.isHidden() && first == null) {
                    first = type;
                }
            }
        }
        return first;
    }

    public CrewType getCrewTypeForClient(ClientInfo client) {
        return getDefaultCrewType(client);
    }

    /** The chosen crew type, or null. */
    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    public CrewType getCurrentCrewType() {
        return getSelectedCrewType();
    }

    public void setSelectedCrewType(CrewType type) {
        selectedCrewType = type;
    }

    public void select(CrewType type) {
        setSelectedCrewType(type);
    }

    /** Puts the choice back to the default type for the signed-in client. */
    public void resetSelection() {
        selectedCrewType = getDefaultCrewType(ClientManager.getInstance().getClientInfo());
    }

    public boolean hasPendingReset() {
        return pendingReset;
    }

    public void setPendingReset(boolean pending) {
        pendingReset = pending;
    }

    public boolean isBusSelected() {
        CrewType type = selectedCrewType;
        return type != null && type.isBusType();
    }

    /** A bus is chosen but neither a route nor a stop is. */
    public boolean isBusSelectionRequired() {
        return isBusSelected() && !RoutesStore.getInstance().isRouteSelected() && !RoutesStore.getInstance().isStopSelected();
    }

    /** A bus is chosen while route transport is on. */
    public boolean isRouteTransportMode() {
        return isBusSelected() && RoutesStore.getInstance().isRouteTransportEnabled();
    }

    public boolean isSpecTransportEnabled() {
        List<CrewType> types = getCrewTypes();
        if (types != null) {
            for (CrewType type : types) {
                if (type.isSpecialTransport()) return true;
            }
        }
        return false;
    }

    /** The city has a plain taxi type: neither a bus nor special transport. */
    public boolean isUsualTaxiEnabled() {
        List<CrewType> types = getCrewTypes();
        if (types != null) {
            for (CrewType type : types) {
                if (!type.isBusType() && !type.isSpecialTransport()) return true;
            }
        }
        return false;
    }

    /** There is more than one type to change to, and none is loading. */
    public boolean isChangeAllowed() {
        List<CrewType> types = getCrewTypes();
        int shown = 0;
        if (types != null) {
            for (CrewType type : types) {
                if (!type.isHidden()) shown++;
            }
        }
        return !loading && shown > 1;
    }

    /** Whether the crews are shown on the map: CrewsProvider keeps it. */
    public void setShowCrews(boolean show) {
        CrewsProvider.getInstance().setCrewsVisible(show);
    }
}
