package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

/** The taxi company group that serves a city, with its dispatch phone. */
public class VtmInfo {

    private String phone;

    public String getPhone() {
        return phone;
    }
}
