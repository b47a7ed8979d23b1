package dialogs;

/** Holds the callback of the order screens' information dialogs (the acceleration hint among them). */
public final class OrdersListener {

    private OrdersListener() {
    }

    /** Told what the client answered in an information dialog. */
    public interface Callback {
        void onAccelerationState();

        boolean onOrderError(Throwable throwable);
    }
}
