package ru.zenrenix.taxophone.provider.saved_addresses_provider.models;

import java.util.Comparator;

/** An address the client saved or went to, as the service keeps it for him. */
public class HistoryAddress {

    /** The most used first; among as used, the newest (the highest id) first. */
    public static class AddressComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress first, HistoryAddress second) {
            int byUses = Integer.compare(second.uses, first.uses);
            return byUses != 0 ? byUses : Long.compare(second.id, first.id);
        }
    }

    private Long id;
    private String name;
    private double latitude;
    private double longitude;
    private String cityId;
    private int uses;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCityId() {
        return cityId;
    }
}
