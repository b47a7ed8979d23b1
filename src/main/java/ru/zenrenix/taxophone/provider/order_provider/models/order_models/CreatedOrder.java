package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/** An order the taxi service has created, as it reports it. */
public class CreatedOrder {

    private static final List<String> CHAT_STATES = Arrays.asList("crew_assigned", "moving_to_source_address",
            "crew_at_place", "client_inside");
    private static final List<String> END_STATES = Arrays.asList("finished", "calc_completed", "pay_type_defined");

    private long orderId;
    private int clientId;
    private String state;
    private CrewInfo assignedCrew;
    private CrewInfo suggestedCrew;
    private boolean googlePayUsed;
    private String paymentType;
    /** The service's hold of the sum on the client's card: waiting_confirm, success or failed; null without one. */
    private String autoPayment;
    private boolean orderOwner;
    private boolean closed;
    private boolean prior;
    private boolean auction;
    private int crewGroupId;
    private double cost;
    /** What cancelling the order costs now. */
    private double cancelPenalty;
    private int ordersCount;
    private String abortReason;
    private String finishTime;
    private String customer;
    private String employeeName;
    private String crewPhotoUrl;
    private TaxophoneTimeZone departureTimezone;
    private List<AddressAfterCreating> addresses;
    private List<RequirementState> requirements;
    private List<ChatMessage> messages;
    /** The crews that offered to take the auction order. */
    private List<CrewInfo> offers;
    private String comment;

    /** A message of the order's chat. */
    public static class ChatMessage {
        public String text;
        public boolean fromCrew;
        public long time;
    }

    /** The states in which the client may chat with the crew. */
    public static Collection<String> userCanUseChatStates() {
        return CHAT_STATES;
    }

    public long getOrderId() {
        return orderId;
    }

    public int getClientId() {
        return clientId;
    }

    /** "new", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside", "finished", "calc_completed", "pay_type_defined" or "aborted". */
    public String getState() {
        return state;
    }

    /** Sets the state, as the screen does when it knows of a change before the service reports it. */
    public void setState(String state) {
        this.state = state;
    }

    /** The crew that took the order, or null. */
    public CrewInfo getAssignedCrew() {
        return assignedCrew;
    }

    public void setAssignedCrew(CrewInfo crew) {
        assignedCrew = crew;
    }

    /** The crew the service proposes before one is assigned, or null. */
    public CrewInfo getSuggestedCrew() {
        return suggestedCrew;
    }

    public void setSuggestedCrew(CrewInfo crew) {
        suggestedCrew = crew;
    }

    /** "cash", "card", "cashless" or "google_pay". */
    public String getPaymentType() {
        return paymentType;
    }

    /** The service took the order's payment from the wallet; "google_pay" as the payment type is only the choice. */
    public boolean isGooglePayUsed() {
        return googlePayUsed;
    }

    public boolean isCardPayUsed() {
        return "card".equals(paymentType);
    }

    /** The order is the signed-in client's own, not a family member's. */
    public boolean isOrderOwner() {
        return orderOwner;
    }

    /** The service no longer counts the order among the client's current ones. */
    public boolean isClosed() {
        return closed;
    }

    /** Ordered for a later time. */
    public boolean isPrior() {
        return prior;
    }

    /** The client set the price and crews make offers. */
    public boolean isInAuctionMode() {
        return auction;
    }

    public String getAutoPayment() {
        return autoPayment;
    }

    public List<CrewInfo> getOffers() {
        return offers;
    }

    /** The crew type (tariff) of the order. */
    public int getCrewGroupId() {
        return crewGroupId;
    }

    public double getCost() {
        return cost;
    }

    /** How many current orders the client has, this one included. */
    public int getOrdersCount() {
        return ordersCount;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public String getComment() {
        return comment;
    }

    /** The chat with the crew, oldest first. */
    public List<ChatMessage> getMessages() {
        return messages;
    }

    /** Whom a family member's order is for; empty for the client's own. */
    public String getCustomer() {
        return customer;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    /** The assigned crew's photo, or null. */
    public String getCrewPhotoUrl() {
        return crewPhotoUrl;
    }

    public TaxophoneTimeZone getDepartureTimezone() {
        return departureTimezone;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    public boolean isStateFinished() {
        return "finished".equals(state);
    }

    public boolean isStateCalcCompleted() {
        return "calc_completed".equals(state);
    }

    public boolean isStatePayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    public boolean isStateCancelled() {
        return "aborted".equals(state);
    }

    /** The trip is over. */
    public boolean isOrderEnds() {
        return END_STATES.contains(state);
    }

    public double getCancelPenalty() {
        return cancelPenalty;
    }
}
