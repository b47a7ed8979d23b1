package ru.zenrenix.taxophone.view.activities.base;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.List;

import alerts.DialogBuilder;
import core.AppController;
import dialogs.AttributeDialog;
import dialogs.FundsCallbackHost;
import dialogs.PromptDialog;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The base of the screens with the orders counter: each time the screen is shown, it loads the
 * client's current orders from the taxi service and counts them.
 */
public class OrdersCounterActivity extends LocationActivity {

    private final CompositeDisposable counterSubscriptions = new CompositeDisposable();
    private List<CreatedOrder> orders = Collections.emptyList();

    @Override
    protected void onResume() {
        super.onResume();
        counterSubscriptions.add(AppController.getInstance().observeOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> orders = loaded, ErrorLogger.getInstance()::log));
    }

    @Override
    protected void onPause() {
        counterSubscriptions.clear();
        super.onPause();
    }

    /** The client's current orders, as last loaded. */
    public int getOrdersCount() {
        return orders.size();
    }

    /** The client has current orders besides the one this app follows. */
    public boolean hasOtherOrders() {
        CreatedOrder current = AppController.getInstance().getCurrentOrder();
        for (CreatedOrder order : orders) {
            if (current == null || order.getOrderId() != current.getOrderId()) {
                return true;
            }
        }
        return false;
    }

    public void showOrdersCount(int count, TextView view) {
        view.setText(String.valueOf(count));
    }

    /**
     * Offers to fill the client's funds when they fall short of the order (or the balance is
     * below zero): the top-up button, when the client may refill by card, goes to onFillFunds, the
     * close button to onCancel.
     */
    public void showFundsFillingDialog(boolean negativeBalance, boolean canRefillByCard, boolean cancelable,
                                       FundsCallbackHost.Callback callback) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setTitle(negativeBalance ? R.string.funds_filling_title : R.string.available_crews_status_create_order_error_title)
                .setCancelable(cancelable)
                .setNegativeButton(R.string.dialog_close, callback::onCancel);
        if (canRefillByCard) {
            builder.setPositiveButton(R.string.content_fill_funds, callback::onFillFunds);
        }
        builder.show(DialogBuilder.Builder.defaultStyle());
    }

    /** The service refused an attribute of the order: the client changes the order, when he may, or drops it. */
    public void showIncorrectAttrDialog(String message, boolean canEdit, boolean cancelable, AttributeDialog.Callback callback) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(R.string.status_cancel, callback::onCancel);
        if (canEdit) {
            builder.setPositiveButton(R.string.sp_transport_attr_error_pos_btn, callback::onEdit);
        }
        builder.show(DialogBuilder.Builder.defaultStyle());
    }

    public void showMessageDialog(String message) {
        new DialogBuilder.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /** An error the screen has no own words for. */
    public void showCommonError() {
        new DialogBuilder.Builder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.error_dialog_service_temporarily_unavailable_msg)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /** Tells the client that the fee for a cancelled order comes with this one. */
    public void showPenaltySnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.penalty_snackbar_msg, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.penalty_background));
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));
        snackbar.setAction(R.string.app_error_dialog_btn, view -> snackbar.dismiss());
        snackbar.show();
    }

    /** Offers the automatic crew search; the client answers yes (onConfirm) or no (onDecline). */
    public void showPromptDialog(PromptDialog.Listener listener) {
        new DialogBuilder.Builder(this)
                .setTitle(R.string.content_auto_search)
                .setCancelable(false)
                .setPositiveButton(R.string.app_yes, listener::onConfirm)
                .setNegativeButton(R.string.app_no, listener::onDecline)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /** Throws the throwable as it is, checked or not; the return type lets the caller write "throw". */
    public static RuntimeException sneakyThrow(Throwable throwable) {
        throw OrdersCounterActivity.<RuntimeException>rethrow(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
