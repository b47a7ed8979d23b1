package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The order's chat. Its statics tell other views whether the soft keyboard is up. */
public class ChatView extends FrameLayout {

    /** The screen's height in px. */
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /** A view this much shorter than the screen, in px, has the keyboard below it. */
    public static int keyboardHeightThreshold = (int) (150 * Resources.getSystem().getDisplayMetrics().density);

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
