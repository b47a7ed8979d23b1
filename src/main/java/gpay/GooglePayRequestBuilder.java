/*
 * Builds the JSON body of a Google Pay request: one card payment method limited to Visa and
 * Mastercard, tokenized through the payment gateway that PaymentPrefs names, with the amount as a
 * final total in roubles. The two ids given at construction fill the merchant and gateway merchant
 * fields of every request, and a tips request is built the same way as any other payment.
 */
package gpay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import storage.PaymentPrefs;

/** Builds the JSON of a Google Pay request for the app's merchant and payment gate. */
public class GooglePayRequestBuilder {

    private final String merchantId;
    private final String gateMerchantId;

    public GooglePayRequestBuilder(String merchantId, String gateMerchantId) {
        this.merchantId = merchantId;
        this.gateMerchantId = gateMerchantId;
    }

    /** A card payment of the tips amount, in roubles. */
    public JsonElement createTipsRequest(double amount) {
        return createPaymentRequest(amount);
    }

    /** A card payment of the amount, in roubles. */
    public JsonElement createPaymentRequest(double amount) {
        JsonObject gateway = new JsonObject();
        // The gateway name is read from PaymentPrefs on each call, so a change there applies to
        // the next request built.
        gateway.addProperty("gateway", PaymentPrefs.getPaymentProvider());
        gateway.addProperty("gatewayMerchantId", gateMerchantId);
        JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        tokenization.add("parameters", gateway);
        JsonArray networks = new JsonArray();
        networks.add("VISA");
        networks.add("MASTERCARD");
        JsonObject cardParameters = new JsonObject();
        cardParameters.add("allowedCardNetworks", networks);
        JsonObject card = new JsonObject();
        card.addProperty("type", "CARD");
        card.add("parameters", cardParameters);
        card.add("tokenizationSpecification", tokenization);
        JsonArray methods = new JsonArray();
        methods.add(card);
        JsonObject merchant = new JsonObject();
        merchant.addProperty("merchantId", merchantId);
        JsonObject transaction = new JsonObject();
        // Locale.US keeps the decimal separator a dot whatever the device locale; for example,
        // 150.5 becomes "150.50".
        transaction.addProperty("totalPrice", String.format(Locale.US, "%.2f", amount));
        // FINAL declares the total as the exact sum to be charged, not an estimate.
        transaction.addProperty("totalPriceStatus", "FINAL");
        transaction.addProperty("currencyCode", "RUB");
        JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        request.add("merchantInfo", merchant);
        request.add("allowedPaymentMethods", methods);
        request.add("transactionInfo", transaction);
        return request;
    }
}
