package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

/** The app's on/off switch; its listener is told only the new state, and only when the user flips it. */
public class TaxophoneSwitchView extends FrameLayout {

    /** Told the switch's new state. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final SwitchCompat toggle;
    private OnCheckedChangeListener listener;
    private boolean settingState;

    public TaxophoneSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        toggle = new SwitchCompat(context);
        toggle.setOnCheckedChangeListener((button, isChecked) -> {
            if (listener != null && !settingState) listener.onCheckedChanged(isChecked);
        });
        addView(toggle);
    }

    /** Sets the state without telling the listener. */
    public void setChecked(boolean checked) {
        settingState = true;
        toggle.setChecked(checked);
        settingState = false;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        toggle.setEnabled(enabled);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        toggle.setClickable(clickable);
    }
}
