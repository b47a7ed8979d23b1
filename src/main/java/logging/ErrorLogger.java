/*
 * Writes each handled error with its stack trace to Android's error log under one fixed tag,
 * through a single shared instance.
 */
package logging;

import android.util.Log;

/** Logs errors that the app handles. */
public class ErrorLogger {

    private static final ErrorLogger INSTANCE = new ErrorLogger();

    public static ErrorLogger getInstance() {
        return INSTANCE;
    }

    public void log(Throwable throwable) {
        Log.e("Taxophone", "handled error", throwable);
    }
}
