package roadevents;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/** The road events of the current city, as loaded from the service when the city is chosen. */
public class RoadEventsStore {

    private static final RoadEventsStore INSTANCE = new RoadEventsStore();

    /** The service's answer to GET /road_events. */
    private static class Events {
        List<RoadEvent> events;
    }

    private volatile List<RoadEvent> events = Collections.emptyList();

    public static RoadEventsStore getInstance() {
        return INSTANCE;
    }

    /** Loads the city's road events; the old city's are dropped at once. */
    public void load(CityInfo city) {
        events = Collections.emptyList();
        Single.fromCallable(() -> ServerApi.get("/road_events?city_id=" + URLEncoder.encode(city.getId(), "UTF-8"), Events.class).events)
                .subscribeOn(Schedulers.io()).subscribe(loaded -> events = loaded, ErrorLogger.getInstance()::log);
    }

    public List<RoadEvent> getRoadEvents() {
        return events;
    }

    public List<RoadEvent> getEvents() {
        return getRoadEvents();
    }

    /** Marks a road event of the type at the point; once the service has it, it is among the city's events. */
    public Single<RoadEvent> addRoadEvent(String type, double latitude, double longitude) {
        return Single.fromCallable(() -> {
            RoadEvent event = ServerApi.post("/road_events", Map.of("type", type, "latitude", latitude, "longitude", longitude), RoadEvent.class);
            List<RoadEvent> all = new ArrayList<>(events);
            all.add(event);
            events = all;
            return event;
        });
    }
}
