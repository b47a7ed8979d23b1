package dialogs;

/** The actions on an order the client left unfinished; the main screen answers them through its Callback. */
public final class OrderActionsDialog {

    private OrderActionsDialog() {
    }

    /** Told what the client chose for the unfinished order. */
    public interface Callback {
        void onOpenOrder();

        void onReset();

        void onOptionSelected(int option);
    }
}
