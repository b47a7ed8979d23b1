/*
 * Holds one mutable latitude and longitude pair, built from raw numbers, an Android Location or an
 * AddressBeforeCreating, where the point (0, 0) means no point is set.
 */
package ru.zenrenix.taxophone.view.view.models;

import android.location.Location;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/** A point on the map. */
public class MapGeoPosition {

    private double latitude;
    private double longitude;

    /**
     * Both coordinates stay 0, so withCoordinates returns false until a setter changes one.
     */
    public MapGeoPosition() {
    }

    public MapGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MapGeoPosition(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public MapGeoPosition(AddressBeforeCreating address) {
        this(address.getLatitude(), address.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The point is set (0, 0 stands for none). */
    public boolean withCoordinates() {
        // Only both being zero counts as unset; for example, (0, 37.6) still counts as set.
        return latitude != 0 || longitude != 0;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
