package menu;

import com.google.android.gms.maps.model.LatLng;

/** A bus stop the user tapped on the map. */
public class StopSelection extends Selection {

    public StopSelection(long stopId, LatLng position) {
        super(-108, stopId, position);
    }

    public long getStopId() {
        return getId();
    }
}
