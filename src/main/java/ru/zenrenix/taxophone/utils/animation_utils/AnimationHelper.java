package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import animations.AnimationParams;

/**
 * Moves, resizes and rounds the order screen's panels. An instance follows one map gesture: while
 * the map is dragged the bottom panels step aside by the drag, and they come back when it ends.
 */
public class AnimationHelper {

    static final long DURATION = 250L;

    private float gestureStartY = Float.NaN;

    /** Animates the view's layout height to the given px. */
    public static void animateHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int from = view.getHeight() > 0 ? view.getHeight() : Math.max(params.height, 0);
        ValueAnimator animator = ValueAnimator.ofInt(from, height).setDuration(DURATION);
        animator.addUpdateListener(update -> {
            params.height = (int) update.getAnimatedValue();
            view.setLayoutParams(params);
        });
        animator.start();
    }

    /** Rounds the view's top corners by the radius in px; 0 or less leaves them square. */
    public static void setCornerRadius(View view, int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View outlined, Outline outline) {
                // the rectangle runs one radius below the view, so only the top corners are round
                outline.setRoundRect(0, 0, outlined.getWidth(), outlined.getHeight() + radius, radius);
            }
        });
        view.setClipToOutline(radius > 0);
        view.invalidateOutline();
    }

    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    /** The view's height, measured first when it has not been laid out yet. */
    public static int getViewHeight(View view) {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /** Moves the view down from its laid-out place to the given px (0 puts it back). */
    public static void translateTo(View view, int offset) {
        view.animate().translationY(offset).setDuration(DURATION).start();
    }

    /** How far, in px, the view has been moved down from its laid-out place. */
    public int getOffset(View view) {
        return (int) view.getTranslationY();
    }

    /** Ends the gesture on the view: it goes back to its place. */
    public void resetFor(View view) {
        gestureStartY = Float.NaN;
        translateTo(view, 0);
    }

    /**
     * Follows a map touch: on a move the panels go down by the drag (not past their own height);
     * when the touch ends they come back and the listener is told.
     */
    public void scaleMapEvent(AnimationParams params, TouchAnimator.Listener listener) {
        MotionEvent event = params.motionEvent;
        if (event == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(gestureStartY)) {
                    gestureStartY = event.getRawY();
                }
                float drag = Math.abs(event.getRawY() - gestureStartY);
                for (View panel : new View[]{params.interceptLayout, params.bottomContainer}) {
                    if (panel != null) {
                        panel.setTranslationY(Math.min(drag, panel.getHeight()));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureStartY = Float.NaN;
                View panel = params.bottomContainer != null ? params.bottomContainer : params.interceptLayout;
                if (panel == null) {
                    if (listener != null) listener.onAnimationEnd();
                    break;
                }
                panel.animate().translationY(0).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        panel.animate().setListener(null);
                        if (listener != null) listener.onAnimationEnd();
                    }
                }).start();
                break;
        }
    }
}
