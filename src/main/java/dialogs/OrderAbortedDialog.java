/*
 * Shows why the order was aborted, using the reason set before the dialog shows. The close
 * listener is tied to the OK button only, so closing by back or by a touch outside never runs it.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Tells the client that the taxi service aborted the order, and why; closing it runs the close listener. */
public class OrderAbortedDialog extends DialogFragment {

    /**
     * Read only when the dialog is built, so it must be set before show.
     */
    private String reason;
    private Runnable onCloseListener;

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setOnCloseListener(Runnable onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null or empty reason falls back to the general aborted message.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_aborted_title)
                .setMessage(TextUtils.isEmpty(reason) ? getString(R.string.order_aborted_msg) : reason)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (onCloseListener != null) onCloseListener.run();
                })
                .create();
    }
}
