package states;

/** How the order screen is displayed; the screen keeps a field of it and sets no value. */
public enum DisplayMode {
}
