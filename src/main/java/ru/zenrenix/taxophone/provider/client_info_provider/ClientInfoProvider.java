package ru.zenrenix.taxophone.provider.client_info_provider;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/** The signed-in client's profile on the service. */
public class ClientInfoProvider {

    public Single<ClientInfo> loadClient() {
        return Single.fromCallable(() -> ServerApi.get("/client", ClientInfo.class));
    }

    /** Saves the profile; a new mail is confirmed by a link the service sends to it. */
    public Single<ClientInfo> updateClient(String name, String mail, String birthday) {
        Map<String, String> body = new HashMap<>();
        body.put("name", name);
        body.put("mail", mail);
        body.put("birthday", birthday);
        return Single.fromCallable(() -> ServerApi.post("/client", body, ClientInfo.class));
    }
}
