package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

/** An address of a created order, as the service reports it: {lat, lon, name}. */
public class AddressAfterCreating {

    private double lat;
    private double lon;
    private String name;

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public String getName() {
        return name;
    }

    /** Neither a point nor a name. */
    public boolean isEmptyAddress() {
        return lat == 0 && lon == 0 && (name == null || name.isEmpty());
    }
}
