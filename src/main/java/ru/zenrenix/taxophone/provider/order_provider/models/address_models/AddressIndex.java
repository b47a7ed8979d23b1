package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

/** An address of the order picked in the menu (handed from the menu back to it). */
public class AddressIndex {
}
