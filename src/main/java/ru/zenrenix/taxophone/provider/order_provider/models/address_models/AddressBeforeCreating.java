package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

/** An address of an order that is not created yet. */
public class AddressBeforeCreating {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
