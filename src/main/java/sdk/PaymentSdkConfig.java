/*
 * Builds the Google Pay client and request builder from the parameters passed to init, so init
 * must run before either getter reads them.
 */
package sdk;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import gpay.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The Google Pay set-up: the client for the wallet sheet and the requests that open it. */
public class PaymentSdkConfig {

    private PaymentSdkParams params;

    public void init(PaymentSdkParams params) {
        this.params = params;
    }

    public PaymentsClient getPaymentsClient() {
        // A params object without an environment gets the wallet's test environment, not
        // production.
        int environment = params.environment != null ? params.environment : WalletConstants.ENVIRONMENT_TEST;
        // Each call asks Wallet for a client tied to the application, with the chosen environment.
        return Wallet.getPaymentsClient(TaxophoneApplication.getApplication(),
                new Wallet.WalletOptions.Builder().setEnvironment(environment).build());
    }

    public GooglePayRequestBuilder getRequestBuilder() {
        return new GooglePayRequestBuilder(params.merchantId, params.gateMerchantId);
    }
}
