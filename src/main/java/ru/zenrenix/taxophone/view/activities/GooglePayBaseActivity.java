package ru.zenrenix.taxophone.view.activities;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.payment.PaymentManager;
import gpay.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The base of the screens that pay with Google Pay: it opens the wallet sheet for the order's
 * payment and reads the token and the card out of the sheet's answer.
 */
public class GooglePayBaseActivity extends BaseActivity {

    /** The wallet sheet's answer to requestGooglePayment comes to onActivityResult under this code. */
    protected static final int GOOGLE_PAYMENT_REQUEST = 42;

    @Override
    protected void onResume() {
        super.onResume();
        onPaymentStateCheck();
    }

    /** Each time the screen is shown, it may check whether its payment is still due. */
    protected void onPaymentStateCheck() {
    }

    /**
     * Opens the wallet sheet for the part of the order that is paid by card: the card part, else
     * the cash part, else the total less the bonus, as the payment then charges it. Without a
     * request to make, the answer is a cancelled one.
     */
    public void requestGooglePayment() {
        PaymentManager manager = PaymentManager.getInstance();
        GooglePayRequestBuilder builder = manager.getGooglePayRequestBuilder();
        PaymentOptions options = manager.getPaymentOptions();
        double amount = options.getCardSum() > 0.0 ? options.getCardSum()
                : options.getCashSum() > 0.0 ? options.getCashSum()
                : options.getTotalSum() - options.getBonusSum();
        JsonElement request = builder != null && amount > 0.0 ? builder.createPaymentRequest(amount) : null;
        AutoResolveHelper.resolveTask(request != null
                        ? manager.getPaymentsClient().loadPaymentData(PaymentDataRequest.fromJson(request.toString()))
                        : Tasks.forCanceled(),
                this, GOOGLE_PAYMENT_REQUEST);
    }

    /** The payment token in the sheet's answer, or null. */
    public String getPaymentToken(PaymentData paymentData) {
        JsonObject tokenization = field(paymentMethod(paymentData), "tokenizationData");
        return tokenization != null && tokenization.has("token") ? tokenization.get("token").getAsString() : null;
    }

    /** The card the sheet's answer was paid with, or null without an answer. */
    public PaymentOptions.GpayCardInfo getCardInfo(PaymentData paymentData) {
        JsonObject method = paymentMethod(paymentData);
        if (method == null) {
            return null;
        }
        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        JsonObject info = field(method, "info");
        if (info != null && info.has("cardDetails")) {
            cardInfo.cardDetails = info.get("cardDetails").getAsString();
        }
        return cardInfo;
    }

    private static JsonObject paymentMethod(PaymentData paymentData) {
        return paymentData != null
                ? field(JsonParser.parseString(paymentData.toJson()).getAsJsonObject(), "paymentMethodData")
                : null;
    }

    private static JsonObject field(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonObject() ? object.getAsJsonObject(name) : null;
    }
}
