package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import java.util.List;

/** A group of the service (a taxi company) and the cities it works in. */
public class VtmInfo {

    private String id;
    private String name;
    private String phone;
    private List<CityInfo> cities;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The company's phone. */
    public String getPhone() {
        return phone;
    }

    public List<CityInfo> getCities() {
        return cities;
    }
}
