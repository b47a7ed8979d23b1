package helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import logging.ErrorLogger;

/** Opens web addresses in the device's browser. */
public class BrowserUtils {

    /** Opens the address (as a new task from a context that is no screen); without a browser the failure goes to the logger. */
    public static void openUrl(Context context, String url, ErrorLogger logger) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.log(e);
        }
    }

    /** Opens the address from the screen's context, or from the app's when the screen has none. */
    public static void open(Context context, String url, Context appContext) {
        openUrl(context != null ? context : appContext, url, ErrorLogger.getInstance());
    }
}
