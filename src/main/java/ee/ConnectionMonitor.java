/*
 * Tracks whether the device is online. A lazily made single instance seeds a BehaviorSubject with
 * the state at creation and feeds it from the default network callback. Callers can read the state
 * now, watch its changes, or get a Completable that fails when offline.
 */
package ee;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.io.IOException;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The device's connection to the internet, as Android's ConnectivityManager reports it. */
public class ConnectionMonitor {

    /** There is no connection. */
    public static class NoConnectionException extends IOException {
        NoConnectionException() {
            super("No internet connection");
        }
    }

    /**
     * Made on first getInstance, once the application context exists.
     */
    private static ConnectionMonitor instance;

    private final ConnectivityManager manager;
    private final BehaviorSubject<Boolean> states;

    private ConnectionMonitor() {
        manager = TaxophoneApplication.getApplication().getSystemService(ConnectivityManager.class);
        // isConnected reads the manager, so the manager must be assigned first. The subject is
        // seeded before the callback is registered, so every subscriber gets a value at once.
        states = BehaviorSubject.createDefault(isConnected());
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                states.onNext(true);
            }

            @Override
            public void onLost(Network network) {
                // Sent when the default network goes; a new default network sends true through
                // onAvailable.
                states.onNext(false);
            }
        });
    }

    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) instance = new ConnectionMonitor();
        return instance;
    }

    public boolean isConnected() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The connection state now, then each change. */
    public Observable<Boolean> observeConnection() {
        // Repeats are dropped: true, true, false gives true, false.
        return states.distinctUntilChanged();
    }

    /** Completes when connected, fails with NoConnectionException otherwise. */
    public Completable checkConnection() {
        return Completable.fromAction(() -> {
            // The check runs at each subscription, not when the Completable is built.
            if (!isConnected()) throw new NoConnectionException();
        });
    }
}
