package promotion;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;

import client.ClientManager;
import io.reactivex.Observable;
import io.reactivex.Single;
import permissions.PermissionRequestPolicy;
import referral.ReferralSettings;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import storage.PaymentPrefs;

/**
 * The client's promotions: the promotion profile the taxi service sends (referral campaign, promo
 * flag, route transport), and the promo code on its way to the service: stored, checked (while
 * the check runs the code is "applying"), then activated. Kept in the app's preferences.
 */
public class PromotionManager {

    private static final String PROMO_CODE = "promo_code";
    private static final String LINK_CODE = "link_code";
    private static final String ACTIVATED = "activated";
    private static final String REAUTHORIZATION = "reauthorization";
    private static final String PROFILE = "profile";
    private static final String REFERRAL = "referral";
    private static final String LAUNCHED = "launched";

    /** The promotion profile as the service sends it, with the client's fresh profile. */
    static class Profile {
        ClientInfo client;
        ReferralSettings referralSettings;
        boolean promoFlag;
        boolean routeTransportEnabled;
    }

    private static PromotionManager instance;

    private final boolean firstLaunch;
    private boolean checking;

    private PromotionManager() {
        firstLaunch = !prefs().getBoolean(LAUNCHED, false);
        prefs().edit().putBoolean(LAUNCHED, true).apply();
    }

    public static synchronized PromotionManager getInstance() {
        if (instance == null) instance = new PromotionManager();
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("promotion", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return PaymentPrefs.flag("promotions_enabled");
    }

    public boolean isAuthorized() {
        return ClientManager.getInstance().isAuthorized();
    }

    public boolean isAvailable() {
        return isAuthorized();
    }

    public boolean isPromotionActive() {
        return isAuthorized();
    }

    /** The service refused the client's token when the profile was last refreshed. */
    public boolean needsReauthorization() {
        return prefs().getBoolean(REAUTHORIZATION, false);
    }

    public boolean hasAskedPermissions() {
        return PermissionRequestPolicy.getInstance().isRequested();
    }

    /** This run is the app's first on the device. */
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /** Loads the promotion profile and the client's profile from the service and keeps them. */
    public Observable<Boolean> refreshProfile() {
        return Observable.fromCallable(() -> {
            loadProfile();
            return true;
        });
    }

    /** Loads the promotion profile again; true once it is in, for the order's cost to be asked anew. */
    public Single<Boolean> observeChanges() {
        return Single.fromCallable(() -> {
            loadProfile();
            return true;
        });
    }

    private void loadProfile() throws java.io.IOException {
        Profile profile;
        try {
            profile = ServerApi.get("/promotion", Profile.class);
        } catch (ServerApi.ApiException e) {
            if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED || e.status == ServerApi.ApiException.FORBIDDEN) {
                prefs().edit().putBoolean(REAUTHORIZATION, true).apply();
            }
            throw e;
        }
        if (profile.client != null) {
            ClientManager.getInstance().setClient(profile.client, ClientManager.getInstance().getToken());
        }
        profile.client = null;
        prefs().edit().putBoolean(REAUTHORIZATION, false).putString(PROFILE, ServerApi.GSON.toJson(profile))
                .putString(REFERRAL, ServerApi.GSON.toJson(profile.referralSettings)).apply();
    }

    private Profile profile() {
        String json = prefs().getString(PROFILE, null);
        return json == null ? new Profile() : ServerApi.GSON.fromJson(json, Profile.class);
    }

    /** The referral campaign, until it has been reported once (clearReferralInfo). */
    public ReferralSettings getReferralSettings() {
        return ServerApi.GSON.fromJson(prefs().getString(REFERRAL, "null"), ReferralSettings.class);
    }

    public void clearReferralInfo() {
        prefs().edit().remove(REFERRAL).apply();
    }

    /** The client has a promo code in force on the service. */
    public boolean isPromoFlagSet() {
        return profile().promoFlag;
    }

    public boolean isRouteTransportEnabled() {
        return profile().routeTransportEnabled;
    }

    public String getPromoCode() {
        return prefs().getString(PROMO_CODE, null);
    }

    public void clearPromoCode() {
        prefs().edit().remove(PROMO_CODE).apply();
    }

    /** The code that came with a link, which wins over the stored promo code. */
    public String getLinkCode() {
        return prefs().getString(LINK_CODE, null);
    }

    public boolean isCodeFromLink() {
        String code = getLinkCode();
        return code != null && !code.isEmpty();
    }

    /** A code waits to be checked: one is stored or came with a link, none is being checked or was activated. */
    public boolean isCodeCheckPending() {
        String code = getPromoCode();
        return !checking && !prefs().getBoolean(ACTIVATED, false) && (isCodeFromLink() || code != null && !code.isEmpty());
    }

    public void startCodeCheck() {
        checking = true;
    }

    /** The check that startCodeCheck began has ended, whatever its result. */
    public void finishCodeCheck() {
        checking = false;
    }

    public boolean isApplying() {
        return checking;
    }

    /** The service took the code: it becomes the promo code, in force. */
    public void setActivatedCode(String code) {
        checking = false;
        prefs().edit().putString(PROMO_CODE, code).remove(LINK_CODE).putBoolean(ACTIVATED, true).apply();
    }

    /** Drops the promo code, the link code and their check. */
    public void resetPromoCode() {
        checking = false;
        prefs().edit().remove(PROMO_CODE).remove(LINK_CODE).remove(ACTIVATED).apply();
    }
}
