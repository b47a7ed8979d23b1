package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import client.ClientManager;
import core.AppController;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider;
import ru.zenrenix.taxophone.provider.auth_provider.models.AuthResult;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import server.OrderArea;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersCounterActivityTest {

    public static class Screen extends OrdersCounterActivity {
    }

    private TaxiServer server;
    private long clientId;

    /** Starts the service stand-in and signs a client in; returns the server. */
    static TaxiServer startSignedIn() throws Exception {
        TaxiServer server = new TaxiServer(0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.getApplication()).edit()
                .putString(ServerApi.SERVER_ADDRESS_SETTING, server.getAddress()).commit();
        AuthProvider auth = new AuthProvider();
        auth.sendCode("79001234567").blockingGet();
        AuthResult signedIn = auth.checkCode("79001234567", server.clients.lastCode, "Ivan").blockingGet();
        ClientManager.getInstance().setClient(signedIn.getClient(), signedIn.getToken());
        return server;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void start() throws Exception {
        server = startSignedIn();
        clientId = ClientManager.getInstance().getCurrentClientId();
    }

    @After
    public void stop() {
        AppController.getInstance().setCurrentOrder(null);
        server.stop();
    }

    @Test
    public void countsTheClientsCurrentOrdersEachTimeItIsShown() throws Exception {
        OrderArea.Order followed = server.orders.add(clientId, "new");
        OrderArea.Order other = server.orders.add(clientId, "crew_assigned");
        server.orders.add(clientId, "pay_type_defined").closed = true;
        server.orders.add(clientId + 1, "new");
        AppController.getInstance().setCurrentOrder(ServerApi.GSON.fromJson(
                "{\"order_id\": " + followed.orderId + ", \"state\": \"new\"}", CreatedOrder.class));

        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        waitFor(() -> screen.getOrdersCount() == 2);
        assertTrue(screen.hasOtherOrders());

        other.closed = true;
        controller.pause().resume();
        waitFor(() -> screen.getOrdersCount() == 1);
        assertFalse(screen.hasOtherOrders());

        TextView counter = new TextView(screen);
        screen.showOrdersCount(3, counter);
        assertEquals("3", counter.getText().toString());
    }
}
