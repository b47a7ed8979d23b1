package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

/** An address of the order picked in the menu (handed from the menu back to it). */
public class AddressIndex {

    /** 0 is the departure, then the destinations in order. */
    private final int index;

    public AddressIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
