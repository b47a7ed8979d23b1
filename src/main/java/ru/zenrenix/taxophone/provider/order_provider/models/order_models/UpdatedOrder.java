package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

/** The work copy of a created order that the client edits, sent as {order_id, addresses, comment}. */
public class UpdatedOrder {

    /** Result codes of an update. */
    public static final int SUCCESS = 0;
    public static final int ATTR_ERROR = 117;

    /** What an update changes. */
    public enum Part {
        ALL, ADDRESSES
    }

    /** The service's answer to an update. */
    public static class Result {
        public int code;
        public String message;
    }

    private final long orderId;
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private String comment;
    private transient int selectedArrivalIndex = -1;
    private transient TaxophoneTimeZone departureTimezone;

    /** A copy of the created order to edit. */
    public UpdatedOrder(CreatedOrder order) {
        orderId = order.getOrderId();
        if (order.getAddresses() != null) {
            for (AddressAfterCreating address : order.getAddresses()) {
                addresses.add(new AddressBeforeCreating(address));
            }
        }
        comment = order.getComment();
    }

    /** A copy of an order not yet created, to correct and send again. */
    public UpdatedOrder(UncreatedOrder order) {
        orderId = 0;
        for (AddressBeforeCreating address : order.getAddresses()) {
            addresses.add(new AddressBeforeCreating(address));
        }
        comment = order.getComment();
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public int getDestinationAddressesCount() {
        return Math.max(0, addresses.size() - 1);
    }

    /** The destination being edited; -1 for none. */
    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    public void setDepartureTimezone(TaxophoneTimeZone zone) {
        departureTimezone = zone;
    }

    /** The addresses differ from the order's. */
    public boolean differsInAddresses(CreatedOrder order) {
        List<AddressAfterCreating> given = order.getAddresses() != null ? order.getAddresses() : new ArrayList<>();
        if (given.size() != addresses.size()) return true;
        for (int i = 0; i < given.size(); i++) {
            AddressBeforeCreating mine = addresses.get(i);
            if (mine.getLatitude() != given.get(i).getLatitude() || mine.getLongitude() != given.get(i).getLongitude()
                    || !Objects.equals(mine.getName(), given.get(i).getName())) return true;
        }
        return false;
    }
}
