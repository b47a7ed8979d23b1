package session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;

/**
 * The order parameters left over from the last session (kept in the app's preferences until
 * loaded), and whether an order is being created now.
 */
public class SessionProvider {

    private static final String PENDING_PARAMS = "pending_params";

    private static final SessionProvider INSTANCE = new SessionProvider();

    private boolean orderCreating;

    public static SessionProvider getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public boolean isOrderCreating() {
        return orderCreating;
    }

    public boolean hasPendingParams() {
        return prefs().contains(PENDING_PARAMS);
    }

    /** The pending parameters, which are dropped once loaded. */
    public Single<Map> loadPendingParams() {
        return Single.fromCallable(() -> {
            Map params = ServerApi.GSON.fromJson(prefs().getString(PENDING_PARAMS, "{}"), Map.class);
            prefs().edit().remove(PENDING_PARAMS).apply();
            return params;
        });
    }
}
