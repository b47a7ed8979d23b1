package ru.zenrenix.taxophone.view.activities;

import ai.SlidingPanel;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Keep;

import cf.Settings;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import di.ContainerState;
import di.ContentState;
import di.OrderState;
import di.TabType;
import di.ViewState;

import fe.AppController;
import java.lang.ref.WeakReference;
import java.util.List;

import jh.AnimationParams;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.utils.animation_utils.TouchAnimator;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.DisplayableView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.ClickListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.CrewDisplayView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.SlideView;
import ru.zenrenix.taxophone.view.view.select_crew.StatusView;

import app.session.AppSessionManager;
import sh.OrderMode;

import vh.CityListener;
import vh.CrewTypesListener;
import vh.ErrorListener;

import hi.OrderListener;
import kh.AnimationRunner;
import cd.ChatNotifier;
import kc.MapStateManager;
import ud.LocationManager;
import ve.AppServices;
import ee.ConnectionMonitor;
import dd.CrewRepository;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener,
        OrderContentView.Listener, MapView.Listener, MapViewTouchableLayer.Listener,
        StatusView.Host, DisplayableView.Listener, CrewDisplayView.Listener,
        CrewDisplayView.Host, CityListener.Listener, CrewTypesListener.Listener, ChatView.Listener,
        ClickListenerHost.Listener, OrderListener, SlideView.Listener, MainMenuView.Listener, TouchAnimator.Listener, ErrorListener.Listener {

    private StatusView crewListView;
    private ChatView chatView;
    private DisplayableView auctionView;
    private CrewDisplayView cancelOrderView;

    private ClickListenerHost addressView;
    OrderContentView orderContentView;
    private CrewListenerHost bottomCrewView;

    private MapView mapView;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup containerLayout;
    private ViewGroup bottomContainer;
    private View confirmButton;
    private FooterButtonView footerButton;
    private PinView pinView;

    private SlideView activityPauseHandler;

    private boolean crewsRequested;
    private int bottomContainerHeight;
    private int bottomOffset;
    private boolean crewLoading;
    private AnimationHelper animationHelper;
    private AnimationRunner animationRunner;

    private TabLayout tabLayout;

    private ContentState markersDisplayingType;
    private j8.b_2 crewsSubscription;
    private j8.b_2 auctionDisposable;

    private String cancelledOrderState;
    private Snackbar snackbar;
    private boolean isCheckingOrder;
    private boolean awaitingDialogShown;
    private boolean auctionMode;
    private boolean dragConsumed;
    private boolean stateRestored;

    private OrderState orderState;
    private OrderMode orderMode;
    private boolean finishingOrderCreation;
    private boolean confirmed;
    private boolean activityStarted;
    private boolean isOrderDetailsShown;
    private boolean isLayoutPending;
    private SlidingPanel.PanelState callback;
    private MapViewTouchableLayer touchableMapLayer;

    /**
     * Being static, this reference is shared by all instances; the weak reference does not keep an
     * activity alive.
     */
    private static WeakReference activityRef;
    private static boolean chatDismissed;


    private final j8.a_2 disposables = new j8.a_2();

    @Override
    public void onLowMemory() {
        Glide.d(this).c();
        // System.gc() is only a hint to the VM and may do nothing.
        System.gc();
        super.onLowMemory();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppController.getInstance().isRestartRequired()) {
            recreate();
        }
        showReferralWarning();
        updateChatVisibility();

    }


    @Override
    protected void onPause() {
        refreshMap();
        hideMap();
        pauseMapUpdates();
        // The flag stays true while the activity is paused and is cleared again in onResume().
        awaitingDialogShown = true;
        setSoftInputAdjust();
        // The paused flag is set only when the chat is empty; onResume() clears it under the same
        // condition.
        if (isChatEmpty()) activityPauseHandler.setActivityPaused(true);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isOrderPendingResume()) {
            createOrder();
        }
        // Crew and order-counter subscriptions start only once an order mode has been set.
        if (orderMode != null) {
            subscribeToCrewUpdates();
            updateOrdersCounter();
            subscribeToOrdersCounter();
        }
        awaitingDialogShown = false;
        resumeMapUpdates();
        logScreenOpen();
        if (hasAssignedCrewOrNotNew()) {
            showAwaitingDialog();
        }
        // The blocked-bonus flag is reset after it is handled, so a later resume does not notify
        // and reload crews again.
        if (orderContentView != null && PaymentManager.getInstance().isBonusBlocked()) {
            orderContentView.onBonusBlocked();
            PaymentManager.getInstance().setBonusBlocked(false);
            loadCrews();
        }

        if (isChatEmpty()) activityPauseHandler.setActivityPaused(false);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map is attached before it is started; onStop() stops it and detaches its listeners
        // before super.onStop().
        attachMapView();
        if (mapView != null) mapView.onHostStart();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.onHostStop();
            mapView.detachListeners();
        }
        super.onStop();
    }


    // Recalculates the preliminary cost of the changed order
    @Override
    public void onOrderUpdated(UpdatedOrder order) {
        AppController appController = AppController.getInstance();
        if (appController.isOrderFlowActive()) {
            if (this.orderContentView != null) {
                this.orderContentView.setPriceLoading(true);
            }
            // The request runs only while the order flow is active, and the price view is put in
            // its loading state before it starts. The handlers receive this activity explicitly.
            j8.b_2 disposable = appController.loadPreliminaryInfo(order)
                    .C(f9.a_2.b())
                    .t(i8.a_2.a())
                    .A(info -> onPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info),
                            throwable -> onPreliminaryInfoError(this, (Throwable) throwable));
            disposables.c(disposable);
        }
    }

    @Override
    public void onSendOrderClick() {
        sendOrder();
    }

    public void disableConfirmButton() {
        confirmButton.setEnabled(false);
    }

    public void updateMapForCrewState() {
        cancelSecondarySubscription();
        if (mapView != null) {
            // Same rule as on arrival: the marker type is applied only when the chat is hidden and
            // the content is not fully expanded, otherwise it is stored.
            if (chatView.getDisplayState() == DisplayableView.State.HIDDEN && !orderContentView.isFullyExpanded()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = Settings.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.refreshMarkers();
            } else {
                markersDisplayingType = ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (cancelOrderView != null && cancelOrderView.getDisplayState() == DisplayableView.State.VISIBLE
                && !AppController.getInstance().hasActiveAuction()) {
            setAuctionMode(false);
        }
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(ViewState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refreshViews();
            }
        }
    }

    @Override
    public void onCrewInfoChanged() {
        if (AppController.getInstance().isChatAvailable()) {
            if (chatView != null) {
                chatView.setCrewInfo(AppController.getInstance().getCrewInfo());
                updateChatLayout();
            }
        }
    }

    @Override
    public void onOrderContentCloseClick() {
        animateOrderContentHide(createAnimationParams(null), this::hideOrderContent);
    }

    public void leaveOrderCreation() {
        clearOrderViews();
        AppSessionManager.getInstance().endSession();
        // orderMode must be non-null here. CREATING_NEW_ORDER and any mode other than
        // RESTORING_EXISTING_ORDER only finish; restoring also clears the current order and chat
        // notifications and returns to MainActivity.
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                AppController.getInstance().setCurrentOrder(null);
                if (ChatNotifier.getInstance().isChatActive()) {
                    ChatNotifier.getInstance().setChatActive(false);
                    ChatNotifier.getInstance().cancelNotifications();
                }
                MainActivity.start(this);
            }
        }
        finish();
    }

    @Override
    public void refreshOrderStatus() {
        // The cancelled state is read before the status request is made.
        cancelledOrderState = readCancelledState();
        j8.b_2 disposable = AppController.getInstance().loadOrderStatus()
                .D(f9.a_2.b())
                .e(g8.b_2.i(PaymentManager.getInstance()::getBonusPayment))
                .u(i8.a_2.a())
                .D(f9.a_2.b())
                .B(this::clearViewsState, throwable -> onOrderStatusError(this, (Throwable) throwable));
        disposables.c(disposable);
    }

    @Override
    public void onMapTouchEvent(MotionEvent event) {
        // The event is first forwarded to the bottom container so it receives map touches too.
        bottomContainer.dispatchTouchEvent(event);
        // getAction() keeps the pointer index bits, so secondary-pointer events match neither
        // case. Moves and cancels are also ignored here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isOrderDetailsShown = true;
                if (addressView != null && chatView.getDisplayState() == DisplayableView.State.VISIBLE) {
                    addressView.setFinishButtonEnabled(false);
                }
                // Any crew subscription still running is stopped as soon as the user touches the
                // map.
                if (crewsSubscription != null && !crewsSubscription.i()) {
                    crewsSubscription.f();
                }
                mapView.setUserInteracted(true);
                if (orderContentView != null && orderContentView.isAddressPickingMode()) {
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(true);
                        // The pin is lifted only once per gesture. A repeated down event while it
                        // is already lifted does not restart the geocode state.
                        if (pinView != null && !pinView.isLifted()) {
                            pinView.setGeocodeInProgress(true);
                            pinView.lift(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                isOrderDetailsShown = false;
                onTouchReleased();
                break;
        }
    }

    @Override
    public void onExpandClick() {
        animateExpand(createAnimationParams(null), null);
    }

    @Override
    public void setMainContainerDraggingState(boolean isDragging) {
        interceptLayout.setInterceptable(isDragging);

    }

    public void animateScale(View view, boolean appear) {
        // Scale 0 hides the view but leaves its place in the layout. The animation lasts 250 ms.
        float to = appear ? 1F : 0F;
        view.animate().scaleX(to).scaleY(to).setDuration(250);
    }

    public void closeAfterRestore() {
        List<CreatedOrder> restoredOrders = AppController.getInstance().getRestoredOrders();
        // A null list counts as zero restored orders, the same as an empty one.
        int restoredOrdersSize = (restoredOrders != null) ? restoredOrders.size() : 0;
        // A single aborted order does not count as a current one
        if (restoredOrders != null && restoredOrders.size() == 1) {
            CreatedOrder order = restoredOrders.get(0);
            if (order != null && order.getState() != null && order.getState().equals("aborted"))
                restoredOrdersSize = 0;
        }
        clearOrderViews();
        // The flag is read before endSession() and written back after it, so whatever value was in
        // effect before the session ended is the one left in place.
        boolean currentForceChoice = PaymentManager.getInstance().isForceCardSelection();
        AppSessionManager.getInstance().endSession();
        updateCrewTypesSwitch();
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            AppController.getInstance().setCurrentOrder(null);
            if (ChatNotifier.getInstance().isChatActive()) {
                ChatNotifier.getInstance().setChatActive(false);
                ChatNotifier.getInstance().cancelNotifications();
            }
            if (restoredOrdersSize > 0) {
                CurrentOrdersActivity.start(SelectCrewActivity.this, getOrdersCounter());
            } else {
                MainActivity.start(SelectCrewActivity.this);
            }
        }
        PaymentManager.getInstance().setForceCardSelection(currentForceChoice);
        if (restoredOrdersSize > 0) {
            CurrentOrdersActivity.start(SelectCrewActivity.this, getOrdersCounter());
        }
        finish();
    }

    @Override
    public void onPanelHidden() {
        if (crewListView != null) {
            // The crew list goes into the bottom container only when neither the cancel view nor
            // the chat is visible and the chat was not dismissed. cancelOrderView and chatView
            // must be non-null.
            if (cancelOrderView.getDisplayState() != DisplayableView.State.VISIBLE &&
                    chatView.getDisplayState() != DisplayableView.State.VISIBLE
                    && !chatDismissed)
                replaceContainerView(R.id.select_crew_activity_bottom_container, crewListView);
        }
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(ViewState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refreshViews();
            }
        }

    }

    @Override
    public void onMapLongPress(MotionEvent motionEvent) {
        boolean longPressable = Settings.getInstance().isRoadEventsEnabled();
        // A long press does nothing when road events are disabled.
        if (longPressable) {
            MapGeoPosition position = mapView.getGeoPosition(motionEvent.getX(), motionEvent.getY());
            CrewTypesListener newCrewTypesListener = new CrewTypesListener();
            newCrewTypesListener.setListener(this);
            newCrewTypesListener.setPosition(position);
            // The fragment manager identifies the dialog by this tag.
            String tag = "ROAD_EVENT_CREATION_DIALOG_TAG";
            newCrewTypesListener.showDialog(getSupportFragmentManager(), tag, this);
        }
    }

    @Override
    protected void onInternetLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isNoInternetDialogShown()) {
            showNoInternetDialog();
        }
        disableFooterButton();
    }

    public void finishAndReset() {
        // The order and location are read before resetCurrentOrder() and resetOrderData(), so
        // applyOrderLocation() receives the values from before the reset.
        CreatedOrder createdOrder = AppController.getInstance().getCurrentOrder();
        Location location = LocationManager.getInstance().getLocation();
        clearOrderViews();
        updateCrewTypesSwitch();
        cancelSecondarySubscription();
        MapStateManager.getInstance().reset();
        AppController.resetCurrentOrder();
        AppController.resetOrderData();
        AppSessionManager.getInstance().endSession();
        applyOrderLocation(createdOrder, location);
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                AppController.getInstance().setCurrentOrder(null);
                if (ChatNotifier.getInstance().isChatActive()) {
                    ChatNotifier.getInstance().setChatActive(false);
                    ChatNotifier.getInstance().cancelNotifications();
                }
                MainActivity.start(this);
            }
        }
        finish();
        // finish() only asks the system to close the activity, so this line still runs and the
        // flag is cleared.
        finishingOrderCreation = false;
    }

    @Override
    public void onCityChanged(CityInfo cityInfo) {

    }

    public void onCrewsUpdated() {

    }

    public void updateMarkersForArrival() {
        cancelSecondarySubscription();
        if (!isLayoutPending) {
            setupLayoutListeners();
        }
        if (orderContentView != null) {
            if (cancelOrderView != null && cancelOrderView.getDisplayState() == DisplayableView.State.VISIBLE) {
                CrewInfo assignedCrew = AppController.getInstance().getCurrentOrder() != null ?
                        AppController.getInstance().getCurrentOrder().getAssignedCrew() : null;
                float screenSizeBorderDimension = getResources().getDimension(R.dimen.order_content_approximate_view);
                // The offset is raised only when the dimension is more than 1.75 times the current
                // offset. For example, with an offset of 200 px, a dimension of 400 px (above 350)
                // replaces it, but 300 px leaves it at 200.
                if (assignedCrew != null && screenSizeBorderDimension > bottomOffset * 1.75f) {
                    bottomOffset = (int) screenSizeBorderDimension;
                }
                setAuctionMode(false);
            }
            orderContentView.showArrivalState();
            crewListView.setArrivalState(true);
        }
        if (mapView != null) {
            if (isAllPanelsHidden()) mapView.setBottomPadding(getBottomPadding());
            // While the chat is shown or the order content is fully expanded, the marker type is
            // stored in markersDisplayingType instead of being applied to the map.
            if (chatView.getDisplayState() == DisplayableView.State.HIDDEN && !orderContentView.isFullyExpanded()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = Settings.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.refreshMarkers();
            } else {
                markersDisplayingType = ContentState.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onListTabSelected(TabType tabType) {
        if (mapView != null) {
            mapView.setSelectedListTab(tabType);
            mapView.refreshMarkers();
        }
    }

    @Override
    protected void onInternetRestored() {
        // Order creation is retried 2000 ms after the connection returns, on the thread that
        // called this method.
        new Handler().postDelayed(this::createOrder, 2000);
        hideNoInternetDialog();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reloadMessages();
        }
    }

    public void handleCancelState(OrderState orderState) {
        // Without a connection the offline variant of the cancel state is shown.
        if (ConnectionMonitor.getInstance().isConnected()) {
            showCancelState(orderState);
        } else {
            showCancelStateOffline(orderState);
        }
    }

    public void completeOrderFlow() {
        cancelSecondarySubscription();
        // The order state is cleared and the views emptied before FinishOrderActivity starts;
        // finish() comes last.
        if (orderContentView != null) orderContentView.setOrderState(null);
        clearOrderViews();
        PaymentManager.getInstance().clearBonusOptions();
        FinishOrderActivity.start(this);
        AppServices.getInstance().release();
        finish();
    }

    @Override
    public void onRestoreOrderPanel() {
        // Only an expanded or selection panel is animated back; any other state restores at once.
        if (orderContentView.getAnimatingState() == ContainerState.EXPANDED ||
                orderContentView.getAnimatingState() == ContainerState.SELECTION) {
            animateOrderPanel(this::restoreOrderPanel);
        } else {
            restoreOrderPanel();
        }
    }

    @Override
    public void onAuctionCostSelected(int auctionCost) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            // The earlier auction subscription is released and cleared before a request for the
            // new cost is built.
            if (auctionDisposable != null) {
                auctionDisposable.f();
                auctionDisposable = null;
            }
            AuctionRequestParam auctionRequestParam = new AuctionRequestParam(order.getOrderId(), auctionCost);
            resetAuctionState();
            subscribeAuction(auctionRequestParam);
        }
    }

    public void updateChatLayout() {
        if (chatView != null && !chatView.isAttachedToWindow()) {
            if (addressView != null && !addressView.isAttachedToWindow()) {
                // Sizes are captured only while the address view is detached. They are taken
                // before the chat expands and changes the layout.
                bottomContainerHeight = SelectCrewActivity.this.crewListView.getHeight();
                bottomOffset = interceptLayout.getHeight();
            }
            // chatDismissed is static, so it is shared by every instance and keeps its value
            // across activity recreation.
            if (chatDismissed) {
                updateOrderContentLayout();
                enterFullScreenMode();
            } else {
                animateChatExpand(createAnimationParams(null), this::enterFullScreenMode);
            }
        }
    }

    public void showDepartureAddressMarkers() {
        crewLoading = false;
        cancelSecondarySubscription();
        if (mapView != null) {
            // Here map interaction and long press are switched off, unlike the crew-tracking
            // states.
            if (chatView.getDisplayState() == DisplayableView.State.HIDDEN && !orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.centerOnDeparture();
                mapView.refreshMarkers();

            } else {
                markersDisplayingType = ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void onGeocodeFinished() {
        pinView.setGeocodeInProgress(false);
        footerButton.setEnabled(true);
        // The pin is dropped only if it was lifted, which pairs with the lift on ACTION_DOWN.
        if (pinView.isLifted()) {
            pinView.drop(this::resetPinView);
        }
    }

    @Override
    public void enableAdjustResize() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void showAvailableCrews() {
        // orderState must be non-null. Any state other than CREW_UNAVAILABLE leaves the views
        // untouched.
        if (!orderState.equals(OrderState.CREW_UNAVAILABLE)) return;
        if (orderContentView != null) {
            orderContentView.setOrderState(ViewState.SELECTING_AVAILABLE_CREW);
            orderContentView.showAvailableCrewsState();
            // crewLoading keeps repeated calls from resetting the list and restarting the
            // animation; showDepartureAddressMarkers() clears it.
            if (!crewLoading) {
                crewLoading = true;
                crewsRequested = false;
                orderContentView.resetCrewList();
                orderContentView.setCurrentTabsState(TabType.NEAREST);
                CrewRepository.getInstance().setAutoAssign(false);
                orderContentView.setListItemSelected(false);
                setFooterEnabled(true);
                if (bottomCrewView != null)
                    replaceContainerView(R.id.select_crew_activity_bottom_container, bottomCrewView);
                List crews = CrewRepository.getInstance().getCrews();
                // A non-empty list expands the crew panel if the crews are not yet loaded, or goes
                // to selection if they are. An empty or null list goes to selection with no end
                // listener.
                if (crews != null && !crews.isEmpty()) {
                    if (!CrewRepository.getInstance().isCrewsLoaded()) {
                        animateAvailableCrewsExpand(createAnimationParams(null), this::onCrewsFetched);
                    } else {
                        animateToSelection(createAnimationParams(null), this::onStopsFetched);
                    }
                } else {
                    AnimationListenerUtils.OnEndListener onEnd = null;
                    animateToSelection(createAnimationParams(null), onEnd);
                }
            }
            orderContentView.refreshViews();
        }

        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.State.HIDDEN && !orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = Settings.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.refreshMarkers();
            } else {
                markersDisplayingType = ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void checkConnection(StatusView.State state, StatusView.Callback callback) {
        j8.b_2 disposable = ConnectionMonitor.getInstance().observeConnection()
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(() -> runCallback(state), throwable -> onConnectionCheckFailed(callback, (Throwable) throwable));
        disposables.c(disposable);
    }


    @Override
    public void setTabsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the tab space, so the layout does not shift.
        tabLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    public void showCancelState(OrderState orderState) {
        // The cancel panel expands only if it is not already visible and the order can be
        // cancelled.
        if (cancelOrderView != null &&
                (cancelOrderView.getDisplayState() != DisplayableView.State.VISIBLE && AppController.getInstance().isOrderCancellable())) {
            CreatedOrder createdOrder = AppController.getInstance().getCurrentOrder();
            cancelOrderView.setCancelState(orderState);
            bottomContainerHeight = containerLayout.getHeight();
            // In auction mode the existing bottom offset is kept.
            if (createdOrder == null || !createdOrder.isInAuctionMode()) {
                bottomOffset = interceptLayout.getHeight();
            }
            animateCancelExpand(createAnimationParams(null), this::onEmptyStateChanged);
        }
    }

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    class EmptyMarker {}

}
