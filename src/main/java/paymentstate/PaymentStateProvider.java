package paymentstate;

import storage.PaymentPrefs;

/** Whether the client may pay through the app, as the service's payment settings say. */
public class PaymentStateProvider {

    private static final PaymentStateProvider INSTANCE = new PaymentStateProvider();

    public static PaymentStateProvider getInstance() {
        return INSTANCE;
    }

    public boolean isPaymentAvailable() {
        return PaymentPrefs.isPaymentAllowed();
    }
}
