package ru.zenrenix.taxophone.view.activities;

import alerts.AlertsManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import animators.PanelAnimator;

import city.CityManager;

import contacts.ContactsProvider;

import core.AppController;

import crews.CrewsProvider;

import dialogs.AttributeDialog;
import dialogs.ConfirmDialog;
import dialogs.CrewTypesListener;
import dialogs.InfoDialog;

import drafts.OrderDraftManager;

import events.OrderEventsListener;

import helpers.CallUtils;
import helpers.ScreenUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import modes.OrderMode;

import app.payment.PaymentManager;

import promotion.PromotionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAlertInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.utils.animation_utils.SlideAnimator;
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

import states.ContainerState;
import states.OrderContentState;
import states.OrderState;
import states.PanelEvent;

import time.TimeZoneProvider;

import tracking.TrackingProvider;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener, OrderContentView.Listener,
        MapView.Listener, MapViewTouchableLayer.Listener, StatusView.Listener, DisplayableView.AccelerationCompletedListener,
        CrewDisplayView.StateListener, CrewDisplayView.ActionListener, ConfirmDialog.Listener, CrewTypesListener.Callback,
        ChatView.Listener, ClickListenerHost.Listener, OrderEventsListener, SlideView.Listener, MainMenuView.Listener,
        TouchAnimator.Listener, InfoDialog.Listener {
    private View backgroundOverlay;
    private ComplexAnimatorController complexAnimator;
    private View ordersButton;
    private PanelAnimator panelAnimator;
    private TextView ordersCounterView;
    private FooterButtonView footerButton;
    private PinView pinView;
    private OrderMode orderMode;
    private boolean updateRequested;
    private boolean stateSaved;
    private int panelHeight;
    /**
     * Non-null means a crews subscription is active and blocks another in subscribeToCrews.
     */
    private j8.b_2 crewsDisposable;
    private boolean mapReady;
    private j8.b_2 orderDisposable;
    private boolean statusShown;
    private j8.b_2 trackingDisposable;
    private boolean doneButtonClicked;
    private boolean stateAnimated;
    private boolean requestInProgress;
    private float slideOffset;
    private boolean chatExpanded;
    private OrderState orderState;
    private OrderState displayedOrderState;
    private PanelEvent panelEvent;
    private TouchAnimator touchAnimator;
    private ViewGroup rootLayout;
    private Handler handler;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout contentContainer;
    OrderContentView orderContentView;
    private CrewListenerHost crewListenerHost;
    private StatusView statusView;
    private boolean firstUpdateHandled;
    private DisplayableView displayableView;
    private boolean searchStarted;
    private CrewDisplayView crewDisplayView;
    private ChatView chatView;
    private SlideView slideView;
    private MainMenuView mainMenuView;
    private MapView mapView;
    private SlideAnimator slideAnimator;
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 paymentDisposables = new j8.a_2();
    private boolean accelerationShown = false;

    /**
     * The listener and init() must run before the view is attached. Only the three handled modes
     * reach refresh(); any other mode returns early with the view attached but not refreshed.
     */
    private void initOrderContentView() {
        this.orderContentView.setListener(this);
        this.orderContentView.init();
        setupContentViews();
        attachView(contentContainer, this.orderContentView);
        OrderContentView contentView;
        OrderContentState contentState;
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            setupRestoredOrderMap();
            contentView = this.orderContentView;
            contentState = OrderContentState.UPDATING_CREATED_ORDER_STATE;
            contentView.setOrderState(contentState);
        } else if (!orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
                return;
            }
            setupNewOrderMap();
            this.orderContentView.setOrderState(OrderContentState.SELECTING_AVAILABLE_CREW);
            // If the panel is already expanded, the overlay is shown fully opaque at once, since
            // no expand animation will fade it in.
            if (this.orderContentView.getAnimatingState().equals(ContainerState.EXPANDED)) {
                // 0 is View.VISIBLE; 8 in the hide methods below is View.GONE.
                backgroundOverlay.setVisibility(0);
                backgroundOverlay.setAlpha(1.0F);
            }
            logSelectCrewScreenOpen();
        } else {
            setupNewOrderMap();
            contentView = this.orderContentView;
            contentState = OrderContentState.ORDER_AUTO_SEARCH;
            contentView.setOrderState(contentState);
        }
        this.orderContentView.refresh();
    }

    private void initDisplayableView() {
        (displayableView = new DisplayableView(this)).setAccelerationCompletedListener(this);
    }

    /**
     * Null-safe variant; hideBackgroundOverlay assumes the overlay exists.
     */
    private void hideBackgroundOverlayIfExists() {
        View view = backgroundOverlay;
        if (view != null) {
            view.setVisibility(8);
        }
    }

    private void hideBackgroundOverlay() {
        backgroundOverlay.setVisibility(8);
    }

    /**
     * The black background starts fully transparent here; onMainMenuShown raises it to 1 once the
     * menu is in place.
     */
    private void showMainMenu() {
        slideView.getBlackBackground().setAlpha(0.0F);
        slideView.getBlackBackground().setVisibility(0);
        attachView(contentContainer, mainMenuView);
        statusView.hideSearch();
        footerButton.setVisibility(0);
        // Interception is turned off on the container while the menu is shown.
        contentContainer.setInterceptable(false);
    }

    private static void ignoreTimeZone(TaxophoneTimeZone zone) {}

    /**
     * Drops only the selection, created order and preliminary info. Addresses, attributes and
     * tariff stay for a new attempt, and no cancel request is sent.
     */
    private void resetOrderState() {
        stopOrderTimers();
        if (chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            hideChat();
        }
        AppController.getInstance().stopUpdates();
        AlertsManager.getInstance().clear();
        AppController.getInstance().resetCrewSelection();
        AppController.getInstance().resetCreatedOrder();
        AppController.getInstance().resetPreliminaryInfo();
        statusView.reset();
        resetMap();
        logOrderCancel();
    }

    /**
     * The crew is removed from the returned list only when the list is non-empty and a crew is
     * selected. The selection is cleared in every case.
     */
    private void removeSelectedCrew() {
        CrewInfo info = AppController.getInstance().getSelectedCrew();
        List list = CrewsProvider.getInstance().getCrews();
        if (list != null && !list.isEmpty() && info != null) {
            list.remove(info);
        }
        AppController.getInstance().setSelectedCrew(null);
    }

    /**
     * Only one crews subscription exists at a time; restartSubscriptions stops the current one
     * before calling this.
     */
    private void subscribeToCrews() {
        if (crewsDisposable != null) {
            return;
        }
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        CrewsProvider crewsProvider = CrewsProvider.getInstance();
        g8.f_2 crewsFlowable;
        // Auto-search never uses the selectable crew sources. With a created order the order's
        // crews are shown, otherwise the available ones.
        if (crewsProvider.isCrewSelectionEnabled() && !isAutoSearch()) {
            if (order != null) {
                crewsFlowable = crewsProvider.getOrderCrews();
            } else {
                crewsFlowable = crewsProvider.getAvailableCrews();
            }
        } else if (!crewsProvider.isCrewsHidden()) {
            crewsFlowable = crewsProvider.getAllCrews();
        } else {
            // Hidden crews leave crewsDisposable null, so a later call tries again.
            crewsFlowable = null;
        }
        if (crewsFlowable != null) {
            j8.b_2 disposable = crewsDisposable = crewsFlowable.i0(attempts -> retryCrews(this, (g8.f_2) attempts))
                    .q0(f9.a_2.b()).X(i8.a_2.a())
                    .m0(crews -> handleCrews(this, (List) crews), error -> logCrewsError((Throwable) error));
            disposables.c(disposable);
        }
    }

    private void initOrdersButton() {
        SelectCrewActivity activity = this;
        ordersButton.findViewById(R.id.orders_clickable).setOnClickListener(clicked -> activity.onOrdersClicked(clicked));
        updateOrdersCounter(0, ordersCounterView);
        updateOrdersBadge();
        TextView view = (TextView) findViewById(R.id.orders_title);
        // Caps the title at screen width / 2.75, e.g. 1080 px gives 392 px after the int cast.
        view.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        view.setText(R.string.orders_button_title);
    }

    /**
     * Restoring an order takes priority over everything else. A departure time that is not "now"
     * can only become an auto-search. Crew choice (CREATING_NEW_ORDER) needs selection enabled, no
     * auction, no preset crew and at least one crew. When auto-search is not pending, orderMode
     * keeps its previous value.
     */
    private void detectOrderMode() {
        AppController controller = AppController.getInstance();
        CrewsProvider crewsProvider = CrewsProvider.getInstance();
        OrderMode mode;
        if (controller.isRestoringOrder()) {
            mode = OrderMode.RESTORING_EXISTING_ORDER;
        } else if (!controller.getOrderForCreating().isDepartureTimeNow()) {
            if (!controller.isAutoSearchPending()) {
                return;
            }
            // The pending flag is consumed here so the auto-search mode is chosen only once per
            // request.
            controller.setAutoSearchPending(false);
            mode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        } else if (crewsProvider.isCrewSelectionEnabled() && !PaymentManager.getInstance().isAuctionOrder()
                && !AppController.getInstance().hasPresetCrew() && crewsProvider.hasCrews()) {
            mode = OrderMode.CREATING_NEW_ORDER;
        } else {
            if (!controller.isAutoSearchPending()) {
                return;
            }
            controller.setAutoSearchPending(false);
            mode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        }
        orderMode = mode;
    }

    private void onAnimationFinished(AnimationListenerUtils.Callback callback) {
        finishAnimations();
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    private static void ignoreCardPayment(CardPayment payment) {}

    /**
     * The status view may be absent; it is told to wait for the update before the retry starts.
     */
    private void onFooterButtonClicked(View view) {
        StatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.setWaitForUpdateComplete(true);
            this.statusView.setProgressVisible(false);
        }
        hideMainMenu();
        retryOrderUpdate();
    }

    /**
     * The original error is logged in every case, including code 104. A non-numeric message logs
     * the parse exception as well.
     */
    private void onOrderError(Throwable error) {
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            try {
                // the message of this error may hold a numeric server code
                if (Integer.parseInt(error.getMessage()) == 104) {
                    // Code 104 drops the order, hides progress and returns to the main screen.
                    resetOrder();
                    hideProgress();
                    returnToMain();
                }
            } catch (NumberFormatException formatException) {
                ErrorLogger.getInstance().log(formatException);
            }
        }
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Clears route, attributes, comment, tariff and departure time but keeps services and payment
     * type, then requests cancellation.
     */
    private void cancelAndClearOrder() {
        stopOrderTimers();
        AppController.getInstance().stopUpdates();
        AlertsManager.getInstance().clear();
        AppController.getInstance().clearAddresses();
        AppController.getInstance().clearAttributes();
        AppController.getInstance().clearComment();
        AppController.getInstance().clearTariff();
        AppController.getInstance().clearDepartureTime();
        clearOrderData();
        cancelCurrentOrder();
        SelectCrewActivity activity = this;
        requestOrderCancel(() -> activity.onOrderReset(), error -> activity.onOrderResetError(error));
    }

    /**
     * Handler and runnable are cleared together, and only when both are set; a handler with no
     * runnable is kept.
     */
    private void cancelPendingRunnable() {
        Handler handler = this.handler;
        if (handler != null) {
            Runnable pendingRunnable = this.pendingRunnable;
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                this.handler = null;
                this.pendingRunnable = null;
            }
        }
    }

    /**
     * A new update chain is built only when none exists or the existing one reports i() as true.
     * Repeated calls while one is active do nothing.
     */
    final void subscribeToOrderUpdates() {
        j8.b_2 current = orderDisposable;
        if (current != null && !current.i()) {
            return;
        }
        MapView mapView = this.mapView;
        // The camera is reset only once the map reports ready; before that the map is left as is.
        if (mapView != null && mapReady) {
            mapView.resetCamera();
        }
        AppController controller = AppController.getInstance();
        TimeZoneProvider timeZoneProvider = TimeZoneProvider.getInstance();
        // Steps run in this order for each timer tick: fetch the created order, prepare it, load
        // its preliminary info, handle that info, resolve the time zone, then handle the zone. An
        // error anywhere goes to handleOrderUpdateError.
        j8.b_2 disposable = orderDisposable = createOrderTimer()
                .E(tick -> requestCreatedOrder(this, controller, (Long) tick)).q0(f9.a_2.b()).X(i8.a_2.a())
                .w(order -> prepareCreatedOrder(this, controller, (CreatedOrder) order))
                .E(order -> loadOrderPreliminaryInfo(this, (CreatedOrder) order)).q0(f9.a_2.b()).X(f9.a_2.b())
                .C(info -> handleOrderPreliminaryInfo(this, (OrderPreliminaryInfo) info))
                .L(info -> updateTimeZone(timeZoneProvider, (OrderPreliminaryInfo) info))
                .m0(zone -> handleTimeZone((TaxophoneTimeZone) zone),
                error -> handleOrderUpdateError(this, (Throwable) error));
        disposables.c(disposable);
    }

    /**
     * The crew list becomes the bottom view only when choosing a crew; restoring and auto-search
     * modes get the status view in initStatusView.
     */
    private void initCrewListenerHost() {
        crewListenerHost.setListener(this);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            replaceBottomView(R.id.select_crew_activity_bottom_container, crewListenerHost);
        }
    }

    /**
     * The layout listener is registered before complexAnimator is assigned, but it fires only
     * after layout, by which time the field is set. It removes itself so attachTo runs once.
     */
    private void initAnimators() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SelectCrewActivity.this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.this.complexAnimator.attachTo(SelectCrewActivity.this.rootLayout);
            }
        });
        complexAnimator = new ComplexAnimatorController();
        panelAnimator = new PanelAnimator();
        slideAnimator = new SlideAnimator();
    }

    /**
     * Ignored while chat is visible. Otherwise the order is released before switching screens and
     * this activity finishes.
     */
    private void onOrdersClicked(View view) {
        if (chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE) {
            releaseOrder();
            CurrentOrdersActivity.start(this, getOrdersCount());
            finish();
        }
    }

    /**
     * A null availability is treated as a failed order creation. requestInProgress is cleared on
     * every outcome; the error path below clears it too.
     */
    private void onCrewAvailabilityReceived(Boolean available) {
        if (available == null) {
            onOrderCreationFailed();
        } else {
            changeOrderState(available.booleanValue() ? OrderState.CREW_AVAILABLE : OrderState.CREW_UNAVAILABLE);
            updateStatusView();
        }
        this.requestInProgress = false;
    }

    private void onMainMenuShown() {
        prepareMainMenu();
        slideView.getBlackBackground().setAlpha(1.0F);
        SelectCrewActivity activity = this;
        footerButton.setOnClickListener(view -> activity.onFooterButtonClicked(view));
        refreshLayout();
    }

    private static boolean handleActivityError(SelectCrewActivity activity, Throwable error) {
        return activity.handleError(error);
    }

    /**
     * Unlike resetOrderState, this also clears addresses, attributes, comment, services, payment
     * type, tariff and departure time, then asks the server to cancel.
     */
    private void cancelOrderCompletely() {
        stopOrderTimers();
        if (chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            hideChat();
        }
        AppController.getInstance().stopUpdates();
        AlertsManager.getInstance().clear();
        AppController.getInstance().resetCrewSelection();
        AppController.getInstance().resetCreatedOrder();
        AppController.getInstance().resetPreliminaryInfo();
        AppController.getInstance().clearAddresses();
        AppController.getInstance().clearAttributes();
        AppController.getInstance().clearComment();
        AppController.getInstance().clearServices();
        AppController.getInstance().clearPaymentType();
        AppController.getInstance().clearTariff();
        AppController.getInstance().clearDepartureTime();
        SelectCrewActivity activity = this;
        requestOrderCancel(() -> activity.onOrderCanceled(), error -> activity.onOrderCancelError(error));
        updateFooterButton();
    }

    private void loadPreliminaryInfo() {
        j8.b_2 disposable = AppController.getInstance().getPreliminaryInfo().C(f9.a_2.b()).t(i8.a_2.a())
                .A(info -> handlePreliminaryInfo(this, (OrderPreliminaryInfo) info),
                error -> handlePreliminaryInfoError(this, (Throwable) error));
        disposables.c(disposable);
    }

    private void subscribeToTracking() {
        if (!PromotionManager.getInstance().isEnabled()) {
            return;
        }
        TrackingProvider trackingProvider = TrackingProvider.getInstance();
        if (!trackingProvider.isEnabled()) {
            return;
        }
        if (trackingDisposable == null) {
            g8.f_2 trackingFlowable = trackingProvider.prepare().o().D(f9.a_2.b()).f(trackingProvider.getTrackingFlowable())
                    .i0(attempts -> retryTracking(this, (g8.f_2) attempts))
                    .q0(f9.a_2.b()).X(i8.a_2.a());
            m8.d_2 onNext = items -> handleTrackingUpdate(this, (List) items);
            ErrorLogger logger = ErrorLogger.getInstance();
            j8.b_2 disposable = trackingDisposable = trackingFlowable.m0(onNext, logger::log);
            disposables.c(disposable);
        }
    }

    private void initStatusView() {
        statusView.setListener(this);
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            replaceBottomView(R.id.select_crew_activity_bottom_container, statusView);
            changeOrderState(OrderState.RESTORE_EXISTING_ORDER);
            updateStatusView();
            logRestoreOrderOpen();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            replaceBottomView(R.id.select_crew_activity_bottom_container, statusView);
            changeOrderState(OrderState.AUTO_SEARCH);
            updateStatusView();
            logAutoSearchOpen();
        }
    }

    private void initSlideView() {
        (slideView = new SlideView(this)).setListener(this);
    }

    private void onCallRequestSent() {
        if (isScreenVisible()) {
            showMessage(rootLayout, R.string.select_crew_activity_call_request_send, false);
        }
    }

    private void onCrewAvailabilityError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        requestInProgress = false;
    }

    /**
     * Both flags are set before the runnable runs, so the action already sees the done state.
     */
    private void onDoneButtonClicked(Runnable runnable, View view) {
        doneButtonClicked = true;
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        runnable.run();
    }

    private kb.a_2 retryWithDelay(g8.f_2 errors) {
        return errors.C(error -> handleRetryError(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps all entered order fields; only order data and the current order are dropped before the
     * cancel request.
     */
    private void clearOrder() {
        stopOrderTimers();
        AlertsManager.getInstance().clear();
        clearOrderData();
        cancelCurrentOrder();
        SelectCrewActivity activity = this;
        requestOrderCancel(() -> activity.onClearCompleted(), error -> activity.onClearFailed(error));
    }

    /**
     * Clears updateRequested before the request, so a new update can be asked for while this one
     * runs.
     */
    private void checkCrewAvailability() {
        updateRequested = false;
        j8.b_2 disposable = AppController.getInstance().checkCrewAvailability().C(f9.a_2.b()).t(i8.a_2.a())
                .A(available -> handleCrewAvailability(this, (Boolean) available),
                error -> logCrewAvailabilityError((Throwable) error));
        disposables.c(disposable);
    }

    public static void handleTrackingUpdate(SelectCrewActivity activity, List list) {
        activity.onTrackingListReceived(list);
    }

    /**
     * Runs only when card payment is enabled and an order exists. It is tracked in
     * paymentDisposables, kept apart from the other subscriptions.
     */
    private void loadCardPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentSettings().useCard()) {
            return;
        }
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        j8.b_2 disposable = paymentManager.getCardPayment(order, true).C(f9.a_2.b()).t(i8.a_2.a())
                .A(payment -> handleCardPayment(this, (CardPayment) payment),
                error -> handleCardPaymentError(this, (Throwable) error));
        paymentDisposables.c(disposable);
    }

    private void initMainMenuView() {
        (mainMenuView = new MainMenuView(this)).setListener(this);
        mainMenuView.setDisplayMode(MainMenuView.DisplayMode.SELECT_CREW);
        mainMenuView.setClickable(true);
        mainMenuView.setFocusable(true);
    }

    /**
     * Only CallUnavailableException triggers a direct call: the driver's phone first, then the
     * city contact phone. With neither, a message is shown if the screen is visible. Every error
     * is logged.
     */
    private void onCallRequestError(Throwable error) {
        if (error instanceof OrderManager.CallUnavailableException) {
            VtmInfo info = CityManager.getInstance().getVtmInfo();
            String phone;
            if (!TextUtils.isEmpty(getDriverPhone())) {
                phone = getDriverPhone();
                CallUtils.call(this, phone);
            } else if (TextUtils.isEmpty(ContactsProvider.getInstance().getPhone(info))) {
                if (isScreenVisible()) {
                    showMessage(rootLayout, R.string.select_crew_no_phone_exits, false);
                }
            } else {
                phone = ContactsProvider.getInstance().getPhone(info);
                CallUtils.call(this, phone);
            }
        }
        ErrorLogger.getInstance().log(error);
    }

    private static g8.v_2 confirmGpayPayment(String token, GpayTransaction transaction) {
        return PaymentManager.getInstance().confirmGpay(token);
    }

    /**
     * Resets accelerationShown so the acceleration view can be shown again later.
     */
    private void hideDisplayableView() {
        detachView(contentContainer, orderContentView);
        restoreMenuState();
        displayableView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        updateFooter();
        accelerationShown = false;
    }

    /**
     * Tracking is marked loaded even when no map exists. The camera moves only while chat is
     * hidden and the map is ready, so an open chat is not disturbed.
     */
    private void onTrackingListReceived(List list) {
        TrackingProvider.getInstance().setLoaded(true);
        if (mapView != null) {
            ChatView chatView = this.chatView;
            if (chatView != null && chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN && mapReady) {
                mapView.resetCamera();
                mapView.refresh();
            }
        }
    }

    /**
     * Order of checks matters: success, then insufficient funds, then negative balance, missing
     * data, route suggestion and incorrect attribute. The first match wins and returns, so a
     * response flagged two ways gets only the earliest dialog. The timeout is cancelled and
     * requestInProgress cleared before any branch runs.
     */
    private void onOrderCreatingResponse(OrderForCreatingResponse response) {
        cancelOrderTimeout();
        requestInProgress = false;
        if (response.isOrderSuccessfullyCreated()) {
            subscribeToOrderUpdates();
        } else if (response.isInsufficientFunds()) {
            hideCrewList();
            hideStatus();
            showInsufficientFundsDialog(false, canRefillByBankCard(), false, createFundsFillingListener());
        } else {
            // an unavailable crew and any unhandled response end up as a failed creation
            if (!response.isCrewUnavailable()) {
                boolean negativeBalance = response.isNegativeBalance();
                boolean canEdit = true;
                if (negativeBalance) {
                    showInsufficientFundsDialog(true, canRefillByBankCard(), false, createFundsFillingListener());
                    return;
                }
                if (response.isAttemptToCreateWithInsufficientData()) {
                    showInsufficientDataError();
                    return;
                }
                if (response.isRouteSuggest()) {
                    showRouteSuggest(response);
                    return;
                }
                if (response.isIncorrectAttrValue()) {
                    AppController.getInstance().saveIncorrectAttrResponse(response);
                    OrderAlertInfo alertInfo = AppController.getInstance().getOrderAlertInfo();
                    showIncorrectAttrDialog(response.getIncorrectAttrMessage(),
                            alertInfo == null || !alertInfo.canEdit() ? false : canEdit, false,
                            new AttributeDialog.Callback() {
                        @Override
                        public void onCancel() {
                            AppController.getInstance().setSelectedCrew(null);
                            SelectCrewActivity.this.releaseOrder();
                            if (OrderDraftManager.getInstance().isActive()) {
                                OrderDraftManager.getInstance().setActive(false);
                                OrderDraftManager.getInstance().clear();
                            }
                            MainActivity.start(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onEdit() {
                            AppController.getInstance().setOrderEditing(false);
                            SelectCrewActivity.this.editOrderAttributes(alertInfo);
                        }

                        @Override
                        public void onOptionSelected(int option) {
                            SelectCrewActivity.this.onActionSelected(option);
                        }
                    });
                    return;
                }
            }
            onOrderCreationFailed();
        }
    }

    private void restartSubscriptions() {
        stopCrewsSubscription();
        subscribeToCrews();
    }

    public static void handleRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static void handleMessage(SelectCrewActivity activity, String message) {
        activity.onMessageReceived(message);
    }

    private void sendCallRequest() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // -1 is sent when no order has been created yet.
        long orderId = order != null ? order.getOrderId() : -1L;
        SelectCrewActivity activity = this;
        j8.b_2 disposable = AppController.getInstance().sendCallRequest(orderId).D(f9.a_2.b()).u(i8.a_2.a())
                .B(() -> activity.onCallRequestSent(), error -> handleCallRequestError(this, (Throwable) error));
        disposables.c(disposable);
    }

    private void initTouchAnimator() {
        touchAnimator = new TouchAnimator(this);
    }

    private void refreshStatusView() {
        statusView.refresh();
    }

    private g8.v_2 requestPaymentForDevice(DeviceInfo info) {
        return createPaymentSingle();
    }

    private static void invokeCallback(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.call();
        }
    }

    private void expandContent() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        detachView(contentContainer, displayableView);
        refreshLayout();
    }

    /**
     * Runs after each order state change. The crews button flag is computed before
     * onOrderStateChanged, so it compares against the previously displayed state, not the new one.
     */
    private void onOrderStateUpdated() {
        AlertsManager.getInstance().clear();
        boolean showCrewsButton = displayedOrderState != OrderState.CREW_AVAILABLE && isCrewListShown();
        // Auto-collapse happens only outside the STATUS and MAXIMIZED container states. It is also
        // skipped while chat or the crew display is visible, or the content is being edited or
        // expanded.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            DisplayableView.DisplayState displayState = this.chatView.getDisplayState();
            DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
            if (displayState != visible && !orderContentView.isEditing() && !orderContentView.isExpanding()
                    && crewDisplayView.getDisplayState() != visible) {
                SelectCrewActivity activity = this;
                runAnimation(createCollapseAnimation(null), () -> activity.onCollapseFinished());
            }
        }
        StatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.setCrewsButtonVisible(showCrewsButton);
        }
        updateMapMarkers();
        // stateAnimated is cleared only on a real change, so repeated updates with the same state
        // do not replay the change animation.
        if (!orderState.equals(displayedOrderState)) {
            stateAnimated = false;
            onOrderStateChanged();
        }
        if (AppController.getInstance().hasCreatedOrder()) {
            setChatButtonVisible(false);
            setCallButtonVisible(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(AppController.getInstance().getCreatedOrder());
            }
        }
        // Cleared on every update, so a later checkCrewAvailability or refresh request starts from
        // a clean flag.
        updateRequested = false;
        // onFirstStateUpdate runs once per activity instance, on the first update that reaches
        // this point.
        if (!firstUpdateHandled) {
            firstUpdateHandled = true;
            onFirstStateUpdate();
        }
        updateFooterButton();
    }
}
