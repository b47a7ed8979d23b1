/*
 * Exercises CityManager, CrewTypesProvider, LocationProvider and SavedAddressesProvider against a
 * local TaxiServer. It also runs the pure GeoUtils checks on city borders and matching positions.
 * The managers are singletons, so setUp clears the current city and the crew types, and stops crew
 * type updates before each test. Asynchronous loads are awaited with waitFor.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.waitFor;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import client.ClientManager;
import crews.CrewTypesProvider;
import geo.GeoUtils;
import location.LocationProvider;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider;
import ru.zenrenix.taxophone.provider.auth_provider.models.AuthResult;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.SignedIn;
import server.TaxiServer;

/** Cities, crew types and saved addresses against the taxi service stand-in, and the map rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class GeographyTest {

    private TaxiServer server;
    private final CityManager cities = CityManager.getInstance();
    private final CrewTypesProvider crewTypes = CrewTypesProvider.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SignedIn.startServer();
        // Grants fine location to the test app, so code that checks this permission can read the
        // last known fix set in the first test.
        shadowOf(TaxophoneApplication.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        cities.setCurrentCity(null);
        crewTypes.stopUpdates();
        // Starts each test with no crew types, so a waitFor on getCrewTypes sees only the list
        // loaded in that test.
        crewTypes.clear();
    }

    @After
    public void tearDown() {
        // Stops any crew type updates a test started before the server goes away.
        crewTypes.stopUpdates();
        server.stop();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private CityInfo city(String id) {
        // getCities(false) returns the loaded cities. An unknown id fails the test with that id in
        // the message.
        for (CityInfo city : cities.getCities(false)) {
            if (city.getId().equals(id)) return city;
        }
        throw new AssertionError("no city " + id);
    }

    @Test
    public void startsInTheCityAtTheLocationAndFindsTheCityOfAnAddress() throws Exception {
        LocationManager manager = (LocationManager) TaxophoneApplication.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at 55.03, 82.92 leads initialize to choose novosibirsk and its group
        // nsk-group, as the assertions show.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(55.03, 82.92));

        cities.initialize();

        waitFor(() -> cities.getCurrentCity() != null);
        assertEquals("novosibirsk", cities.getCurrentCityId());
        assertEquals("nsk-group", cities.getVtmInfo().getId());
        AddressBeforeCreating address = new AddressBeforeCreating(54.98, 73.37, null);
        assertEquals("omsk", LocationProvider.getInstance().findCity(address, false).getId());
        address.setLatitude(56.5);
        address.setLongitude(74.3);
        // 56.5, 74.3 lies in no city when the flag is false. With the flag true the same point
        // resolves to tara.
        assertNull(LocationProvider.getInstance().findCity(address, false));
        assertEquals("tara", LocationProvider.getInstance().findCity(address, true).getId());
    }

    @Test
    public void aCityChangeLoadsItsCrewTypesAndTheChoiceResetsToTheDefault() throws Exception {
        cities.initialize();
        // Waits until the groups have loaded, so city("omsk") can find the city.
        waitFor(() -> !cities.getVtmList().isEmpty());

        cities.setCurrentCity(city("omsk"));
        waitFor(() -> crewTypes.getCrewTypes() != null);
        assertTrue(crewTypes.isSpecTransportEnabled());
        // Omsk loads with spec transport enabled and the type with id 1 selected by default.
        assertEquals(1, (int) crewTypes.getSelectedCrewType().getCrewTypeId());
        crewTypes.setSelectedCrewType(crewTypes.getCrewType(2));
        crewTypes.setPendingReset(true);

        // Stopping and clearing before the switch makes the next waitFor wait for tara's list, not
        // see omsk's.
        crewTypes.stopUpdates();
        crewTypes.clear();
        cities.setCurrentCity(city("tara"));
        waitFor(() -> crewTypes.getCrewTypes() != null);
        assertFalse(crewTypes.isSpecTransportEnabled());
        assertNull(crewTypes.getCrewType(4));
        // Tara belongs to omsk-group, and its types lack id 4 and spec transport.
        assertEquals("omsk-group", cities.getVtmInfo().getId());

        crewTypes.setSelectedCrewType(crewTypes.getCrewType(2));
        // Consumes the pending reset set under omsk by clearing the flag and resetting the
        // selection. This turns the chosen type 2 back into type 1.
        if (crewTypes.hasPendingReset()) {
            crewTypes.setPendingReset(false);
            crewTypes.resetSelection();
        }
        assertEquals(1, (int) crewTypes.getSelectedCrewType().getCrewTypeId());
        assertFalse(crewTypes.hasPendingReset());
    }

    @Test
    public void savedAddressesAreKeptForTheClientAndListedByCity() throws Exception {
        AuthProvider auth = new AuthProvider();
        auth.sendCode("79001234567").blockingGet();
        // Signs in with the code the server last sent for this phone.
        AuthResult signedIn = auth.checkCode("79001234567", server.clients.lastCode, "Ivan").blockingGet();
        ClientManager.getInstance().setClient(signedIn.getClient(), signedIn.getToken());
        ServerApi.post("/addresses/saved", Map.of("name", "Home", "latitude", 54.98, "longitude", 73.37), Map.class);
        ServerApi.post("/addresses/saved", Map.of("name", "Work", "latitude", 55.03, "longitude", 82.92), Map.class);
        // The Work address is posted twice with the same name and point. The list below holds 2
        // entries, so the duplicate is kept once.
        ServerApi.post("/addresses/saved", Map.of("name", "Work", "latitude", 55.03, "longitude", 82.92), Map.class);
        cities.initialize();
        waitFor(() -> !cities.getVtmList().isEmpty());

        List<HistoryAddress> saved = SavedAddressesProvider.getInstance().getSavedAddresses().blockingGet();

        assertEquals(2, saved.size());
        // Only Home, at 54.98, 73.37, the same point that resolved to omsk above, falls in omsk.
        List<HistoryAddress> inOmsk = SavedAddressesProvider.getInstance().filterByCity(saved, city("omsk"));
        assertEquals(1, inOmsk.size());
        assertEquals("Home", inOmsk.get(0).getName());
        Collections.sort(saved, new HistoryAddress.AddressComparator());
        // The comparator puts Work before Home.
        assertEquals("Work", saved.get(0).getName());
    }

    @Test
    public void aPointIsInsideACityUpToItsBorderAndPositionsMatchToTheSixthDecimal() {
        CityInfo omsk = ServerApi.GSON.fromJson("{\"id\": \"omsk\", \"city_circle\": {\"latitude\": 54.0, \"longitude\": 73.0, \"radius\": 1000}}", CityInfo.class);
        // One degree of latitude is about 111194.93 m on a 6371 km sphere, so 1000 m is about
        // 0.008993 degrees and the border lies near 54.008993.
        double border = 54.0 + 1000 / 111194.93;

        // 1e-7 degrees, about 1 cm, inside the border counts as inside.
        assertTrue(GeoUtils.isInsideCity(location(border - 1e-7, 73.0), omsk, false));
        assertFalse(GeoUtils.isInsideCity(location(border + 1e-6, 73.0), omsk, true));
        // A city built with no circle holds no point.
        assertFalse(GeoUtils.isInsideCity(location(54.0, 73.0), new CityInfo("tara", "Tara"), true));
        // Positions that differ only in the seventh decimal match, while a difference of 2e-6 does
        // not.
        assertTrue(GeoUtils.isSamePosition(new LatLng(54.1234561, 73.1), new LatLng(54.1234565, 73.1)));
        assertFalse(GeoUtils.isSamePosition(new LatLng(54.123456, 73.1), new LatLng(54.123458, 73.1)));
    }
}
