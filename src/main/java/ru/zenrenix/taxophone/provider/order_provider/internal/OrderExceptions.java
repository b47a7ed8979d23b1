package ru.zenrenix.taxophone.provider.order_provider.internal;

/** The errors of the order requests. */
public final class OrderExceptions {

    private OrderExceptions() {
    }

    /** The service refused an order request; the message is its reason. */
    public static class OrderException extends Exception {
        public OrderException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The client has a debt to pay before ordering. */
    public static class DebtException extends OrderException {
        public DebtException() {
            super("debt", null);
        }
    }

    /** The cost of the order could not be calculated. */
    public static class CostCalculationException extends OrderException {
        public CostCalculationException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    /** The order could not be sent. */
    public static class OrderCreationException extends OrderException {
        public OrderCreationException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
