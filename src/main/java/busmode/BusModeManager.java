package busmode;

import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/** Whether the main screen is in bus (route transport) mode; each change goes out as (before, after). */
public class BusModeManager {

    private static final BusModeManager INSTANCE = new BusModeManager();

    private final PublishSubject<Pair<Boolean, Boolean>> changes = PublishSubject.create();
    private boolean busMode;

    public static BusModeManager getInstance() {
        return INSTANCE;
    }

    public boolean isBusMode() {
        return busMode;
    }

    public void setBusMode(boolean on) {
        boolean before = busMode;
        busMode = on;
        if (before != on) changes.onNext(new Pair<>(before, on));
    }

    public Observable<Pair<Boolean, Boolean>> observeModeChanges() {
        return changes;
    }
}
