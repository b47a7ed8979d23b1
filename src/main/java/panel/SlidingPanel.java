package panel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells which way a finger swipes the order screen's bottom panel: UP or DOWN once it has moved
 * farther than the touch slop, NOT_DETECTED when it is lifted. Each change goes to
 * {@link #onStateChanged}.
 */
public class SlidingPanel {

    public enum PanelState {
        UP, DOWN, NOT_DETECTED
    }

    private final int touchSlop;
    private float startY = Float.NaN;
    private PanelState state = PanelState.NOT_DETECTED;

    public SlidingPanel(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void dispatchTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                setState(PanelState.NOT_DETECTED);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(startY)) {
                    startY = event.getRawY();
                }
                float distance = event.getRawY() - startY;
                if (Math.abs(distance) > touchSlop) {
                    setState(distance < 0 ? PanelState.UP : PanelState.DOWN);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = Float.NaN;
                setState(PanelState.NOT_DETECTED);
                break;
        }
    }

    /** Told each time the swipe's direction changes. */
    public void onStateChanged(PanelState state) {
    }

    private void setState(PanelState newState) {
        if (state != newState) {
            state = newState;
            onStateChanged(newState);
        }
    }
}
