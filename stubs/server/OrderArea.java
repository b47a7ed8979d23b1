package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The taxi service stand-in's orders: the preliminary cost of a route (its length over the points,
 * haversine, and the tariff of the crew type), creating an order (refused with a code for missing
 * data, a price below the tariff's minimum or an unknown crew), editing and re-pricing it, the
 * client's own price and the crews' offers (auction), cancelling (refused once the trip is over),
 * calls, chat (each message is answered by the crew's echo), the free crews and the client's
 * current orders.
 * Time is driven by the polls of an order's state: each poll of GET /orders/state moves the order
 * one step on, new -> crew_assigned -> moving_to_source_address -> crew_at_place -> client_inside
 * -> finished -> calc_completed, which waits for the client to define the payment (sums that cover
 * the bill, or its card payment made), -> pay_type_defined (the trip goes into the client's history),
 * which the service closes {@link #CLOSE_AFTER_MS} after that; an auction order stays "new" and gets one more crew's offer at each poll until
 * the client takes one. While {@link #held}, the polls move no order on.
 */
public class OrderArea {

    /** The tariff of crew type 1; type n costs 1 + (n - 1) / 2 times as much. */
    static final double BOARDING = 99, PER_KM = 25, MINIMUM = 150;
    static final List<String> STEPS = Arrays.asList("new", "crew_assigned", "moving_to_source_address", "crew_at_place",
            "client_inside", "finished", "calc_completed", "pay_type_defined");
    /** How long after its payment is defined a paid order is closed (at a look, or a listing of the client's orders). */
    static final long CLOSE_AFTER_MS = 5 * 60_000;
    /** Create codes: done, the client's price below the minimum, missing data, no free crew with that id, a bus route that serves both ends. */
    public static final int OK = 0, REJECTED = 112, INSUFFICIENT_DATA = 114, CREW_NOT_FOUND = 116, ROUTE_SUGGEST = 135;
    /** Update codes beside OK. */
    public static final int UPDATE_REFUSED = 1;

    public static class Point {
        public double lat;
        public double lon;
        public String name;
    }

    public static class Crew {
        public long crewId;
        public String driverName;
        public String driverPhone;
        public String car;
        public String photoUrl;
    }

    public static class Offer {
        public long crewId;
        public double price;
    }

    public static class Message {
        public String text;
        public boolean fromCrew;
        public long time;
    }

    public static class Order {
        public long orderId;
        public long clientId;
        public String state = "new";
        public boolean orderOwner = true;
        public boolean closed;
        public List<Point> addresses = new ArrayList<>();
        public int crewGroupId;
        public double cost;
        public double minCost;
        public double clientPrice;
        /** What cancelling costs now: half the minimum once the crew is at the place. */
        public double cancelPenalty;
        public boolean auction;
        public boolean prior;
        public String comment;
        public String paymentType;
        /** The hold of the sum on the client's card (POST /payment/hold): success; null without one. */
        public String autoPayment;
        public String abortReason;
        public String finishTime;
        public String clientName;
        public Crew assignedCrew;
        public List<Offer> offers = new ArrayList<>();
        public List<Message> messages = new ArrayList<>();
        public JsonArray requirements = new JsonArray();
        public int ordersCount;
        transient long wantedCrew;
        transient long paidAt;
    }

    private final TaxiServer server;
    private final List<Crew> crews = new ArrayList<>();
    private final Map<Long, Order> orders = new HashMap<>();
    /** The orders whose client has defined the payment (PaymentArea adds them). */
    final Set<Long> payTypeDefined = ConcurrentHashMap.newKeySet();
    private long nextId = 1000;
    /** Set by a test to keep the orders in their states. */
    public volatile boolean held;
    /** Set by a test: a trip that a bus route serves is offered that route instead of a taxi (code 135). */
    public volatile boolean routesSuggested;

    OrderArea(TaxiServer server) {
        this.server = server;
        for (int i = 1; i <= 5; i++) {
            Crew crew = new Crew();
            crew.crewId = 100 + i;
            crew.driverName = "Driver " + i;
            crew.driverPhone = "+7900000010" + i;
            crew.car = "Car " + i;
            crew.photoUrl = "/crews/" + crew.crewId + ".png";
            crews.add(crew);
        }
        server.route("GET", "/orders/settings", r -> settings());
        server.route("GET", "/orders/available", r -> free(Long.parseLong(r.query.getOrDefault("crew_id", "0"))));
        server.route("POST", "/orders/cost", this::cost);
        server.route("POST", "/orders/create", this::create);
        server.route("POST", "/orders/update", this::update);
        server.route("POST", "/orders/price", this::price);
        server.route("POST", "/orders/cancel", this::cancel);
        server.route("GET", "/orders/state", r -> advance(order(r, Long.parseLong(r.query.get("order_id")))));
        server.route("POST", "/orders/auction", this::takeOffer);
        server.route("POST", "/orders/call", r -> withCrew(order(r, r.body.get("order_id").getAsLong()), "call_unavailable"));
        server.route("POST", "/orders/chat", this::chat);
        server.route("GET", "/orders", this::current);
    }

    /** The settings of the client app: what it offers and how it shows costs. */
    private static Object settings() {
        Map<String, Object> settings = new HashMap<>();
        for (String flag : new String[]{"service_available", "pre_order_enabled", "auction_enabled", "chat_enabled",
                "crew_selection_enabled", "crew_count_enabled", "orders_counter_enabled", "shortcuts_enabled",
                "tracking_enabled", "price_display_enabled", "pin_animation_enabled", "pin_hint"}) {
            settings.put(flag, true);
        }
        settings.put("google_pay_allowed", false);
        settings.put("auto_search_delay", 5);
        settings.put("bottom_offset", 100);
        return settings;
    }

    /** A crew around a point (GeoArea's ids, from 100000) that a check or an order names joins the pool. */
    private void join(long crewId) {
        for (Crew crew : crews) {
            if (crew.crewId == crewId) return;
        }
        if (crewId >= 100000) {
            Crew crew = new Crew();
            crew.crewId = crewId;
            crew.driverName = "Driver " + crewId;
            crew.driverPhone = String.format("+7900%07d", crewId);
            crew.car = "Car " + crewId;
            crews.add(crew);
        }
    }

    /** The free crews; with a crew id, that crew when it is free. */
    private synchronized Object free(long crewId) {
        join(crewId);
        List<Crew> list = new ArrayList<>();
        for (Crew crew : crews) {
            if ((crewId == 0 || crew.crewId == crewId) && freeCrew(crew.crewId) != null) list.add(crew);
        }
        return list;
    }

    /** Puts an order of the client in the given state, as a test sets the scene. */
    public synchronized Order add(long clientId, String state) {
        Order order = new Order();
        order.orderId = nextId++;
        order.clientId = clientId;
        order.state = state;
        orders.put(order.orderId, order);
        return order;
    }

    /** The order as a test sees it, or null. */
    public synchronized Order find(long orderId) {
        return orders.get(orderId);
    }

    /** {addresses: [{lat, lon}], crew_type_id} -> {cost, min_cost, distance}. */
    private Object cost(TaxiServer.Request request) {
        List<Point> points = points(request.body);
        double factor = factor(request.body);
        Map<String, Object> answer = new HashMap<>();
        answer.put("distance", distance(points));
        answer.put("cost", cost(points, factor));
        answer.put("min_cost", MINIMUM * factor);
        return answer;
    }

    private static double factor(JsonObject body) {
        int crewType = body.has("crew_type_id") ? body.get("crew_type_id").getAsInt() : 1;
        return 1 + 0.5 * Math.max(0, crewType - 1);
    }

    private List<Point> points(JsonObject body) {
        List<Point> points = new ArrayList<>();
        if (body.has("addresses")) {
            for (JsonElement element : body.getAsJsonArray("addresses")) {
                points.add(server.gson.fromJson(element, Point.class));
            }
        }
        return points;
    }

    /** The route's length in km: haversine between each two points in turn. */
    static double distance(List<Point> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1), b = points.get(i);
            double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            km += 2 * 6371 * Math.asin(Math.sqrt(h));
        }
        return km;
    }

    static double cost(List<Point> points, double factor) {
        return Math.round(Math.max(MINIMUM, BOARDING + PER_KM * distance(points)) * factor);
    }

    /** The order's request -> {code, data: {message[, route_info]}, order}. */
    private synchronized Object create(TaxiServer.Request request) throws TaxiServer.Refusal {
        ClientArea.Client client = server.clients.client(request);
        Order order = new Order();
        order.clientId = client.id;
        order.clientName = client.name;
        order.addresses = points(request.body);
        order.crewGroupId = request.body.has("crew_type_id") ? request.body.get("crew_type_id").getAsInt() : 1;
        order.cost = cost(order.addresses, factor(request.body));
        order.minCost = MINIMUM * factor(request.body);
        order.clientPrice = request.body.has("client_price") ? request.body.get("client_price").getAsDouble() : 0;
        order.auction = request.body.has("auction") && request.body.get("auction").getAsBoolean();
        order.prior = request.body.has("departure_time") && !request.body.get("departure_time").isJsonNull();
        order.comment = request.string("comment");
        order.paymentType = request.string("payment_type");
        order.wantedCrew = request.body.has("crew_id") ? request.body.get("crew_id").getAsLong() : 0;
        join(order.wantedCrew);
        if (request.body.has("requirements")) order.requirements = request.body.getAsJsonArray("requirements");
        Map<String, Object> answer = new HashMap<>();
        Map<String, Object> route;
        if (order.addresses.isEmpty() || order.addresses.get(0).lat == 0 && order.addresses.get(0).lon == 0) {
            answer.put("code", INSUFFICIENT_DATA);
            answer.put("data", Map.of("message", "The departure address is missing"));
        } else if (order.clientPrice > 0 && order.clientPrice < order.minCost) {
            answer.put("code", REJECTED);
            answer.put("data", Map.of("message", "The price is below the minimum of " + order.minCost));
        } else if (routesSuggested && (route = server.geo.routeBetween(order.addresses.get(0).lat, order.addresses.get(0).lon,
                order.addresses.get(order.addresses.size() - 1).lat, order.addresses.get(order.addresses.size() - 1).lon)) != null) {
            answer.put("code", ROUTE_SUGGEST);
            answer.put("data", Map.of("message", route.get("message"), "route_info", route));
        } else if (order.wantedCrew != 0 && freeCrew(order.wantedCrew) == null) {
            answer.put("code", CREW_NOT_FOUND);
            answer.put("data", Map.of("message", "No free crew " + order.wantedCrew));
        } else {
            if (order.clientPrice > 0) order.cost = order.clientPrice;
            order.orderId = ++nextId;
            orders.put(order.orderId, order);
            answer.put("code", OK);
            answer.put("order", seen(order));
        }
        return answer;
    }

    private synchronized Order order(TaxiServer.Request request, long orderId) throws TaxiServer.Refusal {
        Order order = orders.get(orderId);
        if (order == null || order.clientId != server.clients.client(request).id) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "Unknown order");
        return order;
    }

    private boolean ended(Order order) {
        return order.state.equals("aborted") || STEPS.indexOf(order.state) >= STEPS.indexOf("finished");
    }

    /** A crew of the pool (any when crewId is 0) that no running order has. */
    private Crew freeCrew(long crewId) {
        for (Crew crew : crews) {
            boolean busy = false;
            for (Order order : orders.values()) {
                busy |= !ended(order) && order.assignedCrew == crew;
            }
            if (!busy && (crewId == 0 || crew.crewId == crewId)) return crew;
        }
        return null;
    }

    /** One poll: the order moves one step on. */
    private synchronized Order advance(Order order) {
        if (held) {
            return seen(order);
        } else if (order.state.equals("new") && order.auction) {
            Crew crew = order.offers.size() < 3 ? freeCrew(crews.get(order.offers.size()).crewId) : null;
            if (crew != null) {
                Offer offer = new Offer();
                offer.crewId = crew.crewId;
                offer.price = Math.max(order.cost, order.minCost) + 10 * order.offers.size();
                order.offers.add(offer);
            }
        } else if (order.state.equals("new")) {
            order.assignedCrew = freeCrew(order.wantedCrew);
            if (order.assignedCrew != null) order.state = "crew_assigned";
        } else if (order.state.equals("pay_type_defined")) {
            closeIfDue(order);
        } else if (order.state.equals("calc_completed") && !payTypeDefined.contains(order.orderId)) {
            return seen(order);
        } else if (STEPS.contains(order.state)) {
            order.state = STEPS.get(STEPS.indexOf(order.state) + 1);
            if (order.state.equals("finished")) order.finishTime = java.time.LocalDateTime.now().withNano(0).toString();
            if (order.state.equals("pay_type_defined")) paid(order);
        }
        return seen(order);
    }

    /** Its card payment succeeded: a calculated order's payment is defined then, not at its next look. */
    synchronized void cardPaid(long orderId) {
        payTypeDefined.add(orderId);
        Order order = orders.get(orderId);
        if (order != null && order.state.equals("calc_completed")) {
            order.state = "pay_type_defined";
            paid(order);
        }
    }

    /** Paid, the trip goes into the client's history (and the order closes CLOSE_AFTER_MS later). */
    private void paid(Order order) {
        order.paidAt = System.currentTimeMillis();
        server.misc.addFinishedOrder(order.clientId, order.orderId, order.cost,
                order.addresses.isEmpty() ? "" : order.addresses.get(0).name,
                order.addresses.isEmpty() ? "" : order.addresses.get(order.addresses.size() - 1).name,
                server.getAddress() + "/media/photo?order_id=" + order.orderId);
    }

    /** Closed once CLOSE_AFTER_MS has passed since its payment (a paid order that a test added stays as the test sets it). */
    private static void closeIfDue(Order order) {
        order.closed |= order.paidAt > 0 && System.currentTimeMillis() - order.paidAt >= CLOSE_AFTER_MS;
    }

    private Order seen(Order order) {
        // the cars the order stands for: one here; the app adds the client's other orders to it
        order.ordersCount = 1;
        order.cancelPenalty = penalty(order);
        return server.gson.fromJson(server.gson.toJson(order), Order.class);
    }

    /** {order_id, addresses, crew_type_id, comment} -> {code, message, cost}: re-priced, refused once the trip has begun. */
    private synchronized Object update(TaxiServer.Request request) throws TaxiServer.Refusal {
        Order order = order(request, request.body.get("order_id").getAsLong());
        if (ended(order) || STEPS.indexOf(order.state) >= STEPS.indexOf("client_inside")) {
            return Map.of("code", UPDATE_REFUSED, "message", "The order can't be changed now");
        }
        if (request.body.has("addresses")) order.addresses = points(request.body);
        if (request.body.has("comment")) order.comment = request.string("comment");
        if (request.body.has("crew_type_id")) order.crewGroupId = request.body.get("crew_type_id").getAsInt();
        JsonObject type = new JsonObject();
        type.addProperty("crew_type_id", order.crewGroupId);
        order.minCost = MINIMUM * factor(type);
        order.cost = Math.max(cost(order.addresses, factor(type)), order.clientPrice);
        return Map.of("code", OK, "message", "", "cost", order.cost);
    }

    /** {order_id, price} -> the order with the client's own price; refused below the minimum. */
    private synchronized Object price(TaxiServer.Request request) throws TaxiServer.Refusal {
        Order order = order(request, request.body.get("order_id").getAsLong());
        double price = request.body.get("price").getAsDouble();
        if (price < order.minCost) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "price_below_minimum");
        if (!order.state.equals("new")) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "order_state");
        order.clientPrice = price;
        order.cost = price;
        order.offers.clear();
        return seen(order);
    }

    /** {order_id} -> {reason, penalty}: half the minimum once the crew is at the place; refused once the trip is over. */
    private synchronized Object cancel(TaxiServer.Request request) throws TaxiServer.Refusal {
        Order order = order(request, request.body.get("order_id").getAsLong());
        if (ended(order)) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, "order_state");
        double penalty = penalty(order);
        order.state = "aborted";
        order.abortReason = "Cancelled by the client";
        order.closed = true;
        return Map.of("reason", order.abortReason, "penalty", penalty);
    }

    private static double penalty(Order order) {
        return STEPS.indexOf(order.state) >= STEPS.indexOf("crew_at_place") ? order.minCost / 2 : 0;
    }

    /** {order_id, crew_id, price} -> {accepted}: the crew's offer is taken, when it made one. */
    private synchronized Object takeOffer(TaxiServer.Request request) throws TaxiServer.Refusal {
        Order order = order(request, request.body.get("order_id").getAsLong());
        long crewId = request.body.get("crew_id").getAsLong();
        for (Offer offer : order.offers) {
            Crew crew = freeCrew(crewId);
            if (offer.crewId == crewId && order.state.equals("new") && crew != null) {
                order.assignedCrew = crew;
                order.cost = offer.price;
                order.state = "crew_assigned";
                return Map.of("accepted", true);
            }
        }
        return Map.of("accepted", false);
    }

    private Object withCrew(Order order, String refusal) throws TaxiServer.Refusal {
        if (order.assignedCrew == null || ended(order)) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_CONFLICT, refusal);
        return Map.of("result", true);
    }

    /** {order_id, text} -> the chat: the client's message and the crew's echo. */
    private synchronized Object chat(TaxiServer.Request request) throws TaxiServer.Refusal {
        Order order = order(request, request.body.get("order_id").getAsLong());
        withCrew(order, "chat_unavailable");
        for (boolean fromCrew : new boolean[]{false, true}) {
            Message message = new Message();
            message.text = request.string("text");
            message.fromCrew = fromCrew;
            message.time = System.currentTimeMillis();
            order.messages.add(message);
        }
        return order.messages;
    }

    /** The signed-in client's orders that are not closed. */
    private synchronized Object current(TaxiServer.Request request) throws TaxiServer.Refusal {
        long clientId = server.clients.client(request).id;
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            closeIfDue(order);
            if (order.clientId == clientId && !order.closed) list.add(seen(order));
        }
        return list;
    }
}
