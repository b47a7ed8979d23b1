/*
 * Holds one order that waits for the client, in one of two forms. The constructor builds the
 * refused-order form from a work copy, the service's message and the retry flag. The draft form is
 * described by the action key and the draft fields, which are read here through getters only.
 * Fixed keys pick the draft's step and its payment type. Only retryAllowed and completed can
 * change after creation, and canEdit combines completed with the presence of an order.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

/**
 * An order waiting for the client: a refused order to correct and send again (the work copy,
 * whether a retry is allowed and the service's message), or a draft handed over with the step it
 * asks for (requirements, pre-order time, payment...).
 */
public class OrderAlertInfo {

    private UpdatedOrder order;
    private String message;
    /**
     * Can be changed through setRetryAllowed after construction.
     */
    private boolean retryAllowed;
    private boolean completed;
    private boolean expired;
    private boolean handled;
    private String action;
    private String cityId;
    private int crewTypeId;
    private List<AddressBeforeCreating> addresses;
    private String comment;
    private String phoneToDial;
    private String flightNumber;
    private List<Integer> attributes;
    private Long departureTime;
    private boolean useBonus;
    private String paymentType;
    private String cardId;

    public OrderAlertInfo(UpdatedOrder order, String message, boolean retryAllowed) {
        this.order = order;
        this.message = message;
        this.retryAllowed = retryAllowed;
    }

    /** The order to correct. */
    public UpdatedOrder getOrder() {
        return order;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public void setRetryAllowed(boolean retryAllowed) {
        this.retryAllowed = retryAllowed;
    }

    /** The order may still be corrected. */
    public boolean canEdit() {
        // False for a draft that has no work copy, and false again once setCompleted(true) is
        // called, even if retries are allowed.
        return order != null && !completed;
    }

    /** The corrected order was sent and created. */
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isHandled() {
        return handled;
    }

    public boolean isRequirementsAction() {
        // Each check compares the literal to action, so a null action makes every check false, and
        // at most one can be true.
        return "requirements".equals(action);
    }

    public boolean isPreOrderAction() {
        return "pre_order".equals(action);
    }

    public boolean isPaymentAction() {
        return "payment".equals(action);
    }

    public boolean isCommentAction() {
        return "comment".equals(action);
    }

    public boolean isTariffAction() {
        return "tariff".equals(action);
    }

    public boolean isBonusAction() {
        return "bonus".equals(action);
    }

    public String getCityId() {
        return cityId;
    }

    /** 0 when the draft names none. */
    public int getCrewTypeId() {
        // The field is a primitive int, so a missing value reads as 0.
        return crewTypeId;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public List<Integer> getAttributes() {
        return attributes;
    }

    public Long getDepartureTime() {
        // A Long, so a missing time is null rather than 0.
        return departureTime;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseCash() {
        // An unknown or null payment type makes all three payment checks false.
        return "cash".equals(paymentType);
    }

    public boolean isUseCashless() {
        return "cashless".equals(paymentType);
    }

    public boolean isUseCard() {
        return "card".equals(paymentType);
    }

    public String getCardId() {
        return cardId;
    }
}
