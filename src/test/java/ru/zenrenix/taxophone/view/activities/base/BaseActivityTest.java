/*
 * Robolectric tests for BaseActivity's network watching, back-press callback and active flag.
 * Screen registers the network receiver only between onResume and onPause, and counts each lost or
 * available hook before letting the base class act on it. setConnected replaces the shadow
 * ConnectivityManager's active network, broadcasts CONNECTIVITY_ACTION and idles the main looper,
 * so the receiver has run by the time the next assertion executes. Every test starts from a
 * connected network and a fully set-up activity.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** Follows the network from onResume to onPause, as FinishOrderActivity does. */
    public static class Screen extends BaseActivity {
        /**
         * Counts of onNetworkLost and onNetworkAvailable calls; both hooks still call super, so
         * the no-network message is shown and hidden as usual.
         */
        int lost;
        int available;

        @Override
        protected void onResume() {
            super.onResume();
            // The state is read before the receiver is registered, so a change that happened while
            // paused is reported on resume; aChangeWhileUnregisteredIsCaughtUpOnResume depends on
            // this order.
            updateNetworkState();
            registerNetworkReceiver();
        }

        @Override
        protected void onPause() {
            // Unregistering before super.onPause pairs each registration in onResume with exactly
            // one removal.
            unregisterNetworkReceiver();
            super.onPause();
        }

        @Override
        protected void onNetworkLost() {
            lost++;
            super.onNetworkLost();
        }

        @Override
        protected void onNetworkAvailable() {
            available++;
            super.onNetworkAvailable();
        }
    }

    private ActivityController<Screen> controller;
    private Screen screen;

    @Before
    public void start() {
        // The network is connected before setup, so the first resume reports no loss and both
        // counters start at 0.
        setConnected(true);
        controller = Robolectric.buildActivity(Screen.class).setup();
        screen = controller.get();
    }

    /**
     * Static so that MenuActivityTest can drive the network in the same way.
     */
    static void setConnected(boolean connected) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast right away; without it the counters would not have changed
        // when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachChangeOfTheNetworkReachesTheScreenOnceWithItsMessage() {
        assertEquals(0, screen.lost + screen.available);

        setConnected(false);
        // A second identical disconnect is not a change, so lost stays at 1.
        setConnected(false);
        assertEquals(1, screen.lost);
        assertFalse(screen.isNetworkAvailable());
        assertTrue(screen.isNoNetworkMessageShown());

        setConnected(true);
        assertEquals(1, screen.available);
        assertFalse(screen.isNoNetworkMessageShown());
    }

    @Test
    public void aChangeWhileUnregisteredIsCaughtUpOnResume() {
        controller.pause();
        setConnected(false);
        // While paused the receiver is unregistered, so the change raises no hook until resume.
        assertEquals(0, screen.lost);

        controller.resume();
        assertEquals(1, screen.lost);
    }

    @Test
    public void backPressRunsTheCallbackOnceThenCloses() {
        // A one-element array, because a lambda can only capture effectively final locals but must
        // still increment the count.
        int[] runs = {0};
        screen.backPressCallback = () -> runs[0]++;

        screen.onBackPressed();

        assertEquals(1, runs[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void activeOnlyWhileResumed() {
        assertTrue(screen.isActive());
        controller.pause();
        assertFalse(screen.isActive());
    }
}
