package codes;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;

import java.util.Collections;

import io.reactivex.Single;
import promotion.PromotionManager;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;

/**
 * Promo and referral codes on the taxi service: checks a code (the service applies a valid one to
 * the client) and keeps the code it took last and whether a referral code was used.
 */
public class CodeProvider {

    private static final String APPLIED_CODE = "applied_code";
    private static final String REFERRAL_USED = "referral_used";

    private static final CodeProvider INSTANCE = new CodeProvider();

    private String enteredCode;
    private boolean codeEntering;

    public static CodeProvider getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("codes", Context.MODE_PRIVATE);
    }

    /** The code typed into the code field, or null. */
    public String getEnteredCode() {
        return enteredCode;
    }

    /** The code field has the focus. */
    public boolean isCodeEntering() {
        return codeEntering;
    }

    public String getAppliedCode() {
        return prefs().getString(APPLIED_CODE, null);
    }

    public boolean isReferralUsed() {
        return prefs().getBoolean(REFERRAL_USED, false);
    }

    /** Has the service check the code; a valid one is applied and kept, an unknown or used one fails. */
    public Single<CodeResponse> checkCode(String code) {
        return Single.fromCallable(() -> {
            try {
                CodeResponse response = ServerApi.post("/promo/check", Collections.singletonMap("code", code), CodeResponse.class);
                SharedPreferences.Editor editor = prefs().edit().putString(APPLIED_CODE, code);
                if (CodeResponse.REFERRAL.equals(response.getKind())) editor.putBoolean(REFERRAL_USED, true);
                editor.apply();
                return response;
            } finally {
                PromotionManager.getInstance().finishCodeCheck();
            }
        });
    }

    /** The promo codes that apply to the client's orders. */
    public Single loadPromoCodes(int clientId) {
        return Single.fromCallable(() -> ServerApi.get("/promo/codes?client_id=" + clientId, JsonArray.class));
    }
}
