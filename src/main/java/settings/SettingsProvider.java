package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;

/**
 * The app settings that the taxi service sends with the customization, kept in the app's
 * preferences; the settings classes read their flags here. A setting the service never sent reads
 * false, 0 or empty.
 */
public class SettingsProvider {

    private static final String SETTINGS = "settings";

    private static final SettingsProvider INSTANCE = new SettingsProvider();

    public static SettingsProvider getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public void save(JsonObject settings) {
        prefs().edit().putString(SETTINGS, settings.toString()).apply();
    }

    private JsonElement get(String key) {
        JsonObject settings = ServerApi.GSON.fromJson(prefs().getString(SETTINGS, "{}"), JsonObject.class);
        return settings.has(key) && !settings.get(key).isJsonNull() ? settings.get(key) : null;
    }

    public boolean flag(String key) {
        JsonElement value = get(key);
        return value != null && value.getAsBoolean();
    }

    public int number(String key) {
        JsonElement value = get(key);
        return value == null ? 0 : value.getAsInt();
    }

    public List<String> list(String key) {
        List<String> list = new ArrayList<>();
        JsonElement value = get(key);
        if (value != null) for (JsonElement item : value.getAsJsonArray()) list.add(item.getAsString());
        return list;
    }

    /** The company hides the crews on the map. */
    public boolean isCrewsHidden() {
        return flag("crews_hidden");
    }
}
