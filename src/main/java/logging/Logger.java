/*
 * Writes debug and info lines to Android's log, each tagged with the given class's simple name,
 * and hands errors to ErrorLogger's shared instance.
 */
package logging;

import android.util.Log;

/** The app's diagnostic log; errors go on to ErrorLogger. */
public class Logger {

    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void logMethod(Class<?> owner, String method) {
        Log.d(owner.getSimpleName(), method);
    }

    public void logInfo(Class<?> owner, String tag, String message) {
        // The tag argument becomes a prefix of the message, so tag "load" and message "ok" give
        // "load: ok".
        Log.i(owner.getSimpleName(), tag + ": " + message);
    }

    public void debug(Class<?> owner, String message) {
        Log.d(owner.getSimpleName(), message);
    }

    public void error(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }
}
