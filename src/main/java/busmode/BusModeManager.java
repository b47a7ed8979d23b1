package busmode;

import android.util.Pair;

import crews.CrewTypesProvider;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * Whether the main screen is in bus (route transport) mode. Bus mode chooses the city's bus crew
 * type, and leaving it the client's default type; each change goes out as (the crew type id
 * chosen, the one chosen before, or -100 for the client's default type).
 */
public class BusModeManager {

    private static final BusModeManager INSTANCE = new BusModeManager();

    private final PublishSubject<Pair<Integer, Integer>> changes = PublishSubject.create();
    private boolean busMode;

    public static BusModeManager getInstance() {
        return INSTANCE;
    }

    public boolean isBusMode() {
        return busMode;
    }

    public void setBusMode(boolean on) {
        if (busMode == on) return;
        busMode = on;
        CrewTypesProvider provider = CrewTypesProvider.getInstance();
        CrewType before = provider.getSelectedCrewType();
        if (!on) {
            provider.resetSelection();
        } else if (provider.getCrewTypes() != null) {
            provider.getCrewTypes().stream().filter(CrewType::isBusType).findFirst().ifPresent(provider::setSelectedCrewType);
        }
        CrewType after = provider.getSelectedCrewType();
        changes.onNext(new Pair<>(after != null ? after.getCrewTypeId() : -100, before != null ? before.getCrewTypeId() : -100));
    }

    public Observable<Pair<Integer, Integer>> observeModeChanges() {
        return changes;
    }
}
