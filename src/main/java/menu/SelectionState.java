package menu;

/** The sub-panel the main menu has open over its order form. */
public enum SelectionState {
    NOTHING_SELECTED,
    SELECTING_REQUIREMENTS,
    SELECTING_PRE_ORDER_TIME,
    SELECTING_PAYMENT_OPTIONS,
    ADDING_PHONE,
    BECOME_DRIVER,
    SHOW_STOPS_LIST
}
