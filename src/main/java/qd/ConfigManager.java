package qd;

import settings.SettingsProvider;

/** The company's guides: shown at all (guides_enabled), and how many there are (guides_count). */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isGuidesEnabled() {
        return SettingsProvider.getInstance().flag("guides_enabled");
    }

    public boolean hasGuides() {
        return SettingsProvider.getInstance().number("guides_count") > 0;
    }
}
