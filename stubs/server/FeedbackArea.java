package server;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/** The taxi service stand-in's feedback on finished orders: a rating from 1 to 5 and a comment, kept per order. */
public class FeedbackArea {

    /** The feedback on one order. */
    public static class Feedback {
        public long orderId;
        public int rating;
        public String comment;
    }

    private final TaxiServer server;
    private final Map<Long, Feedback> byOrder = new HashMap<>();

    FeedbackArea(TaxiServer server) {
        this.server = server;
        server.route("POST", "/feedback", this::save);
    }

    /** {order_id, rating, comment} -> true; a signed-in client, an order id and a rating from 1 to 5 are needed. */
    private synchronized Object save(TaxiServer.Request request) throws TaxiServer.Refusal {
        server.clients.client(request);
        Feedback feedback = server.gson.fromJson(request.body, Feedback.class);
        if (feedback.orderId <= 0 || feedback.rating < 1 || feedback.rating > 5) {
            throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Bad feedback");
        }
        byOrder.put(feedback.orderId, feedback);
        TaxiServer.log("feedback " + feedback.rating + " on order " + feedback.orderId);
        return true;
    }

    /** The feedback kept on the order, or null. */
    public synchronized Feedback get(long orderId) {
        return byOrder.get(orderId);
    }
}
