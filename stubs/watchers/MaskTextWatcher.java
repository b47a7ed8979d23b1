package watchers;

import mask.Mask;

/**
 * Stand-in for the mask library's mask watcher (outside code that no registry here serves): lays
 * the field's text into a {@link Mask}. Deleting only fixed characters also deletes the input
 * character before them, so a separator can be deleted past.
 */
public class MaskTextWatcher extends TextFormatWatcher {

    private final Mask mask;

    public MaskTextWatcher(Mask mask) {
        this.mask = mask;
    }

    @Override
    protected String format(String newText, int start, int removed, int added) {
        int end = Math.min(start + added, newText.length());
        if (added == 0 && removed > 0 && onlyFixed(start, removed)) {
            end = start;
            while (end > 0 && !mask.isInputAt(--end)) {
                // back to the input character before the deleted separators
            }
            newText = newText.substring(0, end) + newText.substring(Math.min(start, newText.length()));
        }
        String formatted = mask.format(newText);
        cursor = Math.min(mask.format(newText.substring(0, end)).length(), formatted.length());
        return formatted;
    }

    private boolean onlyFixed(int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (mask.isInputAt(i)) return false;
        }
        return true;
    }
}
