package models;

/** Which address of an order: where the trip starts, or where it goes. */
public enum AddressType {
    DEPARTURE, ARRIVAL
}
