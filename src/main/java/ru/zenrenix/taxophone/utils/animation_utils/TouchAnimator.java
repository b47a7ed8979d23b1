package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the finger pull a panel down over its black backdrop: the backdrop fades as the panel goes.
 * Let go past a third of its height the panel slides out, otherwise it slides back; either way the
 * listener is told when it stops.
 */
public class TouchAnimator {

    /** Told when a panel animation has ended. */
    public interface Listener {
        void onAnimationEnd();
    }

    private final Listener listener;
    private float startY = Float.NaN;

    public TouchAnimator(Listener listener) {
        this.listener = listener;
    }

    public void handleTouch(View panel, View backdrop, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(startY)) {
                    startY = event.getRawY();
                }
                float drag = Math.max(0f, event.getRawY() - startY);
                panel.setTranslationY(drag);
                if (panel.getHeight() > 0) {
                    backdrop.setAlpha(Math.max(0f, 1f - drag / panel.getHeight()));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = Float.NaN;
                boolean out = panel.getHeight() > 0 && panel.getTranslationY() > panel.getHeight() / 3f;
                backdrop.animate().alpha(out ? 0f : 1f).setDuration(AnimationHelper.DURATION).start();
                panel.animate().translationY(out ? panel.getHeight() : 0f).setDuration(AnimationHelper.DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                panel.animate().setListener(null);
                                listener.onAnimationEnd();
                            }
                        }).start();
                break;
        }
    }
}
