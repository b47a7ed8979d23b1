package ru.zenrenix.taxophone.provider.road_events_provider.models;

/** An event on the road (an accident, road works ...) that clients marked on the map. */
public class RoadEvent {

    private long id;
    private String type;
    private double latitude;
    private double longitude;
    private String comment;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
