package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.DisplayableView;

/**
 * The map header shown while the map is looked at from the chat: a title, the point under the
 * map's centre, a button to find one's own place (or the driver, in the driver's mode), an info
 * button, and a finish button that closes the header once a point is there.
 */
public class ClickListenerHost extends DisplayableView {

    public enum WorkMode {
        CHAT, DRIVER_LOCATION
    }

    /** Told what the client pressed on the header. */
    public interface Listener {
        void closeMyLocation();

        void onLocateRequested();

        void showInfoDialog();
    }

    private final TextView titleView;
    private final TextView locationView;
    private final Button locateButton;
    private final Button finishButton;
    private Listener listener;
    private WorkMode workMode = WorkMode.CHAT;
    private Location location;
    private boolean locationMode = true;

    public ClickListenerHost(Context context) {
        super(context, null);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        Button backButton = new Button(context);
        backButton.setText(R.string.map_header_back);
        backButton.setOnClickListener(tapped -> notifyClose());
        Button infoButton = new Button(context);
        infoButton.setText(R.string.map_header_info);
        infoButton.setOnClickListener(tapped -> {
            if (listener != null) listener.showInfoDialog();
        });
        locationView = new TextView(context);
        locateButton = new Button(context);
        locateButton.setOnClickListener(tapped -> locate());
        finishButton = new Button(context);
        finishButton.setText(R.string.map_header_finish);
        finishButton.setOnClickListener(tapped -> notifyClose());
        column.addView(backButton);
        column.addView(titleView);
        column.addView(infoButton);
        column.addView(locationView);
        column.addView(locateButton);
        column.addView(finishButton);
        addView(column);
        setFinishButtonEnabled(false);
        refresh();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTopBarTitle(int titleId) {
        titleView.setText(titleId);
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /** The point under the map's centre; it ends a search for the client's place. */
    public void setLocation(Location location) {
        this.location = location;
        locationMode = true;
        refresh();
    }

    /** On, the header shows the map's point; off, it waits for the client's own place. */
    public void setLocationMode(boolean locationMode) {
        this.locationMode = locationMode;
        refresh();
    }

    public void setFinishButtonEnabled(boolean enabled) {
        finishButton.setEnabled(enabled);
    }

    /** Shows the mode, the point and whether the client's place is being looked for. */
    public void refresh() {
        locateButton.setText(workMode == WorkMode.DRIVER_LOCATION ? R.string.map_header_locate_driver : R.string.map_header_locate_me);
        if (!locationMode) {
            locationView.setText(R.string.map_header_locating);
        } else if (location == null) {
            locationView.setText(R.string.map_header_no_point);
        } else {
            locationView.setText(String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude()));
        }
    }

    private void locate() {
        if (listener != null) listener.onLocateRequested();
    }

    private void notifyClose() {
        if (listener != null) listener.closeMyLocation();
    }
}
