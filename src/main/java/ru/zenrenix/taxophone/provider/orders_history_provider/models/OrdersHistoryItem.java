package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.util.ArrayList;
import java.util.List;

/** A finished order in the client's history, as the taxi service sends it, with the media of the trip. */
public class OrdersHistoryItem {

    private long orderId;
    private long date;
    private double cost;
    private String departure;
    private String arrival;
    private List<String> media = new ArrayList<>();

    public long getOrderId() {
        return orderId;
    }

    /** The addresses of the trip's photos and videos. */
    public List<String> getMedia() {
        return media;
    }
}
