package state;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import settings.SettingsProvider;

/** The main screen's state: special transport chosen or not, the crew counter setting, the extra panel's offset. */
public class MainScreenState {

    private static final MainScreenState INSTANCE = new MainScreenState();

    private boolean specialTransportSelected;

    public static MainScreenState getInstance() {
        return INSTANCE;
    }

    /** The company always shows the crew counter (the service's setting always_show_counter). */
    public boolean isCrewCounterShown() {
        return SettingsProvider.getInstance().flag("always_show_counter");
    }

    /** The height the extra panel adds to the bottom offset, in pixels. */
    public int getExtraOffset() {
        return TaxophoneApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.main_extra_panel_offset);
    }

    public boolean isSpecialTransportSelected() {
        return specialTransportSelected;
    }

    public void setSpecialTransportSelected(boolean selected) {
        specialTransportSelected = selected;
    }
}
