package mask;

/**
 * Stand-in for the mask library's mask (outside code that no registry here serves): lays typed text
 * into its slots. Fixed characters are written by the mask (a typed one that matches is taken as
 * it), input places take what they accept and skip the rest, and text past the last slot is dropped.
 */
public final class Mask {

    private final Slot[] slots;

    Mask(Slot[] slots) {
        this.slots = slots.clone();
    }

    public boolean isInputAt(int position) {
        return position < slots.length && slots[position].isInput();
    }

    /** The text laid into the slots; the fixed characters that follow the last typed one are shown too. */
    public String format(CharSequence text) {
        StringBuilder out = new StringBuilder();
        int slot = 0;
        for (int i = 0; i < text.length() && slot < slots.length; i++) {
            char c = text.charAt(i);
            while (slot < slots.length && !slots[slot].isInput() && !slots[slot].accepts(c)) {
                out.append(slots[slot++].getValue());
            }
            if (slot < slots.length && slots[slot].accepts(c)) {
                out.append(slots[slot].isInput() ? c : slots[slot].getValue());
                slot++;
            }
        }
        while (out.length() > 0 && slot < slots.length && !slots[slot].isInput()) {
            out.append(slots[slot++].getValue());
        }
        return out.toString();
    }
}
