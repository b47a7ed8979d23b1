package device;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** Facts about the device's screen. */
public final class DeviceUtils {

    /** Screens shorter than this, in dp, are small. */
    private static final int SMALL_SCREEN_HEIGHT_DP = 640;

    private DeviceUtils() {
    }

    public static boolean isSmallDevice() {
        return TaxophoneApplication.getApplication().getResources().getConfiguration().screenHeightDp < SMALL_SCREEN_HEIGHT_DP;
    }
}
