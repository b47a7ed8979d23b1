package app.overscroll;

import android.os.Build;
import android.view.View;

/*
 *     Fragment that applies the overscroll mode
 *     for its inheritors
 */

public class OverScrollFragment extends ScrollableFragment {

    /*
     *     API ABOVE 30 - ALWAYS

     *     OLDER API - NEVER
     */
    protected void applyOverScrollMode(View view){
        // Strict comparison, so API 30 itself gets NEVER; only 31 and later get ALWAYS.
        view.setOverScrollMode(Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }
}
