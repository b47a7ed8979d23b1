package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import formatting.FormatSettings;
import ru.zenrenix.taxophone.R;
import storage.PaymentFlags;

/** Payment helpers: sums as text, the payment gate's number, and how often a payment was retried. */
public class PaymentUtils {

    private int retryCount;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /** The gate's number in the merchant setting, 0 when it holds none. */
    public static int getPaymentGateId(String merchant) {
        try {
            return Integer.parseInt(merchant.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** E.g. 1 250 ₽, or 99,50 ₽ with kopecks. */
    public static String formatPrice(double price) {
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(FormatSettings.getInstance().getLocale()));
        return format.format(price) + " \u20bd";
    }

    /** The provider's label, else the app's own title for payments. */
    public static String getPaymentTitle(Context context) {
        String label = PaymentFlags.getProviderLabel();
        return label.isEmpty() ? context.getString(R.string.payment_title) : label;
    }
}
