/*
 * Robolectric tests of MainActivity's ordering jobs against a TaxiServer. Each launch starts the
 * server, signs in, clears stored orders, city, order state and cost, and sets the device's last
 * known GPS position (or none). It then grants location and storage permissions and waits until
 * the departure is resolved from that position. Tests act through texts in MainMenuView2, drags on
 * the map's touch layer and the transport switch, and they check the AppController,
 * CrewTypesProvider, RoutesStore and PaymentManager singletons and the server's orders. Screens
 * opened from here are built from the intents the activity started, and the test destroys them.
 * Because the singletons outlive a test, stop and several tests reset selections, routes and
 * payment options so the next test doesn't inherit them.
 */
package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.Screens.find;
import static ru.zenrenix.taxophone.view.activities.Screens.runUntil;
import static ru.zenrenix.taxophone.view.activities.Screens.step;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;

import app.payment.PaymentManager;
import city.CityManager;
import routes.RoutesStore;
import client.ClientManager;
import core.AppController;
import crews.CrewTypesProvider;
import mapsdk.MapSurface;
import menu.DisplayingType;
import menu.Selection;
import com.google.android.gms.maps.model.LatLng;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.select_crew.SlideView;
import org.robolectric.shadows.ShadowDialog;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import server.OrderArea;
import server.SignedIn;
import server.TaxiServer;
import state.MainScreenState;

