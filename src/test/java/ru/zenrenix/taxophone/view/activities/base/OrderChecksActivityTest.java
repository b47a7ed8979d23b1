/*
 * Tests for OrderChecksActivity's order checks against a TaxiServer on which a client is signed
 * in. Each test starts the server, signs in, builds Screen and calls initOrderChecks before
 * running the checks. runOrderChecks reports a single boolean through its callback, and idleUntil
 * waits for that result. Screen records the onResumeChecks and onChecksPassed hooks in order so
 * the tests can compare them. The server is stopped after each test.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import client.ClientManager;
import server.SignedIn;
import server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class OrderChecksActivityTest {

    /** Records the hooks in order, as MainActivity's overrides would act on them. */
    public static class Screen extends OrderChecksActivity {
        /**
         * The hook names, in the order the activity called them.
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected void onResumeChecks() {
            events.add("resumed");
        }

        @Override
        public void onChecksPassed() {
            events.add("passed");
        }
    }

    private TaxiServer server;
    private Screen screen;
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = SignedIn.startServer();
        SignedIn.signIn(server, "79001234567");
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.initOrderChecks();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void addOrder(String state) {
        // Orders are filed under the current client's id so that the checks find them.
        server.orders.add(ClientManager.getInstance().getCurrentClientId(), state);
    }

    @Test
    public void ordersUnderWayPassTheChecks() throws Exception {
        // Orders in the crew_assigned and finished states pass: the result is true, and
        // onChecksPassed follows onResumeChecks.
        addOrder("crew_assigned");
        addOrder("finished");

        screen.runOrderChecks(results::add);
        SignedIn.idleUntil(() -> !results.isEmpty());

        assertEquals(List.of(true), results);
        assertEquals(List.of("resumed", "passed"), screen.events);
    }

    @Test
    public void anOrderWhosePaymentIsDueFailsTheChecks() throws Exception {
        // With a new order and a calc_completed order the result is false, and onChecksPassed is
        // never called.
        addOrder("new");
        addOrder("calc_completed");

        screen.runOrderChecks(results::add);
        SignedIn.idleUntil(() -> !results.isEmpty());

        assertEquals(List.of(false), results);
        assertEquals(List.of("resumed"), screen.events);
    }

    @Test
    public void withoutTheServiceTheChecksDoNotPass() throws Exception {
        // With the server already stopped, the checks still answer, and the answer is false.
        server.stop();

        screen.runOrderChecks(results::add);
        SignedIn.idleUntil(() -> !results.isEmpty());

        assertEquals(List.of(false), results);
    }

    @Test
    public void stoppedChecksReportNothing() throws Exception {
        screen.runOrderChecks(results::add);
        screen.stopOrderChecks();
        // The sleep leaves time for any background work, and the idle delivers anything it posted;
        // after stopOrderChecks nothing may reach the results.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
    }
}
