package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

/** A city the service works in: its id on the service, the circle it covers and its time zone. */
public class CityInfo {

    /** The circle the city covers on the map: its centre and its radius in metres. */
    public static class Circle {

        private double latitude;
        private double longitude;
        private double radius;

        public Circle(double latitude, double longitude, double radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        /** A circle with a centre and a radius. */
        public boolean isValid() {
            return radius > 0 && (latitude != 0 || longitude != 0);
        }

        public boolean isDefined() {
            return isValid();
        }

        public boolean hasCenter() {
            return isValid();
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getCenterLatitude() {
            return latitude;
        }

        public double getCenterLongitude() {
            return longitude;
        }

        public double getRadius() {
            return radius;
        }
    }

    private String id;
    private String name;
    private long geoObjectId;
    private String timeZone;
    private Circle cityCircle;

    public CityInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getGeoObjectId() {
        return geoObjectId;
    }

    /** The city's time zone id, e.g. Asia/Omsk. */
    public String getTimeZone() {
        return timeZone;
    }

    public Circle getCityCircle() {
        return cityCircle;
    }

    /** One city is one id on the service. */
    @Override
    public boolean equals(Object other) {
        return other instanceof CityInfo && id != null && id.equals(((CityInfo) other).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
