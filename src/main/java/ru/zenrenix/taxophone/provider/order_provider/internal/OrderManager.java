package ru.zenrenix.taxophone.provider.order_provider.internal;

/** The order's calls. */
public final class OrderManager {

    private OrderManager() {
    }

    /** The service can't put the client through to the crew (no crew, or the trip is over). */
    public static class CallUnavailableException extends Exception {
        public CallUnavailableException(String message) {
            super(message);
        }
    }
}
