/*
 * Robolectric tests drive MainActivity against a TaxiServer started fresh for each test, with a
 * client signed in by phone before each case and shared singletons (city, unsent order, location
 * fix) reset afterwards. Each test sets up server data or device state, such as location
 * permission and last-known fix, saved addresses, dynamic shortcuts or the sign-in setting. It
 * then launches the screen through an ActivityController and pumps the main looper with runUntil
 * or runFor until the expected state appears or a fixed time passes. Much of the screen's work
 * fires only on a second start, so tests first wait for what the first resume loads and then call
 * startAgain.
 */
package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.Screens.find;
import static ru.zenrenix.taxophone.view.activities.Screens.runUntil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import city.CityManager;
import client.ClientManager;
import core.AppController;

import promotion.PromotionManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.R;

import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.SignedIn;
import settings.AppSettings;
import settings.SettingsProvider;
import server.TaxiServer;

/** The main screen's services: codes, the current-orders counter, the city, shortcuts and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServicesTest {

    /**
     * Used both to sign in and to look the client's record up on the server through
     * server.clients.find.
     */
    private static final String PHONE = "79121234567";

    /**
     * Started in startServer and stopped in stop, so no server state crosses tests.
     */
    private TaxiServer server;
    private ClientInfo client;
    /**
     * Null until launch; a test that destroys the screen itself sets it back to null, so stop does
     * not drive the lifecycle a second time.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Sign-in needs the running server, so these three steps keep this order.
        server = SignedIn.startServer();
        client = SignedIn.signIn(server, PHONE);
        SignedIn.forgetOrdersAndCity();
    }

    @After
    public void stop() throws ReflectiveOperationException {
        // The screen is torn down before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // CityManager and AppController are singletons that outlive a test, so a city or order
        // left here would leak into the next one.
        CityManager.getInstance().setCurrentCity(null);
        AppController.getInstance().clearUncreatedOrder();
        Screens.forgetLocationFix(); // nor the fix my location got
    }

    private MainActivity launch() {
        // setup() runs create, start and resume, so the first resume has already happened when
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The screen is left and comes back: it starts again (restart() runs onStart from API 29 on). */
    private void startAgain() {
        // Pause and stop mirror leaving; restart and resume mirror coming back.
        controller.pause().stop().restart().resume();
    }

    /** Runs the screen for a while, for what should not happen. */
    private static void runFor(long millis) throws InterruptedException {
        // Each step advances the looper clock by 100 ms and sleeps 30 ms of real time so work on
        // other threads can post back; 1500 gives 15 steps, and a value such as 150 rounds up to
        // 2.
        for (long i = 0; i < millis; i += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /** The device is at this point, with location permissions, and the chosen city is Omsk. */
    private static void locateInOmskCityAt(double latitude, double longitude) {
        locateAt(latitude, longitude);
        // Tests compare the name "Omsk", not the id.
        CityManager.getInstance().setCurrentCity(new CityInfo("omsk", "Omsk"));
    }

    /** The location permission granted, with a fix at this point. */
    private static void locateAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time rather than left at zero.
        location.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // Only the GPS provider gets a last-known fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Drains started intents in order until one targets AuthActivity and returns its auth_required
     * extra (false if absent). Intents after the match stay queued, and with no match the queue
     * ends empty and the result is false.
     */
    private static boolean startedSignIn(MainActivity activity) {
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            if (new ComponentName(activity, AuthActivity.class).equals(started.getComponent())) return started.getBooleanExtra("auth_required", false);
        }
        return false;
    }

    @Test
    public void referralCampaignCodeIsCheckedAndItsResultShown() throws Exception {
        server.clients.find(PHONE).refCodeForSharing = null; // the campaign is for clients with no code of their own
        MainActivity activity = launch();
        // the promotion profile loads on resume; the campaign's code is checked when the screen starts again
        runUntil(() -> PromotionManager.getInstance().getReferralSettings() != null);
        // The campaign's code check runs on this second start.
        startAgain();
        View decor = activity.getWindow().getDecorView();
        // Waits for the success text anywhere in the window's views.
        runUntil(() -> find(decor, activity.getString(R.string.code_applied_success_msg)) != null);
        // The server recorded the campaign's code as the one the client got from others.
        assertEquals("FRIENDS", server.clients.find(PHONE).refCodeFromUsers);
    }

    @Test
    public void referralCampaignIsNotOfferedToAClientWithAnOwnCode() throws Exception {
        // Here the client keeps the code of their own that the previous test removes.
        MainActivity activity = launch();
        runUntil(() -> PromotionManager.getInstance().getReferralSettings() != null);
        startAgain();
        // Nothing should happen, so a fixed wait: 15 looper steps of 100 ms.
        runFor(1500);
        assertNull(server.clients.find(PHONE).refCodeFromUsers);
        assertNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.code_applied_success_msg)));
    }

    @Test
    public void currentOrdersCounterShowsTheClientsOrdersAndOpensThem() throws Exception {
        // Two orders with different statuses; the counter is expected to show both.
        server.orders.add(client.getId(), "new");
        server.orders.add(client.getId(), "crew_assigned");
        MainActivity activity = launch();
        TextView count = activity.findViewById(R.id.orders_count);
        // Waits until the button is visible and its counter reads "2".
        runUntil(() -> activity.findViewById(R.id.orders_button).isShown() && "2".contentEquals(count.getText()));

        activity.findViewById(R.id.orders_clickable).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurrentOrdersActivity.class.getName(), started.getComponent().getClassName());
        // The extra's default 0 makes a missing extra fail here.
        assertEquals(2, started.getIntExtra("orders_count", 0));
    }

    @Test
    public void cityChangeIsOfferedWhenThePositionIsInAnotherCity() throws Exception {
        locateInOmskCityAt(55.0300, 82.9200); // a point in Novosibirsk
        MainActivity activity = launch();

        // Waits until a dialog exists and is showing.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The message is formatted with the chosen city first and the located one second.
        String message = activity.getString(R.string.city_change_message, "Omsk", "Novosibirsk");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button switches the current city to the located one.
        runUntil(() -> "Novosibirsk".equals(CityManager.getInstance().getCurrentCity().getName()));
    }

    @Test
    public void noCityChangeIsOfferedInTheCurrentCity() throws Exception {
        locateInOmskCityAt(54.9843, 73.3680);
        launch();
        // Waiting for a departure address proves the fix was handled before absence is checked.
        runUntil(() -> AppController.getInstance().getDepartureAddress() != null);
        runFor(1000);
        // After 1000 ms more, no dialog of any kind was shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Omsk", CityManager.getInstance().getCurrentCity().getName());
    }

    @Test
    public void aLocationPermissionGrantedLaterLocatesTheClient() {
        MainActivity activity = launch(); // without the permission
        locateAt(54.9845, 73.3746); // granted, with a fix at "Gagarina St, 3"; a fresh install kept no city
        controller.pause().resume(); // the permission's dialog was over the screen
        // Answers the screen's own last request rather than a made-up one.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every asked permission
        // reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        runUntil(() -> AppController.getInstance().getDepartureAddress() != null
                && "Gagarina St, 3".equals(AppController.getInstance().getDepartureAddress().getName()));
        // The city comes from the fix, since none was kept.
        assertEquals("Omsk", CityManager.getInstance().getCurrentCity().getName());
    }

    @Test
    public void permissionsAskedForBeforeAreNotAskedForAgain() {
        locateAt(54.9845, 73.3746); // location granted; the storage read permission never is from API 33 on
        // commit() writes synchronously, so the flag is in place before the screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("permission_requests", Context.MODE_PRIVATE)
                .edit().putBoolean("requested", true).commit();
        MainActivity activity = launch();
        // Null means the screen asked for no permission at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aFixJustBeforeTheScreenClosesLeavesNoCrewsPollAfterIt() throws Exception {
        locateInOmskCityAt(54.9843, 73.3680);
        MainActivity activity = launch();
        runUntil(() -> AppController.getInstance().getDepartureAddress() != null);
        // The current-location button, followed by a fresh fix from the device.
        activity.findViewById(R.id.current_location_button_clickable).performClick();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        shadowOf(getMainLooper()).idle(); // the fix's reload is due in 2 s
        // The screen closes before the 2 s reload is due.
        controller.pause().stop().destroy();
        // Already destroyed, so stop must not tear it down again.
        controller = null;
        // A one-element array, since the lambda cannot assign a captured local.
        int[] polls = {0};
        // Any crews request from here on is counted and refused with 503.
        server.route("GET", "/crews", request -> {
            polls[0]++;
            throw new TaxiServer.Refusal(503, "closed");
        });
        // 3000 ms runs well past the 2 s reload; the count must stay 0.
        runFor(3000);
        assertEquals(0, polls[0]);
    }

    @Test
    public void aFirstFixAfterTheStartLocatesTheClient() throws Exception {
        locateAt(54.9845, 73.3746);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is kept aside so it can be delivered later as a live update.
        Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // the device has no position yet
        launch();
        // The screen runs a while with no position before the fix arrives.
        runFor(1000);
        shadowOf(locations).simulateLocation(fix); // "Gagarina St, 3", a moment later
        runUntil(() -> AppController.getInstance().getDepartureAddress() != null
                && "Gagarina St, 3".equals(AppController.getInstance().getDepartureAddress().getName()));
        // The city is found from that first fix.
        runUntil(() -> CityManager.getInstance().getCurrentCity() != null && "Omsk".equals(CityManager.getInstance().getCurrentCity().getName()));
    }

    @Test
    public void shortcutsAreBuiltFromTheSavedAddressesOfTheCity() throws Exception {
        save("Home", 54.9843, 73.3680);
        save("Work", 54.9845, 73.3746);
        save("Dacha", 55.0300, 82.9200); // Novosibirsk: another city
        CityManager.getInstance().setCurrentCity(new CityInfo("omsk", "Omsk"));
        // Three addresses are saved but 2 shortcuts are expected: only those in the chosen city.
        List<ShortcutInfo> shortcuts = buildShortcuts(launch(), 2);
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts) labels.add(shortcut.getShortLabel().toString());
        assertTrue(labels.containsAll(Arrays.asList("Home", "Work")));
        // A shortcut reopens MainActivity rather than another screen.
        assertEquals(MainActivity.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void aShortcutMakesItsAddressTheArrival() throws Exception {
        save("Work", 55.0225, 73.3746);
        locateInOmskCityAt(54.9843, 73.3680);
        MainActivity activity = launch();
        ShortcutInfo work = buildShortcuts(activity, 1).get(0);
        // The shortcut's intent reaches the running screen as a new intent.
        controller.pause().stop().newIntent(work.getIntent()).restart().resume(); // tapped on the home screen
        // Waits for the arrival to be set and for its name to be shown on the screen.
        runUntil(() -> AppController.getInstance().getCurrentArrival() != null && "Work".equals(AppController.getInstance().getCurrentArrival().getName())
                && find(activity.getWindow().getDecorView(), "Work") != null); // the menu shows it
        runUntil(() -> AppController.getInstance().getPreliminaryInfo() != null
                && AppController.getInstance().getPreliminaryInfo().getCost() > 200); // its route is priced, not the departure alone (150)
    }

    @Test
    public void aShortcutAtAColdStartMakesItsAddressTheArrival() throws Exception {
        save("Work", 54.9845, 73.3746);
        locateInOmskCityAt(54.9843, 73.3680);
        ShortcutInfo work = buildShortcuts(launch(), 1).get(0);
        // The first screen is gone before the cold start.
        controller.pause().stop().destroy();
        java.lang.reflect.Field settings = AppController.class.getDeclaredField("settings"); // a new process: none loaded yet
        settings.setAccessible(true);
        // AppController's private settings field is replaced through reflection with a newly built
        // Settings object.
        settings.set(AppController.getInstance(), new api.OrderService.Settings());
        // The new screen is built with the shortcut's intent as its launch intent.
        controller = Robolectric.buildActivity(MainActivity.class, work.getIntent()).setup();
        runUntil(() -> AppController.getInstance().getCurrentArrival() != null && "Work".equals(AppController.getInstance().getCurrentArrival().getName()));
    }

    /** The service's settings (shortcuts on) come with the first resume; the shortcuts are built at the next start. */
    private List<ShortcutInfo> buildShortcuts(MainActivity activity, int count) {
        // Waits for the flag that the first resume loads before the next start.
        runUntil(() -> AppController.getInstance().isShortcutsEnabled());
        startAgain();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // Waits until exactly count dynamic shortcuts exist.
        runUntil(() -> shortcuts.getDynamicShortcuts().size() == count);
        return shortcuts.getDynamicShortcuts();
    }

    @Test
    public void withoutSavedAddressesTheShortcutsAreRemoved() throws Exception {
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // A leftover shortcut with id "1" is in place before launch; with nothing saved it must be
        // removed.
        shortcuts.setDynamicShortcuts(Arrays.asList(new ShortcutInfo.Builder(RuntimeEnvironment.getApplication(), "1")
                .setShortLabel("Old").setIntent(new Intent(Intent.ACTION_VIEW)).build()));
        launch();
        runUntil(() -> AppController.getInstance().isShortcutsEnabled());
        startAgain();
        runUntil(() -> shortcuts.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void signedOutClientIsSentToSignInWhereItIsRequired() throws Exception {
        // The server's settings require sign-in, and the client is signed out.
        server.misc.settings.put("auth_required", true);
        ClientManager.getInstance().setClient(null, null);
        MainActivity activity = launch();
        // the company's settings come with the customization; the screen checks the client when it starts
        runUntil(() -> AppSettings.getInstance().isAuthRequired());
        while (shadowOf(activity).getNextStartedActivity() != null) ; // what the first start opened
        // The client check runs on this second start.
        startAgain();
        runFor(1000);
        assertTrue(startedSignIn(activity));
        // A second call finds no further sign-in start: it was opened only once.
        assertFalse(startedSignIn(activity)); // once
    }

    @Test
    public void signedOutClientStaysWhereSignInIsNotRequired() throws Exception {
        ClientManager.getInstance().setClient(null, null);
        MainActivity activity = launch();
        // The news flag arriving shows the company's settings are in before the second start.
        runUntil(() -> SettingsProvider.getInstance().flag("news_enabled")); // the company's settings are in
        startAgain();
        // Checked right after the second start, with no extra wait.
        assertFalse(startedSignIn(activity));
    }

    /**
     * Saves the address on the server through ServerApi before the screen runs; the response is
     * not used.
     */
    private static void save(String name, double latitude, double longitude) throws Exception {
        Map<String, Object> address = new HashMap<>();
        address.put("name", name);
        address.put("latitude", latitude);
        address.put("longitude", longitude);
        ServerApi.post("/addresses/saved", address, Object.class);
    }
}
