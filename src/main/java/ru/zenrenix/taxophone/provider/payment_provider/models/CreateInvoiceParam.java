package ru.zenrenix.taxophone.provider.payment_provider.models;

/** An invoice to top up a client's account by the given sum; the service mails it. */
public class CreateInvoiceParam {

    private final int clientId;
    private final double amount;

    public CreateInvoiceParam(int clientId, double amount) {
        this.clientId = clientId;
        this.amount = amount;
    }
}