/** The main screen's ordering jobs, launched as the launcher does, against the taxi service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The device's position at launch; the service resolves it to the departure name the tests
     * wait for.
     */
    private static final double LAT = 54.9843, LON = 73.3680; // "Lenina St, 10", Omsk

    private TaxiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The map view found in the screen's tree; tests read its camera, its markers and its
     * projection from coordinates to screen points.
     */
    private MapSurface map;

    @Before
    public void launch() throws Exception {
        // JUnit needs a no-argument method; most tests start with a known position.
        launch(true);
    }

    private void launch(boolean located) throws Exception {
        server = SignedIn.startServer();
        SignedIn.signIn(server, "79121234567");
        SignedIn.forgetOrdersAndCity(); // the city is found anew from the position
        AppController.getInstance().clearOrderState();
        AppController.getInstance().clearPreliminaryInfo();
        Context app = RuntimeEnvironment.getApplication();
        // With no located position the last known location is null, so no departure can be set
        // from it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, located ? fix(LAT, LON) : null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The search runs over the whole decor view, so the first MapSurface found is the one
        // used.
        map = find(activity.getWindow().getDecorView(), MapSurface.class);
        // Waits for both the model's departure name and the menu's text, since the menu updates
        // after the model.
        if (located) runUntil(() -> "Lenina St, 10".equals(departureName()) && shown("Lenina St, 10"));
        idle(); // the start's delayed map steps
    }

    @After
    public void stop() throws ReflectiveOperationException {
        // The screen is destroyed while the server still answers its last requests.
        controller.pause().stop().destroy();
        server.stop();
        AppController.getInstance().clearUncreatedOrder(); // no departure is left for the next class's screens
        CrewTypesProvider.getInstance().resetSelection(); // nor the crew type a test chose
        Screens.forgetLocationFix(); // nor the fix my location got
    }

    @Test
    public void opensOnTheCityWithPinAndMenu() {
        assertEquals("Omsk", CityManager.getInstance().getCurrentCity().getName());
        // The camera centres on the device's position within 1e-4 degrees.
        assertEquals(LAT, map.getCameraLatitude(), 1e-4);
        assertEquals(LON, map.getCameraLongitude(), 1e-4);
        assertTrue(activity.findViewById(R.id.pre_screen_position_pin).isShown());
        assertTrue(activity.isPreScreenShown() && shown("Lenina St, 10"));
    }

    @Test
    public void movingTheMapSetsTheDeparture() {
        // drag moves the given point into the centre, so the camera ends over it and the departure
        // follows.
        drag(54.9845, 73.3746); // "Gagarina St, 3"
        runUntil(() -> "Gagarina St, 3".equals(departureName()) && shown("Gagarina St, 3"));
        // The departure's longitude follows the dragged point to within 1e-3 degrees.
        assertEquals(73.3746, AppController.getInstance().getDepartureAddress().getLongitude(), 1e-3);
    }

    @Test
    public void myLocationMakesTheFixTheDeparture() {
        drag(54.9845, 73.3746); // "Gagarina St, 3"
        runUntil(() -> "Gagarina St, 3".equals(departureName()));
        // The button asks for a new position; the simulated one equals the launch position, so the
        // departure returns to its first name.
        activity.findViewById(R.id.current_location_button_clickable).performClick();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LAT, LON));
        runUntil(() -> "Lenina St, 10".equals(departureName()) && shown("Lenina St, 10"));
    }

    @Test
    public void arrivalOnTheMapShowsTheCost() {
        chooseArrivalOnTheMap();
    }

    @Test
    public void aGuestsOrderSendsThemToSignIn() {
        // Clearing the client makes the app treat the user as a guest.
        ClientManager.getInstance().setClient(null, null);
        chooseArrivalOnTheMap();
        click("Order");
        started(AuthActivity.class); // past today's news, which the screen may open at its start
    }

    @Test
    public void theCostLeavesASignedInClientsPinWithoutTheSignInHint() {
        chooseArrivalOnTheMap();
        idle();
        // Once a signed-in client's cost is shown, the pin's hint is gone.
        assertFalse(shown(activity.getString(R.string.pin_hint)));
    }

    @Test
    public void aRouteHandedOverOpensWithItsStops() throws Throwable {
        server.orders.routesSuggested = true; // Lenina St, 10 -> Home is bus 12's, stops 101 -> 103
        chooseSavedArrival();
        // The crew counter appears only once crews are found around the departure.
        runUntil(() -> activity.findViewById(R.id.show_available_crews_button).isShown());
        activity.findViewById(R.id.crews_clickable).performClick();
        // The crew choice is built from the intent the main screen started, as the system would
        // open it.
        ActivityController<SelectCrewActivity> choice = Robolectric.buildActivity(SelectCrewActivity.class, started(SelectCrewActivity.class)).setup();
        View root = choice.get().getWindow().getDecorView();
        Screens.click(root, activity.getString(R.string.crew_list_item, 1));
        Screens.click(root, activity.getString(R.string.crew_list_pick));
        // Picking the first crew leads to a dialog suggesting the bus; OK starts a new main
        // screen, built next from the choice's intent.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog(), "Bus 12 goes from Lenina St to Railway Station"));
        Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.app_ok));
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class, Screens.started(choice.get(), MainActivity.class)).setup();
        RoutesStore store = RoutesStore.getInstance();
        // The new main screen selects route 12 and sets it in the store.
        runUntil(() -> store.getSelectedRoute() != null && store.getSelectedRoute().getId() == 12 && store.isRouteSet());
        // Both extra screens are destroyed and the route store reset, since it is a singleton
        // shared with the next tests.
        next.pause().stop().destroy();
        choice.pause().stop().destroy();
        store.reset();
    }

    @Test
    public void aRouteTheServiceSuggestsForTheOrderOpensWithItsStops() throws Exception {
        server.orders.routesSuggested = true;
        chooseSavedArrival();
        click("Order");
        runUntil(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog(), "Bus 12 goes from Lenina St to Railway Station"));
        assertTrue(shown(ShadowDialog.getLatestDialog(), activity.getString(R.string.route_suggest_order_again)));
        Screens.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.app_ok));
        RoutesStore store = RoutesStore.getInstance();
        runUntil(() -> store.getSelectedRoute() != null && store.getSelectedRoute().getId() == 12 && store.isRouteSet());
        // The suggested route sits in a static field of MainActivity, so it is cleared by
        // reflection.
        java.lang.reflect.Field suggested = MainActivity.class.getDeclaredField("routeInfo"); // kept for the next screens, not the next tests
        suggested.setAccessible(true);
        suggested.set(null, null);
        store.reset();
    }

    @Test
    public void aTopUpWithoutAnEmailOnlyAsksForIt() {
        chooseArrivalOnTheMap();
        click("Payment");
        // 750 is typed into the menu's amount field; without an email the app shows its email
        // dialog instead of sending.
        find(find(activity.getWindow().getDecorView(), MainMenuView2.class), android.widget.EditText.class).setText("750");
        click("Top up");
        runUntil(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog(), activity.getString(R.string.mail_error_dialog_no_mail)));
        idle();
        // No invoice reached the service.
        assertNull(server.payments.lastInvoice);
    }

    @Test
    public void theCrewsCounterOpensTheCrewChoiceForANewOrder() {
        runUntil(() -> activity.findViewById(R.id.show_available_crews_button).isShown()); // crews are around the departure
        activity.findViewById(R.id.crews_clickable).performClick();
        Intent started = started(SelectCrewActivity.class);
        // At this point no order has been created; the crew choice opens for an order still being
        // prepared.
        assertNull(AppController.getInstance().getCurrentOrder()); // a new order, prepared
        ActivityController<SelectCrewActivity> choice = Robolectric.buildActivity(SelectCrewActivity.class, started).setup();
        // The crew list shows its first item once the crews load.
        runUntil(() -> find(choice.get().getWindow().getDecorView(), choice.get().getString(R.string.crew_list_item, 1)) != null);
        choice.pause().stop().destroy();
    }

    @Test
    public void theMapMovesAgainBackFromTheCrewChoice() {
        runUntil(() -> activity.findViewById(R.id.show_available_crews_button).isShown());
        activity.findViewById(R.id.crews_clickable).performClick();
        started(SelectCrewActivity.class);
        controller.pause().stop().restart().resume(); // Back on the choice, with no order
        runUntil(map::isShown);
        // After returning, a drag must still move the departure.
        drag(54.9845, 73.3746);
        runUntil(() -> "Gagarina St, 3".equals(departureName()));
    }

    @Test
    public void theAddressRowsOpenTheirStepsAndBackKeepsTheOrder() {
        chooseArrivalOnTheMap();
        // Tapping the arrival row opens its step; Back returns without changing the addresses.
        click("Gagarina St, 3");
        click("Back");
        assertTrue(shown("Lenina St, 10") && shown("Gagarina St, 3")); // the order's, still shown
        click("Lenina St, 10");
        drag(54.9845, 73.3746);
        runUntil(() -> "Gagarina St, 3".equals(departureName()));
        // Returns the departure to the device's position.
        click("My location"); // the fix, Lenina St, 10, is the departure again
        runUntil(() -> "Lenina St, 10".equals(departureName()));
    }

    @Test
    public void aStopsRowEditsThatStop() throws Exception {
        openTheStopsStep();
        // Moves the camera 0.01 degrees of latitude north (about 1.1 km), so the stop being edited
        // gets another address.
        drag(map.getCameraLatitude() + 0.01, map.getCameraLongitude());
        // The stop is index 1, between the departure at 0 and the arrival.
        runUntil(() -> !"Gagarina St, 3".equals(AppController.getInstance().getAddresses().get(1).getName()));
        click("Done");
        // Done keeps the arrival; only the stop changed.
        assertEquals("Home", AppController.getInstance().getCurrentArrival().getName());
    }

    @Test
    public void aSavedAddressChosenInAStopsStepBecomesThatStop() throws Exception {
        save("Work", 54.9700, 73.3900);
        openTheStopsStep();
        runUntil(() -> shown("Work"));
        click("Work");
        // The saved address replaces the stop in the middle of the list.
        assertEquals(Arrays.asList("Lenina St, 10", "Work", "Home"), addressNames());
    }

    @Test
    public void aStopsMarkerTakesOffThatStop() throws Exception {
        chooseSavedArrival();
        // A stop is put at index 1, between departure and arrival.
        AppController.getInstance().getAddresses().add(1, new AddressBeforeCreating(54.9845, 73.3746, "Gagarina St, 3"));
        // A stop marker carries its index in the address list, so tapping marker 1 removes that
        // stop.
        activity.onMarkerClick(new Selection(MapView.STOP_MARKER, 1, new LatLng(54.9845, 73.3746))); // as MapView tags it
        assertEquals(Arrays.asList("Lenina St, 10", "Home"), addressNames());
    }

    private static java.util.List<String> addressNames() {
        // The address names in list order: departure, stops, arrival.
        return AppController.getInstance().getAddresses().stream().map(AddressBeforeCreating::getName).collect(java.util.stream.Collectors.toList());
    }

    /** The saved "Home" as the arrival, a stop at "Gagarina St, 3" before it, and the stop's row tapped. */
    private void openTheStopsStep() throws Exception {
        chooseSavedArrival();
        AppController.getInstance().getAddresses().add(1, new AddressBeforeCreating(54.9845, 73.3746, "Gagarina St, 3"));
        // Adding to the list directly does not refresh the menu, so its rows are rebuilt before
        // the stop's row is tapped.
        find(activity.getWindow().getDecorView(), MainMenuView2.class).updateAddresses();
        click(activity.getString(R.string.main_menu_stop, "Gagarina St, 3"));
    }

    /** "Gagarina St, 3" chosen on the map as the arrival. */
    private void chooseArrivalOnTheMap() {
        click("Where to?");
        click("On the map");
        drag(54.9845, 73.3746); // "Gagarina St, 3"
        // Two addresses mean the departure and the chosen arrival.
        runUntil(() -> AppController.getInstance().getAddresses().size() == 2);
        click("Done");
        runUntil(() -> activity.isMainScreenShown() && shown("Gagarina St, 3") && shown("150 ₽")); // the stand-in's least cost
    }

    @Test
    public void savedArrivalShowsTheCost() throws Exception {
        chooseSavedArrival();
        // This route's cost is above the least cost shown for the short one.
        assertTrue(AppController.getInstance().getPreliminaryInfo().getCost() > 200); // the route's, above the least
    }

    @Test
    public void switchingTheCrewTypeChangesTheCost() throws Exception {
        chooseSavedArrival();
        double economy = AppController.getInstance().getPreliminaryInfo().getCost();
        click("Comfort");
        // Comfort's tariff is 1.5 times Economy's within one rouble; for example 300 becomes 450.
        runUntil(() -> Math.abs(AppController.getInstance().getPreliminaryInfo().getCost() - economy * 1.5) <= 1 && shown(cost())); // its tariff
    }

    @Test
    public void orderingCreatesTheOrderAndOpensCrewSelection() throws Exception {
        chooseSavedArrival();
        click("Order");
        started(SelectCrewActivity.class);
        // The order is found at the service by the id the app got back; index 1 of its addresses
        // is the arrival.
        OrderArea.Order order = server.orders.find(AppController.getInstance().getCurrentOrder().getOrderId());
        assertEquals("Home", order.addresses.get(1).name);
    }

    @Test
    public void aPaidTripThatIsNotClosedYetLetsTheClientOrderAgain() throws Exception {
        // The same client already has a paid but not closed order; the rest of the ordering test
        // must still pass.
        server.orders.add(ClientManager.getInstance().getCurrentClientId(), "pay_type_defined");
        orderingCreatesTheOrderAndOpensCrewSelection();
    }

    @Test
    public void aRefusedOrderShowsItsError() throws Exception {
        chooseSavedArrival();
        // A crew id the service does not know is set as the selected crew.
        AppController.getInstance().setSelectedCrew(ServerApi.GSON.fromJson("{\"id\": 999}", CrewInfo.class)); // gone meanwhile
        click("Order");
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shown(ShadowDialog.getLatestDialog(), "No free crew 999")); // the service's message (code 116)
        // Drains all started screens and checks that none of them is the crew choice.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            assertFalse(new ComponentName(activity, SelectCrewActivity.class).equals(next.getComponent())); // no order screen (today's news may open)
        }
    }

    @Test
    public void anOrderWithoutItsDepartureIsNotSent() throws Exception {
        // Ends this launch and starts again with no known position, against a new server.
        stop();
        launch(false);
        saveHome();
        click("Where to?");
        runUntil(() -> shown("Home"));
        click("Home");
        runUntil(() -> activity.isMainScreenShown() && shown("Home"));
        idle();
        assertNull(AppController.getInstance().getPreliminaryInfo()); // no cost is asked without a departure point
        // The last order answer is kept so the test can check it stays the same object, which
        // shows no new request was made.
        Object lastAnswer = AppController.getInstance().getOrderCreatingResponse();
        click("Order");
        idle();
        // Ordering without a departure opens the departure step instead.
        assertEquals(DisplayingType.SELECTING_DEPARTURE_ADDRESS, find(activity.getWindow().getDecorView(), MainMenuView2.class).getDisplayingType());
        assertSame(lastAnswer, AppController.getInstance().getOrderCreatingResponse()); // nothing was sent
    }

    @Test
    public void aTripKeepsItsDepartureWhenTheScreenComesBack() throws Exception {
        chooseSavedArrival();
        // Stopping and restarting the screen must keep the chosen departure.
        controller.pause().stop().restart().resume(); // back on the screen, which shows both points
        idle();
        assertEquals("Lenina St, 10", departureName());
    }

    @Test
    public void theTransportSwitchChoosesTheCrewTypesKind() throws Exception {
        chooseSavedArrival();
        View transport = activity.findViewById(R.id.crew_types_switch);
        // Special transport selects its first type, Evacuator, and shows only that kind's tabs;
        // Taxi returns to Economy.
        Screens.click(transport, "Special");
        assertTrue(MainScreenState.getInstance().isSpecialTransportSelected());
        assertEquals("Evacuator", CrewTypesProvider.getInstance().getSelectedCrewType().getName());
        assertTrue(shown("Evacuator") && !shown("Economy")); // the tabs list the kind's types
        Screens.click(transport, "Taxi");
        assertFalse(MainScreenState.getInstance().isSpecialTransportSelected());
        assertEquals("Economy", CrewTypesProvider.getInstance().getSelectedCrewType().getName());
        assertTrue(shown("Comfort") && !shown("Evacuator"));
    }

    @Test
    public void thePaymentRowChoosesACardOrAddsOne() throws Throwable {
        SignedIn.await(PaymentManager.getInstance().addCardAsync(new CardForGate("4242424242424242", "IVAN PETROV", "12/30", "123"),
                PaymentManager.getInstance().getPaymentKey()));
        chooseSavedArrival();
        // The payment row shows the lowercase way; tapping it opens the choice of cards.
        click("cash");
        click("Add a card");
        started(AddCardActivity.class);
        // The card added at the start of the test is listed in the menu's payment choice.
        runUntil(() -> shown("Card **** 4242"));
        click("Card **** 4242");
        assertTrue(PaymentManager.getInstance().getPaymentOptions().useCard() && shown("card"));
        PaymentManager.getInstance().resetOptions(); // the next screens pay in cash again
    }

    @Test
    public void anAuctionOrderGoesOutWithTheClientsPrice() throws Exception {
        // Sends a Comfort auction order at 300; the service records the auction and the client's
        // price.
        orderComfortAtOwnPrice("300");
        runUntil(() -> AppController.getInstance().getCurrentOrder() != null);
        OrderArea.Order order = server.orders.find(AppController.getInstance().getCurrentOrder().getOrderId());
        assertTrue(order.auction);
        assertEquals(300, order.clientPrice, 0);
        // on the order screen it opens the client raises the own price, and takes one of the crews' offers
        Intent started = started(SelectCrewActivity.class);
        // Offers are held until the client has raised the price.
        server.orders.held = true; // no offers before the client's price, they would cover the order's panel
        ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class, started).setup();
        View root = screen.get().getWindow().getDecorView();
        Screens.click(root, activity.getString(R.string.content_price)); // the client's own price goes up first
        find(root, EditText.class).setText("350");
        Screens.click(root, activity.getString(R.string.content_offer_price));
        // The new price reaches both the order at the service and the app's current order.
        runUntil(() -> order.clientPrice == 350 && AppController.getInstance().getCurrentOrder().getCost() == 350);
        // to find a crew faster the auction panel raises the price by its step, and the hint offers that raise again
        Screens.click(root, activity.getString(R.string.content_accelerate));
        // One step of 50 raises 350 to 400.
        Screens.click(root, activity.getString(R.string.auction_accelerate, 50));
        runUntil(() -> order.clientPrice == 400);
        String hint = activity.getString(R.string.acceleration_hint_msg, PaymentManager.getInstance().formatPrice(50));
        runUntil(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog(), hint));
        server.orders.held = false;
        // Offers are let through until at least two have arrived, then held again so the list
        // stays as it is.
        runUntil(() -> order.offers.size() >= 2);
        server.orders.held = true;
        Screens.click(root, activity.getString(R.string.auction_list_title));
        find(find(root, SlideView.class), EditText.class).setText("300");
        // The second list item is the second offer, index 1, whose crew must become the assigned
        // one.
        Screens.click(root, activity.getString(R.string.crew_list_item, 2));
        runUntil(() -> order.assignedCrew != null);
        assertEquals(order.offers.get(1).crewId, order.assignedCrew.crewId);
        screen.pause().stop().destroy();
        PaymentManager.getInstance().resetOptions(); // the next orders are no auction
    }

    @Test
    public void theBonusSliderShowsTheCostLessTheBonuses() throws Exception {
        chooseSavedArrival();
        double cost = AppController.getInstance().getPreliminaryInfo().getCost();
        // The bonus row shows 0.0 before any bonuses are chosen.
        click(activity.getString(R.string.main_menu_bonus, 0.0));
        android.widget.SeekBar slider = find(activity.getWindow().getDecorView(), android.widget.SeekBar.class);
        slider.setProgress(100);
        // setProgress alone does not end the tracking the screen listens for, so the listener's
        // stop callback is called directly.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // A 100 bonus takes 100 off the cost; for example 320 is shown as "220 ₽".
        runUntil(() -> shown(String.format(Locale.getDefault(), "%.0f ₽", cost - 100)));
    }

    @Test
    public void anAuctionPriceBelowTheLeastIsRefusedWithAMessage() throws Exception {
        orderComfortAtOwnPrice("100"); // below Comfort's least, 225
        runUntil(() -> shown(activity.getString(R.string.available_crews_status_create_order_error_message)));
        PaymentManager.getInstance().resetOptions();
    }

    @Test
    public void theBusSwitchLoadsTheCitysRoutes() {
        View transport = activity.findViewById(R.id.crew_types_switch);
        Screens.click(transport, "Bus");
        // Switching to Bus loads the city's routes.
        runUntil(() -> RoutesStore.getInstance().getRoutes() != null && RoutesStore.getInstance().getRoutes().size() == 2); // Omsk's 12 and 60
        assertTrue(find(activity.getWindow().getDecorView(), MainMenuView2.class).isRouteTransportShown());
        assertFalse(shown(activity.getString(R.string.route_transport_load_error)));
        // Buses are drawn in the crew marker colour, so counting markers of that colour checks
        // that every vehicle is drawn.
        int bus = activity.getColor(R.color.map_marker_crew); // the buses are drawn as crews, the stops in their own colour
        runUntil(() -> !RoutesStore.getInstance().getVehicles().isEmpty()
                && map.getMarkers().stream().filter(m -> m.color == bus).count() == RoutesStore.getInstance().getVehicles().size());
        // Switching into Bus clears the taxi addresses.
        assertTrue(AppController.getInstance().getAddresses().isEmpty()); // switching into Bus drops the taxi route
        // A short pause, then a full stop and restart; the Bus tab and its markers must survive
        // both.
        controller.pause().resume(); // the user leaves the app for a moment, then for longer: the Bus tab, its buses and stops stay
        idle();
        controller.pause().stop().restart().resume();
        idle();
        assertTrue(find(activity.getWindow().getDecorView(), MainMenuView2.class).isRouteTransportShown());
        assertEquals(RoutesStore.getInstance().getVehicles().size(), map.getMarkers().stream().filter(m -> m.color == bus).count());
        Screens.click(transport, "Taxi");
        // Switching back to Taxi hides the route panel and turns route transport off.
        assertFalse(find(activity.getWindow().getDecorView(), MainMenuView2.class).isRouteTransportShown() || RoutesStore.getInstance().isRouteTransportEnabled());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is timestamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The intent the main screen started this screen with (others it starts, such as today's news at its start, are passed over). */
    private Intent started(Class<?> screen) {
        // Screens.started skips other screens started meanwhile and returns the first intent of
        // this type.
        return Screens.started(activity, screen);
    }

    /** "Home", 5 km south, saved at the service and chosen in the menu as the arrival. */
    private void chooseSavedArrival() throws Exception {
        saveHome();
        click("Where to?");
        runUntil(() -> shown("Home"));
        click("Home");
        // The check for a cost other than 150 waits for the route's own cost instead of the least.
        runUntil(() -> activity.isMainScreenShown() && shown("Home") && shown(cost()) && !cost().equals("150 ₽"));
    }

    /** A Comfort auction order to "Home" at the client's own price, sent with Order. */
    private void orderComfortAtOwnPrice(String price) throws Exception {
        chooseSavedArrival();
        click("Comfort");
        click(activity.getString(R.string.main_menu_auction));
        // The first EditText inside the menu is the auction's price field.
        find(find(activity.getWindow().getDecorView(), MainMenuView2.class), EditText.class).setText(price);
        click("Order");
    }

    private static HistoryAddress saveHome() throws Exception {
        return save("Home", 54.9394, 73.3863);
    }

    private static HistoryAddress save(String name, double latitude, double longitude) throws Exception {
        JsonObject saved = new JsonObject();
        saved.addProperty("name", name);
        saved.addProperty("latitude", latitude);
        saved.addProperty("longitude", longitude);
        // Saves the address at the service, so the menu lists it among the saved ones.
        return ServerApi.post("/addresses/saved", saved, HistoryAddress.class);
    }

    /** The cost the service gave last, as the menu shows it. */
    private static String cost() {
        OrderPreliminaryInfo info = AppController.getInstance().getPreliminaryInfo();
        // With no cost known yet this gives "?", so a check for a shown cost waits until one
        // arrives.
        return info != null ? String.format(Locale.getDefault(), "%.0f ₽", info.getCost()) : "?";
    }

    /** Taps the menu's row or button with this text or hint. */
    private void click(String text) {
        // Searches only inside the menu, so the same text elsewhere on screen is never tapped.
        TextView view = find(find(activity.getWindow().getDecorView(), MainMenuView2.class), text);
        // The text is the failure message when the view is missing or has no click handler.
        assertTrue(text, view != null && view.performClick());
        // Runs what the click posted before the next step.
        shadowOf(getMainLooper()).idle();
    }

    /** Drags the map through the touch layer over it until the point is in the middle. */
    private void drag(double latitude, double longitude) {
        View layer = activity.findViewById(R.id.main_activity_map_touchable_layer);
        // The touch starts at the target's screen point and ends at the camera centre, so the map
        // moves the target to the centre.
        float[] from = map.toScreen(latitude, longitude);
        float[] to = map.toScreen(map.getCameraLatitude(), map.getCameraLongitude());
        long time = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves, each a quarter of the way; for example from (100, 200) to (300, 400)
            // they land at (150, 250), (200, 300), (250, 350) and (300, 400).
            float x = from[0] + (to[0] - from[0]) * i / 4, y = from[1] + (to[1] - from[1]) * i / 4;
            layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The touch ends 100 ms after it began, 20 ms after the last move.
        layer.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    private static String departureName() {
        AddressBeforeCreating departure = AppController.getInstance().getDepartureAddress();
        // Null when no departure is set.
        return departure != null ? departure.getName() : null;
    }

    private boolean shown(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static boolean shown(android.app.Dialog dialog, String text) {
        // A dialog that is no longer showing counts as not showing the text.
        return dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Three seconds of the screen's time. */
    private static void idle() {
        // Each step advances the screen's time by a tenth of a second.
        for (int i = 0; i < 30; i++) step();
    }
}
