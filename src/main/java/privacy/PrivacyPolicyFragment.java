/*
 * Shows the privacy policy as text in a scroll view built in code, without a layout file. Once
 * that view exists, it asks its listener to show the accept check box, so the listener must be set
 * before the view is created.
 */
package privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.overscroll.OverScrollFragment;
import ru.zenrenix.taxophone.R;

/** The privacy policy, scrolling; tells its listener once it is shown, so that it can be accepted. */
public class PrivacyPolicyFragment extends OverScrollFragment {

    public interface Listener {
        void showAcceptCheckBox();

        void showPrivacyPolicyError();
    }

    /**
     * Stays null until setListener is called; with no listener, the view is still shown, but no
     * check box is asked for.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText(R.string.privacy_policy_text);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(text);
        // The scroll view, not the text, is the view that scrolls, so the base fragment's
        // over-scroll mode is applied to it.
        applyOverScrollMode(scroll);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A listener set after this point never gets this call.
        if (listener != null) {
            listener.showAcceptCheckBox();
        }
    }
}
