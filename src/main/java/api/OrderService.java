package api;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthApiErrors;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/** The taxi service's order requests, through ServerApi. Each call blocks; AppController runs them off the main thread. */
public class OrderService {

    private static final OrderService INSTANCE = new OrderService();

    /** The service's settings of the client app: what it may offer and how it shows orders. */
    public static class Settings {
        /** Taken as available until the service's settings, loaded at the first resume, say otherwise. */
        public boolean serviceAvailable = true;
        public boolean preOrderEnabled;
        /** Minutes a new order searches before auto-search is offered; 0: no auto-search. */
        public int autoSearchDelay;
        public boolean auctionEnabled;
        public boolean chatEnabled;
        public boolean googlePayAllowed;
        public boolean crewSelectionEnabled;
        public boolean crewCountEnabled;
        public boolean ordersCounterEnabled;
        public boolean shortcutsEnabled;
        public boolean trackingEnabled;
        public boolean priceDisplayEnabled;
        /** Costs are final rather than estimates. */
        public boolean costExact;
        public boolean shortCostFormat;
        public boolean fastMode;
        public boolean compactMode;
        public boolean pinAnimationEnabled;
        public boolean pinFixed;
        public boolean pinHint;
        /** The map's bottom padding, px. */
        public int bottomOffset;
    }

    public static OrderService getInstance() {
        return INSTANCE;
    }

    /** The order's cost as the service has it now. */
    public Single<Double> loadOrderCost(long orderId) {
        return Single.fromCallable(() -> loadState(orderId, CreatedOrder.class).getCost());
    }

    public Settings loadSettings() throws IOException {
        return ServerApi.get("/orders/settings", Settings.class);
    }

    /** The preliminary cost of the order's route: {addresses, crew_type_id}. */
    public OrderPreliminaryInfo loadCost(JsonObject order) throws IOException {
        return ServerApi.post("/orders/cost", order, OrderPreliminaryInfo.class);
    }

    public OrderForCreatingResponse create(JsonObject order) throws IOException {
        return ServerApi.post("/orders/create", order, OrderForCreatingResponse.class);
    }

    /** The order's state, parsed as the given model. */
    public <T> T loadState(long orderId, Class<T> type) throws IOException {
        return ServerApi.get("/orders/state?order_id=" + orderId, type);
    }

    /** The client's orders; a guest's request, refused (401), gives AuthApiErrors.AuthException. */
    public List<CreatedOrder> loadOrders() throws IOException, AuthApiErrors.AuthException {
        try {
            return Arrays.asList(ServerApi.get("/orders", CreatedOrder[].class));
        } catch (ServerApi.ApiException e) {
            if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) throw new AuthApiErrors.AuthException(e.getMessage());
            throw e;
        }
    }

    /** The free crews; with a crew id, that crew when it is free. */
    public List<CrewInfo> loadFreeCrews(long crewId) throws IOException {
        return Arrays.asList(ServerApi.get("/orders/available?crew_id=" + crewId, CrewInfo[].class));
    }

    public UpdatedOrder.Result update(UpdatedOrder order) throws IOException {
        return ServerApi.post("/orders/update", order, UpdatedOrder.Result.class);
    }

    /** The client's own price for the order; refused below the tariff's minimum. */
    public CreatedOrder setPrice(long orderId, double price) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("price", price);
        return ServerApi.post("/orders/price", body, CreatedOrder.class);
    }

    /** Takes a crew's offer; false when the crew made none. */
    public boolean takeOffer(long orderId, long crewId, double price) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("crew_id", crewId);
        body.addProperty("price", price);
        return ServerApi.post("/orders/auction", body, JsonObject.class).get("accepted").getAsBoolean();
    }

    /** Cancels the order: {reason, penalty}. */
    public JsonObject cancel(long orderId) throws IOException {
        return ServerApi.post("/orders/cancel", orderBody(orderId), JsonObject.class);
    }

    /** Asks the crew to call the client. */
    public void requestCall(long orderId) throws IOException {
        ServerApi.post("/orders/call", orderBody(orderId), JsonObject.class);
    }

    private static JsonObject orderBody(long orderId) {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        return body;
    }
}
