package ru.zenrenix.taxophone.provider.order_provider.models.exceptions;

/** The service refused to cancel the order; the message is its reason (e.g. "order_state" once the trip is over). */
public class CancelOrderException extends Exception {

    public CancelOrderException(String reason) {
        super(reason);
    }
}
