package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Brings a panel up over a black backdrop. A tap on the backdrop takes the panel away again
 * ({@link RevealAnimator#collapse}).
 */
public final class AnimationBackdrop {

    private AnimationBackdrop() {
    }

    public static void showWithBackdrop(View panel, View backdrop, Runnable onShown, Runnable onHidden) {
        backdrop.setAlpha(0f);
        backdrop.setVisibility(View.VISIBLE);
        backdrop.setOnClickListener(tapped -> {
            backdrop.setOnClickListener(null);
            RevealAnimator.collapse(panel, backdrop, onHidden);
        });
        backdrop.animate().alpha(1f).setDuration(AnimationHelper.DURATION).start();
        panel.setVisibility(View.VISIBLE);
        panel.setTranslationY(panel.getHeight());
        panel.animate().translationY(0f).setDuration(AnimationHelper.DURATION).withEndAction(() -> {
            if (onShown != null) onShown.run();
        }).start();
    }
}
