package rating;

import android.content.Context;
import android.content.SharedPreferences;

import client.ClientManager;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * When the finish screen asks the client to rate the app or to share its referral code. The app is
 * rated no sooner than {@link #RATE_AFTER_DAYS} days after its first launch, and never again once
 * the client rated it or asked not to be asked; sharing is offered once, to a client that has a
 * code to share.
 */
public class RateAppManager {

    static final int RATE_AFTER_DAYS = 3;
    static final String FIRST_LAUNCH = "first_launch";
    private static final String RATE_DISABLED = "rate_disabled";
    private static final String SHARING_SHOWN = "sharing_shown";

    private static RateAppManager instance;

    private RateAppManager() {
        if (!prefs().contains(FIRST_LAUNCH)) prefs().edit().putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply();
    }

    public static synchronized RateAppManager getInstance() {
        if (instance == null) instance = new RateAppManager();
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("rate_app", Context.MODE_PRIVATE);
    }

    public boolean isRateEnabled() {
        return !prefs().getBoolean(RATE_DISABLED, false);
    }

    public boolean shouldAskRate() {
        long firstLaunch = prefs().getLong(FIRST_LAUNCH, System.currentTimeMillis());
        return System.currentTimeMillis() - firstLaunch >= RATE_AFTER_DAYS * 24 * 60 * 60 * 1000L;
    }

    public void disableRateRequest() {
        prefs().edit().putBoolean(RATE_DISABLED, true).apply();
    }

    /** The signed-in client has a referral code to share. */
    public boolean isSharingEnabled() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.getRefCodeForSharing() != null && !client.getRefCodeForSharing().isEmpty();
    }

    public boolean shouldShowSharing() {
        return !prefs().getBoolean(SHARING_SHOWN, false);
    }

    public void setSharingShown() {
        prefs().edit().putBoolean(SHARING_SHOWN, true).apply();
    }
}
