/*
 * Drives AppController's order work end to end against a TaxiServer started afresh for each test,
 * with a client signed in by phone number. AppController, PaymentManager and OrderStorage are
 * singletons, so their state carries from test to test unless setUp clears it. Each test sets a
 * route on the order being built, then awaits the controller's asynchronous calls through
 * SignedIn.await. A created order's state only changes in the controller when pollState asks the
 * server, so the tests check the order's progress one poll at a time.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static server.SignedIn.await;


import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import server.SignedIn;
import server.TaxiServer;
import storage.OrderStorage;

/** The order jobs through AppController, against the taxi service stand-in, for a client signed in with a code. */
@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    private TaxiServer server;
    /**
     * One shared instance for every test, which is why setUp and tearDown both reset the current
     * order.
     */
    private final AppController controller = AppController.getInstance();

    @Before
    public void setUp() throws Throwable {
        server = SignedIn.startServer();
        // Signing in needs the server that was just started, so it must come after startServer.
        SignedIn.signIn(server, "79001234567");
        // Auction tests switch on auction options for the selected tariff, so those options are
        // reset before each test.
        PaymentManager.getInstance().resetOptions();
        controller.setCurrentOrder(null);
        controller.clearUncreatedOrder();
        // first(false) takes the first readiness value, or false if the stream ends without one,
        // so the test stops here instead of working against a controller that never became ready.
        assertTrue((Boolean) await(controller.observeReadiness().first(false)));
    }

    @After
    public void tearDown() {
        // The current order is dropped before the server stops, so the next test starts with no
        // created order.
        controller.setCurrentOrder(null);
        server.stop();
    }

    /**
     * Awaits the source and hands back the exception it fails with, so a caller can check its type
     * or message. A source that completes without failing throws AssertionError instead, and only
     * Exception is caught.
     */
    private static Throwable error(Object source) throws Throwable {
        try {
            await(source);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no error");
    }

    /** The order being built gets these points, latitude and longitude in turn. */
    private void route(double... points) {
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        // Reads the values in pairs, so an odd count throws on the last points[i + 1]. Each label
        // uses the array index, so route(55.0, 37.0, 55.1, 37.0) gives "point 0" and "point 2".
        for (int i = 0; i < points.length; i += 2) addresses.add(new AddressBeforeCreating(points[i], points[i + 1], "point " + i));
        // Replaces the whole address list, so each call sets a new route rather than extending the
        // old one.
        controller.getUncreatedOrder().setAddresses(addresses);
    }

    private String pollState() throws Throwable {
        // Refreshes the created order from the server before its state is read; without this call
        // getState would keep returning the old state.
        await(controller.loadOrderStatus());
        return controller.getCreatedOrder().getState();
    }

    @Test
    public void costFollowsTheRoutesLengthWithTheTariffsMinimum() throws Throwable {
        route(55.0, 37.0, 55.1, 37.0);
        OrderPreliminaryInfo info = (OrderPreliminaryInfo) await(controller.calculatePreliminaryCost());
        // 0.1 degree of latitude is 11.12 km: 99 + 25 per km
        assertEquals(11.12, info.getDistance(), 0.01);
        // Traced: 99 + 25 × 11.12 = 377.
        assertEquals(377, info.getCost(), 0.001);
        // The calculated info is also kept on the controller.
        assertEquals(info, controller.getPreliminaryInfo());

        route(55.0, 37.0, 55.001, 37.0);
        // 0.001 degree is about 0.111 km, which gives 99 + 25 × 0.111 ≈ 101.8. That is below the
        // tariff minimum, so the cost comes out as 150.
        assertEquals(150, ((OrderPreliminaryInfo) await(controller.calculatePreliminaryCost())).getCost(), 0.001);
    }

    @Test
    public void aCreatedOrderGoesThroughItsStatesUntilItIsClosed() throws Throwable {
        route(55.0, 37.0, 55.1, 37.0);
        List<Boolean> closed = new ArrayList<>();
        // Records every value the order-closed stream sends. The empty error handler keeps a
        // stream error from being thrown from the subscription.
        controller.observeOrderClosed().subscribe(closed::add, e -> { });

        OrderForCreatingResponse response = (OrderForCreatingResponse) await(controller.createOrder());

        assertTrue(response.isOrderSuccessfullyCreated());
        assertTrue(OrderStorage.getInstance().isActive());
        assertEquals("new", controller.getCreatedOrder().getState());
        assertFalse(controller.isOrderAccepted());
        // Resolves true once the order has been accepted, after which the crew, the chat and order
        // updates are all available.
        assertTrue((Boolean) await(controller.awaitOrderAcceptance()));
        assertTrue(controller.isCrewLoaded() && controller.isChatEnabled() && controller.canUpdateOrder());
        // Three polls give three successive states in this order.
        assertEquals(Arrays.asList("moving_to_source_address", "crew_at_place", "client_inside"),
                Arrays.asList(pollState(), pollState(), pollState()));
        // Once the client is inside, the order can no longer be updated.
        assertFalse(controller.canUpdateOrder());
        assertEquals("finished", pollState());
        assertTrue(controller.isPaymentRequired() && controller.isOrderCompleted());
        assertFalse(controller.isOrderCancellable() || controller.isChatEnabled());
        // The order keeps the calc_completed state over repeated polls until a payment is made.
        assertEquals(Arrays.asList("calc_completed", "calc_completed"), Arrays.asList(pollState(), pollState()));
        await(PaymentManager.getInstance().calcPayment(0, 377, 0, 0, false));
        // After calcPayment the order moves on to pay_type_defined and stays there.
        assertEquals(Arrays.asList("pay_type_defined", "pay_type_defined"), Arrays.asList(pollState(), pollState()));
        // Closing is set directly on the server's order record, so the next poll is the first to
        // see it.
        server.orders.find(controller.getOrderId()).closed = true; // later, by the service
        assertEquals("pay_type_defined", pollState());
        // The list holds false and then true: the order was not yet closed, and the close was
        // reported by that last poll.
        assertEquals(Arrays.asList(false, true), closed);
    }

    @Test
    public void anAuctionOrderWaitsForTheOfferTheClientTakes() throws Throwable {
        route(55.0, 37.0, 55.1, 37.0);
        int tariff = controller.getSelectedTariffId();
        // Auction settings are kept per tariff, so they go on the tariff the order will use.
        PaymentManager.getInstance().getPaymentOptions().setAuction(true, tariff);
        PaymentManager.getInstance().getPaymentOptions().setAuctionCost(400, tariff);
        await(controller.createOrder());
        long orderId = controller.getOrderId();
        assertTrue(controller.hasActiveAuction());

        assertEquals("new", pollState());
        assertEquals("new", pollState());
        // By the second poll the server holds two offers for the order.
        assertEquals(2, server.orders.find(orderId).offers.size());
        AuctionRequestParam notOffered = new AuctionRequestParam(orderId, 500);
        // Crew 105 made no offer for this order, so the request is answered false.
        notOffered.crewId = 105;
        assertFalse((Boolean) await(controller.requestAuction(notOffered)));
        Throwable low = error(controller.updateBid(100));
        // A bid of 100 is refused with the server's message text, which reaches the caller
        // unchanged.
        assertEquals("price_below_minimum", low.getMessage());

        AuctionRequestParam offer = new AuctionRequestParam(orderId, 410);
        // The client takes the second offer.
        offer.crewId = server.orders.find(orderId).offers.get(1).crewId;
        assertTrue((Boolean) await(controller.sendAuctionRequest(offer)));
        assertEquals("crew_assigned", server.orders.find(orderId).state);
        // The accepted 410 replaces the 400 bid as the order's cost.
        assertEquals(410, server.orders.find(orderId).cost, 0.001);
    }

    @Test
    public void keepsTheRouteBeingBuiltAndTellsItsWatchers() throws Throwable {
        List<MapGeoPosition[]> positions = new ArrayList<>();
        // Subscribed before the route is set, so the first value is the empty route from before.
        controller.observeRoutePositions().subscribe(positions::add, e -> { });
        route(55.0, 37.0, 55.1, 37.1, 55.2, 37.2);
        controller.notifyOrderChanged();
        // Removing index 1 drops the middle point, which leaves 55.2 as the second point of the
        // third value.
        controller.removeAddress(1);

        // the route it had when watched, then each change
        assertEquals(3, positions.size());
        // The second value is the three-point route sent by notifyOrderChanged.
        assertEquals(3, positions.get(1).length);
        assertEquals(55.2, positions.get(2)[1].getLatitude(), 0);
        assertTrue(controller.getAddressState().isAddressChanged());

        controller.prepareArrivalSelection();
        controller.getAddresses().set(0, new AddressBeforeCreating(54.0, 36.0, "moved"));
        // The departure from the time prepareArrivalSelection ran comes back, although address 0
        // was replaced in between.
        controller.restoreDeparture();
        assertEquals(55.0, controller.getDepartureAddress().getLatitude(), 0);
        // The current arrival is the last point of the route.
        assertEquals(55.2, controller.getCurrentArrival().getLatitude(), 0);

        controller.clearUncreatedOrder();
        assertNull(controller.getDepartureAddress());
        // Clearing also empties the positions that watchers read.
        assertEquals(0, controller.getRoutePositions().length);
    }

    @Test
    public void editsAndChatOfACreatedOrderAreKeptUntilItIsCleared() throws Throwable {
        route(55.0, 37.0, 55.1, 37.0);
        await(controller.createOrder());
        await(controller.awaitOrderAcceptance());

        // An editable copy of the created order. Changes to it count as changes until they are
        // saved and applied.
        UpdatedOrder copy = controller.getUpdatedOrder();
        assertFalse(controller.hasChanges(UpdatedOrder.Part.ALL));
        copy.getAddresses().add(new AddressBeforeCreating(55.2, 37.0, "further"));
        assertTrue(controller.hasChanges(UpdatedOrder.Part.ADDRESSES));
        // The third point makes a 0.2 degree route of about 22.24 km: 99 + 25 × 22.24 = 655.
        assertEquals(655, ((OrderPreliminaryInfo) await(controller.loadPreliminaryInfo(copy))).getCost(), 0.001);
        assertEquals(UpdatedOrder.SUCCESS, ((UpdatedOrder.Result) await(controller.saveUpdatedOrder())).code);
        assertTrue(controller.hasRouteChanges());
        // After saving, the created order carries the new cost, while the route change stays
        // pending until applyRouteChanges.
        assertEquals(655, controller.getCreatedOrder().getCost(), 0.001);
        controller.applyRouteChanges();
        assertFalse(controller.hasRouteChanges() || controller.hasOrderUpdate());

        JsonObject message = new JsonObject();
        message.addProperty("order_id", controller.getOrderId());
        message.addProperty("text", "I'm at the door");
        // Posts a message straight to the server for this order, as the other side of the chat
        // would. Only the next poll brings it into the controller.
        ServerApi.post("/orders/chat", message, Object.class);
        pollState();
        assertEquals(1, controller.getUnreadChatMessagesCount());
        // Reading the messages marks them read, so the unread count drops to 0 right after.
        assertEquals(2, controller.getChatMessages().size());
        assertEquals(0, controller.getUnreadChatMessagesCount());

        controller.clearCurrentOrder();
        // Clearing the current order also drops its chat.
        assertTrue(controller.getChatMessages().isEmpty());
        assertFalse(controller.hasCreatedOrder());
    }

    @Test
    public void refusalsBecomeTheirCodesAndExceptions() throws Throwable {
        // With no route set, creation is refused locally as lacking data.
        OrderForCreatingResponse noRoute = (OrderForCreatingResponse) await(controller.createOrder());
        assertTrue(noRoute.isAttemptToCreateWithInsufficientData());
        route(55.0, 37.0, 55.1, 37.0);
        // The server knows no crew with id 999, so creation reports that the crew was not found.
        controller.setSelectedCrew(ServerApi.GSON.fromJson("{\"id\": 999}", CrewInfo.class));
        assertTrue(((OrderForCreatingResponse) await(controller.createOrder())).isCrewWithIdNotFound());
        controller.setSelectedCrew(null);
        PaymentManager.getInstance().getPaymentOptions().setAuction(true, controller.getSelectedTariffId());
        PaymentManager.getInstance().getPaymentOptions().setAuctionCost(100, controller.getSelectedTariffId());
        // An auction bid of 100 is below the minimum, so the server rejects the order and none is
        // kept.
        assertEquals(OrderForCreatingResponse.ORDER_REJECTED, ((OrderForCreatingResponse) await(controller.createOrder())).code);
        assertFalse(controller.hasCreatedOrder());

        PaymentManager.getInstance().resetOptions();
        await(controller.createOrder());
        // A call to the crew is refused with this exception at this point of the order.
        assertTrue(error(controller.sendCallRequest(controller.getOrderId())) instanceof OrderManager.CallUnavailableException);
        pollState();
        pollState();
        pollState();
        // Three polls move the order along, and cancelling at that point returns the server's
        // message and leaves a penalty.
        assertEquals("Cancelled by the client", await(controller.cancelOrder()));
        assertTrue(controller.hasPenalty() && controller.getCreatedOrder().isStateCancelled());
        Throwable again = error(controller.cancelOrder());
        // A second cancel of an order that is already cancelled fails, and PaymentManager classes
        // the failure as an order state error.
        assertTrue(again instanceof CancelOrderException && PaymentManager.getInstance().isOrderStateError(again));

        server.stop();
        // With the server stopped, request failures come back wrapped in these typed exceptions.
        assertTrue(error(controller.calculatePreliminaryCost()) instanceof OrderExceptions.CostCalculationException);
        assertTrue(error(controller.createOrder()) instanceof OrderExceptions.OrderCreationException);
    }
}
