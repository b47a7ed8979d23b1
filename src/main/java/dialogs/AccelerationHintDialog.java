/*
 * Shows the price raise, formatted by PaymentManager, and asks whether to accept it. Either button
 * first records an AccelerationState in AccelerationHelper and then tells the listener. The raise
 * comes in through the constructor, and the listener is set before the dialog shows.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.payment.PaymentManager;
import controllers.AccelerationHelper;
import ru.zenrenix.taxophone.R;

/**
 * Offers to raise the order's price to find a crew faster. The answer is kept in
 * {@link AccelerationHelper} and the listener is told.
 */
public class AccelerationHintDialog extends DialogFragment {

    /** What the hint offers. */
    public static class Params {
        /** The raise of the price. */
        public final double value;

        public Params(double value) {
            this.value = value;
        }
    }

    private final Params params;
    private OrdersListener.Callback listener;

    public AccelerationHintDialog(Params params) {
        this.params = params;
    }

    public void setListener(OrdersListener.Callback listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog under the tag in the given manager.
     */
    public void display(FragmentManager fragmentManager, String tag) {
        show(fragmentManager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Closing by back or by a touch outside presses neither button, so no state is recorded
        // and the listener is not told.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.acceleration_hint_title)
                .setMessage(getString(R.string.acceleration_hint_msg, PaymentManager.getInstance().formatPrice(params.value)))
                .setPositiveButton(R.string.acceleration_hint_accept,
                        (dialog, which) -> answer(AccelerationHelper.AccelerationState.ACCELERATION_USED))
                .setNegativeButton(R.string.acceleration_hint_decline,
                        (dialog, which) -> answer(AccelerationHelper.AccelerationState.ACCELERATION_NOT_USED))
                .create();
    }

    /**
     * The state is stored before the listener runs, so onAccelerationState can read it from
     * AccelerationHelper. Without a listener, only the state is stored.
     */
    private void answer(AccelerationHelper.AccelerationState state) {
        AccelerationHelper.setState(state);
        if (listener != null) listener.onAccelerationState();
    }
}
