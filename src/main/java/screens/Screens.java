package screens;

/** The screens that the analytics log by name. */
public enum Screens {
    ORDER, SELECT_CREW, FINISH_ORDER
}
