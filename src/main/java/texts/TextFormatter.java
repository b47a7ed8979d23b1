package texts;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** Texts the app puts together from its strings. */
public class TextFormatter {

    /** The question whether to change the city from one to the other. */
    public static String formatCityChange(String from, String to) {
        return TaxophoneApplication.getApplication().getString(R.string.city_change_message, from, to);
    }
}
