package mapsettings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The map the app draws with and how it behaves, from the app's settings. */
public class MapSettings {

    /** The map engines the app can draw with. */
    public enum MapType { GOOGLE, YANDEX, DOUBLE_GIS_VECTOR }

    /** The settings that hold the map type (a MapType name) and whether the pin shows the arrival time. */
    public static final String MAP_TYPE_SETTING = "map_type";
    public static final String TIME_IN_PIN_SETTING = "time_in_pin";

    private static final MapSettings INSTANCE = new MapSettings();

    public static MapSettings getInstance() {
        return INSTANCE;
    }

    /** The chosen map type; Google's when none is chosen. */
    public MapType getMapType() {
        String type = settings().getString(MAP_TYPE_SETTING, null);
        return type != null ? MapType.valueOf(type) : MapType.GOOGLE;
    }

    /** The pin shows the crew's arrival time; byDefault when the setting is not made. */
    public boolean isTimeInPinEnabled(boolean byDefault) {
        return settings().getBoolean(TIME_IN_PIN_SETTING, byDefault);
    }

    /** A long press on the map marks a road event, where the city has them. */
    public boolean isLongPressEnabled() {
        return RoadEventsManager.getInstance().isEnabled();
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.getApplication());
    }
}
