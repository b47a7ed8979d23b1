package ru.zenrenix.taxophone.view.activities;

import alerts.DialogBuilder;
import analytics.Analytics;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;

import animation.AnimationParams;

import callbacks.ScreenCallback;

import client.ClientManager;

import com.google.android.material.snackbar.Snackbar;

import controller.AppController;

import counter.OrdersCounter;

import dialogs.CrewTypesListener;
import dialogs.OptionsDialog;
import dialogs.PriceDialog;

import logging.Logger;

import ordermode.OrderMode;

import orderstate.ContainerState;
import orderstate.ContentState;
import orderstate.OrderState;
import orderstate.OrderViewState;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ScreenAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.TouchAnimator;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.DisplayableView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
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

import settings.Settings;

import uiconfig.UiConfig;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener,
        OrderContentView.Listener, MapView.Listener, MapViewTouchableLayer.Listener, StatusView.Listener,
        DisplayableView.Listener, CrewDisplayView.Listener, CrewDisplayView.CrewListener, OptionsDialog.Listener,
        CrewTypesListener.Callback, ChatView.Listener, ClickListenerHost.Listener, ScreenCallback,
        SlideView.Listener, MainMenuView.Listener, TouchAnimator.Listener, PriceDialog.Listener {
    private View topView;
    private View ordersCounterView;
    private TextView ordersCounterText;
    private FooterButtonView footerButton;
    private PinView pinView;
    private boolean isBlocked;
    private OrderMode orderMode;
    private Snackbar snackbar;
    private Snackbar holdFailSnackbar;
    private int panelTop;
    private int panelHeight;
    private j8.b_2 auctionDisposable;
    private boolean autoSearchShown;
    private int interceptLayoutHeight;
    private int bottomContainerHeight;
    private int extraOffset;
    private boolean layoutListenersAdded;
    private boolean stateHandled;
    private boolean orderStateIgnored;
    private boolean isRefreshing;
    private OrderState orderState;
    private ContentState contentState;
    private boolean pendingReset;
    private ViewGroup rootLayout;
    private ViewGroup mapContainer;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup bottomContainer;
    OrderContentView orderContentView;
    private CrewListenerHost crewListView;
    private StatusView statusView;
    private DisplayableView displayableView;
    private CrewDisplayView crewDisplayView;
    private ChatView chatView;
    private SlideView auctionView;
    private MainMenuView mainMenuView;
    private ClickListenerHost actionsView;
    private MapView mapView;
    private ScreenAnimator animator;
    private final j8.a_2 disposables = new j8.a_2();
    private boolean isInForeground = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    private String getFamilyMemberOrderInfo() {
        String format = getResources().getString(R.string.family_member_order_info_msg);
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // A family-member message is built only when the order has a non-empty customer. Otherwise
        // this returns an empty string.
        if (order != null && order.getCustomer() != null && !order.getCustomer().isEmpty()) {
            return String.format(format, order.getEmployeeName());
        }
        return "";
    }

    private boolean isEstimateFinal(CrewType type) {
        // Without a crew type, the app-wide estimate flag is used.
        if (type == null) {
            return AppController.getInstance().isEstimateFinal();
        }
        return type.isEstimateIsFinal();
    }

    private void updateContainerState() {
        // A restored existing order always shows the status container, even when crew selection is
        // enabled.
        if (AppController.getInstance().isCrewSelection() && this.orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            this.orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        } else {
            this.orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }
        updateFooter();
    }

    private void resetStatusView() {
        this.statusView.resetPriceChange();
        updatePriceViews();
    }

    private void dismissHoldFailSnackbar(View view) {
        this.holdFailSnackbar.y();
    }

    private boolean hasSelectedCrew() {
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        return order != null && order.getSelectedCrew() != null;
    }

    private void logAuctionPriceEdit() {
        Analytics.getInstance().logEvent("on_auction_myprice_edit_after_start", new Bundle());
    }

    private void showCrewDeclinedDialog() {
        // Both the OK button and dismissal lead to onCrewDeclined.
        new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.order_state_crew_declined)
                .setPositiveButton(R.string.app_ok, () -> onCrewDeclined())
                .setCancelable(true)
                .setOnDismiss(() -> onCrewDeclined())
                .show(DialogBuilder.Builder.getDefaultStyle());
    }

    private void updateCrewsChoice() {
        // The choice is read from settings only on the first call, and the cached result is used
        // after that.
        if (this.crewsChoice == CrewsChoice.UNKNOWN) {
            Settings settings = Settings.getInstance();
            this.crewsChoice = settings.isCrewsChoiceEnabled() && settings.isAvailableCrewsEnabled()
                    ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
        }
        // Without crew choice the footer is refreshed on every call.
        if (this.crewsChoice == CrewsChoice.UNAVAILABLE) {
            updateFooter();
        }
    }

    // True when no overlay panel is shown above the order screen
    private boolean areOverlaysHidden() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // This returns false if the activity is in the background or blocked, or if the chat,
        // actions or displayable view is missing. An order in auction mode also counts as an
        // overlay.
        if (this.isInForeground && !this.isBlocked) {
            ChatView chatView = this.chatView;
            if (chatView != null) {
                DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
                if (chatView.getDisplayState() != visible) {
                    ClickListenerHost actionsView = this.actionsView;
                    if (actionsView != null && actionsView.getDisplayState() != visible) {
                        DisplayableView displayableView = this.displayableView;
                        if (displayableView != null && displayableView.getDisplayState() != visible
                                && this.crewDisplayView.getDisplayState() != visible
                                && (order == null || !order.isInAuctionMode())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void refreshPaymentData() {
        j8.b_2 disposable = PaymentManager.getInstance().refresh().D(f9.a_2.b()).u(i8.a_2.a())
                .B(SelectCrewActivity::onPaymentDataRefreshed, Logger.getInstance()::error);
        this.disposables.c(disposable);
    }

    private boolean isOrderInProgress() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // Any state other than NEW counts as in progress, and so does a NEW order that already has
        // an assigned crew.
        return this.orderState != OrderState.NEW || order != null && order.getAssignedCrew() != null;
    }

    private void animateContainer() {
        this.animator.animate(createAnimationParams(null), () -> updateContainerState());
    }

    private void onCancelOrderError(Throwable error) {
        showUnableToCancelDialog();
        Logger.getInstance().error(error);
    }

    private void dismissSnackbar(View view) {
        this.snackbar.y();
    }

    private boolean needToShowEstimate(CrewType type) {
        // Without a crew type, the estimate is always shown.
        if (type == null) {
            return true;
        }
        return type.needToShowEstimate();
    }

    private void logAutoSearchOpen() {
        Analytics.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    private void showUnableToCancelDialog() {
        new DialogBuilder.Builder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(DialogBuilder.Builder.getDefaultStyle());
    }

    // Measures both containers once they are laid out and updates the map padding
    private void addLayoutListeners() {
        // This is set before the null check, so a call made before the views exist still counts as
        // done, and no listeners are added.
        this.layoutListenersAdded = true;
        if (this.mapView != null && this.statusView != null && this.orderContentView != null) {
            ViewTreeObserver interceptObserver = this.interceptLayout.getViewTreeObserver();
            if (interceptObserver.isAlive()) {
                interceptObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each listener removes itself on its first layout pass, so each height is
                        // captured only once.
                        SelectCrewActivity.this.interceptLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (SelectCrewActivity.this.interceptLayout.getMeasuredHeight() == 0) {
                            // If the first pass reports zero height, the layout is measured with
                            // unspecified specs so there is a usable height.
                            SelectCrewActivity.this.interceptLayout.measure(0, 0);
                        }
                        SelectCrewActivity.this.interceptLayoutHeight = SelectCrewActivity.this.interceptLayout.getMeasuredHeight();
                        // Padding can only be computed once both heights are known. Whichever
                        // listener fires second applies it.
                        if (SelectCrewActivity.this.interceptLayoutHeight > 0 && SelectCrewActivity.this.bottomContainerHeight > 0
                                && SelectCrewActivity.this.mapView != null && SelectCrewActivity.this.canUpdateMapPadding()) {
                            SelectCrewActivity.this.mapView.setBottomPadding(SelectCrewActivity.this.getMapBottomPadding());
                        }
                    }
                });
            }
            ViewTreeObserver bottomObserver = this.bottomContainer.getViewTreeObserver();
            if (bottomObserver.isAlive()) {
                bottomObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        SelectCrewActivity.this.bottomContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A zero height here is ignored and bottomContainerHeight keeps its
                        // previous value, so padding is not applied from this listener.
                        if (SelectCrewActivity.this.bottomContainer.getMeasuredHeight() != 0) {
                            SelectCrewActivity.this.bottomContainerHeight = SelectCrewActivity.this.bottomContainer.getMeasuredHeight();
                            if (SelectCrewActivity.this.interceptLayoutHeight > 0 && SelectCrewActivity.this.bottomContainerHeight > 0
                                    && SelectCrewActivity.this.mapView != null && SelectCrewActivity.this.canUpdateMapPadding()) {
                                SelectCrewActivity.this.mapView.setBottomPadding(SelectCrewActivity.this.getMapBottomPadding());
                            }
                        }
                    }
                });
            }
        }
    }

    private boolean canUpdateMapPadding() {
        OrderContentView orderContentView = this.orderContentView;
        // A null display state counts as not visible. Padding is only changed while no panel,
        // dialog or overlay covers the map.
        return orderContentView != null && this.chatView != null && this.displayableView != null && this.crewDisplayView != null
                && !orderContentView.isDetailsOpened() && !this.orderContentView.isOptionsOpened()
                && !this.orderContentView.isPaymentOpened() && !this.orderContentView.isExpanded()
                && !this.orderContentView.isTariffsOpened() && !this.orderContentView.isCommentOpened()
                && !this.orderContentView.isPriceOpened()
                && (this.chatView.getDisplayState() == null || !this.chatView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE))
                && (this.actionsView.getDisplayState() == null || !this.actionsView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE))
                && (this.displayableView.getDisplayState() == null || !this.displayableView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE))
                && (this.crewDisplayView.getDisplayState() == null || !this.crewDisplayView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE));
    }

    private AnimationParams createAnimationParams(MotionEvent motionEvent) {
        AppController controller = AppController.getInstance();
        CreatedOrder order = controller.getCreatedOrder();
        UncreatedOrder uncreatedOrder = controller.getUncreatedOrder();
        AnimationParams params = new AnimationParams();
        params.rootLayout = this.rootLayout;
        params.mapContainer = this.mapContainer;
        params.interceptLayout = this.interceptLayout;
        params.bottomContainer = this.bottomContainer;
        params.topView = this.topView;
        params.motionEvent = motionEvent;
        params.orderContentView = this.orderContentView;
        params.statusView = this.statusView;
        params.hasCreatedOrder = order != null;
        // While an order is being created, no crew counts as selected, even if one was
        // preselected.
        if (isCreatingOrder()) {
            params.crewSelected = false;
        } else {
            params.crewSelected = controller.isCrewPreselected()
                    || uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null;
        }
        // The view that fades during the animation is the topmost visible panel
        DisplayableView displayableView = this.displayableView;
        if (displayableView != null && displayableView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            params.alphaView = this.displayableView;
        } else {
            CrewDisplayView crewDisplayView = this.crewDisplayView;
            if (crewDisplayView != null && crewDisplayView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                params.alphaView = this.crewDisplayView;
            } else {
                SlideView auctionView = this.auctionView;
                if (auctionView != null && auctionView.isOpened()) {
                    params.alphaView = this.auctionView;
                } else {
                    OrderContentView orderContentView = this.orderContentView;
                    if (orderContentView != null) {
                        params.alphaView = orderContentView.getViewToAlphaAnimation();
                    }
                }
            }
        }
        // The state is forced to "new" during creation, and is null when order state is ignored or
        // no order exists.
        params.orderState = isCreatingOrder() ? "new" : !this.orderStateIgnored && order != null ? order.getState() : null;
        params.panelHeight = this.panelHeight;
        params.panelTop = this.panelTop;
        params.bottomContainerState = AnimationUtils.getState(this.bottomContainer);
        params.compactMode = controller.isCompactMode();
        OrderContentView orderContentView = this.orderContentView;
        params.expanded = orderContentView != null && orderContentView.isExpanded();
        params.routeShown = isRouteShown();
        params.auctionEnabled = controller.isAuctionEnabled();
        params.priorOrder = order != null && order.isPrior();
        params.uiEnabled = UiConfig.isEnabled();
        params.extraOffset = this.extraOffset;
        return params;
    }

    private boolean shouldOfferAutoSearch() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // Orders that already have a crew, and prior orders, never get the auto-search offer.
        if (order != null && order.getAssignedCrew() != null) {
            return false;
        }
        if (order != null && order.isPrior()) {
            return false;
        }
        if (AppController.getInstance().isAutoSearchDisabled()) {
            return false;
        }
        // The delay setting is in minutes and is converted to milliseconds in int arithmetic, so 5
        // becomes 5 * 1000 * 60 = 300000. A setting of 0 turns the offer off entirely.
        int delayMillis = AppController.getInstance().getAutoSearchDelay() * 1000 * 60;
        if (delayMillis == 0) {
            return false;
        }
        if (isAutoSearchBlocked()) {
            return false;
        }
        long creationTime = AppController.getInstance().getOrderCreationTime();
        long currentTimeMillis = System.currentTimeMillis();
        // The offer needs all of these: the order is still NEW, the delay has passed since
        // creation, auto search is available, it has not yet been shown for this order, and the
        // activity is visible. For example, an order created at T with a 5 minute delay qualifies
        // from T + 300000 ms.
        return this.orderState == OrderState.NEW && currentTimeMillis >= creationTime + delayMillis
                && AppController.getInstance().isAutoSearchAvailable() && !this.autoSearchShown && isActivityVisible();
    }

    private void showChat() {
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            this.chatView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
            this.chatView.setCrewInfo(AppController.getInstance().getChatCrew());
            this.chatView.open();
        }
    }

    private void onPriceChanged(Double price) {
        StatusView statusView = this.statusView;
        if (statusView != null) {
            // The progress indicator is hidden before the price is shown, for both success and
            // failure.
            statusView.hideProgress();
        }
        showPrice(price);
    }

    private void onRefreshFinished() {
        // isRefreshing is cleared only after the refresh indicator has been stopped.
        stopRefresh();
        this.isRefreshing = false;
    }

    private void onAuctionResult(boolean success) {
        // The auction subscription is disposed first so that no further auction events arrive
        // while the result is being applied.
        j8.b_2 disposable = this.auctionDisposable;
        if (disposable != null) {
            disposable.f();
            this.auctionDisposable = null;
        }
        stopAuction();
        CrewInfo acceptedCrew = this.auctionView.getAcceptedCrew();
        // An accepted crew is written into the order whether or not the auction succeeded.
        if (acceptedCrew != null) {
            CreatedOrder order = AppController.getInstance().getCreatedOrder();
            if (order != null) {
                order.setStage("crew_assigned");
                order.setAssignedCrew(acceptedCrew);
            }
        }
        if (success) {
            applyOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            refreshOrderViews();
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderViewState.UPDATING_CREATED_ORDER_STATE);
            }
            // On success the order is moved straight to awaiting arrival, and state polling is
            // started again.
            subscribeToOrderState();
            updateOrderInfo(null);
        } else {
            new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(DialogBuilder.Builder.getDefaultStyle());
        }
    }

    private void logAccelerateClick() {
        Analytics.getInstance().logEvent("on_accelerate_btn_click", new Bundle());
    }

    private void showCreateOrderError() {
        new DialogBuilder.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setOnDismiss(this::onCreateOrderErrorDismissed)
                .setCancelable(true)
                .show(DialogBuilder.Builder.getDefaultStyle());
    }

    private void updateOrderState(CreatedOrder order) {
        // A pending reset is used up exactly once, before the new state is applied.
        if (this.pendingReset) {
            this.pendingReset = false;
            // The displayable view is reset and the status view restored before any new state is
            // applied.
            this.displayableView.reset();
            this.statusView.restoreState();
        }
        if (order != null && order.getState() != null) {
            switch (order.getState()) {
                case "moving_to_source_address":
                    applyOrderState(OrderState.MOVING_TO_SOURCE_ADDRESS);
                    refreshOrderViews();
                    break;
                // Terminal and payment states are applied only on transition, so repeated polls
                // with the same state do not rebuild the views. The other states are reapplied on
                // every update.
                case "aborted":
                    if (!this.orderState.equals(OrderState.ORDER_ABORTED)) {
                        applyOrderState(OrderState.ORDER_ABORTED);
                        refreshOrderViews();
                    }
                    break;
                case "finished":
                    if (!this.orderState.equals(OrderState.TRIP_COMPLETED)) {
                        applyOrderState(OrderState.TRIP_COMPLETED);
                        refreshOrderViews();
                    }
                    break;
                case "calc_completed":
                    if (!this.orderState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                        applyOrderState(OrderState.ORDER_CALCULATION_COMPLETED);
                        refreshOrderViews();
                    }
                    break;
                case "crew_assigned":
                    applyOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    refreshOrderViews();
                    break;
                case "crew_at_place":
                    applyOrderState(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    refreshOrderViews();
                    break;
                case "in_queue":
                    applyOrderState(OrderState.IN_QUEUE);
                    refreshOrderViews();
                    break;
                case "new":
                    applyOrderState(OrderState.NEW);
                    // Going back to NEW clears stateHandled, so the next state change is handled
                    // again.
                    this.stateHandled = false;
                    refreshOrderViews();
                    break;
                case "client_inside":
                    applyOrderState(OrderState.CREW_IS_ON_THE_WAY);
                    refreshOrderViews();
                    break;
                case "waiting_confirm":
                    // Only the order owner sees crew confirmation. Any other user sees the order
                    // as NEW.
                    applyOrderState(isOrderOwner() ? OrderState.CREW_AVAILABLE : OrderState.NEW);
                    refreshOrderViews();
                    break;
                case "pay_type_defined":
                    if (!this.orderState.equals(OrderState.PAY_TYPE_DEFINED)) {
                        applyOrderState(OrderState.PAY_TYPE_DEFINED);
                        refreshOrderViews();
                    }
                    break;
                case "waiting_hold":
                    applyOrderState(OrderState.ORDER_STATE_WAITING_HOLD);
                    refreshOrderViews();
                    break;
                case "driver_refused":
                    // A driver refusal is shown only to the owner. Any other user sees the order
                    // as NEW.
                    applyOrderState(isOrderOwner() ? OrderState.CREW_UNAVAILABLE : OrderState.NEW);
                    refreshOrderViews();
                    break;
                // Unknown state strings leave orderState unchanged, but the current state is still
                // logged.
                default:
                    break;
            }
            Logger.getInstance().debug(getClass(), this.orderState.name());
        }
    }

    private boolean isWaitingForCrew() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // The order is waiting while it exists but has no assigned crew. No order means not
        // waiting.
        return order != null && order.getAssignedCrew() == null;
    }

    private String getDriverPhone() {
        CrewInfo info = getAssignedCrew();
        if (info == null) {
            return null;
        }
        return info.getDriverPhone();
    }

    private boolean isOrdersCounterVisible() {
        // The && binds tighter than ||, so other orders show the counter even when the counter
        // setting is off or there is no current order.
        return AppController.getInstance().hasCurrentOrder() && AppController.getInstance().isOrdersCounterEnabled()
                || hasOtherOrders();
    }

    private void showOrderMessage(String message) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setStatusText(message);
        }
    }

    private void onPriceChangeError(Throwable error) {
        StatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.hideProgress();
        }
        // A failed price change shows the same dialog as a failed cancellation.
        showUnableToCancelDialog();
        Logger.getInstance().error(error);
    }

    private void onCancelClick(View view) {
        cancelOrder();
    }

    private void logCallClick() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    private void showCreateOrderDataError() {
        new DialogBuilder.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setOnDismiss(this::onCreateOrderErrorDismissed)
                .setCancelable(true)
                .show(DialogBuilder.Builder.getDefaultStyle());
    }

    private void updateOrdersCounter(int count) {
        // While a current order exists it is always counted, even if the reported count is zero or
        // negative.
        if (count <= 0 && AppController.getInstance().hasCurrentOrder()) {
            count = 1;
        }
        if (isOrdersCounterVisible()) {
            // Other orders are added on top only when there are any. For example, count 1 plus 2
            // other orders gives a badge of 3.
            int total = (hasOtherOrders() ? OrdersCounter.getInstance().getCount() : 0) + count;
            this.ordersCounterView.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
            showOrdersCount(total, this.ordersCounterText);
        } else {
            this.ordersCounterView.setVisibility(View.GONE);
        }
    }

    private boolean canRefillBalanceByCard() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        // Card refill is blocked when cash is denied or the user is a simple member of a family
        // account.
        return info != null && !info.isCashDenied() && info.isCanRefillBalanceByBankCard()
                && !info.isFamilyAccountForSimpleUser();
    }

    private int getAvailablePanelHeight() {
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The status view is measured when it is attached to the window; otherwise the crew list
        // is measured.
        View visiblePanel = this.statusView.isAttachedToWindow() ? this.statusView : this.crewListView;
        int visiblePanelHeight = visiblePanel.getHeight();
        // Space left for content is the root height minus the header, one corner radius and
        // whichever panel is attached. For example, 1920 - 120 - 24 - 600 = 1176. When expanded,
        // the radius is added back, giving 1200.
        return this.rootLayout.getMeasuredHeight() - headerHeight - cornerRadius - visiblePanelHeight
                + (this.orderContentView.isExpanded() ? cornerRadius : 0);
    }

    private boolean isOrderOwner() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // A missing order counts as owned, so the owner-only branches apply.
        return order == null || order.isOrderOwner();
    }

    private void updatePin() {
        this.pinView.refresh();
    }

    private static boolean checkOrderState(OrderForStateResponse response) {
        try {
            // An invalid state is turned into an error for the caller. sneakyThrow rethrows the
            // checked Exception without declaring it.
            if (!AppController.getInstance().isValidState(response.getState())) {
                throw new Exception();
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void handleOrderState(OrderState state) {
        onOrderStateUpdated(state);
    }

    private void closeMainMenu() {
        this.interceptLayout.removeView(this.mainMenuView);
        this.auctionView.getBlackBackground().setVisibility(View.GONE);
        this.interceptLayout.setInterceptable(true);
        this.footerButton.setVisibility(View.GONE);
        this.statusView.showStatus();
        // The callback is posted so that it runs after the menu view has been removed and the
        // views updated.
        this.mainMenuView.post(() -> onMainMenuClosed());
    }

    private void logCrewAssigned() {
        Analytics.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }
}
