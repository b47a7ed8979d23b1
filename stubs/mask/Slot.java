package mask;

/**
 * Stand-in for the mask library's slot (outside code that no registry here serves): one place of a
 * mask, either a fixed character that the mask writes itself or an input place that takes a digit
 * (or, for {@link #ANY}, any character).
 */
public final class Slot {

    /** An input place that takes any character. */
    public static final char ANY = 0;
    /** An input place that takes a digit. */
    public static final char DIGIT = 1;

    private final char value;
    private final boolean input;

    private Slot(char value, boolean input) {
        this.value = value;
        this.input = input;
    }

    public static Slot input(char kind) {
        return new Slot(kind, true);
    }

    public static Slot fixed(char character) {
        return new Slot(character, false);
    }

    public boolean isInput() {
        return input;
    }

    /** Whether this place takes the typed character c: an input place of its kind, or a fixed one equal to c. */
    public boolean accepts(char c) {
        if (!input) return c == value;
        return value == ANY || Character.isDigit(c);
    }

    public char getValue() {
        return value;
    }
}
