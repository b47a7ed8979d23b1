package ve;

/**
 * The address the main screen saved as JSON when it left, kept for this run until it is cleared
 * or replaced.
 */
public class AddressCache {

    private static final AddressCache INSTANCE = new AddressCache();

    private String address;

    public static AddressCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String addressJson) {
        address = addressJson;
    }

    public synchronized String get() {
        return address;
    }

    public synchronized void clear() {
        address = null;
    }
}
