package qd;

import java.util.List;

import settings.SettingsProvider;

/** The company's guides: shown at all (guides_enabled), and the guides themselves (guides), as its settings carry them. */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isGuidesEnabled() {
        return SettingsProvider.getInstance().flag("guides_enabled");
    }

    public boolean hasGuides() {
        return !getGuides().isEmpty();
    }

    public List<String> getGuides() {
        return SettingsProvider.getInstance().list("guides");
    }
}
