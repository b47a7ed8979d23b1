package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.ProgressOverlay;

/**
 * Moves a bottom sheet (its container and drag base) between two heights: slides it in and out,
 * and follows the finger when it is dragged. Heights are the sheet's top edge, in pixels from the
 * top of the screen.
 */
public class DragController {

    private static final long DURATION = 250L;

    /** Told how a drag ends. */
    public interface Listener {
        /** Released near where it started: the sheet stays open. */
        void onInvoiceShowRequested();

        /** Dragged down past a third of the way: the sheet goes. */
        void onInvoiceHideRequested();

        /** Touched and let go without a drag, e.g. on the dimmed background. */
        void onInvoiceCloseRequested();
    }

    /** One move of the sheet: its views, from which height to which, the touch (if any) and what runs at the end. */
    public static class Params {
        final View background;
        final InterceptableFrameLayout container;
        final ProgressOverlay overlay;
        final FrameLayout dragBase;
        final int fromY;
        final int toY;
        final MotionEvent event;
        final AnimationListenerUtils.Callback onEnd;

        public Params(View background, InterceptableFrameLayout container, ProgressOverlay overlay, FrameLayout dragBase,
                      int fromY, int toY, MotionEvent event, AnimationListenerUtils.Callback onEnd) {
            this.background = background;
            this.container = container;
            this.overlay = overlay;
            this.dragBase = dragBase;
            this.fromY = fromY;
            this.toY = toY;
            this.event = event;
            this.onEnd = onEnd;
        }
    }

    private float downY;
    private boolean touching;
    private boolean dragged;

    /** Slides the sheet in from fromY to toY. */
    public void show(Params params) {
        params.container.setTranslationY(params.fromY);
        params.dragBase.setTranslationY(params.fromY);
        slide(params, params.toY, params.onEnd);
    }

    /** Slides the sheet from where it is to toY. */
    public void hide(Params params) {
        slide(params, params.toY, params.onEnd);
    }

    /**
     * Follows a drag of the open sheet (at fromY) downwards. On release, a drag past a third of the
     * way to toY asks for the sheet to go, a shorter one puts it back, and a touch without a drag asks
     * to close it. A release without a touch-down here (a tap on the content) is ignored.
     */
    public void handleTouch(Params params, Listener listener) {
        MotionEvent event = params.event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                touching = true;
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touching) break;
                dragged = true;
                float y = params.fromY + Math.max(0f, event.getRawY() - downY);
                params.container.setTranslationY(y);
                params.dragBase.setTranslationY(y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!touching) break;
                touching = false;
                if (!dragged) {
                    listener.onInvoiceCloseRequested();
                } else if (event.getRawY() - downY > (params.toY - params.fromY) / 3f) {
                    listener.onInvoiceHideRequested();
                } else {
                    slide(params, params.fromY, null);
                    listener.onInvoiceShowRequested();
                }
                break;
            default:
                break;
        }
    }

    private static void slide(Params params, int toY, AnimationListenerUtils.Callback onEnd) {
        params.dragBase.animate().translationY(toY).setDuration(DURATION).start();
        params.container.animate().translationY(toY).setDuration(DURATION).withEndAction(() -> {
            if (onEnd != null) onEnd.onAnimationEnd();
        }).start();
    }
}
