package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/** The card of a crew the client tapped on the map: which car it is and how to reach its driver. */
public class OrdersListener extends DialogFragment {

    /**
     * Told when the card closes. The order screen's acceleration hint answers through the same
     * interface, with the acceleration callbacks that only it implements.
     */
    public interface Callback {
        void onDialogDismissed();

        default void onAccelerationState() {}

        /** True when the error was handled. */
        default boolean onOrderError(Throwable throwable) {
            return false;
        }
    }

    private Callback callback;
    private CrewInfo crew;

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    public void setCrew(CrewInfo crew) {
        this.crew = crew;
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (crew != null) {
            builder.setTitle(getString(R.string.crew_dialog_title, crew.getId()));
            if (crew.getDriverPhone() != null) builder.setMessage(getString(R.string.crew_dialog_driver_phone, crew.getDriverPhone()));
        }
        return builder.setPositiveButton(R.string.dialog_close, null).create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) callback.onDialogDismissed();
    }
}
