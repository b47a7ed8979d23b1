package referral;

import android.content.Context;
import android.content.SharedPreferences;

import codes.CodeProvider;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** A referral code the app keeps until it is applied to the client on the taxi service. */
public class ReferralManager {

    private static final String REF_CODE = "ref_code";

    private static final ReferralManager INSTANCE = new ReferralManager();

    public static ReferralManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.getApplication().getSharedPreferences("referral", Context.MODE_PRIVATE);
    }

    public String getStoredRefCode() {
        return prefs().getString(REF_CODE, null);
    }

    /** Has the service apply the stored code; it is dropped once the service took it. */
    public void applyRefCode() {
        String code = getStoredRefCode();
        if (code == null) return;
        CodeProvider.getInstance().checkCode(code).subscribeOn(Schedulers.io())
                .subscribe(response -> prefs().edit().remove(REF_CODE).apply(), ErrorLogger.getInstance()::log);
    }
}
