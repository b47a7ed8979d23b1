package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * The ways to pay that PaymentManager allows the client, for the trip or for tips, one row each (one
 * per saved card). A row the user picks is told to the listener.
 */
public class PaymentOptionsListView extends RadioGroup {

    /** A way to pay, with its name in the payment options. */
    public enum PaymentType {
        CASH("cash"), CASHLESS("cashless"), QR("qr"), CARD("card"), GP("gpay");

        public final String optionsName;

        PaymentType(String optionsName) {
            this.optionsName = optionsName;
        }
    }

    /** Told of the row the user picks: its type and, for a card, the card's id (else null). */
    public interface Listener {
        void onSelected(PaymentType type, String cardId);
    }

    private Listener listener;

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Lists the allowed ways to pay for the trip anew and checks the one the options hold. */
    public void show(PaymentOptions options) {
        removeAllViews();
        PaymentManager pm = PaymentManager.getInstance();
        if (pm.isCashAllowedForCurrentClient()) {
            addRow(PaymentType.CASH, null, getContext().getString(R.string.finish_order_part_cash), options.useCash());
        }
        addCashlessAndCards(options);
        if (pm.isGooglePayAvailable()) {
            addRow(PaymentType.GP, null, getContext().getString(R.string.finish_order_google_pay), options.useGooglePay());
        }
        if (pm.isQrPaymentAvailable()) {
            addRow(PaymentType.QR, null, getContext().getString(R.string.finish_order_qr), options.useQR());
        }
    }

    /** Lists the ways to pay tips anew, none checked: the cashless account, each card, and Google Pay where the service allows it and it is set up. */
    public void showForTips() {
        removeAllViews();
        addCashlessAndCards(null);
        if (core.AppController.getInstance().isGooglePayAllowed() && PaymentManager.getInstance().getGooglePayRequestBuilder() != null) {
            addRow(PaymentType.GP, null, getContext().getString(R.string.finish_order_google_pay), false);
        }
    }

    private void addCashlessAndCards(PaymentOptions options) {
        PaymentManager pm = PaymentManager.getInstance();
        if (pm.isCashlessAvailable()) {
            addRow(PaymentType.CASHLESS, null, getContext().getString(R.string.finish_order_part_cashless),
                    options != null && options.useCashless());
        }
        if (pm.isCardAllowed()) {
            for (CardForStorage card : (List<CardForStorage>) pm.getCards()) {
                addRow(PaymentType.CARD, card.getCardId(), getContext().getString(R.string.finish_order_part_card) + " "
                        + card.getMask(), options != null && options.useCard() && card.getCardId().equals(options.getSelectedCardId()));
            }
        }
    }

    private void addRow(PaymentType type, String cardId, String label, boolean checked) {
        RadioButton row = new RadioButton(getContext());
        row.setText(label);
        row.setOnClickListener(view -> {
            if (listener != null) listener.onSelected(type, cardId);
        });
        addView(row);
        row.setChecked(checked);
    }
}
