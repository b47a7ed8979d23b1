package ru.zenrenix.taxophone.view.activities.base;

import java.util.Arrays;
import java.util.List;

import app.payment.PaymentManager;
import core.AppController;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The base of the screen that makes new orders: before it offers one, it checks the client's
 * current orders on the taxi service. The checks pass when no order of the client's is over and
 * still waits for the client to pay it.
 */
public class OrderChecksActivity extends OrdersCounterActivity {

    /** The states of an order whose trip is over and whose payment is still due (pay_type_defined: paid, as the finish screen takes it). */
    private static final List<String> AWAITING_PAYMENT = Arrays.asList("calc_completed");

    private CompositeDisposable orderChecks;
    private Disposable orderChanges;

    @Override
    protected void onDestroy() {
        if (orderChecks != null) {
            orderChecks.dispose();
        }
        if (orderChanges != null) {
            orderChanges.dispose();
        }
        super.onDestroy();
    }

    /** Readies the checks; runOrderChecks works after it. From now on each change of the order being built reaches onOrderChanged. */
    public void initOrderChecks() {
        orderChecks = new CompositeDisposable();
        orderChanges = AppController.getInstance().observeRoutePositions().observeOn(AndroidSchedulers.mainThread())
                .subscribe(positions -> onOrderChanged(), ErrorLogger.getInstance()::log);
    }

    /** The order being built changed (AppController.notifyOrderChanged). */
    protected void onOrderChanged() {
    }

    /**
     * Runs the checks: onResumeChecks first, then the client's orders are loaded, onChecksPassed
     * follows when they pass, and onFinished gets whether they did. A failed load does not pass.
     */
    public void runOrderChecks(Consumer<Boolean> onFinished) {
        runOrderChecks(onFinished, error -> onFinished.accept(false));
    }

    /** As runOrderChecks(onFinished), but a failed load hands its error to onError (e.g. a guest's, to sign in). */
    public void runOrderChecks(Consumer<Boolean> onFinished, Consumer<Throwable> onError) {
        stopOrderChecks();
        onResumeChecks();
        orderChecks.add(AppController.getInstance().observeOrders()
                .map(OrderChecksActivity::noneAwaitsPayment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(passed -> {
                    stopOrderChecks(); // the orders are looked at once
                    if (passed) {
                        onChecksPassed();
                    }
                    onFinished.accept(passed);
                }, error -> {
                    stopOrderChecks();
                    ErrorLogger.getInstance().log(error);
                    onError.accept(error);
                }));
    }

    /** Drops the running checks; their result reaches no one. */
    public void stopOrderChecks() {
        if (orderChecks != null) {
            orderChecks.clear();
        }
    }

    /** The checks start over; the screen may show that it waits for them. */
    protected void onResumeChecks() {
    }

    public void onChecksPassed() {
    }

    /** The client may pay for orders in the app. */
    public boolean isPaymentAllowed() {
        return PaymentManager.getInstance().isPaymentAllowed();
    }

    private static boolean noneAwaitsPayment(List<CreatedOrder> orders) {
        for (CreatedOrder order : orders) {
            if (AWAITING_PAYMENT.contains(order.getState())) {
                return false;
            }
        }
        return true;
    }
}
