package links;

/** What a deep link asked the main screen to open: an address and a route, until handled. */
public class LinkDataManager {

    private static final LinkDataManager INSTANCE = new LinkDataManager();

    private String pendingAddress;
    private String pendingRoute;

    public static LinkDataManager getInstance() {
        return INSTANCE;
    }

    public void setPendingAddress(String address) {
        pendingAddress = address;
    }

    public void setPendingRoute(String route) {
        pendingRoute = route;
    }
}
