package analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import screens.Screens;

/**
 * The app's analytics: events wait in a list and go to the log when flushed (every
 * {@link #FLUSH_AT} events at the latest); there is no outside analytics service. Each event
 * carries the source of the code the client came with (a referral or a promo code), until cleared.
 */
public class AnalyticsManager {

    static final String TAG = "Analytics";
    static final int FLUSH_AT = 20;

    private static final AnalyticsManager INSTANCE = new AnalyticsManager();

    private final List<String> pending = new ArrayList<>();
    private String codeSource;

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        for (String key : params.keySet()) event.append(' ').append(key).append('=').append(params.get(key));
        if (codeSource != null) event.append(" code_source=").append(codeSource);
        pending.add(event.toString());
        if (pending.size() >= FLUSH_AT) flush();
    }

    public void logScreen(Activity activity, Screens screen, Class<?> screenClass, Bundle params) {
        params.putString("screen_class", screenClass.getSimpleName());
        logEvent("screen_" + screen.name().toLowerCase(), params);
    }

    /** Hands the waiting events on to the log. */
    public synchronized void flush() {
        for (String event : pending) Log.i(TAG, event);
        pending.clear();
    }

    public synchronized void trackReferralCode() {
        codeSource = "referral";
    }

    public synchronized void trackPromoCode() {
        codeSource = "promo";
    }

    public synchronized void clearReferralData() {
        codeSource = null;
    }

    public void logDepartureOpened() {
        logEvent("on_departure_open", new Bundle());
    }

    public void logStopOpened() {
        logEvent("on_stop_open", new Bundle());
    }

    public void logArrivalOpened() {
        logEvent("on_arrival_open", new Bundle());
    }

    public void logPaymentOptionsShown() {
        logEvent("on_payment_options_open", new Bundle());
    }

    public void logOrderCompleted() {
        logEvent("on_order_completed", new Bundle());
    }

    public void logOrderClosed() {
        logEvent("on_order_closed", new Bundle());
    }

    public void logPaymentSuccess() {
        logEvent("on_payment_success", new Bundle());
    }

    public void logRateAction(String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        logEvent("on_rate_action", params);
    }

    public void logSharingShown() {
        logEvent("on_sharing_open", new Bundle());
    }
}
