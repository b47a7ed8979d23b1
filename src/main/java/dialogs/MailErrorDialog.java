package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;

/**
 * The answer to a top-up invoice request: the invoice went to the client's e-mail, the client has
 * no e-mail yet (the profile is where to add one), or the request failed (it can be sent again).
 */
public class MailErrorDialog extends DialogFragment {

    /** Which answer the dialog gives. */
    public enum ErrorType { REQUEST_SUCCESS, NO_MAIL_ERROR, REQUEST_ERROR }

    /** Told the client's choice. */
    public interface Callback {
        /** retry: send the request again; openProfile: open the profile; neither: back to the payment options. */
        void onPaymentFlowResult(boolean retry, boolean openProfile);
    }

    private static final String TYPE = "type";
    private Callback callback;

    public MailErrorDialog() {
    }

    public MailErrorDialog(ErrorType type) {
        Bundle arguments = new Bundle();
        arguments.putString(TYPE, type.name());
        setArguments(arguments);
    }

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    /** Shows the dialog unless its activity is going away or has saved its state. */
    public void showDialog(FragmentManager manager, String tag, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing() || manager.isStateSaved()) return;
        show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ErrorType type = ErrorType.valueOf(requireArguments().getString(TYPE));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        switch (type) {
            case REQUEST_SUCCESS:
                builder.setMessage(R.string.mail_error_dialog_success);
                break;
            case NO_MAIL_ERROR:
                builder.setMessage(R.string.mail_error_dialog_no_mail)
                        .setPositiveButton(R.string.mail_error_dialog_profile, (dialog, which) -> answer(false, true));
                break;
            default:
                builder.setMessage(R.string.mail_error_dialog_request_error)
                        .setPositiveButton(R.string.mail_error_dialog_retry, (dialog, which) -> answer(true, false));
                break;
        }
        return builder.setNegativeButton(R.string.dialog_close, (dialog, which) -> answer(false, false)).create();
    }

    private void answer(boolean retry, boolean openProfile) {
        if (callback != null) callback.onPaymentFlowResult(retry, openProfile);
    }
}
