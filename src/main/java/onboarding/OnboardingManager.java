package onboarding;

import android.content.Context;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** Whether the client has been through the onboarding screens (kept in the app's preferences). */
public class OnboardingManager {

    private static final OnboardingManager INSTANCE = new OnboardingManager();

    public static OnboardingManager getInstance() {
        return INSTANCE;
    }

    public boolean isShown() {
        return TaxophoneApplication.getApplication().getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("shown", false);
    }
}
