package mapstate;

/** The main map's state between screens: whether the departure is fixed, the pin is on, and the map needs a refresh. */
public class MapStateManager {

    private static final MapStateManager INSTANCE = new MapStateManager();

    private volatile boolean departureFixed;
    private volatile boolean pinEnabled = true;
    private volatile boolean needsRefresh;

    public static MapStateManager getInstance() {
        return INSTANCE;
    }

    /** The client fixed the departure, so the device's position does not move it. */
    public boolean isDepartureFixed() {
        return departureFixed;
    }

    public boolean isPinEnabled() {
        return pinEnabled;
    }

    public void setNeedsRefresh(boolean needed) {
        needsRefresh = needed;
    }

    /** Back to a fresh map: departure not fixed, pin on, no refresh pending. */
    public void reset() {
        departureFixed = false;
        pinEnabled = true;
        needsRefresh = false;
    }
}
