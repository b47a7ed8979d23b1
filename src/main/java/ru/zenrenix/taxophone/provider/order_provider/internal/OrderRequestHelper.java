package ru.zenrenix.taxophone.provider.order_provider.internal;

/** Building the order's requests. */
public final class OrderRequestHelper {

    private OrderRequestHelper() {
    }

    /** An order request could not be built from what the order holds. */
    public static class RequestException extends Exception {
        public RequestException(String message) {
            super(message);
        }
    }
}
