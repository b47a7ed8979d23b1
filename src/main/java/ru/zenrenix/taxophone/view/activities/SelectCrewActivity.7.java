package ru.zenrenix.taxophone.view.activities;

import sliding.SlidingPanel;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import callbacks.ScreenListener;

import core.AppController;

import crews.CrewCache;

import g8.o_2;

import gestures.AnimationOrigin;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Queue;

import location.TrackingController;

import logging.ErrorLogger;

import modes.OrderMode;

import notifications.BadgeCounter;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.AttributeSettings;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.utils.animation_utils.SlideTracker;
import ru.zenrenix.taxophone.utils.animation_utils.TouchAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.DisplayableView;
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

import search.AutoSearchTimer;

import sequencing.AnimationSequencer;

import states.ContainerState;
import states.CrewState;
import states.OrderState;

import sync.SyncManager;

import widgets.CrewTypesListener;
import widgets.OrderNotesView;
import widgets.OrderOptionsView;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener, OrderContentView.Listener,
        MapView.Listener, MapViewTouchableLayer.Listener, StatusView.Listener, DisplayableView.Listener,
        CrewDisplayView.Listener, CrewDisplayView.CancelListener, OrderOptionsView.Listener, CrewTypesListener.Callback,
        ChatView.Listener, ClickListenerHost.Listener, ScreenListener, SlideView.Listener, MainMenuView.Listener,
        TouchAnimator.Listener, OrderNotesView.Listener {
    /**
     * Static, so it is shared by every instance of this screen. It is held weakly, so the pending
     * action does not stay alive just because this field points to it. If the action is collected,
     * notifyPendingCallback does nothing.
     */
    private static WeakReference pendingCallbackRef;
    private View overlayView;
    private ComplexAnimatorController animatorController;
    private AnimationSequencer animationSequencer;
    private float dragOffset;
    private PinView pinView;
    private boolean isOrderUpdating;
    private OrderMode orderMode;
    private boolean isMapReady;
    private boolean isAutoSearchRunning;
    private boolean isDataLoaded;
    private boolean isCardPaymentVisible;
    private boolean isCrewCheckInProgress;
    private boolean isOrderUpdated;
    private boolean isStatusExpanded;
    private View fundsFillingShadow;
    private CrewState crewState;
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingMessage;
    private boolean updateApplied;
    private boolean updateConfirmed;
    private ViewGroup rootContainer;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup orderContainer;
    OrderContentView orderContentView;
    private CrewListenerHost crewListenerHost;
    private StatusView statusView;
    private DisplayableView auctionView;
    private CrewDisplayView cancelOrderView;
    private ChatView chatView;
    private SlideView slideView;
    private MainMenuView mainMenuView;
    private SlidingPanel.PanelState panelState;
    private ClickListenerHost addressView;
    private SlidingPanel slidingPanel;
    private MapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private SlideTracker slideTracker;
    private final j8.a_2 disposables = new j8.a_2();
    private boolean crewsAnimating = false;

    private void initSearchStartTime() {
        // -1 marks an unset start time. Only the first call records the current time, and later
        // calls keep the original value.
        if (AppController.getInstance().getSearchStartTime() == -1L) {
            AppController.getInstance().setSearchStartTime(System.currentTimeMillis());
        }
    }

    /**
     * Clears the auto-search flag without cancelling AutoSearchTimer or resetting its state,
     * unlike startCrewCheck. It also leaves isCrewCheckInProgress untouched.
     */
    private void showCrewCheckState() {
        if (isAutoSearchRunning) {
            isAutoSearchRunning = false;
        }
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            this.orderContentView.refresh();
        }
        if (statusView != null) {
            boolean autoSearch = AppController.getInstance().isAutoSearchOrder();
            CreatedOrder order = AppController.getInstance().getCreatedOrder();
            // An order id of 0 and a missing created order both count as "no order yet". A
            // non-zero id therefore also guarantees that order is non-null in this branch.
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                applyCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // availability is rechecked only while no crew is assigned to the order yet
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    statusView.checkCrewAvailability(isOrderCreated(), autoSearch);
                }
                // In both branches the draft's auto-search flag is turned off. This happens only
                // when a draft exists.
                if (AppController.getInstance().getUncreatedOrder() != null) {
                    AppController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
            } else {
                applyCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                statusView.checkCrewAvailability(isOrderCreated(), autoSearch);
                if (AppController.getInstance().getUncreatedOrder() != null) {
                    AppController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
            }
            updateStatusPanel();
            showInContainer(R.id.select_crew_activity_bottom_container, statusView);
        }
        if (mapView != null) {
            if (isMapMode()) {
                mapView.setBottomPadding(getCheckingBottomPadding());
            }
            mapView.refresh();
        }
    }

    private void hidePinForUpdate() {
        PinView view = pinView;
        if (view != null) {
            view.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            pinView.setHighlighted(false);
            pinView.setVisibility(View.GONE);
        }
    }

    private void showCancelOrderView() {
        CrewDisplayView view = this.cancelOrderView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            this.cancelOrderView.setAlpha(1.0F);
        }
    }

    /**
     * Only the two known exception types show a message; any other error is just logged. The order
     * button and the check flag are restored for every error.
     */
    private void onOrderCreationError(Throwable error) {
        if (error instanceof OrderExceptions.CostCalculationException) {
            showCostCalculationError();
        } else if (error instanceof OrderExceptions.OrderCreationException) {
            showOrderCreationError();
        }
        restoreOrderButton();
        isCrewCheckInProgress = false;
        ErrorLogger.getInstance().log(error);
    }

    /**
     * The order listener is removed before the order data is cleared and tracking stops. Tracking
     * is stopped only if it was running.
     */
    private void returnToMainScreen() {
        AppController.getInstance().setOrderListener(null);
        clearOrderData();
        if (TrackingController.getInstance().isTracking()) {
            TrackingController.getInstance().setTracking(false);
            TrackingController.getInstance().stopTracking();
        }
        MainActivity.open(this);
        finish();
    }

    private void showMap() {
        MapView view = this.mapView;
        if (view != null) {
            view.setMapVisible(true);
        }
    }

    private void restoreStatusState() {
        hideCrewMarkers();
        stopStatusTimers();
        clearCrewRoute();
        DisplayableView auction = this.auctionView;
        if (auction != null) {
            auction.clearAuction();
        }
        isStatusExpanded = false;
        CrewState state = this.crewState;
        // The assigned crew is shown again only for the assigned, en-route and arrived states.
        if (state != null && (state.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED)
                || this.crewState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || this.crewState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showAssignedCrew();
        }
        StatusView status = this.statusView;
        if (status != null) {
            status.resetState();
            this.statusView.showIdleState(isOrderCreated());
        }
        if (mapView != null && isMapMode()) {
            mapView.setBottomPadding(getDefaultBottomPadding());
        }
        DisplayableView auctionForUpdates = this.auctionView;
        // The auction is stopped only if it was listening for order state updates. Acceleration is
        // re-enabled in the same step.
        if (auctionForUpdates != null && auctionForUpdates.isListeningOrderStateUpdate()) {
            this.auctionView.setListenOrderStateUpdate(false);
            this.auctionView.stopAuction();
            this.auctionView.setCanAccelerate(true);
        }
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.refresh();
        }
        if (AppController.getInstance().isPenaltyPending()) {
            showPenaltySnackbar();
        }
        if (AppController.getInstance().isAutoSearchRunning()) {
            OrderContentView content = this.orderContentView;
            if (content != null) {
                content.showAutoSearchInfo();
            }
        } else {
            OrderContentView content = this.orderContentView;
            if (content != null) {
                content.hideAutoSearchInfo();
            }
        }
    }

    private String getCurrentOrderState() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order != null) {
            return order.getState();
        }
        // An empty string stands for "no created order". A created order can still yield null here
        // if it has no state.
        return "";
    }

    // Static entry points used by subscription callbacks
    public static void relayOrderCreationError(SelectCrewActivity activity, Throwable error) {
        activity.onOrderCreationError(error);
    }

    public static void relayRequestError(SelectCrewActivity activity, Throwable error) {
        activity.handleRequestError(error);
    }

    public static void relayPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws OrderExceptions.CostCalculationException {
        activity.applyPreliminaryInfo(info);
    }

    /**
     * Differs from showCrewCheckState: this marks the check as in progress and cancels a running
     * auto-search timer. It also runs the existing-order or new-order hook, and it leaves the map
     * padding unchanged.
     */
    private void startCrewCheck() {
        isCrewCheckInProgress = true;
        if (isAutoSearchRunning) {
            AutoSearchTimer.getInstance().cancel();
            resetAutoSearchState();
            isAutoSearchRunning = false;
        }
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            this.orderContentView.refresh();
        }
        if (statusView != null) {
            boolean autoSearch = AppController.getInstance().isAutoSearchOrder();
            CreatedOrder order = AppController.getInstance().getCreatedOrder();
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                applyCrewState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // availability is rechecked only while no crew is assigned to the order yet
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    statusView.checkCrewAvailability(isOrderCreated(), autoSearch);
                }
                if (AppController.getInstance().getUncreatedOrder() != null) {
                    AppController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                onExistingOrderCheck();
            } else {
                applyCrewState(CrewState.CHECKING_CREW_AVAILABILITY);
                statusView.checkCrewAvailability(isOrderCreated(), autoSearch);
                if (AppController.getInstance().getUncreatedOrder() != null) {
                    AppController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                onNewOrderCheck();
            }
            updateStatusPanel();
            showInContainer(R.id.select_crew_activity_bottom_container, statusView);
        }
        MapView map = this.mapView;
        if (map != null) {
            map.refresh();
        }
    }

    /**
     * In both creating modes the uncreated order is dereferenced without a check, so it must
     * exist. orderContentView must also be set whenever a placeholder type is chosen. In the
     * restoring mode nothing is shown without a created order. An unassigned non-prior order gets
     * placeholders only in state "new".
     */
    private void showPlaceHolders() {
        AppController controller = AppController.getInstance();
        UncreatedOrder order = controller.getUncreatedOrder();
        CreatedOrder createdOrder = controller.getCreatedOrder();
        OrderMode mode = orderMode;
        OrderContentView contentView;
        OrderContentView.PlaceHoldersType type;
        if (mode == OrderMode.RESTORING_EXISTING_ORDER) {
            if (createdOrder == null) {
                return;
            }
            if (createdOrder.getAssignedCrew() != null) {
                contentView = this.orderContentView;
                type = OrderContentView.PlaceHoldersType.ORDER_STATE;
            } else if (!createdOrder.isPrior()) {
                if (createdOrder.getState() == null || !createdOrder.getState().equals("new")) {
                    return;
                }
                contentView = this.orderContentView;
                type = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                contentView = this.orderContentView;
                type = OrderContentView.PlaceHoldersType.PRE_ORDER;
            }
        } else if (mode == OrderMode.CREATING_NEW_ORDER) {
            if (!order.isPrior()) {
                contentView = this.orderContentView;
                type = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                contentView = this.orderContentView;
                type = OrderContentView.PlaceHoldersType.PRE_ORDER;
            }
        } else {
            if (mode != OrderMode.CREATING_AUTO_SEARCH_ORDER) {
                return;
            }
            if (!order.isPrior()) {
                contentView = this.orderContentView;
                type = OrderContentView.PlaceHoldersType.AUTO_SEARCH;
            } else {
                contentView = this.orderContentView;
                type = OrderContentView.PlaceHoldersType.PRE_ORDER;
            }
        }
        contentView.showPlaceHolders(type);
    }

    private void hideOrderContent() {
        View contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
            this.orderContentView.setAlpha(1.0F);
        }
        View container = orderContainer;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        View status = this.statusView;
        if (status != null) {
            status.setAlpha(1.0F);
        }
    }

    private void restartStatusSearch() {
        StatusView status = this.statusView;
        if (status != null) {
            status.showSearching();
            this.statusView.setSearchActive(true);
            // Restarting the search also resets the badge counter to zero.
            BadgeCounter.getInstance().setValue(0);
        }
    }

    private static void ignoreCompletion() {}

    /**
     * A failure code is turned into an exception whose message carries the code.
     * onOrderUpdateFinished runs for success and failure alike.
     */
    private void onOrderUpdateResult(UpdatedOrder.Result result) {
        if (result.code == UpdatedOrder.SUCCESS) {
            if (isMainMenuOpen()) {
                mainMenuView.refresh();
            }
            onOrderUpdated();
        } else {
            onOrderUpdateError(new Exception("error code " + result.code));
        }
        onOrderUpdateFinished();
    }

    /**
     * Auto-search orders: the collapse animation runs before the crew check only when the content
     * is neither in STATUS nor MAXIMIZED, is not being dragged or flung, and no cancel, chat or
     * address view is visible. In every other case the check is shown immediately.
     * cancelOrderView, chatView and addressView must be non-null on that path.
     */
    private void onCrewCheckRequested() {
        if (AppController.getInstance().isAutoSearchOrder()) {
            OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                ContainerState animatingState = contentView.getAnimatingState();
                ContainerState statusState = ContainerState.STATUS;
                if (animatingState != statusState) {
                    DisplayableView.DisplayState cancelViewState = cancelOrderView.getDisplayState();
                    DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
                    if (cancelViewState != visible && chatView.getDisplayState() != visible
                            && addressView.getDisplayState() != visible && !this.orderContentView.isDragging()
                            && !this.orderContentView.isFlinging()
                            && this.orderContentView.getAnimatingState() != statusState
                            && this.orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                        runCollapseAnimation(createAnimationOrigin(null), () -> showCrewCheckState());
                    } else {
                        showCrewCheckState();
                    }
                } else {
                    showCrewCheckState();
                }
            } else {
                showCrewCheckState();
            }
        } else {
            // For other orders the status is restored only in map mode. It collapses first when
            // not collapsed and the slide view is closed. It animates the status when the slide
            // view is open and the content is not maximized. Otherwise it restores directly.
            if (this.orderContentView != null && isMapMode()) {
                if (this.orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !this.slideView.isOpened()) {
                    collapseThen(() -> restoreStatusState());
                } else {
                    SlideView slide = this.slideView;
                    if (slide != null && slide.isOpened()
                            && this.orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                        statusView.prepareExpand();
                        runStatusAnimation(createAnimationOrigin(null), () -> finishStatusAnimation());
                    } else {
                        restoreStatusState();
                    }
                }
            }
            // Runs in addition to the map-mode branch above, not instead of it.
            if (isMainMenuOpen()) {
                restoreStatusState();
            }
        }
        refreshBottomPanel();
    }

    public static void relayAuctionResult(SelectCrewActivity activity, AuctionRequestParam param, Boolean result) {
        activity.onAuctionRequestResult(param, result);
    }

    public static kb.a_2 relayAuctionUpdates(SelectCrewActivity activity, g8.f_2 source) {
        return activity.mapAuctionUpdates(source);
    }

    /**
     * Does nothing unless both interceptLayout and slideTracker are set. With notifyCallback false
     * the cancel view is dismissed first. After the common teardown, one of three endings runs:
     * the display callback, reopening the expanded content for the card payment path, or fading
     * the content back in at STATUS.
     */
    private void closeAuction(boolean notifyCallback) {
        if (interceptLayout != null && this.slideTracker != null) {
            if (!notifyCallback) {
                CrewDisplayView cancelView = this.cancelOrderView;
                if (cancelView != null) {
                    cancelView.dismiss();
                }
            }
            SlideView slide = this.slideView;
            if (slide != null && slide.isOpened()) {
                closeOverlay();
                detachFromContainer(interceptLayout, this.slideView);
                closeSlideView();
            } else {
                OrderContentView contentView = this.orderContentView;
                if (contentView != null) {
                    detachFromContainer(interceptLayout, contentView);
                }
            }
            if (!isPanelLocked()) {
                showToolbar();
            }
            DisplayableView auction = this.auctionView;
            if (auction != null) {
                auction.setDisplayState(DisplayableView.DisplayState.HIDDEN);
            }
            CrewDisplayView cancelView = this.cancelOrderView;
            if (cancelView != null) {
                cancelView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
            }
            refreshStatusBar();
            crewsAnimating = false;
            if (notifyCallback) {
                DisplayableView.Callback callback = getDisplayCallback();
                if (callback != null) {
                    callback.onComplete();
                }
            } else if (isCardPaymentVisible) {
                OrderContentView contentView = this.orderContentView;
                if (contentView != null) {
                    contentView.setAnimatingContainerState(ContainerState.EXPANDED);
                    AnimationHelper.translateTo(interceptLayout, getContentOffset());
                    if (!AppController.getInstance().isPrepaid() && isCardPaymentAvailable()) {
                        this.orderContentView.showPaymentPanel();
                    } else {
                        // The edit panel opens scrolled to the bottom only when the slide tracker
                        // was at its bottom edge.
                        boolean atBottom = this.slideTracker.getEdge() == SlideTracker.Edge.BOTTOM;
                        if (atBottom) {
                            this.orderContentView.scrollToBottom();
                        }
                        this.orderContentView.showEditPanel(atBottom);
                        logOrderEditOpen();
                    }
                    this.orderContentView.updateContent();
                }
                View view = overlayView;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    overlayView.setAlpha(1.0F);
                }
                isCardPaymentVisible = false;
            } else {
                OrderContentView contentView = this.orderContentView;
                if (contentView != null) {
                    contentView.setAnimatingContainerState(ContainerState.STATUS);
                    this.orderContentView.setVisibility(View.VISIBLE);
                    this.orderContentView.setAlpha(1.0F);
                    AnimationHelper.fadeIn(this.orderContentView);
                    this.orderContentView.updateContent();
                }
            }
        }
    }

    private void subscribeToCounter() {
        o_2 observable = BadgeCounter.getInstance().observe().a0(f9.a_2.b()).S(i8.a_2.a());
        m8.d_2 onValue = value -> dispatchCounterUpdate(this, (Boolean) value);
        ErrorLogger logger = ErrorLogger.getInstance();
        j8.b_2 subscription = observable.X(onValue, error -> logger.log((Throwable) error));
        disposables.c(subscription);
    }

    private void handleCancel() {
        // Any cancel state other than the two listed cancels the order itself.
        switch (cancelOrderView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                cancelAutoSearch();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                cancelAvailabilityCheck();
                break;
            default:
                cancelOrder();
                break;
        }
    }

    private static void logFailure(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
        onPreliminaryCostDone();
    }

    /**
     * Writes the zone into the updated order and stores the order back, but only when one exists.
     * It always returns the zone unchanged.
     */
    private static TaxophoneTimeZone applyDepartureTimezone(AppController controller, TaxophoneTimeZone zone) {
        UpdatedOrder order = controller.getUpdatedOrder();
        if (order != null) {
            order.setDepartureTimezone(zone);
            controller.setUpdatedOrder(order);
        }
        return zone;
    }

    /**
     * The bottom layout is reset only while the chat is visible. statusView must be non-null here.
     */
    private void resetOrderFlow() {
        resetOrderScreen();
        if (chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            resetBottomLayout();
        }
        AppController.getInstance().resetOrderDraft();
        CrewCache.getInstance().clear();
        AppController.getInstance().resetRoute();
        AppController.getInstance().resetCosts();
        AppController.getInstance().resetOptions();
        statusView.clear();
        completeOrderFlow();
        dismissAllDialogs();
        refreshBottomPanel();
    }

    private void refreshOnResume() {
        // Content refresh is skipped while a crew check or a sync is running. The camera is reset
        // only once the map is ready.
        if (orderContentView != null && !isCrewCheckInProgress && !SyncManager.getInstance().isSyncing()) {
            orderContentView.refresh();
        }
        MapView map = this.mapView;
        if (map != null && !isCrewCheckInProgress && isMapReady) {
            map.resetCamera();
            this.mapView.refresh();
        }
        // Each resume reloads order data until isDataLoaded becomes true.
        if (!isDataLoaded) {
            loadOrderData();
        }
    }

    public static void relayLoggedError(SelectCrewActivity activity, Throwable error) {
        activity.logError(error);
    }

    /**
     * Collapsing also unlocks the crew host and gives map gestures back to the user.
     */
    private void collapseContent() {
        OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setAnimatingContainerState(ContainerState.COLLAPSED);
            this.orderContentView.collapse();
        }
        crewsAnimating = false;
        CrewListenerHost host = this.crewListenerHost;
        if (host != null) {
            host.setLocked(false);
        }
        MapViewTouchableLayer layer = this.touchableMapLayer;
        if (layer != null) {
            layer.setMapUserInteractionEnabled(true);
        }
        restoreMapPadding();
        StatusView status = this.statusView;
        if (status != null) {
            status.onContentCollapsed();
        }
    }

    private void initFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingShadow.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));
        fundsFillingProgress = (ProgressBar) findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingMessage = (TextView) findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingMessage.setText(R.string.auction_wait_msg);
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time. The value is truncated to an int first.
        int textSize = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
        fundsFillingMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private static void ignoreResult() {}

    private void hideOrderContainer() {
        orderContainer.setVisibility(View.GONE);
    }

    private void onPreliminaryInfoError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        onPreliminaryCostDone();
    }

    private static g8.v_2 persistUpdatedOrder(AppController controller, TaxophoneTimeZone zone) {
        return controller.saveUpdatedOrder();
    }

    private void expandAuction(AnimationOrigin origin, AnimationListenerUtils.Listener listener) {
        auctionView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        prepareAuctionAnimation();
        Queue prepareQueue = animatorController.createPrepareQueue(origin, true, null);
        Queue expandQueue = animatorController.createAnimationQueue(origin,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, () -> onAuctionExpandStarted(),
                () -> onAuctionExpandFinished());
        animationSequencer.run(expandQueue, prepareQueue, listener);
    }

    private void notifyPendingCallback() {
        Reference reference = SelectCrewActivity.pendingCallbackRef;
        if (reference != null) {
            BaseActivity.PendingAction action = (BaseActivity.PendingAction) reference.get();
            if (action != null) {
                action.perform();
                // The reference is cleared only after the action has run, so each stored action
                // runs at most once. A reference whose action was already collected is not cleared
                // here.
                SelectCrewActivity.pendingCallbackRef.clear();
            }
        }
    }

    private void initSlidingPanel() {
        // The panel reports every state change into panelState, which therefore always mirrors the
        // last reported state.
        slidingPanel = new SlidingPanel(this) {
            @Override
            public void onStateChanged(SlidingPanel.PanelState state) {
                SelectCrewActivity.this.panelState = state;
            }
        };
    }

    private void resetPinAddress() {
        // The pending address is cleared only while the pin is updating an address and actually
        // holds one.
        if (pinView.isUpdatingAddress() && pinView.getAddressForUpdatingOrder() != null) {
            pinView.applyAddress(null);
        }
    }

    private void applyTransparentBackground() {
        rootContainer.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // The overlay closes 500 ms later, on the looper of the thread that calls this method.
        new Handler().postDelayed(this::closeOverlay, 500L);
    }

    /**
     * null takes the missing-funds path and false does nothing. Only true hides the progress,
     * refreshes the balance and rechecks the created order.
     */
    private void onFundsStateChanged(Boolean ready) {
        if (ready == null) {
            onFundsStateMissing();
        } else if (ready) {
            hideFundsProgress();
            updateBalance();
            hideProgress();
            checkCreatedOrder();
        }
    }

    /**
     * Clears the controller's updating flag first, for every result code. On ATTR_ERROR the method
     * returns right after showing the retry dialog, so hideProgress, refreshOrderInfo,
     * onOrderUpdateFinished and the isOrderUpdating reset are all skipped. Progress stays visible
     * and isOrderUpdating stays true while the retry dialog is open.
     */
    private void handleOrderUpdateResult(AppController controller, boolean clearPendingOrder, UpdatedOrder.Result result) {
        controller.setOrderUpdating(false);
        int code = result.code;
        if (code == UpdatedOrder.SUCCESS) {
            PaymentManager.getInstance().onOrderUpdated();
            isOrderUpdated = true;
            SyncManager.getInstance().requestSync();
            // The pending order is dropped only when the caller asks for it. Otherwise it survives
            // a successful update.
            if (clearPendingOrder) {
                controller.setPendingOrder(null);
            }
            updateApplied = true;
            updateConfirmed = true;
            // The auction is reset before it is set to listen for order state updates, then
            // started, and only then asked for its current state.
            auctionView.resetAuction();
            auctionView.setListenOrderStateUpdate(true);
            auctionView.startAuction();
            auctionView.requestAuctionState();
            orderContentView.updateContent();
            // Route changes are applied only when a map view exists. Without one they stay pending
            // in the controller.
            if (mapView != null && controller.hasRouteChanges()) {
                controller.applyRouteChanges();
                mapView.refresh();
            }
        } else {
            // An attribute error is the only failure that offers a retry. Retry is enabled only
            // when attribute settings exist and allow it. Every other non-success code falls
            // through to the generic update error and the normal cleanup below.
            if (code == UpdatedOrder.ATTR_ERROR) {
                AttributeSettings settings = controller.getAttributeSettings();
                showRetryDialog(result.message, settings != null && settings.isRetryAllowed(), true,
                        new AttributeRetryCallback(this, controller, settings));
                return;
            }
            showUpdateOrderError();
        }
        hideProgress();
        refreshOrderInfo();
        orderContentView.setOrderUpdatedNow(false);
        onOrderUpdateFinished();
        isOrderUpdating = false;
    }
}
