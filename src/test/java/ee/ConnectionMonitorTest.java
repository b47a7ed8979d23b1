/*
 * Checks that ConnectionMonitor follows the default network. It calls the registered
 * NetworkCallbacks of Robolectric's shadow ConnectivityManager by hand to report a lost network
 * and then an available one. The states list shows the value sent when the test subscribed, then
 * one value for each callback.
 */
package ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.await;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** The connection state follows Android's default network. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    @Test
    public void followsTheDefaultNetwork() throws Throwable {
        ConnectivityManager manager = TaxophoneApplication.getApplication().getSystemService(ConnectivityManager.class);
        ConnectionMonitor monitor = ConnectionMonitor.getInstance();
        List<Boolean> states = new ArrayList<>();
        monitor.observeConnection().subscribe(states::add);

        // Also clears the active network, so checks that read the network state agree with what
        // the callbacks report.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Each registered callback is told the network was lost, with a null Network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onLost(null);
        assertFalse(monitor.isConnected());
        try {
            // With no network, checkConnection fails with NoConnectionException instead of
            // completing.
            await(monitor.checkConnection());
            fail("connected without a network");
        } catch (ConnectionMonitor.NoConnectionException expected) {
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) callback.onAvailable(null);
        assertEquals(Arrays.asList(true, false, true), states);
    }
}
