package alerts;

/** The order screen's alerts (penalty, queue) are shown once until cleared. */
public class AlertsManager {

    private static final AlertsManager INSTANCE = new AlertsManager();

    private boolean shown;

    public static AlertsManager getInstance() {
        return INSTANCE;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown() {
        shown = true;
    }

    public void clear() {
        shown = false;
    }
}
