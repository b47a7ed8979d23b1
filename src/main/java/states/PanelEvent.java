package states;

/** What happened to the order screen's bottom panel; the screen keeps a field of it and sets no value. */
public enum PanelEvent {
}
