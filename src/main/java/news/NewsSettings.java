package news;

import settings.SettingsProvider;

/** Whether the company shows news in the app (the service's setting news_enabled). */
public class NewsSettings {

    private static final NewsSettings INSTANCE = new NewsSettings();

    public static NewsSettings getInstance() {
        return INSTANCE;
    }

    public boolean isNewsEnabled() {
        return SettingsProvider.getInstance().flag("news_enabled");
    }
}
