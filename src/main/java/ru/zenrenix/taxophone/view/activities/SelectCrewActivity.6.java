package ru.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import androidx.drawerlayout.widget.DrawerLayout;

import di.ContentState;
import di.OrderStage;

import fe.AppController;

import g8.o_2;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAction;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationErrors;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.utils.animation_utils.TouchAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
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

import vh.CrewTypesListener;
import vh.OrderCrewListener;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener, OrderContentView.Listener, MapView.Listener,
        MapViewTouchableLayer.Listener, StatusView.Listener, DisplayableView.Listener,
        CrewDisplayView.ViewCloseListener, CrewDisplayView.Listener, OrderCrewListener.Listener, CrewTypesListener.Listener,
        ChatView.Listener, ClickListenerHost.Listener, hi.Listener, SlideView.Listener, MainMenuView.Listener,
        TouchAnimator.Listener, vh.OrderHost.Listener {

    /*-----------------------------------------<< FIELDS >>-----------------------------------------*/

    // region = FIELDS =
    private View overlayView;
    private View mapButtonsContainer;
    private sh.OrderMode orderMode;
    /**
     * While set, the crew-unavailable state leaves the footer and the selected crew as they are.
     * The arrival and crew-assigned states clear it.
     */
    private boolean suppressStateUpdate;
    private int bottomContainerHeight;
    private boolean chatInitialized;
    private boolean ordersRefreshed;
    /**
     * Kept apart from the shared container so the status timer can be disposed on its own.
     */
    private j8.b_2 statusTimerDisposable;
    private boolean isStateApplied;
    private boolean crewInfoShown;
    private boolean arrivalShown;
    private di.OrderState orderState;
    private di.OrderState currentCrewState;
    /**
     * Holds a marker mode chosen while chat or details covered the map. The next panel reset
     * applies it.
     */
    private ContentState markersDisplayingType;
    private TouchAnimator touchAnimator;
    private List addressList;
    private ViewGroup rootLayout;
    private ViewGroup mapLayout;
    private InterceptableFrameLayout mapContainer;
    private ViewGroup bottomContent;
    OrderContentView bottomPanel;
    private CrewListenerHost crewListView;
    private StatusView panelFooterPart;
    private DisplayableView swipeDown;
    /**
     * Ensures onFirstCrewAssigned runs once per activity instance.
     */
    private boolean crewAssignedHandled;
    private CrewDisplayView crewDisplayView;
    private ChatView chatView;
    private SlideView slideView;
    private ClickListenerHost orderDetails;
    private MapView mapView;
    private MapViewTouchableLayer mapViewTouchableLayer;
    private AnimationHelper animationHelper;
    /**
     * Every timer and subscription is added here, so disposing this container cancels all of them
     * together.
     */
    private final j8.a_2 disposables = new j8.a_2();
    private boolean crewsAnimating = false;
    private boolean isSwipingDown = false;
    /**
     * Cleared by the first crew-unavailable state. It is never set back to true.
     */
    private boolean isInitialState = true;
    /**
     * Lets the first crew-unavailable state during a restore skip the expand animation.
     */
    private boolean isFirstRestore = true;
    // endregion

    // region = ORDER ADDRESSES =
    private void attachAddressesToOrder(CreatedOrder data, Location location) {
        if (data != null) {
            List<AddressAfterCreating> updatedAddresses = data.getAddresses();

            // true when the server kept every point of the order as it was entered
            boolean addressesUnchanged = false;
            // Points are compared only when both lists are non-empty and of equal length. Any size
            // difference counts as a change.
            if (addressList != null && !addressList.isEmpty() &&
                    (updatedAddresses != null && !updatedAddresses.isEmpty()) && addressList.size() == updatedAddresses.size()) {
                addressesUnchanged = true;
                for (int i = 0; i < addressList.size(); i++) {
                    AddressBeforeCreating originalAddress = (AddressBeforeCreating) addressList.get(i);
                    AddressAfterCreating corrected = updatedAddresses.get(i);

                    // A null entry on either side is skipped, so it never marks the lists as
                    // different.
                    if (originalAddress != null && corrected != null) {
                        if (!ih.GeoUtils.isSamePoint(originalAddress.getLatitude(), originalAddress.getLongitude(),
                                corrected.getLatitude(), corrected.getLongitude())) {
                            addressesUnchanged = false;
                            break;
                        }
                    }
                }
            }

            // The user's own entries are kept rather than the server's copies, and the method
            // returns early so the location is saved only once.
            if (addressesUnchanged) {
                UncreatedOrder order = AppController.instance().getUncreatedOrder();
                if (order != null) {
                    order.setAddresses(addressList);
                    AppController.instance().saveUncreatedOrder(order);
                }
                AppController.instance().setOrderAddressesSaved(true);

                if (location != null) {
                    ud.LocationSaver.instance().save(location);
                }

                return;
            }

            // If the server returned no addresses, the order keeps its old list and the saved flag
            // is left untouched.
            if (updatedAddresses != null && !updatedAddresses.isEmpty()) {
                List<AddressBeforeCreating> convertedList = new ArrayList<>();
                for (AddressAfterCreating address : updatedAddresses) {
                    // Empty server entries are dropped, so the saved list can be shorter than the
                    // server's.
                    if (!address.isEmptyAddress()) {
                        convertedList.add(new AddressBeforeCreating(address));
                    }
                }
                UncreatedOrder order = AppController.instance().getUncreatedOrder();
                if (order != null) {
                    order.setAddresses(convertedList);
                    AppController.instance().saveUncreatedOrder(order);
                }
                AppController.instance().setOrderAddressesSaved(true);
            }
        }

        // Reached on every path except the early return, so the location is always stored when one
        // is given.
        if (location != null) {
            ud.LocationSaver.instance().save(location);
        }
    }
    // endregion

    // region = REQUEST HELPERS =
    public static void notifyRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static g8.v_2 toMessageRequest(String message) {
        return sendMessageRequest(message);
    }

    public static g8.v_2 toPreliminaryCostRequest(OrderPreliminaryInfo info) {
        return requestPreliminaryCost(info);
    }

    public static void notifyStateRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onStateRequestError(error);
    }

    public static void notifyUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.onUpdateError(error);
    }

    public static boolean filterStateResponse(OrderForStateResponse response) {
        return isStateResponseValid(response);
    }

    public static void handleTimerTick(Long tick) {
        onTimerTick(tick);
    }

    private static boolean checkRequestError(SelectCrewActivity activity, Throwable error) {
        return activity.handleRequestError(error);
    }

    /**
     * The request does not depend on the cost info. Creation simply follows a successful cost
     * step.
     */
    private static g8.v_2 createOrderAfterCost(AppController controller, OrderPreliminaryInfo info) {
        return controller.createOrder().C(f9.a_2.b());
    }

    private static g8.p_2 reloadOrderState(AppController controller, UpdatedOrder order) {
        // Uses the controller's current order id, not the order passed in.
        return controller.requestOrderState(controller.getOrderId()).F().a0(f9.a_2.b());
    }

    private static void ignoreResult(Boolean result) {
    }

    private static void ignorePreliminaryInfo(OrderPreliminaryInfo info) {
    }

    // retries the failed request after a pause while the error is allowed to be retried
    private kb.a_2 retryWithDelay(g8.f_2 errors) {
        // Only errors accepted by shouldRetry lead to another attempt, each made 3000 ms later.
        // Other errors end the retry stream.
        return errors.C(error -> shouldRetry(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private g8.v_2 requestPaymentStatus(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager.requestPaymentState().x(errors -> applyRetryHandler(this, (g8.f_2) errors)).C(f9.a_2.b());
    }

    private void checkDebt(OrderPreliminaryInfo info) throws OrderCreationErrors.DebtException {
        // Any positive debt aborts order creation, while a debt of exactly zero lets it proceed.
        if (getDebtAmount() > 0.0) {
            throw new OrderCreationErrors.DebtException();
        }
    }

    private void onOrderRouteReceived(OrderForCreatingResponse response) {
        // The pending route is cleared before the order data so the route is not applied again
        // later. The route to open is read from the response.
        AppController.instance().setPendingRoute(null);
        clearOrderData();
        // The alert manager is stopped only when it is active, and it is deactivated before
        // stopping.
        if (cd.OrderAlertManager.instance().isActive()) {
            cd.OrderAlertManager.instance().setActive(false);
            cd.OrderAlertManager.instance().stop();
        }
        MainActivity.startWithRoute(this, response.data.getRouteInfo());
        // This screen is closed once the main screen has been started with the route.
        finish();
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        // The response is stored before the pending action runs, so the action handler can read
        // it.
        AppController.instance().setOrderCreatingResponse(response);
        OrderAction action = AppController.instance().getPendingAction();
        AppController.instance().setPendingCreation(false);
        handleOrderAction(action);
    }
    // endregion

    // region = TIMERS AND SUBSCRIPTIONS =
    private void scheduleSearchTimeout() {
        // Fires once after 10 seconds. It is cancelled if the shared container is disposed first.
        j8.b_2 disposable = g8.b_2.E(10L, TimeUnit.SECONDS).D(f9.a_2.b()).u(i8.a_2.a()).A(() -> onSearchTimeout());
        disposables.c(disposable);
    }

    /**
     * Fires once, 1000 ms after starting, and then calls updateStatus.
     */
    final void startStatusTimer() {
        j8.b_2 disposable = statusTimerDisposable = g8.b_2.E(1000L, TimeUnit.MILLISECONDS).D(f9.a_2.b()).u(i8.a_2.a())
                .A(() -> updateStatus());
        disposables.c(disposable);
    }

    private void subscribeToConnectionState() {
        o_2 observable = ve.ConnectionMonitor.instance().observeConnection().a0(f9.a_2.b()).S(i8.a_2.a());
        m8.d_2 onNext = available -> handleConnectionState(this, (Boolean) available);
        wd.ErrorReporter reporter = wd.ErrorReporter.instance();
        // Connection errors are reported instead of being thrown. After an error the subscription
        // receives no further states.
        j8.b_2 disposable = observable.X(onNext, error -> reporter.report((Throwable) error));
        disposables.c(disposable);
    }
    // endregion

    // region = VIEW INITIALIZATION =
    private void initChatView() {
        (chatView = new ChatView(this)).setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void initLocationButton() {
        mapButtonsContainer.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> onLocationButtonClick(view));
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(icon);
    }

    private void initOrderDetails() {
        (orderDetails = new ClickListenerHost(this)).setListener(this);
    }

    private void initCrewDisplayView() {
        (crewDisplayView = new CrewDisplayView(this)).setViewCloseListener(this);
        crewDisplayView.setListener(this);
    }
    // endregion

    // region = CREW PANEL STATES =
    private void resetCrewPanelState(AnimationListenerUtils.Callback callback) {
        // Alpha is restored first because an interrupted hide animation can leave the panels
        // transparent.
        if (panelFooterPart != null) {
            panelFooterPart.setAlpha(1.0f);
        }
        if (bottomPanel != null) {
            bottomPanel.setAlpha(1.0f);
        }

        if (bottomContent != null && panelFooterPart != null) {
            showInContainer(bottomContent, panelFooterPart);
        }

        DrawerLayout drawer = drawerLayout;
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (panelFooterPart != null) {
            panelFooterPart.setVisibility(View.VISIBLE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }

        // The panel is moved back into the map container only when it is not mid-animation.
        // Otherwise the running expand or collapse keeps control.
        if (bottomPanel != null && !bottomPanel.isExpanding() && !bottomPanel.isCollapsing()) {
            showInContainer(mapContainer, bottomPanel);
            bottomPanel.setAnimatingContainerState(di.ContainerState.STATUS);
            bottomPanel.refresh();
        }

        if (mapView != null) {
            if (isAllPanelsHidden()) {
                int padding = getBottomPadding();
                // A padding below 100 px is treated as not yet laid out, and the computed sheet
                // height is used instead.
                if (padding < 100) {
                    padding = computeSheetHeight();
                }
                mapView.setBottomPadding(padding);
            }
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }

        // Touch interception is re-enabled only after the panels are settled. The callback runs
        // last, after all state is restored.
        crewsAnimating = false;
        mapContainer.setInterceptable(true);

        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    private void closeCrewPanels(AnimationListenerUtils.Callback callback) {
        // The buttons and the crew selection are cleared before hiding, so the reset that follows
        // starts from an empty selection.
        panelFooterPart.hideButtons();
        panelFooterPart.resetState();
        resetCrewSelection();
        hidePanel(createPanelGesture(null), () -> resetCrewPanelState(callback));
    }

    private void collapseToStatus(BaseActivity.Callback callback) {
        showInContainer(mapContainer, bottomPanel);
        swipeDown.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        hideDialogs();
        // finishCollapse runs 1000 ms later on the calling thread's looper, after the dialogs have
        // been hidden.
        new Handler().postDelayed(() -> finishCollapse(callback), 1000L);
    }

    private void expandWithSwipeDown() {
        bottomPanel.setAnimatingContainerState(di.ContainerState.EXPANDED);
        showInContainer(mapContainer, swipeDown);
        // Runs after the container state changes so listeners see EXPANDED.
        onPanelStateChanged();
    }

    private void expandWithCrewDisplay() {
        if (bottomPanel != null) {
            bottomPanel.setAnimatingContainerState(di.ContainerState.EXPANDED);
        }
        if (mapContainer != null && crewDisplayView != null) {
            showInContainer(mapContainer, crewDisplayView);
        }
        onPanelStateChanged();
    }

    private void maximizeSlideView() {
        // The crew list is hidden before maximizing so it does not overlap the slide view.
        hideCrewList();
        bottomPanel.setAnimatingContainerState(di.ContainerState.MAXIMIZED);
        hideToolbar();
        showInContainer(mapContainer, slideView);
        hideMapControls();
        if (panelFooterPart != null) {
            panelFooterPart.showMaximizedState(hasCrewInfo());
        }
    }

    private void finishDownSwipe() {
        bottomPanel.setAnimatingContainerState(di.ContainerState.EXPANDED);
        bottomPanel.finishSwipe();
        isSwipingDown = false;
        // Map gestures are given back once the swipe ends, and crew selection stays off in the
        // expanded state.
        mapViewTouchableLayer.setMapUserInteractionEnabled(true);
        crewListView.setSelectionEnabled(false);
    }

    private void showPanelForMode() {
        // Compact mode applies when either the setting or the order asks for it. An opened slide
        // view always wins.
        if (!dd.AppSettings.instance().isCompactMode() && !AppController.instance().isCompactOrder()) {
            if (!slideView.isOpened()) {
                showDefaultState();
                return;
            }
        } else if (!slideView.isOpened()) {
            showCompactState();
            return;
        }
        showOpenedState();
    }

    private void showPanelForOrderState() {
        if (bottomPanel.isHeaderButtonAvailable() && !dd.AppSettings.instance().isHeaderLocked()) {
            bottomPanel.showHeaderButton();
        }
        CreatedOrder order = AppController.instance().getCreatedOrder();
        if (order != null && order.getState() != null) {
            // Grouped as (state is not "new" and the order is not editable) or completed. A
            // completed order always shows the active state. Nothing is shown when the order or
            // its state is null.
            if (!order.getState().equals("new") && !isOrderEditable() || AppController.instance().isOrderCompleted()) {
                showActiveOrderState();
            } else if (slideView.isOpened()) {
                showOpenedState();
            } else {
                showCompactState();
            }
        }
    }

    private void refreshMaximizedStatus() {
        if (panelFooterPart != null) {
            panelFooterPart.showMaximizedState(hasCrewInfo());
        }
    }

    private void switchOrderState(di.OrderState state) {
        updateOrderState(state);
        applyOrderState();
        if (panelFooterPart != null) {
            // Cleared only after the new state is applied, so the footer does not briefly show
            // stale content.
            panelFooterPart.clearState();
        }
    }
    // endregion

    // region = ORDER STATES =
    private void applyAwaitingArrivalState() {
        // During a restore the arriving animation is skipped and the target state is applied at
        // once. Otherwise onArrivalDelayElapsed runs after 2 seconds.
        if (orderMode != sh.OrderMode.RESTORING_EXISTING_ORDER) {
            if (panelFooterPart != null) {
                panelFooterPart.showArrivingState();
            }
            bf.SheetManager.instance().closeAll();
            new Handler().postDelayed(() -> onArrivalDelayElapsed(), 2000L);
        } else {
            updateOrderState(di.OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            applyOrderState();
        }
        suppressStateUpdate = false;
        refreshMapButtons();
    }

    private void applyOrderProgressState() {
        if (AppController.instance().hasOrderUpdate()) {
            restoreOrderView();
        }
        AppController controller = AppController.instance();
        dd.AppSettings.instance().setTrackingEnabled(controller.isTrackingEnabled());
        updateStatus();
        bf.SheetManager.instance().closeAll();
        arrivalShown = false;
        if (panelFooterPart != null) {
            boolean completed = AppController.instance().isOrderCompleted();
            panelFooterPart.showDrivingState(hasCrewInfo(), completed);
        }
        // Cleared so updateCrewInfo redraws the crew info for this state.
        crewInfoShown = false;
        updateCrewInfo();
        // The state animation restarts only when the order state differs from the current crew
        // state.
        if (!orderState.equals(currentCrewState)) {
            isStateApplied = false;
            restartStateAnimation();
        }
        if (bottomPanel != null) {
            bottomPanel.refresh();
        }
        refreshMapButtons();
    }

    private void applyCrewAssignedState() {
        updateCrewMarker();
        bf.SheetManager.instance().closeAll();
        // The panel is collapsed only from states other than STATUS and MAXIMIZED, with no crew
        // view or chat visible and no animation running.
        if (bottomPanel.getAnimatingState() != di.ContainerState.STATUS
                && bottomPanel.getAnimatingState() != di.ContainerState.MAXIMIZED) {
            DisplayableView.DisplayState displayState = crewDisplayView.getDisplayState();
            DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
            if (displayState != visible && chatView.getDisplayState() != visible
                    && !bottomPanel.isExpanding() && !bottomPanel.isCollapsing()) {
                if (crewDisplayView.getDisplayState() == visible) {
                    setCrewDisplayVisible(false);
                } else {
                    collapsePanel(createPanelGesture(null), () -> onPanelsCollapsed());
                }
            }
        }
        if (panelFooterPart != null) {
            panelFooterPart.showAssignedState(hasCrewInfo());
        }
        if (!orderState.equals(currentCrewState)) {
            isStateApplied = false;
        }
        if (bottomPanel != null) {
            bottomPanel.refresh();
        }
        updateChatState();
        if (AppController.instance().isChatEnabled()) {
            setChatBadgeVisible(false);
            setChatButtonVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(AppController.instance().getCreatedOrder());
            }
        }
        suppressStateUpdate = false;
        if (!crewAssignedHandled) {
            crewAssignedHandled = true;
            onFirstCrewAssigned();
        }
        refreshMapButtons();
    }

    private void applyCrewUnavailableState() {
        isInitialState = false;
        hideCrewList();
        AppController controller = AppController.instance();
        // The selected crew is re-applied only when state updates are not suppressed.
        if (controller.getSelectedCrew() != null && !suppressStateUpdate) {
            controller.applySelectedCrew(controller.getSelectedCrew());
            restoreSelectedCrew();
        }
        if (!suppressStateUpdate) {
            // A restore whose crew is not loaded yet shows the restoring footer instead of the
            // unavailable footer.
            if (!controller.isCrewLoaded() && orderMode == sh.OrderMode.RESTORING_EXISTING_ORDER) {
                panelFooterPart.showRestoringState();
            } else {
                panelFooterPart.showUnavailableState(hasCrewInfo());
            }
        }
        bf.SheetManager.instance().closeAll();
        updateCrewMarker();
        updateCrewList();
        di.OrderState unavailable = di.OrderState.CREW_UNAVAILABLE;
        // The panel expands only on the transition into CREW_UNAVAILABLE, not on repeated updates
        // in that state.
        if (currentCrewState != unavailable && orderState == unavailable) {
            if (isFirstRestore && orderMode == sh.OrderMode.RESTORING_EXISTING_ORDER) {
                isFirstRestore = false;
                // On the first restore the expand callback runs directly, so the restored screen
                // skips the animation.
                createExpandCallback().onAnimationEnd();
            } else {
                if (bottomPanel.isHeaderButtonAvailable() && !dd.AppSettings.instance().isHeaderLocked()) {
                    bottomPanel.hideHeaderButton();
                }
                expandPanel(createPanelGesture(null), createExpandCallback());
            }
        }
        // Selection is possible only with a selected crew while the panel is in SELECTION.
        crewListView.setSelectionEnabled(AppController.instance().getSelectedCrew() != null
                && bottomPanel.getAnimatingState() == di.ContainerState.SELECTION);
        refreshMapButtons();
    }

    private void applyAutoSearchState() {
        if (bottomPanel != null) {
            bottomPanel.setOrderState(OrderStage.ORDER_AUTO_SEARCH);
            bottomPanel.startSearchAnimation();
            bottomPanel.refresh();
        }
        if (panelFooterPart != null) {
            showInContainerById(R.id.select_crew_activity_bottom_container, panelFooterPart);
            CreatedOrder order = AppController.instance().getCreatedOrder();
            // A missing order or an order id of 0 means the order is new. Any other id selects the
            // variant for an existing order.
            updateOrderState((order != null ? order.getOrderId() : 0L) != 0L
                    ? di.OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER
                    : di.OrderState.AUTO_SEARCH);
            applyOrderState();
        }
        if (AppController.instance().getCreatedOrder() != null && currentCrewState != di.OrderState.AUTO_SEARCH) {
            showAutoSearchInfo();
        }
        if (mapView != null) {
            // Ripple markers and map locking apply at once only when neither chat nor details
            // cover the map.
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN && !bottomPanel.isDetailsShown()) {
                mapView.setMarkersDisplayingType(ContentState.RIPPLE_ANIMATION);
                mapViewTouchableLayer.setMapUserInteractionEnabled(false);
                mapViewTouchableLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                // applied once the covering panels are closed
                markersDisplayingType = ContentState.RIPPLE_ANIMATION;
            }
        }
    }

    private void applyInQueueState() {
        // Crew, queue and auction info are cleared before the queue footer is drawn.
        AppController.instance().resetCrewInfo();
        AppController.instance().resetQueueInfo();
        AppController.instance().resetAuctionInfo();
        if (bottomPanel.getAnimatingState() != di.ContainerState.STATUS
                && bottomPanel.getAnimatingState() != di.ContainerState.MAXIMIZED
                && chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE
                && !bottomPanel.isExpanding() && !bottomPanel.isCollapsing()) {
            collapsePanel(createPanelGesture(null), () -> onPanelsCollapsed());
        }
        if (panelFooterPart != null) {
            panelFooterPart.showQueueState(hasCrewInfo());
        }
        if (AppController.instance().isChatEnabled()) {
            setChatBadgeVisible(false);
            setChatButtonVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(AppController.instance().getCreatedOrder());
            }
        }
        updateQueuePosition();
        di.OrderState inQueue = di.OrderState.IN_QUEUE;
        // The panel expands only when entering IN_QUEUE from a collapsed panel.
        if (currentCrewState != inQueue && orderState == inQueue
                && bottomPanel.getAnimatingState() == di.ContainerState.COLLAPSED) {
            expandPanel(createPanelGesture(null), () -> onQueuePanelExpanded());
        }
        updateQueueInfo();
    }
    // endregion

    // region = CHAT =
    private void onChatVisibilityChanged(boolean opened) {
        applyChatState(opened);
    }

    private void onChatPanelToggled(boolean opened) {
        applyChatState(opened);
    }
    // endregion

    // region = PANEL VISIBILITY =
    private void showBottomContent() {
        int offset = animationHelper.getOffset(bottomContent);
        // Does nothing until the helper reports a positive offset.
        if (offset > 0) {
            bottomContent.setAlpha(1.0F);
            panelFooterPart.setAlpha(1.0F);
            ViewAnimations.translateTo(bottomContent, offset);
            bottomContent.setVisibility(View.VISIBLE);
            panelFooterPart.setVisibility(View.VISIBLE);
        }
    }

    private void offsetMapContainer() {
        int offset = animationHelper.getOffset(bottomContent);
        if (offset > 0) {
            int measuredHeight = mapContainer.getMeasuredHeight();
            if (measuredHeight > 0) {
                // For example, a measured height of 1200 and an offset of 300 move the container
                // to 900. It is skipped when the container is not measured yet.
                ViewAnimations.translateTo(mapContainer, measuredHeight - offset);
            }
        }
    }

    private void showSwipeDown() {
        if (swipeDown != null) {
            swipeDown.setVisibility(View.VISIBLE);
            swipeDown.setAlpha(1.0F);
        }
    }

    private void showTextInfo() {
        bottomPanel.getTextInfoView().setVisibility(View.VISIBLE);
        bottomPanel.getTextInfoView().setAlpha(1.0F);
    }

    private void hideBottomPanels() {
        if (bottomPanel != null) {
            // Alpha is reset here so the next time the panels are shown they are not transparent.
            bottomPanel.setVisibility(View.GONE);
            bottomPanel.setAlpha(1.0F);
        }
        if (bottomContent != null) {
            bottomContent.setVisibility(View.GONE);
        }
        if (panelFooterPart != null) {
            panelFooterPart.setAlpha(1.0F);
        }
    }

    private void clearBottomContent() {
        if (bottomContent != null) {
            // Leaves the container visible but empty. attachStatusView adds the footer back.
            bottomContent.removeAllViews();
            bottomContent.setVisibility(View.VISIBLE);
        }
    }

    private void attachStatusView() {
        addToContainer(bottomContent, panelFooterPart);
    }

    private void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setAlpha(1.0F);
    }

    private void runAfterLayout(BaseActivity.Callback callback) {
        // If the observer is no longer alive, the callback never runs.
        if (rootLayout.getViewTreeObserver().isAlive()) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first layout pass, so the callback runs at most once.
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        }
    }
    // endregion

    // region = TOUCH EVENTS =
    // only the first visible panel receives the event
    private void dispatchToVisibleChild(MotionEvent event) {
        int childCount = mapContainer.getChildCount();
        if (event != null && mapContainer != null && childCount > 0) {
            // Children are checked in index order. If none is visible, the event is dropped.
            for (int i = 0; i < childCount; i++) {
                View child = mapContainer.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    child.dispatchTouchEvent(event);
                    return;
                }
            }
        }
    }

    private void dispatchToMapLayout(MotionEvent event) {
        if (event != null) {
            if (mapLayout != null) {
                mapLayout.dispatchTouchEvent(event);
            }
        }
    }
    // endregion
}
