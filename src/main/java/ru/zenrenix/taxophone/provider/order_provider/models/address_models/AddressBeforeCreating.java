package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

/** An address of an order that is being built: a point and its name, sent as {lat, lon, name}. */
public class AddressBeforeCreating {

    private double lat;
    private double lon;
    private String name;

    public AddressBeforeCreating() {
    }

    public AddressBeforeCreating(double latitude, double longitude, String name) {
        this.lat = latitude;
        this.lon = longitude;
        this.name = name;
    }

    public AddressBeforeCreating(AddressBeforeCreating address) {
        this(address.lat, address.lon, address.name);
    }

    public AddressBeforeCreating(AddressAfterCreating address) {
        this(address.getLatitude(), address.getLongitude(), address.getName());
    }

    public AddressBeforeCreating(HistoryAddress address) {
        this(address.getLatitude(), address.getLongitude(), address.getName());
    }

    public double getLatitude() {
        return lat;
    }

    public void setLatitude(double latitude) {
        lat = latitude;
    }

    public double getLongitude() {
        return lon;
    }

    public void setLongitude(double longitude) {
        lon = longitude;
    }

    public String getName() {
        return name;
    }

    /** The point is set (0, 0 stands for none). */
    public boolean withCoordinates() {
        return lat != 0 || lon != 0;
    }

    /** Neither a point nor a name. */
    public boolean isEmptyAddress() {
        return !withCoordinates() && (name == null || name.isEmpty());
    }
}
