/*
 * Shows the cancel message with an OK button that has no action of its own. The callback runs from
 * onDismiss, so it runs however the dialog closes: OK, back, or a touch outside.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Tells the client that the order is cancelled; the callback runs when the dialog closes. */
public class CancelOrderDialog extends DialogFragment {

    private Runnable callback;

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.cancel_dialog_msg)
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Without a callback, closing does nothing more.
        if (callback != null) callback.run();
    }
}
