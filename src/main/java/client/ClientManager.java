package client;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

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

    /** Signs the client in with the token, or out with nulls. */
    public void setClient(ClientInfo client, String token) {
        preferences().edit().putString(TOKEN, token).putString(CLIENT, client == null ? null : ServerApi.GSON.toJson(client)).apply();
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
