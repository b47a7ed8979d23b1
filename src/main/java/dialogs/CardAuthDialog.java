package dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks for the code (the amount) with which the bank confirms a card payment. An empty code is
 * refused; the answer, or the cancel, goes to the listener once.
 */
public class CardAuthDialog extends DialogFragment {

    /** Told what the user answered, or that the dialog closed without an answer. */
    public interface Listener {
        void onCardAuthAmountEntered(String code);

        void onCardAuthCancelled();

        void onPaymentDialogClosed();
    }

    private Listener listener;
    private boolean answered;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_card_auth, container, false);
        EditText amount = view.findViewById(R.id.card_auth_amount);
        view.findViewById(R.id.card_auth_confirm).setOnClickListener(button -> {
            String code = amount.getText().toString().trim();
            if (code.isEmpty()) {
                amount.setError(getString(R.string.card_auth_dialog_empty));
                return;
            }
            answer();
            if (listener != null) listener.onCardAuthAmountEntered(code);
        });
        view.findViewById(R.id.card_auth_cancel).setOnClickListener(button -> {
            answer();
            if (listener != null) listener.onCardAuthCancelled();
        });
        return view;
    }

    private void answer() {
        answered = true;
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!answered && listener != null) listener.onPaymentDialogClosed();
    }
}
