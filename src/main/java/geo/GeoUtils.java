package geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/** Rules about points on the map. */
public final class GeoUtils {

    /** Two coordinates closer than this (the sixth decimal, about 10 cm) are one. */
    private static final double PRECISION = 1e-6;
    private static final double EARTH_RADIUS_METRES = 6371000;

    private GeoUtils() {
    }

    public static boolean isSamePosition(LatLng first, LatLng second) {
        if (first == null || second == null) {
            return first == second;
        }
        return isSamePoint(first.latitude, first.longitude, second.latitude, second.longitude);
    }

    public static boolean isSamePoint(double latitude1, double longitude1, double latitude2, double longitude2) {
        return Math.abs(latitude1 - latitude2) < PRECISION && Math.abs(longitude1 - longitude2) < PRECISION;
    }

    /**
     * The location lies in the city's circle; with withBorder, a point on the circle counts as inside.
     * A city without a valid circle holds no point.
     */
    public static boolean isInsideCity(Location location, CityInfo city, boolean withBorder) {
        if (location == null || city == null || city.getCityCircle() == null || !city.getCityCircle().isValid()) {
            return false;
        }
        CityInfo.Circle circle = city.getCityCircle();
        double distance = distance(location.getLatitude(), location.getLongitude(), circle.getLatitude(), circle.getLongitude());
        return withBorder ? distance <= circle.getRadius() : distance < circle.getRadius();
    }

    /** The distance in metres between two points (haversine). */
    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }
}
