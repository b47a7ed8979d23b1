package notifications;

import java.util.HashMap;
import java.util.Map;

import city.CityManager;
import g8.o_2;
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

    public o_2<Boolean> observe() {
        return o_2.p(() -> observer -> changes.subscribe(observer));
    }
}
