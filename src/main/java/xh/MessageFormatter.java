package xh;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** Messages of the order screen's dialogs. */
public class MessageFormatter {

    /** The question whether to cancel the order for the given penalty. */
    public static CharSequence penaltyMessage(double penalty) {
        return TaxophoneApplication.getApplication().getString(R.string.penalty_message, penalty);
    }
}
