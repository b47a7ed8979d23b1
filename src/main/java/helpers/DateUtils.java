package helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

public class DateUtils {

    /** The date as the taxi service writes dates (dd.MM.yyyy HH:mm:ss), in the given time zone. */
    public static String formatDate(Date date, TaxophoneTimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(timeZone.getTimeZone());
        return format.format(date);
    }
}
