package ru.zenrenix.taxophone.provider.payment_provider.models;

/** A transaction of the taxi service's payment gate (tips, cashless), with its status. */
public class BaseTransaction {

    public enum Status { IN_PROGRESS, WAITING_CONFIRM, SUCCESS, FAILED, CANCELLED }

    private String paymentId;
    private Status status;
    private String confirmation;
    private String confirmationPath;

    public String getPaymentId() {
        return paymentId;
    }

    public Status getStatus() {
        return status;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
