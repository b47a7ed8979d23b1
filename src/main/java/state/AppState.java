package state;

import core.AppController;

/** The app's state as the screens see it: an order under way, the main screen on view, the bundles to check. */
public class AppState {

    private static final AppState INSTANCE = new AppState();

    private boolean mainScreenVisible;
    private boolean bundlesCheckNeeded;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public boolean hasActiveOrder() {
        return AppController.getInstance().getCurrentOrder() != null;
    }

    public void setMainScreenVisible(boolean visible) {
        mainScreenVisible = visible;
    }

    public void setBundlesCheckNeeded(boolean needed) {
        bundlesCheckNeeded = needed;
    }
}
