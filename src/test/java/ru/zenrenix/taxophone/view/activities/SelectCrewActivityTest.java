package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.payment.PaymentManager;
import city.CityManager;
import core.AppController;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.SignedIn;
import server.TaxiServer;

/** The order screen against the taxi service stand-in, started as the main screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {

    private final AppController controller = AppController.getInstance();
    private TaxiServer server;
    private ActivityController<SelectCrewActivity> screen;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Throwable {
        server = SignedIn.startServer();
        SignedIn.signIn(server, "79001234567");
        PaymentManager.getInstance().resetOptions();
        CityManager.getInstance().setCurrentCity(ServerApi.get("/cities/at?lat=54.99&lon=73.32", CityInfo.class));
        controller.setCurrentOrder(null);
        controller.clearUncreatedOrder();
        List<AddressBeforeCreating> route = new ArrayList<>();
        route.add(new AddressBeforeCreating(54.99, 73.32, "Lenina 1"));
        route.add(new AddressBeforeCreating(55.02, 73.32, "Mira 20"));
        controller.getUncreatedOrder().setAddresses(route);
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        controller.setCurrentOrder(null);
        server.stop();
    }

    /** As MainActivity.onOrderCreated: the order is sent, then the order screen opens on it. */
    private SelectCrewActivity openOnCreatedOrder() throws Throwable {
        SignedIn.await(controller.createOrder());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SelectCrewActivity.start(host, () -> calls.add("start"), () -> calls.add("leave"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        screen = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup();
        return screen.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The texts the screen shows now. */
    private String shown() {
        StringBuilder texts = new StringBuilder();
        collect(screen.get().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void waitShown(int text) throws InterruptedException {
        String wanted = screen.get().getString(text);
        waitFor(() -> shown().contains(wanted));
    }

    @Test
    public void showsTheSearchOfTheSentOrder() throws Throwable {
        server.orders.held = true;
        SelectCrewActivity activity = openOnCreatedOrder();
        waitShown(R.string.status_order_created);
        assertTrue(shown().contains(activity.getString(R.string.content_placeholder_auto_search)));
        assertFalse(activity.isFinishing());
        assertEquals("[start]", calls.toString());
    }
}
