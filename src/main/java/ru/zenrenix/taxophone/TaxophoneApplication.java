package ru.zenrenix.taxophone;

import android.app.Application;

/** The app's Application: gives static access to the app's Context. */
public class TaxophoneApplication extends Application {

    private static TaxophoneApplication application;

    public static TaxophoneApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
