package ru.zenrenix.taxophone.utils.animation_utils;

/** Listeners of the app's animations. */
public final class AnimationListenerUtils {

    private AnimationListenerUtils() {
    }

    /** Told when an animation has ended. */
    public interface Callback {
        void onAnimationEnd();
    }
}
