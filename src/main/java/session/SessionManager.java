package session;

import promotion.PromotionManager;

/** The client's session with the taxi service: restricted while the service refuses the client's token. */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public boolean isRestricted() {
        return PromotionManager.getInstance().needsReauthorization();
    }
}
