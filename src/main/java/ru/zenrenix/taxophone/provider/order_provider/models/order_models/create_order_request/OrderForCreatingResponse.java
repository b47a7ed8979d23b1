package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

/**
 * The service's answer to an order: {code, data: {message, route_info}, order}. Code 0 is a created
 * order; the others tell why it was refused.
 */
public class OrderForCreatingResponse {

    public static final int CREATED = 0;
    public static final int ORDER_REJECTED = 112;
    public static final int INSUFFICIENT_DATA = 114;
    public static final int CREW_UNAVAILABLE = 115;
    public static final int CREW_WITH_ID_NOT_FOUND = 116;
    public static final int INCORRECT_ATTR_VALUE = 117;
    public static final int INSUFFICIENT_FUNDS = 122;
    public static final int ROUTE_SUGGEST = 135;
    public static final int NEGATIVE_BALANCE = 140;

    /** The answer's message and the routes it suggests. */
    public static class Data {
        public String message;
        private RouteInfo routeInfo;

        public RouteInfo getRouteInfo() {
            return routeInfo;
        }
    }

    /** The order needs the client's confirmation, e.g. of a suggested route. */
    public static class OrderConfirmationException extends Exception {
        private final Data orderInfo;

        public OrderConfirmationException(String message) {
            this(message, null);
        }

        public OrderConfirmationException(String message, Data orderInfo) {
            super(message);
            this.orderInfo = orderInfo;
        }

        public Data getOrderInfo() {
            return orderInfo;
        }
    }

    /** The client's balance can't pay for the order. */
    public static class NotEnoughFundsException extends Exception {
    }

    /** The service refused the order. */
    public static class OrderRejectedException extends Exception {
    }

    public int code;
    public Data data;
    private CreatedOrder order;

    /** The created order; null when refused. */
    public CreatedOrder getOrder() {
        return order;
    }

    public boolean isOrderSuccessfullyCreated() {
        return code == CREATED && order != null;
    }

    public boolean isInsufficientFunds() {
        return code == INSUFFICIENT_FUNDS;
    }

    public boolean isNegativeBalance() {
        return code == NEGATIVE_BALANCE;
    }

    public boolean isCrewUnavailable() {
        return code == CREW_UNAVAILABLE;
    }

    public boolean isCrewWithIdNotFound() {
        return code == CREW_WITH_ID_NOT_FOUND;
    }

    public boolean isAttemptToCreateWithInsufficientData() {
        return code == INSUFFICIENT_DATA;
    }

    public boolean isRouteSuggest() {
        return code == ROUTE_SUGGEST;
    }

    public boolean isIncorrectAttrValue() {
        return code == INCORRECT_ATTR_VALUE;
    }

    public String getIncorrectAttrMessage() {
        return isIncorrectAttrValue() && data != null ? data.message : null;
    }
}
