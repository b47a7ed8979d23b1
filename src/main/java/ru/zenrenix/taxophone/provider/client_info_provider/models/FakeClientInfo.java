package ru.zenrenix.taxophone.provider.client_info_provider.models;

/** Stands for "no client": every permission off. */
public class FakeClientInfo extends ClientInfo {
}
