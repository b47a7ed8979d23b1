/*
 * Checks the order screen, SelectCrewActivity, under Robolectric against a TaxiServer started for
 * each test with one signed-in client. setUp resets the shared singletons, gives the uncreated
 * order a two-stop route and waits until a crew type is selected and the controller reports ready.
 * Each test then opens the screen in one of two ways: through the main screen's crew choice
 * (openForNewOrder) or on an order already sent (openOnCreatedOrder). Tests that set
 * server.orders.held move the order's state at the server themselves with serviceMovesTo. The
 * screen's reactions are awaited with Screens.runUntil, which steps the main looper in 100 ms
 * slices for at most 400 steps before it fails.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.Screens.find;
import static ru.zenrenix.taxophone.view.activities.Screens.runUntil;
import static ru.zenrenix.taxophone.view.activities.Screens.texts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;

import app.payment.PaymentManager;
import city.CityManager;
import core.AppController;
import crews.CrewsProvider;
import ee.ConnectionMonitor;
import crews.CrewTypesProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import mapsdk.MapSurface;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.StatusView;
import server.OrderArea;
import server.SignedIn;
import server.TaxiServer;

/** The order screen against the taxi service stand-in, started as the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {

    /**
     * The same controller instance serves every test, so setUp and tearDown both clear its current
     * order.
     */
    private final AppController controller = AppController.getInstance();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own orders and routes.
     */
    private TaxiServer server;
    /**
     * The signed-in client's id; theOrdersCounterShowsTheClientsOtherOrders uses it to add a
     * second order for the same client.
     */
    private long clientId;
    /**
     * Stays null until openForNewOrder or openOnCreatedOrder builds the screen, which is why
     * tearDown checks it before running the lifecycle.
     */
    private ActivityController<SelectCrewActivity> screen;
    /**
     * Set only by openForNewOrder; tests that use openOnCreatedOrder leave it null.
     */
    private ActivityController<MainActivity> main;
    /**
     * Gets "start" or "leave" from the two callbacks passed to SelectCrewActivity.start, so a test
     * can check which of them ran and in what order.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * The order of these steps matters: the connection monitor is dropped before anything can
     * create it again, and sign-in comes before the city and order calls that reach the server.
     */
    @Before
    public void setUp() throws Throwable {
        forgetConnectionMonitor();
        server = SignedIn.startServer();
        clientId = SignedIn.signIn(server, "79001234567").getId();
        PaymentManager.getInstance().resetOptions();
        SignedIn.forgetOrdersAndCity(); // an earlier test's orders would open on the main screen
        // The city is asked of this test's server at the route's first stop, so city-dependent
        // data comes from the same server.
        CityManager.getInstance().setCurrentCity(ServerApi.get("/cities/at?lat=54.99&lon=73.32", CityInfo.class));
        controller.setCurrentOrder(null);
        controller.clearUncreatedOrder();
        // The two stops lie 0.03 degrees of latitude apart (54.99 to 55.02), at about 3.3 km;
        // theOrderIsEditedAndRepriced later checks that the second stop moved north of 55.02.
        List<AddressBeforeCreating> route = new ArrayList<>();
        route.add(new AddressBeforeCreating(54.99, 73.32, "Lenina 1"));
        route.add(new AddressBeforeCreating(55.02, 73.32, "Mira 20"));
        controller.getUncreatedOrder().setAddresses(route);
        // runUntil keeps the main looper running, so the crew types the app loads after sign-in
        // can arrive and one of them can be selected.
        runUntil(() -> CrewTypesProvider.getInstance().getSelectedCrewType() != null);
        // The readiness signal must come as true; a false or a failure stops the test here.
        assertTrue((Boolean) SignedIn.await(controller.observeReadiness()));
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // The lifecycle calls go in Android's order; main was already paused and stopped in
        // openForNewOrder, so destroy is all it still needs.
        if (screen != null) screen.pause().stop().destroy();
        if (main != null) main.destroy();
        controller.setCurrentOrder(null);
        // The crew-type choice lives in a singleton, so a selection such as type 5 in the
        // agreement test would otherwise carry into the next test.
        CrewTypesProvider.getInstance().resetSelection();
        server.stop();
        forgetConnectionMonitor();
    }

    /** The monitor made under one test's application would watch that application's network in the next. */
    private static void forgetConnectionMonitor() throws ReflectiveOperationException {
        // The field is static, which is why set is given null as the target object.
        java.lang.reflect.Field monitor = ConnectionMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);
    }

    /** The main screen's crew choice (MainActivity.openCrewSelection) prepares a new order and opens the order screen over it, which pauses it. */
    private SelectCrewActivity openForNewOrder() throws ReflectiveOperationException {
        // setup takes the main screen through create, start and resume, so it is showing when its
        // crew choice runs.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // openCrewSelection is private, so it is reached through reflection and made accessible
        // first.
        java.lang.reflect.Method open = MainActivity.class.getDeclaredMethod("openCrewSelection");
        open.setAccessible(true);
        open.invoke(main.get());
        main.pause(); // its crews poll stops
        // Screens.started skips whatever the main screen launched earlier and returns the intent
        // for the order screen, so this screen gets the extras the main screen put in it.
        screen = Robolectric.buildActivity(SelectCrewActivity.class, Screens.started(main.get(), SelectCrewActivity.class)).setup();
        // The covered screen is stopped only after the order screen is set up, which matches the
        // order Android uses when one activity opens over another.
        main.stop();
        return screen.get();
    }

    /** Clicks the shown button with this text. */
    private void click(String text) {
        // Screens.click searches from the window's decor view, waits until a shown text view
        // carries this text or hint, clicks it and then runs what the click posted.
        Screens.click(screen.get().getWindow().getDecorView(), text);
    }

    /** As MainActivity.onOrderCreated: the order is sent, then the order screen opens on it. */
    private SelectCrewActivity openOnCreatedOrder() throws Throwable {
        // The order is created at the server before the screen starts, so the controller already
        // holds its id when the screen opens.
        SignedIn.await(controller.createOrder());
        // A bare host activity stands in for the main screen; it starts nothing of its own, so its
        // first started intent is the order screen's.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback appends to calls; showsTheSearchOfTheSentOrder expects "[start]" only,
        // that is, the leave callback never ran.
        SelectCrewActivity.start(host, () -> calls.add("start"), () -> calls.add("leave"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        screen = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup();
        return screen.get();
    }

    /** The texts the screen shows now. */
    private String shown() {
        // The texts are joined with "|", so theFirstPickIsACrewOnOffer can count rows:
        // "Status|Crew 1|Crew 2" splits on "|Crew " into 3 pieces, which gives 2 rows.
        return String.join("|", texts(screen.get().getWindow().getDecorView()));
    }

    /**
     * The resource is formatted with the arguments the screen would use, and the check is a
     * substring match on the joined texts, so the string may sit inside a longer text view.
     */
    private void waitShown(int text, Object... args) throws InterruptedException {
        String wanted = screen.get().getString(text, args);
        runUntil(() -> shown().contains(wanted));
    }

    @Test
    public void showsTheSearchOfTheSentOrder() throws Throwable {
        // With held set, the test itself decides when the order's state moves.
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        waitShown(R.string.status_order_created);
        assertTrue(shown().contains(activity.getString(R.string.content_placeholder_auto_search)));
        assertFalse(activity.isFinishing());
        // The screen is not finishing and only the start callback has run.
        assertEquals("[start]", calls.toString());
        // the service takes no crew for a made order: its "Find a crew" searches again, no crew choice
        click(activity.getString(R.string.content_find_crew));
        // A sent order opens no crew list: after "Find a crew" the content view stays out of
        // selection mode, and the status turns to searching.
        assertFalse(find(activity.getWindow().getDecorView(), OrderContentView.class).isSelectionMode());
        waitShown(R.string.status_searching);
    }

    @Test
    public void offersCrewsAndSendsTheOrderToTheChosenOne() throws Throwable {
        // The crews are loaded before the main screen opens, so the crew choice already has crews
        // to offer.
        SignedIn.await(CrewsProvider.getInstance().loadCrews());
        SelectCrewActivity activity = openForNewOrder();
        // The second row is clicked first, so the later click on row 1 must change the pick.
        click(activity.getString(R.string.crew_list_item, 2));
        SignedIn.await(CrewsProvider.getInstance().loadCrews()); // the crews on offer come anew, as the screen reloads them
        // The expected id is read after the reload, so it matches the list the screen shows.
        long chosen = CrewsProvider.getInstance().getCrews().get(0).getId(); // found around the main screen's location, once it has one
        click(activity.getString(R.string.crew_list_item, 1));
        // Clicking a row sets the controller's selected crew at once, before the order is sent.
        assertEquals(chosen, controller.getSelectedCrew().getId());
        waitShown(R.string.crew_list_item_picked, activity.getString(R.string.crew_list_item, 1));
        // Pick sends the order; the server is not held here, so it assigns the chosen crew on its
        // own.
        click(activity.getString(R.string.crew_list_pick));

        waitShown(R.string.status_crew_coming);
        // The crew recorded at the server for this order must be the one chosen on screen.
        assertEquals(chosen, server.orders.find(controller.getOrderId()).assignedCrew.crewId);
        // Once the crew is coming, the pick button is gone from the shown texts.
        assertFalse(shown().contains(activity.getString(R.string.crew_list_pick)));
    }

    @Test
    public void theFirstPickIsACrewOnOffer() throws Throwable {
        SelectCrewActivity activity = openForNewOrder();
        // the rows follow the screen's load of the chosen type's crews, no longer the main screen's crews of every type
        CrewsProvider crews = CrewsProvider.getInstance();
        // The wait ends only when every loaded crew is in group 1 and the number of "Crew " rows
        // shown equals the number of crews, so the rows come from the screen's own load.
        runUntil(() -> crews.hasCrews() && crews.getCrews().stream().allMatch(crew -> crew.getCrewGroupId() == 1)
                && shown().split("\\|Crew ").length - 1 == crews.getCrews().size());
        click(activity.getString(R.string.crew_list_item, 2));
        // Row 2 maps to index 1 of the provider's list.
        assertEquals(crews.getCrews().get(1), controller.getSelectedCrew());
        assertTrue(find(activity.getWindow().getDecorView(), activity.getString(R.string.crew_list_pick)).isEnabled());
    }

    /** In a service route: tells the test the request came, and holds the answer until the test releases it. */
    private static void hold(java.util.concurrent.CountDownLatch asked, java.util.concurrent.CountDownLatch answer) {
        asked.countDown();
        try {
            answer.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the server thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void anOrderRequestLeftUnansweredFailsAfterItsTimeOut() throws Throwable {
        // Replacing the computation scheduler puts every time-out scheduled on it under the test's
        // clock, so the 10 s pass without real waiting.
        io.reactivex.schedulers.TestScheduler clock = new io.reactivex.schedulers.TestScheduler(); // the time-out's 10 s, on the test's word
        io.reactivex.plugins.RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1), answer = new java.util.concurrent.CountDownLatch(1);
        // The route keeps the create request open and answers 503 only after the test releases it,
        // so the screen's time-out has to fire first.
        server.route("POST", "/orders/create", request -> {
            hold(asked, answer);
            throw new TaxiServer.Refusal(503, "late");
        });
        try {
            SignedIn.await(CrewsProvider.getInstance().loadCrews());
            SelectCrewActivity activity = openForNewOrder();
            click(activity.getString(R.string.crew_list_item, 1));
            click(activity.getString(R.string.crew_list_pick));
            // The clock moves only after the create request has reached the server.
            runUntil(() -> asked.getCount() == 0);
            clock.advanceTimeBy(10, java.util.concurrent.TimeUnit.SECONDS);
            String error = activity.getString(R.string.available_crews_status_create_order_error_message);
            // The wait ends when a showing dialog's message equals the create-order error text.
            runUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                    && error.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText())));
        } finally {
            // In finally, so that even on a failed assertion the server thread is released and
            // later tests get the real Rx schedulers back.
            answer.countDown();
            io.reactivex.plugins.RxJavaPlugins.reset();
        }
    }

    /** The service moves the held order on to this state, with a crew. */
    private void serviceMovesTo(String state) {
        // The order is looked up by the controller's current id, so a screen must already have
        // sent it.
        OrderArea.Order order = server.orders.find(controller.getOrderId());
        // A crew is assigned only once; later state moves keep the same crew, whose id 101 and
        // phone other tests check.
        if (order.assignedCrew == null) {
            order.assignedCrew = new OrderArea.Crew();
            order.assignedCrew.crewId = 101;
            order.assignedCrew.driverPhone = "+79000000101";
            order.assignedCrew.driverName = "Oleg";
            order.assignedCrew.car = "White Lada";
        }
        // The state is written last, after the crew, so an assigned state is never seen without
        // its crew.
        order.state = state;
    }

    @Test
    public void followsTheOrderToTheCrewArrivingAndTheTrip() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        serviceMovesTo("crew_assigned");
        waitShown(R.string.status_crew_assigned);
        assertTrue(shown().contains(activity.getString(R.string.status_call_driver)));
        // The details line is formatted from the driver name, car and phone set in serviceMovesTo.
        waitShown(R.string.status_crew_details, "Oleg", "White Lada", "+79000000101");
        waitShown(R.string.content_placeholder_order);
        serviceMovesTo("crew_at_place");
        waitShown(R.string.status_crew_arrived);
        serviceMovesTo("client_inside");
        waitShown(R.string.status_on_the_way);
        // Once the client is inside, the crew-arrived content is no longer shown.
        assertFalse(shown().contains(activity.getString(R.string.content_crew_arrived)));
    }

    @Test
    public void aStateAnswerItCannotReadIsSkippedAndThePollingGoesOn() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        waitShown(R.string.status_order_created);
        java.util.concurrent.atomic.AtomicInteger looks = new java.util.concurrent.atomic.AtomicInteger();
        // The state route is swapped only after the created status shows, so the screen already
        // has a readable order.
        server.route("GET", "/orders/state", request -> {
            looks.incrementAndGet();
            return "busy"; // not an order
        });
        // Three or more state requests show that polling went on after unreadable answers.
        runUntil(() -> looks.get() >= 3);
        String error = activity.getString(R.string.update_order_error_message);
        // No showing dialog carries the update error message.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && error.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText())));
        // No order exists at the id after this one, so no second order was sent.
        assertNull(server.orders.find(controller.getOrderId() + 1)); // no second order went out
    }

    @Test
    public void closingAnUnavailableSearchWithoutAnOrderAsksTheServiceNothing() throws Throwable {
        // The server's thread adds to this list, so it is synchronized.
        List<String> asked = java.util.Collections.synchronizedList(new ArrayList<>());
        server.route("GET", "/orders/state", request -> {
            asked.add(request.query.get("order_id"));
            throw new TaxiServer.Refusal(404, "no order");
        });
        SelectCrewActivity activity = openForNewOrder();
        // The footer handler is called directly with CANCEL and the crew-unavailable failure,
        // which is what the screen's Close does.
        activity.onFooterButtonSelected(StatusView.ButtonState.CANCEL, new StatusView.FailInfo(R.string.status_crew_unavailable)); // its Close
        assertTrue(activity.isFinishing());
        // Twenty steps give about 2 s of looper time, plus real sleeps, for any state request to
        // reach the server.
        for (int i = 0; i < 20; i++) Screens.step();
        // The empty list shows that no state request reached the server.
        assertEquals("[]", asked.toString());
    }

    @Test
    public void theTripsEndOpensTheFinishScreen() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        // With the state set to finished, the screen is expected to close itself and open the
        // finish screen.
        serviceMovesTo("finished");
        runUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void callsTheDriverThroughTheDialer() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        serviceMovesTo("crew_assigned");
        click(activity.getString(R.string.status_call_driver));
        Intent[] dial = new Intent[1];
        // The wait takes the first activity the screen starts after the click.
        runUntil(() -> (dial[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
        // The dial URI's scheme-specific part is the driver phone set in serviceMovesTo.
        assertEquals("+79000000101", dial[0].getData().getSchemeSpecificPart());
    }

    @Test
    public void theChatSendsAndShowsMessagesWithTheUnreadCounter() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        serviceMovesTo("crew_assigned");
        OrderArea.Message fromCrew = new OrderArea.Message();
        fromCrew.text = "I am here";
        fromCrew.fromCrew = true;
        // The message is added to the server's order, so the screen must learn of it by polling.
        server.orders.find(controller.getOrderId()).messages.add(fromCrew);
        // The unread counter on the status view must read exactly "1".
        runUntil(() -> "1".contentEquals(find(activity.getWindow().getDecorView(), StatusView.class).getMsgCount().getText()));

        // The chat sits behind the details view, so details is opened first.
        click(activity.getString(R.string.content_details));
        click(activity.getString(R.string.content_chat));
        ChatView chat = find(activity.getWindow().getDecorView(), ChatView.class);
        find(chat, EditText.class).setText("Wait a minute");
        click(activity.getString(R.string.chat_send));
        waitShown(R.string.chat_from_crew, "Wait a minute");
        assertTrue(shown().contains(activity.getString(R.string.chat_from_me, "Wait a minute")));
        assertTrue(shown().contains(activity.getString(R.string.chat_from_crew, "I am here")));
    }

    @Test
    public void theOrdersCounterShowsTheClientsOtherOrders() throws Throwable {
        server.orders.held = true;
        // A second order for the same client, in another state, so the counter has more than the
        // new order to count.
        server.orders.add(clientId, "crew_at_place");
        SelectCrewActivity activity = openOnCreatedOrder();
        TextView counter = activity.findViewById(R.id.orders_count);
        // "2" counts the extra order plus the one just created, and the counter must also be
        // shown.
        runUntil(() -> "2".contentEquals(counter.getText()) && counter.isShown());
    }

    /** The device's network goes or comes back, as Android tells the app. */
    private void network(boolean connected) {
        // Both the application and the screen contexts are set, since a network callback may be
        // registered on the manager of either.
        for (Context context : new Context[]{RuntimeEnvironment.getApplication(), screen.get()}) {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            // The active network info is set before the callbacks run, so a callback that reads it
            // sees the new state.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
            // Every callback registered on that manager is told the network was found or lost.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
                if (connected) callback.onAvailable(ShadowNetwork.newInstance(1));
                else callback.onLost(ShadowNetwork.newInstance(1));
            }
        }
    }

    @Test
    public void aLostConnectionShowsItsStateAndRecovers() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        serviceMovesTo("crew_assigned");
        waitShown(R.string.status_crew_assigned);
        network(false);
        // The screen's no-network message must appear after the loss and go once the network
        // returns.
        runUntil(activity::isNoNetworkMessageShown);
        network(true);
        runUntil(() -> !activity.isNoNetworkMessageShown());
        // A state change after recovery must still reach the screen, so polling resumed.
        serviceMovesTo("crew_at_place");
        waitShown(R.string.status_crew_arrived);
        // no second order went out when the connection came back
        assertNull(server.orders.find(controller.getOrderId() + 1));
    }

    /** An order at the client's own price (its least at 400), sent and opened, held where it is. */
    private SelectCrewActivity openOnAnOwnPriceOrder() throws Throwable {
        int tariff = controller.getSelectedTariffId();
        // Auction mode and its cost of 400 are set for the selected tariff before the order is
        // created, so the order goes out with them.
        PaymentManager.getInstance().getPaymentOptions().setAuction(true, tariff);
        PaymentManager.getInstance().getPaymentOptions().setAuctionCost(400, tariff);
        server.orders.held = true;
        return openOnCreatedOrder();
    }

    @Test
    public void anOwnPriceBelowTheMinimumIsRefused() throws Throwable {
        SelectCrewActivity activity = openOnAnOwnPriceOrder();
        OrderArea.Order order = server.orders.find(controller.getOrderId());
        // The server recorded the order as an auction order.
        assertTrue(order.auction);

        click(activity.getString(R.string.content_price));
        find(activity.getWindow().getDecorView(), EditText.class).setText("100");
        click(activity.getString(R.string.content_offer_price));
        waitShown(R.string.auction_request_error);
        // The refused offer of 100 leaves the server's client price at 400.
        assertEquals(400, order.clientPrice, 0);
    }

    @Test
    public void aNewOwnPriceDropsTheEarlierOffersAnswer() throws Throwable {
        SelectCrewActivity activity = openOnAnOwnPriceOrder();
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1), answer = new java.util.concurrent.CountDownLatch(1);
        // Offers below the order's minimum are held and then refused with 400; any other offer
        // sets both the client price and the cost and returns the order.
        server.route("POST", "/orders/price", request -> {
            OrderArea.Order order = server.orders.find(request.body.get("order_id").getAsLong());
            double price = request.body.get("price").getAsDouble();
            if (price < order.minCost) { // the first offer's refusal, held until the second offer is made
                hold(asked, answer);
                throw new TaxiServer.Refusal(400, "price_below_minimum");
            }
            order.clientPrice = order.cost = price;
            return order;
        });
        try {
            click(activity.getString(R.string.content_price));
            find(activity.getWindow().getDecorView(), EditText.class).setText("100");
            click(activity.getString(R.string.content_offer_price));
            // The first offer of 100 has reached the server and is held there.
            runUntil(() -> asked.getCount() == 0);
            find(activity.getWindow().getDecorView(), EditText.class).setText("500");
            // The second offer of 500 is made while the first is still unanswered.
            click(activity.getString(R.string.content_offer_price));
            // The first refusal is released only after the second offer was sent, so it arrives
            // late.
            answer.countDown();
            runUntil(() -> server.orders.find(controller.getOrderId()).clientPrice == 500);
            // Extra steps give the late refusal time to reach the screen.
            for (int i = 0; i < 20; i++) Screens.step();
            // No error shows, so the answer to the earlier offer was dropped.
            assertFalse(shown().contains(activity.getString(R.string.auction_request_error)));
        } finally {
            answer.countDown();
        }
    }

    @Test
    public void theCardHoldShowsItsNotice() throws Throwable {
        server.orders.held = true;
        // The awaited result of adding the card is cast to CardForStorage for its card id.
        CardForStorage card = (CardForStorage) SignedIn.await(PaymentManager.getInstance().addCardAsync(
                new CardForGate("4242424242424242", "IVAN PETROV", "12/30", "123"), PaymentManager.getInstance().getPaymentKey()));
        openOnCreatedOrder();
        serviceMovesTo("crew_assigned");
        waitShown(R.string.status_crew_assigned);
        // A payment hold of 500 on the stored card is expected to bring up the hold notice on the
        // screen.
        CardPaymentManager.createCardPayment(card.getCardId(), 500);
        waitShown(R.string.success_hold_dialog_msg);
    }

    @Test
    public void theOrderIsEditedAndRepriced() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        serviceMovesTo("crew_assigned");
        waitShown(R.string.status_crew_assigned);
        OrderArea.Order order = server.orders.find(controller.getOrderId());
        // The cost is saved before the edit so the new price can be compared with it.
        double cost = order.cost;
        click(activity.getString(R.string.content_edit));
        click(activity.getString(R.string.content_change_arrival));
        // the client drags the map north: the destination moves with it
        MapSurface map = find(activity.getWindow().getDecorView(), MapSurface.class);
        // The drag starts at the map's centre.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, a move 300 px lower over 50 ms, then up; the map follows the finger, so the point
        // under the centre moves north.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 300, 0));
        // The wait ends once the controller records an address change.
        runUntil(() -> controller.hasChanges(UpdatedOrder.Part.ADDRESSES));
        // The universal action button sends the edited order.
        assertTrue(activity.findViewById(R.id.universal_action_button).performClick());

        runUntil(() -> order.cost > cost);
        // The second stop's latitude is now above its starting 55.02, that is, north.
        assertTrue(order.addresses.get(1).lat > 55.02);
        // The new cost is shown as the payment manager formats it.
        waitShown(R.string.content_cost, PaymentManager.getInstance().formatPrice(order.cost));
    }

    @Test
    public void theSpecialCrewTypesAgreementIsLoadedAndOpened() throws Throwable {
        CrewTypesProvider types = CrewTypesProvider.getInstance();
        // Updates start for the current city so the types come from this test's server.
        types.startUpdates(CityManager.getInstance().getCurrentCity()); // the types as this test's service names them
        // The wait ends once type 5's agreement link points at this server.
        runUntil(() -> types.getCrewType(5).getAgreementOfferUrl().startsWith(server.getAddress()));
        types.select(types.getCrewType(5));
        server.orders.held = true;
        // Opening the created order must start AgreementActivity; Screens.started waits for that
        // intent.
        Intent agreement = Screens.started(openOnCreatedOrder(), AgreementActivity.class);
        ImageView image = Robolectric.buildActivity(AgreementActivity.class, agreement).setup().get().findViewById(R.id.screen_image);
        // The image loaded from the agreement link is checked by its intrinsic width of 64.
        assertEquals(64, image.getDrawable().getIntrinsicWidth()); // the stand-in's image
    }

    /** As the crew choice goes: the second crew is picked and gets the order. */
    private SelectCrewActivity orderWithPickedCrew() throws Throwable {
        // Crews are loaded first so the crew list has a second row to click.
        SignedIn.await(CrewsProvider.getInstance().loadCrews());
        SelectCrewActivity activity = openForNewOrder();
        click(activity.getString(R.string.crew_list_item, 2));
        click(activity.getString(R.string.crew_list_pick));
        // An id other than 0 shows the server created the order.
        runUntil(() -> controller.getOrderId() != 0);
        return activity;
    }

    @Test
    public void theChosenCrewsOrderIsShownAsAPlainOrder() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = orderWithPickedCrew();
        // The edit action shows, as it does for a plain order.
        waitShown(R.string.content_edit);
        assertFalse(find(activity.getWindow().getDecorView(), OrderContentView.class).isSelectionMode());
    }

    @Test
    public void theClientCancelsTheOrder() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = orderWithPickedCrew();
        // The id is kept because the controller's id goes back to 0 after the cancel.
        long orderId = controller.getOrderId();
        click(activity.getString(R.string.status_cancel));
        click(activity.getString(R.string.cancel_panel_confirm));
        runUntil(activity::isFinishing);
        assertEquals("aborted", server.orders.find(orderId).state);
        assertEquals(0, controller.getOrderId());
    }

    @Test
    public void anOrderWithoutACrewIsCancelledAtOnce() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        long orderId = controller.getOrderId();
        // An order with no crew is cancelled with one click, with no confirmation panel.
        click(activity.getString(R.string.status_cancel));
        runUntil(activity::isFinishing);
        assertEquals("aborted", server.orders.find(orderId).state);
    }

    @Test
    public void stoppingTheCrewCheckLeavesTheOrderAtTheService() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        long orderId = controller.getOrderId();
        serviceMovesTo("waiting_confirm");
        // The wait lasts until the controller's current order reaches the new state, so the cancel
        // is handled in that state.
        runUntil(() -> "waiting_confirm".equals(controller.getCurrentOrder().getState()));
        click(activity.getString(R.string.status_cancel));
        waitShown(R.string.cancel_panel_crew_check_question);
        click(activity.getString(R.string.cancel_panel_confirm));
        runUntil(activity::isFinishing);
        // Confirming leaves the order at the server in its waiting state.
        assertEquals("waiting_confirm", server.orders.find(orderId).state);
    }

    @Test
    public void aCancelThatCostsAPenaltyIsConfirmedFirst() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        long orderId = controller.getOrderId();
        serviceMovesTo("crew_at_place");
        waitShown(R.string.status_crew_arrived);
        click(activity.getString(R.string.status_cancel));
        // A penalty dialog is awaited before anything is confirmed.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected text carries half of the order's minimum cost, such as 200 for a minimum of
        // 400.
        String asked = activity.getString(R.string.penalty_message, server.orders.find(orderId).minCost / 2);
        assertEquals(asked, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the dialog shows, the order at the server is still unchanged.
        assertEquals("crew_at_place", server.orders.find(orderId).state);
        // The negative button leads on to the cancel panel's question.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitShown(R.string.cancel_panel_order_question); // the crew the service assigned is cancelled, not a search
        click(activity.getString(R.string.cancel_panel_confirm));
        runUntil(activity::isFinishing);
        // Only after the panel's confirm does the server mark the order aborted.
        assertEquals("aborted", server.orders.find(orderId).state);
    }
}
