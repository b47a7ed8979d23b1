package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The taxi service stand-in's orders: the orders it keeps, and each client's current ones, which
 * are all but the closed (finished, canceled or aborted) ones.
 */
public class OrderArea {

    /** States in which an order is closed and no longer one of the client's current orders. */
    static final Set<String> CLOSED = Set.of("finished", "canceled", "aborted");

    /** An order as the service keeps and sends it. */
    public static class Order {
        public long orderId;
        public long clientId;
        public String state = "new";

        public Order(long orderId, long clientId, String state) {
            this.orderId = orderId;
            this.clientId = clientId;
            this.state = state;
        }
    }

    /** Every order the service holds. */
    public final List<Order> orders = new ArrayList<>();

    private final TaxiServer server;

    OrderArea(TaxiServer server) {
        this.server = server;
        server.route("GET", "/orders", this::currentOrders);
    }

    /** The signed-in client's current orders. */
    private Object currentOrders(TaxiServer.Request request) throws TaxiServer.Refusal {
        long clientId = server.clients.client(request).id;
        List<Order> current = new ArrayList<>();
        synchronized (orders) {
            for (Order order : orders) {
                if (order.clientId == clientId && !CLOSED.contains(order.state)) {
                    current.add(order);
                }
            }
        }
        return current;
    }
}
