package ru.zenrenix.taxophone.view.activities;

import ai.SlidingPanel;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import di.AddressType;
import di.ContainerState;
import di.ContentState;
import di.OrderState;

import fe.AppController;
import g8.t_2;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.TouchAnimator;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.ClickListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.CrewDisplayView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.SlideView;
import ru.zenrenix.taxophone.view.view.select_crew.StatusView;
import ru.zenrenix.taxophone.view.view.DisplayableView;

import vh.CardSelectHost;
import vh.CrewTypesListener;
import vh.FundsCallbackHost;
import vh.OrderHost;

import hi.GestureListener;

import wh.DialogBuilder;


public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener, OrderContentView.Listener, MapView.Listener, MapViewTouchableLayer.Listener, StatusView.Listener, CrewDisplayView.Listener, DisplayableView.Listener, CardSelectHost.Listener, CrewTypesListener.Listener, GestureListener, SlideView.Listener, MainMenuView.Listener, TouchAnimator.Listener, ChatView.Listener, OrderHost.Listener, CrewDisplayView.Callback, ClickListenerHost.Listener {

    private final static String dialogTag = DialogBuilder.Builder.getDefaultTag();

    /**
     * Subscriptions from sendAuctionRequest are collected here.
     */
    private final j8.a_2 disposables = new j8.a_2();

    private StatusView crewListView;
    private DisplayableView auctionView;
    private ChatView chatView;
    private MainMenuView mainMenuView;
    OrderContentView orderContentView;
    private CrewDisplayView cancelOrderView;

    private TouchAnimator animationController;
    private SlideView activityPauseHandler;

    private Handler handler;
    private Runnable hideRunnable;
    private SlidingPanel.PanelState callback;
    private boolean crewsAnimating = false;
    /**
     * Flipped on every toggleMsgCountColor call to pick which colour pair comes next.
     */
    private boolean isFirstLaunch = true;
    private OrderState orderState;
    private OrderState getOrderState;
    private int bottomContainerHeight;

    private j8.b_2 auctionSubscription;

    private ContentState markersDisplayingType;
    private String cancelledOrderState;

    private ViewGroup contentLayout;
    private ViewGroup rootLayout;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout interceptLayout;

    private PinView pinView;

    private Snackbar snackbar;
    private View alertLayout;
    private TextView alertTitleView;
    private TextView alertMessageView;
    private TextView alertButton;
    private Snackbar holdFailSnackbar;
    private boolean alertShown;
    private boolean holdFailShown;
    private boolean cornerRadiusApplied;

    private boolean awaitingDialogShown;
    /**
     * Set once the hold-confirm dialog has been shown; blocks showing it again.
     */
    private boolean crewsLoaded;

    // Предупреждение о заказе, показывается один раз и скрывается по таймеру
    private void showErrorAlert() {
        // orderState is dereferenced here, so it must be set before this runs. The comparison with
        // getOrderState is by reference. Text and the click handler are rebound on every call that
        // passes these checks, but the animation, onAlertShown and the timer run only the first
        // time.
        if (!isCurrentUserOrderOwner() && orderState != getOrderState && !orderContentView.isOrderCancelling()
                && !orderContentView.isOrderCompleting() && !orderState.equals(OrderState.ORDER_ABORTED)
                && !orderState.equals(OrderState.ORDER_CANCELED)) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(getFamilyMemberOrderInfo());
            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setOnClickListener(this::onErrorDialogButtonClick);
            if (!alertShown) {
                alertShown = true;
                AnimationUtils.animateVisibility(alertLayout, true, null);
                AnimationUtils.animateVisibility(alertTitleView, true, null);
                AnimationUtils.animateVisibility(alertMessageView, true, null);
                AnimationUtils.animateVisibility(alertButton, true, null);
                AppController.getInstance().onAlertShown();
                // A new Handler bound to the calling thread's Looper is created for each first
                // showing, so this must be called on a thread with a Looper. 10000 ms is 10 s.
                handler = new Handler();
                hideRunnable = this::dismissAlert;
                handler.postDelayed(hideRunnable, 10000 /* 10 сек */);
            }
        }
    }

    public static void onOrderStatusText(SelectCrewActivity activity, String state) {
        activity.setOrderStatusText(state);
    }

    private void sendAuctionRequest(AuctionRequestParam params) {
        j8.b_2 subscription = AppController.getInstance().requestAuction(params)
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(result -> onAuctionRequestDone(this, params, (Boolean) result),
                        error -> onAuctionError(this, (Throwable) error)
                );

        // The subscription is kept only in disposables, not in auctionSubscription, so
        // cancelAuctionRequest does not stop this request.
        disposables.c(subscription);
    }


    /**
     * Unlike the top-up callback, both paths here finish this activity: filling funds starts the
     * order funds flow, and cancelling returns to MainActivity.
     */
    private FundsCallbackHost.Callback createFundsFillingListener() {
        return new FundsCallbackHost.Callback() {
            private static void runAfterFunds(SelectCrewActivity activity) {
                activity.onFundsFilled();
            }

            @Override
            public void onFillFunds() {
                // The pending callback runs before the pending funds request is cleared.
                runPendingCallback();
                AppController.getInstance().setPendingFundsRequest(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.startFromOrder(activity, () -> runAfterFunds(activity));
                finish();
            }

            @Override
            public void onCancel() {
                runPendingCallback();
                AppController.getInstance().setPendingFundsRequest(null);
                // The flag is cleared before reset so the reset runs only once per flag.
                if (cd.CrewTypesManager.getInstance().isResetPending()) {
                    cd.CrewTypesManager.getInstance().setResetPending(false);
                    cd.CrewTypesManager.getInstance().reset();
                }
                MainActivity.start(SelectCrewActivity.this);
                finish();
            }
        };
    }

    /**
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so a layout without a fixed height
     * always counts as below maxHeight. Passing true for z skips the crewsAnimating check; the
     * panel must still be UP.
     */
    private boolean isPanelCollapsible(boolean z) {
        int maxHeight = computeBottomPadding();
        ViewGroup.LayoutParams lp = interceptLayout.getLayoutParams();
        return (z || !crewsAnimating) && callback == SlidingPanel.PanelState.UP && lp.height < maxHeight;
    }

    private void showChatView2() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1);
        }
    }

    private static g8.d_2 getCachedPayment(OrderForStateResponse state) {
        return AppController.getInstance().loadCachedPayment();
    }

    private void onRetryClick(View view) {
        dismissAlert();
    }

    /**
     * er is null when called from onRequestResult after a false result, so only real throwables
     * are reported. The main state is refreshed either way.
     */
    private void onAuctionError2(Throwable er) {
        showStatusMessage(R.string.auction_request_error);

        if (er != null) {
            wd.ErrorReporter.getInstance().report(er);
        }

        updateMainState();
    }

    private void logStatusCrewAtPlace() {
        Bundle params = new Bundle();
        kc.Analytics.getInstance().logEvent("on_status_crew_at_place", params);
    }

    private void showHoldConfirmDialog() {
        SelectCrewActivity activity = this;
        new DialogBuilder.Builder(SelectCrewActivity.this)
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_hold_confirm_wait)
                .setPositiveButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button, activity::confirmHoldPayment)
                .setCancelable(false)
                .show(dialogTag);
    }

    /**
     * Nothing happens if either argument is null. With 3 destinations lastArrivalIndex is 2:
     * selected index 2 gives point 1, and 0 or 1 gives point 2. With no destinations
     * lastArrivalIndex is -1, so any arrival gives point 1. Address types other than DEPARTURE and
     * ARRIVAL leave the pin unchanged.
     */
    private void updateRoutePin(AddressType addressType, UpdatedOrder order) {
        if (order == null || addressType == null) return;

        int selectedArrivalIndex = order.getSelectedArrivalIndex();
        int lastArrivalIndex = order.getDestinationAddressesCount() - 1;

        switch (addressType) {
            case DEPARTURE:
                pinView.setPoint(0);
                break;
            case ARRIVAL:
                if (selectedArrivalIndex >= lastArrivalIndex)
                    pinView.setPoint(1);
                else pinView.setPoint(2);
        }
    }

    /**
     * The field is nulled after disposal, so repeated calls do nothing.
     */
    private void cancelAuctionRequest() {
        if (auctionSubscription != null) {
            auctionSubscription.f();
            auctionSubscription = null;
        }
    }

    /**
     * This variant keeps this activity open on both paths; cancelling only clears pending state.
     */
    private FundsCallbackHost.Callback createFundsTopUpListener() {
        return new FundsCallbackHost.Callback() {
            private static void runAfterFunds(SelectCrewActivity activity) {
                activity.onFundsFilled();
            }

            @Override
            public void onFillFunds() {
                runPendingCallback();

                AppController.getInstance().setPendingFundsRequest(null);
                SelectCrewActivity activity = SelectCrewActivity.this;
                FundsFillingActivity.start(activity, () -> runAfterFunds(activity));
            }

            @Override
            public void onCancel() {
                runPendingCallback();

                AppController.getInstance().setPendingFundsRequest(null);
                if (cd.CrewTypesManager.getInstance().isResetPending()) {
                    cd.CrewTypesManager.getInstance().setResetPending(false);
                    cd.CrewTypesManager.getInstance().reset();
                }
            }
        };
    }


    /**
     * A null state or any state other than UP and DOWN gives false.
     */
    private boolean isPanelAnimating() {
        boolean isDown = callback == SlidingPanel.PanelState.DOWN;
        boolean isUp = callback == SlidingPanel.PanelState.UP;
        return callback != null && (isDown || isUp);
    }

    /**
     * Alpha is reset to 1 so a view hidden mid-fade is not invisible when shown again. The chat
     * view is made visible while the order views are hidden.
     */
    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setAlpha(1);
            orderContentView.setVisibility(View.GONE);
        }
        if (crewListView != null) {
            crewListView.setVisibility(View.GONE);
            crewListView.setAlpha(1f);
        }
        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.GONE);
        }
        if (chatView != null) {
            chatView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        }
    }

    /**
     * Nothing runs when doneCallback is null. onDone is called once before teardown and again
     * after the views are cleared, so a callback must tolerate being called twice.
     */
    private void onOrderFinished(StatusView.DoneCallback doneCallback, long orderId) {
        if (doneCallback != null) {
            doneCallback.onDone();
            cancelOrderSubscription();

            CrewType crewType = cd.CrewTypesManager.getInstance().getSelectedCrewType();
            // The reset is only flagged here; it is carried out later by the onCancel of either
            // funds callback.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isBusType())) {
                cd.CrewTypesManager.getInstance().setResetPending(true);
            }

            if (orderContentView != null) {
                orderContentView.resetContent();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.clearContent();
            }
            if (crewListView != null) {
                crewListView.setVisibility(View.INVISIBLE);
            }
            doneCallback.onDone();

            // This must run before cancelledOrderState is cleared below, because logOrderCancel
            // reads that field and logs nothing once it is null.
            logOrderCancel();

            // Only positive ids have a payment timer to clear. The key is the decimal string of
            // the id, for example 42 gives "42".
            if (orderId > 0) {
                PaymentManager.getInstance().clearPaymentTimer(String.valueOf(orderId));
            }
            PaymentManager.getInstance().setDeviceInfo(null);
            cancelledOrderState = null;
        }
    }

    private void applyOrderState(OrderState type) {
        updateOrderState(type);
    }

    private void logStatusOnTheWay() {
        Bundle params = new Bundle();
        kc.Analytics.getInstance().logEvent("on_status_crew_on_the_way", params);
    }

    /**
     * The loader is shown even when the user is not the order owner; only the snackbar is
     * owner-only.
     */
    private void showHoldFailSnackbar() {
        showLoaderDialog();
        if (isCurrentUserOrderOwner()) {
            // Indefinite length keeps the notice until its action is pressed.
            holdFailSnackbar = Snackbar.make(rootLayout, R.string.select_crew_status_view_payment_type_changed_msg, BaseTransientBottomBar.LENGTH_INDEFINITE);
            holdFailSnackbar.setAction(R.string.app_error_dialog_btn, this::onWarningClick);
            View view = holdFailSnackbar.getView();
            TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
            // Raised to 7 lines so the longer payment message is not cut short.
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
            holdFailSnackbar.t0(ContextCompat.getColor(this, R.color.white));
            // The cast requires the snackbar view to sit in a FrameLayout parent; a
            // CoordinatorLayout parent found from rootLayout would make this cast throw. Moving it
            // to Gravity.TOP puts the notice at the top of the screen.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.gravity = Gravity.TOP;
            view.setLayoutParams(lp);
            holdFailSnackbar.show();
            refreshLayout();
        }
    }


    /**
     * The local value shadows the bottomContainerHeight field, which is left unchanged. chatView
     * is not null-checked here, so it must already exist.
     */
    private void updateOrderContentLayout() {
        int bottomContainerHeight = ih.LayoutMetrics.getBottomContainerHeight();

        ViewGroup.LayoutParams lp = bottomContainer.getLayoutParams();

        lp.height = bottomContainerHeight;
        bottomContainer.setLayoutParams(lp);
        bottomContainer.requestLayout();

        CreatedOrder createdOrder = AppController.getInstance().getCreatedOrder();
        chatView.setCreatedOrder(createdOrder);
    }

    public static void onLoadError(SelectCrewActivity activity, Throwable er) {
        activity.handleLoadError(er);
    }

    /**
     * When the auction view is visible, the callback goes to showCallbackFlow instead of being run
     * here. The penalty snackbar is shown first in either case.
     */
    private void closeWithCallback(BaseActivity.Callback callback) {
        if (AppController.getInstance().hasPenalty()) showPenaltySnackbar();

        if (auctionView != null && auctionView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            showCallbackFlow(callback);
        } else if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * The full measured height is used only for a "driver_refused" order whose container is
     * EXPANDED. With no created order in status mode, measureSheetsWidth is used instead. The crew
     * list height is then added, for example 300 + 120 = 420.
     */
    private int computeContentHeight() {
        int contentHeight = 0;
        if (orderContentView != null) {
            if (orderContentView.isStatusMode()) {
                CreatedOrder createdOrder = AppController.getInstance().getCreatedOrder();
                if (createdOrder != null) {
                    if (createdOrder.getState() != null && createdOrder.getState().equals("driver_refused") && orderContentView.getAnimatingState() == ContainerState.EXPANDED) {
                        contentHeight += orderContentView.getMeasuredHeight();
                    } else {
                        contentHeight += orderContentView.getContentHeight();
                    }
                } else {
                    contentHeight += measureSheetsWidth();
                }
            } else {
                contentHeight += orderContentView.getContentHeight();
            }
        }
        if (crewListView != null) {
            contentHeight += AnimationHelper.getViewHeight(crewListView);
        }
        return contentHeight;
    }


    /**
     * Returning false leaves the touch unconsumed so the view still handles it. onContentTouch and
     * onMenuTouch behave the same way.
     */
    private boolean onOverlayTouch(View view, MotionEvent motionEvent) {
        animationController.handleTouch(mainMenuView, activityPauseHandler.getBlackBackground(), motionEvent);
        return false;
    }

    /**
     * Alpha is restored along with visibility for the same reason as in hideOrderViews.
     */
    private void showMainViews() {
        if (activityPauseHandler != null) {
            activityPauseHandler.setVisibility(View.VISIBLE);
            activityPauseHandler.setAlpha(1f);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
        if (cancelOrderView != null) {
            cancelOrderView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        }
    }


    /**
     * cancelledOrderState is cleared first so a later logOrderCancel logs nothing for this order.
     * A CancelOrderException goes to handleCancelOrder and never reaches the callback.
     */
    private void handleOrderError(StatusView.ErrorCallback callback, Throwable er) {
        cancelledOrderState = null;
        wd.ErrorReporter.getInstance().report(er);
        if (er instanceof CancelOrderException) {
            handleCancelOrder();
        } else if (callback != null) {
            callback.onError(er);
        }
    }


    // Попеременно меняет цвета счётчика сообщений
    private Long toggleMsgCountColor(Long v) {
        if (isFirstLaunch) {
            int color = ContextCompat.getColor(this, R.color.accent);
            crewListView.getMsgCount().setTextColor(color);
            crewListView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int color = ContextCompat.getColor(this, R.color.white);
            crewListView.getMsgCount().setTextColor(color);
            crewListView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        isFirstLaunch = !isFirstLaunch;
        return v;
    }

    /**
     * On failure updateMainState runs twice: once inside onAuctionError2 and once here.
     */
    private void onRequestResult(boolean isSuccess) {
        if (!isSuccess) {
            onAuctionError2(null);
        }
        updateMainState();
    }

    private void logDriverCall() {
        Bundle params = new Bundle();
        kc.Analytics.getInstance().logEvent("on_driver_call", params);
    }


    /**
     * Only the order owner with a created order that has a state sees these notices.
     * paymentOptions is dereferenced without a check, so it must be set here. A failed hold is
     * checked first. Waiting-for-confirm is not gated by awaitingDialogShown. Each notice is shown
     * at most once, guarded by holdFailShown, crewsLoaded and the AppController flag.
     */
    private void handleAutoPaymentHoldState() {
        if (isCurrentUserOrderOwner()) {
            AppController manager = AppController.getInstance();
            CreatedOrder createdOrder = manager.getCreatedOrder();
            if (createdOrder != null && createdOrder.getState() != null) {
                PaymentManager paymentManager = PaymentManager.getInstance();
                PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
                // While awaitingDialogShown is set, a failed hold falls through to the later
                // branches instead of showing the snackbar.
                if (!awaitingDialogShown && paymentOptions.autoPaymentHoldStateIsFailed()) {
                    if (!holdFailShown && !createdOrder.isStateCancelled() && !createdOrder.isOrderEnds()) {
                        holdFailShown = true;
                        showHoldFailSnackbar();
                    }
                } else if (paymentOptions.autoPaymentHoldStateIsWaitingConfirm()) {
                    if (!crewsLoaded && !createdOrder.isStateCancelled() && !createdOrder.isOrderEnds()) {
                        crewsLoaded = true;
                        showHoldConfirmDialog();
                    }
                } else if (!awaitingDialogShown && paymentOptions.autoPaymentHoldStateIsSuccess() && !createdOrder.isStateCancelled()) {
                    if (!manager.isHoldSuccessShown()) {
                        manager.markHoldSuccessShown();
                        showHoldSuccessSnackbar();
                    }
                }
            }
        }
    }

    private void showReferralWarning() {
        if (isReferralLinkOpened()) {
            showMessageDialog(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    public static void onCreateOrderError(SelectCrewActivity activity, Throwable er) {
        activity.handleCreateOrderError(er);
    }

    public static void onCrewsLoaded(SelectCrewActivity activity, List models) {
        activity.onCrewsReceived(models);
    }

    public static void onEventsLoaded(SelectCrewActivity activity, List models) {
        activity.onEventsUpdated(models);
    }

    public static void onPreliminaryInfoLoaded(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfo(info);
    }

    /**
     * A transaction is prepared only when SberPay is used and no GPay transaction exists.
     */
    private g8.b_2 createPaymentResult() {
        PaymentManager manager = PaymentManager.getInstance();
        GpayTransaction transaction = null;
        PaymentOptions paymentOptions = manager.getPaymentOptions();
        if (paymentOptions != null) {
            transaction = paymentOptions.getGPayTransaction();
        }
        if (manager.isSberPayUsed() && transaction == null) {
            return manager.getPaymentHelper().prepareTransaction();
        }
        return g8.b_2.h();
    }

    private int getBottomPadding() {
        return measureSheetsWidth();
    }

    private boolean onContentTouch(View view, MotionEvent motionEvent) {
        animationController.handleTouch(mainMenuView, activityPauseHandler.getBlackBackground(), motionEvent);
        return false;
    }

    private void showStatusView() {
        if (activityPauseHandler != null) {
            activityPauseHandler.setVisibility(View.VISIBLE);
            activityPauseHandler.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.prepareStatusMode();
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.showStatus();
            orderContentView.refreshStatus();
        }
    }


    private void onStatusError(Throwable er) {
        showCannotCancelDialog();
        wd.ErrorReporter.getInstance().report(er);
    }

    private static void ignoreLong(Long v) {
    }

    private void logStatusMovingToSource() {
        Bundle params = new Bundle();
        kc.Analytics.getInstance().logEvent("on_status_moving_to_source_address", params);
    }

    private void showHoldSuccessSnackbar() {
        showLoaderDialog();
        if (isCurrentUserOrderOwner()) {
            // Unlike the fail notice, this one dismisses itself and skips refreshLayout.
            snackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, BaseTransientBottomBar.LENGTH_LONG);
            snackbar.setAction(R.string.app_error_dialog_btn, this::onInfoClick);
            View view = snackbar.getView();
            TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
            snackbar.t0(ContextCompat.getColor(this, R.color.white));
            // Same constraint as the hold-fail snackbar: the snackbar view's parent must give
            // FrameLayout.LayoutParams, or this cast throws.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.gravity = Gravity.TOP;
            view.setLayoutParams(lp);
            snackbar.show();
        }
    }

    public static g8.v_2 requestWithDeviceInfo(SelectCrewActivity activity, DeviceInfo info) {
        return activity.createOrderWithDevice(info);
    }

    public static void onNotifyError(StatusView.ErrorCallback callback, Throwable er) {
        notifyError(callback, er);
    }

    public static g8.v_2 onOrderCreated(SelectCrewActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return activity.createOrderPayment(manager, response);
    }

    public static void onCardPayment(SelectCrewActivity activity, CardPayment payment) {
        activity.handleCardPayment(payment);
    }

    private void clearOrderPayments() {
        CreatedOrder createdOrder = AppController.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            PaymentManager.getInstance().clearHoldState(createdOrder.getOrderId());
            PaymentManager.getInstance().clearPaymentState(createdOrder.getOrderId());
            PaymentManager.getInstance().clearCardState(createdOrder.getOrderId());
        }
    }

    private boolean onMenuTouch(View view, MotionEvent motionEvent) {
        animationController.handleTouch(mainMenuView, activityPauseHandler.getBlackBackground(), motionEvent);
        return false;
    }

    /**
     * The dimension is truncated to whole pixels, for example 16.5 becomes 16.
     */
    private void applyCornerRadius() {
        int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        AnimationHelper.setCornerRadius(contentLayout, radius);
        cornerRadiusApplied = true;
    }

    private void onStatusShown() {
        crewListView.show();
        handleOrderRestoration();
    }

    private static boolean isCancelErrorHandler(SelectCrewActivity activity, Throwable er) {
        return activity.isRecoverableError(er);
    }

    /**
     * Only a non-empty state is logged, and the event is flushed straight after.
     */
    private void logOrderCancel() {
        if (cancelledOrderState != null && !cancelledOrderState.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("order_state", cancelledOrderState);
            kc.Analytics.getInstance().logEvent("on_order_cancel", params);
            kc.Analytics.getInstance().flush();
        }
    }

    /**
     * Any price above zero asks for confirmation; zero or less goes to the cancel screen if
     * enabled, otherwise to the order panel.
     */
    private void updatePanelForPrice(double price) {
        if (price > 0) {
            showCancelOrderConfirm(getOrderState());
        } else {
            if (ee.OrderSettings.getInstance().isCancelScreenEnabled()) {
                showCancelState(getOrderState());
            } else {
                showOrderPanel(getOrderState());
            }
        }
    }

    public static boolean isPreliminaryResult(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        return activity.isPreliminaryAllowed(info);
    }

    public static void onHoldResultReceived(SelectCrewActivity activity, boolean z) {
        activity.onHoldResult(z);
    }

    private void toggleTrackingService() {
        if (dd.TrackingManager.getInstance().isRunning()) {
            dd.TrackingManager.getInstance().stop();
        } else {
            dd.TrackingManager.getInstance().start();
        }
    }

    /**
     * When no preliminary data is needed, an empty OrderPreliminaryInfo is supplied so callers
     * handle one result type.
     */
    private t_2 getPreliminaryInfoSingle() {
        if (isPreliminaryNeeded()) {
            return AppController.getInstance().loadPreliminaryInfo();
        }
        return t_2.p(new OrderPreliminaryInfo());
    }

    /**
     * Content is reset only when no created order exists.
     */
    private void refreshOrderContent() {
        if (AppController.getInstance().getCreatedOrder() == null) {
            if (orderContentView != null) {
                orderContentView.resetOrder();
            }
        }
    }

    private void refreshMainMenu() {
        mainMenuView.refresh();
    }

    private void onStatusHidden() {
        crewListView.hide();
        handleOrderRestoration();
    }

    // Ошибки обрабатываются через shouldRetryOnError, ожидание ограничено 3 секундами
    private kb.a_2 subscribeWithTimeout(g8.f_2 orderState) {
        return orderState.C(error -> shouldRetryOnError(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }
}
