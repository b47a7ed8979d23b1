package dialogs;

/** Holds the answer to the order screen's yes/no prompt. */
public final class PromptDialog {

    private PromptDialog() {
    }

    public interface Listener {
        void onConfirm();

        void onDecline();
    }
}
