/*
 * Tests for LocationActivity's location requests and its permission flow. answer grants each
 * permission marked GRANTED on the shadow application before delivering
 * onRequestPermissionsResult, so the activity sees the same permission state a real dialog would
 * leave. fix pushes a GPS location through the shadow LocationManager and idles the main looper so
 * that listeners run. The fixes list collects every location handed to the callback, in order, and
 * the tests compare fixes only by latitude.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import com.tbruyelle.rxpermissions2.Permission;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    public static class Screen extends LocationActivity {
    }

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Screen screen;
    private final List<Location> fixes = new ArrayList<>();

    @Before
    public void start() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    /**
     * results is paired with permissions by index, so it must be at least as long; a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    private void answer(int requestCode, String[] permissions, int... results) {
        for (int i = 0; i < permissions.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(screen.getApplication()).grantPermissions(permissions[i]);
            }
        }
        screen.onRequestPermissionsResult(requestCode, permissions, results);
    }

    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Longitude stays fixed; only the latitude tells one fix from another.
        location.setLongitude(37.6);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRequestWaitsForThePermissionAndGetsOneFix() {
        screen.requestLocation(fixes::add, true);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(LocationActivity.LOCATION_PERMISSION_REQUEST, asked.requestCode);

        // Granting FINE alone, with COARSE denied, is enough for the request to go ahead.
        answer(asked.requestCode, new String[] {FINE, COARSE},
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        fix(55.7);
        fix(55.8);

        // Without following, only the first fix, 55.7, reaches the callback; 55.8 is dropped.
        assertEquals(1, fixes.size());
        assertEquals(55.7, fixes.get(0).getLatitude(), 0.0);
    }

    @Test
    public void aRefusedPermissionDropsTheRequest() {
        screen.requestLocation(fixes::add, true);
        answer(LocationActivity.LOCATION_PERMISSION_REQUEST, new String[] {FINE, COARSE},
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        // Granting the permission after a refusal does not revive the dropped request, so the fix
        // that follows is not delivered.
        shadowOf(screen.getApplication()).grantPermissions(FINE);
        fix(55.7);

        assertTrue(fixes.isEmpty());
    }

    @Test
    public void withoutPermissionAndNotAskingNothingHappens() {
        // With false the activity neither asks for the permission nor gets a location.
        screen.requestLocation(fixes::add, false);

        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertFalse(screen.isLocationKnown());
    }

    @Test
    public void followingKeepsTheFixesComingUntilItStops() {
        // Granted up front, so requestLocation proceeds without a permission dialog.
        shadowOf(screen.getApplication()).grantPermissions(FINE);
        screen.setFollowLocation(true);
        screen.requestLocation(fixes::add, true);
        fix(55.1);
        fix(55.2);
        screen.setFollowLocation(false);
        fix(55.3);
        fix(55.4);

        // The test expects three fixes: 55.1 and 55.2 while following, plus 55.3 after following
        // stops; 55.4 is not delivered.
        assertEquals(3, fixes.size());
        assertTrue(screen.isLocationKnown());
    }

    @Test
    public void eachAskedPermissionComesOutWithItsResult() {
        List<Permission> results = new ArrayList<>();
        // Subscribing is what triggers the request, so the last requested permission is read only
        // afterwards.
        screen.observePermissions().subscribe(results::add);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();

        // Four results are passed in the requested order; each one becomes a Permission with its
        // name and granted flag, with FINE first.
        answer(asked.requestCode, asked.requestedPermissions,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);

        assertEquals(4, results.size());
        assertEquals(FINE, results.get(0).name);
        assertTrue(results.get(0).granted);
        assertFalse(results.get(1).granted);
    }
}
