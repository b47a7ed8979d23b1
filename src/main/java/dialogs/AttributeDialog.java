package dialogs;

/** Holds the answer to the dialog about an order attribute the service refused. */
public final class AttributeDialog {

    private AttributeDialog() {
    }

    /** Told whether the client dropped the order, edits it, or picked one of the offered values. */
    public interface Callback {
        void onCancel();

        void onEdit();

        void onOptionSelected(int option);
    }
}
