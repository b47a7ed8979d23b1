package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import animations.AnimationParams;
import ru.zenrenix.taxophone.view.view.main_menu.TabsAndButtonView;

/**
 * Moves, resizes and rounds the order screen's panels. An instance follows one map gesture: while
 * the map is dragged the bottom panels step aside by the drag, and they come back when it ends.
 */
public class AnimationHelper {

    static final long DURATION = 250L;

    private float gestureStartY = Float.NaN;

    /** Animates the view's layout height to the given px. */
    public static void animateHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int from = view.getHeight() > 0 ? view.getHeight() : Math.max(params.height, 0);
        ValueAnimator animator = ValueAnimator.ofInt(from, height).setDuration(DURATION);
        animator.addUpdateListener(update -> {
            params.height = (int) update.getAnimatedValue();
            view.setLayoutParams(params);
        });
        animator.start();
    }

    /** Rounds the view's top corners by the radius in px; 0 or less leaves them square. */
    public static void setCornerRadius(View view, int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View outlined, Outline outline) {
                // the rectangle runs one radius below the view, so only the top corners are round
                outline.setRoundRect(0, 0, outlined.getWidth(), outlined.getHeight() + radius, radius);
            }
        });
        view.setClipToOutline(radius > 0);
        view.invalidateOutline();
    }

    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    /** The view's height, measured first when it has not been laid out yet. */
    public static int getViewHeight(View view) {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /** Moves the view down from its laid-out place to the given px (0 puts it back). */
    public static void translateTo(View view, int offset) {
        view.animate().translationY(offset).setDuration(DURATION).start();
    }

    /** How far, in px, the view has been moved down from its laid-out place. */
    public int getOffset(View view) {
        return (int) view.getTranslationY();
    }

    /** Ends the gesture on the view: it goes back to its place. */
    public void resetFor(View view) {
        gestureStartY = Float.NaN;
        translateTo(view, 0);
    }

    /**
     * Follows a map touch: on a move the panels go down by the drag (not past their own height);
     * when the touch ends they come back and the listener is told.
     */
    public void scaleMapEvent(AnimationParams params, TouchAnimator.Listener listener) {
        MotionEvent event = params.motionEvent;
        if (event == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(gestureStartY)) {
                    gestureStartY = event.getRawY();
                }
                float drag = Math.abs(event.getRawY() - gestureStartY);
                for (View panel : new View[]{params.interceptLayout, params.bottomContainer}) {
                    if (panel != null) {
                        panel.setTranslationY(Math.min(drag, panel.getHeight()));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureStartY = Float.NaN;
                View panel = params.bottomContainer != null ? params.bottomContainer : params.interceptLayout;
                if (panel == null) {
                    if (listener != null) listener.onAnimationEnd();
                    break;
                }
                panel.animate().translationY(0).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        panel.animate().setListener(null);
                        if (listener != null) listener.onAnimationEnd();
                    }
                }).start();
                break;
        }
    }

    /** How far, in px, the panels go for the stacked parts: the sum of their heights and margin. */
    public static int calculateTranslation(int height, int crewTypeHeight, int margin) {
        return height + crewTypeHeight + margin;
    }

    /**
     * Brings the crew types in: the view to show slides in from the right when the chosen type
     * stands after the default one (else from the left), the others fade out, the bottom panel
     * goes to the translation, and the callback is told when the view is in.
     */
    public static void slideIn(View viewToShow, View viewToHideTop, View viewToHideBottom, View[] viewsToHide, View bottomPanel,
                               int selectedIndex, int defaultIndex, int translation, AnimationListenerUtils.Callback callback) {
        for (View view : viewsToHide) {
            AnimationUtils.animateVisibility(view, false);
        }
        AnimationUtils.animateVisibility(viewToHideTop, false);
        AnimationUtils.animateVisibility(viewToHideBottom, false);
        translateTo(bottomPanel, translation);
        int width = viewToShow.getWidth() > 0 ? viewToShow.getWidth() : viewToShow.getResources().getDisplayMetrics().widthPixels;
        viewToShow.setTranslationX(selectedIndex >= defaultIndex ? width : -width);
        viewToShow.setVisibility(View.VISIBLE);
        viewToShow.animate().translationX(0).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewToShow.animate().setListener(null);
                if (callback != null) callback.onAnimationEnd();
            }
        }).start();
    }

    /** As slideIn, from the first tab's side, with the tabs shown as well. */
    public static void slideInTabs(View viewToShow, View viewToHideBottom, View viewToHideTop, View[] viewsToHide, View bottomPanel,
                                   TabsAndButtonView tabs, int selectedIndex, int translation, AnimationListenerUtils.Callback callback) {
        AnimationUtils.animateVisibility(tabs, true);
        slideIn(viewToShow, viewToHideTop, viewToHideBottom, viewsToHide, bottomPanel, selectedIndex, 0, translation, callback);
    }

    /** The crew types fade out and the bottom panel goes to the translation. */
    public static void slideOut(TabsAndButtonView viewToHide, View bottomPanel, int translation) {
        AnimationUtils.animateVisibility(viewToHide, false);
        translateTo(bottomPanel, translation);
    }

    /** The order options under the tabs fade out for special transport, and the panel goes to the translation; else they come back with the panel. */
    public static void animateAdditionalGroup(TabsAndButtonView view, View bottomPanel, boolean specialTransport, int translation) {
        AnimationUtils.animateVisibility(view.getAdditionalGroup(), !specialTransport);
        translateTo(bottomPanel, specialTransport ? translation : 0);
    }
}
