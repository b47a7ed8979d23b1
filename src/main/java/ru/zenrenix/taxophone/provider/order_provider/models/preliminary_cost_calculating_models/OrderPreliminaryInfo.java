package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

/** The cost of an order before it is created, as the service computes it: {cost, distance}. An empty one knows none. */
public class OrderPreliminaryInfo {

    private double cost;
    private double distance;

    public OrderPreliminaryInfo() {
    }

    public double getCost() {
        return cost;
    }

    /** The route's length, km. */
    public double getDistance() {
        return distance;
    }
}
