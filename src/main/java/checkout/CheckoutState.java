package checkout;

import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

/** The payment method and the top-up invoice chosen on the way to paying, until reset. */
public class CheckoutState {

    private static final CheckoutState INSTANCE = new CheckoutState();

    private String paymentMethod;
    private CreateInvoiceParam invoice;

    public static CheckoutState getInstance() {
        return INSTANCE;
    }

    public void setPaymentMethod(String method) {
        paymentMethod = method;
    }

    public void setInvoice(CreateInvoiceParam invoice) {
        this.invoice = invoice;
    }
}
