package menu;

/** What the main menu shows: the pre-screen, the order form, or one of its selection steps. */
public enum DisplayingType {
    PRE_SCREEN,
    NOTHING_SELECTED,
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_DEPARTURE_FROM_SUGGESTED,
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_PAYMENT_OPTIONS,
    SELECTING_SPECIAL_TRANSPORT_OPTIONS,
    BUS_SELECTED,
    BONUS_SELECT,
    AUCTION
}
