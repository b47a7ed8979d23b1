package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/** An order the taxi service has created, as it reports it. */
public class CreatedOrder {

    private long orderId;
    private int clientId;
    private String state;
    private CrewInfo assignedCrew;
    private boolean googlePayUsed;

    /** A message of the order's chat. */
    public static class ChatMessage {
        public String text;
        public boolean fromCrew;
        public long time;
    }

    public long getOrderId() {
        return orderId;
    }

    public int getClientId() {
        return clientId;
    }

    /** "new", "crew_assigned", ... "finished", "calc_completed", "pay_type_defined". */
    public String getState() {
        return state;
    }

    /** The crew that took the order, or null. */
    public CrewInfo getAssignedCrew() {
        return assignedCrew;
    }

    public boolean isGooglePayUsed() {
        return googlePayUsed;
    }
}
