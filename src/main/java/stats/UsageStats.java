package stats;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** How often the client chose a crew and finished an order, counted in the app's preferences. */
public class UsageStats {

    private static final UsageStats INSTANCE = new UsageStats();

    public static UsageStats getInstance() {
        return INSTANCE;
    }

    private static void count(String key) {
        SharedPreferences prefs = TaxophoneApplication.getApplication().getSharedPreferences("usage_stats", Context.MODE_PRIVATE);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public void onCrewSelected() {
        count("crews_selected");
    }

    public void onOrderFinished() {
        count("orders_finished");
    }
}
