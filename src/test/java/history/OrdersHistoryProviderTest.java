/*
 * Checks OrdersHistoryProvider against the server's finished orders. The first load keeps its
 * items, and later loads return those items until setCachedItems(null) drops them. Selecting an
 * item fills MediaProvider with that order's media.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static server.SignedIn.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import media.MediaProvider;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import server.SignedIn;
import server.TaxiServer;

/** The client's order history: loaded once, loaded again when the kept items are dropped, and the media of the open item. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryProviderTest {

    private TaxiServer server;
    private final OrdersHistoryProvider history = OrdersHistoryProvider.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SignedIn.startServer();
        // The provider is a singleton, so items kept from an earlier test are dropped first.
        history.setCachedItems(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void loadsTheHistoryOnceAndOpensAnItemWithItsMedia() throws Throwable {
        int clientId = SignedIn.signIn(server, "79001112233").getId();
        // Order 7 with cost 350 and one media URL.
        server.misc.addFinishedOrder(clientId, 7, 350, "Lenina 1", "Mira 2", "http://media/7.jpg");
        List<OrdersHistoryItem> items = (List<OrdersHistoryItem>) await(history.loadHistory());
        assertEquals(1, items.size());

        server.misc.addFinishedOrder(clientId, 8, 420, "Mira 2", "Lenina 1");
        // The kept list is returned, so order 8 does not show up yet.
        assertEquals(1, ((List<?>) await(history.loadHistory())).size());
        history.setCachedItems(null);
        items = (List<OrdersHistoryItem>) await(history.loadHistory());
        // After a fresh load the newer order comes first, which puts order 7 at index 1.
        assertEquals(8, items.get(0).getOrderId());

        history.setSelectedItem(items.get(1));
        // Selecting order 7 loads its media URL into MediaProvider.
        assertEquals(Arrays.asList("http://media/7.jpg"), MediaProvider.getInstance().getMediaItems());
        await(history.clearMedia());
        assertTrue(MediaProvider.getInstance().getMediaItems().isEmpty());
    }
}
