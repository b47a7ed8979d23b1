/*
 * Stores an order's payment state and each client's payment choice as separate SharedPreferences
 * values in the "order_payments" file, each under a key built by order or client. Every write
 * applies at once on its own, except remove, removePrefix and clearCardId, which gather all their
 * removals in one editor. Values that cover several providers, such as flags or cards, are found
 * or cleared by key prefix, by scanning every stored key.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The payment state of each order and the payment choice of each client, kept in
 * SharedPreferences. An order's values sit under "order_ID_name" (a long or a string id gives the
 * same key), with "_provider" after the name where a provider is given; a client's under
 * "client_ID_name".
 */
public class OrderPaymentStorage {

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("order_payments", Context.MODE_PRIVATE);
    }

    /**
     * Java string concatenation makes the key, so order 42 with name "paid" gives "order_42_paid"
     * whether 42 comes as a long or as the string "42"; the long and String overloads below
     * therefore share their values.
     */
    private static String order(Object orderId, String name) {
        return "order_" + orderId + "_" + name;
    }

    private static String client(Object clientId, String name) {
        return "client_" + clientId + "_" + name;
    }

    /**
     * Each put is its own edit and apply, so two puts in a row are two separate writes.
     */
    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void remove(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }

    /**
     * Scans every stored key, so the cost grows with all orders and clients kept in the file.
     */
    private static boolean hasPrefix(String prefix) {
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    private static void removePrefix(String prefix) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(prefix)) editor.remove(key);
        }
        editor.apply();
    }

    public static boolean isOrderPaid(long orderId) {
        return prefs().getBoolean(order(orderId, "paid"), false);
    }

    public static boolean isPaymentDone(String orderId) {
        return prefs().getBoolean(order(orderId, "payment_done"), false);
    }

    /**
     * String.valueOf gives the same text the long would give in order, so this reads the same key
     * as isPaymentDone.
     */
    public static boolean isOrderPaymentDone(long orderId) {
        return isPaymentDone(String.valueOf(orderId));
    }

    public static void clearOrderTimeout(long orderId) {
        remove(order(orderId, "timer"));
    }

    /**
     * Clears the same "timer" key as clearOrderTimeout.
     */
    public static void resetPaymentTimer(String orderId) {
        remove(order(orderId, "timer"));
    }

    public static boolean isOrderNotified(String orderId, String provider) {
        return prefs().getBoolean(order(orderId, "notified_" + provider), false);
    }

    public static void saveOrderValue(String orderId, String value) {
        put(order(orderId, "value"), value);
    }

    /**
     * Reads the "value" key that saveOrderValue writes and resetOrderNumber removes; null when it
     * was never saved.
     */
    public static String getOrderStatus(long orderId) {
        return prefs().getString(order(orderId, "value"), null);
    }

    public static void resetOrderNumber(String orderId) {
        remove(order(orderId, "value"));
    }

    public static void saveOrderRef(String orderId, String ref) {
        put(order(orderId, "ref"), ref);
    }

    /**
     * Only the presence of the "ref" key counts, so a ref saved as an empty string still links the
     * order.
     */
    public static boolean isOrderLinked(long orderId) {
        return prefs().contains(order(orderId, "ref"));
    }

    public static void setOrderCashless(long orderId, boolean useCashless) {
        put(order(orderId, "cashless"), useCashless);
    }

    public static void setOrderFlag(String orderId, String provider, boolean value) {
        put(order(orderId, "flag_" + provider), value);
    }

    /**
     * For order 42 the prefix is "order_42_flag_", so the flags of every provider go together.
     */
    public static void clearOrderFlags(long orderId) {
        removePrefix(order(orderId, "flag_"));
    }

    public static void setOrderPaymentConfirmed(boolean value, String orderId, String provider) {
        put(order(orderId, "confirmed_" + provider), value);
    }

    public static boolean isOrderPaymentConfirmed(String orderId, String provider) {
        return prefs().getBoolean(order(orderId, "confirmed_" + provider), false);
    }

    public static void savePaymentId(long orderId, String paymentId) {
        put(order(orderId, "payment_id"), paymentId);
    }

    public static String getPaymentId(long orderId) {
        // Gives "" when no payment id was saved.
        return prefs().getString(order(orderId, "payment_id"), "");
    }

    public static void clearOrderPayment(long orderId) {
        remove(order(orderId, "payment_id"));
    }

    /**
     * Unlike resetOrderPayment, this also drops the "paid" mark, so isOrderPaid reads false
     * afterwards.
     */
    public static void clearOrderPayments(long orderId) {
        remove(order(orderId, "payment_id"), order(orderId, "payment_done"), order(orderId, "paid"));
    }

    public static void resetOrderPayment(long orderId) {
        remove(order(orderId, "payment_id"), order(orderId, "payment_done"));
    }

    public static void saveCardForOrder(String orderId, String provider, String cardId) {
        put(order(orderId, "card_" + provider), cardId);
    }

    public static String getCardIdForOrder(String orderId, String provider) {
        return prefs().getString(order(orderId, "card_" + provider), null);
    }

    /**
     * True if a card is saved for the order under any provider.
     */
    public static boolean isOrderCardSet(long orderId) {
        return hasPrefix(order(orderId, "card_"));
    }

    public static void clearOrderCard(long orderId) {
        removePrefix(order(orderId, "card_"));
    }

    public static void clearOrderCardBinding(long orderId) {
        clearOrderCard(orderId);
    }

    public static void saveOrderBonus(long orderId, String bonusText) {
        put(order(orderId, "bonus"), bonusText);
    }

    public static String getOrderBonus(long orderId) {
        return prefs().getString(order(orderId, "bonus"), "");
    }

    public static boolean isOrderBonusSet(long orderId) {
        return prefs().contains(order(orderId, "bonus"));
    }

    public static void clearOrderBonus(long orderId) {
        remove(order(orderId, "bonus"));
    }

    public static void setOrderBonusUsed(long orderId, boolean used) {
        put(order(orderId, "bonus_used"), used);
    }

    public static void clearOrderBonusUsed(long orderId) {
        remove(order(orderId, "bonus_used"));
    }

    public static void clearOrderBonusLimit(long orderId) {
        remove(order(orderId, "bonus_limit"));
    }

    /**
     * A single key shared by all orders, not one per order.
     */
    public static void setOrderBonus(boolean value) {
        put("order_bonus", value);
    }

    /** Every value of the order. */
    public static void clearOrder(String orderId) {
        // The empty name leaves a trailing underscore, so order 42 clears keys starting
        // "order_42_" but not those of order 421, which start "order_421_", nor the shared
        // "order_bonus".
        removePrefix(order(orderId, ""));
    }

    public static void saveGpayTransactionJson(String json) {
        put("gpay_transaction", json);
    }

    public static void saveCardId(String cardId) {
        put("card_id", cardId);
    }

    /** Drops the card from the saved card and from every client's choice. */
    public static void clearCardId(String cardId) {
        // Looks at the global "card_id" and at keys such as "client_7_card" that saveCardForClient
        // writes; per-order keys such as "order_42_card_x" do not match and stay.
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            boolean cardKey = entry.getKey().equals("card_id")
                    || entry.getKey().startsWith("client_") && entry.getKey().endsWith("_card");
            // Only values equal to the given id are removed; a boolean or other stored value never
            // equals the string.
            if (cardKey && entry.getValue().equals(cardId)) editor.remove(entry.getKey());
        }
        editor.apply();
    }

    public static String getCurrentPaymentType() {
        // Gives "" when nothing is stored under "payment_type".
        return prefs().getString("payment_type", "");
    }

    /**
     * The int id here and the String id in getSelectedCardId build the same key, so client 7 and
     * "7" share values.
     */
    public static void setPaymentTypeForClient(String paymentType, int clientId) {
        put(client(clientId, "payment_type"), paymentType);
    }

    public static String getPaymentType(int clientId) {
        return prefs().getString(client(clientId, "payment_type"), "");
    }

    public static String getSavedPaymentType(int clientId) {
        return getPaymentType(clientId);
    }

    public static void saveCardForClient(String cardId, int clientId) {
        put(client(clientId, "card"), cardId);
    }

    public static String getSelectedCardId(String clientId) {
        return prefs().getString(client(clientId, "card"), null);
    }

    public static void clearCardForClient(String clientId) {
        remove(client(clientId, "card"));
    }

    /**
     * Removes "client_ID_cashless" only; the client's card and payment type stay.
     */
    public static void clearClientCashless(int clientId) {
        remove(client(clientId, "cashless"));
    }
}
