package ru.zenrenix.taxophone.view.activities;

import panels.SlidingPanel;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import app.session.AppSessionManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import storage.OrderStorage;
import states.ContainerState;
import states.ContentState;
import states.DisplayMode;
import orders.AppController;
import pins.PinListener;
import messages.MessageHelper;
import java.util.concurrent.TimeUnit;
import formatters.TaxiCompanyFormatter;
import animations.AnimationParams;
import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationSequencer;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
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
import flow.OrderFlowMode;
import geo.LocationProvider;
import cities.CityManager;
import controllers.AccelerationHelper;
import controllers.CrewTypesListener;
import controllers.OrderEventSource;
import maps.MapSettings;

/**
 * Order screen for selecting a crew, tracking it and paying. It listens to the content panel, map,
 * chat, menu and acceleration events, and keeps all order-related subscriptions in disposables.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.CrewListener, OrderContentView.ContentListener, MapView.MapListener, MapViewTouchableLayer.TouchListener, StatusView.StatusListener, DisplayableView.DisplayListener, CrewDisplayView.CrewDisplayListener, CrewDisplayView.CrewStateListener,
        OrderEventSource.Listener, CrewTypesListener.Listener, ChatView.ChatListener, ClickListenerHost.ClickListener,
        PinListener, SlideView.SlideListener, MainMenuView.MenuListener, TouchAnimator.AnimationListener, AccelerationHelper.AccelerationListener {

    private FooterButtonView footerButton;

    private Vibrator vibrator;

    private View overlayView;

    private TextView alertTitleView;

    private MapViewTouchableLayer touchableMapLayer;
    OrderContentView orderContentView;

    private ViewGroup contentLayout;
    private ViewGroup bottomContainer;

    private StatusView crewListView;
    private CrewDisplayView cancelOrderView;
    private CrewListenerHost bottomCrewView;
    private ChatView chatView;
    private ClickListenerHost addressView;
    private SlideView slideView;

    private View findLocationButton;

    private MainMenuView mainMenuView;

    private TabLayout tabLayout;

    private TextView badgeView;

    private int bottomContainerHeight;

    private PinView pinView;

    private boolean finishingOrderCreation;

    private int bottomPanelHeight;

    private ContentState markersDisplayingType;

    private SlidingPanel.PanelState callback;

    private boolean cornerRadiusApplied;

    private boolean crewLoading = false;

    private boolean isUpdateNeeded = true;

    private InterceptableFrameLayout interceptLayout;

    private boolean firstLaunch = true;

    private boolean isCheckingOrder;

    private Snackbar snackbar;

    /**
     * Set while an order action is in progress. isOrderPending reports it, and showConfirmButton
     * reads it and then clears it.
     */
    private boolean activityStarted;

    private boolean crewsRequested;

    private boolean crewsLoaded;

    private boolean auctionMode;

    private DisplayableView auctionView;

    private boolean crewsAnimating = false;
    private boolean downSwipeAllowed;

    private AnimationSequencer animationHelper;
    private boolean isLocationReady;
    private MapView mapView;
    /**
     * Consumed by showOrderContent: each ready signal allows a single content rebuild.
     */
    private boolean isMapReady;

    private j8.b_2 auctionDisposable;

    private j8.b_2 crewsDisposable;

    private boolean firstLoad;

    private boolean crewSelectionStarted;

    private boolean viewsInitialized;

    private boolean footerVisible = true;

    private float panelRatio;

    private DisplayMode displayMode;

    private TouchAnimator touchAnimator;

    private OrderFlowMode orderMode;

    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    private final j8.a_2 disposables = new j8.a_2();

    @Override
    public boolean isWaitingForDriverConfirm() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            String state = order.getState();
            // Returns true only for a user who does not own the order, while the order is in
            // "waiting_confirm" or "driver_refused". It returns false when there is no order or no
            // state.
            return !isCurrentUserOrderOwner() && state != null
                    && (state.equals("waiting_confirm") || state.equals("driver_refused"));
        }
        return false;
    }

    @Override
    public void refreshCrewsAfterDelay() {
        // The Handler is bound to the calling thread's Looper, so this must be called from a
        // thread that has one. showChat runs 100 ms later.
        new Handler().postDelayed(() -> showChat(), 100);
    }

    @Override
    public boolean isOrderPending() {
        return activityStarted;
    }

    @Override
    public void selectCrew(CrewInfo selectedCrew) {
        AppController.getInstance().setSelectedCrew(selectedCrew);
        // mapView can be null before the views are set up; the selection is stored even then.
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void leaveCrewSelection(Runnable callback) {
        if (mapView != null) {
            mapView.resetCamera();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        AnimationUtils.animateVisibility(pinView, false, null);
        AnimationUtils.animateVisibility(findLocationButton, false, null);

        // The pin and location button fade out alongside the sequence, and the callback runs only
        // after the sequence finishes. The camera is reset and geocoding from both positions is
        // turned off first.
        animationHelper.runSequence(createAnimationParams(null), wrapRunnableForAnimation(callback));
    }

    @Override
    public void resetMapPoints() {
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refresh();
        }
    }

    @Override
    public void disableConfirmButton() {
    }

    @Override
    public void subscribeToCurrentOrder() {
        j8.b_2 orderSubscription = AppController.getInstance().observeCurrentOrder()
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(this::resetPinState, throwable -> onCurrentOrderError(throwable));
        // Added to disposables so this subscription shares the lifetime of the other order
        // subscriptions.
        disposables.c(orderSubscription);
    }

    @Override
    public void showChatEditField() {
        showKeyboard(mainMenuView.getEditView());
    }

    @Override
    public boolean isChatEmpty() {
        if (slideView != null) {
            return slideView.isOpened();
        }
        return false;
    }

    @Override
    public void setPreliminaryMode(boolean enabled) {
        AnimationParams params = createAnimationParams(null);
        params.preliminaryMode = enabled;

        animationHelper.runPreliminarySequence(params, this::resetMapBackground);
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void hideOrderFooter() {
        animateOrderFooterHide(createAnimationParams(null), this::resetPinAfterMove);
    }

    @Override
    public void setTransparentBackgrounds() {
        interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public void showOrderContent() {
        // Runs only once per map-ready signal, because isMapReady is cleared at once. A second
        // call before the map reports ready again skips this whole block.
        if (orderContentView != null && isMapReady) {

            isMapReady = false;

            orderContentView.resetAnimations();

            // Container state: expandable in selection mode gives SELECTION, expandable otherwise
            // gives STATUS, and non-expandable gives COLLAPSED. The animating state is set before
            // the show call that uses it.
            if (orderContentView.isExpandable()) {
                if (orderContentView.isSelectionMode()) {
                    orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
                    orderContentView.showSelection();
                } else {
                    orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                    orderContentView.showStatus();
                }
            } else {
                orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
                orderContentView.collapse();
            }
            orderContentView.updateLayout();
            orderContentView.refresh();

            int headerHeight = getContentCornerRadius();
            // A corner radius of 0 or less leaves the intercept layout as it is.
            if (headerHeight > 0) {
                AnimationHelper.applyDimension(interceptLayout, headerHeight);
            }

            AnimationParams params = createAnimationParams(null);
            View animatedView = params.animatedView;
            if (animatedView != null) {
                animatedView.animate().alpha(1f).setDuration(150).start();
            }

            // The bottom container is rebuilt only when the auction or cancel view is still
            // visible. Both are then hidden so this does not run again.
            if (auctionView.getDisplayState() == DisplayableView.DisplayState.VISIBLE
                    || cancelOrderView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {

                AnimationHelper.applyDimension(bottomContainer, bottomContainerHeight);
                bottomContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);

                showInContainer(interceptLayout, orderContentView);

                auctionView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
                cancelOrderView.setDisplayState(DisplayableView.DisplayState.HIDDEN);

            }

            bottomCrewView.setCrewVisible(isCrewSelected());
            crewLoading = false;

            overlayView
                    .animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(this::hideHint)
                    .start();

            footerButton.setVisibility(View.GONE);
            crewListView.disable();
            tabLayout.setVisibility(View.GONE);

            // A hidden content layout comes back with the default corner radius and full alpha.
            // Without this it could reappear partly faded.
            if (contentLayout.getVisibility() == View.GONE) {
                int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                AnimationHelper.applyDimension(contentLayout, radius);
                contentLayout.setAlpha(1f);
                contentLayout.setVisibility(View.VISIBLE);
            }

            if (bottomContainer.getVisibility() == View.GONE) {
                updatePinVisibility();
            }
        }
        // This runs even when the map-ready block was skipped, so a crew chosen in the uncreated
        // order is always shown.
        if (bottomCrewView != null) {
            UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
            if (order != null && order.getSelectedCrew() != null) {
                bottomCrewView.refresh();
                bottomCrewView.setCrewVisible(true);
            }
        }
        // isUpdateNeeded is cleared on every call, including the calls that skipped the map-ready
        // block.
        isUpdateNeeded = false;
    }

    @Override
    public void showMapForMarkers(ContentState statusState) {
        hideFooterViews(false);
        if (mapView != null) {

            mapView.setBottomPadding(0);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);

            mapView.setMarkersDisplayingType(statusState);
            mapView.setMapVisible(false);
            mapView.refresh();
            // panelRatio holds the map zoom as it is after the refresh.
            panelRatio = mapView.getCurrentZoom();

            // Rotation is reset for every map type except DOUBLE_GIS_VECTOR.
            if (MapSettings.getInstance().getMapType() != MapSettings.MapType.DOUBLE_GIS_VECTOR) {
                mapView.resetRotation();
            }

            mapView.showMarkers();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }
        touchableMapLayer.setMapUserInteractionEnabled(true);
        overlayView.setVisibility(View.GONE);

        if (addressView != null) {
            // Only CHAT and DRIVER_LOCATION change the title and work mode. Other states show the
            // address view with whatever title it already had.
            if (statusState == ContentState.CHAT) {
                addressView.setTopBarTitle(R.string.chat_msg_map_header);
                addressView.setWorkMode(ClickListenerHost.WorkMode.CHAT);
                addressView.refresh();
            } else if (statusState == ContentState.DRIVER_LOCATION) {
                addressView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                addressView.setWorkMode(ClickListenerHost.WorkMode.DRIVER_LOCATION);
                addressView.refresh();
            }
            showInContainer(bottomContainer, addressView);
            bottomContainer.setBackground(null);

            addressView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        }

        if (chatView != null) {
            chatView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        }

    }

    @Override
    public void handleBack() {
        runPendingCallback();
        AppSessionManager.getInstance().resumeSession();
        // orderMode must be set before back is handled, because equals is called on it.
        if (orderMode.equals(OrderFlowMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowMode.RESTORING_EXISTING_ORDER)) {
            // A restored order also drops the selected crew. The stored order is cleared only if
            // it is still active, and MainActivity is reopened.
            AppController.getInstance().setSelectedCrew(null);
            if (OrderStorage.getInstance().isActive()) {
                OrderStorage.getInstance().setActive(false);
                OrderStorage.getInstance().clear();
            }

            MainActivity.start(this);
            finish();
        } else if (orderMode.equals(OrderFlowMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        // This is reset even when no mode matched and the activity stays open.
        finishingOrderCreation = false;
    }

    public void setSoftInputAdjust() {
        Window window = getWindow();
        if (window != null) {
            // The window can be null, for example before it is attached, so the soft input mode is
            // set only when one exists.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void showConfirmButton(boolean isVisible, Runnable runnable, boolean isAuctionMode, boolean isComplete) {
        footerButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (runnable != null) {
            // A null runnable removes any earlier click listener, so a stale action cannot fire.
            footerButton.setOnClickListener(v -> onDoneButtonClicked(runnable, v));
        } else {
            footerButton.setOnClickListener(null);
        }
        if (!isVisible) {
            if (mapView != null) {
                mapView.refresh();
            }

            // activityStarted decides what hiding the button means. Complete and started submits
            // the order; auction or started checks for updates; otherwise unsaved edits are
            // dropped.
            if (isComplete && activityStarted) {
                submitOrderRequest();

            } else if (isAuctionMode || activityStarted) {
                checkOrderUpdates();

            } else if (orderContentView != null) {
                // Unsaved edits are rolled back to the order work copy before the map and pin are
                // given that copy. This keeps them from drawing the discarded points.
                if (!orderContentView.isOrderSaved()) {
                    AppController.getInstance().resetOrderWorkCopy();

                    orderContentView.restoreOrder();
                    orderContentView.updateViews();
                    orderContentView.setOrderUpdatedNow(false);
                }
                if (mapView != null) {
                    mapView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                    mapView.refresh();
                }

                if (pinView != null) {
                    pinView.setUpdatedOrderWorkCopy(orderContentView.getUpdatedOrderWorkCopy());
                    pinView.refresh();
                }
            }
        }
        // This is cleared on every call, so isOrderPending returns false from now on.
        activityStarted = false;
    }

    public void submitOrderRequest() {
        // Only the order owner may submit. For anyone else this call does nothing.
        if (!isCurrentUserOrderOwner()) {
            return;
        }

        // The auction request and the pending subscription are cancelled first so their results
        // cannot overwrite the submitted order.
        cancelAuctionRequest();
        cancelPendingSubscription();

        if (orderContentView != null) {
            orderContentView.applyChanges();
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.updateViews();
        }

        j8.b_2 orderSubscription = PaymentManager.getInstance().calculatePayment(false, false)
                .e(createPaymentResult())
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .B(
                        this::clearOrderAndResetUi,
                        throwable -> onOrderUpdateError(this, throwable)
                );

        disposables.c(orderSubscription);
    }

    @Override
    public void onCrewSelectionStart() {
        crewSelectionStarted = true;

        // The crews are shown at once only if the panel is already at STATUS or MAXIMIZED. Any
        // other state animates to STATUS first.
        if (orderContentView.getAnimatingState() == ContainerState.STATUS
                || orderContentView.getAnimatingState() == ContainerState.MAXIMIZED) {
            showCrewsInFooter();

        } else {
            animateToStatus(createAnimationParams(null), this::showCrewsAfterAnimation);
        }
    }

    @Override
    public void onLoadingFinished() {
    }

    @Override
    public void onCrewInfoUpdated() {
        String message;
        CrewInfo crewInfo = AppController.getInstance().getSelectedCrewInfo();
        // A cancel request with no selected crew cancels nothing. It still falls through to the
        // mode reset below.
        if (crewListView.isCancelMode() && crewInfo != null) {
            cancelOrder();
        } else {
            if (crewListView.isCallDriverMode()) {
                message = getDriverPhone();
                MessageHelper.call(this, message);
            } else if (crewListView.isCallCompanyMode()) {
                VtmInfo vtmInfo = CityManager.getInstance().getVtmInfo();
                message = TaxiCompanyFormatter.getInstance().getCompanyPhone(vtmInfo);
                MessageHelper.call(this, message);
            }
        }

        if (crewListView.isCancelMode()) {
            crewListView.resetMode();
            updateCrewListButtons();
        }

        // Logging is skipped when there is no current order or it has no state. Only the "new"
        // state counts as a call click.
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            String orderState = order.getState();
            if (orderState != null) {
                if ("new".equals(orderState)) {
                    logCallClick();
                } else {
                    logDriverCall();
                }
            }
        }
    }

    @Override
    public void onOrderStartCheck() {
        if (AppController.getInstance().isCrewSelectionAvailable()) {
            orderContentView.prepareCrewSelection();
            onCrewSelectionStart();
        } else {
            restartCrewSearch();
        }
    }

    public void sendOrderRequest() {
        showOrderProgress();
        PaymentManager paymentManager = PaymentManager.getInstance();
        String paymentToken = PaymentManager.getInstance().getPaymentToken(this);
        // The payment token is read once, before the chain starts. Steps: payment transaction,
        // device info, preliminary info check, order request, response handling, payment, then
        // onOrderCreated. Any failure goes to onOrderCreateError.
        j8.b_2 orderSubscription = paymentManager.getGpayTransaction()
                .l(transaction -> toDeviceInfo(paymentToken, transaction))
                .l(deviceInfo -> loadPreliminaryInfo(this, deviceInfo))
                .C(f9.a_2.b())
                .h(preliminaryInfo -> checkPreliminaryInfo(this, preliminaryInfo))
                .l(preliminaryInfo -> toOrderRequest(preliminaryInfo))
                .e(500L, TimeUnit.MILLISECONDS)
                .t(i8.a_2.a())
                .C(f9.a_2.b())
                .h(response -> handleCreatingResponse(this, response))
                .t(i8.a_2.a())
                .l(response -> applyPaymentForResponse(this, paymentManager, response))
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(result -> onOrderCreated(this, result),
                        throwable -> onOrderCreateError(this, throwable));
        disposables.c(orderSubscription);
    }

    @Override
    public void vibrateDevice() {
        // Nothing happens when there is no vibrator service or the device cannot vibrate. The
        // pulse lasts 500 ms.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(500);
        }
    }

    @Override
    public void onAccelerationState() {
        AccelerationHelper.AccelerationState accelerationState = getAccelerationState();
        // Acceleration states other than USED and NOT_USED are ignored.
        if (accelerationState == AccelerationHelper.AccelerationState.ACCELERATION_USED) {
            showCrewState();
            logAccelerateClick();
        } else if (accelerationState == AccelerationHelper.AccelerationState.ACCELERATION_NOT_USED) {
            loadOrderPrice();
        }
    }

    @Override
    public void onAuctionModeChanged(boolean isAllowStartPaymentAnimation) {
        // Without a current order, no animation runs.
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            // Auction with payment animation allowed expands the auction view, while auction
            // without it shrinks the view and then creates the payment request. With no auction,
            // the panel collapses before the payment device is requested.
            if (order.isInAuctionMode() && isAllowStartPaymentAnimation) {
                AnimationParams params = createAnimationParams(null);
                params.auctionExpanded = true;
                params.paymentStarted = true;

                animateAuctionExpand(params, () -> showPaymentOptions(isAllowStartPaymentAnimation));

            } else if (order.isInAuctionMode()) {
                AnimationParams params = createAnimationParams(null);
                params.auctionCollapsed = true;

                animateAuctionShrink(params, this::createPaymentRequest);

            } else {
                animateToCollapsed(createAnimationParams(null), () -> requestPaymentDevice(isAllowStartPaymentAnimation));

            }
        }
    }

    public void subscribeToOrderUpdates() {
        // The flags are set before subscribing, so an earlier load does not count as loaded for
        // this wait.
        crewsRequested = true;
        crewsLoaded = false;
        j8.b_2 orderAwaitingSubscription = AppController.getInstance().awaitOrderAcceptance().C(f9.a_2.b())
                .t(i8.a_2.a())
                .e(2000L, TimeUnit.MILLISECONDS)
                .A(accepted -> onOrderAccepted(this, accepted), throwable -> onOrderAcceptError(this, throwable));

        disposables.c(orderAwaitingSubscription);
    }

    @Override
    public void loadCrewPhoto() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        // Without a current order, no photo is requested. The URL is downloaded, decoded and
        // shown, and errors go to onCrewPhotoError.
        if (order != null) {
            j8.b_2 subscription = AppController.getInstance().getCrewPhotoUrl(order.getOrderId())
                    .C(f9.a_2.b())
                    .l(photoUrl -> downloadCrewPhoto(photoUrl))
                    .l(loaded -> decodeCrewPhoto(loaded))
                    .t(i8.a_2.a())
                    .A(bitmap -> showCrewPhoto(this, bitmap), throwable -> onCrewPhotoError(this, throwable));
            disposables.c(subscription);
        }
    }

    @Override
    public void finishOrderCreation() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        Location location = LocationProvider.getInstance().getLastLocation();
        UncreatedOrder order1 = AppController.getInstance().getUncreatedOrder();
        // The current order, last location and uncreated order are captured before both are
        // cleared, because the branches below still need them.
        AppController.clearCurrentOrder();
        AppController.clearUncreatedOrder();
        AppSessionManager.getInstance().resumeSession();
        runPendingCallback();
        if (order != null) {
            updateCounterVisibility(order, location);
        } else {
            // With no created order, the captured addresses are copied only into an uncreated
            // order that exists again after clearing. If none exists, they are dropped.
            if (order1 != null) {
                UncreatedOrder tmpOrder = AppController.getInstance().getUncreatedOrder();
                if (tmpOrder != null) {
                    tmpOrder.setAddresses(order1.getAddresses());
                    AppController.getInstance().setUncreatedOrder(tmpOrder);
                }
            }
        }
        // Navigation matches handleBack: new and auto-search orders just finish, while a restored
        // order also resets the crew and the stored order and reopens MainActivity. Unlike
        // handleBack, finishingOrderCreation is not reset here.
        if (orderMode.equals(OrderFlowMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderFlowMode.RESTORING_EXISTING_ORDER)) {
            AppController.getInstance().setSelectedCrew(null);
            if (OrderStorage.getInstance().isActive()) {
                OrderStorage.getInstance().setActive(false);
                OrderStorage.getInstance().clear();
            }

            MainActivity.start(this);
            finish();
        }
    }

    public TabLayout getCrewsTabLayout() {
        return tabLayout;
    }

    public void sendAutoSearchOrder() {
        crewsRequested = true;
        showOrderProgress();
        PaymentManager paymentManager = PaymentManager.getInstance();
        AppController appController = AppController.getInstance();
        String paymentToken = PaymentManager.getInstance().getPaymentToken(this);
        // Same sequence as sendOrderRequest, but with the auto-search builders and handlers.
        // crewsRequested is set before the request starts.
        j8.b_2 orderSubscription = paymentManager.getGpayTransaction()
                .l(transaction -> toAutoSearchDeviceInfo(paymentToken, transaction))
                .l(deviceInfo -> loadAutoSearchPreliminaryInfo(this, deviceInfo))
                .C(f9.a_2.b())
                .h(preliminaryInfo -> checkAutoSearchPreliminaryInfo(this, preliminaryInfo))
                .l(preliminaryInfo -> toAutoSearchOrderRequest(appController, preliminaryInfo))
                .e(500L, TimeUnit.MILLISECONDS)
                .t(i8.a_2.a())
                .h(response -> handleAutoSearchCreatingResponse(this, response))
                .C(f9.a_2.b())
                .l(response -> applyAutoSearchPayment(this, paymentManager, response))
                .t(i8.a_2.a())
                .A(result -> onAutoSearchOrderCreated(result), throwable -> onAutoSearchOrderError(this, throwable));
        disposables.c(orderSubscription);
    }

    @Override
    public void updatePriceText(PaymentOptionsForEdit paymentOptionsForEdit, String payForOrderText) {
        if (footerButton != null) {
            CrewType selectedCrewType = AppController.getInstance().getSelectedCrewType();
            if (paymentOptionsForEdit == null
                    || !AppController.getInstance().isPriceDisplayEnabled()
                    || !isEstimateNeeded(selectedCrewType)) {
                // The plain button text is used when there are no payment options, price display
                // is off, or the selected crew type needs no estimate. Clearing the strike-through
                // price keeps an old one from staying on screen.
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setText(payForOrderText);

            } else {
                double total = paymentOptionsForEdit.getTotalSum();
                double bonusSum = paymentOptionsForEdit.getBonusSum();
                // "~" marks an approximate price
                String tildeSign = isEstimateFinalForType(selectedCrewType) || !(total > 0) ? "" : "~";
                if (bonusSum > 0) {
                    // Worked example: total 500 and bonus 120 give 380, shown next to the full
                    // total formatted as "~500". The value is floored at 0, so total 100 with
                    // bonus 150 shows 0, not -50.
                    double sumWithoutBonus = Math.max(total - bonusSum, 0);
                    String discountedSum = String.format("%1$s%2$s", tildeSign, PaymentManager.getInstance().formatSumText(total));
                    showDiscountPrice(sumWithoutBonus, discountedSum, tildeSign);

                } else {
                    if (!paymentOptionsForEdit.useBonus()) {
                        showDiscountedPrice(paymentOptionsForEdit.getTotalSum(), payForOrderText, tildeSign);

                    } else {
                        // When bonuses are used but bonusSum is 0, the current-order discount is
                        // subtracted instead. It is floored at 0 in the same way.
                        double sumWithoutBonus = Math.max(total - paymentOptionsForEdit.getDiscountForCurrentOrder(), 0);
                        String discountedSum = String.format("%1$s%2$s", tildeSign, PaymentManager.getInstance().formatSumText(total));
                        showDiscountPrice(sumWithoutBonus, discountedSum, tildeSign);

                    }
                }
            }
        }
    }

    @Override
    public void disposeSubscription() {
        // The reference is set to null so a second call does nothing.
        if (auctionDisposable != null) {
            auctionDisposable.f();
            auctionDisposable = null;
        }
    }

    @Override
    public void onCrewPicked() {
        confirmCrewChoice();
    }

    @Override
    public void setCrewAlpha(boolean isVisible) {
        if (crewListView != null) {
            if (isVisible) {
                crewListView.enable();
                // The dim overlay is clear when the list is enabled and at half opacity when it is
                // disabled.
                crewListView.dimView.setAlpha(0f);
            } else {
                crewListView.disable();
                crewListView.dimView.setAlpha(0.5f);
            }
        }
    }

    @Override
    public void setFooterEnabled(boolean isEnabled) {
        // This only stores the flag and does not change the footer's visibility.
        footerVisible = isEnabled;
    }

    public void centerOnCurrentLocation() {
        if (mapView != null) {
            // Geocoding from the current position is turned on before the location request.
            // updateMapPosition moves the map.
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestCurrentLocation(this::updateMapPosition, true);
    }
}
