package mask;

/** Stand-in for the mask library's factory (outside code that no registry here serves). */
public final class MaskFactory {

    private MaskFactory() {
    }

    /** A mask of exactly these slots: input past the last one is dropped. */
    public static Mask create(Slot[] slots) {
        return new Mask(slots);
    }
}
