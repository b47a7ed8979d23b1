package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;

/** Shows the map header's help: how to point at a place on the map. */
public final class DialogLauncher {

    private DialogLauncher() {
    }

    /** Shows the help under the tag, unless it is showing already. */
    public static void show(FragmentManager fragmentManager, String tag) {
        if (fragmentManager.findFragmentByTag(tag) == null) {
            new InfoDialog().show(fragmentManager, tag);
        }
    }

    public static class InfoDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.map_header_info)
                    .setMessage(R.string.map_header_info_msg)
                    .setPositiveButton(R.string.app_ok, null)
                    .create();
        }
    }
}
