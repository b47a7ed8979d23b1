package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import city.CityManager;
import geo.GeoUtils;
import routes.RoutesStore;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import ud.LocationSaver;

/**
 * The device's location through Android's LocationManager: the last fix, whether one is awaited,
 * and whether the map shows it (detected). Updates are listened to while tracking is on.
 */
public class LocationProvider implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static final LocationProvider INSTANCE = new LocationProvider();

    private volatile Location lastLocation;
    private volatile boolean waitingForLocation;
    private volatile boolean locationDetected;
    private volatile boolean mapIdle = true;
    private boolean listening;

    public static LocationProvider getInstance() {
        return INSTANCE;
    }

    private static LocationManager manager() {
        return (LocationManager) TaxophoneApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last fix: this provider's, else the system's last known one, else the one saved last time. */
    public Location getLastLocation() {
        Location location = lastLocation;
        if (location == null) {
            for (String provider : PROVIDERS) {
                try {
                    Location known = manager().getLastKnownLocation(provider);
                    if (known != null && (location == null || known.getTime() > location.getTime())) {
                        location = known;
                    }
                } catch (SecurityException | IllegalArgumentException noAccess) {
                    // No permission or no such provider: no fix from it.
                }
            }
        }
        return location != null ? location : LocationSaver.instance().getSavedLocation();
    }

    /** The last fix as a map point, or null. */
    public MapGeoPosition getLastPosition() {
        Location location = getLastLocation();
        return location != null ? new MapGeoPosition(location) : null;
    }

    /** Some location provider of the device is on. */
    public boolean isLocationEnabled() {
        for (String provider : PROVIDERS) {
            try {
                if (manager().isProviderEnabled(provider)) return true;
            } catch (IllegalArgumentException noSuchProvider) {
                // not on this device
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return isLocationEnabled();
    }

    /** Location is on and there is a fix. */
    public boolean isLocationAvailable() {
        return isLocationEnabled() && getLastLocation() != null;
    }

    /** Starts or stops listening to the device's location updates. */
    public synchronized void setTrackingEnabled(boolean tracking) {
        if (tracking && !listening) {
            for (String provider : PROVIDERS) {
                try {
                    manager().requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                    listening = true;
                } catch (SecurityException | IllegalArgumentException noAccess) {
                    // No permission or no such provider: this one stays silent.
                }
            }
        } else if (!tracking && listening) {
            manager().removeUpdates(this);
            listening = false;
        }
    }

    public void setTracking(boolean tracking) {
        setTrackingEnabled(tracking);
    }

    public void setPendingMove(boolean tracking) {
        setTrackingEnabled(tracking);
    }

    public void stopUpdates() {
        setTrackingEnabled(false);
    }

    /** Asks for a new fix: until it comes, a location is awaited and not detected. */
    public void resetPosition() {
        waitingForLocation = true;
        locationDetected = false;
        setTrackingEnabled(true);
    }

    public void resetPositionRequest() {
        resetPosition();
    }

    public boolean isWaitingForLocation() {
        return waitingForLocation;
    }

    public void setLocationDetermined(boolean detected) {
        locationDetected = detected;
    }

    public void setLocationDetected(boolean detected) {
        setLocationDetermined(detected);
    }

    public boolean isLocationDetected() {
        return locationDetected;
    }

    /** While the map is moved by hand, a new fix is not shown on it, so it is not detected. */
    public void setMapIdle(boolean idle) {
        mapIdle = idle;
    }

    /** Stops listening and forgets the request. */
    public void release() {
        stopUpdates();
        waitingForLocation = false;
    }

    /** Without a usable fix the map starts at the current city's centre, when it has one. */
    public boolean shouldUseCityCenter() {
        CityInfo city = CityManager.getInstance().getCurrentCity();
        return !isLocationAvailable() && city != null && city.getCityCircle() != null && city.getCityCircle().isValid();
    }

    /** The city whose circle holds the address; with orNearest, the nearest city when none holds it. */
    public CityInfo findCity(AddressBeforeCreating address, boolean orNearest) {
        Location point = new Location("address");
        point.setLatitude(address.getLatitude());
        point.setLongitude(address.getLongitude());
        CityInfo nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (CityInfo city : CityManager.getInstance().getCities(false)) {
            if (GeoUtils.isInsideCity(point, city, true)) {
                return city;
            }
            CityInfo.Circle circle = city.getCityCircle();
            if (circle != null && circle.isValid()) {
                double distance = GeoUtils.distance(point.getLatitude(), point.getLongitude(), circle.getLatitude(), circle.getLongitude());
                if (distance < nearestDistance) {
                    nearest = city;
                    nearestDistance = distance;
                }
            }
        }
        return orNearest ? nearest : null;
    }

    /** The route transport route chosen on the map, or null. */
    public Route getSelectedRoute() {
        return RoutesStore.getInstance().getSelectedRoute();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        waitingForLocation = false;
        if (mapIdle) {
            locationDetected = true;
        }
        LocationSaver.instance().save(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** The device's location updates are listened to. */
    public synchronized boolean isTrackingEnabled() {
        return listening;
    }
}
