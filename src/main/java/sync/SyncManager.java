package sync;

import client.ClientManager;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;

/** Brings the client's profile (balance, bonuses) up to date with the service after an order changed. */
public class SyncManager {

    private static final SyncManager INSTANCE = new SyncManager();

    private volatile boolean syncing;

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /** Starts a sync unless one runs. */
    public synchronized void requestSync() {
        if (syncing) return;
        syncing = true;
        ClientManager.getInstance().loadClients().subscribeOn(Schedulers.io()).subscribe(clients -> syncing = false, error -> {
            syncing = false;
            ErrorLogger.getInstance().log(error);
        });
    }
}
