package orderflow;

import settings.SettingsProvider;

/** How ordering goes: the company may skip the screen before the order (the service's setting pre_screen_disabled). */
public class OrderFlowSettings {

    private static final OrderFlowSettings INSTANCE = new OrderFlowSettings();

    public static OrderFlowSettings getInstance() {
        return INSTANCE;
    }

    public boolean isPreScreenDisabled() {
        return SettingsProvider.getInstance().flag("pre_screen_disabled");
    }
}
