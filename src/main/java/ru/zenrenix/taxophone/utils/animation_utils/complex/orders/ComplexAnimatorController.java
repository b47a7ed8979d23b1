package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;

import animations.AnimationParams;
import ru.zenrenix.taxophone.R;

/**
 * Builds the order screen's panel animations as queues for {@link anim.AnimationRunner}: the panel
 * moving to a state, the black overlay fading, the bottom block coming up. It keeps the animations
 * it built while they run, so a new set can settle them first.
 */
public class ComplexAnimatorController {

    static final long DURATION = 250L;

    /** Where an animation takes the panel. */
    public enum Animation {
        AUCTION_EXPAND, ACCELERATE_COLLAPSE, ACCELERATE_SEMI_EXPAND, ACCELERATE_EXPAND, SELECT, STATUS, EXPAND_BOTTOM_BLOCK
    }

    private final Set<Animator> running = new LinkedHashSet<>();
    private ViewGroup rootLayout;

    /** The screen whose overlay the overlay animations fade. */
    public void attachTo(ViewGroup rootLayout) {
        this.rootLayout = rootLayout;
    }

    public Queue<Animator> createEmptyAnimation() {
        return new ArrayDeque<>();
    }

    /** The animations built here that are still running. */
    public Queue<Animator> collectRunningAnimations() {
        return new ArrayDeque<>(running);
    }

    /** Fades the black overlay in (show) or out, then runs onEnd. No overlay, no animation. */
    public Queue<Animator> createOverlayAnimation(AnimationParams params, boolean show, Runnable onEnd) {
        Queue<Animator> queue = createEmptyAnimation();
        ViewGroup root = rootLayout != null ? rootLayout : params.rootLayout;
        View overlay = root == null ? null : root.findViewById(R.id.transparent_black_background);
        if (overlay != null) {
            if (show) {
                overlay.setVisibility(View.VISIBLE);
            }
            queue.add(track(ObjectAnimator.ofFloat(overlay, View.ALPHA, show ? 1f : 0f), null, onEnd));
        }
        return queue;
    }

    public Queue<Animator> createAnimation(AnimationParams params, Animation animation) {
        return createAnimation(params, animation, null, null);
    }

    public Queue<Animator> createAnimation(AnimationParams params, Animation animation, Runnable onEnd) {
        return createAnimation(params, animation, null, onEnd);
    }

    /**
     * Moves the panel to where the animation takes it and brings its fading view back, running
     * onStart and onEnd around it. The bottom block slides up from below instead.
     */
    public Queue<Animator> createAnimation(AnimationParams params, Animation animation, Runnable onStart, Runnable onEnd) {
        Queue<Animator> queue = createEmptyAnimation();
        View panel = animation == Animation.EXPAND_BOTTOM_BLOCK ? params.bottomContainer : params.interceptLayout;
        if (panel == null) {
            return queue;
        }
        float offset;
        switch (animation) {
            case EXPAND_BOTTOM_BLOCK:
                panel.setVisibility(View.VISIBLE);
                panel.setTranslationY(panel.getHeight());
                offset = 0f;
                break;
            case ACCELERATE_COLLAPSE:
                offset = Math.max(0, panel.getHeight() - params.panelHeight);
                break;
            case ACCELERATE_SEMI_EXPAND:
                offset = panel.getHeight() / 2f;
                break;
            default:
                offset = 0f;
                break;
        }
        queue.add(track(ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, offset), onStart, onEnd));
        if (params.alphaView != null && animation != Animation.EXPAND_BOTTOM_BLOCK) {
            queue.add(track(ObjectAnimator.ofFloat(params.alphaView, View.ALPHA, 1f), null, null));
        }
        return queue;
    }

    private Animator track(Animator animator, Runnable onStart, Runnable onEnd) {
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator started) {
                running.add(started);
                if (onStart != null) onStart.run();
            }

            @Override
            public void onAnimationEnd(Animator ended) {
                running.remove(ended);
                if (onEnd != null) onEnd.run();
            }
        });
        return animator;
    }
}
