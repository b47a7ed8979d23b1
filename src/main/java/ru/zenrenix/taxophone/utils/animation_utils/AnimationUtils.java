package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Shows and hides views with a fade. */
public final class AnimationUtils {

    private static final long DURATION = 200L;

    private AnimationUtils() {
    }

    public static void animateVisibility(View view, boolean visible) {
        animateVisibility(view, visible, null);
    }

    /**
     * Fades the view in (VISIBLE) or out (GONE), stopping a fade it was in, and then tells the
     * callback; a view that already is so is told at once.
     */
    public static void animateVisibility(View view, boolean visible, AnimationListenerUtils.Callback callback) {
        view.animate().cancel();
        view.animate().setListener(null);
        int target = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() == target) {
            view.setAlpha(1f);
            if (callback != null) callback.onAnimationEnd();
            return;
        }
        if (visible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(visible ? 1f : 0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                view.animate().setListener(null);
                if (!visible) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                }
                if (callback != null) callback.onAnimationEnd();
            }
        }).start();
    }

    /** The view's visibility, to compare with after an animation. */
    public static int getState(View view) {
        return view.getVisibility();
    }
}
