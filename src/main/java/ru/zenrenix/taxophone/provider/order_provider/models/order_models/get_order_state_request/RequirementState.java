package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

/** The value an order gives one requirement (e.g. the tips), as {id, number_value}. */
public class RequirementState {

    private int id;
    private Double numberValue;

    public int getId() {
        return id;
    }

    /** The number, or null when the requirement holds none. */
    public Double getNumberValue() {
        return numberValue;
    }
}
