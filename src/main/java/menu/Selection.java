package menu;

import com.google.android.gms.maps.model.LatLng;

/**
 * A marker the user tapped on the map. Its marker id tells what it marks: a crew (the crew's id,
 * above 0), the departure (-100), the arrival (-101), a stop on the way (-103), a road event (-105)
 * or a bus stop (-108); its id is the crew's, the event's or the stop's.
 */
public class Selection {

    private final Integer markerId;
    private final long id;
    private final LatLng position;

    public Selection(Integer markerId, long id, LatLng position) {
        this.markerId = markerId;
        this.id = id;
        this.position = position;
    }

    public Integer getMarkerId() {
        return markerId;
    }

    public long getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }
}
