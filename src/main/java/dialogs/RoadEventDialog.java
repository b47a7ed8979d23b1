package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;

/** What a road event on the map is: its kind and the comment it was marked with. */
public class RoadEventDialog extends DialogFragment {

    private RoadEvent roadEvent;

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    /** Shows the dialog unless its activity is going away or has saved its state. */
    public void showDialog(FragmentManager manager, String tag, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing() || manager.isStateSaved()) return;
        show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = roadEvent == null ? null : TextUtils.isEmpty(roadEvent.getComment())
                ? roadEvent.getType() : roadEvent.getType() + "\n" + roadEvent.getComment();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_dialog_title)
                .setMessage(text)
                .setPositiveButton(R.string.dialog_close, null)
                .create();
    }
}
