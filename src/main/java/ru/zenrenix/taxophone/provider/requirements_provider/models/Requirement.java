package ru.zenrenix.taxophone.provider.requirements_provider.models;

/** A requirement a crew type offers for an order (a child seat, tips ...): its id, name and kind. */
public class Requirement {

    public static final String TIPS = "tips";

    private int requirementId;
    private String name;
    private String kind;

    public int getRequirementId() {
        return requirementId;
    }

    public String getKind() {
        return kind;
    }
}
