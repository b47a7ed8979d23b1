package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

/** A city the service works in. */
public class CityInfo {

    private String name;

    public CityInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
