package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/** Takes a panel away downwards while its black backdrop fades out. */
public final class RevealAnimator {

    private RevealAnimator() {
    }

    /** Slides the panel down by its height, fades the backdrop and hides it, then runs onHidden. */
    public static void collapse(View panel, View backdrop, Runnable onHidden) {
        backdrop.animate().alpha(0f).setDuration(AnimationHelper.DURATION).start();
        panel.animate().translationY(panel.getHeight()).setDuration(AnimationHelper.DURATION).withEndAction(() -> {
            backdrop.setVisibility(View.GONE);
            if (onHidden != null) onHidden.run();
        }).start();
    }
}
