package auction;

import storage.PaymentPrefs;

/** The auction (bidding) switches of the signed-in client, from the settings that PaymentPrefs keeps. */
public class AuctionFlags {

    public static boolean isModeEnabled() {
        return PaymentPrefs.flag("auction_mode_enabled");
    }

    public static boolean isSupported() {
        return PaymentPrefs.flag("auction_supported");
    }

    public static boolean isEnabled() {
        return PaymentPrefs.flag("auction_enabled");
    }

    public static boolean isActive() {
        return PaymentPrefs.flag("auction_active");
    }

    public static boolean isCalcCheckEnabled() {
        return PaymentPrefs.flag("auction_calc_check_enabled");
    }
}
