package mask;

/** Stand-in for the mask library's ready-made slot arrays (outside code that no registry here serves). */
public final class PredefinedSlots {

    /** One input place that takes any character. */
    public static final Slot[] SINGLE_SLOT = {Slot.input(Slot.ANY)};

    private PredefinedSlots() {
    }
}
