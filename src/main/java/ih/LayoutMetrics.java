package ih;

import android.view.ViewGroup;

/** Sizes of the order screen's layout. */
public class LayoutMetrics {

    /** The bottom container fills the height it is given. */
    public static int getBottomContainerHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
