package mask;

import watchers.TextFormatWatcher;

/** Stand-in for the mask library's listener (outside code that no registry here serves) of a formatted field. */
public interface FormattedTextListener {

    /** Asked before a change is formatted; true leaves the change unformatted. */
    boolean beforeFormatting(String oldValue, String newValue);

    /** Told the field's text after each formatted change, separators included. */
    void onTextFormatted(TextFormatWatcher formatter, String newFormattedText);
}
