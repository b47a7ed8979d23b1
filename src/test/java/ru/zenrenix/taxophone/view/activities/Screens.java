package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the screen tests look for on a screen, and how they let it run. */
final class Screens {

    private Screens() {
    }

    /** The first shown text view with this text (or this hint). */
    static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the shown view with this text once the screen shows it, and runs what the click posts. */
    static void click(View root, String text) {
        TextView[] found = new TextView[1];
        runUntil(() -> (found[0] = find(root, text)) != null);
        assertTrue(found[0].performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The intent the activity started this screen with, once it has; what it started before (the location permission's
     * request, today's news at a start) is passed over.
     */
    static Intent started(Activity activity, Class<?> screen) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            for (; next != null && !new ComponentName(activity, screen).equals(next.getComponent()); next = shadowOf(activity).getNextStartedActivity()) { }
            return (found[0] = next) != null;
        });
        return found[0];
    }

    /** The first shown view of this type. */
    static <T> T find(View view, Class<T> type) {
        if (!view.isShown()) return null;
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the shown text views, in the screen's order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the screen (its posted and delayed steps, the service's answers) until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            step();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Drops the fix that a test's my location left in the app's location provider, for the next test. */
    static void forgetLocationFix() throws ReflectiveOperationException {
        java.lang.reflect.Field fix = location.LocationProvider.class.getDeclaredField("lastLocation");
        fix.setAccessible(true);
        fix.set(location.LocationProvider.getInstance(), null);
    }

    /** A tenth of a second of the screen's time. */
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
