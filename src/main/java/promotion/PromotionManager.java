package promotion;

import storage.PaymentPrefs;

/** The client's promotions, as the taxi service's settings switch them on. */
public class PromotionManager {

    private static final PromotionManager INSTANCE = new PromotionManager();

    public static PromotionManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return PaymentPrefs.flag("promotions_enabled");
    }
}
