package roadevents;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/** Whether clients mark road events in the current city, and the kinds of event they may mark, as the service sets them. */
public class RoadEventsManager {

    private static final RoadEventsManager INSTANCE = new RoadEventsManager();

    /** The service's answer to GET /road_events/types. */
    private static class Settings {
        boolean enabled;
        List<String> types;
    }

    private volatile Settings settings;

    public static RoadEventsManager getInstance() {
        return INSTANCE;
    }

    /** Loads the city's road events settings; until they come, road events are off. */
    public void load(CityInfo city) {
        settings = null;
        Single.fromCallable(() -> ServerApi.get("/road_events/types?city_id=" + URLEncoder.encode(city.getId(), "UTF-8"), Settings.class))
                .subscribeOn(Schedulers.io()).subscribe(loaded -> settings = loaded, ErrorLogger.getInstance()::log);
    }

    public boolean isEnabled() {
        Settings current = settings;
        return current != null && current.enabled;
    }

    /** The kinds of road event, none while road events are off. */
    public List<String> getEventTypes() {
        Settings current = settings;
        return current != null && current.enabled && current.types != null ? current.types : Collections.emptyList();
    }
}
