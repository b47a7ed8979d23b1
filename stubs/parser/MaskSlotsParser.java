package parser;

import mask.Slot;

/**
 * Stand-in for the mask library's template parser (outside code that no registry here serves):
 * each {@code _} of a template is a digit place, any other character a fixed one.
 */
public class MaskSlotsParser {

    public static final char DIGIT = '_';

    public Slot[] parseSlots(String template) {
        if (template == null || template.isEmpty()) {
            throw new IllegalArgumentException("Empty mask template");
        }
        Slot[] slots = new Slot[template.length()];
        for (int i = 0; i < slots.length; i++) {
            char c = template.charAt(i);
            slots[i] = c == DIGIT ? Slot.input(Slot.DIGIT) : Slot.fixed(c);
        }
        return slots;
    }
}
