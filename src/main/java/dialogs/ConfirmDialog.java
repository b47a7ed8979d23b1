package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;

/** Tells the client that the order's cost changed, and asks whether to order at the new one. */
public class ConfirmDialog extends DialogFragment {

    /** Told whether the client takes the new cost. */
    public interface Listener {
        void onDecline();

        void onAccept();
    }

    private final double cost;
    private final Listener listener;

    public ConfirmDialog(double cost, Listener listener) {
        this.cost = cost;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cost_changed_title)
                .setMessage(getString(R.string.cost_changed_msg, PaymentManager.getInstance().formatPrice(cost)))
                .setPositiveButton(R.string.cost_changed_accept, (dialog, which) -> listener.onAccept())
                .setNegativeButton(R.string.cost_changed_decline, (dialog, which) -> listener.onDecline())
                .create();
    }
}
