package anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;

/**
 * Plays animation queues one animation after the other: first the initial queue, then the main
 * one, then tells the callback. An animation that is already running is ended at once instead of
 * being played again.
 */
public class AnimationRunner {

    public void play(Queue<Animator> main, Queue<Animator> initial, AnimationListenerUtils.Callback callback) {
        next(initial, () -> next(main, () -> {
            if (callback != null) callback.onAnimationEnd();
        }));
    }

    private void next(Queue<Animator> queue, Runnable whenDone) {
        Animator animator = queue == null ? null : queue.poll();
        if (animator == null) {
            whenDone.run();
            return;
        }
        if (animator.isStarted()) {
            animator.end();
            next(queue, whenDone);
            return;
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ended) {
                ended.removeListener(this);
                next(queue, whenDone);
            }
        });
        animator.start();
    }
}
