package ee;

import settings.SettingsProvider;

/** Order settings of the company (the service's setting cancel_screen_enabled). */
public class OrderSettings {

    private static final OrderSettings INSTANCE = new OrderSettings();

    public static OrderSettings getInstance() {
        return INSTANCE;
    }

    /** Cancelling an order goes through the screen that asks for the reason. */
    public boolean isCancelScreenEnabled() {
        return SettingsProvider.getInstance().flag("cancel_screen_enabled");
    }
}
