package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/** A type of crew (tariff class) the client can order. */
public class CrewType {

    private int crewTypeId;

    public int getCrewTypeId() {
        return crewTypeId;
    }
}
