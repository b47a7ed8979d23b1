package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import animations.AnimationParams;

/**
 * Moves the order screen's bottom panel (the animation's intercept layout) between its heights: all
 * of it up, or only its top part (the animation's panel height) showing.
 */
public class PanelAnimator {

    /** The whole panel up. */
    public void animateExpand(AnimationParams params, AnimationListenerUtils.Callback callback) {
        slide(params.interceptLayout, 0, callback);
    }

    /** Only the panel's top part showing. */
    public void animateCollapse(AnimationParams params, AnimationListenerUtils.Callback callback) {
        slide(params.interceptLayout, collapsedOffset(params), callback);
    }

    /** The panel up and as tall as the screen. */
    public void animateMaximize(AnimationParams params, AnimationListenerUtils.Callback callback) {
        if (params.interceptLayout != null && params.rootLayout != null && params.rootLayout.getHeight() > 0) {
            AnimationHelper.animateHeight(params.interceptLayout, params.rootLayout.getHeight() - params.panelTop);
        }
        slide(params.interceptLayout, 0, callback);
    }

    /** Up when the content is expanded, collapsed otherwise. */
    public void animate(AnimationParams params, AnimationListenerUtils.Callback callback) {
        if (params.expanded) {
            animateExpand(params, callback);
        } else {
            animateCollapse(params, callback);
        }
    }

    /** Takes the bottom block away (leaving the crew choice), then tells the callback. */
    public void runSequence(AnimationParams params, AnimationListenerUtils.Callback callback) {
        View block = params.bottomContainer;
        slide(block, block != null ? block.getHeight() : 0, callback);
    }

    /** Collapses the panel while the order is only being priced, and brings it up otherwise. */
    public void runPreliminarySequence(AnimationParams params, AnimationListenerUtils.Callback callback) {
        if (params.preliminaryMode) {
            animateCollapse(params, callback);
        } else {
            animateExpand(params, callback);
        }
    }

    private static int collapsedOffset(AnimationParams params) {
        View panel = params.interceptLayout;
        return panel == null ? 0 : Math.max(0, panel.getHeight() - params.panelHeight);
    }

    private static void slide(View panel, int offset, AnimationListenerUtils.Callback callback) {
        if (panel == null) {
            if (callback != null) callback.onAnimationEnd();
            return;
        }
        panel.animate().translationY(offset).setDuration(AnimationHelper.DURATION).withEndAction(() -> {
            if (callback != null) callback.onAnimationEnd();
        }).start();
    }
}
