package ru.zenrenix.taxophone.view.activities;

import ai.SlidingPanel;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import cd.AlarmController;

import cf.RoadEventsStore;

import com.google.android.material.snackbar.Snackbar;

import dd.OrderEditState;

import di.ContainerState;
import di.ContentState;
import di.CrewSearchState;
import di.OrderState;
import di.RoadEventMarker;

import ee.PenaltyInfo;

import fe.AppController;
import java.util.List;
import java.util.Queue;

import jh.AnimationParams;

import kc.AnalyticsTracker;

import app.payment.PaymentManager;

import kh.AnimationRunner;

import nc.AnalyticsScreens;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderErrors;
import ru.zenrenix.taxophone.provider.order_provider.internal.PendingOrderEdit;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.SlideView;
import ru.zenrenix.taxophone.view.view.select_crew.StatusView;
import ru.zenrenix.taxophone.view.view.select_crew.ClickListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.CrewDisplayView;
import ru.zenrenix.taxophone.view.view.DisplayableView;

import vh.AlertDialogHost;
import vh.CrewRequestHost;
import vh.CrewTypesListener;
import vh.IncorrectAttrDialog;
import vh.RoadEventDialog;
import vh.ConfirmDialog;

import wd.ErrorLogger;

import wh.DialogBuilder;
import wh.DialogHelper;

