/*
 * Exercises the order screen's animation pieces on plain views inside an AppCompatActivity under
 * Robolectric: the queue runner and controller, swipe direction detection, map-drag offsets,
 * touch-driven panel release and slide transitions. Each test gets a 400 by 600 panel in a root
 * FrameLayout, next to a hidden overlay that carries the id the controller fades. Animations
 * advance only when idle runs a second of main-looper time, so the assertions after each idle
 * check end positions. Callbacks add names to events so that their order can be checked.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import anim.AnimationRunner;
import animations.AnimationParams;
import panel.SlidingPanel;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;

/** The order screen's panel animations, on views laid out in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenAnimationsTest {

    private AppCompatActivity host;
    private FrameLayout root;
    private FrameLayout panel;
    private View overlay;
    /**
     * Callback names in firing order; JUnit makes a new test instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        root = new FrameLayout(host);
        panel = new FrameLayout(host);
        overlay = new View(host);
        overlay.setId(R.id.transparent_black_background);
        // The overlay starts GONE, so the controller making it visible can be checked.
        overlay.setVisibility(View.GONE);
        root.addView(overlay);
        // A fixed 600-high panel, so 600 is a full slide away and 400 a collapse to panelHeight.
        root.addView(panel, new FrameLayout.LayoutParams(400, 600));
        host.setContentView(root);
        // Runs the layout pass so the panel has its size before any animation reads it.
        idle();
    }

    private static void idle() {
        // Moves the looper clock a second ahead, which the assertions after each call rely on to
        // see the animations ended.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static MotionEvent event(int action, float y) {
        // Down time and event time are the same; x stays at 10, and only y matters to these
        // handlers.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    private AnimationParams params() {
        AnimationParams params = new AnimationParams();
        params.rootLayout = root;
        params.interceptLayout = panel;
        // Visible height of a collapsed panel; a collapse ends at translation 600 - 200 = 400.
        params.panelHeight = 200;
        return params;
    }

    @Test
    public void theRunnerPlaysTheInitialQueueThenTheMainOneAndEndsRunningAnimationsAtOnce() {
        // Ten seconds long and already running; it sits in the initial queue, and play must end it
        // at once rather than wait.
        ValueAnimator running = ValueAnimator.ofInt(0, 1).setDuration(10_000);
        running.start();
        ValueAnimator first = ValueAnimator.ofInt(0, 1).setDuration(100);
        first.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                events.add("initial");
            }
        });
        ValueAnimator second = ValueAnimator.ofInt(0, 1).setDuration(100);
        second.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                events.add("main");
            }
        });
        // An empty queue to fill by hand.
        Queue<Animator> initial = new ComplexAnimatorController().createEmptyAnimation();
        initial.addAll(Arrays.asList(running, first));
        Queue<Animator> main = new ComplexAnimatorController().createEmptyAnimation();
        main.add(second);

        // The initial queue plays before the main one, and the callback runs after both.
        new AnimationRunner().play(main, initial, () -> events.add("done"));
        assertFalse(running.isRunning());
        // Nothing has fired yet; callbacks come only once the looper runs.
        assertEquals(Arrays.asList(), events);
        idle();
        // first's end comes before second's start, and done comes last.
        assertEquals(Arrays.asList("initial", "main", "done"), events);
    }

    @Test
    public void theControllerMovesThePanelFadesTheOverlayAndKnowsWhatStillRuns() {
        ComplexAnimatorController controller = new ComplexAnimatorController();
        // Gives the controller the root under which it finds the overlay.
        controller.attachTo(root);
        Queue<Animator> fade = controller.createOverlayAnimation(params(), true, () -> events.add("shown"));
        Queue<Animator> collapse = controller.createAnimation(params(), ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> events.add("start"), () -> events.add("end"));
        // Building the show animation already makes the overlay visible, before anything plays.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        new AnimationRunner().play(collapse, fade, null);
        // Only one animation runs right after play, so the two queues do not overlap.
        assertEquals(1, controller.collectRunningAnimations().size());
        idle();
        // shown fires at the fade's end, before the collapse's start and end callbacks.
        assertEquals(Arrays.asList("shown", "start", "end"), events);
        assertEquals(1f, overlay.getAlpha(), 0f);
        // Collapse ends at the panel height minus panelHeight: 600 - 200 = 400.
        assertEquals(400f, panel.getTranslationY(), 0f);
        assertTrue(controller.collectRunningAnimations().isEmpty());
        // Params without views give an empty queue rather than an animation.
        assertTrue(new ComplexAnimatorController().createOverlayAnimation(new AnimationParams(), false, null).isEmpty());
    }

    @Test
    public void theSwipesDirectionIsToldOnceItPassesTheSlopAndEndsWithTheTouch() {
        List<SlidingPanel.PanelState> states = new ArrayList<>();
        SlidingPanel sliding = new SlidingPanel(host) {
            @Override
            public void onStateChanged(PanelState state) {
                states.add(state);
            }
        };
        sliding.dispatchTouch(event(MotionEvent.ACTION_DOWN, 500));
        // A one-pixel move stays inside the touch slop and reports nothing.
        sliding.dispatchTouch(event(MotionEvent.ACTION_MOVE, 499));
        assertTrue(states.isEmpty());
        // Moving up from 500 to 400 passes the slop and reports UP once; the next move to 300 goes
        // the same way and adds nothing.
        sliding.dispatchTouch(event(MotionEvent.ACTION_MOVE, 400));
        sliding.dispatchTouch(event(MotionEvent.ACTION_MOVE, 300));
        // Reversing down to 600 reports DOWN.
        sliding.dispatchTouch(event(MotionEvent.ACTION_MOVE, 600));
        // Lifting the finger reports NOT_DETECTED.
        sliding.dispatchTouch(event(MotionEvent.ACTION_UP, 600));
        assertEquals(Arrays.asList(SlidingPanel.PanelState.UP, SlidingPanel.PanelState.DOWN,
                SlidingPanel.PanelState.NOT_DETECTED), states);
    }

    @Test
    public void theMapDragMovesThePanelsAsideAndTheirReturnIsTold() {
        AnimationHelper helper = new AnimationHelper();
        AnimationParams params = params();
        params.bottomContainer = panel;
        TouchAnimator.Listener listener = () -> events.add("back");
        // A down at 500, then moves to 650 and 1500: the panel follows the drag downward.
        for (float y : new float[]{500, 650, 1500}) {
            params.motionEvent = event(y == 500 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
            helper.scaleMapEvent(params, listener);
        }
        // The drag went 1000 past its start, but the translation stops at the panel's height, 600.
        assertEquals(600f, panel.getTranslationY(), 0f);
        // getOffset reports the same capped 600.
        assertEquals(600, helper.getOffset(panel));
        params.motionEvent = event(MotionEvent.ACTION_UP, 1500);
        // The up event animates the panel back to 0, and the listener hears of the return once.
        helper.scaleMapEvent(params, listener);
        idle();
        assertEquals(0f, panel.getTranslationY(), 0f);
        assertEquals(Arrays.asList("back"), events);
    }

    @Test
    public void aPanelPulledPastAThirdOfItsHeightGoesAndOtherwiseComesBack() {
        View backdrop = new View(host);
        TouchAnimator animator = new TouchAnimator(() -> events.add("settled"));
        animator.handleTouch(panel, backdrop, event(MotionEvent.ACTION_DOWN, 100));
        animator.handleTouch(panel, backdrop, event(MotionEvent.ACTION_MOVE, 250));
        // A 150 pull on a 600-high panel fades the backdrop to 1 - 150 / 600 = 0.75.
        assertEquals(0.75f, backdrop.getAlpha(), 0.001f);
        animator.handleTouch(panel, backdrop, event(MotionEvent.ACTION_UP, 250));
        idle();
        // 150 is under a third of 600 (200), so on release the panel springs back to 0.
        assertEquals(0f, panel.getTranslationY(), 0f);

        animator.handleTouch(panel, backdrop, event(MotionEvent.ACTION_DOWN, 100));
        // A 300 pull passes the third, so on release the panel goes all the way to 600 and the
        // backdrop ends fully transparent.
        animator.handleTouch(panel, backdrop, event(MotionEvent.ACTION_MOVE, 400));
        animator.handleTouch(panel, backdrop, event(MotionEvent.ACTION_UP, 400));
        idle();
        assertEquals(600f, panel.getTranslationY(), 0f);
        assertEquals(0f, backdrop.getAlpha(), 0f);
        // settled fires once per release, whichever way the panel went.
        assertEquals(Arrays.asList("settled", "settled"), events);
    }

    @Test
    public void thePanelSlidesAwayForTheMapAndComesBack() {
        PanelSlider slider = new PanelSlider();
        // A new slider starts at BOTTOM.
        assertEquals(PanelSlider.Position.BOTTOM, slider.getPosition());
        slider.runEnterTransition(params(), () -> events.add("away"));
        idle();
        // The enter transition slides the panel away by its full height, 600.
        assertEquals(600f, panel.getTranslationY(), 0f);
        slider.runExitTransition(params(), () -> events.add("back"));
        idle();
        // The exit transition brings it back to 0.
        assertEquals(0f, panel.getTranslationY(), 0f);
        assertEquals(Arrays.asList("away", "back"), events);

        new PanelAnimator().animateCollapse(params(), () -> events.add("collapsed"));
        idle();
        // animateCollapse leaves panelHeight 200 showing: 600 - 200 = 400.
        assertEquals(400f, panel.getTranslationY(), 0f);
    }
}
