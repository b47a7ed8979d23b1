package storage;

/** The active-order notifier: on while an order the client made runs, until a screen that leaves it turns it off. */
public class OrderStorage {

    private static final OrderStorage INSTANCE = new OrderStorage();

    private boolean active;

    public static OrderStorage getInstance() {
        return INSTANCE;
    }

    public static OrderStorage instance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Stops notifying. */
    public void clear() {
        active = false;
    }
}
