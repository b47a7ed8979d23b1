package core;

import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/** The app's order state: the order under way or just finished. */
public class AppController {

    private static final AppController INSTANCE = new AppController();

    private CreatedOrder currentOrder;

    public static AppController getInstance() {
        return INSTANCE;
    }

    /** The current order, or null. */
    public CreatedOrder getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(CreatedOrder order) {
        currentOrder = order;
    }

    /** The current order is paid with Google Pay. */
    public boolean isGooglePayOrder() {
        return currentOrder != null && currentOrder.isGooglePayUsed();
    }

    /** The signed-in client's current orders on the taxi service, loaded at each subscription. */
    public g8.f_2<List<CreatedOrder>> observeOrders() {
        return g8.f_2.p(() -> g8.f_2.U(Arrays.asList(ServerApi.get("/orders", CreatedOrder[].class))));
    }
}
