/*
 * Checks that NewsProvider notices unread news for the signed-in client and that reading is kept
 * per client. waitFor polls the given check, because news arrives in the background. release runs
 * before and after each test, since the provider is a singleton.
 */
package news;

import static org.junit.Assert.assertFalse;
import static server.SignedIn.waitFor;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

import ru.zenrenix.taxophone.provider.ServerApi;
import server.SignedIn;
import server.TaxiServer;

/** Unread news of the signed-in client, as the taxi service stand-in keeps it. */
@RunWith(RobolectricTestRunner.class)
public class NewsProviderTest {

    private TaxiServer server;
    private final NewsProvider news = NewsProvider.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SignedIn.startServer();
        news.release();
    }

    @After
    public void tearDown() {
        news.release();
        server.stop();
    }

    @Test
    public void newsStaysUnreadUntilEachClientReadsIt() throws Exception {
        SignedIn.signIn(server, "79001112233");
        long id = server.misc.addNews("Night rates", "From midnight");
        waitFor(news::hasUnreadNews);
        // hasNewsFor with a time one hour back is false, even though news is unread.
        assertFalse(news.hasNewsFor(new Date(System.currentTimeMillis() - 60 * 60 * 1000L)));

        // Marks news 1 and the added news read through the server API.
        for (long read : new long[]{1, id}) ServerApi.post("/news/read", Collections.singletonMap("id", read), JsonObject.class);
        waitFor(() -> !news.hasUnreadNews());

        SignedIn.signIn(server, "79004445566");
        // A second client still has the news unread, so reading by one client does not count for
        // another.
        waitFor(news::hasUnreadNews);
    }
}
