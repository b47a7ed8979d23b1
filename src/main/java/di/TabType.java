package di;

/** The tabs of the available crews' list. */
public enum TabType {
    NEAREST
}
