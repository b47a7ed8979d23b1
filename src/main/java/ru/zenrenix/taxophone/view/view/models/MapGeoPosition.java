package ru.zenrenix.taxophone.view.view.models;

/** A point on the map. */
public class MapGeoPosition {

    private final double latitude;
    private final double longitude;

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
