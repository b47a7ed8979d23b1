package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

/** The crew types of a city, as the service answers them. */
public class ListCrewTypes {

    private List<CrewType> crewTypes;

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }
}
