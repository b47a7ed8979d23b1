/*
 * Builds a MapView through MapViewFactory under Robolectric against a signed-in server from
 * SignedIn, lays it out at 480 by 800, and drives its MapSurface child directly with touches and
 * marker queries. Each test starts with a three-address uncreated order in AppController. Listener
 * callbacks are logged to heard as short strings so event order can be compared exactly. Geocoding
 * finishes asynchronously, so tests wait with idleUntil until found is logged before reading
 * addresses back. After each test the order is cleared and the server stopped.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import core.AppController;
import mapping.MapViewFactory;
import mapsdk.MapSurface;
import menu.Selection;
import model.ContentState;
import models.AddressType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.SignedIn;
import server.TaxiServer;

/** The map as the main screen drives it: its markers, marker taps, and picking an address by moving it (looked up at the taxi service stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /**
     * Latitudes rise from departure 54.98 through the stop 54.99 to arrival 55.00; the tap test
     * reports the arrival marker by its 55.0 latitude.
     */
    private static final AddressBeforeCreating DEPARTURE = new AddressBeforeCreating(54.98, 73.37, "Lenina 1");
    private static final AddressBeforeCreating STOP = new AddressBeforeCreating(54.99, 73.38, "Mira 5");
    private static final AddressBeforeCreating ARRIVAL = new AddressBeforeCreating(55.00, 73.40, "Gagarina 3");

    private TaxiServer server;
    private MapView map;
    private MapSurface surface;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void host() throws Exception {
        // Each test gets its own server, started here and stopped in stopServer.
        server = SignedIn.startServer();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        map = new MapViewFactory().create(activity, new MapView.Listener() {
            @Override
            public void onMapReady() {
                heard.add("ready");
            }

            @Override
            public void onMapMoveStarted(MapGeoPosition position) {
                heard.add("move started");
            }

            @Override
            public void onMapIdle() {
                heard.add("idle");
            }

            @Override
            public void onMarkerClick(Selection marker) {
                heard.add("marker " + marker.getMarkerId() + " at " + marker.getPosition().latitude);
            }

            @Override
            public void onSearchStarted() {
                heard.add("search");
            }

            @Override
            public void onGeocodeFinished() {
                heard.add("found");
            }
        });
        activity.setContentView(map);
        // A fixed 480 by 800 size gives the surface real dimensions, which toScreen and the
        // 240,400 centre used in the drag test depend on.
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 800);
        // Markers, route and camera are read from this first child, and touches are dispatched to
        // it.
        surface = (MapSurface) map.getChildAt(0);
        AppController.getInstance().getUncreatedOrder().setAddresses(List.of(
                new AddressBeforeCreating(DEPARTURE), new AddressBeforeCreating(STOP), new AddressBeforeCreating(ARRIVAL)));
    }

    @After
    public void stopServer() {
        AppController.getInstance().clearUncreatedOrder();
        server.stop();
    }

    /**
     * Sets the displaying type, redraws, and returns each marker's id from its Selection tag in
     * the surface's order, so the order markers are added matters to the comparisons.
     */
    private List<Object> markerIds(ContentState type) {
        map.setMarkersDisplayingType(type);
        map.updateMarkers();
        List<Object> ids = new ArrayList<>();
        for (MapSurface.Marker marker : surface.getMarkers()) ids.add(((Selection) marker.tag).getMarkerId());
        return ids;
    }

    @Test
    public void markersFollowTheDisplayingType() {
        // The main screen shows all three markers, the ripple only departure, an ordered crew only
        // arrival, and the pre-screen none.
        assertEquals(List.of(MapView.DEPARTURE_MARKER, MapView.STOP_MARKER, MapView.ARRIVAL_MARKER), markerIds(ContentState.MAIN_SCREEN_CREWS));
        assertEquals(List.of(MapView.DEPARTURE_MARKER), markerIds(ContentState.RIPPLE_ANIMATION));
        assertEquals(List.of(MapView.ARRIVAL_MARKER), markerIds(ContentState.ORDERED_CREW_AND_ARRIVAL_ADDRESS));
        assertEquals(List.of(), markerIds(ContentState.PRE_SCREEN_CREWS));

        map.showRoute();
        // With three addresses the drawn route holds three points, and clearRoute empties it.
        assertEquals(3, surface.getRoute().size());
        map.clearRoute();
        assertTrue(surface.getRoute().isEmpty());
    }

    /**
     * Down and up at one point with one timestamp, so the surface sees a tap with no movement.
     */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappedMarkerIsReportedUnlessControlsAreOff() {
        map.setNeedCheckAllPointVisible(true);
        map.start();
        // Pixel position of the arrival marker on the laid-out surface.
        float[] arrival = surface.toScreen(ARRIVAL.getLatitude(), ARRIVAL.getLongitude());
        tap(arrival[0], arrival[1]);
        map.setControlsEnabled(false);
        tap(arrival[0], arrival[1]);
        // Exactly four entries: start-up move, idle and ready, then one marker entry with id -101
        // at 55.0; the tap made after controls are off adds nothing.
        assertEquals(List.of("move started", "idle", "ready", "marker -101 at 55.0"), heard);
    }


    @Test
    public void draggingTheMapPicksTheAddressUnderItsCentre() {
        map.setMapInitialPosition(new MapGeoPosition(DEPARTURE.getLatitude(), DEPARTURE.getLongitude()));
        map.start();
        map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        map.setCanGeocodeFromMapPosition(true);
        // Cleared so only the drag's events are compared.
        heard.clear();

        long now = SystemClock.uptimeMillis();
        // A drag from the centre, 240,400, up by 100 pixels.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 240, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 240, 300, 0));
        // The full sequence must be move started, idle, search, found.
        idleUntil(() -> heard.contains("found"));
        assertEquals(List.of("move started", "idle", "search", "found"), heard);

        AddressBeforeCreating departure = AppController.getInstance().getAddresses().get(0);
        // The picked departure takes the camera latitude and a US-locale name of latitude and
        // longitude to five decimals, while arrival keeps Gagarina 3.
        assertTrue("the map moved south", departure.getLatitude() < DEPARTURE.getLatitude());
        assertEquals(surface.getCameraLatitude(), departure.getLatitude(), 1e-9);
        assertEquals(String.format(Locale.US, "%.5f, %.5f", departure.getLatitude(), departure.getLongitude()), departure.getName());
        assertEquals("Gagarina 3", AppController.getInstance().getAddresses().get(2).getName());

        // The user moved the map: a refresh leaves the camera where he put it.
        map.setNeedsRecenter(true);
        // Even with needsRecenter set, refresh must leave the camera at the picked departure
        // latitude.
        map.refresh();
        assertEquals(departure.getLatitude(), surface.getCameraLatitude(), 1e-9);
    }

    @Test
    public void aMoveOfTheCameraItselfIsLookedUpOnceWhenAllowed() {
        map.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        map.setCanGeocodeFromCurrentPosition(true);
        // With arrival selected and current-position geocoding allowed, this camera move is looked
        // up and the third address takes latitude 55.01.
        map.moveTo(new MapGeoPosition(55.01, 73.41), false);
        idleUntil(() -> heard.contains("found"));
        assertEquals(55.01, AppController.getInstance().getAddresses().get(2).getLatitude(), 1e-9);

        heard.clear();
        map.moveTo(new MapGeoPosition(55.02, 73.42), false);
        // Runs the queued main-thread tasks before checking. Only move started and idle are
        // logged, and arrival does not take 55.02, so the second move is not looked up.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("move started", "idle"), heard);
        assertNotEquals(55.02, AppController.getInstance().getAddresses().get(2).getLatitude(), 1e-9);
    }
}
