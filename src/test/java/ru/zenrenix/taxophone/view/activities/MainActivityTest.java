package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import city.CityManager;
import core.AppController;
import mapsdk.MapSurface;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import server.SignedIn;
import server.TaxiServer;

/** The main screen's ordering jobs, launched as the launcher does, against the taxi service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final double LAT = 54.9843, LON = 73.3680; // "Lenina St, 10", Omsk

    private TaxiServer server;
    private MainActivity activity;
    private MapSurface map;

    @Before
    public void launch() throws Exception {
        server = SignedIn.startServer();
        SignedIn.signIn(server, "79121234567");
        AppController.getInstance().clearOrder(); // the app's singletons outlive a test
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = find(activity.getWindow().getDecorView(), MapSurface.class);
        until(() -> "Lenina St, 10".equals(departureName()) && shown("Lenina St, 10"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void opensOnTheCityWithPinAndMenu() {
        assertEquals("Omsk", CityManager.getInstance().getCurrentCity().getName());
        assertEquals(LAT, map.getCameraLatitude(), 1e-4);
        assertEquals(LON, map.getCameraLongitude(), 1e-4);
        assertTrue(activity.findViewById(R.id.pre_screen_position_pin).isShown());
        assertTrue(activity.isPreScreenShown() && shown("Lenina St, 10"));
    }

    @Test
    public void movingTheMapSetsTheDeparture() {
        drag(54.9845, 73.3746); // "Gagarina St, 3"
        until(() -> "Gagarina St, 3".equals(departureName()) && shown("Gagarina St, 3"));
        assertEquals(73.3746, AppController.getInstance().getDepartureAddress().getLongitude(), 1e-3);
    }

    /** Drags the map through the touch layer over it until the point is in the middle. */
    private void drag(double latitude, double longitude) {
        View layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        float[] from = map.toScreen(latitude, longitude);
        float[] to = map.toScreen(map.getCameraLatitude(), map.getCameraLongitude());
        long time = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= 4; i++) {
            float x = from[0] + (to[0] - from[0]) * i / 4, y = from[1] + (to[1] - from[1]) * i / 4;
            layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    private static String departureName() {
        AddressBeforeCreating departure = AppController.getInstance().getDepartureAddress();
        return departure != null ? departure.getName() : null;
    }

    private boolean shown(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static TextView find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the screen (its posted and delayed steps, the service's answers) until the condition holds. */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
