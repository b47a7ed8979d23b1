package base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/** The base of the app's composite views: a FrameLayout with keyboard helpers and optional hooks. */
public class BaseView extends FrameLayout {

    public BaseView(Context context) {
        super(context);
    }

    /** Focuses the view and shows the soft keyboard for it. */
    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the soft keyboard of the view's window. */
    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Called when the view's layout changed; nothing by default. */
    public void onLayoutChanged() {
    }

    /** Sets the view's default values; nothing by default. */
    public void onBindDefaults() {
    }
}
