package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import logging.ErrorLogger;
import roadevents.RoadEventsManager;
import roadevents.RoadEventsStore;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Marks a road event where the user long-pressed the map: the client picks the kind of event, the
 * taxi service gets it, and the screen is asked to redraw its map with the new mark.
 */
public class CrewTypesListener extends DialogFragment {

    /** Told when a mark was made. */
    public interface Callback {
        default void onMapRefreshRequested() {}
    }

    private Callback callback;
    private MapGeoPosition position;

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    /** Where the event is. */
    public void setPosition(MapGeoPosition position) {
        this.position = position;
    }

    /** Shows the dialog unless its activity is going away or has saved its state. */
    public void showDialog(FragmentManager manager, String tag, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing() || manager.isStateSaved()) return;
        show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> types = RoadEventsManager.getInstance().getEventTypes();
        Context context = requireContext().getApplicationContext();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_creation_title)
                .setItems(types.toArray(new String[0]), (dialog, which) -> mark(context, types.get(which)))
                .setNegativeButton(R.string.dialog_close, null)
                .create();
    }

    private void mark(Context context, String type) {
        Callback callback = this.callback;
        RoadEventsStore.getInstance().addRoadEvent(type, position.getLatitude(), position.getLongitude())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (callback != null) callback.onMapRefreshRequested();
                }, error -> {
                    ErrorLogger.getInstance().log(error);
                    Toast.makeText(context, R.string.road_event_creation_error, Toast.LENGTH_SHORT).show();
                });
    }
}
