package helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/** Dates as the app shows them, in a given time zone. */
public final class DateUtils {

    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";

    private DateUtils() {
    }

    /** The date as dd.MM.yyyy HH:mm in the zone. */
    public static String formatDate(Date date, TaxophoneTimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(zone.toTimeZone());
        return format.format(date);
    }
}
