package permissions;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Date;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * When the app may ask for the location permission: whether it asked before and until when the
 * client put the request off (kept in the app's preferences), and whether Android denies it now.
 */
public class PermissionRequestPolicy {

    private static final PermissionRequestPolicy INSTANCE = new PermissionRequestPolicy();

    public static PermissionRequestPolicy getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("permission_requests", Context.MODE_PRIVATE);
    }

    public boolean isRequested() {
        return prefs().getBoolean("requested", false);
    }

    /** The location permission is not granted. */
    public boolean isDenied() {
        return TaxophoneApplication.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    /** The request is put off past this moment. */
    public boolean isPostponed(Date now) {
        return prefs().getLong("postponed_until", 0) > now.getTime();
    }
}
