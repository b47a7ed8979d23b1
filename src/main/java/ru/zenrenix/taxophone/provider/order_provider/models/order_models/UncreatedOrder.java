package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/** The order the client is building: the departure first, then the destinations, and its options. */
public class UncreatedOrder {

    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private String comment;
    private String phoneToDial;
    private String flightNumber;
    /** Epoch ms of a later departure; null for now. */
    private Long departureTime;
    private transient CrewInfo selectedCrew;
    private boolean useAutoSearch;
    private List<Integer> attributes;
    private List<Integer> services;
    private List<String> attachments;
    /** Set for a payment other than the app's selected one; null to follow it. */
    private String paymentType;

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressBeforeCreating> addresses) {
        this.addresses = new ArrayList<>(addresses);
    }

    public int getAddressesCount() {
        return addresses.size();
    }

    /** The first address, or null. */
    public AddressBeforeCreating getDepartureAddress() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public int getDestinationAddressesCount() {
        return Math.max(0, addresses.size() - 1);
    }

    /** The destination at that index (0 is the first after the departure), or null. */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        return index >= 0 && index < getDestinationAddressesCount() ? addresses.get(index + 1) : null;
    }

    /** Sets the last destination; without one, adds it after the departure. */
    public void setDestinationAddress(AddressBeforeCreating address) {
        if (addresses.size() > 1) {
            addresses.set(addresses.size() - 1, address);
        } else {
            addresses.add(address);
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhoneToDial(String phone) {
        phoneToDial = phone;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setDepartureTime(Long departureTime) {
        this.departureTime = departureTime;
    }

    public boolean isDepartureTimeNow() {
        return departureTime == null;
    }

    /** Ordered for a later time. */
    public boolean isPrior() {
        return departureTime != null;
    }

    /** The crew the client picked, or null. */
    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo crew) {
        selectedCrew = crew;
    }

    public boolean isUseAutoSearch() {
        return useAutoSearch;
    }

    public void setUseAutoSearch(boolean useAutoSearch) {
        this.useAutoSearch = useAutoSearch;
    }

    public void setAttributes(List<Integer> attributes) {
        this.attributes = attributes;
    }

    public void setServices(List<Integer> services) {
        this.services = services;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }
}
