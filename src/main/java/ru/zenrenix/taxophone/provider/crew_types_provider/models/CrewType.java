package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import java.util.List;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/** A type of crew (tariff class) the client can order. */
public class CrewType {

    private int crewTypeId;
    private List<Requirement> requirements;

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /** The requirements an order of this type may have. */
    public List<Requirement> getRequirements() {
        return requirements;
    }
}
