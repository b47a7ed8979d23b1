package settings;

import java.util.List;

import news.NewsProvider;
import news.NewsSettings;

/**
 * The order screen's settings: the company's, which the taxi service sends (SettingsProvider), and
 * the app's own for this run: a pending request to open the chat and whether the trip is tracked.
 */
public class AppSettings {

    private static final AppSettings INSTANCE = new AppSettings();

    private Long chatOpenRequest;
    private boolean trackingEnabled;

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    private static boolean flag(String key) {
        return SettingsProvider.getInstance().flag(key);
    }

    public boolean isCompactMode() {
        return flag("compact_mode");
    }

    public boolean isHeaderLocked() {
        return flag("header_locked");
    }

    public boolean isCrewsChoiceEnabled() {
        return flag("crews_choice_enabled");
    }

    public boolean isAvailableCrewsEnabled() {
        return flag("available_crews_enabled");
    }

    /** The client may add road events on the map. */
    public boolean isRoadEventsEnabled() {
        return flag("road_events_enabled");
    }

    /** The crew options the company offers. */
    public List<String> getCrewOptions() {
        return SettingsProvider.getInstance().list("crew_options");
    }

    /** News is on and some of it is unread. */
    public boolean shouldShowNews() {
        return NewsSettings.getInstance().isNewsEnabled() && NewsProvider.getInstance().hasUnreadNews();
    }

    public boolean isChatOpenRequested() {
        return chatOpenRequest != null;
    }

    /** Asks to open the chat of this order (null: no request). */
    public void setChatOpenRequest(Long orderId) {
        chatOpenRequest = orderId;
    }

    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    /** The company lets only signed-in clients use the app. */
    public boolean isAuthRequired() {
        return flag("auth_required");
    }
}
