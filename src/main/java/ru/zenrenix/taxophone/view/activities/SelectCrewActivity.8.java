package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import anim.AnimationRunner;
import city.CityManager;
import com.google.android.material.tabs.TabLayout;

import core.AppController;
import dialogs.ActionDialog;
import dialogs.CrewTypesListener;
import dialogs.InfoDialog;
import dialogs.OrderAbortedDialog;
import errors.ErrorCodeParser;
import g8.t_2;
import gesture.AnimationParams;

import java.lang.ref.WeakReference;
import java.util.Queue;

import panel.SlidingPanel;
import app.payment.PaymentManager;
import reporting.ErrorReporter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.RevealAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.TouchAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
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

import screen.ScreenListener;
import settings.AppSettings;
import time.TimeZoneProvider;
import tracking.TripTracker;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener,
        OrderContentView.Listener, MapView.Listener,
        MapViewTouchableLayer.Listener, StatusView.Listener, DisplayableView.Listener,
        CrewDisplayView.SelectionListener, CrewDisplayView.Listener, ActionDialog.Listener,
        CrewTypesListener.Callback, ChatView.Listener, ClickListenerHost.Listener, ScreenListener,
        SlideView.Listener, MainMenuView.Listener, TouchAnimator.Listener, InfoDialog.Listener {
    /**
     * Static, so it is shared by every instance of this activity. The weak reference does not keep
     * the action alive.
     */
    private static WeakReference<BaseActivity.PendingAction> lastActivityRef;
    /**
     * Static flag shared across instances. restoreViews resets it to false.
     */
    private static boolean chatDismissed;
    private final j8.a_2 disposables = new j8.a_2();
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout interceptLayout;
    private MapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private CrewListenerHost bottomCrewView;
    OrderContentView orderContentView;
    private StatusView crewListView;
    private DisplayableView auctionView;
    private ChatView chatView;
    private ClickListenerHost addressView;
    private TabLayout tabLayout;
    private TextView badgeView;
    private View overlayView;
    private MainMenuView mainMenuView;
    private boolean orderChecking;
    private PinView pinView;
    private View confirmButton;
    private FooterButtonView footerButton;

    private SlidingPanel.PanelState callback;

    private View findLocationButton;
    private float panelRatio;
    private int mainContainerHeight;
    private int bottomContainerHeight;
    private TextView alertButton;
    private ContentState markersDisplayingType;
    private boolean firstLoad;
    private boolean isPaused;

    private boolean activityStarted;
    private boolean footerVisible = true;
    private ViewGroup contentLayout;
    private ViewGroup rootLayout;

    private ViewGroup containerLayout;
    private Vibrator vibrator;

    private float downX;
    private float downY;
    private View alertLayout;
    private TextView alertTitleView;
    private TextView alertMessageView;
    private boolean cornerRadiusApplied;
    private boolean confirmed;
    private boolean isCheckingOrder;
    private ComplexAnimatorController animatorController;

    private AnimationRunner animationRunner;
    private Runnable pendingRunnable;

    private SlideView activityPauseHandler;
    private TouchAnimator touchAnimator;

    private AnimationListenerUtils.Callback createDelayedUpdateCallback() {
        return () -> startDelayedUpdate();
    }

    /**
     * Static forwarders let lambdas outside the instance reach its private handlers.
     */
    public static g8.v_2 mapZoneToUpdate(AppController appController, TaxophoneTimeZone zone) {
        return createUpdateRequest(appController, zone);
    }

    public static void dispatchPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestHelper.RequestException {
        activity.handlePreliminaryInfo(info);
    }

    public static void dispatchPreliminaryInfoError(SelectCrewActivity activity, Throwable e1) {
        activity.handlePreliminaryInfoError(e1);
    }

    private void initServices() {
        // The news screen is started before vibrator and updates are set up.
        if (AppSettings.getInstance().shouldShowNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        AppController.getInstance().startUpdates();
        CityManager.getInstance().initialize();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.select_crew_activity_root_view);
        contentLayout = findViewById(R.id.draggable_container);
        containerLayout = findViewById(
                R.id.select_crew_activity_map_container);
        touchableMapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        interceptLayout = findViewById(R.id.select_crew_activity_main_container);
        interceptLayout.setInterceptable(true);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        // Runs as soon as bottomContainer is found, before the remaining views are looked up.
        setupBottomContainer();
        pinView = findViewById(R.id.map_position_pin);
        findLocationButton = findViewById(R.id.find_current_location_button);
        tabLayout = findViewById(R.id.indicator);
        confirmButton = findViewById(R.id.orders_button);
        badgeView = findViewById(R.id.orders_count);
        overlayView = findViewById(R.id.transparent_black_background);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        // These three views are created in code rather than found in the layout.
        orderContentView = new OrderContentView(this);
        bottomCrewView = new CrewListenerHost(this);
        crewListView = new StatusView(this);
        alertLayout = findViewById(R.id.penalty_background);
        alertTitleView = findViewById(R.id.penalty_header);
        alertMessageView = findViewById(R.id.penalty_msg);
        alertButton = findViewById(R.id.penalty_action);
    }

    /**
     * confirmed becomes true even when onConfirm is null.
     */
    private void onConfirmClick(Runnable onConfirm, View v) {
        if (onConfirm != null) {
            onConfirm.run();
        }
        confirmed = true;
    }

    private void showMainState() {
        overlayView.setVisibility(View.GONE);
        unlockOrderUi();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        setTransparentBackgrounds();
        showInContainer(interceptLayout, activityPauseHandler);
        resetOrderAppearance();
        if (crewListView != null) {
            crewListView.setCollapsible(isPanelCollapsible());
        }
    }

    private static void reportError(Throwable e1) {
        ErrorReporter.getInstance().report(e1);
    }

    /**
     * Clears the updating flag and the loading indicator, shows the error, then rebuilds the
     * order.
     */
    private void handleOrderUpdateFailure(Throwable e1) {
        AppController.getInstance().setOrderUpdating(false);
        orderContentView.setLoading(false);
        auctionView.hideProgress();
        auctionView.showError(e1);
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderError();
        createOrder();
        ErrorReporter.getInstance().report(e1);

        finishOrderUpdate();
        // Pairs with checkOrderUpdates setting this to true when an update starts.
        cornerRadiusApplied = false;
    }

    private void resetOrderState() {
        disableMapInteraction();
        createOrder();
        refreshOrderViews();
    }

    private void animateToSelection(AnimationParams params, AnimationListenerUtils.Callback onSelectionReady) {
        // Returns when the view is missing or already in SELECTION, so repeated calls do not
        // replay the animation.
        if (orderContentView == null || orderContentView.getAnimatingState() == ContainerState.SELECTION) {
            return;
        }

        // Map gestures are switched off before the selection animation starts.
        touchableMapLayer.setMapUserInteractionEnabled(false);

        Queue initialAnimation = animatorController.createOverlayAnimation(params, false,
                () -> hideOverlay());

        Queue mainAnimation = animatorController.createAnimation(
                params,
                ComplexAnimatorController.Animation.SELECT
        );

        animationRunner.play(mainAnimation, initialAnimation,
                () -> restoreSelectionState(onSelectionReady));
    }

    private void disableMapInteraction() {
        if (mapView != null) {
            touchableMapLayer.setMapUserInteractionEnabled(false);
            touchableMapLayer.setLongPressable(false);
        }
        orderChecking = false;
    }

    public static void dispatchOrderUpdate(SelectCrewActivity activity, UpdatedOrder.Result result) {
        activity.applyOrderUpdate(result);
    }

    public static void dispatchCreateOrderResponse(SelectCrewActivity activity, OrderForCreatingResponse response) {
        activity.handleCreateOrderResponse(response);
    }

    /**
     * The stored action runs at most once. The reference is cleared right after execution. If the
     * referent was already collected, nothing runs and the reference is kept.
     */
    private void runPendingCallback() {
        if (lastActivityRef != null) {
            BaseActivity.PendingAction action = lastActivityRef.get();
            if (action != null) {
                action.execute();
                lastActivityRef.clear();
            }
        }
    }

    private void collapseAuctionPanel() {
        setPanelCallback(() -> animateAuctionCollapse());
    }

    private void showConfirmButton(Runnable onConfirm) {
        footerButton.setVisibility(View.VISIBLE);
        // When the bottom container is GONE, it is shown and its content restored before the pin
        // animates in.
        if (bottomContainer.getVisibility() == View.GONE) {
            showBottomContainer();
            restoreBottomContent();
        }

        AnimationUtils.animateVisibility(
                pinView, true, () -> onPinShown());
        AnimationUtils.animateVisibility(findLocationButton, true, null);

        if (mapView != null) {
            mapView.enableCenterTracking();
        }

        // Each call replaces the footer's click handler, so only the latest onConfirm runs.
        footerButton.setOnClickListener(v -> onConfirmClick(onConfirm, v));
    }

    private void restoreViews() {
        if (crewListView != null) {
            crewListView.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1f);
        }
        if (bottomContainer != null && crewListView != null) {
            showInContainer(bottomContainer, crewListView);
        }
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (crewListView != null) {
            crewListView.setVisibility(View.VISIBLE);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        contentVisible = true;
        chatDismissed = false;

        if (orderContentView != null
                && !orderContentView.isEditingAddresses()
                && !orderContentView.isShowingDetails()) {
            // The status state is applied only when the user is neither editing addresses nor
            // viewing details, so those screens are not reset.
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }

        if (mapView != null) {
            if (isAllPanelsHidden()) {
                int curBottomPadding = getBottomPadding();
                // Keeps the current padding when it is at least 100. Otherwise it uses the
                // computed sheet height. For example, 80 becomes computeSheetHeight() and 120
                // stays 120.
                int newBottomPadding = curBottomPadding >= 100 ?
                        curBottomPadding : computeSheetHeight();
                mapView.setBottomPadding(newBottomPadding);
            }
            // The markers are refreshed with the saved display mode, and address selection by map
            // movement is cleared.
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.updateMarkers();
        }
    }

    private void showSummaryView() {
        if (auctionView != null) {
            auctionView.setVisibility(View.VISIBLE);
            auctionView.setAlpha(1f);
        }
    }

    private void clearOrderAndResetUi() {
        // The pending payment is dropped before the order view is reset and the order rebuilt.
        PaymentManager.getInstance().clearPendingPayment();
        orderContentView.resetOrder();
        orderContentView.setLoading(false);
        orderContentView.setOrderUpdatedNow(false);
        createOrder();
    }

    private void animateToStatus(AnimationParams params, AnimationListenerUtils.Callback onReady) {
        // Same guard for STATUS: no view or already in STATUS means no animation and no onReady
        // call.
        if (orderContentView == null || orderContentView.getAnimatingState() == ContainerState.STATUS) {
            return;
        }

        Queue initialAnimation;
        // The overlay fade is built only while the overlay is shown. Otherwise an empty queue is
        // passed, so the runner always receives both queues.
        if (overlayView.getVisibility() != View.GONE) {
            initialAnimation = animatorController.createOverlayAnimation(
                    params, false, () -> hideLoadingIndicator()
            );
        } else {
            initialAnimation = animatorController.createEmptyAnimation();
        }

        Queue mainAnimation = animatorController.createAnimation(
                params, ComplexAnimatorController.Animation.STATUS,
                () -> restoreTextInfo()
        );

        animationRunner.play(mainAnimation, initialAnimation,
                () -> finishStatusAnimation(onReady));
    }

    public static boolean dispatchRetryCheck(SelectCrewActivity activity, Throwable e1) {
        return activity.isRetryableError(e1);
    }

    public static Long dispatchMsgCountToggle(SelectCrewActivity activity, Long it) {
        return activity.toggleMsgCountColor(it);
    }

    private void animateAcceleratedExpand(AnimationParams params, AnimationListenerUtils.Callback onReady) {
        // The auction view is marked visible and the overlay shown before the expand animation
        // starts.
        auctionView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        showOverlay();
        Queue initialAnimation = animatorController.createOverlayAnimation(
                params, true, null);
        Queue mainAnimation = animatorController.createAnimation(
                params, ComplexAnimatorController.Animation.ACCELERATE_EXPAND,
                () -> onExpandStarted(), () -> onExpandFinished());
        animationRunner.play(mainAnimation, initialAnimation, onReady);
    }

    private void collapseOrderPanel() {
        setPanelCallback(() -> animateOrderCollapse());
    }

    private void onCallbackClick(Runnable onCallback, View v) {
        if (onCallback != null) {
            onCallback.run();
        }
        confirmed = true;
    }

    private static void runCallback(StatusView.SuccessCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void hideBottomViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (crewListView != null) {
            crewListView.setAlpha(1f);
            orderContentView.setAlpha(1f);
        }
    }

    private void handleCancelError(Throwable e1) {
        orderContentView.setLoading(false);
        orderContentView.setOrderUpdatedNow(false);

        String errorText = e1.getMessage();
        if (errorText != null && !errorText.isEmpty()
                && ErrorCodeParser.parse(errorText) == 122) {
            showRefillDialog(false, canRefillByBankCard(),
                    true, createFundsTopUpListener());
            ErrorReporter.getInstance().report(e1);
            createOrder();
            return;
        }

        // Errors matching neither check leave the loading flags reset but show nothing and are not
        // reported here.
        if (PaymentManager.getInstance().isUnableToCancel(e1)) {
            showMessage(
                    rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
            ErrorReporter.getInstance().report(e1);
            createOrder();
        }
    }

    /**
     * Order, trip, chat, preliminary and payment state are all cleared before the finish screen
     * starts, so that screen never sees the old order.
     */
    private void finishOrder() {
        unlockOrderUi();
        AppController.getInstance().clearCreatedOrder();
        TripTracker.getInstance().reset();
        AppController.getInstance().clearUpdatedOrder();
        AppController.getInstance().clearChatMessages();
        AppController.getInstance().clearPreliminaryInfo();

        cancelSecondarySubscription();

        if (orderContentView != null) {
            orderContentView.setOrderState(null);
        }

        PaymentManager.getInstance().reset();

        FinishOrderActivity.start(this);
        // The pending action runs before finish(), while this activity is still the one holding
        // the reference.
        runPendingCallback();
        finish();

        refreshOrderViews();
    }

    private void dispatchMapTouch(MotionEvent event) {
        containerLayout.dispatchTouchEvent(event);
    }

    public static boolean dispatchCancelErrorCheck(SelectCrewActivity activity, Throwable throwable) {
        return isCancelError(activity, throwable);
    }

    private void expandBottomBlock(AnimationParams params, AnimationListenerUtils.Callback onReady) {
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            // Runs only while the bottom container is not visible. When it is already visible
            // nothing plays and onReady is never invoked.
            Queue initialAnimation = animatorController.createEmptyAnimation();
            Queue mainAnimation = animatorController.createAnimation(
                    params, ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK,
                    () -> onBottomBlockExpandStarted(), () -> onBottomBlockExpandFinished());
            animationRunner.play(mainAnimation, initialAnimation, onReady);
        }
    }

    private void collapseStatusPanel() {
        setPanelCallback(() -> animateStatusCollapse());
    }

    /**
     * The footer click handler is replaced even when no marker mode is set or the map is missing.
     */
    private void applyMarkerMode(Runnable onConfirm) {
        footerButton.setOnClickListener(v -> onCallbackClick(onConfirm, v));
        if (markersDisplayingType != null && mapView != null) {
            // Address selection by map gestures is off in the ripple and departure-with-crews
            // modes and on in every other mode.
            boolean addressSelectAllowed = markersDisplayingType == ContentState.RIPPLE_ANIMATION
                    || markersDisplayingType == ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                    ? false : true;
            touchableMapLayer.setMapUserInteractionEnabled(addressSelectAllowed);
            touchableMapLayer.setLongPressable(addressSelectAllowed);
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.updateMarkers();
        }
    }

    private static void notifyError(StatusView.ErrorCallback callback, Throwable e1) {
        if (callback != null) {
            callback.onError(e1);
        }
    }

    private void onOrderLoaded(AppController appController) {
        crewListView.refresh();
        orderContentView.getItemHeightForState();

        // A stored order is shown as created only if the created flag is set, the order exists and
        // its id, as a string, is reported active. Everything else falls back to the new-order
        // view.
        CreatedOrder order = appController.getCreatedOrder();
        if (appController.isOrderCreated() && order != null
                && appController.isOrderActive(String.valueOf(order.getOrderId()))) {
            showCreatedOrder();
            startOrderPolling();
        } else {
            showNewOrder();
        }

        footerVisible = true;
        if (bottomCrewView != null) {
            UncreatedOrder uncreatedOrder = appController.getUncreatedOrder();
            // A crew chosen before the activity was rebuilt is shown again as selected.
            if (uncreatedOrder != null && uncreatedOrder.getSelectedCrew() != null) {
                bottomCrewView.showSelectedCrew();
                bottomCrewView.setCrewSelected(true);
            }
        }
    }

    private void handleIntentData(Intent intent) {
        // Without an intent or intent data, no deep link lookup starts.
        if (intent == null) {
            return;
        }

        Uri deepLinkUri = intent.getData();
        if (deepLinkUri == null) {
            return;
        }

        t_2 previewSingle = AppController.getInstance().parseDeepLink(deepLinkUri)
                .C(f9.a_2.b())
                .t(i8.a_2.a());
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        // Lookup failures are only reported, not shown. The subscription joins the others in
        // disposables.
        j8.b_2 previewSubscription = previewSingle.A(
                encodedOrder -> handleDeepLinkResult(this, (String) encodedOrder),
                error -> errorReporter.report((Throwable) error));
        disposables.c(previewSubscription);
    }

    private void updateChatVisibility() {
        // Opens the chat when the dismissed flag or a pending open request is set, chat is
        // available and allowed, and the chat is not already visible.
        if ((chatDismissed || AppSettings.getInstance().isChatOpenRequested())
                && AppController.getInstance().isChatAvailable()
                && chatView != null
                && chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE
                && isChatAllowed()) {
            // The open request is cleared here so it opens the chat only once.
            AppSettings.getInstance().setChatOpenRequest(null);
            updateChatLayout();
        } else if (!chatDismissed && chatView != null
                && chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            hideChat();
        }
    }

    private g8.f_2 getPreliminaryInfoSource() {
        // Only the first call after firstLoad is set runs a real calculation. Later calls reuse
        // the cached preliminary info, or fall back to an empty OrderPreliminaryInfo when none is
        // stored.
        if (firstLoad) {
            firstLoad = false;
            AppController appController = AppController.getInstance();
            return appController.calculatePreliminaryInfo(appController.getOrderForCalculation()).D();
        }

        if (AppController.getInstance().getPreliminaryInfo() != null) {
            return g8.f_2.U(AppController.getInstance().getPreliminaryInfo());
        }

        return g8.f_2.U(new OrderPreliminaryInfo());
    }

    @Override
    public void showOrderChat() {
        showChatState();
        if (chatView != null) {
            // Messages are loaded after the chat state is shown, so the chat view is already in
            // the container.
            chatView.setMessages(AppController.getInstance().getChatMessages());
        }
    }

    public void showCallbackFlow(BaseActivity.PendingAction action) {
        animateToCollapsed(createAnimationParams(null),
                () -> showCallbackFlowStep(action));
    }

    @Override
    public void showChatState() {
        // Footer views shrink away while the chat occupies the bottom container.
        hideFooterViews(true);
        if (mapView != null) {
            // Map gestures, geocoding and the route are turned off for the chat. The zoom uses the
            // stored panel ratio.
            touchableMapLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.clearRoute();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.updateMarkers();
            mapView.setZoom(panelRatio);
        }
        bottomContainer.setBackgroundColor(
                ContextCompat.getColor(this, R.color.white));
        overlayView.setVisibility(View.VISIBLE);
        if (chatView != null) {
            showInContainer(bottomContainer, chatView);
            chatView.setDisplayState(DisplayableView.DisplayState.VISIBLE);

            if (addressView != null) {
                // The address view is hidden only when a chat view exists to replace it.
                addressView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
            }
        }
        // Any pending chat message is cleared once the chat state is shown.
        AppController.getInstance().setPendingChatMessage(null);
    }

    @Override
    public void onZoomChanged(double currentZoom) {

    }

    public void resetOrderBackground() {
        bottomContainer.setBackgroundColor(
                ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(
                ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void showCrewState() {
        if (auctionView != null
                && auctionView.getDisplayState() != DisplayableView.DisplayState.VISIBLE
                && hasNoAssignedCrew()) {
            // Heights are captured before the panel animates. The main container height is skipped
            // while editing, so an edit-mode layout is not stored.
            bottomContainerHeight = bottomContainer.getHeight();
            if (!orderContentView.isInEditMode()
                    && !orderContentView.isEditingAddresses()) {
                mainContainerHeight = interceptLayout.getHeight();
            }

            // A collapsed auction panel animates to the collapsed status. Otherwise the
            // accelerated expand runs.
            if (auctionView.isCollapsed()) {
                animateToStatusCollapsed(createAnimationParams(null), () -> onStatusCollapsed());
            } else {
                animateAcceleratedExpand(createAnimationParams(null),
                        () -> expandOrderContent());
            }
        }
    }

    @Override
    public void showBackgroundState() {
        // The keyboard is hidden before the menu reveal collapses.
        hideKeyboard(mainMenuView.getEditView());
        RevealAnimator.collapse(
                mainMenuView, activityPauseHandler.getBlackBackground(), () -> onMenuHidden());
    }

    @Override
    public void checkOrderUpdates() {
        // Only the order owner may push order updates.
        if (!isCurrentUserOrderOwner()) {
            return;
        }
        AppController appController = AppController.getInstance();

        // Returns early when there are no changes to send or updating is not allowed. An expanded
        // sheet overrides both checks, so an update request is still built while the sheet is
        // open.
        if ((!appController.hasChanges(UpdatedOrder.Part.ALL) || !appController.canUpdateOrder())
                && !isSheetExpanded()) {
            return;
        }

        // Set before the request starts. handleOrderUpdateFailure clears it again, so a failed
        // update leaves it false.
        cornerRadiusApplied = true;
        // Read once, before the request. The result handler receives this captured value, not a
        // fresh check made when the response arrives.
        boolean addresses = appController.hasChanges(UpdatedOrder.Part.ADDRESSES);
        orderContentView.setLoading(true);
        orderContentView.setOrderUpdatedNow(true);

        // Drops any earlier update subscription first, so only the latest request's result reaches
        // the handlers.
        cancelUpdateSubscription();
        if (isSheetExpanded()) {
            updateCrewsChoice();
        }

        // The auction request is cancelled before a new update is sent, so the two cannot overlap.
        cancelAuctionRequest();
        // Zones that fail shouldUpdateOrderInZone produce no request and no callback.
        j8.b_2 persistentOrderSubscription = TimeZoneProvider.getInstance().observeTimeZone()
                .q(zone -> shouldUpdateOrderInZone(appController, (TaxophoneTimeZone) zone))
                .l(zone -> mapZoneToUpdate(appController, (TaxophoneTimeZone) zone))
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(result -> handleOrderUpdateResult(this, appController, addresses, (UpdatedOrder.Result) result),
                        error -> handleOrderUpdateError(this, (Throwable) error));
        disposables.c(persistentOrderSubscription);
    }

    public void resetMapBackground() {
        interceptLayout.setBackgroundColor(
                ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(
                ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void onOrderCancelRequested() {
        // The cancel action is disabled before the request, so a second tap cannot send another
        // cancel while one is pending.
        if (crewListView != null) {
            crewListView.setCancelEnabled(false);
        }
        j8.b_2 cancelSubscription = AppController.getInstance().cancelOrder()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(reason -> handleCancelResult(this, (String) reason),
                        error -> handleCancelRequestError(this, (Throwable) error));

        disposables.c(cancelSubscription);
        // Called right after subscribing, without waiting for the cancel result.
        logShareTrip();
    }

    @Override
    public void onOrderStarted() {
        showAwaitingDialog();
    }

    @Override
    public void setActionEnabled(boolean enabled) {
        footerButton.setEnabled(!enabled);
    }

    public void hideFooterViews(boolean hide) {
        // Only views currently visible are scaled, so hidden ones stay hidden.
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            animateScale(bottomPanel, hide);
        }
        if (confirmButton.getVisibility() == View.VISIBLE) {
            animateScale(confirmButton, hide);
        }
    }

    @Override
    public void onOrderAborted() {
        // The flag set here makes later abort notifications skip the dialog while it is set.
        if (!isPaused) {
            isPaused = true;
            hideChatButton();

            CreatedOrder currentOrder = AppController.getInstance().getCreatedOrder();
            // An empty reason is passed when there is no created order.
            String cancelReason = currentOrder != null ? currentOrder.getAbortReason() : "";
            OrderAbortedDialog orderAbortedDialog = new OrderAbortedDialog();
            // Not cancelable, so the dialog can be left only through its close listener, which
            // calls finishSelection().
            orderAbortedDialog.setCancelable(false);
            orderAbortedDialog.setReason(cancelReason);
            orderAbortedDialog.setOnCloseListener(() -> finishSelection());
            orderAbortedDialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
        }
    }

}
