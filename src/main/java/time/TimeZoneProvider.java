package time;

import city.CityManager;
import io.reactivex.Maybe;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/** The time zone the order's times are in: the current city's, as the service gives it with the city. */
public class TimeZoneProvider {

    private static final TimeZoneProvider INSTANCE = new TimeZoneProvider();

    private volatile TaxophoneTimeZone currentTimeZone;

    public static TimeZoneProvider getInstance() {
        return INSTANCE;
    }

    /** The current city's zone; an error without a city or a zone. */
    public Single<TaxophoneTimeZone> loadTimeZone() {
        return Single.fromCallable(() -> {
            CityInfo city = CityManager.getInstance().getCurrentCity();
            if (city == null || city.getTimeZone() == null) {
                throw new IllegalStateException("No city with a time zone is chosen");
            }
            TaxophoneTimeZone zone = new TaxophoneTimeZone(city.getTimeZone());
            currentTimeZone = zone;
            return zone;
        });
    }

    /** The current city's zone, as a Maybe the order screen filters; an error without a city. */
    public Maybe<TaxophoneTimeZone> observeTimeZone() {
        return loadTimeZone().toMaybe();
    }

    /** The zone loaded last, or the device's before any. */
    public TaxophoneTimeZone getCurrentTimeZone() {
        TaxophoneTimeZone zone = currentTimeZone;
        return zone != null ? zone : TaxophoneTimeZone.CURRENT;
    }
}
