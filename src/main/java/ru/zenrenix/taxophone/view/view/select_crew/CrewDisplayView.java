package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.DisplayableView;
import state.OrderState;

/**
 * The cancel panel: asks whether to cancel what its cancel state names (the automatic search, the
 * crew check or the order), and once the client confirms it says that the cancellation runs.
 * Keeping the order closes the panel.
 */
public class CrewDisplayView extends DisplayableView {

    /** Told when the client confirms the cancellation (handleCancel cancels what the cancel state names), and when the panel closes. */
    public interface Listener {
        void disableFooterButton();

        void handleCancel();

        void onOrderCancelRequested();

        void onPanelHidden();
    }

    private final TextView questionView;
    private final Button cancelButton;
    private final Button keepButton;
    private Listener listener;
    private OrderState cancelState;

    public CrewDisplayView(Context context) {
        super(context, null);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        questionView = new TextView(context);
        cancelButton = new Button(context);
        cancelButton.setText(R.string.cancel_panel_confirm);
        cancelButton.setOnClickListener(tapped -> confirm());
        keepButton = new Button(context);
        keepButton.setText(R.string.cancel_panel_keep);
        keepButton.setOnClickListener(tapped -> dismiss());
        column.addView(questionView);
        column.addView(cancelButton);
        column.addView(keepButton);
        addView(column);
        ask();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public OrderState getCancelState() {
        return cancelState;
    }

    /** What the panel offers to cancel; the panel asks again. */
    public void setCancelState(OrderState state) {
        cancelState = state;
        ask();
    }

    /** Closes the panel without cancelling anything. */
    public void dismiss() {
        setDisplayState(DisplayState.HIDDEN);
        if (listener != null) {
            listener.onPanelHidden();
        }
    }

    private void ask() {
        if (cancelState == OrderState.AUTO_SEARCH_CANCELED) {
            questionView.setText(R.string.cancel_panel_auto_search_question);
        } else if (cancelState == OrderState.CHECKING_CREW_AVAILABILITY_CANCELED) {
            questionView.setText(R.string.cancel_panel_crew_check_question);
        } else {
            questionView.setText(R.string.cancel_panel_order_question);
        }
        cancelButton.setEnabled(true);
        keepButton.setEnabled(true);
    }

    private void confirm() {
        questionView.setText(R.string.cancel_panel_cancelling);
        cancelButton.setEnabled(false);
        keepButton.setEnabled(false);
        if (listener != null) {
            listener.disableFooterButton();
            listener.handleCancel();
        }
    }
}
