package watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import mask.FormattedTextListener;

/**
 * Stand-in for the mask library's formatting watcher (outside code that no registry here serves):
 * formats its field on every edit (typing, pasting, deleting), writes the result back without
 * formatting it again, keeps the cursor after the edit and tells the listener the formatted text.
 */
public abstract class TextFormatWatcher implements TextWatcher {

    private EditText editText;
    private FormattedTextListener listener;
    private boolean selfEdit;
    private String oldText = "";
    private int editStart;
    private int removed;
    private int added;

    /** Where the cursor goes in the text that {@link #format} gave last. */
    protected int cursor;

    /** The formatted text after the field became newText: removed characters went out at start, added ones came in. */
    protected abstract String format(String newText, int start, int removed, int added);

    public void installOn(EditText editText) {
        if (this.editText != null) {
            this.editText.removeTextChangedListener(this);
        }
        this.editText = editText;
        editText.addTextChangedListener(this);
    }

    public void setFormattedTextListener(FormattedTextListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!selfEdit) oldText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (selfEdit) return;
        editStart = start;
        removed = before;
        added = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfEdit) return;
        String newText = s.toString();
        if (listener != null && listener.beforeFormatting(oldText, newText)) return;
        String formatted = format(newText, editStart, removed, added);
        if (!formatted.equals(newText)) {
            selfEdit = true;
            s.replace(0, s.length(), formatted);
            selfEdit = false;
        }
        if (editText != null && editText.getText() == s) {
            editText.setSelection(Math.min(cursor, s.length()));
        }
        if (listener != null) listener.onTextFormatted(this, formatted);
    }
}
