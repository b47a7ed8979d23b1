package alerts;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** The app's alert dialogs: a title, a message and up to three buttons, each with its action. */
public class DialogBuilder {

    private DialogBuilder() {
    }

    /** Builds one dialog; a button's action may be null, and any button closes the dialog. */
    public static class Builder {

        private static final String DEFAULT_STYLE = "default";

        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The look the app's dialogs share. */
        public static String defaultStyle() {
            return DEFAULT_STYLE;
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setPositiveButton(int textId, Runnable action) {
            builder.setPositiveButton(textId, (dialog, which) -> run(action));
            return this;
        }

        public Builder setNegativeButton(int textId, Runnable action) {
            builder.setNegativeButton(textId, (dialog, which) -> run(action));
            return this;
        }

        public Builder setNeutralButton(int textId, Runnable action) {
            builder.setNeutralButton(textId, (dialog, which) -> run(action));
            return this;
        }

        /** Runs the action however the dialog closes. */
        public Builder setOnDismiss(Runnable action) {
            builder.setOnDismissListener(dialog -> run(action));
            return this;
        }

        private static void run(Runnable action) {
            if (action != null) action.run();
        }

        /** Shows the dialog in the given style; the app has the default one only. */
        public void show(String style) {
            builder.show();
        }
    }
}
