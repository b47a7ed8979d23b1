package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.util.function.BooleanSupplier;

import promotion.PromotionManager;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.R;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import server.SignedIn;
import server.TaxiServer;

/** The main screen's services: codes, the current-orders counter, the city, shortcuts and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServicesTest {

    private static final String PHONE = "79121234567";

    private TaxiServer server;
    private ClientInfo client;
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = SignedIn.startServer();
        client = SignedIn.signIn(server, PHONE);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Whether a shown text view of the screen (snackbars included) has this text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void referralCampaignCodeIsCheckedAndItsResultShown() throws Exception {
        server.clients.find(PHONE).refCodeForSharing = null; // the campaign is for clients with no code of their own
        MainActivity activity = launch();
        // the promotion profile loads on resume; the campaign's code is checked when the screen starts again
        waitFor(() -> PromotionManager.getInstance().getReferralSettings() != null);
        controller.pause().stop().restart().start().resume();
        View decor = activity.getWindow().getDecorView();
        waitFor(() -> shows(decor, activity.getString(R.string.code_applied_success_msg)));
        assertEquals("FRIENDS", server.clients.find(PHONE).refCodeFromUsers);
    }

    @Test
    public void currentOrdersCounterShowsTheClientsOrdersAndOpensThem() throws Exception {
        server.orders.add(client.getId(), "new");
        server.orders.add(client.getId(), "crew_assigned");
        MainActivity activity = launch();
        TextView count = activity.findViewById(R.id.orders_count);
        waitFor(() -> activity.findViewById(R.id.orders_button).isShown() && "2".contentEquals(count.getText()));

        activity.findViewById(R.id.orders_clickable).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurrentOrdersActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("orders_count", 0));
    }
}
