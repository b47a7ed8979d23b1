package formatting;

import java.util.Locale;

/** How the app formats numbers and sums: in the device's locale. */
public class FormatSettings {

    private static final FormatSettings INSTANCE = new FormatSettings();

    public static FormatSettings getInstance() {
        return INSTANCE;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }
}
