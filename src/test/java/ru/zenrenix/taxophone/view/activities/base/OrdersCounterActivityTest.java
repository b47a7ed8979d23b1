/*
 * Tests for OrdersCounterActivity, which counts the signed-in client's open orders each time it is
 * shown and tells whether any of them is not the current order. The current order is set on the
 * AppController singleton, so stop clears it to keep it from leaking into other tests.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static server.SignedIn.idleUntil;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import core.AppController;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import server.OrderArea;
import server.SignedIn;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersCounterActivityTest {

    public static class Screen extends OrdersCounterActivity {
    }

    private TaxiServer server;
    private long clientId;


    @Before
    public void start() throws Exception {
        server = SignedIn.startServer();
        clientId = SignedIn.signIn(server, "79001234567").getId();
    }

    @After
    public void stop() {
        AppController.getInstance().setCurrentOrder(null);
        server.stop();
    }

    @Test
    public void countsTheClientsCurrentOrdersEachTimeItIsShown() throws Exception {
        // Four orders: two open ones for this client, one closed one, and one for another client;
        // only the first two should be counted, which gives 2.
        OrderArea.Order followed = server.orders.add(clientId, "new");
        OrderArea.Order other = server.orders.add(clientId, "crew_assigned");
        server.orders.add(clientId, "pay_type_defined").closed = true;
        server.orders.add(clientId + 1, "new");
        // With followed as the current order, the open crew_assigned order makes hasOtherOrders
        // true.
        AppController.getInstance().setCurrentOrder(ServerApi.GSON.fromJson(
                "{\"order_id\": " + followed.orderId + ", \"state\": \"new\"}", CreatedOrder.class));

        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        idleUntil(() -> screen.getOrdersCount() == 2);
        assertTrue(screen.hasOtherOrders());

        other.closed = true;
        // Pausing and resuming counts again; with the other order closed the count is 1 and only
        // the current order remains.
        controller.pause().resume();
        idleUntil(() -> screen.getOrdersCount() == 1);
        assertFalse(screen.hasOtherOrders());

        TextView counter = new TextView(screen);
        // The count is written into the given TextView as plain digits.
        screen.showOrdersCount(3, counter);
        assertEquals("3", counter.getText().toString());
    }
}
