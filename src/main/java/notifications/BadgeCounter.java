package notifications;

import java.util.HashMap;
import java.util.Map;

import city.CityManager;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/** The counter on the orders badge, for each city; the stream tells whether the current city's count is above zero. */
public class BadgeCounter {

    private static final BadgeCounter INSTANCE = new BadgeCounter();

    private final Map<String, Long> counts = new HashMap<>();
    private final PublishSubject<Boolean> changes = PublishSubject.create();

    public static BadgeCounter getInstance() {
        return INSTANCE;
    }

    public synchronized long getCount(String cityId) {
        Long count = counts.get(cityId);
        return count == null ? 0 : count;
    }

    /** Sets the current city's count. */
    public void setValue(int value) {
        synchronized (this) {
            counts.put(CityManager.getInstance().getCurrentCityId(), (long) value);
        }
        changes.onNext(value > 0);
    }

    public Observable<Boolean> observe() {
        return changes;
    }
}
