package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The card payment of an order as the taxi service reports it. Its status runs from "new" through
 * "in_progress" (or "waiting_confirmation", when the bank asks for a code or a web form) to
 * "success" or "failed".
 */
public class CardPayment {

    private String paymentId;
    private String status;
    private String confirmation;
    private String confirmationPath;
    private String commission;
    private boolean fake;

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }

    /** "amount" (a code to type in) or "web_form" (a page at getConfirmationPath). */
    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }

    public String getCommission() {
        return commission;
    }

    public boolean isFake() {
        return fake;
    }

    /** A new payment is charged; so is a failed one, tried again. */
    public boolean canInitiateTransaction() {
        return "new".equals(status) || isFailed();
    }

    public boolean isTransactionInProgress() {
        return "in_progress".equals(status);
    }

    public boolean isWaitingConfirmation() {
        return "waiting_confirmation".equals(status);
    }

    public boolean isSuccessful() {
        return "success".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }
}
