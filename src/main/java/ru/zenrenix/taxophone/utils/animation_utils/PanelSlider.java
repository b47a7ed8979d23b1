package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import animations.AnimationParams;

/**
 * Slides the order screen's bottom panel out of the way (to edit an address on the map) and back,
 * and remembers where the panel stood: at the top of the screen or at its bottom.
 */
public class PanelSlider {

    public enum Position {
        TOP, BOTTOM
    }

    private View panel;
    private Position position = Position.BOTTOM;

    /** The panel to slide; without one, the animation's intercept layout is slid. */
    public void attachTo(View panel) {
        this.panel = panel;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /** Slides the panel down below the screen, then tells the callback. */
    public void runEnterTransition(AnimationParams params, AnimationListenerUtils.Callback callback) {
        slide(params, true, callback);
    }

    /** Brings the panel back to its place, then tells the callback. */
    public void runExitTransition(AnimationParams params, AnimationListenerUtils.Callback callback) {
        slide(params, false, callback);
    }

    private void slide(AnimationParams params, boolean away, AnimationListenerUtils.Callback callback) {
        View target = panel != null ? panel : params.interceptLayout;
        if (target == null) {
            if (callback != null) callback.onAnimationEnd();
            return;
        }
        target.animate().translationY(away ? target.getHeight() : 0f).setDuration(AnimationHelper.DURATION)
                .withEndAction(() -> {
                    if (callback != null) callback.onAnimationEnd();
                }).start();
    }
}
