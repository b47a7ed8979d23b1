package app.session;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.provider.ServerApi;
import settings.SettingsProvider;

/**
 * One session of the app with the taxi service: whether the device's clock agrees with the
 * service's (checked once a session), and whether the service still supports this app version.
 */
public class AppSessionManager {

    /** The most the device's clock may differ from the service's. */
    static final long MAX_CLOCK_SKEW_MS = 5 * 60 * 1000L;

    private static final AppSessionManager INSTANCE = new AppSessionManager();

    private Boolean serverTimeCheckSucceed;

    public static AppSessionManager getInstance() {
        return INSTANCE;
    }

    /** Whether the device's clock agrees with the service's (asked once a session). */
    public Flowable<Boolean> observeServerTimeCheck() {
        return Flowable.fromCallable(this::checkServerTime);
    }

    private synchronized boolean checkServerTime() throws java.io.IOException {
        if (serverTimeCheckSucceed == null) {
            long serverTime = ServerApi.get("/server_time", JsonObject.class).get("time").getAsLong();
            serverTimeCheckSucceed = Math.abs(System.currentTimeMillis() - serverTime) < MAX_CLOCK_SKEW_MS;
        }
        return serverTimeCheckSucceed;
    }

    /** The app's version is at least the lowest the service supports (the setting min_app_version). */
    public boolean isAppVersionSupported(Context context) {
        try {
            long version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            return version >= SettingsProvider.getInstance().number("min_app_version");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Ends the session: the next one checks the clock again. */
    public synchronized void endSession() {
        serverTimeCheckSucceed = null;
    }
}
