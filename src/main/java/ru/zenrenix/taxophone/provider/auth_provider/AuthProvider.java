package ru.zenrenix.taxophone.provider.auth_provider;

import com.google.gson.JsonObject;

import java.util.Map;

import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthApiErrors;
import ru.zenrenix.taxophone.provider.auth_provider.models.AuthResult;
import ru.zenrenix.taxophone.provider.auth_provider.models.PhoneMask;

/** The service's sign-in by a code sent to the phone. Phones go as their 11 digits. */
public class AuthProvider {

    public Single<PhoneMask> getPhoneMask() {
        return Single.fromCallable(() -> ServerApi.get("/auth/phone_mask", PhoneMask.class));
    }

    /** Has the service send a code to the phone; gives the seconds until another may be asked for. */
    public Single<Integer> sendCode(String phone) {
        return Single.fromCallable(() -> ServerApi.post("/auth/code", Map.of("phone", phone), JsonObject.class)
                .get("next_request_seconds").getAsInt());
    }

    /** Signs in with the code; a code the service refuses gives AuthApiErrors.AuthException. */
    public Single<AuthResult> checkCode(String phone, String code, String name) {
        return Single.fromCallable(() -> {
            try {
                return ServerApi.post("/auth/check", Map.of("phone", phone, "code", code, "name", name), AuthResult.class);
            } catch (ServerApi.ApiException e) {
                if (e.status == ServerApi.ApiException.FORBIDDEN) throw new AuthApiErrors.AuthException(e.getMessage());
                throw e;
            }
        });
    }
}
