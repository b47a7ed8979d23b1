package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.payment.PaymentManager;
import base.BaseView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The payment of the finished trip: its sums and bonus, the ways to pay that PaymentManager allows
 * with the chosen one checked, and the Pay button. A way picked here goes into the payment options
 * before the listener is told; the bonus view splits the bill between the bonus and the chosen way.
 */
public class FinishOrderPaymentOptionsView extends BaseView {

    /** The screen that shows the view. */
    public interface Listener {
        void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType);

        void onPayClick();

        void onPaymentDistributed(double cashSum, double cashlessSum, double cardSum, double bonusSum);

        void onBonusViewOpened();

        void onBonusViewClosed();

        void onAddCardClick(String cardId);

        void onFundsFillingClick();

        void onInvoiceOpen();

        void onInvoiceContentReset();

        void showError(int errorId);

        void usePanInputMode();

        void useResizeInputMode();
    }

    private Listener listener;
    private final TextView total;
    private final TextView parts;
    private final TextView clientsStatus;
    private final PaymentOptionsListView list;
    private final View addCard;
    private final View fundsFilling;
    private final TextView bonusOffer;
    private final View bonusView;
    private final EditText bonusInput;
    private final View qrHint;
    private final Button pay;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_finish_order_payment_options, this, true);
        total = findViewById(R.id.finish_order_options_total);
        parts = findViewById(R.id.finish_order_options_parts);
        clientsStatus = findViewById(R.id.finish_order_options_clients_status);
        list = findViewById(R.id.finish_order_options_list);
        addCard = findViewById(R.id.finish_order_options_add_card);
        fundsFilling = findViewById(R.id.finish_order_options_funds_filling);
        bonusOffer = findViewById(R.id.finish_order_options_bonus_offer);
        bonusView = findViewById(R.id.finish_order_options_bonus_view);
        bonusInput = findViewById(R.id.finish_order_options_bonus_input);
        qrHint = findViewById(R.id.finish_order_options_qr_hint);
        pay = findViewById(R.id.finish_order_options_pay);

        list.setListener(this::onTypeSelected);
        pay.setOnClickListener(view -> listener.onPayClick());
        addCard.setOnClickListener(view -> listener.onAddCardClick(""));
        fundsFilling.setOnClickListener(view -> listener.onFundsFillingClick());
        findViewById(R.id.finish_order_options_bill).setOnClickListener(view -> listener.onInvoiceOpen());
        bonusOffer.setOnClickListener(view -> showBonusView());
        findViewById(R.id.finish_order_options_bonus_apply).setOnClickListener(view -> applyBonus());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    /** Reads anew what PaymentManager allows (ways to pay, cards, top-up, bonus) and the options. */
    public void refresh() {
        PaymentManager pm = PaymentManager.getInstance();
        addCard.setVisibility(pm.isCardAllowed() ? VISIBLE : GONE);
        fundsFilling.setVisibility(pm.isCashlessAvailable() ? VISIBLE : GONE);
        double bonusLimit = pm.getBonusLimit();
        bonusOffer.setVisibility(bonusLimit > 0 ? VISIBLE : GONE);
        bonusOffer.setText(getResources().getString(R.string.finish_order_bonus_offer, pm.formatPrice(bonusLimit)));
        updatePaymentOptions();
    }

    /** Shows the options' sums and choice anew; the bill sheet's content is dropped to be read again. */
    public void updatePaymentOptions() {
        PaymentManager pm = PaymentManager.getInstance();
        PaymentOptions options = pm.getPaymentOptions();
        total.setText(getResources().getString(R.string.finish_order_total, pm.formatPrice(options.getTotalSum())));
        StringBuilder text = new StringBuilder();
        appendPart(text, R.string.finish_order_part_cash, options.getCashSum());
        appendPart(text, R.string.finish_order_part_cashless, options.getCashlessSum());
        appendPart(text, R.string.finish_order_part_card, options.getCardSum());
        appendPart(text, R.string.finish_order_part_bonus, options.getBonusSum());
        parts.setText(text);
        list.show(options);
        if (listener != null) listener.onInvoiceContentReset();
    }

    private void appendPart(StringBuilder text, int labelId, double sum) {
        if (sum <= 0) return;
        if (text.length() > 0) text.append('\n');
        text.append(getResources().getString(labelId)).append(": ").append(PaymentManager.getInstance().formatPrice(sum));
    }

    private void onTypeSelected(PaymentOptionsListView.PaymentType type, String cardId) {
        PaymentManager pm = PaymentManager.getInstance();
        PaymentOptions options = pm.getPaymentOptions();
        pm.applyEditState(new PaymentOptionsForEdit(type.optionsName, cardId != null ? cardId : options.getSelectedCardId(),
                options.useBonus(), options.getBonusSum(), options.getTotalSum()));
        listener.onPaymentTypeSelected(type);
    }

    public void setPayButtonState(boolean enabled) {
        pay.setEnabled(enabled);
    }

    /** In QR mode the trip is paid at the driver's QR code: a hint shows instead of the Pay button. */
    public void setQrMode(boolean qrMode) {
        qrHint.setVisibility(qrMode ? VISIBLE : GONE);
        pay.setVisibility(qrMode ? GONE : VISIBLE);
    }

    /** The list of companies (cashless accounts) is loading; the ways to pay follow when it is in. */
    public void showClientsLoading() {
        clientsStatus.setText(R.string.finish_order_clients_loading);
        clientsStatus.setVisibility(VISIBLE);
    }

    public void onClientsLoaded() {
        clientsStatus.setVisibility(GONE);
        refresh();
    }

    public void onClientsLoadError() {
        clientsStatus.setText(R.string.finish_order_clients_load_error);
        clientsStatus.setVisibility(VISIBLE);
        refresh();
    }

    /** A card was added: the cards are loaded again and then listed. */
    public void onCardAdded() {
        PaymentManager pm = PaymentManager.getInstance();
        pm.refreshCards();
        pm.getCardDisposable().observeOn(AndroidSchedulers.mainThread()).subscribe(loaded -> refresh(), error -> refresh());
        // A load that ended before the subscription sent its answer to no one.
        if (!pm.isLoadingCards()) refresh();
    }

    private void showBonusView() {
        bonusInput.setText(null);
        bonusView.setVisibility(VISIBLE);
        listener.onBonusViewOpened();
        listener.usePanInputMode();
        showKeyboard(bonusInput);
    }

    public boolean isBonusViewShown() {
        return bonusView.getVisibility() == VISIBLE;
    }

    public void hideBonusView() {
        hideKeyboard(bonusInput);
        bonusView.setVisibility(GONE);
        listener.useResizeInputMode();
        listener.onBonusViewClosed();
    }

    /**
     * Pays the entered bonus, from more than 0 up to PaymentManager's bonus limit, and the rest of
     * the total the chosen way (cash, cashless, else card); another sum is refused with an error.
     */
    private void applyBonus() {
        PaymentManager pm = PaymentManager.getInstance();
        PaymentOptions options = pm.getPaymentOptions();
        double bonus;
        try {
            bonus = Double.parseDouble(bonusInput.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            bonus = 0;
        }
        if (bonus <= 0 || bonus > pm.getBonusLimit()) {
            listener.showError(R.string.finish_order_bonus_error);
            return;
        }
        double rest = Math.max(options.getTotalSum() - bonus, 0);
        double cash = options.useCash() ? rest : 0;
        double cashless = options.useCashless() ? rest : 0;
        hideBonusView();
        listener.onPaymentDistributed(cash, cashless, rest - cash - cashless, bonus);
    }
}
