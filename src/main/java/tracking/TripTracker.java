/*
 * Keeps, under one lock, the order ids whose finish was recorded in insertion order, and a tip
 * amount per numeric order id, until reset empties both. Adding an id twice keeps one entry, and
 * setting tips again replaces the earlier amount.
 */
package tracking;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The finish of the client's trips: the orders whose finish screen opened and the tips paid for each, until reset. */
public class TripTracker {

    private static final TripTracker INSTANCE = new TripTracker();

    private final Set<String> finishedOrderIds = new LinkedHashSet<>();
    private final Map<Long, Double> tips = new HashMap<>();

    public static TripTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void addFinishedOrderId(String orderId) {
        finishedOrderIds.add(orderId);
    }

    public synchronized void removeFinishedOrderId(String orderId) {
        finishedOrderIds.remove(orderId);
    }

    public synchronized Set<String> getFinishedOrderIds() {
        // Returns a copy, so callers can iterate while other threads add or remove ids.
        return new LinkedHashSet<>(finishedOrderIds);
    }

    public synchronized void setTips(long orderId, double amount) {
        tips.put(orderId, amount);
    }

    public synchronized double getTips(long orderId) {
        Double amount = tips.get(orderId);
        // An order with no tips recorded reads as 0.
        return amount != null ? amount : 0;
    }

    public synchronized void reset() {
        finishedOrderIds.clear();
        tips.clear();
    }
}
