/*
 * Keeps the payment settings that the taxi service sends, in the "payment_settings"
 * SharedPreferences file, and reads them back by key. save sorts each JSON value by its kind,
 * booleans as booleans, numbers as floats and other primitives as strings, so the typed readers
 * here and in PaymentFlags find each value under the type it was written with. A key never saved
 * reads false, "" or 0.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The payment settings of the signed-in client, as the taxi service last sent them (save), kept in
 * SharedPreferences. PaymentFlags and AuctionFlags read the same store.
 */
public class PaymentPrefs {

    /**
     * Package-private so that PaymentFlags in the same package can read keys that have no reader
     * here.
     */
    static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("payment_settings", Context.MODE_PRIVATE);
    }

    public static boolean flag(String key) {
        return prefs().getBoolean(key, false);
    }

    static String text(String key) {
        return prefs().getString(key, "");
    }

    static double number(String key) {
        // The float widens to double; for example 0.1 saved as the float 0.1f reads back as about
        // 0.10000000149.
        return prefs().getFloat(key, 0f);
    }

    /** Stores the given settings, booleans, numbers and texts, each under its key. */
    public static void save(JsonObject settings) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            JsonElement value = entry.getValue();
            // Objects, arrays and JSON nulls are skipped, so a key sent as null keeps its earlier
            // value; keys missing from the new settings are not removed either.
            if (!value.isJsonPrimitive()) continue;
            // The kind of the JSON value decides the stored type, so a flag sent as the string
            // "true" is stored as a string, and reading it with getBoolean would throw
            // ClassCastException under SharedPreferences' rules.
            if (value.getAsJsonPrimitive().isBoolean()) editor.putBoolean(entry.getKey(), value.getAsBoolean());
            else if (value.getAsJsonPrimitive().isNumber()) editor.putFloat(entry.getKey(), value.getAsFloat());
            else editor.putString(entry.getKey(), value.getAsString());
        }
        // All the entries go in one apply, which updates the in-memory values at once and writes
        // to disk in the background.
        editor.apply();
    }

    public static boolean isPaymentAllowed() {
        return flag("payment_allowed");
    }

    public static boolean isCardPaymentAllowed() {
        return flag("card_payment_allowed");
    }

    public static boolean isCashAllowed() {
        return flag("cash_allowed");
    }

    public static boolean isCashPaymentAllowed() {
        return flag("cash_payment_allowed");
    }

    public static boolean isCashlessDisabled() {
        return flag("cashless_disabled");
    }

    public static boolean isCashlessPossible() {
        return flag("cashless_possible");
    }

    public static boolean isCardsAllowed() {
        return flag("cards_allowed");
    }

    public static boolean isBankCardOnly() {
        return flag("bank_card_only");
    }

    public static boolean isSberPayOnly() {
        return flag("sber_pay_only");
    }

    public static boolean isPaymentDeclined() {
        return flag("payment_declined");
    }

    public static boolean isBonusAvailable() {
        return flag("bonus_available");
    }

    public static boolean isImplicitBonusesEnabled() {
        return flag("implicit_bonuses_enabled");
    }

    public static boolean isGooglePayUsed() {
        return flag("google_pay_used");
    }

    public static void setGooglePayUsed(boolean used) {
        // A later save whose settings contain "google_pay_used" overwrites this local value.
        prefs().edit().putBoolean("google_pay_used", used).apply();
    }

    public static String getPaymentMerchant() {
        return text("payment_merchant");
    }

    public static String getMerchantId() {
        return text("merchant_id");
    }

    public static String getGateMerchantId() {
        return text("gate_merchant_id");
    }

    public static String getPaymentProvider() {
        return text("payment_provider");
    }

    public static String getProviderMode() {
        return text("provider_mode");
    }

    public static String getProviderFlag() {
        return text("provider_flag");
    }

    public static String getProviderMessage() {
        return text("provider_message");
    }

    public static String getProviderKey() {
        return text("provider_key");
    }

    public static String getProviderId() {
        return text("provider_id");
    }

    public static String getPaymentKey() {
        return text("payment_key");
    }

    public static int getSdkType() {
        // The cast drops the fraction, so a stored 2.7 gives 2 and a missing key gives 0.
        return (int) number("sdk_type");
    }
}
