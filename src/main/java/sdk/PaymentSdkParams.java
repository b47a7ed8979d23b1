package sdk;

/** The merchant ids for Google Pay, and its environment (null: the test environment). */
public class PaymentSdkParams {

    final String merchantId;
    final String gateMerchantId;
    final Integer environment;

    public PaymentSdkParams(String merchantId, String gateMerchantId, Integer environment) {
        this.merchantId = merchantId;
        this.gateMerchantId = gateMerchantId;
        this.environment = environment;
    }
}
