package kc;

import client.ClientManager;
import promotion.PromotionManager;

/** Ends the client's sign-in on this device. */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** Forgets the client, its token and its promo code. */
    public void logout() {
        ClientManager.getInstance().setClient(null, null);
        PromotionManager.getInstance().resetPromoCode();
    }
}
