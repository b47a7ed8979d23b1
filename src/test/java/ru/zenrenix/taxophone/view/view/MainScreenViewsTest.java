/*
 * Tests for the main screen's custom views, inflated from activity_main inside a plain
 * FragmentActivity: PinView, CrewTypesSwitch, TaxophoneSwitchView and MapViewTouchableLayer. Each
 * test wires a view's callbacks to append strings to heard, drives the view, and compares heard
 * with the expected sequence. settle moves the main looper's clock forward so that animations and
 * delayed runnables finish, and touch builds single-pointer MotionEvents for dispatch.
 */
package ru.zenrenix.taxophone.view.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/** The main screen's pin, transport switch, on/off switch and map touch layer, in a plain host activity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenViewsTest {

    private FragmentActivity activity;
    /**
     * A shared log of callbacks, kept in the order they arrived.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void host() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
    }

    private static void settle() {
        // 500 ms has to cover the pin's animations; the assertions after each settle depend on
        // them having ended.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String head(PinView pin) {
        // Reads the pin's head text from its second child, so this depends on PinView's child
        // order.
        return ((TextView) pin.getChildAt(1)).getText().toString();
    }

    @Test
    public void pinNamesItsPointAndShowsProgressWhileTheAddressIsLookedUp() {
        PinView pin = activity.findViewById(R.id.pre_screen_position_pin);
        assertEquals(activity.getString(R.string.pin_departure), head(pin));
        // The test expects the head text to follow the point: the default shows departure, 1 shows
        // arrival and 4 shows outside the zone.
        pin.setPoint(1);
        assertEquals(activity.getString(R.string.pin_arrival), head(pin));
        pin.setPoint(4);
        assertEquals(activity.getString(R.string.pin_outside_zone), head(pin));

        pin.setPoint(2);
        pin.setGeocodeInProgress(true);
        // While the geocode or search runs, the head text is an ellipsis; stopProgress brings back
        // the point's text, here pin_stop for point 2.
        assertEquals("…", head(pin));
        pin.setGeocodeInProgress(false);
        pin.startSearching();
        assertEquals("…", head(pin));
        pin.stopProgress();
        assertEquals(activity.getString(R.string.pin_stop), head(pin));

        // An enabled hint replaces the point's text.
        pin.setHintEnabled(true);
        assertEquals(activity.getString(R.string.pin_hint), head(pin));
    }

    @Test
    public void pinRisesWithTheMapAndDropsOntoTheNewAddress() {
        PinView pin = activity.findViewById(R.id.pre_screen_position_pin);
        pin.setLifted(true);
        assertTrue(pin.isLifted());
        assertTrue(pin.isAnimating());
        // Asked for during the lift, the action is held back until the animation ends.
        pin.doAfterAnimation(() -> heard.add("after lift"));
        assertTrue(heard.isEmpty());
        settle();
        assertEquals(List.of("after lift"), heard);
        // A negative translation means the lifted pin sits above its resting place.
        assertTrue(pin.getTranslationY() < 0);

        pin.drop(() -> heard.add("dropped"));
        assertFalse(pin.isLifted());
        settle();
        assertEquals(List.of("after lift", "dropped"), heard);
        assertEquals(0f, pin.getTranslationY(), 0f);
        assertFalse(pin.isAnimating());

        pin.hidePinThen(() -> heard.add("hidden"));
        settle();
        assertFalse(pin.isPinShown());
        // With false, the callback has already run by the time the next assertion looks, with no
        // idle in between.
        pin.showPinThen(false, () -> heard.add("shown"));
        assertTrue(pin.isPinShown());
        assertEquals(List.of("after lift", "dropped", "hidden", "shown"), heard);
    }

    @Test
    public void transportSwitchReportsTheChosenKindAndPicksBusesForASuggestedRoute() {
        CrewTypesSwitch transport = activity.findViewById(R.id.crew_types_switch);
        transport.setListener(type -> heard.add(type.name()));
        transport.setShowUsual(true);
        transport.setShowSpec(true);
        transport.setShowBus(false);
        // With the bus hidden, applyRoute has nothing to pick and reports nothing.
        transport.applyRoute();
        assertTrue("no bus to pick", heard.isEmpty());

        // The switch's children are indexed by CrewType ordinal.
        transport.getChildAt(CrewTypesSwitch.CrewType.SPECIAL.ordinal()).performClick();
        transport.setShowBus(true);
        // Once buses are shown, applyRoute selects BUS and reports it after the earlier SPECIAL
        // click.
        transport.applyRoute();
        assertEquals(List.of("SPECIAL", "BUS"), heard);

        transport.setSelection(CrewTypesSwitch.CrewType.BUS);
        // refresh recolours the items: white for the selected one, the header colour for the rest.
        transport.refresh();
        TextView bus = (TextView) transport.getChildAt(CrewTypesSwitch.CrewType.BUS.ordinal());
        TextView usual = (TextView) transport.getChildAt(CrewTypesSwitch.CrewType.AUTO.ordinal());
        assertEquals(activity.getColor(R.color.white), bus.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.order_history_header_text_color), usual.getCurrentTextColor());
    }

    @Test
    public void onOffSwitchTellsOnlyTheUsersFlips() {
        TaxophoneSwitchView onOff = activity.findViewById(R.id.taxophone_checkbox_switch);
        onOff.setOnCheckedChangeListener(checked -> heard.add("checked " + checked));
        // A checked state set in code is not reported; only the click on the inner SwitchCompat
        // is, and it flips true to false.
        onOff.setChecked(true);
        assertTrue(heard.isEmpty());
        onOff.getChildAt(0).performClick();
        assertEquals(List.of("checked false"), heard);
        onOff.setEnabled(false);
        // Disabling the wrapper disables the inner switch too.
        assertFalse(((SwitchCompat) onOff.getChildAt(0)).isEnabled());
    }

    private static MotionEvent touch(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    @Test
    public void touchLayerPassesTouchesOnAndTellsLongPressesTapsAndBackSwipes() {
        MapViewTouchableLayer layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        // Gives the layer a 400 by 800 size before any touches are dispatched.
        layer.layout(0, 0, 400, 800);
        layer.setListener(new MapViewTouchableLayer.Listener() {
            @Override
            public void onMapTouchEvent(MotionEvent event) {
                // Logs the masked action (0 down, 1 up, 2 move), adding kept when handleTouch
                // keeps the event from the map.
                heard.add("touch " + event.getActionMasked() + (layer.handleTouch(event) ? " kept" : ""));
            }

            @Override
            public void onTouchTapped(MotionEvent event) {
                heard.add("tap");
            }

            @Override
            public void onMapLongPress(MotionEvent event) {
                heard.add("long press at " + (int) event.getX());
            }
        });
        long now = SystemClock.uptimeMillis();

        layer.setLongPressable(true);
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 200, 300));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_UP, 200, 300));
        // Holding the touch past the long-press timeout reports a long press at x 200 between the
        // down and the up; with map gestures on, no event is kept.
        assertEquals(List.of("touch 0", "long press at 200", "touch 1"), heard);

        // A drag is no long press; with the map's gestures off it is kept from the map, and a tap comes through as one.
        heard.clear();
        layer.setMapUserInteractionEnabled(false);
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 200, 300));
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_MOVE, 200, 400));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_UP, 200, 400));
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 50, 50));
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_UP, 50, 50));
        // Each event is kept, and the tap is reported before the up's own touch entry.
        assertEquals(List.of("touch 0 kept", "touch 2 kept", "touch 1 kept", "touch 0 kept", "tap", "touch 1 kept"), heard);

        // isBackSwipe judges this up against the last dispatched down: one starting at x 2 counts,
        // while one at x 100 does not; the up itself is never dispatched.
        MotionEvent swipeUp = touch(now, now, MotionEvent.ACTION_UP, 300, 310);
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 2, 300));
        assertTrue(layer.isBackSwipe(swipeUp));
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 100, 300));
        assertFalse("not from the edge", layer.isBackSwipe(swipeUp));
    }

    @Test
    public void touchLayerTracksTwoFingerPinches() {
        MapViewTouchableLayer layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        layer.setListener(new MapViewTouchableLayer.Listener() {
            @Override
            public void onMapTouchEvent(MotionEvent event) {
            }

            @Override
            public void onTouchTapped(MotionEvent event) {
            }

            @Override
            public void onMapLongPress(MotionEvent event) {
            }
        });
        long now = SystemClock.uptimeMillis();
        // Two pointers, the second with id 1; their coordinates stay at zero.
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 10, 10));
        // The second pointer's index is shifted into the action, so with two pointers this is the
        // second finger going down.
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(layer.isPinching());
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_UP, 10, 10));
        // The up ends the pinch, but wasPinching stays true until the next down clears it.
        assertFalse(layer.isPinching());
        assertTrue(layer.wasPinching());
        layer.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, 10, 10));
        assertFalse(layer.wasPinching());
    }
}
