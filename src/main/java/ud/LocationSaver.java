/*
 * Stores the latest location in a private preferences file named "location" and rebuilds it on
 * request. Latitude and longitude are stored as strings and the fix time as a long. A later start
 * can read the saved location back before any new fix arrives.
 */
package ud;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** Keeps the last location in the app's preferences, so that the next start has a fix to begin with. */
public class LocationSaver {

    private static final String PREFERENCES = "location";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String TIME = "time";

    private static final LocationSaver INSTANCE = new LocationSaver();

    public static LocationSaver instance() {
        return INSTANCE;
    }

    public void save(Location location) {
        // SharedPreferences has no double setter, and putFloat would lose digits, so the
        // coordinates are written as decimal strings. apply writes in the background without
        // waiting.
        preferences().edit()
                .putString(LATITUDE, String.valueOf(location.getLatitude()))
                .putString(LONGITUDE, String.valueOf(location.getLongitude()))
                .putLong(TIME, location.getTime()).apply();
    }

    /** The location saved last, or null. */
    public Location getSavedLocation() {
        SharedPreferences preferences = preferences();
        // The latitude key alone decides whether anything was saved.
        if (!preferences.contains(LATITUDE)) {
            return null;
        }
        // The provider name "saved" marks the fix as coming from preferences rather than from a
        // live provider.
        Location location = new Location("saved");
        location.setLatitude(Double.parseDouble(preferences.getString(LATITUDE, "0")));
        location.setLongitude(Double.parseDouble(preferences.getString(LONGITUDE, "0")));
        // Keeps the original fix time in milliseconds, so callers can judge how old it is.
        location.setTime(preferences.getLong(TIME, 0));
        return location;
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
