package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

/** The service's answer to an order's state: the state, the bill and who pays it. */
public class OrderForStateResponse {

    private String state;
    private double cost;
    private String paymentType;
    private String clientName;

    public String getState() {
        return state;
    }

    /** The sum the order costs. */
    public double getBill() {
        return cost;
    }

    /** How the order is paid ("cash", "card", ...), or null. */
    public String getAutoPayment() {
        return paymentType;
    }

    public String getClientName() {
        return clientName;
    }
}
