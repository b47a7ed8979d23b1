package ru.zenrenix.taxophone.view.activities;

import alerts.DialogBuilder;
import analytics.Analytics;
import anim.AnimationParams;
import animation.AnimationRunner;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Keep;

import com.google.android.material.snackbar.Snackbar;

import core.AppController;
import dialogs.AccelerationHintDialog;
import dialogs.CancelOrderDialog;
import dialogs.CrewOptionsDialog;
import dialogs.CrewTypesListener;
import dialogs.PromptDialog;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import listeners.OrderEventsListener;
import logging.ErrorReporter;
import panel.SlidingPanel;
import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationObserver;
import ru.zenrenix.taxophone.utils.animation_utils.Animations;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.DisplayableView;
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

import state.ContainerState;
import state.ContentState;
import state.OrderState;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener,
        OrderContentView.Listener, MapView.Listener, MapViewTouchableLayer.TouchListener, StatusView.Listener,
        DisplayableView.Listener, CrewDisplayView.Listener, CrewDisplayView.CancelListener,
        CrewOptionsDialog.Listener, CrewTypesListener.Callback, ChatView.Listener, ClickListenerHost.Listener,
        OrderEventsListener, SlideView.Listener, MainMenuView.Listener, AnimationObserver.Listener,
        AccelerationHintDialog.Listener {
    private View overlayView;
    private ComplexAnimatorController animatorController;
    private AnimationRunner animationRunner;
    private float downY;
    private float downX;
    private boolean accelerationHintSuppressed;
    private Snackbar snackbar;
    private boolean restoringOrder;
    private j8.b_2 crewsSubscription;
    private j8.b_2 auctionDisposable;
    private j8.b_2 crewSubscription;
    private boolean accelerationHintShown;
    private int screenHeight;
    private boolean stopped;
    private OrderState orderState;
    private OrderState previousOrderState;
    private ContentState markersDisplayingType;
    private ViewGroup rootLayout;
    private ViewGroup contentLayout;
    private InterceptableFrameLayout interceptLayout;
    OrderContentView orderContentView;
    private StatusView crewListView;
    private DisplayableView auctionView;
    private CrewDisplayView cancelOrderView;
    private ChatView chatView;
    private SlideView activityPauseHandler;
    private MainMenuView mainMenuView;
    private SlidingPanel.PanelState callback;
    private MapView mapView;
    private PanelAnimator animationHelper;
    private final j8.a_2 disposables = new j8.a_2();
    /**
     * This stays true until the auction list is maximized for the first time.
     */
    private boolean firstLaunch = true;
    private boolean crewsAnimating = false;
    /**
     * When false, shouldCollapseContainer collapses a DOWN panel even without force.
     */
    private boolean downSwipeAllowed = false;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * This is true only with the panel DOWN and the container taller than its minimum, and then
     * only when forced or when a downward swipe is not allowed. The minimum is the item height
     * when a crew is selected, otherwise the info text height.
     */
    private boolean shouldCollapseContainer(boolean force) {
        int minHeight = AppController.getInstance().getSelectedCrew() != null
                ? orderContentView.getItemHeight()
                : orderContentView.getInfoTextHeight();
        ViewGroup.LayoutParams layoutParams = interceptLayout.getLayoutParams();
        return (force || !downSwipeAllowed) && callback == SlidingPanel.PanelState.DOWN && layoutParams.height > minHeight;
    }

    private void onAvailableCrewsExpanded() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        updateContainerLayout();
    }

    /**
     * The loading flag is cleared whether the load succeeded or not.
     */
    private void onAgreementLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            AgreementActivity.start(this);
        } else {
            showError(R.string.download_agreement_error);
        }
        if (orderContentView != null) {
            orderContentView.setAgreementLoading(false);
        }
    }

    /**
     * The steps run in this order: reset, switch to STATUS, refresh, clear crewsAnimating, run
     * onFinish, then set the map padding. When orderContentView is null, nothing runs, including
     * onFinish.
     */
    private void resetOrderContentToStatus(final Animations.EndListener onFinish) {
        if (orderContentView != null) {
            try {
                orderContentView.resetContent();
                orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                orderContentView.refreshContent();
                crewsAnimating = false;
                if (onFinish != null) {
                    onFinish.onEnd();
                }
                if (mapView != null && canUpdateMapPadding()) {
                    mapView.setBottomPadding(getMapBottomPadding());
                }
            } catch (NullPointerException error) {
                // views may already be released while the screen is closing
            }
        }
    }

    private void runAuctionExpandAnimation(AnimationParams params, final Animations.EndListener endCallback) {
        // When the list is already MAXIMIZED, nothing runs and endCallback is never called.
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            // Animations still running are handed over together with the new ones, so the runner
            // can settle both sets.
            Queue despawnAnimation = animatorController.collectRunningAnimations();
            Queue spawnAnimation = animatorController.buildAnimations(params, ComplexAnimatorController.Animation.AUCTION_EXPAND, null, this::applyCornerRadius);
            animationRunner.run(spawnAnimation, despawnAnimation, endCallback);
        }
    }

    /**
     * Without a created order, the payment reset receives order id 0.
     */
    private void onPaymentError(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
        if (isVisibleToUser()) {
            showSnackbar(rootLayout, R.string.activity_finish_order_payment_error, false);
        }
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        PaymentManager.getInstance().resetPayment(order != null ? order.getOrderId() : 0L);
    }

    /**
     * Each call overwrites crewsSubscription. Earlier subscriptions remain held by disposables,
     * not by the field.
     */
    private void scheduleCrewsRefresh() {
        crewsSubscription = g8.b_2.E(5L, TimeUnit.SECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .A(this::resetUserInteracted);

        disposables.c(crewsSubscription);
    }

    /**
     * The subscription is kept only in disposables. Errors go to the error reporter instead of
     * reaching onRefreshTimer.
     */
    private void scheduleRefresh() {
        j8.b_2 refreshSubscription = g8.b_2.E(1000L, TimeUnit.MILLISECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(this::onRefreshTimer, ErrorReporter.getInstance()::report);
        disposables.c(refreshSubscription);
    }

    /**
     * These static methods let lambdas and other classes reach the activity's private handlers.
     */
    public static boolean checkRetryableError(SelectCrewActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    public static void forwardRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static void forwardAvailabilityResult(SelectCrewActivity activity, Boolean available) {
        activity.onAvailabilityResult(available);
    }

    private void setOverlayTouchListener() {
        overlayView.setOnTouchListener((view, event) -> onOverlayTouch(view, event));
    }

    /**
     * With no cancel state, no cancel action is offered.
     */
    private DisplayableView.CancelListener getCancelListener() {
        if (cancelOrderView.getCancelState() != null) {
            return this::onCancelRequested;
        }
        return null;
    }

    /**
     * A tap is a release within 30 px of the press on both axes, and the check is strict. For
     * example, a press at (100, 200) and a release at (125, 229) is a tap, but a release at (100,
     * 230) is not.
     */
    private boolean isTapWithinSlop(float x, float y) {
        float startY = downY;
        boolean withinSlop = false;
        // -1 marks that no touch has started yet
        if (startY != -1.0F && downX != -1.0F) {
            float deltaY = Math.abs(startY - y);
            float deltaX = Math.abs(downX - x);
            if (deltaY < 30.0F && deltaX < 30.0F) {
                withinSlop = true;
            }
        }
        return withinSlop;
    }

    private void onUnavailableCrewsCollapsed() {
        orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        updateContainerLayout();
    }

    private void onAgreementLoadError(Throwable throwable) {
        if (orderContentView != null) {
            orderContentView.setAgreementLoading(false);
        }
        showError(R.string.download_agreement_error);
        ErrorReporter.getInstance().report(throwable);
    }

    private void resetUserInteracted() {
        mapView.setUserInteracted(false);
    }

    /**
     * A move into NEW from awaiting arrival, from restoring an order or from crew arrived is not
     * counted as a change. With either state null, nothing counts as changed.
     */
    private boolean hasOrderStateChanged() {
        OrderState previous = this.previousOrderState;
        OrderState current = this.orderState;
        if (previous != null && current != null) {
            if ((previous == OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS || previous == OrderState.RESTORE_EXISTING_ORDER)
                    && current == OrderState.NEW) {
                return false;
            }
            if (previous == OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS && current == OrderState.NEW) {
                return false;
            }
            return !previous.equals(current);
        }
        return false;
    }

    /**
     * The layout, buttons and markers are refreshed even when the state is null. Nothing at all
     * runs once the screen is stopped.
     */
    private void applyOrderState() {
        if (stopped) {
            return;
        }
        refreshLayout();
        refreshButtons();
        refreshMarkers();
        // The acceleration hint takes precedence, and the order hint is prepared only when the
        // acceleration hint is not shown.
        if (shouldShowAccelerationHint()) {
            showAccelerationHint();
        } else if (shouldPrepareOrderHint()) {
            prepareOrderHint();
        }
        OrderState state = this.orderState;
        if (state == null) {
            return;
        }
        if (state.equals(OrderState.ORDER_STATE_WAITING_HOLD)) {
            showWaitingHold();
        } else if (state.equals(OrderState.AUTO_SEARCH)) {
            showAutoSearch();
        } else if (state.equals(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
            showAutoSearchForExistingOrder();
        } else if (state.equals(OrderState.NEW)) {
            // The pending order is dropped only when the order has not been accepted.
            if (!AppController.getInstance().isOrderAccepted()) {
                AppController.getInstance().setPendingOrder(null);
            }
            showNewOrder();
        } else if (state.equals(OrderState.AUTO_SEARCH_CANCELED)) {
            showAutoSearchCanceled();
        } else if (state.equals(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
            showCrewCheckCanceled();
        } else if (state.equals(OrderState.CREW_UNAVAILABLE)) {
            showCrewUnavailable();
        } else if (state.equals(OrderState.CREW_AVAILABLE)) {
            showCrewAvailable();
        } else if (state.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
            // Crew-related states first collapse the container back to STATUS when needed.
            // Otherwise they wait for running animations to finish before showing their content.
            if (needsCollapseToStatus()) {
                collapseToStatus(this::showAwaitingArrival);
            } else {
                runAfterAnimations(this::showAwaitingArrival);
            }
        } else if (state.equals(OrderState.MOVING_TO_SOURCE_ADDRESS)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::showMovingToSource);
            } else {
                runAfterAnimations(this::showMovingToSource);
            }
        } else if (state.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::showCrewAssigned);
            } else {
                runAfterAnimations(this::showCrewAssigned);
            }
        } else if (state.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::showCrewArrived);
            } else {
                runAfterAnimations(this::showCrewArrived);
            }
        } else if (state.equals(OrderState.CREW_IS_ON_THE_WAY)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::showCrewOnTheWay);
            } else {
                runAfterAnimations(this::showCrewOnTheWay);
            }
        } else if (state.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
            showOrderCalculated();
        } else if (state.equals(OrderState.PAY_TYPE_DEFINED)) {
            showPayTypeDefined();
        } else if (state.equals(OrderState.TRIP_COMPLETED)) {
            showTripCompleted();
        } else if (state.equals(OrderState.ORDER_ABORTED)) {
            showOrderAborted();
        } else if (state.equals(OrderState.ORDER_CANCELED)) {
            showOrderCanceled();
        } else if (state.equals(OrderState.RESTORE_EXISTING_ORDER)) {
            showRestoredOrder();
        } else if (state.equals(OrderState.IN_QUEUE)) {
            showInQueue();
        }
    }

    /**
     * Both flags are set before the dialog is displayed, so the hint counts as shown even if
     * display does not happen.
     */
    private void showAccelerationHint() {
        if (!accelerationHintSuppressed) {
            accelerationHintShown = true;
            AppController.getInstance().setAccelerationHintShown(true);
            AccelerationHintDialog.Params params = createAccelerationHintParams();
            AccelerationHintDialog dialog = new AccelerationHintDialog(params);
            dialog.setListener(this);
            dialog.display(getSupportFragmentManager(), "ACCELERATION_HINT_DIALOG_TAG");
        }
    }

    /**
     * The field is cleared after f(), so a repeated call does nothing.
     */
    private void disposeCrewSubscription() {
        j8.b_2 subscription = crewSubscription;
        if (subscription != null) {
            subscription.f();
            crewSubscription = null;
        }
    }

    public static void forwardLogError(Throwable error) {
        logError(error);
    }

    public static void forwardUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.onUpdateError(error);
    }

    private void setContentTouchListener() {
        contentLayout.setOnTouchListener((view, event) -> onContentTouch(view, event));
    }

    /**
     * Without a created order, the height depends on whether the uncreated order has a selected
     * crew. A "new" order that is not yet accepted still uses the info text height.
     */
    private int computeInfoHeight() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        UncreatedOrder uncreatedOrder = AppController.getInstance().getUncreatedOrder();
        if (order == null) {
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                return orderContentView.getItemHeightForSelection();
            }
            return orderContentView.getInfoTextHeight();
        }
        String state = order.getState();
        boolean accepted = AppController.getInstance().isOrderAccepted();
        if (state != null && state.equals("new") && !accepted) {
            return orderContentView.getInfoTextHeight();
        }
        // Once past the "new" check, a selected crew gives the state item height, otherwise the
        // selection item height.
        if (AppController.getInstance().getSelectedCrew() != null) {
            return orderContentView.getItemHeightForState();
        }
        return orderContentView.getItemHeightForSelection();
    }

    private boolean hasAssignedCrew() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    /**
     * UNKNOWN starts no animation.
     */
    private void animateCrewsChoice() {
        CrewsChoice choice = crewsChoice;
        if (choice == CrewsChoice.AVAILABLE) {
            animationHelper.animateExpand(createAnimationParams(null), this::onAvailableCrewsExpanded);
        } else if (choice == CrewsChoice.UNAVAILABLE) {
            animationHelper.animateCollapse(createAnimationParams(null), this::onUnavailableCrewsCollapsed);
        }
    }

    private void onCrewsListLoaded(List crews) {
        if (orderContentView != null) {
            orderContentView.updateCrewsList();
        }
    }

    private static void finishScreen(SelectCrewActivity activity) {
        activity.closeScreen();
    }

    /**
     * This requires a created order and an auctionDisposable that is either null or reports i().
     */
    private boolean canSubscribeToBid() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order != null && (auctionDisposable == null || auctionDisposable.i());
    }

    private void handleCreateOrderResponse(OrderForCreatingResponse response) {
        handleResponse(response.data,
                () -> onCreateResponseSuccess(response),
                () -> onCreateResponseError(response),
                this::onCreateResponseFailure);
    }

    private void showLaunchTypeErrorDialog() {
        new DialogBuilder.Builder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, () -> finishScreen(this))
                .setCancelable(false)
                .show(DialogBuilder.Builder.defaultType());
    }

    /**
     * A bid of zero or less is ignored. The earlier auctionDisposable is released only for a
     * positive bid.
     */
    private void subscribeToBid() {
        double bidValue = mainMenuView.getValue();
        if (bidValue > 0.0) {
            if (auctionDisposable != null) {
                auctionDisposable.f();
                auctionDisposable = null;
            }
            // The new subscription is kept only in disposables, not in auctionDisposable.
            j8.b_2 bidSubscription = AppController.getInstance()
                    .updateBid(bidValue)
                    .C(f9.a_2.b())
                    .t(i8.a_2.a())
                    .A(response -> forwardBidUpdated(this, response), error -> forwardBidError(this, error));
            disposables.c(bidSubscription);
        }
    }

    public static void forwardBidValueChanged(SelectCrewActivity activity, Double value) {
        activity.onBidValueChanged(value);
    }

    private void setInterceptTouchListener() {
        interceptLayout.setOnTouchListener((view, event) -> onInterceptTouch(view, event));
    }

    /**
     * Negative costs are shown as 0. An exact cost uses a bare "%s" with no "from" prefix, and the
     * short format bypasses the format string entirely.
     */
    private String formatMinimalCost(double cost) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        AppController appController = AppController.getInstance();
        String format = appController.isCostExact() ? "%s" : getString(R.string.available_crew_minimal_cost_format_from);
        if (appController.useShortCostFormat()) {
            return PaymentManager.getInstance().formatCost(Math.max(cost, 0.0));
        }
        return String.format(format, paymentManager.formatAmount(Math.max(cost, 0.0)));
    }

    /**
     * Having no created order at all also counts as refused.
     */
    private boolean isOrderRefused() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order == null || order.getState() != null && order.getState().equals("driver_refused");
    }

    /**
     * firstLaunch is cleared and the analytics event is logged on every maximize, not only the
     * first.
     */
    private void onAuctionListMaximized() {
        hideOverlays();
        swapViews(interceptLayout, activityPauseHandler);
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        updateContainerLayout();
        firstLaunch = false;
        logAuctionListOpened();
    }

    /**
     * A result that arrives after cost loading was cleared does not show the cost again.
     */
    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
        if (orderContentView != null && orderContentView.isCostLoading()) {
            orderContentView.setCostLoading(false);
            orderContentView.showCost();
        }
    }

    private void onCancelDialogDismissed() {
        // The cancel view is hidden only if it is still visible when the dialog closes.
        if (cancelOrderView != null && cancelOrderView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            setCancelViewShown(false);
        }
    }

    /**
     * The auction is waiting when it is enabled but not yet started.
     */
    private boolean isAuctionWaiting() {
        return AppController.getInstance().isAuctionEnabled() && !AppController.getInstance().isAuctionStarted();
    }

    private void logAcceleration() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", auctionView.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", bundle);
    }

    private void showCancelOrderDialog() {
        CancelOrderDialog dialog = new CancelOrderDialog();
        dialog.setCancelable(true);
        dialog.setCallback(this::onCancelDialogDismissed);
        dialog.show(getSupportFragmentManager(), "ORDER_CANCEL_DIALOG_TAG");
    }

    /**
     * The chat opens on its own only when the counter was empty before and the chat is not
     * visible. A counter that is already showing is just updated.
     */
    private void updateChatBadge(boolean isCrewChat) {
        if (crewListView != null) {
            if (AppController.getInstance().isChatEnabled()) {
                int unreadMessages = getUnreadMessageCount(isCrewChat);
                if (unreadMessages > 0) {
                    if (crewListView.getMsgCount().getText() == null || crewListView.getMsgCount().getText().toString().isEmpty()) {
                        if (chatView != null && chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE) {
                            openChat();
                        }
                    }
                    crewListView.getMsgCount().setText(String.valueOf(unreadMessages));
                    crewListView.getMsgCount().setVisibility(View.VISIBLE);
                    startChatCounterAnimation();
                    // Returning here skips the counter reset below, which runs when chat is
                    // disabled or nothing is unread.
                    return;
                }
            }

            crewListView.getMsgCount().setText(null);
            crewListView.getMsgCount().setVisibility(View.INVISIBLE);
            stopChatCounterAnimation();
        }
    }

    public static void forwardOrderUpdated(SelectCrewActivity activity, AppController appController, boolean fromReserve,
                                           UpdatedOrder.Response response) {
        activity.onOrderUpdated(appController, fromReserve, response);
    }

    /**
     * The listener removes itself on the first layout pass, so the height is read only once.
     * screenHeight stays 0 until then.
     */
    private void observeScreenHeight() {
        View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                screenHeight = contentView.getHeight();
                if (orderContentView != null) {
                    orderContentView.setScreenHeight(screenHeight);
                }
            }
        });
    }

    /**
     * An order with no selected crew yields AUTO_SEARCH_CANCELED even when its state is
     * "waiting_confirm". Only with a crew selected is that state checked.
     */
    private OrderState computeCancelState() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        CrewInfo selectedCrew = AppController.getInstance().getSelectedCrew();
        if (order != null && selectedCrew == null) {
            return OrderState.AUTO_SEARCH_CANCELED;
        }
        if (order != null && order.getState() != null && order.getState().equals("waiting_confirm")) {
            return OrderState.CHECKING_CREW_AVAILABILITY_CANCELED;
        }
        return OrderState.ORDER_CANCELED;
    }

    /**
     * Both null and NOT_DETECTED mean no swipe was seen.
     */
    private boolean isSwipeDetected() {
        return callback != null && callback != SlidingPanel.PanelState.NOT_DETECTED;
    }

    private void maximizeAuctionList() {
        animationHelper.animateMaximize(createAnimationParams(null), this::onAuctionListMaximized);
    }

    private void onPreliminaryInfoError(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
        if (orderContentView != null) {
            orderContentView.setCostLoading(false);
        }
    }

    private void onCloseClick(View view) {
        closeOrderContent();
    }

    /**
     * This applies only to an existing order. With no order, the timezone is not treated as
     * missing.
     */
    private boolean isDepartureTimezoneMissing() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order != null && order.getDepartureTimezone() == null;
    }

    private void logAuctionListOpened() {
        Analytics.getInstance().logEvent("on_auction_driver_list_open", new Bundle());
    }

    private void showOrderPromptDialog() {
        showPromptDialog(new PromptDialog.Listener() {
            @Override
            public void onConfirm() {
                SelectCrewActivity.this.onPromptConfirmed();
            }

            @Override
            public void onDecline() {
                SelectCrewActivity.this.onPromptDeclined();
            }
        });
    }

    /**
     * With chat disabled, the current icon is left unchanged.
     */
    private void updateChatIcon(boolean isCrewChat) {
        if (AppController.getInstance().isChatEnabled()) {
            Drawable iconWithoutCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_without_counter);
            Drawable iconWithCounter = BitmapUtils.getDrawable(R.drawable.ic_chat_with_counter);
            if (getUnreadMessageCount(isCrewChat) > 0) {
                if (crewListView != null) {
                    crewListView.setChatIcon(iconWithCounter);
                }
            } else {
                if (crewListView != null) {
                    crewListView.setChatIcon(iconWithoutCounter);
                }
            }
        }
    }

    public static void forwardChatError(SelectCrewActivity activity, Throwable error) {
        activity.onChatError(error);
    }

    /**
     * Without a created order, chat is never allowed. Otherwise the order state must be one of the
     * chat-enabled states.
     */
    private boolean canUseChat() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order != null) {
            return CreatedOrder.userCanUseChatStates().contains(order.getState());
        }
        return false;
    }
}
