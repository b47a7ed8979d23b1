package cost;

import settings.SettingsProvider;

/** Whether the company hides the order's cost from the client (the service's setting cost_hidden). */
public class CostSettings {

    private static final CostSettings INSTANCE = new CostSettings();

    public static CostSettings getInstance() {
        return INSTANCE;
    }

    public boolean isCostHidden() {
        return SettingsProvider.getInstance().flag("cost_hidden");
    }
}