import xh.MessageFormatter;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener, OrderContentView.Listener,
        MapView.Listener, MapViewTouchableLayer.Listener, StatusView.Listener, DisplayableView.Listener,
        CrewDisplayView.ClickListener, CrewDisplayView.StateListener, CrewRequestHost.Listener, CrewTypesListener.Listener,
        ChatView.Listener, ClickListenerHost.Listener, hi.MapMoveListener, SlideView.Listener, MainMenuView.Listener,
        AnimationCallbacks.Listener, AlertDialogHost.Listener {

    /**
     * This is the same tag that DialogBuilder dialogs are shown with, so dismissBuilderDialog
     * finds them.
     */
    private static final String DIALOG_TAG = DialogBuilder.Builder.getTag();

    private View interceptLayout;
    private ComplexAnimatorController animatorController;
    private AnimationRunner animationRunner;
    private float downX;
    private float downY;
    private boolean directionLocked;
    private boolean dragForwarded;
    private boolean alertsBlocked;
    private View alertLayout;
    private TextView alertTitleView;
    private boolean overlayTouchBlocked;
    private TextView alertMessageView;
    private TextView alertButton;
    private boolean keepProgressDialog;
    private Snackbar snackbar;
    private Snackbar crewLimitSnackbar;
    private int bottomContainerHeight;
    private boolean penaltyAlertShown;
    private boolean queueAlertShown;
    private boolean alertShown;
    private boolean crewSuggested;
    private boolean doneButtonClicked;
    private boolean skipExpandAnimation;
    private boolean creatingOrder;
    private boolean pendingContentReset;
    private ContentState markersDisplayingType;
    private ViewGroup rootLayout;
    private Handler mainHandler;
    private InterceptableFrameLayout bottomContainerLayout;
    private Handler handler;
    private Runnable hideRunnable;
    OrderContentView orderContentView;
    private CrewListenerHost bottomCrewView;
    private StatusView crewListView;
    private DisplayableView auctionView;
    private CrewDisplayView cancelOrderView;
    private ChatView chatView;
    private SlideView activityPauseHandler;
    private SlidingPanel.PanelState swipeDirection;
    private SlidingPanel dialog;
    private boolean isMapLoaded;
    private AnimationHelper animationHelper;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 auxDisposables = new j8.a_2();
    private boolean firstLaunch = true;
    private boolean upSwipeAllowed = false;
    private boolean downSwipeAllowed = false;

    /**
     * Only a successful create or an unavailable crew reaches the state change at the end. Every
     * other outcome shows its dialog or error and returns early, so the order state is left
     * unchanged.
     */
    private void handleCreateOrderResponse(OrderForCreatingResponse response) {
        stopCreatingAnimation();
        // This is cleared before any branch, so every outcome, including the early returns, ends
        // the creating phase.
        creatingOrder = false;
        OrderState state;
        if (response.isOrderSuccessfullyCreated()) {
            AppController.getInstance().setCrewUnavailable(false);
            state = OrderState.CREW_AVAILABLE;
        } else {
            // Insufficient funds is checked before the crew checks, so it wins even when the crew
            // is also unavailable. Only this path dismisses the creating progress and re-enables
            // the find-crew button.
            if (response.isInsufficientFunds()) {
                dismissCreatingProgress();
                enableFindCrewButton();
                showPaymentDialog(false, canRefillByBankCard(), false, createFundsFillingListener());
                return;
            }
            // The balance, data, route and attribute checks run only when the crew is available
            // and its id was found. A missing crew goes straight to the unavailable state.
            if (!response.isCrewUnavailable() && !response.isCrewWithIdNotFound()) {
                if (response.isNegativeBalance()) {
                    showPaymentDialog(true, canRefillByBankCard(), false, createFundsFillingListener());
                    return;
                }
                if (response.isAttemptToCreateWithInsufficientData()) {
                    showInsufficientDataError();
                    return;
                }
                if (response.isRouteSuggest()) {
                    showRouteSuggestion(response);
                    return;
                }
                if (response.isIncorrectAttrValue()) {
                    AppController.getInstance().saveIncorrectAttrResponse(response);
                    PendingOrderEdit orderEdit = AppController.getInstance().getPendingOrderEdit();
                    // Retry is offered only when a pending edit exists and allows it. The captured
                    // edit is the one passed to the retry.
                    showIncorrectAttrDialog(response.getIncorrectAttrMessage(), orderEdit != null && orderEdit.isRetryAllowed(), false,
                            new IncorrectAttrDialog.Listener() {
                                @Override
                                public void onCancel() {
                                    // Cancelling drops the edited order and the order, and stops a
                                    // running alarm. It then returns to the main screen and closes
                                    // this one.
                                    AppController.getInstance().setEditedOrder(null);
                                    SelectCrewActivity.this.clearOrder();
                                    if (AlarmController.getInstance().isRunning()) {
                                        AlarmController.getInstance().setRunning(false);
                                        AlarmController.getInstance().stop();
                                    }
                                    MainActivity.start(SelectCrewActivity.this);
                                    SelectCrewActivity.this.finish();
                                }

                                @Override
                                public void onRetry() {
                                    // The retry-pending flag is cleared before the corrected order
                                    // is sent.
                                    AppController.getInstance().setRetryPending(false);
                                    SelectCrewActivity.this.retryWithCorrectedOrder(orderEdit);
                                }

                                @Override
                                public void onAttributeSelected(int position) {
                                    SelectCrewActivity.this.onAttributeSelected(position);
                                }
                            });
                    return;
                }
                showCreateOrderError();
                return;
            }
            // The secondary subscription is cancelled before the state switches to unavailable.
            cancelSecondarySubscription();
            AppController.getInstance().setCrewUnavailable(true);
            orderContentView.setOrderState(CrewSearchState.SELECTING_AVAILABLE_CREW);
            state = OrderState.CREW_UNAVAILABLE;
        }
        setOrderState(state);
        animateToStatus();
    }

    private void logOrderEditOpen() {
        AnalyticsTracker.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    private void showOrderCostChangedDialog() {
        // Both buttons cancel the price timer first, so it cannot fire after the user has chosen.
        DialogFragment costDialog = new ConfirmDialog(getOrderCost(), new ConfirmDialog.Listener() {
            @Override
            public void onDecline() {
                if (SelectCrewActivity.this.priceTimer != null) {
                    SelectCrewActivity.this.priceTimer.cancel();
                    SelectCrewActivity.this.priceTimer = null;
                }
                SelectCrewActivity.this.onOrderCostDeclined();
            }

            @Override
            public void onAccept() {
                if (SelectCrewActivity.this.priceTimer != null) {
                    SelectCrewActivity.this.priceTimer.cancel();
                    SelectCrewActivity.this.priceTimer = null;
                }
                // The displayed cost is stored as the accepted cost before the order is created
                // again.
                SelectCrewActivity.this.orderCost = SelectCrewActivity.this.getOrderCost();
                AppController.getInstance().setCostChangeAccepted(true);
                SelectCrewActivity.this.createOrder();
            }
        });
        // Back and outside taps cannot close this dialog. A dismiss is bound to the same path as
        // declining.
        costDialog.setCancelable(false);
        costDialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        bindDismissCallback(costDialog, this::onOrderCostDeclined);
    }

    private void resetOrderPayment() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().cancelPayment(String.valueOf(order.getOrderId()));
            PaymentManager.getInstance().setPendingPayment(null);
        }
    }

    private AnimationListenerUtils.Callback createAnimationCallback(Runnable runnable) {
        return () -> runAfterAnimation(runnable);
    }

    /**
     * On ACTION_DOWN only the topmost open layer is closed, checked in this order: auction, cancel
     * view, expanded sheet with edited addresses, edit mode, expanded sheet, then the collapsed
     * content. Returning false lets the event keep propagating.
     */
    private boolean onOverlayTouch(View view, MotionEvent event) {
        if (event != null && !overlayTouchBlocked) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Up and cancel are turned into a click on the overlay view.
                    interceptLayout.performClick();
                }
            } else {
                DisplayableView.DisplayState displayState = auctionView.getDisplayState();
                DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
                if (displayState.equals(visible)) {
                    closeAuction();
                } else if (cancelOrderView.getDisplayState().equals(visible)) {
                    closeCancelOrderView(false);
                } else if (orderContentView.isSheetExpanded() && orderContentView.hasEditedAddresses()) {
                    animateToDefaultState(createAnimationParams(null), null);
                } else if (orderContentView.isEditMode()) {
                    doneButtonClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.finishEditing();
                } else if (orderContentView.isSheetExpanded()) {
                    animateToExpandedState(createAnimationParams(null), null);
                } else {
                    collapseContent(() -> showMainState());
                }
            }
        }
        return false;
    }

    private static g8.v_2 requestGpayPayment(String paymentId, GpayTransaction transaction) {
        return PaymentManager.getInstance().checkPayment(paymentId);
    }

    private void onLoadError(Throwable throwable) {
        showCommonError();
        ErrorLogger.getInstance().log(throwable);
    }

    private void onEventsUpdated(List events) {
        refreshEventsView();
    }

    private void retryWithCorrectedOrder(PendingOrderEdit orderEdit) {
        // Without an edit or its order nothing is sent, and the bottom view is restored instead.
        if (orderEdit == null || orderEdit.getOrder() == null) {
            bottomCrewView.restoreState();
        } else {
            // The order is marked changed and the content reset before the new create request.
            OrderEditState.getInstance().setOrderChanged(true);
            AppController.getInstance().setEditedOrder(orderEdit.getOrder());
            orderContentView.resetState();
            createOrder();
        }
    }

    private void logPenaltyDialogShow() {
        AnalyticsTracker.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    private void showOrderInQueueAlert() {
        // The queue alert is shown at most once per screen and once per app flag. Unlike the
        // penalty alert it is never hidden on a timer.
        if (!alertsBlocked && !queueAlertShown && !AppController.getInstance().isQueueAlertShown()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.order_in_queue_snackbar_msg);
            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setOnClickListener(view -> onQueueAlertClick(view));
            alertButton.setTextColor(ContextCompat.getColor(this, R.color.accent));
            if (!queueAlertShown) {
                queueAlertShown = true;
                AnimationUtils.animateVisibility(alertLayout, true, null);
                AnimationUtils.animateVisibility(alertTitleView, true, null);
                AnimationUtils.animateVisibility(alertMessageView, true, null);
                AnimationUtils.animateVisibility(alertButton, true, null);
                AppController.getInstance().markAlertShown();
            }
        }
    }

    private void stopOrderPayments() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order != null) {
            PaymentManager.getInstance().stopPaymentPolling(order.getOrderId());
            PaymentManager.getInstance().clearPaymentState(order.getOrderId());
        }
    }

    private AnimationListenerUtils.Callback createContentAnimationCallback(Runnable runnable) {
        return () -> runAfterContentAnimation(runnable);
    }

    /**
     * This always returns true, so the map layer consumes every event, even when touch is
     * disabled.
     */
    private boolean handleMapTouch(View view, MotionEvent event) {
        if (isTouchEnabled() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The flag is reset at the start and end of each gesture, so every new gesture
                    // starts fresh.
                    firstLaunch = true;
                    animationHelper.scaleMapEvent(createAnimationParams(event), this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // isMapLoaded is set by the first move of a gesture, so beginDrag runs once
                    // per gesture. Up or cancel clears it again.
                    if (!isMapLoaded) {
                        isMapLoaded = true;
                        beginDrag(orderContentView);
                    }
                    if (firstLaunch && (isPanelCollapsible(true) || isDragAllowed(true))) {
                        animationHelper.scaleMapEvent(createAnimationParams(event), this);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    firstLaunch = true;
                    isMapLoaded = false;
                    animationHelper.resetFor(bottomContainerLayout);
                    animationHelper.scaleMapEvent(createAnimationParams(event), this);
                    break;
            }
            // Every event, including down and up, is also passed to the panel so it sees the full
            // gesture.
            dialog.dispatchTouch(event);
        }
        return true;
    }

    private g8.v_2 onDeviceInfoLoaded(DeviceInfo info) {
        return createPaymentRequest();
    }

    private void onAwaitingArrival() {
        setOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        animateToStatus();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void toggleAuctionPanel() {
        // If the content is not collapsed and the panel is closed, the content collapses first and
        // the auction opens after. If the panel is open, the list is hidden and the content
        // maximized.
        if (orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !activityPauseHandler.isOpened()) {
            collapseContent(() -> showAuctionPanel());
        } else if (activityPauseHandler != null && activityPauseHandler.isOpened()
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            crewListView.hideList();
            animateToMaximized(createAnimationParams(null), () -> onAuctionShown());
        }
    }

    private void logScreenView() {
        AnalyticsTracker.getInstance().logScreen(this, AnalyticsScreens.SELECT_CREW, getClass(), new Bundle());
    }

    private void showUpdateOrderError() {
        new DialogBuilder.Builder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.update_order_error_message)
            .setButton(R.string.app_ok, null)
            .setCancelable(false)
            .show(DialogBuilder.Builder.getTag());
    }

    private void dismissBuilderDialog() {
        DialogHelper.dismiss(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * This returns 0 when chat is unavailable. The chat view count comes first. The stored count
     * is used only when the view reports 0 and chatOnly is false. For example, with a view count
     * of 0 and a stored count of 3, the result is 3, or 0 when chatOnly is true.
     */
    private int getUnreadMessagesCount(boolean chatOnly) {
        int count = 0;
        if (AppController.getInstance().isChatAvailable()) {
            if (chatView != null) {
                count = chatView.getUnreadCount();
            }
            if (count == 0 && !chatOnly) {
                count = AppController.getInstance().getUnreadChatMessagesCount();
            }
        }
        return count;
    }

    private boolean onPanelTouch(View view, MotionEvent event) {
        if (isTouchEnabled() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down position is kept for the click test on release. It is -1 when no
                    // gesture is in progress.
                    downY = event.getRawY();
                    downX = event.getRawX();
                    trackSwipeDirection(event);
                    moveDragSurface(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (canDragPanel()) {
                        if (isSwipeDirectionDetected()) {
                            // While the panel can collapse or drag on its own, moves only keep
                            // tracking direction until it is locked, and the surface is not moved.
                            if (isPanelCollapsible(false) || isDragAllowed(false)) {
                                if (!directionLocked) {
                                    trackSwipeDirection(event);
                                }
                                break;
                            }
                            // the panel follows the finger only in the allowed swipe direction
                            if ((swipeDirection != SlidingPanel.PanelState.UP || !upSwipeAllowed)
                                    && (swipeDirection != SlidingPanel.PanelState.DOWN || !downSwipeAllowed)) {
                                break;
                            }
                            // Once a move in an allowed direction passes, the direction stays
                            // locked for the rest of the gesture.
                            directionLocked = true;
                        }
                        moveDragSurface(event);
                        dragForwarded = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    trackSwipeDirection(event);
                    // The release reaches the surface only when moves were forwarded or the
                    // gesture was a click, so the surface never gets an up without its moves.
                    if (dragForwarded || isClick(event.getRawY(), event.getRawX())) {
                        moveDragSurface(event);
                    }
                    // All gesture state is reset here, so the next down starts with no direction
                    // and no position.
                    swipeDirection = SlidingPanel.PanelState.NOT_DETECTED;
                    dragForwarded = false;
                    downY = -1.0F;
                    downX = -1.0F;
                    directionLocked = false;
                    break;
            }
            dialog.dispatchTouch(event);
        } else if (event != null) {
            moveDragSurface(event);
        }
        return false;
    }

    private void checkDebt(OrderPreliminaryInfo info) throws OrderErrors.DebtException {
        // Only a positive debt blocks. A debt of exactly 0 passes.
        if (getDebtAmount() > 0.0) {
            throw new OrderErrors.DebtException();
        }
    }

    private void resetOrderScreen() {
        stopStatePolling();
        clearOrderData();
        finishOrderFlow();
    }

    /**
     * A non-empty message must be a number, because Integer.parseInt throws NumberFormatException
     * otherwise. Code 104 is the only code treated as not recoverable. Without a message,
     * everything except a connection error counts as recoverable.
     */
    private boolean isRecoverableError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message != null && !throwable.getMessage().isEmpty()) {
            // the message carries the server error code
            return Integer.parseInt(throwable.getMessage()) != 104;
        }
        return !isConnectionError(throwable);
    }

    private void showRoadEventDialog(RoadEventMarker info) {
        // An id of -1 means the marker has no event.
        if (info == null || info.getId() == -1L) return;

        List<RoadEvent> events = RoadEventsStore.getInstance().getEvents();
        if (events.isEmpty()) return;

        // Null entries are skipped. Each event whose id matches gets its own dialog.
        for (RoadEvent roadEvent : events) {
            if (roadEvent != null && roadEvent.getId() == info.getId()) {
                RoadEventDialog roadEventDialog = new RoadEventDialog();
                roadEventDialog.setEvent(roadEvent);
                roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private void logCrewSelectOnMap() {
        AnalyticsTracker.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    private void showPenaltyDialog(OrderState state) {
        double penalty = PenaltyInfo.getInstance().getAmount();
        new DialogBuilder.Builder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(MessageFormatter.penaltyMessage(penalty))
            .setButton(R.string.app_no, this::onPenaltyDeclined)
            .setAltButton(R.string.app_yes, () -> onPenaltyAccepted(state))
            .setCancelable(false)
            .show(DialogBuilder.Builder.getTag());
        logPenaltyDialogShow();
    }

    private void releaseResources() {
        dismissBuilderDialog();
        if (!auxDisposables.i()) {
            auxDisposables.f();
        }
        if (snackbar != null) {
            snackbar.y();
        }
        if (crewLimitSnackbar != null) {
            crewLimitSnackbar.y();
        }
    }

    private void dismissProgressDialog() {
        // The progress dialog stays open while keepProgressDialog is set. The tag must match the
        // one it was shown under.
        if (!keepProgressDialog) {
            DialogHelper.dismiss(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    private void onAuctionRequestResult(AuctionRequestParam param, Boolean result) {
        // result is unboxed here, so a null result throws NullPointerException. The crew is marked
        // as requested only on success, but the finish callback runs either way.
        if (result) {
            activityPauseHandler.markCrewRequested(param.crewId);
        }
        onAuctionRequestFinished(result);
    }

    private static g8.v_2 reloadPreliminaryInfo(OrderPreliminaryInfo info) {
        return AppController.getInstance().calculatePreliminaryCost().C(f9.a_2.b());
    }

    private void onFinishOrderError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        // The error is always logged. The snackbar appears only while the activity is visible.
        if (isActivityVisible()) {
            showSnackbar(rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    private kb.a_2 pollOrderState(AppController appController, Long tick) {
        return appController.getOrderStateUpdates().h0(error -> lambda$made$208(this, (Throwable) error)).q0(f9.a_2.b());
    }

    private void logSelectCrewScreenOpen() {
        AnalyticsTracker.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void showPenaltyAlert() {
        // The penalty alert is shown at most once per screen and once per app flag, and never for
        // a closed order.
        if (hasPenalty() && !isOrderClosed() && !alertsBlocked && !penaltyAlertShown && !AppController.getInstance().isPenaltyAlertShown()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.penalty_snackbar_msg);
            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setTextColor(ContextCompat.getColor(this, R.color.penalty_sneck_action_color));
            alertButton.setOnClickListener(view -> onPenaltyAlertClick(view));
            if (!penaltyAlertShown) {
                penaltyAlertShown = true;
                AnimationUtils.animateVisibility(alertLayout, true, null);
                AnimationUtils.animateVisibility(alertTitleView, true, null);
                AnimationUtils.animateVisibility(alertMessageView, true, null);
                AnimationUtils.animateVisibility(alertButton, true, null);
                AppController.getInstance().markAlertShown();
                // The alert hides itself after 10000 ms, which is 10 s. The handler and runnable
                // are kept so hideAlert can cancel that.
                handler = new Handler();
                hideRunnable = () -> hidePenaltyAlert();
                handler.postDelayed(hideRunnable, 10000L);
            }
        }
    }

    private void requestAuctionCrew(AuctionRequestParam param) {
        j8.b_2 subscription = AppController.getInstance().sendAuctionRequest(param).C(f9.a_2.b()).t(i8.a_2.a())
                .A(result -> lambda$made$87(this, (Boolean) result), error -> lambda$made$8(this, (Throwable) error));
        disposables.c(subscription);
    }

    private void animateToCollapsed(AnimationParams animationParams, AnimationListenerUtils.Callback callback) {
        Queue largeQueue;
        // With skipExpandAnimation set, the expand queue is empty and only the collapse animations
        // run.
        if (skipExpandAnimation) {
            largeQueue = animatorController.emptyQueue();
        } else {
            largeQueue = animatorController.buildExpandQueue(animationParams, false, () -> hideOverlayView());
        }
        Queue smallQueue = animatorController.buildCollapseQueue(animationParams, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> onCollapseStart(), () -> onCollapseEnd());
        animationRunner.run(smallQueue, largeQueue, callback);
    }

    private void hideAlert() {
        if (alertShown) {
            AnimationUtils.animateVisibility(alertLayout, false, null);
            AnimationUtils.animateVisibility(alertTitleView, false, null);
            AnimationUtils.animateVisibility(alertMessageView, false, null);
            AnimationUtils.animateVisibility(alertButton, false, null);
            // alertShown is reset only when a timed hide was pending. The views are hidden
            // regardless.
            if (handler != null && hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
                handler = null;
                hideRunnable = null;
                alertShown = false;
            }
        }
    }

    private void hideOverlayView() {
        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.GONE);
        }
    }

    private static boolean checkConnectionError(SelectCrewActivity activity, Throwable throwable) {
        return activity.isConnectionError(throwable);
    }

    private void refreshOrderContent() {
        orderContentView.updateContent();
    }

    /**
     * order must be non-null, because its order count is read on every call.
     */
    private void onOrderUpdated(AppController appController, CreatedOrder order) {
        if (crewListView != null) {
            crewListView.setWaitForUpdateComplete(false);
        }
        // Only the first appearance of a suggested crew stops state polling and shows it. If the
        // order later has no suggested crew, the stored suggestion is cleared.
        if (!crewSuggested && appController.hasSuggestedCrew()) {
            crewSuggested = appController.hasSuggestedCrew();
            stopStatePolling();
            showSuggestedCrew();
        } else if (crewSuggested && order.getSuggestedCrew() == null) {
            appController.clearSuggestedCrew();
        } else {
            crewSuggested = appController.hasSuggestedCrew();
        }
        CreatedOrder createdOrder = appController.getCreatedOrder();
        if (createdOrder != null) {
            updateOrderInfo(createdOrder);
        }
        if (auctionView != null && auctionView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            auctionView.refresh();
            auctionView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            // The scroll reset is one-shot and is consumed by the first update after it was
            // requested.
            if (pendingContentReset) {
                pendingContentReset = false;
                orderContentView.resetScroll();
            }
            orderContentView.updateContent();
            // The content is unlocked only after fresh data has been applied.
            if (orderContentView.isLocked()) {
                orderContentView.setLocked(false);
            }
        }
        if (activityPauseHandler != null && activityPauseHandler.isOpened()) {
            activityPauseHandler.updateContent();
        }
        updateOrdersCount(order.getOrdersCount());
    }

    private void logShareTrip() {
        AnalyticsTracker.getInstance().logEvent("on_share_trip", new Bundle());
    }
}
