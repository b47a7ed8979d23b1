package routestate;

/** The state of the route drawn on the main map: {@link #NONE}, or {@link #NEEDS_UPDATE} once the addresses change. */
public class RouteStateManager {

    public static final int NONE = 0;
    public static final int NEEDS_UPDATE = 1;

    private static final RouteStateManager INSTANCE = new RouteStateManager();

    private int state = NONE;

    public static RouteStateManager getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return state;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        state = needsUpdate ? NEEDS_UPDATE : NONE;
    }

    public void reset() {
        state = NONE;
    }
}
