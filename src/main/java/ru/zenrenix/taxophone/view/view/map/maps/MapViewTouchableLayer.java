package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A transparent layer over the map that sees every touch first. It hands each touch to its
 * listener (which passes it on to the map), tells a long press and a back swipe from the left
 * edge, tracks two-finger pinches, and while the map's own gestures are off lets only taps through.
 */
public class MapViewTouchableLayer extends FrameLayout {

    /** Told of the touches on the map. */
    public interface Listener {
        /** Every touch, in order; the listener hands it on to the map. */
        void onMapTouchEvent(MotionEvent event);

        /** A tap while the map's gestures are off: the listener sends it to the map as a down and an up. */
        void onTouchTapped(MotionEvent event);

        /** The finger stayed down without moving. */
        void onMapLongPress(MotionEvent event);
    }

    private final int touchSlop;
    private final float edge;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean mapUserInteractionEnabled = true;
    private boolean longPressable;
    private boolean pinching;
    private boolean wasPinching;
    private boolean moved;
    private float downX;
    private float downY;
    private Runnable longPress;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edge = 20 * getResources().getDisplayMetrics().density;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Off: the map is neither dragged nor zoomed by the finger; taps still reach it. */
    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                wasPinching = false;
                if (longPressable) {
                    MotionEvent press = MotionEvent.obtain(event);
                    longPress = () -> listener.onMapLongPress(press);
                    handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinching = true;
                wasPinching = true;
                dropLongPress();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    moved = true;
                    dropLongPress();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                dropLongPress();
                break;
            default:
                break;
        }
        listener.onMapTouchEvent(event);
        return true;
    }

    private void dropLongPress() {
        if (longPress != null) {
            handler.removeCallbacks(longPress);
            longPress = null;
        }
    }

    /**
     * True when the layer keeps the touch from the map: so it does while the map's gestures are
     * off, except that the end of a tap goes to the listener's onTouchTapped.
     */
    public boolean handleTouch(MotionEvent event) {
        if (mapUserInteractionEnabled) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved && !wasPinching && listener != null) {
            listener.onTouchTapped(MotionEvent.obtain(event));
        }
        return true;
    }

    /** The gesture that ends with this touch began at the left edge and swept right over a quarter of the width. */
    public boolean isBackSwipe(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_UP && downX <= edge
                && event.getX() - downX > getWidth() / 4f && Math.abs(event.getY() - downY) < getHeight() / 8f;
    }

    /** Two fingers are down now. */
    public boolean isPinching() {
        return pinching;
    }

    /** The current or last gesture had two fingers down at some point. */
    public boolean wasPinching() {
        return wasPinching;
    }
}
