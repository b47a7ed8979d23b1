package server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import city.CityManager;
import client.ClientManager;
import core.AppController;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider;
import ru.zenrenix.taxophone.provider.auth_provider.models.AuthResult;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/** For tests: the taxi service stand-in on a free port with the app pointed at it, clients signed in through the app's AuthProvider. */
public final class SignedIn {

    private SignedIn() {
    }

    public static TaxiServer startServer() throws IOException {
        TaxiServer server = new TaxiServer(0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.getApplication()).edit()
                .putString(ServerApi.SERVER_ADDRESS_SETTING, server.getAddress()).commit();
        return server;
    }

    /** Signs the client with this phone in; the app keeps it as the current client. */
    public static ClientInfo signIn(TaxiServer server, String phone) {
        AuthProvider auth = new AuthProvider();
        auth.sendCode(phone).blockingGet();
        AuthResult result = auth.checkCode(phone, server.clients.lastCode, "Ivan").blockingGet();
        ClientManager.getInstance().setClient(result.getClient(), result.getToken());
        return result.getClient();
    }

    /**
     * The app's singletons outlive a test class: no current order, no current orders of an earlier client (the main
     * screen then leaves the departure alone), no order being built and no city are left for the next screen.
     */
    public static void forgetOrdersAndCity() {
        AppController app = AppController.getInstance();
        app.setCurrentOrder(null);
        for (CreatedOrder order : new ArrayList<>(app.getRestoredOrders())) app.removeActiveOrder(order.getOrderId());
        app.clearUncreatedOrder();
        CityManager.getInstance().setCurrentCity(null);
    }

    /** The first item, or the error, of a Single / Observable / Flowable / Completable of the stand-ins. */
    public static Object await(Object source) throws Throwable {
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        Object error = new Object();
        if (source instanceof Single) ((Single<?>) source).subscribe(results::add, e -> results.add(new Object[]{error, e}));
        if (source instanceof Observable) ((Observable<?>) source).subscribe(results::add, e -> results.add(new Object[]{error, e}));
        if (source instanceof Flowable) ((Flowable<?>) source).subscribe(results::add, e -> results.add(new Object[]{error, e}));
        if (source instanceof Completable) ((Completable) source).subscribe(() -> results.add(true), e -> results.add(new Object[]{error, e}));
        Object result = results.poll(20, TimeUnit.SECONDS);
        if (result instanceof Object[] && ((Object[]) result)[0] == error) throw (Throwable) ((Object[]) result)[1];
        if (result == null) throw new AssertionError("no answer");
        return result;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper (what other threads post to it, its short delays) until the condition holds, ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
