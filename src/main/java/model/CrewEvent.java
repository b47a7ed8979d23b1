package model;

/** A crew the client points at in the list of available crews. */
public class CrewEvent {

    private final Integer crewId;

    public CrewEvent(Integer crewId) {
        this.crewId = crewId;
    }

    public Integer getCrewId() {
        return crewId;
    }
}
