/*
 * Reads some of the client's payment switches and rates from the store that PaymentPrefs fills; a
 * setting never saved reads false, 0 or "".
 */
package storage;

/** Payment features and rates of the signed-in client, from the settings that PaymentPrefs keeps. */
public class PaymentFlags {

    public static boolean isCardOnlyAllowed() {
        return PaymentPrefs.flag("card_only_allowed");
    }

    public static boolean isSberPayAllowed() {
        return PaymentPrefs.flag("sber_pay_allowed");
    }

    public static boolean isBonusEnabled() {
        return PaymentPrefs.flag("bonus_enabled");
    }

    public static boolean isExtendedBonusEnabled() {
        return PaymentPrefs.flag("extended_bonus_enabled");
    }

    public static boolean isCashlessAvailable() {
        return PaymentPrefs.flag("cashless_available");
    }

    /** A client the settings don't name follows isCashlessAvailable. */
    public static boolean isCashlessAvailableForClient(int clientId) {
        // Reads PaymentPrefs' store directly under "cashless_available_" plus the client id, and
        // only when that key is absent falls back to the general flag.
        return PaymentPrefs.prefs().getBoolean("cashless_available_" + clientId, isCashlessAvailable());
    }

    public static double getCommission() {
        // PaymentPrefs stores numbers as floats, so the double returned carries float precision.
        return PaymentPrefs.number("commission");
    }

    public static double getCardCommission() {
        return PaymentPrefs.number("card_commission");
    }

    public static double getCommissionRate() {
        return PaymentPrefs.number("commission_rate");
    }

    public static String getProviderLabel() {
        return PaymentPrefs.text("provider_label");
    }
}
