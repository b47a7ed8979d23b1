package uiconfig;

import android.provider.Settings;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** Whether the device plays animations (its animator duration scale is not 0). */
public class UiConfig {

    public static boolean isEnabled() {
        return Settings.Global.getFloat(TaxophoneApplication.getApplication().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }
}
