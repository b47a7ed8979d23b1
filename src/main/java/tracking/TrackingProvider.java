package tracking;

import java.util.List;
import java.util.concurrent.TimeUnit;

import dd.RouteTransportProvider;
import io.reactivex.Flowable;
import io.reactivex.Single;
import promotion.PromotionManager;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;

/**
 * The route transport that the client's promotion profile shows on the order screen's map: the
 * stops near the client, asked for again every minute while the screen follows them, as the
 * client moves.
 */
public class TrackingProvider {

    private static final TrackingProvider INSTANCE = new TrackingProvider();
    private static final long REFRESH_SECONDS = 60L;

    /** The screen has the stops: each next tick asks the service again. */
    private volatile boolean loaded;

    public static TrackingProvider getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return PromotionManager.getInstance().isRouteTransportEnabled();
    }

    /** Loads the stops, which RouteTransportProvider keeps for the first tick. */
    public Single<List<Stop>> prepare() {
        return RouteTransportProvider.getInstance().getStops();
    }

    /** The stops at once, then every minute; once they are loaded, each tick asks the service again. */
    public Flowable<List<Stop>> getTrackingFlowable() {
        RouteTransportProvider provider = RouteTransportProvider.getInstance();
        return Flowable.interval(0L, REFRESH_SECONDS, TimeUnit.SECONDS).flatMapSingle(tick -> {
            if (loaded) {
                provider.refresh();
            }
            return provider.getStops();
        });
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
