package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import com.tbruyelle.rxpermissions2.Permission;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The base of the screens that use the device's location: one fix, or every fix while the screen
 * follows the location, from the system's LocationManager, behind the runtime permission.
 */
public class LocationActivity extends MenuActivity {

    /** Gets the fixes of one location request. */
    public interface LocationListener {
        void onLocationReceived(Location location);
    }

    static final int LOCATION_PERMISSION_REQUEST = 301;
    static final int APP_PERMISSIONS_REQUEST = 302;

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /** What the app asks for at start: the location, and the storage that shared files use. */
    private static final String[] APP_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Requests that wait for the location permission. */
    private final List<LocationListener> pendingRequests = new ArrayList<>();
    private final List<android.location.LocationListener> runningRequests = new ArrayList<>();
    private boolean followLocation;
    private PublishSubject<Permission> permissionResults;

    @Override
    protected void onDestroy() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener request : runningRequests) {
            manager.removeUpdates(request);
        }
        runningRequests.clear();
        super.onDestroy();
    }

    /**
     * Hands the device's next location fix to the listener. Without the location permission the
     * request waits for it, and the permission is asked for when requestPermission is true;
     * otherwise the request is dropped.
     */
    public void requestLocation(LocationListener listener, boolean requestPermission) {
        if (hasLocationPermission()) {
            startLocationUpdates(listener);
        } else if (requestPermission) {
            pendingRequests.add(listener);
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST);
        }
    }

    /** While true, each request keeps getting fixes; set false, each one ends at its next fix. */
    public void setFollowLocation(boolean follow) {
        followLocation = follow;
    }

    /** The device has a last known location. */
    public boolean isLocationKnown() {
        if (!hasLocationPermission()) {
            return false;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            if (manager.getLastKnownLocation(provider) != null) {
                return true;
            }
        }
        return false;
    }

    /** Asks for the app's permissions; each one's result comes out of the returned stream. */
    public Observable<Permission> observePermissions() {
        if (permissionResults == null) {
            permissionResults = PublishSubject.create();
        }
        ActivityCompat.requestPermissions(this, APP_PERMISSIONS, APP_PERMISSIONS_REQUEST);
        return permissionResults;
    }

    /** A granted location permission starts the waiting requests; without any, they are dropped. */
    protected void onLocationPermissionResult(Permission permission) {
        if (permission.granted || !hasLocationPermission()) {
            List<LocationListener> requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            if (permission.granted) {
                for (LocationListener listener : requests) {
                    startLocationUpdates(listener);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            boolean granted = false;
            for (int result : grantResults) {
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            onLocationPermissionResult(new Permission(permissions.length > 0 ? permissions[0] : null, granted));
        } else if (requestCode == APP_PERMISSIONS_REQUEST && permissionResults != null) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                permissionResults.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
        }
    }

    private boolean hasLocationPermission() {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates(LocationListener listener) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener request = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!followLocation) {
                    manager.removeUpdates(this);
                    runningRequests.remove(this);
                }
                listener.onLocationReceived(location);
            }

            // The three below have no default body before API 29.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        runningRequests.add(request);
        for (String provider : manager.getProviders(true)) {
            // The passive provider only repeats the other providers' fixes.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, request, Looper.getMainLooper());
            }
        }
    }
}
