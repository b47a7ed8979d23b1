package codes;

import com.google.gson.JsonArray;

import g8.t_2;
import ru.zenrenix.taxophone.provider.ServerApi;

/** The client's promo codes on the taxi service. */
public class CodeProvider {

    private static final CodeProvider INSTANCE = new CodeProvider();

    public static CodeProvider getInstance() {
        return INSTANCE;
    }

    /** The promo codes that apply to the client's orders. */
    public t_2 loadPromoCodes(int clientId) {
        return t_2.n(() -> ServerApi.get("/promo/codes?client_id=" + clientId, JsonArray.class));
    }
}
