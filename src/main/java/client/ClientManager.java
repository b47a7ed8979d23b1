package client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

/** The signed-in client and its token, kept in the app's preferences so that a sign-in lasts. */
public class ClientManager {

    private static final String PREFERENCES = "client";
    private static final String TOKEN = "token";
    private static final String CLIENT = "client";

    private static final ClientManager INSTANCE = new ClientManager();

    public static ClientManager getInstance() {
        return INSTANCE;
    }

    public boolean isAuthorized() {
        return getToken() != null;
    }

    public String getToken() {
        return preferences().getString(TOKEN, null);
    }

    /** The signed-in client, or null. */
    public ClientInfo getClientInfo() {
        String json = preferences().getString(CLIENT, null);
        return json == null ? null : ServerApi.GSON.fromJson(json, ClientInfo.class);
    }

    /** The clients the signed-in person pays as: the signed-in client, or none. */
    public List<ClientInfo> getClients() {
        ClientInfo client = getClientInfo();
        return client == null ? Collections.emptyList() : Collections.singletonList(client);
    }

    /** Loads the signed-in client's profile from the service, keeps it and answers getClients(). */
    public Single<List<ClientInfo>> loadClients() {
        return Single.fromCallable(() -> {
            setClient(ServerApi.get("/client", ClientInfo.class), getToken());
            return getClients();
        });
    }

    /** The signed-in client's bank cards, from the service. */
    public Single<List<CardForStorage>> loadCards() {
        return Single.fromCallable(() -> CardManager.loadCards(false, true));
    }

    /** The client with this id, or null. */
    public ClientInfo getClient(int clientId) {
        for (ClientInfo client : getClients()) {
            if (client.getId() == clientId) return client;
        }
        return null;
    }

    /** The client who pays through this payment gate owner id, or null. */
    public ClientInfo getClientByOwnerId(String ownerId) {
        for (ClientInfo client : getClients()) {
            if (ownerId != null && ownerId.equals(client.getPaymentGateOwnerId())) return client;
        }
        return null;
    }

    /** The signed-in client's id, -1 without one. */
    public int getCurrentClientId() {
        ClientInfo client = getClientInfo();
        return client == null ? -1 : client.getId();
    }

    /** Signs the client in with the token, or out with nulls. */
    public void setClient(ClientInfo client, String token) {
        preferences().edit().putString(TOKEN, token).putString(CLIENT, client == null ? null : ServerApi.GSON.toJson(client)).apply();
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
