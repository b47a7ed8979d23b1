package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * The content of the bill sheet. On the payment screen it shows the trip's bill from the payment
 * options, one line per part that isn't 0, read each time the overlay is attached or reset.
 */
public class ProgressOverlay extends LinearLayout {

    public enum DisplayMode { PAYMENT_SCREEN }

    private DisplayMode displayMode;

    public ProgressOverlay(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_margin);
        setPadding(padding, padding, padding, padding);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /** Drops the lines and reads them anew from what the options hold now. */
    public void reset() {
        removeAllViews();
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            showBill(PaymentManager.getInstance().getPaymentOptions());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reset();
    }

    private void showBill(PaymentOptions options) {
        addLine(R.string.finish_order_bill_total, options.getTotalSum());
        addLine(R.string.finish_order_part_cash, options.getCashSum());
        addLine(R.string.finish_order_part_cashless, options.getCashlessSum());
        addLine(R.string.finish_order_part_card, options.getCardSum());
        addLine(R.string.finish_order_part_bonus, options.getBonusSum());
        addLine(R.string.finish_order_bill_commission, options.getCardCommission());
    }

    private void addLine(int labelId, double sum) {
        if (sum <= 0) return;
        TextView line = new TextView(getContext());
        line.setText(getResources().getString(labelId) + ": " + PaymentManager.getInstance().formatPrice(sum));
        line.setTextSize(18f);
        addView(line);
    }
}
