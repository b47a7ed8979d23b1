package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import models.AddressType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * The client's saved addresses and the addresses of his trips (history), as the service keeps them,
 * and which address of the order the client is choosing.
 */
public class SavedAddressesProvider {

    private static final SavedAddressesProvider INSTANCE = new SavedAddressesProvider();

    /** The service's answer to GET /addresses/saved. */
    private static class Addresses {
        List<HistoryAddress> addresses;
    }

    private volatile AddressType selectedAddressType;
    private volatile HistoryAddress pendingDeparture;
    private volatile HistoryAddress pendingArrival;
    private volatile long lastAddressId;

    public static SavedAddressesProvider getInstance() {
        return INSTANCE;
    }

    /** The signed-in client's saved addresses. */
    public Single<List<HistoryAddress>> getSavedAddresses() {
        return Single.fromCallable(() -> ServerApi.get("/addresses/saved", Addresses.class).addresses);
    }

    /** The address of the client's history with this id. */
    public Single<HistoryAddress> getHistoryAddress(long id) {
        return Single.fromCallable(() -> ServerApi.get("/addresses/history/item?id=" + id, HistoryAddress.class));
    }

    /** The street address at a point, as the service finds it (the point itself when no street is near). */
    public Single<AddressBeforeCreating> getAddressAt(double latitude, double longitude) {
        return Single.fromCallable(() -> new AddressBeforeCreating(ServerApi.get(
                String.format(Locale.US, "/address?lat=%f&lon=%f", latitude, longitude), HistoryAddress.class)));
    }

    /** The addresses in the city, or all of them without a city. */
    public List<HistoryAddress> filterByCity(List<HistoryAddress> addresses, CityInfo city) {
        List<HistoryAddress> inCity = new ArrayList<>();
        for (HistoryAddress address : addresses) {
            if (city == null || (city.getId() != null && city.getId().equals(address.getCityId()))) {
                inCity.add(address);
            }
        }
        return inCity;
    }

    /** The history address the app was asked to go to (0: none). */
    public long getLastAddressId() {
        return lastAddressId;
    }

    /** The app is asked to go to this history address (a home-screen shortcut's address_id). */
    public void setLastAddressId(long id) {
        lastAddressId = id;
    }

    /** The last address is taken once: once cleared, there is none. */
    public void clearLastAddressId() {
        lastAddressId = 0;
    }

    /** Which address of the order is being chosen, or null. */
    public AddressType getSelectedAddressType() {
        return selectedAddressType;
    }

    public AddressType getEditedAddressType() {
        return getSelectedAddressType();
    }

    public void setSelectedAddressType(AddressType type) {
        selectedAddressType = type;
    }

    /** A saved address that is to become the departure, or null. */
    public void setPendingDeparture(HistoryAddress address) {
        pendingDeparture = address;
    }

    /** A saved address that is to become the arrival, or null. */
    public void setPendingArrival(HistoryAddress address) {
        pendingArrival = address;
    }
}
