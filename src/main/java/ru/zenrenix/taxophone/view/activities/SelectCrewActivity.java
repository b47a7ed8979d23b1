package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import mapping.MapViewFactory;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import alerts.AlertsManager;
import alerts.DialogBuilder;

import analytics.AnalyticsManager;

import anim.AnimationRunner;

import animations.AnimationParams;

import api.OrderService;

import app.payment.PaymentManager;
import app.session.AppSessionManager;

import callbacks.ScreenCallback;

import city.CityManager;

import client.ClientManager;

import contacts.ContactsProvider;

import controllers.AccelerationHelper;

import core.AppController;

import counter.OrdersCounter;

import crews.CrewsProvider;

import dd.OrderEditState;

import di.TabType;

import dialogs.AccelerationHintDialog;
import dialogs.AttributeDialog;
import dialogs.CancelOrderDialog;
import dialogs.ConfirmDialog;
import dialogs.CrewTypesListener;
import dialogs.DialogLauncher;
import dialogs.FundsCallbackHost;
import dialogs.OrderAbortedDialog;
import dialogs.OrdersListener;
import dialogs.PromptDialog;
import dialogs.RoadEventDialog;

import ee.ConnectionMonitor;
import ee.PenaltyInfo;

import errors.ErrorCodeParser;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

import helpers.CallUtils;
import helpers.ScreenUtils;

import history.OrdersHistoryProvider;

import location.LocationProvider;

import logging.ErrorLogger;
import logging.Logger;

import mapsettings.MapSettings;

import mapstate.MapStateManager;

import menu.Selection;

import model.ContentState;
import model.CrewEvent;
import model.RoutePoint;

import models.AddressType;

import modes.OrderMode;

import notifications.BadgeCounter;

import panel.SlidingPanel;

import params.OrderParams;

import promotion.PromotionManager;

import roadevents.RoadEventsStore;

import screens.Screens;

import search.AutoSearchTimer;

import settings.AppSettings;

import state.OrderState;

import states.ContainerState;
import states.DisplayMode;
import states.OrderContentState;
import states.PanelEvent;

import stats.UsageStats;

import storage.OrderStorage;

import sync.SyncManager;

import time.TimeZoneProvider;

import tracking.TrackingProvider;
import tracking.TripTracker;

import uiconfig.UiConfig;

import wh.DialogHelper;

import xh.MessageFormatter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAlertInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationBackdrop;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PanelSlider;
import ru.zenrenix.taxophone.utils.animation_utils.RevealAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.TouchAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.DisplayableView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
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

/**
 * Order screen for selecting a crew, tracking it and paying. It listens to the content panel, map,
 * chat, menu and acceleration events, and keeps all order-related subscriptions in disposables.
 * For an order that already exists it reacts to crew selection, auto search, auction
 * prices, chat, order editing, card payment and the main menu, and implements each child view's
 * listener interface so those views report back here.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener,
        OrderContentView.Listener, MapView.Listener, MapViewTouchableLayer.Listener, StatusView.Listener,
        DisplayableView.Listener, CrewDisplayView.Listener,
        CrewTypesListener.Callback, ChatView.Listener, ClickListenerHost.Listener, ScreenCallback,
        SlideView.Listener, MainMenuView2.Listener, TouchAnimator.Listener, OrdersListener.Callback {

    /*-----------------------------------------<< FIELDS >>-----------------------------------------*/

    // region = FIELDS =
    private View overlayView;
    private ComplexAnimatorController animatorController;
    private AnimationRunner animationRunner;
    private float downY;
    private float downX;
    private boolean accelerationHintSuppressed;
    private Snackbar snackbar;
    private boolean restoringOrder;
    private Disposable userInteractionReset;
    private Disposable auctionDisposable;
    private Disposable crewSubscription;
    private boolean accelerationHintShown;
    private int screenHeight;
    private boolean stopped;
    private OrderState orderState;
    private OrderState previousOrderState;
    /**
     * Holds a marker mode chosen while chat or details covered the map. The next panel reset
     * applies it.
     * Marker mode to apply later. The show*Mode methods store a mode here instead of applying it
     * while the chat is visible or the content overlay is open. startOrderEdit saves the current
     * mode here before switching the map to ORDER_EDIT.
     */
    private ContentState markersDisplayingType;
    private ViewGroup rootLayout;
    private ViewGroup contentLayout;
    private InterceptableFrameLayout interceptLayout;
    OrderContentView orderContentView;
    private StatusView statusView;
    private DisplayableView auctionView;
    private CrewDisplayView cancelOrderView;
    private ChatView chatView;
    private SlideView slideView;
    private MainMenuView2 mainMenuView;
    private SlidingPanel.PanelState panelState;
    private MapView mapView;
    private PanelAnimator panelAnimator;
    /**
     * Subscriptions from sendAuctionRequest are collected here.
     * Every timer and subscription is added here, so disposing this container cancels all of them
     * together.
     * Card-payment subscriptions are kept in paymentDisposables, apart from every other
     * subscription made by this screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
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
    private View topView;
    private TextView ordersCounterView;
    private FooterButtonView footerButton;
    private PinView pinView;
    private boolean isBlocked;
    private OrderMode orderMode;
    private Snackbar holdFailSnackbar;
    private int panelTop;
    private int panelHeight;
    private boolean autoSearchShown;
    private int interceptLayoutHeight;
    private int bottomContainerHeight;
    private int extraOffset;
    private boolean layoutListenersAdded;
    private boolean stateHandled;
    private boolean orderStateIgnored;
    private boolean isRefreshing;
    private ContentState contentState;
    private boolean pendingReset;
    private ViewGroup containerLayout;
    private ViewGroup bottomContainer;
    private CrewListenerHost bottomCrewView;
    private ClickListenerHost addressView;
    private boolean isInForeground = true;

    private final static String dialogTag = DialogBuilder.Builder.defaultStyle();

    private TouchAnimator touchAnimator;

    private Handler handler;
    private Runnable hideRunnable;
    /**
     * Flipped on every toggleMsgCountColor call to pick which colour pair comes next.
     */
    private boolean msgCountHighlighted = true;
    private OrderState getOrderState;
    private String cancelledOrderState;
    private View alertLayout;
    private TextView alertTitleView;
    private TextView alertMessageView;
    private TextView alertButton;
    private boolean alertShown;
    private boolean holdFailShown;
    private boolean cornerRadiusApplied;

    private boolean awaitingDialogShown;
    /**
     * Set once the hold-confirm dialog has been shown; blocks showing it again.
     */
    private boolean holdConfirmShown;

    /**
     * This is the same tag that DialogBuilder dialogs are shown with, so dismissBuilderDialog
     * finds them.
     */
    private static final String DIALOG_TAG = DialogBuilder.Builder.defaultStyle();
    private boolean directionLocked;
    private boolean dragForwarded;
    private boolean alertsBlocked;
    private boolean overlayTouchBlocked;
    private boolean keepProgressDialog;
    private Snackbar crewLimitSnackbar;
    private boolean penaltyAlertShown;
    private boolean queueAlertShown;
    private boolean crewSuggested;
    private boolean doneButtonClicked;
    private boolean skipExpandAnimation;
    private boolean creatingOrder;
    private boolean pendingContentReset;
    private Handler mainHandler;
    private SlidingPanel slidingPanel;
    private boolean mapDragStarted;
    private AnimationHelper animationHelper;
    private final CompositeDisposable auxDisposables = new CompositeDisposable();
    private boolean mapScaleGestureFresh = true;
    private boolean upSwipeAllowed = false;
    private View ordersButton;
    private boolean updateRequested;
    private boolean stateSaved;
    /**
     * Non-null means a crews subscription is active and blocks another in subscribeToCrews.
     */
    private Disposable crewsDisposable;
    private boolean mapReady;
    private Disposable orderDisposable;
    private CountDownTimer priceTimer;
    private double orderCost;
    private boolean statusShown;
    private Disposable trackingDisposable;
    private boolean stateAnimated;
    private boolean requestInProgress;
    private float slideOffset;
    private boolean chatExpanded;
    private OrderState displayedOrderState;
    private PanelEvent panelEvent;
    private boolean firstUpdateHandled;
    private boolean searchStarted;
    private PanelSlider panelSlider;
    private final CompositeDisposable paymentDisposables = new CompositeDisposable();
    private boolean accelerationShown = false;

    private View findLocationButton;
    /**
     * While set, the crew-unavailable state leaves the footer and the selected crew as they are.
     * The arrival and crew-assigned states clear it.
     */
    private boolean suppressStateUpdate;
    private boolean chatInitialized;
    private boolean ordersRefreshed;
    /**
     * Kept apart from the shared container so the status timer can be disposed on its own.
     */
    private Disposable statusTimerDisposable;
    private boolean isStateApplied;
    private boolean crewInfoShown;
    private boolean arrivalShown;
    private OrderState currentCrewState;
    private List addressList;
    /**
     * Ensures logCrewAssigned runs once per activity instance.
     */
    private boolean crewAssignedHandled;
    private MapViewTouchableLayer touchableMapLayer;
    private boolean isSwipingDown = false;
    /**
     * Cleared by the first crew-unavailable state. It is never set back to true.
     */
    private boolean isInitialState = true;
    /**
     * Lets the first crew-unavailable state during a restore skip the expand animation.
     */
    private boolean isFirstRestore = true;
    private float dragOffset;
    private boolean isOrderUpdating;
    /**
     * Consumed by showOrderContent: each ready signal allows a single content rebuild.
     */
    private boolean isMapReady;
    private boolean isAutoSearchRunning;
    private boolean isDataLoaded;
    private boolean isCardPaymentVisible;
    private boolean isCrewCheckInProgress;
    private boolean isOrderUpdated;
    private boolean isStatusExpanded;
    private View fundsFillingShadow;
    private ProgressBar fundsFillingProgress;
    private TextView fundsFillingMessage;
    private boolean updateApplied;
    private boolean updateConfirmed;
    /**
     * Static, so it is shared by every instance of this activity. The weak reference does not keep
     * the action alive.
     * Being static, this reference is shared by all instances; the weak reference does not keep an
     * activity alive.
     */
    private static WeakReference<BaseActivity.Callback> lastActivityRef;
    /**
     * Static flag shared across instances. restoreViews resets it to false.
     */
    private static boolean chatDismissed;
    private TabLayout tabLayout;
    private boolean orderChecking;
    private float savedMapZoom;
    private int mainContainerHeight;
    private boolean firstLoad;
    private boolean abortDialogShown;

    /**
     * Set while an order action is in progress. isOrderPending reports it, and showConfirmButton
     * reads it and then clears it.
     */
    private boolean activityStarted;
    private boolean footerVisible = true;
    private Vibrator vibrator;
    private boolean orderUpdateInProgress;
    private boolean confirmed;
    private boolean isCheckingOrder;

    private boolean finishingOrderCreation;

    private int bottomPanelHeight;

    private boolean crewLoading = false;

    private boolean isUpdateNeeded = true;

    private boolean crewsRequested;

    private boolean crewsLoaded;

    private boolean auctionMode;
    private boolean isLocationReady;

    private boolean crewSelectionStarted;

    private boolean viewsInitialized;

    private DisplayMode displayMode;

    private static boolean sSkipOrderRestore;
    private float panelTranslation;
    private boolean keyboardShown;
    private boolean isOrderDetailsShown;
    private boolean isBackBlocked;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean mapInitialized;
    private Snackbar holdSnackbar;
    private int bottomInset;
    private boolean crewSelected;
    private int keyboardHeight;
    private boolean shouldShakePin;
    private boolean loadCrewsCalled;
    private float touchStartY;
    private RoutePoint departurePoint;
    private RoutePoint arrivalPoint;
    private boolean isFirstMapLoad;
    private CreatedOrder lastOrder;
    private boolean isLocationLocked;
    /**
     * Stays true until the first onAnimationEnd call.
     */
    private boolean isFirstLaunch = true;
    /**
     * Both flags are written together by setTouchInterception.
     */
    private boolean interceptVertical = false;
    private boolean interceptHorizontal = false;
    private int bottomOffset;
    private boolean dragConsumed;
    private boolean stateRestored;
    private boolean mapTouchInProgress;
    private boolean isLayoutPending;
    // endregion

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
        return (force || !downSwipeAllowed) && panelState == SlidingPanel.PanelState.DOWN && layoutParams.height > minHeight;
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
            AgreementActivity.start(this, bitmap);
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
    private void resetOrderContentToStatus(final AnimationListenerUtils.Callback onFinish) {
        if (orderContentView != null) {
            try {
                orderContentView.resetContent();
                orderContentView.setAnimatingContainerState(ContainerState.STATUS);
                orderContentView.refreshContent();
                crewsAnimating = false;
                if (onFinish != null) {
                    onFinish.onAnimationEnd();
                }
                if (mapView != null && canUpdateMapPadding()) {
                    mapView.setBottomPadding(getBottomPadding());
                }
            } catch (NullPointerException error) {
                // views may already be released while the screen is closing
            }
        }
    }

    private void runAuctionExpandAnimation(AnimationParams params, final AnimationListenerUtils.Callback endCallback) {
        // When the list is already MAXIMIZED, nothing runs and endCallback is never called.
        if (orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            // Animations still running are handed over together with the new ones, so the runner
            // can settle both sets.
            Queue despawnAnimation = animatorController.collectRunningAnimations();
            Queue spawnAnimation = animatorController.createAnimation(params, ComplexAnimatorController.Animation.AUCTION_EXPAND, null, this::applyCornerRadius);
            animationRunner.play(spawnAnimation, despawnAnimation, endCallback);
        }
    }

    /**
     * Without a created order, the payment reset receives order id 0.
     */
    private void onPaymentError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        if (isActive()) {
            showSnackbar(rootLayout, R.string.activity_finish_order_payment_error, false);
        }
        PaymentManager.getInstance().resetOrderPayment();
    }

    /**
     * Each call overwrites userInteractionReset. Earlier subscriptions remain held by disposables,
     * not by the field.
     */
    private void scheduleUserInteractionReset() {
        userInteractionReset = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetUserInteracted);

        disposables.add(userInteractionReset);
    }

    /**
     * The subscription is kept only in disposables. Errors go to the error reporter instead of
     * reaching onRefreshTimer.
     */
    private void scheduleRefresh() {
        Disposable refreshSubscription = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRefreshFinished, ErrorLogger.getInstance()::log);
        disposables.add(refreshSubscription);
    }

    /**
     * These static methods let lambdas and other classes reach the activity's private handlers.
     */
    public static boolean checkRetryableError(SelectCrewActivity activity, Throwable error) {
        return activity.isRecoverableError(error);
    }

    public static void forwardRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onRequestError(error);
    }

    public static void forwardAvailabilityResult(SelectCrewActivity activity, Boolean available) {
        activity.onCrewAvailabilityReceived(available);
    }

    private void setOverlayTouchListener() {
        overlayView.setOnTouchListener((view, event) -> onOverlayTouch(view, event));
    }

    /**
     * With no cancel state, no cancel action is offered.
     */
    private DisplayableView.CancelListener getCancelListener() {
        if (cancelOrderView.getCancelState() != null) {
            return this::onOrderCancelRequested;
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
        ErrorLogger.getInstance().log(throwable);
    }

    private void resetUserInteracted() {
        mapView.setTouchedByUser(false);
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
        refreshStatusView();
        refreshMarkers();
        // The acceleration hint takes precedence, and the order hint is prepared only when the
        // acceleration hint is not shown.
        if (shouldShowAccelerationHint()) {
            showAccelerationHint();
        } else if (shouldOfferAutoSearch()) {
            prepareOrderHint();
        }
        OrderState state = this.orderState;
        if (state == null) {
            return;
        }
        if (state.equals(OrderState.ORDER_STATE_WAITING_HOLD)) {
            showWaitingHold();
        } else if (state.equals(OrderState.AUTO_SEARCH)) {
            applyAutoSearchState();
        } else if (state.equals(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
            showAutoSearchForExistingOrder();
        } else if (state.equals(OrderState.NEW)) {
            // The pending order is dropped only when the order has not been accepted.
            if (!AppController.getInstance().isOrderAccepted()) {
                AppController.getInstance().setPendingOrder(null);
            }
            showNewOrder();
        } else if (state.equals(OrderState.AUTO_SEARCH_CANCELED)) {
            onOrderCancelled();
        } else if (state.equals(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
            onOrderCancelled();
        } else if (state.equals(OrderState.CREW_UNAVAILABLE)) {
            applyCrewUnavailableState();
        } else if (state.equals(OrderState.CREW_AVAILABLE)) {
            showCrewAvailable();
        } else if (state.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
            // Crew-related states first collapse the container back to STATUS when needed.
            // Otherwise they wait for running animations to finish before showing their content.
            if (needsCollapseToStatus()) {
                collapseToStatus(this::applyAwaitingArrivalState);
            } else {
                runAfterAnimations(this::applyAwaitingArrivalState);
            }
        } else if (state.equals(OrderState.MOVING_TO_SOURCE_ADDRESS)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::applyOrderProgressState);
            } else {
                runAfterAnimations(this::applyOrderProgressState);
            }
        } else if (state.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::applyCrewAssignedState);
            } else {
                runAfterAnimations(this::applyCrewAssignedState);
            }
        } else if (state.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::showCrewArrived);
            } else {
                runAfterAnimations(this::showCrewArrived);
            }
        } else if (state.equals(OrderState.CREW_IS_ON_THE_WAY)) {
            if (needsCollapseToStatus()) {
                collapseToStatus(this::applyOrderProgressState);
            } else {
                runAfterAnimations(this::applyOrderProgressState);
            }
        } else if (state.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
            showOrderCalculated();
        } else if (state.equals(OrderState.PAY_TYPE_DEFINED)) {
            showPayTypeDefined();
        } else if (state.equals(OrderState.TRIP_COMPLETED)) {
            completeOrderFlow();
        } else if (state.equals(OrderState.ORDER_ABORTED)) {
            onOrderAborted();
        } else if (state.equals(OrderState.ORDER_CANCELED)) {
            onOrderCancelled();
        } else if (state.equals(OrderState.RESTORE_EXISTING_ORDER)) {
            showRestoredOrder();
        } else if (state.equals(OrderState.IN_QUEUE)) {
            applyInQueueState();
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
        Disposable subscription = crewSubscription;
        if (subscription != null) {
            subscription.dispose();
            crewSubscription = null;
        }
    }

    public static void forwardLogError(Throwable error) {
        logError(error);
    }

    public static void forwardUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderUpdateFailure(error);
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
            panelAnimator.animateExpand(createAnimationParams(null), this::onAvailableCrewsExpanded);
        } else if (choice == CrewsChoice.UNAVAILABLE) {
            panelAnimator.animateCollapse(createAnimationParams(null), this::onUnavailableCrewsCollapsed);
        }
    }

    private void onCrewsListLoaded(List crews) {
        if (orderContentView != null) {
            orderContentView.updateCrewsList();
        }
        if (bottomCrewView != null) {
            bottomCrewView.refresh();
        }
    }

    private static void finishScreen(SelectCrewActivity activity) {
        activity.returnToMainScreen();
    }

    /**
     * This requires a created order and an auctionDisposable that is either null or reports i().
     */
    private boolean canSubscribeToBid() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order != null && (auctionDisposable == null || auctionDisposable.isDisposed());
    }

    private void showLaunchTypeErrorDialog() {
        new DialogBuilder.Builder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.select_crew_activity_launch_type_error_dialog_msg)
                .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, () -> finishScreen(this))
                .setCancelable(false)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /**
     * A bid of zero or less is ignored. The earlier auctionDisposable is released only for a
     * positive bid.
     */
    private void subscribeToBid() {
        double bidValue = mainMenuView.getValue();
        if (bidValue > 0.0) {
            if (auctionDisposable != null) {
                auctionDisposable.dispose();
                auctionDisposable = null;
            }
            // The new subscription is kept only in disposables, not in auctionDisposable.
            Disposable bidSubscription = AppController.getInstance()
                    .updateBid(bidValue)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> forwardBidUpdated(this, response), error -> forwardBidError(this, error));
            disposables.add(bidSubscription);
        }
    }

    public static void forwardBidValueChanged(SelectCrewActivity activity, Double value) {
        activity.onPriceChanged(value);
    }

    private void setInterceptTouchListener() {
        interceptLayout.setOnTouchListener((view, event) -> onPanelTouch(view, event));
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
            return PaymentManager.getInstance().formatPrice(Math.max(cost, 0.0));
        }
        return String.format(format, paymentManager.formatPrice(Math.max(cost, 0.0)));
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
        hideOverlayView();
        replaceContainerView(interceptLayout, slideView);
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
            closeCancelOrderView(false);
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
        AnalyticsManager.getInstance().logEvent("on_accelerate", bundle);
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
        if (statusView != null) {
            if (AppController.getInstance().isChatEnabled()) {
                int unreadMessages = getUnreadMessagesCount(isCrewChat);
                if (unreadMessages > 0) {
                    if (statusView.getMsgCount().getText() == null || statusView.getMsgCount().getText().toString().isEmpty()) {
                        if (chatView != null && chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE) {
                            showChat();
                        }
                    }
                    statusView.getMsgCount().setText(String.valueOf(unreadMessages));
                    statusView.getMsgCount().setVisibility(View.VISIBLE);
                    startChatCounterAnimation();
                    // Returning here skips the counter reset below, which runs when chat is
                    // disabled or nothing is unread.
                    return;
                }
            }

            statusView.getMsgCount().setText(null);
            statusView.getMsgCount().setVisibility(View.INVISIBLE);
            stopChatCounterAnimation();
        }
    }

    public static void forwardOrderUpdated(SelectCrewActivity activity, AppController appController, boolean fromReserve,
                                           UpdatedOrder.Result response) {
        activity.handleOrderUpdateResult(appController, fromReserve, response);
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
     * An order with no crew (assigned or selected) yields AUTO_SEARCH_CANCELED even when its state
     * is "waiting_confirm". Only with a crew is that state checked.
     */
    private OrderState computeCancelState() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        CrewInfo selectedCrew = AppController.getInstance().getSelectedCrewInfo();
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
        return panelState != null && panelState != SlidingPanel.PanelState.NOT_DETECTED;
    }

    private void maximizeAuctionList() {
        panelAnimator.animateMaximize(createAnimationParams(null), this::onAuctionListMaximized);
    }

    private void onPreliminaryInfoError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        if (orderContentView != null) {
            orderContentView.setCostLoading(false);
        }
    }

    private void onCloseClick(View view) {
        onOrderContentCloseClick();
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
        AnalyticsManager.getInstance().logEvent("on_auction_driver_list_open", new Bundle());
    }

    private void showOrderPromptDialog() {
        showPromptDialog(new PromptDialog.Listener() {
            @Override
            public void onConfirm() {
                SelectCrewActivity.this.sendAutoSearchOrder();
            }

            @Override
            public void onDecline() {
                SelectCrewActivity.this.stopAutoSearch();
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
            if (getUnreadMessagesCount(isCrewChat) > 0) {
                if (statusView != null) {
                    statusView.setChatIcon(iconWithCounter);
                }
            } else {
                if (statusView != null) {
                    statusView.setChatIcon(iconWithoutCounter);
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
        this.holdFailSnackbar.dismiss();
    }

    private boolean hasSelectedCrew() {
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        return order != null && order.getSelectedCrew() != null;
    }

    private void logAuctionPriceEdit() {
        AnalyticsManager.getInstance().logEvent("on_auction_myprice_edit_after_start", new Bundle());
    }

    private void showCrewDeclinedDialog() {
        // Both the OK button and dismissal lead to onCrewDeclined.
        new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.order_state_crew_declined)
                .setPositiveButton(R.string.app_ok, () -> onCrewDeclined())
                .setCancelable(true)
                .setOnDismiss(() -> onCrewDeclined())
                .show(DialogBuilder.Builder.defaultStyle());
    }

    private void updateCrewsChoice() {
        // The choice is read from settings only on the first call, and the cached result is used
        // after that.
        if (this.crewsChoice == CrewsChoice.UNKNOWN) {
            AppSettings settings = AppSettings.getInstance();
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
                    ClickListenerHost actionsView = this.addressView;
                    if (actionsView != null && actionsView.getDisplayState() != visible) {
                        DisplayableView displayableView = this.auctionView;
                        if (displayableView != null && displayableView.getDisplayState() != visible
                                && this.cancelOrderView.getDisplayState() != visible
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
        Disposable disposable = PaymentManager.getInstance().loadAllFamilyCards(true).ignoreElements().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentDataRefreshed, Logger.getInstance()::error);
        this.disposables.add(disposable);
    }

    private boolean isOrderInProgress() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        // Any state other than NEW counts as in progress, and so does a NEW order that already has
        // an assigned crew.
        return this.orderState != OrderState.NEW || order != null && order.getAssignedCrew() != null;
    }

    private void animateContainer() {
        this.panelAnimator.animate(createAnimationParams(null), () -> updateContainerState());
    }

    private void onCancelOrderError(Throwable error) {
        showUnableToCancelDialog();
        Logger.getInstance().error(error);
    }

    private void dismissSnackbar(View view) {
        this.snackbar.dismiss();
    }

    private boolean needToShowEstimate(CrewType type) {
        // Without a crew type, the estimate is always shown.
        if (type == null) {
            return true;
        }
        return type.needToShowEstimate();
    }

    private void logAutoSearchOpen() {
        AnalyticsManager.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    private void showUnableToCancelDialog() {
        new DialogBuilder.Builder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.dialog_about_unable_to_cancel_order_msg)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(DialogBuilder.Builder.defaultStyle());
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
                            SelectCrewActivity.this.mapView.setBottomPadding(SelectCrewActivity.this.getBottomPadding());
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
                                SelectCrewActivity.this.mapView.setBottomPadding(SelectCrewActivity.this.getBottomPadding());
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
        return orderContentView != null && this.chatView != null && this.auctionView != null && this.cancelOrderView != null
                && !orderContentView.isDetailsOpened() && !this.orderContentView.isOptionsOpened()
                && !this.orderContentView.isPaymentOpened() && !this.orderContentView.isSheetExpanded()
                && !this.orderContentView.isTariffsOpened() && !this.orderContentView.isCommentOpened()
                && !this.orderContentView.isPriceOpened()
                && (this.chatView.getDisplayState() == null || !this.chatView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE))
                && (this.addressView.getDisplayState() == null || !this.addressView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE))
                && (this.auctionView.getDisplayState() == null || !this.auctionView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE))
                && (this.cancelOrderView.getDisplayState() == null || !this.cancelOrderView.getDisplayState().equals(DisplayableView.DisplayState.VISIBLE));
    }

    private AnimationParams createAnimationParams(MotionEvent motionEvent) {
        AppController controller = AppController.getInstance();
        CreatedOrder order = controller.getCreatedOrder();
        UncreatedOrder uncreatedOrder = controller.getUncreatedOrder();
        AnimationParams params = new AnimationParams();
        params.rootLayout = this.rootLayout;
        params.mapContainer = this.containerLayout;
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
        DisplayableView displayableView = this.auctionView;
        if (displayableView != null && displayableView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            params.alphaView = this.auctionView;
        } else {
            CrewDisplayView crewDisplayView = this.cancelOrderView;
            if (crewDisplayView != null && crewDisplayView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                params.alphaView = this.cancelOrderView;
            } else {
                SlideView auctionView = this.slideView;
                if (auctionView != null && auctionView.isOpened()) {
                    params.alphaView = this.slideView;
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
        params.expanded = orderContentView != null && orderContentView.isSheetExpanded();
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
                && AppController.getInstance().isAutoSearchAvailable() && !this.autoSearchShown && isActive();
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
        Disposable disposable = this.auctionDisposable;
        if (disposable != null) {
            disposable.dispose();
            this.auctionDisposable = null;
        }
        auctionView.stopAuction();
        CrewInfo acceptedCrew = this.slideView.getAcceptedCrew();
        // An accepted crew is written into the order whether or not the auction succeeded.
        if (acceptedCrew != null) {
            CreatedOrder order = AppController.getInstance().getCreatedOrder();
            if (order != null) {
                order.setState("crew_assigned");
                order.setAssignedCrew(acceptedCrew);
            }
        }
        if (success) {
            applyOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            refreshOrderViews();
            OrderContentView orderContentView = this.orderContentView;
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
            }
            // On success the order is moved straight to awaiting arrival, and state polling is
            // started again.
            subscribeToOrderUpdates();
            updateOrderState(null);
        } else {
            new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.auction_fail_dialog_msg)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(DialogBuilder.Builder.defaultStyle());
        }
    }

    private void logAccelerateClick() {
        AnalyticsManager.getInstance().logEvent("on_accelerate_btn_click", new Bundle());
    }

    private void showCreateOrderError() {
        new DialogBuilder.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setOnDismiss(this::onCreateOrderErrorDismissed)
                .setCancelable(true)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    private void updateOrderState(CreatedOrder order) {
        // A pending reset is used up exactly once, before the new state is applied.
        if (this.pendingReset) {
            this.pendingReset = false;
            // The displayable view is reset and the status view restored before any new state is
            // applied.
            this.auctionView.reset();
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
        onOrderCancelRequested();
    }

    private void logCallClick() {
        AnalyticsManager.getInstance().logEvent("on_call", new Bundle());
    }

    private void showCreateOrderDataError() {
        new DialogBuilder.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_create_order_data_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setOnDismiss(this::onCreateOrderErrorDismissed)
                .setCancelable(true)
                .show(DialogBuilder.Builder.defaultStyle());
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
            showOrdersCount(total, this.ordersCounterView);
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
        View visiblePanel = this.statusView.isAttachedToWindow() ? this.statusView : this.bottomCrewView;
        int visiblePanelHeight = visiblePanel.getHeight();
        // Space left for content is the root height minus the header, one corner radius and
        // whichever panel is attached. For example, 1920 - 120 - 24 - 600 = 1176. When expanded,
        // the radius is added back, giving 1200.
        return this.rootLayout.getMeasuredHeight() - headerHeight - cornerRadius - visiblePanelHeight
                + (this.orderContentView.isSheetExpanded() ? cornerRadius : 0);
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
        applyOrderState(state);
        onOrderStateUpdated();
    }

    private void closeMainMenu() {
        this.interceptLayout.removeView(this.mainMenuView);
        this.slideView.getBlackBackground().setVisibility(View.GONE);
        this.interceptLayout.setInterceptable(true);
        this.footerButton.setVisibility(View.GONE);
        this.statusView.showStatus();
        // The callback is posted so that it runs after the menu view has been removed and the
        // views updated.
        this.mainMenuView.post(() -> onMainMenuClosed());
    }

    private void logCrewAssigned() {
        AnalyticsManager.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    // Предупреждение о заказе, показывается один раз и скрывается по таймеру
    private void showErrorAlert() {
        // orderState is dereferenced here, so it must be set before this runs. The comparison with
        // getOrderState is by reference. Text and the click handler are rebound on every call that
        // passes these checks, but the animation, onAlertShown and the timer run only the first
        // time.
        if (!isOrderOwner() && orderState != getOrderState && !orderContentView.isOrderCancelling()
                && !orderContentView.isOrderCompleting() && !orderState.equals(OrderState.ORDER_ABORTED)
                && !orderState.equals(OrderState.ORDER_CANCELED)) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(getFamilyMemberOrderInfo());
            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setOnClickListener(this::onAlertButtonClick);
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
                hideRunnable = this::hideAlert;
                handler.postDelayed(hideRunnable, 10000 /* 10 сек */);
            }
        }
    }

    public static void onOrderStatusText(SelectCrewActivity activity, String state) {
        activity.showOrderMessage(state);
    }

    private void sendAuctionRequest(AuctionRequestParam params) {
        auctionDisposable = AppController.getInstance().requestAuction(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> relayAuctionResult(this, params, result),
                        error -> onAuctionRequestError(error)
                );

        // The subscription is kept in auctionDisposable as well, so cancelAuctionRequest stops
        // this request.
        disposables.add(auctionDisposable);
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
                if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
                    crews.CrewTypesProvider.getInstance().setPendingReset(false);
                    crews.CrewTypesProvider.getInstance().resetSelection();
                }
                MainActivity.start(SelectCrewActivity.this);
                finish();
            }
        };
    }

    /**
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so a layout without a fixed height
     * always counts as below maxHeight. Passing true for force skips the crewsAnimating check; the
     * panel must still be UP.
     */
    private boolean isPanelCollapsible(boolean force) {
        int maxHeight = getBottomPadding();
        ViewGroup.LayoutParams lp = interceptLayout.getLayoutParams();
        return (force || !crewsAnimating) && panelState == SlidingPanel.PanelState.UP && lp.height < maxHeight;
    }

    private void showChatView2() {
        if (chatView != null) {
            chatView.setVisibility(View.VISIBLE);
            chatView.setAlpha(1);
        }
    }

    private static CompletableSource getCachedPayment(OrderForStateResponse state) {
        return AppController.getInstance().loadCachedPayment();
    }

    private void onAlertButtonClick(View view) {
        hideAlert();
    }

    /**
     * er is null when called from onRequestResult after a false result, so only real throwables
     * are reported. The main state is refreshed either way.
     */
    private void onAuctionRequestError(Throwable er) {
        showStatusMessage(R.string.auction_request_error);

        if (er != null) {
            ErrorLogger.getInstance().log(er);
        }

        updateMainState();
    }

    private void logStatusCrewAtPlace() {
        AnalyticsManager.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    private void showHoldConfirmDialog() {
        new DialogBuilder.Builder(SelectCrewActivity.this)
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.select_crew_status_view_hold_confirm_wait)
                .setPositiveButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button, this::confirmHoldPayment)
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
        if (auctionDisposable != null) {
            auctionDisposable.dispose();
            auctionDisposable = null;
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
                if (crews.CrewTypesProvider.getInstance().hasPendingReset()) {
                    crews.CrewTypesProvider.getInstance().setPendingReset(false);
                    crews.CrewTypesProvider.getInstance().resetSelection();
                }
            }
        };
    }


    /**
     * A null state or any state other than UP and DOWN gives false.
     */
    private boolean isPanelAnimating() {
        boolean isDown = panelState == SlidingPanel.PanelState.DOWN;
        boolean isUp = panelState == SlidingPanel.PanelState.UP;
        return panelState != null && (isDown || isUp);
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
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
            statusView.setAlpha(1f);
        }
        if (interceptLayout != null) {
            interceptLayout.setVisibility(View.GONE);
        }
        if (chatView != null) {
            chatView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        }
    }

    /**
     * Nothing runs when doneCallback is null. onDone is called once, before teardown.
     */
    private void onOrderFinished(StatusView.DoneCallback doneCallback, long orderId) {
        if (doneCallback != null) {
            doneCallback.onDone();
            stopStatePolling();

            CrewType crewType = crews.CrewTypesProvider.getInstance().getSelectedCrewType();
            // The reset is only flagged here; it is carried out later by the onCancel of either
            // funds callback.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isBusType())) {
                crews.CrewTypesProvider.getInstance().setPendingReset(true);
            }

            if (orderContentView != null) {
                orderContentView.resetContent();
                orderContentView.setVisibility(View.INVISIBLE);
                orderContentView.clearContent();
            }
            if (statusView != null) {
                statusView.setVisibility(View.INVISIBLE);
            }

            // This must run before cancelledOrderState is cleared below, because logOrderCancel
            // reads that field and logs nothing once it is null.
            logOrderCancel();

            // Only positive ids have a payment timer to clear. The key is the decimal string of
            // the id, for example 42 gives "42".
            if (orderId > 0) {
                PaymentManager.getInstance().resetPaymentTimer(String.valueOf(orderId));
            }
            PaymentManager.getInstance().setDeviceInfo(null);
            cancelledOrderState = null;
        }
    }

    private void applyOrderState(OrderState type) {
        previousOrderState = orderState;
        orderState = type;
    }

    private void logStatusOnTheWay() {
        AnalyticsManager.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }

    /**
     * The loader is shown even when the user is not the order owner; only the snackbar is
     * owner-only.
     */
    private void showHoldFailSnackbar() {
        showOrderProgress();
        if (isOrderOwner()) {
            // Indefinite length keeps the notice until its action is pressed.
            holdFailSnackbar = Snackbar.make(rootLayout, R.string.select_crew_status_view_payment_type_changed_msg, BaseTransientBottomBar.LENGTH_INDEFINITE);
            holdFailSnackbar.setAction(R.string.app_error_dialog_btn, this::dismissHoldFailSnackbar);
            View view = holdFailSnackbar.getView();
            TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
            // Raised to 7 lines so the longer payment message is not cut short.
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
            holdFailSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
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
        activity.onLoadError(er);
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
            callback.call();
        }
    }

    /**
     * The full measured height is used only for a "driver_refused" order whose container is
     * EXPANDED. With no created order in status mode, measureInterceptLayoutHeight is used instead. The crew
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
                    contentHeight += measureInterceptLayoutHeight();
                }
            } else {
                contentHeight += orderContentView.getContentHeight();
            }
        }
        if (statusView != null) {
            contentHeight += AnimationHelper.getViewHeight(statusView);
        }
        return contentHeight;
    }


    /**
     * Returning false leaves the touch unconsumed so the view still handles it. onContentTouch and
     * onMenuTouch behave the same way.
     */
    private boolean onBlackBackgroundTouch(View view, MotionEvent motionEvent) {
        touchAnimator.handleTouch(mainMenuView, slideView.getBlackBackground(), motionEvent);
        return false;
    }

    /**
     * Alpha is restored along with visibility for the same reason as in hideOrderViews.
     */
    private void showMainViews() {
        if (slideView != null) {
            slideView.setVisibility(View.VISIBLE);
            slideView.setAlpha(1f);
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
        ErrorLogger.getInstance().log(er);
        if (er instanceof CancelOrderException) {
            onOrderCancelled();
        } else if (callback != null) {
            callback.onError(er);
        }
    }


    // Попеременно меняет цвета счётчика сообщений
    private Long toggleMsgCountColor(Long v) {
        if (msgCountHighlighted) {
            int color = ContextCompat.getColor(this, R.color.accent);
            statusView.getMsgCount().setTextColor(color);
            statusView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int color = ContextCompat.getColor(this, R.color.white);
            statusView.getMsgCount().setTextColor(color);
            statusView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        msgCountHighlighted = !msgCountHighlighted;
        return v;
    }

    /**
     * On failure updateMainState runs twice: once inside onAuctionRequestError and once here.
     */
    private void onRequestResult(boolean isSuccess) {
        if (!isSuccess) {
            onAuctionRequestError(null);
        }
        updateMainState();
    }

    private void logDriverCall() {
        AnalyticsManager.getInstance().logEvent("on_driver_call", new Bundle());
    }


    /**
     * Only the order owner with a created order that has a state sees these notices.
     * paymentOptions is dereferenced without a check, so it must be set here. A failed hold is
     * checked first. Waiting-for-confirm is not gated by awaitingDialogShown. Each notice is shown
     * at most once, guarded by holdFailShown, crewsLoaded and the AppController flag.
     */
    private void handleAutoPaymentHoldState() {
        if (isOrderOwner()) {
            AppController controller = AppController.getInstance();
            CreatedOrder createdOrder = controller.getCreatedOrder();
            if (createdOrder != null && createdOrder.getState() != null) {
                PaymentManager paymentManager = PaymentManager.getInstance();
                PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
                // While awaitingDialogShown is set, a failed hold falls through to the later
                // branches instead of showing the snackbar.
                if (!awaitingDialogShown && paymentOptions.autoPaymentStateIsFailed()) {
                    if (!holdFailShown && !createdOrder.isStateCancelled() && !createdOrder.isOrderEnds()) {
                        holdFailShown = true;
                        showHoldFailSnackbar();
                    }
                } else if (paymentOptions.autoPaymentStateIsWaitingConfirm()) {
                    if (!holdConfirmShown && !createdOrder.isStateCancelled() && !createdOrder.isOrderEnds()) {
                        holdConfirmShown = true;
                        showHoldConfirmDialog();
                    }
                } else if (!awaitingDialogShown && paymentOptions.autoPaymentStateIsSuccess() && !createdOrder.isStateCancelled()) {
                    if (!controller.isHoldSuccessShown()) {
                        controller.markHoldSuccessShown();
                        showHoldSuccessSnackbar();
                    }
                }
            }
        }
    }

    private void showReferralWarning() {
        if (PromotionManager.getInstance().isCodeFromLink()) {
            showMessageDialog(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    public static void onCreateOrderError(SelectCrewActivity activity, Throwable er) {
        activity.onOrderCreationError(er);
    }

    public static void onCrewsLoaded(SelectCrewActivity activity, List models) {
        activity.onCrewsListLoaded(models);
    }

    public static void onEventsLoaded(SelectCrewActivity activity, List models) {
        activity.onEventsUpdated(models);
    }

    public static void onPreliminaryInfoLoaded(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

    /**
     * A transaction is prepared only when SberPay is used and no GPay transaction exists.
     */
    private Completable createPaymentResult() {
        PaymentManager manager = PaymentManager.getInstance();
        GpayTransaction transaction = null;
        PaymentOptions paymentOptions = manager.getPaymentOptions();
        if (paymentOptions != null) {
            transaction = paymentOptions.getGPayTransaction();
        }
        if (manager.isSberPayUsed() && transaction == null) {
            return manager.loadSberPayTransaction().ignoreElement();
        }
        return Completable.complete();
    }

    private int getBottomPadding() {
        return measureInterceptLayoutHeight();
    }

    private boolean onContentTouch(View view, MotionEvent motionEvent) {
        touchAnimator.handleTouch(mainMenuView, slideView.getBlackBackground(), motionEvent);
        return false;
    }

    private void showStatusView() {
        if (slideView != null) {
            slideView.setVisibility(View.VISIBLE);
            slideView.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.prepareStatusMode();
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.showStatus();
            orderContentView.refreshStatus();
        }
    }


    private void onStatusError(Throwable er) {
        showUnableToCancelDialog();
        ErrorLogger.getInstance().log(er);
    }

    private static void ignoreLong(Long v) {
    }

    private void logStatusMovingToSource() {
        AnalyticsManager.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    private void showHoldSuccessSnackbar() {
        showOrderProgress();
        if (isOrderOwner()) {
            // Unlike the fail notice, this one dismisses itself and skips refreshLayout.
            snackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, BaseTransientBottomBar.LENGTH_LONG);
            snackbar.setAction(R.string.app_error_dialog_btn, this::dismissSnackbar);
            View view = snackbar.getView();
            TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(7);
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            textView.setTextColor(ContextCompat.getColor(this, R.color.white));
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            // Same constraint as the hold-fail snackbar: the snackbar view's parent must give
            // FrameLayout.LayoutParams, or this cast throws.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.gravity = Gravity.TOP;
            view.setLayoutParams(lp);
            snackbar.show();
        }
    }

    public static SingleSource requestWithDeviceInfo(SelectCrewActivity activity, DeviceInfo info) {
        return activity.requestPaymentForDevice(info);
    }

    public static void onNotifyError(StatusView.ErrorCallback callback, Throwable er) {
        notifyError(callback, er);
    }

    public static SingleSource toPaymentStatusRequest(SelectCrewActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return activity.requestPaymentStatus(manager, response);
    }

    public static void onCardPayment(SelectCrewActivity activity, CardPayment payment) {
        activity.handleCardPayment(payment);
    }

    private void clearOrderPayments() {
        CreatedOrder createdOrder = AppController.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            PaymentManager.getInstance().clearOrderFlags(createdOrder.getOrderId());
            PaymentManager.getInstance().clearOrderPayment(createdOrder.getOrderId());
            PaymentManager.getInstance().clearOrderCard(createdOrder);
        }
    }

    private boolean onMenuTouch(View view, MotionEvent motionEvent) {
        touchAnimator.handleTouch(mainMenuView, slideView.getBlackBackground(), motionEvent);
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
        statusView.show();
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
            AnalyticsManager.getInstance().logEvent("on_order_cancel", params);
            AnalyticsManager.getInstance().flush();
        }
    }

    /**
     * Any price above zero asks for confirmation; zero or less goes to the cancel screen if
     * enabled, otherwise to the order panel.
     */
    private void updatePanelForPrice(double price) {
        if (price > 0) {
            showPenaltyDialog(computeCancelState());
        } else {
            if (ee.OrderSettings.getInstance().isCancelScreenEnabled()) {
                showCancelState(computeCancelState());
            } else {
                showOrderPanel(computeCancelState());
            }
        }
    }

    public static boolean isPreliminaryResult(SelectCrewActivity activity, OrderPreliminaryInfo info) {
        return activity.isPreliminaryAllowed(info);
    }

    public static void onHoldResultReceived(SelectCrewActivity activity, boolean success) {
        activity.onHoldResult(success);
    }

    private void toggleTrackingService() {
        if (LocationProvider.getInstance().isTrackingEnabled()) {
            LocationProvider.getInstance().setTrackingEnabled(false);
        } else {
            LocationProvider.getInstance().setTrackingEnabled(true);
        }
    }

    /**
     * When no preliminary data is needed, an empty OrderPreliminaryInfo is supplied so callers
     * handle one result type.
     */
    private Single getPreliminaryInfoSingle() {
        if (AppController.getInstance().isCostCalculationNeeded()) {
            return AppController.getInstance().loadPreliminaryInfo();
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    /**
     * Content is reset only when no created order exists.
     */
    private void resetOrderContentIfNotCreated() {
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
        statusView.hide();
        handleOrderRestoration();
    }

    // Ошибки обрабатываются через shouldRetryOnError, ожидание ограничено 3 секундами
    private Publisher subscribeWithTimeout(Flowable orderState) {
        return orderState.filter(error -> checkRetryableError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Only a successful create or an unavailable crew reaches the state change at the end. Every
     * other outcome shows its dialog or error and returns early, so the order state is left
     * unchanged.
     */
    private void handleCreateOrderResponse(OrderForCreatingResponse response) {
        cancelOrderTimeout();
        orderContentView.stopAnimations();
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
                hideProgress();
                footerButton.setEnabled(true);
                showFundsFillingDialog(false, canRefillBalanceByCard(), false, createFundsFillingListener());
                return;
            }
            // The balance, data, route and attribute checks run only when the crew is available
            // and its id was found. A missing crew goes straight to the unavailable state.
            if (!response.isCrewUnavailable() && !response.isCrewWithIdNotFound()) {
                if (response.isNegativeBalance()) {
                    showFundsFillingDialog(true, canRefillBalanceByCard(), false, createFundsFillingListener());
                    return;
                }
                if (response.isAttemptToCreateWithInsufficientData()) {
                    showCreateOrderDataError();
                    return;
                }
                if (response.isRouteSuggest()) {
                    showRouteSuggestion(response);
                    return;
                }
                if (response.isIncorrectAttrValue()) {
                    AppController.getInstance().saveIncorrectAttrResponse(response);
                    OrderAlertInfo orderEdit = AppController.getInstance().getPendingOrderEdit();
                    // Retry is offered only when a pending edit exists and allows it. The captured
                    // edit is the one passed to the retry.
                    showIncorrectAttrDialog(response.getIncorrectAttrMessage(), orderEdit != null && orderEdit.isRetryAllowed(), false,
                            new AttributeDialog.Callback() {
                                @Override
                                public void onCancel() {
                                    // Cancelling drops the edited order and the order, and stops a
                                    // running alarm. It then returns to the main screen and closes
                                    // this one.
                                    AppController.getInstance().setEditedOrder(null);
                                    SelectCrewActivity.this.clearOrder();
                                    if (OrderStorage.getInstance().isActive()) {
                                        OrderStorage.getInstance().setActive(false);
                                        OrderStorage.getInstance().clear();
                                    }
                                    MainActivity.start(SelectCrewActivity.this);
                                    SelectCrewActivity.this.finish();
                                }

                                @Override
                                public void onEdit() {
                                    // The retry-pending flag is cleared before the corrected order
                                    // is sent.
                                    AppController.getInstance().setRetryPending(false);
                                    SelectCrewActivity.this.retryWithCorrectedOrder(orderEdit);
                                }

                                @Override
                                public void onOptionSelected(int position) {
                                    onEdit();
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
            orderContentView.setOrderState(OrderContentState.SELECTING_AVAILABLE_CREW);
            state = OrderState.CREW_UNAVAILABLE;
        }
        applyOrderState(state);
        refreshOrderViews();
        animateToStatus(createAnimationParams(null), null);
    }

    private void logOrderEditOpen() {
        AnalyticsManager.getInstance().logEvent("on_order_edit_open", new Bundle());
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
                SelectCrewActivity.this.sendOrderRequest();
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
            PaymentManager.getInstance().clearOrderData(String.valueOf(order.getOrderId()));
            PaymentManager.getInstance().setPendingCardId(null);
        }
    }

    private AnimationListenerUtils.Callback createAnimationCallback(Runnable runnable) {
        return () -> runAfterAnimations(runnable);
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
                    overlayView.performClick();
                }
            } else {
                DisplayableView.DisplayState displayState = auctionView.getDisplayState();
                DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
                if (displayState.equals(visible)) {
                    closeAuction(false);
                } else if (cancelOrderView.getDisplayState().equals(visible)) {
                    closeCancelOrderView(false);
                } else if (orderContentView.isSheetExpanded() && orderContentView.hasEditedAddresses()) {
                    animateToDefaultState(createAnimationParams(null), null);
                } else if (orderContentView.isInEditMode()) {
                    doneButtonClicked = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.exitEditMode();
                } else if (orderContentView.isSheetExpanded()) {
                    animateToExpandedState(createAnimationParams(null), null);
                } else {
                    animateToCollapsed(createAnimationParams(null), () -> showMainState());
                }
            }
        }
        return false;
    }

    private static SingleSource requestGpayPayment(String paymentId, GpayTransaction transaction) {
        return PaymentManager.getInstance().loadPaymentAsync(paymentId).first(new CardPayment());
    }

    private void onLoadError(Throwable throwable) {
        showCommonError();
        ErrorLogger.getInstance().log(throwable);
    }

    private void onEventsUpdated(List events) {
        refreshMarkers();
    }

    private void retryWithCorrectedOrder(OrderAlertInfo orderEdit) {
        // Without an edit or its order nothing is sent, and the bottom view is restored instead.
        if (orderEdit == null || orderEdit.getOrder() == null) {
            bottomCrewView.restoreState();
        } else {
            // The order is marked changed and the content reset before the new create request.
            OrderEditState.getInstance().setOrderChanged(true);
            AppController.getInstance().setEditedOrder(orderEdit.getOrder());
            orderContentView.resetState();
            sendOrderRequest();
        }
    }

    private void logPenaltyDialogShow() {
        AnalyticsManager.getInstance().logEvent("on_penalty_dialog_show", new Bundle());
    }

    private void showOrderInQueueAlert() {
        // The queue alert is shown at most once per screen and once per app flag. Unlike the
        // penalty alert it is never hidden on a timer.
        if (!alertsBlocked && !queueAlertShown && !AppController.getInstance().isQueueAlertShown()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.order_in_queue_snackbar_msg);
            alertButton.setText(R.string.app_error_dialog_btn);
            alertButton.setOnClickListener(view -> onAlertButtonClick(view));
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
            PaymentManager.getInstance().stopPaymentPolling(order);
            PaymentManager.getInstance().clearOrderPayment(order.getOrderId());
        }
    }

    private AnimationListenerUtils.Callback createContentAnimationCallback(Runnable runnable) {
        return () -> runAfterAnimations(runnable);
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
                    mapScaleGestureFresh = true;
                    animationHelper.scaleMapEvent(createAnimationParams(event), this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // mapDragStarted is set by the first move of a gesture, so beginDrag runs once
                    // per gesture. Up or cancel clears it again.
                    if (!mapDragStarted) {
                        mapDragStarted = true;
                        beginDrag(orderContentView);
                    }
                    if (mapScaleGestureFresh && (isPanelCollapsible(true) || shouldCollapseContainer(true))) {
                        animationHelper.scaleMapEvent(createAnimationParams(event), this);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mapScaleGestureFresh = true;
                    mapDragStarted = false;
                    animationHelper.resetFor(interceptLayout);
                    animationHelper.scaleMapEvent(createAnimationParams(event), this);
                    break;
            }
            // Every event, including down and up, is also passed to the panel so it sees the full
            // gesture.
            slidingPanel.dispatchTouch(event);
        }
        return true;
    }

    private SingleSource onDeviceInfoLoaded(DeviceInfo info) {
        return requestPaymentForDevice(info);
    }

    private void onAwaitingArrival() {
        applyOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        animateToStatus(createAnimationParams(null), null);
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void toggleAuctionPanel() {
        // If the content is not collapsed and the panel is closed, the content collapses first and
        // the auction opens after. If the panel is open, the list is hidden and the content
        // maximized.
        if (orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !slideView.isOpened()) {
            animateToCollapsed(createAnimationParams(null), () -> showAuctionPanel());
        } else if (slideView != null && slideView.isOpened()
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            statusView.hideList();
            maximizeAuctionList();
        }
    }

    private void logScreenView() {
        AnalyticsManager.getInstance().logScreen(this, Screens.SELECT_CREW, getClass(), new Bundle());
    }

    private void showUpdateOrderError() {
        new DialogBuilder.Builder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.update_order_error_message)
            .setPositiveButton(R.string.app_ok, null)
            .setCancelable(false)
            .show(DialogBuilder.Builder.defaultStyle());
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
                    dispatchToVisibleChild(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (canDragPanel()) {
                        if (isSwipeDetected()) {
                            // While the panel can collapse or drag on its own, moves only keep
                            // tracking direction until it is locked, and the surface is not moved.
                            if (isPanelCollapsible(false) || shouldCollapseContainer(false)) {
                                if (!directionLocked) {
                                    trackSwipeDirection(event);
                                }
                                break;
                            }
                            // the panel follows the finger only in the allowed swipe direction
                            if ((panelState != SlidingPanel.PanelState.UP || !upSwipeAllowed)
                                    && (panelState != SlidingPanel.PanelState.DOWN || !downSwipeAllowed)) {
                                break;
                            }
                            // Once a move in an allowed direction passes, the direction stays
                            // locked for the rest of the gesture.
                            directionLocked = true;
                        }
                        dispatchToVisibleChild(event);
                        dragForwarded = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    trackSwipeDirection(event);
                    // The release reaches the surface only when moves were forwarded or the
                    // gesture was a click, so the surface never gets an up without its moves.
                    if (dragForwarded || isTapWithinSlop(event.getRawX(), event.getRawY())) {
                        dispatchToVisibleChild(event);
                    }
                    // All gesture state is reset here, so the next down starts with no direction
                    // and no position.
                    panelState = SlidingPanel.PanelState.NOT_DETECTED;
                    dragForwarded = false;
                    downY = -1.0F;
                    downX = -1.0F;
                    directionLocked = false;
                    break;
            }
            slidingPanel.dispatchTouch(event);
        } else if (event != null) {
            dispatchToVisibleChild(event);
        }
        return false;
    }

    private void checkDebt(OrderPreliminaryInfo info) throws OrderExceptions.DebtException {
        // Only a positive debt blocks. A debt of exactly 0 passes.
        if (getDebtAmount() > 0.0) {
            throw new OrderExceptions.DebtException();
        }
    }

    private void resetOrderScreen() {
        stopStatePolling();
        clearOrderViews();
        completeOrderFlow();
    }

    /**
     * A numeric message is the server error code, and code 104 is the only code treated as not
     * recoverable. Without such a message, everything except a connection error counts as
     * recoverable.
     */
    private boolean isRecoverableError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message != null && !throwable.getMessage().isEmpty()) {
            try {
                // the message carries the server error code
                return Integer.parseInt(throwable.getMessage()) != 104;
            } catch (NumberFormatException formatException) {
                // an ordinary text message: the kind of error decides below
            }
        }
        return !isConnectionError(throwable);
    }

    private void showRoadEventDialog(Selection info) {
        // An id of -1 means the marker has no event.
        if (info == null || info.getId() == -1L) return;

        List<RoadEvent> events = RoadEventsStore.getInstance().getEvents();
        if (events.isEmpty()) return;

        // Null entries are skipped. Each event whose id matches gets its own dialog.
        for (RoadEvent roadEvent : events) {
            if (roadEvent != null && roadEvent.getId() == info.getId()) {
                RoadEventDialog roadEventDialog = new RoadEventDialog();
                roadEventDialog.setRoadEvent(roadEvent);
                roadEventDialog.showDialog(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }
    }

    private void logCrewSelectOnMap() {
        AnalyticsManager.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    private void showPenaltyDialog(OrderState state) {
        double penalty = PenaltyInfo.getInstance().getAmount();
        new DialogBuilder.Builder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(MessageFormatter.penaltyMessage(penalty))
            .setPositiveButton(R.string.app_no, this::onPenaltyDeclined)
            .setNegativeButton(R.string.app_yes, () -> handleCancelState(state))
            .setCancelable(false)
            .show(DialogBuilder.Builder.defaultStyle());
        logPenaltyDialogShow();
    }

    private Disposable chatCounterDisposable;

    private boolean shouldShowAccelerationHint() {
        return !accelerationHintShown && orderState == OrderState.NEW && auctionView != null
                && auctionView.getLastAccelerationValue() > 0.0;
    }

    private AccelerationHintDialog.Params createAccelerationHintParams() {
        return new AccelerationHintDialog.Params(auctionView.getLastAccelerationValue());
    }

    private void prepareOrderHint() {
        autoSearchShown = true;
        showOrderPromptDialog();
    }

    private void showWaitingHold() {
        showOrderMessage(getString(R.string.select_crew_status_view_hold_confirm_wait));
        if (statusView != null) {
            statusView.setProgressVisible(true);
        }
    }

    private void showAutoSearchForExistingOrder() {
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderContentState.ORDER_AUTO_SEARCH);
            orderContentView.startSearchAnimation();
            orderContentView.refreshContent();
        }
        if (statusView != null) {
            statusView.showSearching();
        }
    }

    private void showNewOrder() {
        if (orderContentView != null) {
            if (isOrderCreated()) {
                orderContentView.showStatus();
            } else {
                orderContentView.showSelection();
            }
            orderContentView.refreshContent();
        }
        if (statusView != null) {
            statusView.showIdleState(isOrderCreated());
        }
    }

    private void showCrewAvailable() {
        // The chosen crew is free: the order goes out to it first.
        if (!isOrderCreated()) {
            sendOrderRequest();
            return;
        }
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
        }
        if (statusView != null) {
            statusView.showSearching();
        }
        subscribeToOrderUpdates();
    }

    private void showCrewArrived() {
        if (statusView != null) {
            statusView.setArrivalState(true);
            statusView.showArrivingState();
        }
        if (orderContentView != null) {
            orderContentView.showArrivalState();
        }
        logStatusCrewAtPlace();
    }

    private void showOrderCalculated() {
        if (statusView != null) {
            statusView.showDrivingState(hasCrewInfo(), true);
        }
        if (orderContentView != null) {
            orderContentView.refreshContent();
        }
    }

    private void showPayTypeDefined() {
        showOrderCalculated();
        loadCardPayment();
    }

    private void showRestoredOrder() {
        if (statusView != null) {
            statusView.showRestoringState();
        }
        restoringOrder = true;
    }

    public static void forwardBidUpdated(SelectCrewActivity activity, CreatedOrder order) {
        activity.updateOrderState(order);
        activity.onPriceChanged(activity.mainMenuView.getValue());
    }

    public static void forwardBidError(SelectCrewActivity activity, Throwable error) {
        activity.onPriceChangeError(error);
    }

    private void closeCancelOrderView(boolean animated) {
        if (cancelOrderView == null || cancelOrderView.getDisplayState() != DisplayableView.DisplayState.VISIBLE) {
            return;
        }
        cancelOrderView.dismiss();
        hideOverlayView();
        if (animated) {
            animateToCollapsed(createAnimationParams(null), null);
        }
    }

    private void startChatCounterAnimation() {
        if (chatCounterDisposable == null || chatCounterDisposable.isDisposed()) {
            chatCounterDisposable = Flowable.interval(0L, 500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .map(it -> dispatchMsgCountToggle(this, it))
                    .subscribe(v -> ignoreLong(v), ErrorLogger.getInstance()::log);
            disposables.add(chatCounterDisposable);
        }
    }

    private void stopChatCounterAnimation() {
        if (chatCounterDisposable != null) {
            chatCounterDisposable.dispose();
            chatCounterDisposable = null;
        }
    }

    private void onChatError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private void updateFooter() {
        if (footerButton != null) {
            footerButton.setVisibility(orderContentView != null && orderContentView.getAnimatingState() == ContainerState.SELECTION
                    ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePriceViews() {
        if (orderContentView != null) {
            orderContentView.showCost();
        }
    }

    private void onCrewDeclined() {
        AppController.getInstance().clearSelectedCrew();
        switchOrderState(OrderState.CREW_UNAVAILABLE);
        loadCrews();
    }

    private void onPaymentDataRefreshed() {
        if (orderContentView != null) {
            orderContentView.reloadPaymentInfo();
        }
    }

    private boolean isRouteShown() {
        return AppController.getInstance().hasDestination();
    }

    private boolean isAutoSearchBlocked() {
        AppController controller = AppController.getInstance();
        return controller.isAutoSearchRunning() || controller.isAutoSearchPending() || controller.hasActiveAuction();
    }

    private void showPrice(Double price) {
        if (price != null && footerButton != null) {
            footerButton.setText(PaymentManager.getInstance().formatPrice(price));
        }
    }

    private void stopRefresh() {
        if (statusView != null) {
            statusView.hideProgress();
        }
    }

    private void onCreateOrderErrorDismissed() {
        creatingOrder = false;
        hideProgress();
        footerButton.setEnabled(true);
    }

    private CrewInfo getAssignedCrew() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order != null ? order.getAssignedCrew() : null;
    }

    private void onMainMenuClosed() {
        slideView.getBlackBackground().setAlpha(0.0F);
        refreshLayout();
    }

    private void onFundsFilled() {
        recreateOrder();
    }

    private void updateMainState() {
        if (slideView != null) {
            slideView.updateContent();
        }
        refreshOrderViews();
    }

    private void confirmHoldPayment() {
        refreshPaymentData();
    }

    private int measureInterceptLayoutHeight() {
        return interceptLayout != null ? interceptLayout.getHeight() : 0;
    }

    private void handleCardPayment(CardPayment payment) {
        if (payment != null && payment.isWaitingConfirmation()) {
            showHoldConfirmDialog();
        } else {
            refreshOrderStatus();
        }
    }

    private void handleOrderRestoration() {
        if (restoringOrder) {
            restoringOrder = false;
            onRestoreOrderPanel();
        }
    }

    private void showOrderPanel(OrderState state) {
        cancelOrderView.setCancelState(state);
        showInContainer(R.id.select_crew_activity_bottom_container, cancelOrderView);
        showCancelOrderView();
    }

    private boolean isPreliminaryAllowed(OrderPreliminaryInfo info) {
        return info != null && getDebtAmount() <= 0.0;
    }

    private void onHoldResult(boolean success) {
        if (success) {
            showHoldSuccessSnackbar();
        } else {
            showHoldFailSnackbar();
        }
    }

    private double getOrderCost() {
        OrderPreliminaryInfo info = AppController.getInstance().getPreliminaryInfo();
        return info != null ? info.getCost() : orderCost;
    }

    private void onOrderCostDeclined() {
        AppController.getInstance().setCostChangeAccepted(false);
        hideProgress();
        footerButton.setEnabled(true);
    }

    private void animateToDefaultState(AnimationParams params, AnimationListenerUtils.Callback callback) {
        orderContentView.restoreOrder();
        orderContentView.exitEditMode();
        panelAnimator.animateCollapse(params, () -> onExpandedStateLeft(callback));
    }

    private void animateToExpandedState(AnimationParams params, AnimationListenerUtils.Callback callback) {
        orderContentView.collapse();
        panelAnimator.animateCollapse(params, () -> onExpandedStateLeft(callback));
    }

    private void onExpandedStateLeft(AnimationListenerUtils.Callback callback) {
        orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        updateContainerLayout();
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    private boolean isTouchEnabled() {
        return !isBlocked;
    }

    private void beginDrag(OrderContentView view) {
        if (view != null && view.isSheetExpanded()) {
            view.collapse();
        }
        setMainContainerDraggingState(true);
    }

    private void showAuctionPanel() {
        replaceContainerView(interceptLayout, slideView);
        slideView.setVisibility(View.VISIBLE);
        slideView.updateContent();
    }

    private void trackSwipeDirection(MotionEvent event) {
        if (event == null || downY == -1.0F) {
            return;
        }
        float deltaY = event.getRawY() - downY;
        if (Math.abs(deltaY) >= 30.0F) {
            panelState = deltaY < 0 ? SlidingPanel.PanelState.UP : SlidingPanel.PanelState.DOWN;
        }
    }

    private boolean canDragPanel() {
        return orderContentView != null && !orderContentView.isLocked() && !isPanelAnimating();
    }

    private void onPenaltyDeclined() {
        closeCancelOrderView(false);
    }

    /** An order error, handled as the order's errors are; true, as nothing is left for the caller. */
    private boolean handleError(Throwable error) {
        handleOrderError(error);
        return true;
    }

    /** The service suggests another route for the order: the client takes it to the main screen or stays. */
    private void showRouteSuggestion(OrderForCreatingResponse response) {
        new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(response.data.message)
                .setPositiveButton(R.string.app_ok, () -> onOrderRouteReceived(response))
                .setNegativeButton(R.string.content_close, null)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /** The app keeps no debt of the client's: the service refuses an order for a negative balance itself. */
    private double getDebtAmount() {
        return 0.0;
    }

    /** Runs the action when the dialog goes away without its cost being accepted (back and outside taps can't close it). */
    private void bindDismissCallback(DialogFragment dialog, Runnable action) {
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
                if (fragment == dialog) {
                    manager.unregisterFragmentLifecycleCallbacks(this);
                    if (!AppController.getInstance().isCostChangeAccepted()) action.run();
                }
            }
        }, false);
    }

    private void releaseResources() {
        dismissBuilderDialog();
        if (!auxDisposables.isDisposed()) {
            auxDisposables.dispose();
        }
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (crewLimitSnackbar != null) {
            crewLimitSnackbar.dismiss();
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
            slideView.markCrewRequested(param.crewId);
        }
        onRequestResult(result);
    }

    private static SingleSource reloadPreliminaryInfo(OrderPreliminaryInfo info) {
        return AppController.getInstance().calculatePreliminaryCost().subscribeOn(Schedulers.io());
    }

    private void onFinishOrderError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        // The error is always logged. The snackbar appears only while the activity is visible.
        if (isActive()) {
            showSnackbar(rootLayout, R.string.finish_order_error_msg, false);
        }
    }

    private Publisher pollOrderState(AppController appController, Long tick) {
        return appController.getOrderStateUpdates().onErrorResumeNext((Throwable error) -> onStateRequestError(error)).subscribeOn(Schedulers.io());
    }

    private void logSelectCrewScreenOpen() {
        AnalyticsManager.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void showPenaltyAlert() {
        // The penalty alert is shown at most once per screen and once per app flag, and never for
        // a closed order.
        if (AppController.getInstance().hasPenalty() && !isOrderClosed() && !alertsBlocked && !penaltyAlertShown && !AppController.getInstance().isPenaltyAlertShown()) {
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
                hideRunnable = () -> hideAlert();
                handler.postDelayed(hideRunnable, 10000L);
            }
        }
    }

    private void requestAuctionCrew(AuctionRequestParam param) {
        auctionDisposable = AppController.getInstance().sendAuctionRequest(param).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> relayAuctionResult(this, param, result), error -> onAuctionRequestError(error));
        disposables.add(auctionDisposable);
    }

    private void animateToCollapsed(AnimationParams animationParams, AnimationListenerUtils.Callback callback) {
        Queue initialAnimation;
        // With skipExpandAnimation set, the expand queue is empty and only the collapse animations
        // run.
        if (skipExpandAnimation) {
            initialAnimation = animatorController.createEmptyAnimation();
        } else {
            initialAnimation = animatorController.createOverlayAnimation(animationParams, false, () -> hideOverlayView());
        }
        Queue mainAnimation = animatorController.createAnimation(animationParams, ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> onCollapseStart(), () -> finishAnimations());
        animationRunner.play(mainAnimation, initialAnimation, callback);
    }

    private void hideAlert() {
        if (alertShown || penaltyAlertShown || queueAlertShown) {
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
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    private static boolean checkConnectionError(SelectCrewActivity activity, Throwable throwable) {
        return activity.isConnectionError(throwable);
    }

    private void refreshOrderContent() {
        orderContentView.refreshContent();
    }

    /**
     * order must be non-null, because its order count is read on every call.
     */
    private void onOrderUpdated(AppController appController, CreatedOrder order) {
        if (statusView != null) {
            statusView.setWaitForUpdateComplete(false);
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
            updateOrderState(createdOrder);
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
            orderContentView.refreshContent();
            // The content is unlocked only after fresh data has been applied.
            if (orderContentView.isLocked()) {
                orderContentView.setLocked(false);
            }
        }
        if (slideView != null && slideView.isOpened()) {
            slideView.updateContent();
        } else if (slideView != null && order.getOffers() != null && !order.getOffers().isEmpty() && !slideView.isShown()) {
            toggleAuctionPanel();
        }
        updateOrdersCounter(order.getOrdersCount());
        updateChatBadge(false);
        PaymentManager.getInstance().getPaymentOptions().updateFromNewState(order.getCost(), order.getAutoPayment(), order.getCustomer());
        updatePriceViews();
        handleAutoPaymentHoldState();
    }

    private void logShareTrip() {
        AnalyticsManager.getInstance().logEvent("on_share_trip", new Bundle());
    }

    /**
     * The listener and init() must run before the view is attached. Only the three handled modes
     * reach refresh(); any other mode returns early with the view attached but not refreshed.
     */
    private void initOrderContentView() {
        this.orderContentView.setListener(this);
        this.orderContentView.init();
        observeScreenHeight();
        addToContainer(interceptLayout, this.orderContentView);
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            setupRestoredOrderMap();
            this.orderContentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
        } else if (!orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
                return;
            }
            setupNewOrderMap();
            this.orderContentView.setOrderState(OrderContentState.SELECTING_AVAILABLE_CREW);
            // If the panel is already expanded, the overlay is shown fully opaque at once, since
            // no expand animation will fade it in.
            if (this.orderContentView.getAnimatingState().equals(ContainerState.EXPANDED)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setAlpha(1.0F);
            }
            logSelectCrewScreenOpen();
        } else {
            setupNewOrderMap();
            this.orderContentView.setOrderState(OrderContentState.ORDER_AUTO_SEARCH);
        }
        this.orderContentView.refreshContent();
    }

    private void initDisplayableView() {
        (auctionView = new DisplayableView(this)).setAccelerationCompletedListener(this);
    }

    /**
     * Null-safe variant; hideBackgroundOverlay assumes the overlay exists.
     */
    private void hideBackgroundOverlayIfExists() {
        View view = overlayView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void hideBackgroundOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * The black background starts fully transparent here; onMainMenuShown raises it to 1 once the
     * menu is in place.
     */
    private void showMainMenu() {
        slideView.getBlackBackground().setAlpha(0.0F);
        slideView.getBlackBackground().setVisibility(View.VISIBLE);
        addToContainer(interceptLayout, mainMenuView);
        statusView.hideSearch();
        footerButton.setVisibility(View.VISIBLE);
        // Interception is turned off on the container while the menu is shown.
        interceptLayout.setInterceptable(false);
    }

    private static void ignoreTimeZone(TaxophoneTimeZone zone) {}

    /**
     * Drops only the selection, created order and preliminary info. Addresses, attributes and
     * tariff stay for a new attempt, and no cancel request is sent.
     */
    private void resetOrderState() {
        stopStatePolling();
        if (chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            closeChat();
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
        Flowable crewsFlowable;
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
            crewsDisposable = crewsFlowable.retryWhen(attempts -> retryWithDelay((Flowable) attempts))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> onCrewsLoaded(this, (List) crews), error -> logError((Throwable) error));
            disposables.add(crewsDisposable);
        }
    }

    private void initOrdersButton() {
        ordersButton.findViewById(R.id.orders_clickable).setOnClickListener(clicked -> onOrdersClicked(clicked));
        showOrdersCount(0, ordersCounterView);
        updateOrdersCounter(0);
        TextView view = findViewById(R.id.orders_title);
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
        closeMainMenu();
        retryOrderUpdate();
    }

    /**
     * The original error is logged in every case, including code 104. A non-numeric message logs
     * the parse exception as well.
     */
    private void handleOrderError(Throwable error) {
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            try {
                // the message of this error may hold a numeric server code
                if (Integer.parseInt(error.getMessage()) == 104) {
                    // Code 104 drops the order, hides progress and returns to the main screen.
                    resetOrderState();
                    hideProgress();
                    returnToMainScreen();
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
        stopStatePolling();
        AppController.getInstance().stopUpdates();
        AlertsManager.getInstance().clear();
        AppController.getInstance().clearAddresses();
        AppController.getInstance().clearAttributes();
        AppController.getInstance().clearComment();
        AppController.getInstance().clearTariff();
        AppController.getInstance().clearDepartureTime();
        clearOrderViews();
        cancelCurrentOrder();
        requestOrderCancel(() -> onOrderCancelled(), error -> handleCancelError(error));
    }

    /**
     * Handler and runnable are cleared together, and only when both are set; a handler with no
     * runnable is kept.
     */
    private void cancelPendingRunnable() {
        Handler handler = this.handler;
        if (handler != null) {
            Runnable pendingRunnable = this.hideRunnable;
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                this.handler = null;
                this.hideRunnable = null;
            }
        }
    }

    /**
     * A new update chain is built only when none exists or the existing one reports i() as true.
     * Repeated calls while one is active do nothing.
     */
    final void subscribeToOrderUpdates() {
        Disposable current = orderDisposable;
        if (current != null && !current.isDisposed()) {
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
        orderDisposable = Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .flatMap(tick -> pollOrderState(controller, tick)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(order -> onOrderUpdated(controller, (CreatedOrder) order))
                .flatMap(order -> controller.loadPreliminaryInfo(new UpdatedOrder((CreatedOrder) order)).toFlowable()).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .filter(info -> isPreliminaryResult(this, (OrderPreliminaryInfo) info))
                .flatMapSingle(info -> timeZoneProvider.loadTimeZone())
                .subscribe(zone -> ignoreTimeZone((TaxophoneTimeZone) zone),
                error -> forwardUpdateError(this, (Throwable) error));
        disposables.add(orderDisposable);
    }

    /**
     * The crew list becomes the bottom view only when choosing a crew; restoring and auto-search
     * modes get the status view in initStatusView.
     */
    private void initCrewListenerHost() {
        bottomCrewView.setListener(this);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            replaceContainerView(R.id.select_crew_activity_bottom_container, bottomCrewView);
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
                SelectCrewActivity.this.animatorController.attachTo(SelectCrewActivity.this.rootLayout);
            }
        });
        animatorController = new ComplexAnimatorController();
        animationRunner = new AnimationRunner();
        panelAnimator = new PanelAnimator();
        panelSlider = new PanelSlider();
    }

    /**
     * Ignored while chat is visible. Otherwise the order is released before switching screens and
     * this activity finishes.
     */
    private void onOrdersClicked(View view) {
        if (chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE) {
            clearOrderViews();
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
            showCreateOrderError();
        } else {
            applyOrderState(available.booleanValue() ? OrderState.CREW_AVAILABLE : OrderState.CREW_UNAVAILABLE);
            refreshOrderViews();
        }
        this.requestInProgress = false;
    }

    private void onMainMenuShown() {
        mainMenuView.showMainMenu();
        slideView.getBlackBackground().setAlpha(1.0F);
        footerButton.setOnClickListener(view -> onFooterButtonClicked(view));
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
        stopStatePolling();
        if (chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            closeChat();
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
        requestOrderCancel(() -> onOrderCancelled(), error -> handleCancelError(error));
        updateFooter();
    }

    private void loadPreliminaryInfo() {
        Disposable disposable = AppController.getInstance().loadPreliminaryInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> dispatchPreliminaryInfo(this, info),
                error -> dispatchPreliminaryInfoError(this, error));
        disposables.add(disposable);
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
            Flowable trackingFlowable = trackingProvider.prepare().ignoreElement().subscribeOn(Schedulers.io()).andThen(trackingProvider.getTrackingFlowable())
                    .retryWhen(attempts -> retryWithDelay((Flowable) attempts))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            Consumer onNext = items -> handleTrackingUpdate(this, (List) items);
            ErrorLogger logger = ErrorLogger.getInstance();
            trackingDisposable = trackingFlowable.subscribe(onNext, error -> logger.log((Throwable) error));
            disposables.add(trackingDisposable);
        }
    }

    private void initStatusView() {
        statusView.setListener(this);
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            replaceContainerView(R.id.select_crew_activity_bottom_container, statusView);
            applyOrderState(OrderState.RESTORE_EXISTING_ORDER);
            refreshOrderViews();
            logRestoreOrderOpen();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            replaceContainerView(R.id.select_crew_activity_bottom_container, statusView);
            applyOrderState(OrderState.AUTO_SEARCH);
            refreshOrderViews();
            logAutoSearchOpen();
        }
    }

    private void initSlideView() {
        (slideView = new SlideView(this)).setListener(this);
    }

    private void onCallRequestSent() {
        if (isActive()) {
            showSnackbar(rootLayout, R.string.select_crew_activity_call_request_send, false);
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

    private Publisher retryWithDelay(Flowable errors) {
        return errors.filter(error -> checkRetryableError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps all entered order fields; only order data and the current order are dropped before the
     * cancel request.
     */
    private void clearOrder() {
        stopStatePolling();
        AlertsManager.getInstance().clear();
        clearOrderViews();
        cancelCurrentOrder();
        requestOrderCancel(() -> onOrderCancelled(), error -> handleCancelError(error));
    }

    /**
     * Clears updateRequested before the request, so a new update can be asked for while this one
     * runs.
     */
    private void checkCrewAvailability() {
        updateRequested = false;
        Disposable disposable = AppController.getInstance().checkCrewAvailability().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(available -> forwardAvailabilityResult(this, available),
                error -> logError(error));
        disposables.add(disposable);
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
        if (!paymentManager.getPaymentOptions().useCard()) {
            return;
        }
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        Disposable disposable = paymentManager.payOrder(order, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> onCardPayment(this, payment),
                error -> onPaymentError(error));
        paymentDisposables.add(disposable);
    }

    private void initMainMenuView() {
        (mainMenuView = new MainMenuView2(this)).setListener(this);
        mainMenuView.setDisplayMode(MainMenuView2.DisplayMode.SELECT_CREW);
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
                if (isActive()) {
                    showSnackbar(rootLayout, R.string.select_crew_no_phone_exits, false);
                }
            } else {
                phone = ContactsProvider.getInstance().getPhone(info);
                CallUtils.call(this, phone);
            }
        }
        ErrorLogger.getInstance().log(error);
    }

    private static SingleSource confirmGpayPayment(String token, GpayTransaction transaction) {
        return PaymentManager.getInstance().loadGpayStatus();
    }

    /**
     * Resets accelerationShown so the acceleration view can be shown again later.
     */
    private void hideDisplayableView() {
        detachFromContainer(interceptLayout, orderContentView);
        mainMenuView.updateState();
        auctionView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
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
            statusView.hide();
            showFundsFillingDialog(false, canRefillBalanceByCard(), false, createFundsFillingListener());
        } else {
            // an unavailable crew and any unhandled response end up as a failed creation
            if (!response.isCrewUnavailable()) {
                boolean negativeBalance = response.isNegativeBalance();
                if (negativeBalance) {
                    showFundsFillingDialog(true, canRefillBalanceByCard(), false, createFundsFillingListener());
                    return;
                }
                if (response.isAttemptToCreateWithInsufficientData()) {
                    showCreateOrderDataError();
                    return;
                }
                if (response.isRouteSuggest()) {
                    showRouteSuggestion(response);
                    return;
                }
                if (response.isIncorrectAttrValue()) {
                    AppController.getInstance().saveIncorrectAttrResponse(response);
                    OrderAlertInfo alertInfo = AppController.getInstance().getOrderAlertInfo();
                    showIncorrectAttrDialog(response.getIncorrectAttrMessage(),
                            alertInfo != null && alertInfo.canEdit(), false,
                            new AttributeDialog.Callback() {
                        @Override
                        public void onCancel() {
                            AppController.getInstance().setSelectedCrew(null);
                            SelectCrewActivity.this.clearOrderViews();
                            if (OrderStorage.getInstance().isActive()) {
                                OrderStorage.getInstance().setActive(false);
                                OrderStorage.getInstance().clear();
                            }
                            MainActivity.start(SelectCrewActivity.this);
                            SelectCrewActivity.this.finish();
                        }

                        @Override
                        public void onEdit() {
                            AppController.getInstance().setOrderEditing(false);
                            SelectCrewActivity.this.retryWithCorrectedOrder(alertInfo);
                        }

                        @Override
                        public void onOptionSelected(int option) {
                            SelectCrewActivity.this.retryWithCorrectedOrder(alertInfo);
                        }
                    });
                    return;
                }
            }
            showCreateOrderError();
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
        Disposable disposable = AppController.getInstance().sendCallRequest(orderId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onCallRequestSent(), error -> onCallRequestError(error));
        disposables.add(disposable);
    }

    private void initTouchAnimator() {
        touchAnimator = new TouchAnimator(this);
    }

    private void refreshStatusView() {
        statusView.refresh();
    }

    private SingleSource requestPaymentForDevice(DeviceInfo info) {
        return reloadPreliminaryInfo(null);
    }

    private static void invokeCallback(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.call();
        }
    }

    private void expandContent() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        detachFromContainer(interceptLayout, auctionView);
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
            if (displayState != visible && !orderContentView.isInEditMode() && !orderContentView.isExpanding()
                    && cancelOrderView.getDisplayState() != visible) {
                animateToCollapsed(createAnimationParams(null), () -> onUnavailableCrewsCollapsed());
            }
        }
        StatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.setCrewsButtonVisible(showCrewsButton);
        }
        refreshMarkers();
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
        updateFooter();
    }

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
                        if (!geo.GeoUtils.isSamePoint(originalAddress.getLatitude(), originalAddress.getLongitude(),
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

    public static SingleSource toMessageRequest(String message) {
        return sendMessageRequest(message);
    }

    public static SingleSource toPreliminaryCostRequest(OrderPreliminaryInfo info) {
        return reloadPreliminaryInfo(info);
    }

    public static void notifyStateRequestError(SelectCrewActivity activity, Throwable error) {
        activity.onStateRequestError(error);
    }

    public static void notifyUpdateError(SelectCrewActivity activity, Throwable error) {
        activity.handleOrderUpdateFailure(error);
    }

    public static boolean filterStateResponse(OrderForStateResponse response) {
        return checkOrderState(response);
    }

    public static void handleTimerTick(Long tick) {
        ignoreLong(tick);
    }

    private static boolean checkRequestError(SelectCrewActivity activity, Throwable error) {
        return activity.isRecoverableError(error);
    }

    /**
     * The request does not depend on the cost info. Creation simply follows a successful cost
     * step.
     */
    private static SingleSource createOrderAfterCost(AppController controller, OrderPreliminaryInfo info) {
        return controller.createOrder().subscribeOn(Schedulers.io());
    }

    private static ObservableSource reloadOrderState(AppController controller, UpdatedOrder order) {
        // Uses the controller's current order id, not the order passed in.
        return controller.requestOrderState(controller.getOrderId()).toObservable().subscribeOn(Schedulers.io());
    }

    private static void ignoreResult(Boolean result) {
    }

    private static void ignorePreliminaryInfo(OrderPreliminaryInfo info) {
    }

    private SingleSource requestPaymentStatus(PaymentManager paymentManager, OrderForCreatingResponse response) {
        return paymentManager.loadPaymentTransaction().retryWhen(errors -> retryWithDelay((Flowable) errors)).subscribeOn(Schedulers.io());
    }

    private void onOrderRouteReceived(OrderForCreatingResponse response) {
        // The pending route is cleared before the order data so the route is not applied again
        // later. The route to open is read from the response.
        AppController.instance().setPendingRoute(null);
        clearOrderViews();
        // The alert manager is stopped only when it is active, and it is deactivated before
        // stopping.
        if (OrderStorage.instance().isActive()) {
            OrderStorage.instance().setActive(false);
            OrderStorage.instance().clear();
        }
        MainActivity.startWithRoute(this, response.data.getRouteInfo());
        // This screen is closed once the main screen has been started with the route.
        finish();
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        // The response is stored before the pending action runs, so the action handler can read
        // it.
        AppController.instance().setOrderCreatingResponse(response);
        OrderAlertInfo action = AppController.instance().getPendingAction();
        AppController.instance().setPendingCreation(false);
        handleOrderAction(action);
    }
    // endregion

    // region = TIMERS AND SUBSCRIPTIONS =
    private void scheduleSearchTimeout() {
        // Fires once after 10 seconds. It is cancelled if the shared container is disposed first.
        searchTimeout = Completable.timer(10L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> onSearchTimeout());
        disposables.add(searchTimeout);
    }

    /**
     * Fires once, 1000 ms after starting, and then calls updateStatus.
     */
    final void startStatusTimer() {
        statusTimerDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> updateStatus());
        disposables.add(statusTimerDisposable);
    }

    private void subscribeToConnectionState() {
        Observable observable = ConnectionMonitor.getInstance().observeConnection().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onNext = available -> handleConnectionState((Boolean) available);
        ErrorLogger reporter = ErrorLogger.getInstance();
        // Connection errors are reported instead of being thrown. After an error the subscription
        // receives no further states.
        Disposable disposable = observable.subscribe(onNext, error -> reporter.log((Throwable) error));
        disposables.add(disposable);
    }
    // endregion

    // region = VIEW INITIALIZATION =
    private void initChatView() {
        (chatView = new ChatView(this)).setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void initLocationButton() {
        findLocationButton.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> centerOnCurrentLocation());
        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(icon);
    }

    private void initAddressView() {
        (addressView = new ClickListenerHost(this)).setListener(this);
    }

    private void initCrewDisplayView() {
        (cancelOrderView = new CrewDisplayView(this)).setListener(this);
        cancelOrderView.setListener(this);
    }
    // endregion

    // region = CREW PANEL STATES =
    private void resetCrewPanelState(AnimationListenerUtils.Callback callback) {
        // Alpha is restored first because an interrupted hide animation can leave the panels
        // transparent.
        if (statusView != null) {
            statusView.setAlpha(1.0f);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1.0f);
        }

        if (bottomContainer != null && statusView != null) {
            showInContainer(bottomContainer, statusView);
        }

        DrawerLayout drawer = drawerLayout;
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        // The panel is moved back into the map container only when it is not mid-animation.
        // Otherwise the running expand or collapse keeps control.
        if (orderContentView != null && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
            showInContainer(interceptLayout, orderContentView);
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.refreshContent();
        }

        if (mapView != null) {
            if (canUpdateMapPadding()) {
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
        interceptLayout.setInterceptable(true);

        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    private void closeCrewPanels(AnimationListenerUtils.Callback callback) {
        // The buttons and the crew selection are cleared before hiding, so the reset that follows
        // starts from an empty selection.
        statusView.hideButtons();
        statusView.resetState();
        AppController.getInstance().resetCrewSelection();
        panelAnimator.animateCollapse(createAnimationParams(null), () -> resetCrewPanelState(callback));
    }

    private void collapseToStatus(BaseActivity.Callback callback) {
        showInContainer(interceptLayout, orderContentView);
        auctionView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        dismissAllDialogs();
        // finishCollapse runs 1000 ms later on the calling thread's looper, after the dialogs have
        // been hidden.
        new Handler().postDelayed(() -> finishCollapse(callback), 1000L);
    }

    private void expandWithSwipeDown() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        showInContainer(interceptLayout, auctionView);
        // Runs after the container state changes so listeners see EXPANDED.
        refreshOrderContent();
    }

    private void expandWithCrewDisplay() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        if (interceptLayout != null && cancelOrderView != null) {
            showInContainer(interceptLayout, cancelOrderView);
        }
        refreshOrderContent();
    }

    private void maximizeSlideView() {
        // The crew list is hidden before maximizing so it does not overlap the slide view.
        hideCrewList();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        hideToolbar();
        showInContainer(interceptLayout, slideView);
        findLocationButton.setVisibility(View.GONE);
        if (statusView != null) {
            statusView.showMaximizedState(hasCrewInfo());
        }
    }

    private void finishDownSwipe() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        orderContentView.finishSwipe();
        isSwipingDown = false;
        // Map gestures are given back once the swipe ends, and crew selection stays off in the
        // expanded state.
        touchableMapLayer.setMapUserInteractionEnabled(true);
        bottomCrewView.setSelectionEnabled(false);
    }

    private void showPanelForMode() {
        // Compact mode applies when either the setting or the order asks for it. An opened slide
        // view always wins.
        if (!AppSettings.getInstance().isCompactMode() && !AppController.instance().isCompactOrder()) {
            if (!slideView.isOpened()) {
                orderContentView.showStatus();
                return;
            }
        } else if (!slideView.isOpened()) {
            orderContentView.collapse();
            return;
        }
        refreshMaximizedStatus();
    }

    private void showPanelForOrderState() {
        if (orderContentView.isHeaderButtonAvailable() && !AppSettings.getInstance().isHeaderLocked()) {
            orderContentView.showHeaderButton();
        }
        CreatedOrder order = AppController.instance().getCreatedOrder();
        if (order != null && order.getState() != null) {
            // Grouped as (state is not "new" and the order is not editable) or completed. A
            // completed order always shows the active state. Nothing is shown when the order or
            // its state is null.
            if (!order.getState().equals("new") && !AppController.instance().canUpdateOrder() || AppController.instance().isOrderCompleted()) {
                orderContentView.showStatus();
            } else if (slideView.isOpened()) {
                refreshMaximizedStatus();
            } else {
                orderContentView.collapse();
            }
        }
    }

    private void refreshMaximizedStatus() {
        if (statusView != null) {
            statusView.showMaximizedState(hasCrewInfo());
        }
    }

    private void switchOrderState(OrderState state) {
        applyOrderState(state);
        applyOrderState();
        if (statusView != null) {
            // Cleared only after the new state is applied, so the footer does not briefly show
            // stale content.
            statusView.clearState();
        }
    }
    // endregion

    // region = ORDER STATES =
    private void applyAwaitingArrivalState() {
        // During a restore the arriving animation is skipped and the target state is applied at
        // once. Otherwise onArrivalDelayElapsed runs after 2 seconds.
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            if (statusView != null) {
                statusView.showArrivingState();
            }
            bf.SheetManager.getInstance().closeAll();
            new Handler().postDelayed(() -> onArrivalDelayElapsed(), 2000L);
        } else {
            applyOrderState(OrderState.CREW_AVAILABLE_AND_ASSIGNED);
            applyOrderState();
        }
        suppressStateUpdate = false;
        refreshMapButtons();
    }

    private void applyOrderProgressState() {
        if (AppController.instance().hasOrderUpdate()) {
            orderContentView.restoreOrder();
        }
        AppSettings.getInstance().setTrackingEnabled(AppController.instance().isTrackingEnabled());
        updateStatus();
        bf.SheetManager.getInstance().closeAll();
        arrivalShown = false;
        if (statusView != null) {
            boolean completed = AppController.instance().isOrderCompleted();
            statusView.showDrivingState(hasCrewInfo(), completed);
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
        if (orderContentView != null) {
            orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.ORDER_STATE);
            orderContentView.refreshContent();
        }
        refreshMapButtons();
    }

    private void applyCrewAssignedState() {
        refreshMarkers();
        bf.SheetManager.getInstance().closeAll();
        // The panel is collapsed only from states other than STATUS and MAXIMIZED, with no crew
        // view or chat visible and no animation running.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            DisplayableView.DisplayState displayState = cancelOrderView.getDisplayState();
            DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
            if (displayState != visible && chatView.getDisplayState() != visible
                    && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
                if (cancelOrderView.getDisplayState() == visible) {
                    setCrewDisplayVisible(false);
                } else {
                    animateToCollapsed(createAnimationParams(null), () -> onUnavailableCrewsCollapsed());
                }
            }
        }
        if (statusView != null) {
            statusView.showAssignedState(hasCrewInfo());
        }
        if (!orderState.equals(currentCrewState)) {
            isStateApplied = false;
        }
        if (orderContentView != null) {
            orderContentView.showPlaceHolders(OrderContentView.PlaceHoldersType.ORDER_STATE);
            orderContentView.refreshContent();
        }
        updateChatVisibility();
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
            logCrewAssigned();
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
            bottomCrewView.showSelectedCrew();
        }
        if (!suppressStateUpdate) {
            // A restore whose crew is not loaded yet shows the restoring footer instead of the
            // unavailable footer.
            if (!controller.isCrewLoaded() && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                statusView.showRestoringState();
            } else {
                statusView.showUnavailableState(hasCrewInfo());
            }
        }
        bf.SheetManager.getInstance().closeAll();
        refreshMarkers();
        bottomCrewView.refresh();
        OrderState unavailable = OrderState.CREW_UNAVAILABLE;
        // The panel expands only on the transition into CREW_UNAVAILABLE, not on repeated updates
        // in that state.
        if (currentCrewState != unavailable && orderState == unavailable) {
            if (isFirstRestore && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                isFirstRestore = false;
                // On the first restore the expand callback runs directly, so the restored screen
                // skips the animation.
                onAvailableCrewsExpanded();
            } else {
                if (orderContentView.isHeaderButtonAvailable() && !AppSettings.getInstance().isHeaderLocked()) {
                    orderContentView.hideHeaderButton();
                }
                panelAnimator.animateExpand(createAnimationParams(null), () -> onAvailableCrewsExpanded());
            }
        }
        // Selection is possible only with a selected crew while the panel is in SELECTION.
        bottomCrewView.setSelectionEnabled(AppController.instance().getSelectedCrew() != null
                && orderContentView.getAnimatingState() == ContainerState.SELECTION);
        refreshMapButtons();
    }

    private void applyAutoSearchState() {
        if (orderContentView != null) {
            orderContentView.setOrderState(OrderContentState.ORDER_AUTO_SEARCH);
            orderContentView.startSearchAnimation();
            orderContentView.refreshContent();
        }
        if (statusView != null) {
            showInContainer(R.id.select_crew_activity_bottom_container, statusView);
            CreatedOrder order = AppController.instance().getCreatedOrder();
            // A missing order or an order id of 0 means the order is new. Any other id selects the
            // variant for an existing order.
            applyOrderState((order != null ? order.getOrderId() : 0L) != 0L
                    ? OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER
                    : OrderState.AUTO_SEARCH);
            applyOrderState();
        }
        if (AppController.instance().getCreatedOrder() != null && currentCrewState != OrderState.AUTO_SEARCH) {
            orderContentView.showAutoSearchInfo();
        }
        if (mapView != null) {
            // Ripple markers and map locking apply at once only when neither chat nor details
            // cover the map.
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN && !orderContentView.isDetailsOpened()) {
                mapView.setMarkersDisplayingType(ContentState.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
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
        if (orderContentView.getAnimatingState() != ContainerState.STATUS
                && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED
                && chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE
                && !orderContentView.isExpanding() && !orderContentView.isCollapsing()) {
            animateToCollapsed(createAnimationParams(null), () -> onUnavailableCrewsCollapsed());
        }
        if (statusView != null) {
            statusView.showQueueState(hasCrewInfo());
        }
        if (AppController.instance().isChatEnabled()) {
            setChatBadgeVisible(false);
            setChatButtonVisible(false);
            if (chatView != null) {
                chatView.setCreatedOrder(AppController.instance().getCreatedOrder());
            }
        }
        refreshStatusView();
        OrderState inQueue = OrderState.IN_QUEUE;
        // The panel expands only when entering IN_QUEUE from a collapsed panel.
        if (currentCrewState != inQueue && orderState == inQueue
                && orderContentView.getAnimatingState() == ContainerState.COLLAPSED) {
            panelAnimator.animateExpand(createAnimationParams(null), () -> onAvailableCrewsExpanded());
        }
        showOrderInQueueAlert();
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
        int offset = animationHelper.getOffset(bottomContainer);
        // Does nothing until the helper reports a positive offset.
        if (offset > 0) {
            bottomContainer.setAlpha(1.0F);
            statusView.setAlpha(1.0F);
            AnimationHelper.translateTo(bottomContainer, offset);
            bottomContainer.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    private void offsetMapContainer() {
        int offset = animationHelper.getOffset(bottomContainer);
        if (offset > 0) {
            int measuredHeight = interceptLayout.getMeasuredHeight();
            if (measuredHeight > 0) {
                // For example, a measured height of 1200 and an offset of 300 move the container
                // to 900. It is skipped when the container is not measured yet.
                AnimationHelper.translateTo(interceptLayout, measuredHeight - offset);
            }
        }
    }

    private void showSwipeDown() {
        if (auctionView != null) {
            auctionView.setVisibility(View.VISIBLE);
            auctionView.setAlpha(1.0F);
        }
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0F);
    }

    private void hideBottomPanels() {
        if (orderContentView != null) {
            // Alpha is reset here so the next time the panels are shown they are not transparent.
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1.0F);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
        if (statusView != null) {
            statusView.setAlpha(1.0F);
        }
    }

    private void clearBottomContent() {
        if (bottomContainer != null) {
            // Leaves the container visible but empty. attachStatusView adds the footer back.
            bottomContainer.removeAllViews();
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    private void attachStatusView() {
        addToContainer(bottomContainer, statusView);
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
                        callback.call();
                    }
                }
            });
        }
    }
    // endregion

    // region = TOUCH EVENTS =
    // only the first visible panel receives the event
    private void dispatchToVisibleChild(MotionEvent event) {
        int childCount = interceptLayout.getChildCount();
        if (event != null && interceptLayout != null && childCount > 0) {
            // Children are checked in index order. If none is visible, the event is dropped.
            for (int i = 0; i < childCount; i++) {
                View child = interceptLayout.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    child.dispatchTouchEvent(event);
                    return;
                }
            }
        }
    }

    private void dispatchToMapLayout(MotionEvent event) {
        if (event != null) {
            if (containerLayout != null) {
                containerLayout.dispatchTouchEvent(event);
            }
        }
    }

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
            contentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
            this.orderContentView.refreshContent();
        }
        if (statusView != null) {
            boolean autoSearch = AppController.getInstance().isAutoSearchOrder();
            CreatedOrder order = AppController.getInstance().getCreatedOrder();
            // An order id of 0 and a missing created order both count as "no order yet". A
            // non-zero id therefore also guarantees that order is non-null in this branch.
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                applyOrderState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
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
                applyOrderState(OrderState.CHECKING_CREW_AVAILABILITY);
                statusView.checkCrewAvailability(isOrderCreated(), autoSearch);
                if (AppController.getInstance().getUncreatedOrder() != null) {
                    AppController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
            }
            refreshOrderViews();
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
        cancelOrderTimeout();
        if (error instanceof OrderExceptions.CostCalculationException) {
            showCostCalculationError();
        } else if (error instanceof OrderExceptions.OrderCreationException) {
            showCreateOrderError();
        }
        restoreOrderButton();
        isCrewCheckInProgress = false;
        ErrorLogger.getInstance().log(error);
    }

    /**
     * A failed state request is logged; a recoverable one is skipped, so the polling goes on with
     * the next tick, any other ends the update chain with this error.
     */
    private Publisher onStateRequestError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        return isRecoverableError(error) ? Flowable.just(error).filter(skipped -> false) : Single.error(error).toFlowable();
    }

    private boolean isOrderClosed() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order != null && order.isClosed();
    }

    /** The penalty alert's button asks whether to cancel the order at the penalty's cost. */
    private void onPenaltyAlertClick(View view) {
        hideAlert();
        showPenaltyDialog(computeCancelState());
    }

    private void onCollapseStart() {
        crewsAnimating = true;
    }

    private void finishAnimations() {
        crewsAnimating = false;
    }

    /** The crew the service suggests for the order becomes the selected one, waiting for the client. */
    private void showSuggestedCrew() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order != null && order.getSuggestedCrew() != null) {
            selectCrew(order.getSuggestedCrew());
            switchOrderState(OrderState.CREW_AVAILABLE);
        }
    }

    private void setupRestoredOrderMap() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
        }
    }

    private void setupNewOrderMap() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
        }
    }

    /** Drops the crews, route and markers of the dropped order and shows all points again. */
    private void resetMap() {
        if (mapView != null) {
            mapView.clearMapState();
            mapView.resetCamera();
        }
    }

    private boolean isAutoSearch() {
        return orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER || AppController.getInstance().isAutoSearchOrder();
    }

    /** Starts the order's update chain anew. */
    private void retryOrderUpdate() {
        stopStatePolling();
        subscribeToOrderUpdates();
    }

    /** Stops what follows the current order on this screen before it is cancelled. */
    private void cancelCurrentOrder() {
        cancelAuctionRequest();
        cancelSecondarySubscription();
        stopAutoSearch();
    }

    /**
     * Asks the service to cancel the order, with the cancel action disabled meanwhile; the answer
     * runs onCancelled, a failure goes to onError.
     */
    private void requestOrderCancel(Runnable onCancelled, Consumer<Throwable> onError) {
        if (statusView != null) {
            statusView.setCancelEnabled(false);
        }
        Disposable disposable = AppController.getInstance().cancelOrder().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(reason -> onCancelled.run(), onError);
        disposables.add(disposable);
    }

    private void logRestoreOrderOpen() {
        AnalyticsManager.getInstance().logEvent("on_restore_order_open", new Bundle());
    }

    /** The pending search timeout, kept so that an answer can cancel it. */
    private Disposable searchTimeout;

    private void cancelOrderTimeout() {
        if (searchTimeout != null) {
            searchTimeout.dispose();
            searchTimeout = null;
        }
    }

    /** No answer came in time: the request counts as failed. */
    private void onSearchTimeout() {
        searchTimeout = null;
        requestInProgress = false;
        showCreateOrderError();
    }

    private void stopCrewsSubscription() {
        if (crewsDisposable != null) {
            crewsDisposable.dispose();
            crewsDisposable = null;
        }
    }

    /** A message came for the order's chat: it is kept for the chat, which loads its messages again. */
    private void onMessageReceived(String message) {
        AppController.getInstance().setPendingChatMessage(message);
        if (chatView != null) {
            chatView.reloadMessages();
        }
        updateChatVisibility();
    }

    private boolean isCrewListShown() {
        return bottomCrewView != null && bottomCrewView.isShown();
    }

    /** Records the state now on screen; the crew-state transitions compare against it. */
    private void onOrderStateChanged() {
        displayedOrderState = orderState;
        currentCrewState = orderState;
    }

    /** The chat icon of the status panel; updateChatIcon draws it again when shown. */
    private void setChatButtonVisible(boolean visible) {
        if (visible) {
            updateChatIcon(true);
        } else if (statusView != null) {
            statusView.setChatIcon(null);
        }
    }

    /** The status panel's call action follows the order's state; hiding it drops a cancel asked beside it. */
    private void setCallButtonVisible(boolean visible) {
        if (!visible && statusView != null) {
            statusView.resetMode();
        }
    }

    private void onFirstStateUpdate() {
        showPenaltyAlert();
    }

    /** Sends a chat message for the current order; the answer is the chat as the service keeps it. */
    private static SingleSource sendMessageRequest(String message) {
        long orderId = AppController.getInstance().getOrderId();
        return Single.fromCallable(() -> ru.zenrenix.taxophone.provider.ServerApi.post("/orders/chat",
                java.util.Map.of("order_id", orderId, "text", message), CreatedOrder.ChatMessage[].class)).subscribeOn(Schedulers.io());
    }

    /** The order is made: a correction waiting for it is done, and the order is followed. */
    private void handleOrderAction(OrderAlertInfo action) {
        if (action != null) {
            action.setCompleted(true);
            AppController.getInstance().clearPendingAction();
        }
        subscribeToOrderUpdates();
    }

    /** The monitor tells the state at once, then each change; the base acts on a change only. */
    private void handleConnectionState(boolean available) {
        updateNetworkState();
    }

    /** The sheet's height from the panels' own measures, for when no laid-out padding exists yet. */
    private int computeSheetHeight() {
        return orderContentView.getContentHeight() + bottomContainer.getMeasuredHeight();
    }

    private void finishCollapse(BaseActivity.Callback callback) {
        orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        orderContentView.refreshContent();
        invokeCallback(callback);
    }

    /** The arriving animation has played: the order goes on to the assigned crew's state. */
    private void onArrivalDelayElapsed() {
        applyOrderState(OrderState.CREW_AVAILABLE_AND_ASSIGNED);
        applyOrderState();
    }

    private void hideToolbar() {
        if (topView != null) {
            topView.setVisibility(View.GONE);
        }
    }

    /** Shows the crew of the order once per state: in the chat's title and in the order's status. */
    private void updateCrewInfo() {
        if (!crewInfoShown && hasCrewInfo()) {
            crewInfoShown = true;
            if (chatView != null) {
                chatView.setCrewInfo(AppController.getInstance().getCrewInfo());
            }
            orderContentView.refreshStatus();
        }
    }

    private void restartStateAnimation() {
        if (orderContentView != null) {
            orderContentView.resetAnimations();
        }
        isStateApplied = true;
    }

    /** Shows the crew panel over the order, or dismisses it (its listener restores the footer). */
    private void setCrewDisplayVisible(boolean visible) {
        if (visible) {
            expandWithCrewDisplay();
        } else {
            cancelOrderView.dismiss();
        }
    }

    private void applyChatState(boolean opened) {
        chatExpanded = opened;
        refreshMapButtons();
    }

    /** The location button shows while the map is in sight: no open chat, no maximized panel. */
    private void refreshMapButtons() {
        if (findLocationButton != null && orderContentView != null) {
            boolean mapCovered = chatExpanded || orderContentView.getAnimatingState() == ContainerState.MAXIMIZED;
            findLocationButton.setVisibility(mapCovered ? View.GONE : View.VISIBLE);
        }
    }

    /** The map is in sight, not covered by the chat. */
    private boolean isMapMode() {
        return mapView != null && (chatView == null || chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE);
    }

    /** While the crew is checked the map leaves room for the status panel. */
    private int getCheckingBottomPadding() {
        return bottomContainer.getHeight();
    }

    /**
     * The order listener is removed before the order data is cleared and tracking stops. Tracking
     * is stopped only if it was running.
     */
    private void returnToMainScreen() {
        AppController.getInstance().setOrderListener(null);
        clearOrderViews();
        if (OrderStorage.getInstance().isActive()) {
            OrderStorage.getInstance().setActive(false);
            OrderStorage.getInstance().clear();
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
        stopStatePolling();
        clearCrewRoute();
        DisplayableView auction = this.auctionView;
        if (auction != null) {
            auction.clearAuction();
        }
        isStatusExpanded = false;
        OrderState state = this.orderState;
        // The assigned crew is shown again only for the assigned, en-route and arrived states.
        if (state != null && (state.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)
                || this.orderState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || this.orderState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showAssignedCrew();
        }
        StatusView status = this.statusView;
        if (status != null) {
            status.resetState();
            this.statusView.showIdleState(isOrderCreated());
        }
        if (mapView != null && isMapMode()) {
            mapView.setBottomPadding(getBottomPadding());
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
            contentView.refreshContent();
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
        activity.onRequestError(error);
    }

    public static void relayPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws OrderExceptions.CostCalculationException {
        activity.onPreliminaryInfoLoaded(info);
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
            contentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
            this.orderContentView.refreshContent();
        }
        if (statusView != null) {
            boolean autoSearch = AppController.getInstance().isAutoSearchOrder();
            CreatedOrder order = AppController.getInstance().getCreatedOrder();
            if ((order != null ? order.getOrderId() : 0L) != 0L) {
                applyOrderState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                // availability is rechecked only while no crew is assigned to the order yet
                if (order.getState() != null && !order.getState().equals("crew_assigned")
                        && !order.getState().equals("moving_to_source_address")
                        && !order.getState().equals("crew_at_place") && !order.getState().equals("in_queue")) {
                    statusView.checkCrewAvailability(isOrderCreated(), autoSearch);
                }
                if (AppController.getInstance().getUncreatedOrder() != null) {
                    AppController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                hidePinForUpdate();
            } else {
                applyOrderState(OrderState.CHECKING_CREW_AVAILABILITY);
                statusView.checkCrewAvailability(isOrderCreated(), autoSearch);
                if (AppController.getInstance().getUncreatedOrder() != null) {
                    AppController.getInstance().getUncreatedOrder().setUseAutoSearch(false);
                }
                initSearchStartTime();
            }
            refreshOrderViews();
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
        View container = bottomContainer;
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
            handleOrderUpdateFailure(new Exception("error code " + result.code));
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
                        animateToCollapsed(createAnimationParams(null), () -> showCrewCheckState());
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
                    animateToCollapsed(createAnimationParams(null), () -> restoreStatusState());
                } else {
                    SlideView slide = this.slideView;
                    if (slide != null && slide.isOpened()
                            && this.orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                        statusView.prepareExpand();
                        animateToStatus(createAnimationParams(null), () -> finishStatusAnimation(null));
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

    public static Publisher relayAuctionUpdates(SelectCrewActivity activity, Flowable source) {
        return activity.retryWithDelay(source);
    }

    /**
     * Does nothing unless both interceptLayout and slideTracker are set. With notifyCallback false
     * the cancel view is dismissed first. After the common teardown, one of three endings runs:
     * the display callback, reopening the expanded content for the card payment path, or fading
     * the content back in at STATUS.
     */
    private void closeAuction(boolean notifyCallback) {
        if (interceptLayout != null && this.panelSlider != null) {
            if (!notifyCallback) {
                CrewDisplayView cancelView = this.cancelOrderView;
                if (cancelView != null) {
                    cancelView.dismiss();
                }
            }
            SlideView slide = this.slideView;
            if (slide != null && slide.isOpened()) {
                hideOverlayView();
                detachFromContainer(interceptLayout, this.slideView);
                this.slideView.collapse();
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
            refreshStatusView();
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
                    if (!AppController.getInstance().isPrepaid() && PaymentManager.getInstance().isCardPaymentAllowed()) {
                        this.orderContentView.showPaymentPanel();
                    } else {
                        // The edit panel opens scrolled to the bottom only when the slide tracker
                        // was at its bottom edge.
                        boolean atBottom = this.panelSlider.getPosition() == PanelSlider.Position.BOTTOM;
                        if (atBottom) {
                            this.orderContentView.scrollToBottom();
                        }
                        this.orderContentView.showEditPanel(atBottom);
                        logOrderEditOpen();
                    }
                    this.orderContentView.refreshContent();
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
                    this.orderContentView.refreshContent();
                }
            }
        }
    }

    private void subscribeToCounter() {
        Observable observable = BadgeCounter.getInstance().observe().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Consumer onValue = value -> updateOrdersCounter((Boolean) value ? 1 : 0);
        ErrorLogger logger = ErrorLogger.getInstance();
        Disposable subscription = observable.subscribe(onValue, error -> logger.log((Throwable) error));
        disposables.add(subscription);
    }

    @Override
    public void handleCancel() {
        // Any cancel state other than the two listed cancels the order itself.
        switch (cancelOrderView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                cancelAutoSearch();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                cancelAvailabilityCheck();
                break;
            default:
                onOrderCancelRequested();
                break;
        }
    }

    private static void logFailure(Throwable error) {
        ErrorLogger.getInstance().log(error);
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
        CrewsProvider.getInstance().clear();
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
            orderContentView.refreshContent();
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
        CrewListenerHost host = this.bottomCrewView;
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
        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingMessage = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingMessage.setText(R.string.auction_wait_msg);
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time. The value is truncated to an int first.
        int textSize = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
        fundsFillingMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private static void ignoreResult() {}

    private void hideOrderContainer() {
        bottomContainer.setVisibility(View.GONE);
    }

    private static SingleSource persistUpdatedOrder(AppController controller, TaxophoneTimeZone zone) {
        return controller.saveUpdatedOrder();
    }

    private void expandAuction(AnimationParams origin, AnimationListenerUtils.Callback listener) {
        auctionView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
        showOverlay();
        Queue prepareQueue = animatorController.createOverlayAnimation(origin, true, null);
        Queue expandQueue = animatorController.createAnimation(origin,
                ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, () -> onAuctionExpandStarted(),
                () -> onAuctionExpandFinished());
        animationRunner.play(expandQueue, prepareQueue, listener);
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
        contentLayout.setVisibility(View.GONE);
        orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        interceptLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        // The overlay closes 500 ms later, on the looper of the thread that calls this method.
        new Handler().postDelayed(this::hideOverlayView, 500L);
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
            refreshPaymentData();
            hideProgress();
            refreshOrderStatus();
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
            PaymentManager.getInstance().dropChangeFlags();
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
            orderContentView.refreshContent();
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
                OrderAlertInfo settings = controller.getAttributeSettings();
                showIncorrectAttrDialog(result.message, settings != null && settings.isRetryAllowed(), true,
                        new AttributeRetryCallback(this, controller, settings));
                return;
            }
            showUpdateOrderError();
        }
        hideProgress();
        refreshOrderContent();
        orderContentView.setOrderUpdatedNow(false);
        onOrderUpdateFinished();
        isOrderUpdating = false;
    }

    private AnimationListenerUtils.Callback createDelayedUpdateCallback() {
        return () -> checkOrderUpdates();
    }

    /**
     * Static forwarders let lambdas outside the instance reach its private handlers.
     */
    public static SingleSource mapZoneToUpdate(AppController appController, TaxophoneTimeZone zone) {
        return persistUpdatedOrder(appController, zone);
    }

    public static void dispatchPreliminaryInfo(SelectCrewActivity activity, OrderPreliminaryInfo info)
            throws ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestHelper.RequestException {
        activity.onPreliminaryInfoLoaded(info);
    }

    public static void dispatchPreliminaryInfoError(SelectCrewActivity activity, Throwable error) {
        activity.onPreliminaryInfoError(error);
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
        ordersButton = findViewById(R.id.orders_button);
        ordersCounterView = findViewById(R.id.orders_count);
        overlayView = findViewById(R.id.transparent_black_background);
        footerButton = findViewById(R.id.universal_action_button);
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        // These three views are created in code rather than found in the layout.
        orderContentView = new OrderContentView(this);
        bottomCrewView = new CrewListenerHost(this);
        statusView = new StatusView(this);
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
        showInContainer(interceptLayout, slideView);
        resetOrderAppearance();
        if (statusView != null) {
            statusView.setCollapsible(isPanelCollapsible(false));
        }
    }

    private static void reportError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Clears the updating flag and the loading indicator, shows the error, then rebuilds the
     * order.
     */
    private void handleOrderUpdateFailure(Throwable error) {
        AppController.getInstance().setOrderUpdating(false);
        orderContentView.setLoading(false);
        auctionView.hideProgress();
        auctionView.showError(error);
        orderContentView.setOrderUpdatedNow(true);
        showUpdateOrderError();
        sendOrderRequest();
        ErrorLogger.getInstance().log(error);

        onOrderUpdateFinished();
        // Pairs with checkOrderUpdates setting this to true when an update starts.
        orderUpdateInProgress = false;
    }

    private void recreateOrder() {
        disableMapInteraction();
        sendOrderRequest();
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
                () -> hideOverlayView());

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
        activity.onOrderUpdateResult(result);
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
            BaseActivity.Callback action = lastActivityRef.get();
            if (action != null) {
                action.call();
                lastActivityRef.clear();
            }
        }
    }

    private void collapseAuctionPanel() {
        setPanelCallback(() -> closeAuction(false));
    }

    private void showConfirmButton(Runnable onConfirm) {
        footerButton.setVisibility(View.VISIBLE);
        // When the bottom container is GONE, it is shown and its content restored before the pin
        // animates in.
        if (bottomContainer.getVisibility() == View.GONE) {
            bottomContainer.setVisibility(View.VISIBLE);
            attachStatusView();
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
        if (statusView != null) {
            statusView.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1f);
        }
        if (bottomContainer != null && statusView != null) {
            showInContainer(bottomContainer, statusView);
        }
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (statusView != null) {
            statusView.setVisibility(View.VISIBLE);
        }
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        contentVisible = true;
        chatDismissed = false;

        if (orderContentView != null
                && !orderContentView.isEditingAddresses()
                && !orderContentView.isDetailsOpened()) {
            // The status state is applied only when the user is neither editing addresses nor
            // viewing details, so those screens are not reset.
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }

        if (mapView != null) {
            if (canUpdateMapPadding()) {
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
        PaymentManager.getInstance().setPendingCardId(null);
        orderContentView.resetOrder();
        orderContentView.setLoading(false);
        orderContentView.setOrderUpdatedNow(false);
        sendOrderRequest();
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
                    params, false, () -> hideOverlayView()
            );
        } else {
            initialAnimation = animatorController.createEmptyAnimation();
        }

        Queue mainAnimation = animatorController.createAnimation(
                params, ComplexAnimatorController.Animation.STATUS,
                () -> showTextInfo()
        );

        animationRunner.play(mainAnimation, initialAnimation,
                () -> finishStatusAnimation(onReady));
    }

    public static boolean dispatchRetryCheck(SelectCrewActivity activity, Throwable error) {
        return activity.isRecoverableError(error);
    }

    public static Long dispatchMsgCountToggle(SelectCrewActivity activity, Long value) {
        return activity.toggleMsgCountColor(value);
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
                () -> onAuctionExpandStarted(), () -> onAuctionExpandFinished());
        animationRunner.play(mainAnimation, initialAnimation, onReady);
    }

    private void collapseOrderPanel() {
        setPanelCallback(() -> animateToCollapsed(createAnimationParams(null), null));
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
        if (statusView != null) {
            statusView.setAlpha(1f);
            orderContentView.setAlpha(1f);
        }
    }

    private void handleCancelError(Throwable error) {
        orderContentView.setLoading(false);
        orderContentView.setOrderUpdatedNow(false);

        String errorText = error.getMessage();
        if (errorText != null && !errorText.isEmpty()
                && ErrorCodeParser.parse(errorText) == OrderForCreatingResponse.INSUFFICIENT_FUNDS) {
            showFundsFillingDialog(false, canRefillBalanceByCard(),
                    true, createFundsTopUpListener());
            ErrorLogger.getInstance().log(error);
            sendOrderRequest();
            return;
        }

        // Errors matching neither check leave the loading flags reset but show nothing and are not
        // reported here.
        if (PaymentManager.getInstance().isOrderStateError(error)) {
            showSnackbar(
                    rootLayout, R.string.dialog_about_unable_to_cancel_order_title, false);
            ErrorLogger.getInstance().log(error);
            sendOrderRequest();
        }
    }

    private void dispatchMapTouch(MotionEvent event) {
        containerLayout.dispatchTouchEvent(event);
    }

    public static boolean dispatchCancelErrorCheck(SelectCrewActivity activity, Throwable throwable) {
        return isCancelErrorHandler(activity, throwable);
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
        setPanelCallback(() -> animateToStatus(createAnimationParams(null), null));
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

    private static void notifyError(StatusView.ErrorCallback callback, Throwable error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void onOrderLoaded(AppController appController) {
        statusView.refresh();
        orderContentView.getItemHeightForState();

        // A stored order is shown as created only if the created flag is set, the order exists and
        // its id, as a string, is reported active. Everything else falls back to the new-order
        // view.
        CreatedOrder order = appController.getCreatedOrder();
        if (appController.isOrderCreated() && order != null
                && appController.isOrderActive(String.valueOf(order.getOrderId()))) {
            showCreatedOrder();
            subscribeToOrderUpdates();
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

        Single previewSingle = AppController.getInstance().parseDeepLink(deepLinkUri)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        ErrorLogger errorReporter = ErrorLogger.getInstance();
        // Lookup failures are only reported, not shown. The subscription joins the others in
        // disposables.
        Disposable previewSubscription = previewSingle.subscribe(
                encodedOrder -> handleDeepLinkResult((String) encodedOrder),
                error -> errorReporter.log((Throwable) error));
        disposables.add(previewSubscription);
    }

    private void updateChatVisibility() {
        // Opens the chat when the dismissed flag or a pending open request is set, chat is
        // available and allowed, and the chat is not already visible.
        if ((chatDismissed || AppSettings.getInstance().isChatOpenRequested())
                && AppController.getInstance().isChatAvailable()
                && chatView != null
                && chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE
                && canUseChat()) {
            // The open request is cleared here so it opens the chat only once.
            AppSettings.getInstance().setChatOpenRequest(null);
            updateChatLayout();
        } else if (!chatDismissed && chatView != null
                && chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
            closeChat();
        }
    }

    private Flowable getPreliminaryInfoSource() {
        // Only the first call after firstLoad is set runs a real calculation. Later calls reuse
        // the cached preliminary info, or fall back to an empty OrderPreliminaryInfo when none is
        // stored.
        if (firstLoad) {
            firstLoad = false;
            AppController appController = AppController.getInstance();
            return appController.calculatePreliminaryInfo(appController.getOrderForCalculation()).toFlowable();
        }

        if (AppController.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(AppController.getInstance().getPreliminaryInfo());
        }

        return Flowable.just(new OrderPreliminaryInfo());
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

    public void showCallbackFlow(BaseActivity.Callback action) {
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
            mapView.setZoom(savedMapZoom);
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
                && !hasAssignedCrew()) {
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
                animateToStatus(createAnimationParams(null), () -> showSwipeDown());
            } else {
                animateAcceleratedExpand(createAnimationParams(null),
                        () -> expandWithSwipeDown());
            }
        }
    }

    @Override
    public void showBackgroundState() {
        // The keyboard is hidden before the menu reveal collapses.
        hideKeyboard(mainMenuView.getEditView());
        RevealAnimator.collapse(
                mainMenuView, slideView.getBlackBackground(), () -> closeMainMenu());
    }

    @Override
    public void checkOrderUpdates() {
        // Only the order owner may push order updates.
        if (!isOrderOwner()) {
            return;
        }
        AppController appController = AppController.getInstance();

        // Returns early when there are no changes to send or updating is not allowed. An expanded
        // sheet overrides both checks, so an update request is still built while the sheet is
        // open.
        if ((!appController.hasChanges(UpdatedOrder.Part.ALL) || !appController.canUpdateOrder())
                && !orderContentView.isSheetExpanded()) {
            return;
        }

        // Set before the request starts. handleOrderUpdateFailure clears it again, so a failed
        // update leaves it false.
        orderUpdateInProgress = true;
        // Read once, before the request. The result handler receives this captured value, not a
        // fresh check made when the response arrives.
        boolean addresses = appController.hasChanges(UpdatedOrder.Part.ADDRESSES);
        orderContentView.setLoading(true);
        orderContentView.setOrderUpdatedNow(true);

        // Drops any earlier update subscription first, so only the latest request's result reaches
        // the handlers.
        cancelUpdateSubscription();
        if (orderContentView.isSheetExpanded()) {
            updateCrewsChoice();
        }

        // The auction request is cancelled before a new update is sent, so the two cannot overlap.
        cancelAuctionRequest();
        // Zones that fail shouldUpdateOrderInZone produce no request and no callback.
        Disposable persistentOrderSubscription = TimeZoneProvider.getInstance().observeTimeZone()
                .filter(zone -> shouldUpdateOrderInZone(appController, zone))
                .flatMapSingle(zone -> mapZoneToUpdate(appController, zone))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleOrderUpdateResult(appController, addresses, (UpdatedOrder.Result) result),
                        error -> forwardUpdateError(this, (Throwable) error));
        updateSubscription = persistentOrderSubscription;
        disposables.add(persistentOrderSubscription);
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
        if (statusView != null) {
            statusView.setCancelEnabled(false);
        }
        Disposable cancelSubscription = AppController.getInstance().cancelOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reason -> onOrderCancelled(),
                        error -> handleCancelError(error));

        disposables.add(cancelSubscription);
        // Called right after subscribing, without waiting for the cancel result.
        logShareTrip();
    }

    @Override
    public void onOrderStarted() {
        handleAutoPaymentHoldState();
    }

    @Override
    public void setActionEnabled(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    public void hideFooterViews(boolean hide) {
        // Only views currently visible are scaled, so hidden ones stay hidden.
        if (orderContentView.getVisibility() == View.VISIBLE) {
            animateScale(orderContentView, hide);
        }
        if (ordersButton.getVisibility() == View.VISIBLE) {
            animateScale(ordersButton, hide);
        }
    }

    @Override
    public void onOrderAborted() {
        // The flag set here makes later abort notifications skip the dialog while it is set.
        if (!abortDialogShown) {
            abortDialogShown = true;
            setChatButtonVisible(false);

            CreatedOrder currentOrder = AppController.getInstance().getCreatedOrder();
            // An empty reason is passed when there is no created order.
            String cancelReason = currentOrder != null ? currentOrder.getAbortReason() : "";
            OrderAbortedDialog orderAbortedDialog = new OrderAbortedDialog();
            // Not cancelable, so the dialog can be left only through its close listener, which
            // calls finishSelection().
            orderAbortedDialog.setCancelable(false);
            orderAbortedDialog.setReason(cancelReason);
            orderAbortedDialog.setOnCloseListener(() -> returnToMainScreen());
            orderAbortedDialog.show(getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
        }
    }

    @Override
    public boolean isWaitingForDriverConfirm() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            String state = order.getState();
            // Returns true only for a user who does not own the order, while the order is in
            // "waiting_confirm" or "driver_refused". It returns false when there is no order or no
            // state.
            return !isOrderOwner() && state != null
                    && (state.equals("waiting_confirm") || state.equals("driver_refused"));
        }
        return false;
    }

    @Override
    public void showChatAfterDelay() {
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
        panelAnimator.runSequence(createAnimationParams(null), createAnimationCallback(callback));
    }

    @Override
    public void resetMapPoints() {
        if (mapView != null) {
            mapView.setNeedCheckAllPointVisible(false);
            mapView.refresh();
        }
    }

    @Override
    public void subscribeToCurrentOrder() {
        Disposable orderSubscription = AppController.getInstance().observeCurrentOrder().ignoreElements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetPinState, throwable -> logError(throwable));
        // Added to disposables so this subscription shares the lifetime of the other order
        // subscriptions.
        disposables.add(orderSubscription);
    }

    @Override
    public void showChatEditField() {
        showKeyboard(mainMenuView.getEditView());
    }

    @Override
    public boolean isAuctionListOpened() {
        if (slideView != null) {
            return slideView.isOpened();
        }
        return false;
    }

    @Override
    public void setPreliminaryMode(boolean enabled) {
        AnimationParams params = createAnimationParams(null);
        params.preliminaryMode = enabled;

        panelAnimator.runPreliminarySequence(params, this::resetMapBackground);
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void hideOrderFooter() {
        panelAnimator.runSequence(createAnimationParams(null), this::resetPinState);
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
            orderContentView.refreshContent();

            int cornerRadius = getContentCornerRadius();
            // A corner radius of 0 or less leaves the intercept layout as it is.
            if (cornerRadius > 0) {
                AnimationHelper.setCornerRadius(interceptLayout, cornerRadius);
            }

            View animatedView = createAnimationParams(null).alphaView;
            if (animatedView != null) {
                animatedView.animate().alpha(1f).setDuration(150).start();
            }

            // The bottom container is rebuilt only when the auction or cancel view is still
            // visible. Both are then hidden so this does not run again.
            if (auctionView.getDisplayState() == DisplayableView.DisplayState.VISIBLE
                    || cancelOrderView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {

                AnimationHelper.setCornerRadius(bottomContainer, bottomContainerHeight);
                bottomContainer.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);

                showInContainer(interceptLayout, orderContentView);

                auctionView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
                cancelOrderView.setDisplayState(DisplayableView.DisplayState.HIDDEN);

            }

            bottomCrewView.setCrewVisible(hasSelectedCrew());
            crewLoading = false;

            overlayView
                    .animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(this::hideOverlayView)
                    .start();

            footerButton.setVisibility(View.GONE);
            statusView.disable();
            tabLayout.setVisibility(View.GONE);

            // A hidden content layout comes back with the default corner radius and full alpha.
            // Without this it could reappear partly faded.
            if (contentLayout.getVisibility() == View.GONE) {
                int radius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
                AnimationHelper.setCornerRadius(contentLayout, radius);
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
    public void showMapForMarkers(ContentState markersType) {
        hideFooterViews(false);
        if (mapView != null) {

            mapView.setBottomPadding(0);
            touchableMapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);

            mapView.setMarkersDisplayingType(markersType);
            mapView.setMapVisible(true);
            mapView.refresh();
            // savedMapZoom holds the map zoom as it is after the refresh.
            savedMapZoom = (float) mapView.getCurrentZoom();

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
            if (markersType == ContentState.CHAT) {
                addressView.setTopBarTitle(R.string.chat_msg_map_header);
                addressView.setWorkMode(ClickListenerHost.WorkMode.CHAT);
                addressView.refresh();
            } else if (markersType == ContentState.DRIVER_LOCATION) {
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
        AppSessionManager.getInstance().endSession();
        // orderMode must be set before back is handled, because equals is called on it.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // A restored order also drops the selected crew. The stored order is cleared only if
            // it is still active, and MainActivity is reopened.
            AppController.getInstance().setSelectedCrew(null);
            if (OrderStorage.getInstance().isActive()) {
                OrderStorage.getInstance().setActive(false);
                OrderStorage.getInstance().clear();
            }

            MainActivity.start(this);
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        }
        // This is reset even when no mode matched and the activity stays open.
        finishingOrderCreation = false;
    }

    public void setSoftInputAlwaysHidden() {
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
                    orderContentView.refreshContent();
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
        if (!isOrderOwner()) {
            return;
        }

        // The auction request and the pending subscription are cancelled first so their results
        // cannot overwrite the submitted order.
        cancelAuctionRequest();
        cancelUpdateSubscription();

        if (orderContentView != null) {
            orderContentView.applyChanges();
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.refreshContent();
        }

        Disposable orderSubscription = PaymentManager.getInstance().calculatePayment(false, false)
                .andThen(createPaymentResult())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::clearOrderAndResetUi,
                        throwable -> handleOrderUpdateFailure(throwable)
                );

        disposables.add(orderSubscription);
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
            animateToStatus(createAnimationParams(null), this::showCrewsInFooter);
        }
    }

    @Override
    public void onLoadingFinished() {
    }

    @Override
    public void onStatusActionRequested() {
        String phone;
        CrewInfo crewInfo = AppController.getInstance().getSelectedCrewInfo();
        // A cancel request with no crew costs nothing: the order is cancelled at once. Both fall
        // through to the mode reset below.
        if (statusView.isCancelMode() && crewInfo != null) {
            updatePanelForPrice(PenaltyInfo.getInstance().getAmount());
        } else if (statusView.isCancelMode()) {
            onCancelClick(statusView);
        } else {
            if (statusView.isCallDriverMode()) {
                phone = getDriverPhone();
                CallUtils.call(this, phone);
            } else if (statusView.isCallCompanyMode()) {
                VtmInfo vtmInfo = CityManager.getInstance().getVtmInfo();
                phone = ContactsProvider.getInstance().getPhone(vtmInfo);
                CallUtils.call(this, phone);
            }
        }

        if (statusView.isCancelMode()) {
            statusView.resetMode();
            refreshStatusView();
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
            restartStatusSearch();
        }
    }

    public void sendOrderRequest() {
        showOrderProgress();
        scheduleSearchTimeout();
        PaymentManager paymentManager = PaymentManager.getInstance();
        String paymentToken = PaymentManager.getInstance().getDeviceFingerprint(this);
        // The payment token is read once, before the chain starts. Steps: payment transaction,
        // device info, preliminary info check, order request, response handling, payment, then
        // onOrderCreated. Any failure goes to onOrderCreateError.
        Disposable orderSubscription = paymentManager.createWalletTransaction()
                .flatMap(transaction -> toDeviceInfo(paymentToken, transaction))
                .flatMap(deviceInfo -> requestWithDeviceInfo(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(preliminaryInfo -> checkPreliminaryInfo(this, preliminaryInfo))
                .flatMap(preliminaryInfo -> AppController.getInstance().createOrder())
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(response -> dispatchCreateOrderResponse(this, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(response -> toPaymentStatusRequest(this, paymentManager, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderCreated(AppController.getInstance().getOrderCreatingResponse()),
                        throwable -> onCreateOrderError(this, (Throwable) throwable));
        disposables.add(orderSubscription);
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
        AccelerationHelper.AccelerationState accelerationState = AccelerationHelper.getState();
        // Acceleration states other than USED and NOT_USED are ignored.
        if (accelerationState == AccelerationHelper.AccelerationState.ACCELERATION_USED) {
            showCrewState();
            logAccelerateClick();
        } else if (accelerationState == AccelerationHelper.AccelerationState.ACCELERATION_NOT_USED) {
            refreshOrderCost();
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

                animateAcceleratedExpand(params, () -> requestPaymentDevice(isAllowStartPaymentAnimation));

            } else if (order.isInAuctionMode()) {
                AnimationParams params = createAnimationParams(null);
                params.auctionCollapsed = true;

                animateToCollapsed(params, this::createPaymentResult);

            } else {
                animateToCollapsed(createAnimationParams(null), () -> requestPaymentDevice(isAllowStartPaymentAnimation));

            }
        }
    }

    public void subscribeToOrderAcceptance() {
        // The flags are set before subscribing, so an earlier load does not count as loaded for
        // this wait.
        crewsRequested = true;
        crewsLoaded = false;
        Disposable orderAwaitingSubscription = AppController.getInstance().awaitOrderAcceptance().subscribeOn(Schedulers.io())
                .delay(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accepted -> onOrderAccepted(accepted), throwable -> onRequestError(throwable));

        disposables.add(orderAwaitingSubscription);
    }

    @Override
    public void loadCrewPhoto() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        // Without a current order, no photo is requested. The URL is downloaded, decoded and
        // shown, and errors go to onCrewPhotoError.
        if (order != null) {
            Disposable subscription = AppController.getInstance().getCrewPhotoUrl(order.getOrderId())
                    .subscribeOn(Schedulers.io())
                    .flatMap(photoUrl -> downloadCrewPhoto(photoUrl))
                    .flatMap(loaded -> decodeCrewPhoto(loaded))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> showCrewPhoto(this, bitmap), throwable -> forwardLogError((Throwable) throwable));
            disposables.add(subscription);
        }
    }

    // region = ORDER SCREEN STEPS =
    /** What closing the auction runs at its end when asked to notify. */
    private DisplayableView.Callback displayCallback;
    /** The latest order update request; a newer one drops it. */
    private Disposable updateSubscription;
    /** The order's content and status were shown again after a reset. */
    private boolean contentVisible;

    private void showCostCalculationError() {
        new DialogBuilder.Builder(this).setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(R.string.available_crews_status_cost_calculation_error_message)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /** Gives the order button back after a failed attempt to make the order. */
    private void restoreOrderButton() {
        hideProgress();
        footerButton.setEnabled(true);
    }

    /** The map stops showing and fetching the crews around. */
    private void hideCrewMarkers() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(false);
            mapView.stopCrewsUpdates();
        }
    }

    private void clearCrewRoute() {
        if (mapView != null) {
            mapView.clearRoute();
        }
    }

    /** The map shows the order's crew with the departure address. */
    private void showAssignedCrew() {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            mapView.refresh();
        }
    }

    /** Forgets when the cancelled auto-search began, so the next search starts its own clock. */
    private void resetAutoSearchState() {
        AppController.getInstance().setSearchStartTime(-1L);
    }

    /** Takes the map back from the order's edit to the markers it showed before. */
    private void onOrderUpdateFinished() {
        if (mapView != null) {
            mapView.setUpdatedOrderWorkCopy(null);
            if (markersDisplayingType != null) {
                mapView.setMarkersDisplayingType(markersDisplayingType);
            }
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.refresh();
        }
    }

    /** The content settles at STATUS, then onReady runs. */
    private void finishStatusAnimation(AnimationListenerUtils.Callback onReady) {
        orderContentView.showStatus();
        replaceContainerView(R.id.select_crew_activity_bottom_container, statusView);
        if (onReady != null) {
            onReady.onAnimationEnd();
        }
    }

    /** The content settles at SELECTION, then onReady runs. */
    private void restoreSelectionState(AnimationListenerUtils.Callback onReady) {
        orderContentView.showSelection();
        if (onReady != null) {
            onReady.onAnimationEnd();
        }
    }

    /** Lays the bottom panel out again and gives the map its padding. */
    private void refreshBottomPanel() {
        updateContainerLayout();
        restoreMapPadding();
    }

    private boolean isPanelLocked() {
        return orderContentView != null && orderContentView.isLocked();
    }

    private void showToolbar() {
        if (topView != null) {
            topView.setVisibility(View.VISIBLE);
        }
    }

    /** What closing the auction runs at its end; handed out once. */
    private DisplayableView.Callback getDisplayCallback() {
        DisplayableView.Callback callback = displayCallback;
        displayCallback = null;
        return callback;
    }

    /** Keeps the action for the end of the auction's close, then closes the auction. */
    private void showCallbackFlowStep(BaseActivity.Callback action) {
        displayCallback = action != null ? action::call : null;
        closeAuction(true);
    }

    /** The expanded content's distance from its laid-out place. */
    private int getContentOffset() {
        return extraOffset;
    }

    /** The user cancelled the automatic search: it stops and is shown cancelled. */
    private void cancelAutoSearch() {
        AutoSearchTimer.getInstance().cancel();
        resetAutoSearchState();
        stopAutoSearch();
        switchOrderState(OrderState.AUTO_SEARCH_CANCELED);
    }

    /** The user cancelled the crew availability check: it is shown cancelled. */
    private void cancelAvailabilityCheck() {
        isCrewCheckInProgress = false;
        switchOrderState(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED);
    }

    /** Gives the bottom container back the layout it had before the chat changed it. */
    private void resetBottomLayout() {
        if (bottomContainer != null && savedLayoutParams != null) {
            bottomContainer.setLayoutParams(savedLayoutParams);
            bottomContainer.requestLayout();
        }
    }

    /** Keeps the bottom container's own layout, to give it back after the chat. */
    private void setupBottomContainer() {
        savedLayoutParams = new ConstraintLayout.LayoutParams(
                (ConstraintLayout.LayoutParams) bottomContainer.getLayoutParams());
    }

    /** Loads the service's order settings; once they are in, a resume asks no more. */
    private void loadOrderData() {
        Disposable subscription = AppController.getInstance().observeReadiness().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ready -> isDataLoaded = ready, error -> logError(error));
        disposables.add(subscription);
    }

    /** The map leaves room for the panels over it. */
    private void restoreMapPadding() {
        if (mapView != null && canUpdateMapPadding()) {
            mapView.setBottomPadding(getBottomPadding());
        }
    }

    private void onAuctionExpandStarted() {
        crewsAnimating = true;
        touchableMapLayer.setMapUserInteractionEnabled(false);
    }

    private void onAuctionExpandFinished() {
        crewsAnimating = false;
        auctionView.refresh();
    }

    private void onBottomBlockExpandStarted() {
        crewsAnimating = true;
    }

    private void onBottomBlockExpandFinished() {
        crewsAnimating = false;
        restoreMapPadding();
    }

    /** The funds are not known: the client is offered to fill them. */
    private void onFundsStateMissing() {
        hideFundsProgress();
        showFundsFillingDialog(false, canRefillBalanceByCard(), false, createFundsTopUpListener());
    }

    private void hideFundsProgress() {
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingMessage.setVisibility(View.GONE);
    }

    /** Brings the order's content back in full view, as the animations may have faded it. */
    private void resetOrderAppearance() {
        orderContentView.setAlpha(1f);
        orderContentView.setVisibility(View.VISIBLE);
    }

    /** Keeps what a back press runs next, once. */
    private void setPanelCallback(BaseActivity.Callback callback) {
        lastActivityRef = new WeakReference<>(callback);
    }

    /** Shows the stored order as the service last reported it. */
    private void showCreatedOrder() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        if (order != null) {
            updateOrderState(order);
        }
    }

    /** Shows the order a link named; the screen is rebuilt when it showed another order. */
    private void handleDeepLinkResult(String orderId) {
        if (AppController.getInstance().isRestartRequired()) {
            recreate();
        } else {
            refreshOrderStatus();
        }
    }

    private void cancelUpdateSubscription() {
        if (updateSubscription != null) {
            updateSubscription.dispose();
            updateSubscription = null;
        }
    }

    /** Writes the zone into the order's update; an update is sent only when there is one. */
    private boolean shouldUpdateOrderInZone(AppController appController, TaxophoneTimeZone zone) {
        applyDepartureTimezone(appController, zone);
        return appController.getUpdatedOrder() != null;
    }

    /** Puts the pin back to its idle look, without an address pending. */
    private void resetPinState() {
        if (pinView != null) {
            resetPinAddress();
            pinView.reset(false);
        }
    }

    private int getContentCornerRadius() {
        return (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
    }

    /** The pin shows while the order is still being made. */
    private void updatePinVisibility() {
        AnimationUtils.animateVisibility(pinView, !isOrderCreated(), null);
    }

    /** Puts the crews to choose from in the bottom panel. */
    private void showCrewsInFooter() {
        orderContentView.showAvailableCrewsState();
        showInContainer(bottomContainer, bottomCrewView);
        bottomCrewView.setSelectionEnabled(true);
        bottomCrewView.refresh();
    }

    /** Tells the payment provider about this device, then prepares the order's payment. */
    private void requestPaymentDevice(boolean showPayment) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Disposable subscription = paymentManager.loadDeviceInfo(paymentManager.getDeviceFingerprint(this))
                .flatMapCompletable(info -> createPaymentResult())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (showPayment) {
                        orderContentView.showPaymentPanel();
                    }
                }, error -> logError(error));
        disposables.add(subscription);
    }

    /** Tells the payment provider about this device before the order is made. */
    private SingleSource toDeviceInfo(String deviceId, Object transaction) {
        return PaymentManager.getInstance().loadDeviceInfo(deviceId);
    }

    /** No order is made while the client owes a debt. */
    private static void checkPreliminaryInfo(SelectCrewActivity activity, Object info)
            throws OrderExceptions.DebtException {
        activity.checkDebt((OrderPreliminaryInfo) info);
    }

    /** A crew took the order, whose state is followed from now on, or it was cancelled first. */
    private void onOrderAccepted(Boolean accepted) {
        crewsLoaded = true;
        if (accepted) {
            subscribeToOrderUpdates();
        } else {
            onOrderCancelled();
        }
    }

    /** The answer to the dialog about a refused attribute of an order update. */
    private static class AttributeRetryCallback implements AttributeDialog.Callback {

        private final SelectCrewActivity activity;
        private final AppController controller;
        private final OrderAlertInfo settings;

        AttributeRetryCallback(SelectCrewActivity activity, AppController controller, OrderAlertInfo settings) {
            this.activity = activity;
            this.controller = controller;
            this.settings = settings;
        }

        /** The update is dropped: the work copy goes back to the order and the progress ends. */
        @Override
        public void onCancel() {
            controller.resetOrderWorkCopy();
            activity.hideProgress();
            activity.onOrderUpdateFinished();
            activity.isOrderUpdating = false;
        }

        /** The corrected order is sent again. */
        @Override
        public void onEdit() {
            controller.setRetryPending(false);
            if (settings != null && settings.getOrder() != null) {
                controller.setUpdatedOrder(settings.getOrder());
            }
            activity.isOrderUpdating = false;
            activity.checkOrderUpdates();
        }

        /** The dialog put the chosen value into the order; it is sent again. */
        @Override
        public void onOptionSelected(int option) {
            onEdit();
        }
    }
    // endregion

    @Override
    public void finishOrderCreation() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        Location location = LocationProvider.getInstance().getLastLocation();
        UncreatedOrder previousUncreatedOrder = AppController.getInstance().getUncreatedOrder();
        // The current order, last location and uncreated order are captured before both are
        // cleared, because the branches below still need them.
        AppController.getInstance().clearCurrentOrder();
        AppController.getInstance().clearUncreatedOrder();
        AppSessionManager.getInstance().endSession();
        runPendingCallback();
        if (order != null) {
            attachAddressesToOrder(order, location);
        } else {
            // With no created order, the captured addresses are copied only into an uncreated
            // order that exists again after clearing. If none exists, they are dropped.
            if (previousUncreatedOrder != null) {
                UncreatedOrder newUncreatedOrder = AppController.getInstance().getUncreatedOrder();
                if (newUncreatedOrder != null) {
                    newUncreatedOrder.setAddresses(previousUncreatedOrder.getAddresses());
                    AppController.getInstance().setUncreatedOrder(newUncreatedOrder);
                }
            }
        }
        // Navigation matches handleBack: new and auto-search orders just finish, while a restored
        // order also resets the crew and the stored order and reopens MainActivity. Unlike
        // handleBack, finishingOrderCreation is not reset here.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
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
        scheduleSearchTimeout();
        PaymentManager paymentManager = PaymentManager.getInstance();
        AppController appController = AppController.getInstance();
        String paymentToken = PaymentManager.getInstance().getDeviceFingerprint(this);
        // Same sequence as sendOrderRequest, but with the auto-search builders and handlers.
        // crewsRequested is set before the request starts.
        Disposable orderSubscription = paymentManager.createWalletTransaction()
                .flatMap(transaction -> toDeviceInfo(paymentToken, transaction))
                .flatMap(deviceInfo -> requestWithDeviceInfo(this, (DeviceInfo) deviceInfo))
                .subscribeOn(Schedulers.io())
                .doOnSuccess(preliminaryInfo -> checkPreliminaryInfo(this, preliminaryInfo))
                .flatMap(preliminaryInfo -> createOrderAfterCost(appController, (OrderPreliminaryInfo) preliminaryInfo))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> dispatchCreateOrderResponse(this, (OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> toPaymentStatusRequest(this, paymentManager, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderCreated(AppController.getInstance().getOrderCreatingResponse()),
                        throwable -> onCreateOrderError(this, (Throwable) throwable));
        disposables.add(orderSubscription);
    }

    @Override
    public void updatePriceText(PaymentOptionsForEdit paymentOptionsForEdit, String payForOrderText) {
        if (footerButton != null) {
            CrewType selectedCrewType = AppController.getInstance().getSelectedCrewType();
            if (paymentOptionsForEdit == null
                    || !AppController.getInstance().isPriceDisplayEnabled()
                    || !needToShowEstimate(selectedCrewType)) {
                // The plain button text is used when there are no payment options, price display
                // is off, or the selected crew type needs no estimate. Clearing the strike-through
                // price keeps an old one from staying on screen.
                footerButton.setWithoutDiscountPrice(null);
                footerButton.setText(payForOrderText);

            } else {
                double total = paymentOptionsForEdit.getTotalSum();
                double bonusSum = paymentOptionsForEdit.getBonusSum();
                // "~" marks an approximate price
                String tildeSign = isEstimateFinal(selectedCrewType) || !(total > 0) ? "" : "~";
                if (bonusSum > 0) {
                    // Worked example: total 500 and bonus 120 give 380, shown next to the full
                    // total formatted as "~500". The value is floored at 0, so total 100 with
                    // bonus 150 shows 0, not -50.
                    double sumWithoutBonus = Math.max(total - bonusSum, 0);
                    String fullPrice = String.format("%1$s%2$s", tildeSign, PaymentManager.getInstance().formatSumText(total));
                    showDiscountPrice(sumWithoutBonus, fullPrice, tildeSign);

                } else {
                    if (!paymentOptionsForEdit.useBonus()) {
                        showPlainPrice(paymentOptionsForEdit.getTotalSum(), payForOrderText, tildeSign);

                    } else {
                        // When bonuses are used but bonusSum is 0, the current-order discount is
                        // subtracted instead. It is floored at 0 in the same way.
                        double sumWithoutBonus = Math.max(total - paymentOptionsForEdit.getDiscountForCurrentOrder(), 0);
                        String fullPrice = String.format("%1$s%2$s", tildeSign, PaymentManager.getInstance().formatSumText(total));
                        showDiscountPrice(sumWithoutBonus, fullPrice, tildeSign);

                    }
                }
            }
        }
    }

    @Override
    public void disposeSubscription() {
        // The reference is set to null so a second call does nothing.
        if (auctionDisposable != null) {
            auctionDisposable.dispose();
            auctionDisposable = null;
        }
    }

    @Override
    public void onCrewPicked() {
        checkCrewAvailability();
    }

    @Override
    public void setCrewAlpha(boolean isVisible) {
        if (statusView != null) {
            if (isVisible) {
                statusView.enable();
                // The dim overlay is clear when the list is enabled and at half opacity when it is
                // disabled.
                statusView.dimView.setAlpha(0f);
            } else {
                statusView.disable();
                statusView.dimView.setAlpha(0.5f);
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
        requestLocation(this::updateMapPosition, true);
    }

    /**
     * Does nothing when there is no current order.
     */
    @Override
    public void refreshOrderCost() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            Disposable disposable = OrderService.getInstance().loadOrderCost(order.getOrderId())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cost -> onOrderCostLoaded(this, cost),
                            error -> onLoadError(this, error));
            disposables.add(disposable);
        }
    }

    /**
     * Only sets a flag on the map. Before the map exists, or after onDestroy has nulled it, the
     * call is a no-op.
     */
    public void requestCrewsUpdate() {
        final MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void setTouchInterception(boolean vertical, boolean horizontal) {
        interceptVertical = vertical;
        interceptHorizontal = horizontal;
        // The layout intercepts touches if either direction is requested.
        interceptLayout.setInterceptable(horizontal || vertical);
    }

    /**
     * The map's marker mode is saved before it is overwritten with ORDER_EDIT, so the earlier mode
     * is not lost. The map and pin both get the same order work copy. pendingAction is not run
     * directly; it is wrapped and handed to the enter transition.
     */
    @Override
    public void startOrderEdit(AddressType addressType, UpdatedOrder order, Runnable pendingAction) {
        final MapView mapView = this.mapView;
        if (mapView != null) {
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(ContentState.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            // The map picks the address by moving, from the address being changed.
            mapView.setCanGeocodeFromMapPosition(true);
            mapView.focusOnAddress(addressType);
            mapView.refresh();
        }
        final MapViewTouchableLayer touchableMapLayer = this.touchableMapLayer;
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(true);
        }
        final PinView pinView = this.pinView;
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            updateRoutePin(addressType, order);
            pinView.refresh();
        }
        panelSlider.runEnterTransition(createAnimationParams(null), createAnimationCallback(pendingAction));
    }

    /**
     * In DRIVER_LOCATION mode the locate button only switches the map to the driver markers and
     * never requests the device location.
     */
    @Override
    public void onLocateRequested() {
        if (addressView.getWorkMode() == ClickListenerHost.WorkMode.DRIVER_LOCATION) {
            final MapView mapView = this.mapView;
            if (mapView != null) {
                mapView.setMarkersDisplayingType(ContentState.DRIVER_LOCATION);
                mapView.refresh();
            }
        } else {
            addressView.setLocationMode(false);
            requestLocation(this::updateMapPosition, true);
        }
    }

    /**
     * Returns silently if card payment is off, the card id is null or empty, there is no current
     * order, or the order has no payment id.
     */
    @Override
    public void payWithCard(String cardId) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentOptions().useCard()) {
            return;
        }
        if (cardId != null && !TextUtils.isEmpty(cardId)) {
            final CreatedOrder order = AppController.getInstance().getCurrentOrder();
            if (order == null) {
                return;
            }
            final String paymentId = paymentManager.getPendingPaymentId(order.getOrderId());
            if (paymentId != null && !TextUtils.isEmpty(paymentId)) {
                Disposable disposable = paymentManager.payWithCard(paymentId, cardId)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(payment -> onCardPayment(this, (CardPayment) payment),
                                error -> onLoadError(this, (Throwable) error));
                paymentDisposables.add(disposable);
            }
        }
    }

    /**
     * The caller's event is reused and its action is changed in place, so after this call it holds
     * ACTION_UP. DOWN must be dispatched before UP for the pair to read as one tap.
     */
    @Override
    public void onTouchTapped(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    @Override
    public void showStatusMessage(int resourceId) {
        showSnackbar(rootLayout, resourceId, false);
    }

    @Override
    public void openMainMenu() {
        AnimationBackdrop.showWithBackdrop(mainMenuView, slideView.getBlackBackground(), this::onMainMenuShown,
                this::closeMainMenu);
    }

    @Override
    public void openAddCard(String cardId) {
        AddCardActivity.start(this, cardId);
    }

    @Override
    public void closeMyLocation() {
        updateRootPadding();
        panelSlider.runExitTransition(createAnimationParams(null), this::onMyLocationClosed);
    }

    @Override
    public void showInfoDialog() {
        DialogLauncher.show(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    @Override
    public void onAddressCleared() {
    }

    @Override
    public void onSearchStarted() {
    }

    /**
     * Positions without coordinates are ignored. A position with coordinates is always stored as
     * the map location, but the address view only follows it while isLocationLocked is false.
     */
    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        if (position != null && position.withCoordinates()) {
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            AppController.getInstance().setMapLocation(location);
            final ClickListenerHost addressView = this.addressView;
            if (addressView != null && !isLocationLocked) {
                addressView.setLocation(location);
                addressView.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void onSearchStopped() {
    }

    @Override
    public void onOrderUpdated() {
        hideCrewInfo();
        showOrderProgress();
    }

    /**
     * Ignored without a current order. Any earlier auction handle goes through f() and is cleared
     * before the new request is sent, so auctionDisposable refers to at most one request.
     */
    @Override
    public void onAuctionPriceSelected(int price) {
        final CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            final Disposable disposable = auctionDisposable;
            if (disposable != null) {
                disposable.dispose();
                auctionDisposable = null;
            }
            sendAuctionRequest(new AuctionRequestParam(order.getOrderId(), price));
        }
    }

    /**
     * With SOFT_INPUT_ADJUST_PAN the window is panned to keep the focused field above the keyboard
     * rather than resized.
     */
    @Override
    public void enableAdjustPan() {
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onFooterButtonSelected(StatusView.ButtonState buttonState, StatusView.FailInfo failInfo) {
        // Taken before any reset below, which sets it back to null.
        cancelledOrderState = getCurrentOrderState();
        // -1 marks the absence of a current order.
        long orderId;
        if (AppController.getInstance().getCurrentOrder() != null) {
            orderId = AppController.getInstance().getCurrentOrder().getOrderId();
        } else {
            orderId = -1L;
        }
        // With no order and a fail reason, all draft order data, history and the screen are reset
        // and the activity is finished. The chat is closed first if it is open.
        if (orderId < 0L && failInfo != null) {
            hideKeyboard();
            if (chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                closeChat();
            }
            AppController.getInstance().clearOrderRequest();
            OrdersHistoryProvider.getInstance().setCachedItems(null);
            AppController.getInstance().clearServices();
            AppController.getInstance().clearComment();
            AppController.getInstance().clearPreliminaryTime();
            AppController.getInstance().clearAddresses();
            AppController.getInstance().clearTariff();
            AppController.getInstance().clearPayment();
            AppController.getInstance().clearSelectedCrew();
            AppController.getInstance().clearAttachments();
            AppController.getInstance().clearAuction();
            AppController.getInstance().clearOrderExtras();
            resetOrderScreen();
            cancelledOrderState = null;
            finish();
            return;
        }
        Disposable disposable = AppController.getInstance().requestOrderState(orderId)
                .filter(response -> checkOrderState(response))
                .flatMapCompletable(response -> getCachedPayment(response))
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(PaymentManager.getInstance()::completeWalletTransaction))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(() -> handleFooterAction(buttonState, orderId),
                        error -> onFooterActionFailed(this, failInfo, error));
        disposables.add(disposable);
    }

    /**
     * Errors go to the shared ErrorHandler rather than to this screen.
     */
    @Override
    public void loadCrews() {
        Disposable disposable = CrewsProvider.getInstance().loadCrews().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> onCrewsLoaded(this, crews), ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * While the chat is hidden and no overlay is open, the map switches to the ripple animation
     * with all touch handling off. Otherwise the mode is only deferred into markersDisplayingType.
     */
    public void showAutoSearchMode() {
        final OrderParams orderParams = OrderParams.getInstance();
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN
                    && !this.orderContentView.isFullyExpanded()) {
                slideView.collapse();
                mapView.setMarkersDisplayingType(ContentState.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                // Bottom padding is applied only once the map reports ready.
                if (isMapReady) {
                    mapView.setBottomPadding(getBottomPadding());
                }
                mapView.refresh();
            } else {
                markersDisplayingType = ContentState.RIPPLE_ANIMATION;
            }
        }
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setOrderState(OrderContentState.ORDER_AUTO_SEARCH);
            this.orderContentView.refreshContent();
        }
        final OrderContentView currentContentView = this.orderContentView;
        if (currentContentView != null && currentContentView.getAnimatingState() != ContainerState.COLLAPSED
                && !this.orderContentView.isDetailsOpened() && !this.orderContentView.isInEditMode()) {
            final DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
            // slideView.collapse() is the last operand, so because of short-circuiting it only
            // runs when all earlier checks pass. The panel is shown only when that call returns
            // false. It also requires that no auction is running.
            if (auctionView.getDisplayState() != visible && cancelOrderView.getDisplayState() != visible
                    && (!orderParams.isAuctionEnabled() || !orderParams.isAuctionStarted())
                    && !slideView.collapse()) {
                showStatusView();
            }
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::loadCrews);
    }

    @Override
    public void onListScrolled() {
    }

    @Override
    public boolean onOrderError(Throwable throwable) {
        return handleError(throwable);
    }

    @Override
    public void onMenuItemsChanged() {
    }

    /**
     * The current order and the last location are read before the reset calls so that
     * fillOrderParams can still use them. If there is no current order, the order remembered from
     * an earlier finish is used instead.
     */
    public void onOrderFinished() {
        final CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            lastOrder = order;
        }
        final Location location = LocationProvider.getInstance().getLastLocation();
        stopStatePolling();
        UsageStats.getInstance().onOrderFinished();
        AppController.getInstance().resetCurrentOrder();
        AppController.getInstance().resetOrderDraft();
        final UncreatedOrder uncreatedOrder = AppController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            addressList = uncreatedOrder.getAddresses();
        }
        AppSessionManager.getInstance().endSession();
        PaymentManager.getInstance().setSettingsChanged(true);
        attachAddressesToOrder(order == null ? lastOrder : order, location);
        subscribeToOrderUpdates();
        crewSelected = false;
    }

    /**
     * Long press on the map is allowed only when the client settings permit map editing. The map
     * change is deferred, as in the other modes, while the chat or overlay is open.
     */
    public void showOrderedCrewMode() {
        stopAutoSearch();
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN
                    && !this.orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                final boolean longPressable = AppSettings.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.refresh();
            } else {
                markersDisplayingType = ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.refreshContent();
            // Avoids showing the selection state again when it is already shown.
            if (this.orderContentView.getAnimatingState() != ContainerState.SELECTION) {
                this.orderContentView.showSelectionState();
            }
        }
    }

    /**
     * A crew is selected only when selection is allowed, the available list is non-empty and the
     * event carries a positive id that matches an entry in that list.
     */
    @Override
    public void onCrewAccepted(CrewEvent event) {
        final List crewList = OrderParams.getInstance().getAvailableCrews();
        if (isCrewSelectionAllowed() && crewList != null && !crewList.isEmpty() && event != null) {
            final Integer crewId = event.getCrewId();
            if (crewId != null && event.getCrewId().intValue() > 0) {
                for (CrewInfo info : (List<CrewInfo>) crewList) {
                    if (info != null && info.getId() == crewId.intValue()) {
                        orderContentView.setListItemSelected(true);
                        AppController.getInstance().setSelectedCrew(info);
                        bottomCrewView.reset();
                        orderContentView.updateSelection();
                        orderContentView.refreshContent();
                        mapView.refresh();
                        crewSelected = true;
                        expandBottomBlock(createAnimationParams(null), null);
                        UsageStats.getInstance().onCrewSelected();
                        logCrewSelectOnMap();
                    }
                }
            }
        }
        // Separate from the selection above: an event whose crew id is exactly -105 triggers
        // showRoadEvent, but only when crew options exist and map editing is allowed.
        if (!AppSettings.getInstance().getCrewOptions().isEmpty() && event != null
                && event.getCrewId() != null && event.getCrewId().intValue() == MapView.ROAD_EVENT_MARKER && AppSettings.getInstance().isRoadEventsEnabled()) {
            showRoadEvent(event);
        }
    }

    /**
     * Order, trip, chat, preliminary and payment state are all cleared before the finish screen
     * starts, so that screen never sees the old order.
     * Views and payment state are cleared before FinishOrderActivity starts, then this activity
     * closes.
     */
    public void finishOrder() {
        stopAutoSearch();
        unlockOrderUi();
        AppController.getInstance().clearCreatedOrder();
        TripTracker.getInstance().reset();
        AppController.getInstance().clearUpdatedOrder();
        AppController.getInstance().clearChatMessages();
        AppController.getInstance().clearPreliminaryInfo();

        cancelSecondarySubscription();

        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setOrderState(null);
        }
        clearOrderViews();

        PaymentManager.getInstance().partialReInit();
        PaymentManager.getInstance().resetPaymentState();

        FinishOrderActivity.start(this);
        // The pending action runs before finish(), while this activity is still the one holding
        // the reference.
        runPendingCallback();
        finish();

        refreshOrderViews();
    }

    /**
     * The flag is reset first, so this work runs once for each onSlidePanelOpened call.
     * isFirstLaunch becomes false after every animation end, whether or not that work ran.
     */
    @Override
    public void onAnimationEnd() {
        if (isOrderDetailsShown) {
            isOrderDetailsShown = false;
            final OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationHelper.animateHeight(interceptLayout, getAvailablePanelHeight());
                // Required fields take precedence over the footer, but only while editing is not
                // locked.
                if (!AppController.getInstance().isEditingLocked() && hasRequiredFields()) {
                    this.orderContentView.showRequiredFields();
                } else {
                    final boolean isBottom = panelSlider.getPosition() == PanelSlider.Position.BOTTOM;
                    if (isBottom) {
                        this.orderContentView.scrollToBottom();
                    }
                    this.orderContentView.showFooter(isBottom);
                    updateFooter();
                }
            }
            final CrewListenerHost bottomCrewView = this.bottomCrewView;
            if (bottomCrewView != null) {
                bottomCrewView.setExpanded(false);
            }
            final DisplayableView auctionView = this.auctionView;
            // The auction view takes precedence over the cancel view, so at most one of them is
            // faded back to full alpha over 150 ms. The overlay is always faded in.
            if (auctionView != null && auctionView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                auctionView.animate().alpha(1.0F).setDuration(150L).start();
            } else {
                final CrewDisplayView cancelOrderView = this.cancelOrderView;
                if (cancelOrderView != null
                        && cancelOrderView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                    cancelOrderView.animate().alpha(1.0F).setDuration(150L).start();
                }
            }
            final View overlayView = this.overlayView;
            if (overlayView != null) {
                overlayView.animate().alpha(1.0F).setDuration(150L).start();
            }
        }
        isFirstLaunch = false;
    }

    /**
     * The overlay returns only if the content panel is not fully expanded. The bottom container
     * gets back the layout params saved for it, when any exist.
     */
    @Override
    public void closeChat() {
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null && !contentView.isFullyExpanded()) {
            final View overlayView = this.overlayView;
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
        final View container = bottomContainer;
        if (container != null) {
            final ViewGroup.LayoutParams params = savedLayoutParams;
            if (params != null) {
                container.setLayoutParams(params);
                bottomContainer.requestLayout();
            }
        }
        final ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        }
        final AnimationParams transition = createAnimationParams(null);
        final ConstraintLayout layout = (ConstraintLayout) this.rootLayout;
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.clear(R.id.select_crew_activity_bottom_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.select_crew_activity_bottom_container, ConstraintSet.BOTTOM, R.id.select_crew_activity_root_view, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(layout);
        restoreMapPadding();
        panelSlider.runExitTransition(transition, this::onChatHidden);
        // The locate and menu buttons come back only while an order is active.
        if (AppController.getInstance().hasActiveOrder()) {
            setLocateButtonVisible(true);
            setOrdersButtonVisible(true);
        }
    }

    /**
     * Map interaction and long press stay off in this mode. As in the other modes, the change is
     * deferred while the chat or overlay is open.
     */
    public void showAvailableCrewsMode() {
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN
                    && !orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayingType = ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void updateMenuItems() {
        super.updateMenuItems();
    }

    /**
     * The order and location are read before the resets so that fillOrderParams still gets them.
     */
    public void onOrderCancelled() {
        final CreatedOrder order = AppController.getInstance().getCurrentOrder();
        final Location location = LocationProvider.getInstance().getLastLocation();
        AppController.getInstance().resetCurrentOrder();
        AppController.getInstance().resetOrderDraft();
        stopStatePolling();
        AppSessionManager.getInstance().endSession();
        attachAddressesToOrder(order, location);
        // For new and auto-search orders the screen simply closes. For a restored order the crew
        // choice is cleared, any active notification is cancelled and the main screen is opened.
        // Other modes keep the screen open.
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER) && !orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                AppController.getInstance().setSelectedCrew(null);
                if (OrderStorage.getInstance().isActive()) {
                    OrderStorage.getInstance().setActive(false);
                    OrderStorage.getInstance().clear();
                }
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }
        // finish() only schedules closing, so this line and the flag reset below run in every
        // branch.
        clearOrderViews();
        crewSelected = false;
    }

    @Override
    public void onSlidePanelOpened() {
        isOrderDetailsShown = true;
        updateRootPadding();
        hideKeyboard();
        hideOverlayView();
        panelSlider.attachTo(interceptLayout);
        orderContentView.stopAnimations();
        // The footer is hidden here. onAnimationEnd shows it again, or shows the required fields
        // instead.
        orderContentView.hideFooter();
        // Панель считается раскрытой вверх, если занимает больше трёх четвертей экрана
        PanelSlider.Position position;
        // For example, on a 2000 px screen the limit is 1500 px, and a height of exactly 1500
        // counts as BOTTOM. The int cast truncates, so on a 1999 px screen the limit is 1499.
        if (interceptLayout.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            position = PanelSlider.Position.TOP;
        } else {
            position = PanelSlider.Position.BOTTOM;
        }
        panelSlider.setPosition(position);
    }

    @Override
    public void disableFooterButton() {
        footerButton.setEnabled(false);
    }

    public void enableConfirmButton() {
        ordersButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Code 422 passes its data to attachment handling,
        // 421 reloads payment info, and any other code is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleAttachmentResult(data);
            } else if (requestCode == 421) {
                final OrderContentView contentView = this.orderContentView;
                if (contentView != null) {
                    contentView.reloadPaymentInfo();
                }
            }
        }
    }

    /**
     * Nothing happens while isBackBlocked is set. Otherwise only the first matching layer is
     * closed, in this order: menu, auction, cancel view, address view, chat, edit mode, details.
     */
    @Override
    public void onBackPressed() {
        final AppController appController = AppController.getInstance();
        final CreatedOrder order = appController.getCurrentOrder();
        if (!isBackBlocked) {
            if (mainMenuView.isAttachedToWindow()) {
                closeMainMenu();
            } else {
                final DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
                if (auctionView.getDisplayState() == visible) {
                    closeAuction(false);
                } else if (cancelOrderView.getDisplayState() == visible) {
                    closeCancelOrderView(false);
                } else if (addressView.getDisplayState() == visible) {
                    closeAddressView();
                } else if (chatView.getDisplayState() == visible) {
                    closeChat();
                } else if (orderContentView.isInEditMode()) {
                    // The check flag and the done-button flag are cleared before edit mode is
                    // left.
                    isCheckingOrder = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.exitEditMode();
                } else if (orderContentView.isDetailsOpened()) {
                    // With an assigned crew, back collapses the crew info; otherwise it closes the
                    // details.
                    if (order != null && order.getAssignedCrew() != null) {
                        animateToCollapsed(createAnimationParams(null), null);
                    } else {
                        closeDetails(null);
                    }
                } else if (order != null) {
                    backPressCallback = () -> appController.onLeaveOrderScreen();
                    super.onBackPressed();
                } else {
                    AppController.getInstance().resetCurrentOrder();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen(MenuActivity.Screen.SELECT_CREW_ACTIVITY);
        // Must run before the orderMode check below, which depends on what the intent supplied.
        readIntent();
        // The layout is set before initViews so the views can be found.
        setContentLayout(R.layout.activity_select_crew);
        menuController = createMenuController();
        findViews();
        initRootLayout();
        setupSystemBars();
        initHandler();
        // Without an order mode, only the base views are set up. The mode is resolved and the main
        // screen is opened; the map, panels and subscriptions are never created.
        if (orderMode == null) {
            detectOrderMode();
            returnToMainScreen();
            return;
        }
        initMapView();
        initPinView();
        initOrderContentView();
        initStatusView();
        initDisplayableView();
        initCrewDisplayView();
        initChatView();
        initSlideView();
        initMainMenuView();
        initAddressView();
        initCrewListenerHost();
        setupFooterButton();
        initTouchableLayer();
        initOverlay();
        initPanelSlider();
        subscribeToOrderUpdates();
        subscribeToCrews();
        subscribeAuctionUpdates();
        subscribeChatUpdates();
        subscribePaymentUpdates();
        subscribeMapUpdates();
        subscribeLocationUpdates();
        applyTariff(AppController.getInstance().getSelectedTariffId());
        initKeyboardListener();
        // Runs last, after every view and subscription exists.
        restoreState();
    }

    /**
     * Views are released and their fields nulled, so later callbacks that check these fields for
     * null, such as requestCrewsUpdate, do nothing. The map's listener is removed after release.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();
        paymentDisposables.clear();
        stopStatePolling();
        releaseHandlers();
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.release();
            this.orderContentView = null;
        }
        final StatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.release();
            this.statusView = null;
        }
        final MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.release();
            this.mapView.setListener(null);
            this.mapView = null;
        }
        final ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.release();
            this.chatView = null;
        }
        // addressView is only dropped; no release call is made on it.
        if (addressView != null) {
            addressView = null;
        }
        final SlideView slideView = this.slideView;
        if (slideView != null) {
            slideView.release();
            this.slideView = null;
        }
        lastOrder = null;
        Glide.get(this).clearMemory();
        releaseMenuController();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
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
        setSoftInputAlwaysHidden();
        // The paused flag is set only when the chat is empty; onResume() clears it under the same
        // condition.
        if (isAuctionListOpened()) slideView.setActivityPaused(true);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isOrderPendingResume()) {
            sendOrderRequest();
        }
        // Crew and order-counter subscriptions start only once an order mode has been set.
        if (orderMode != null) {
            subscribeToCrews();
            updateOrdersCounter(0);
            subscribeToCounter();
        }
        awaitingDialogShown = false;
        resumeMapUpdates();
        logScreenView();
        if (hasAssignedCrewOrNotNew()) {
            handleAutoPaymentHoldState();
        }
        // The blocked-bonus flag is reset after it is handled, so a later resume does not notify
        // and reload crews again.
        if (orderContentView != null && PaymentManager.getInstance().isBonusBlocked()) {
            orderContentView.onBonusBlocked();
            PaymentManager.getInstance().setBonusBlocked(false);
            loadCrews();
        }

        if (isAuctionListOpened()) slideView.setActivityPaused(false);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map is attached before it is started; onStop() stops it and detaches its listeners
        // before super.onStop().
        attachMapView();
        if (mapView != null) mapView.resume();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.pause();
            mapView.setListener(null);
        }
        super.onStop();
    }


    // Recalculates the preliminary cost of the changed order
    @Override
    public void onOrderUpdated(UpdatedOrder order) {
        AppController appController = AppController.getInstance();
        if (appController.isOrderFlowActive()) {
            if (this.orderContentView != null) {
                this.orderContentView.setCostLoading(true);
            }
            // The request runs only while the order flow is active, and the price view is put in
            // its loading state before it starts. The handlers receive this activity explicitly.
            Disposable disposable = appController.loadPreliminaryInfo(order)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> onPreliminaryInfoLoaded(this, info),
                            throwable -> onPreliminaryInfoError(throwable));
            disposables.add(disposable);
        }
    }

    @Override
    public void onSendOrderClick() {
        sendOrderRequest();
    }

    @Override
    public void disableConfirmButton() {
        ordersButton.setEnabled(false);
    }

    public void updateMapForCrewState() {
        cancelSecondarySubscription();
        if (mapView != null) {
            // Same rule as on arrival: the marker type is applied only when the chat is hidden and
            // the content is not fully expanded, otherwise it is stored.
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN && !orderContentView.isFullyExpanded()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = AppSettings.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.updateMarkers();
            } else {
                markersDisplayingType = ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (cancelOrderView != null && cancelOrderView.getDisplayState() == DisplayableView.DisplayState.VISIBLE
                && !AppController.getInstance().hasActiveAuction()) {
            setAuctionMode(false);
        }
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refreshContent();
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
        animateToCollapsed(createAnimationParams(null), this::hideOrderContent);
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
                if (OrderStorage.getInstance().isActive()) {
                    OrderStorage.getInstance().setActive(false);
                    OrderStorage.getInstance().clear();
                }
                MainActivity.start(this);
            }
        }
        finish();
    }

    @Override
    public void refreshOrderStatus() {
        // The cancelled state is read before the status request is made.
        cancelledOrderState = getCurrentOrderState();
        Disposable disposable = AppController.getInstance().loadOrderStatus()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(PaymentManager.getInstance()::completeWalletTransaction))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::clearOrderViews, throwable -> onStatusError(throwable));
        disposables.add(disposable);
    }

    @Override
    public void onMapTouchEvent(MotionEvent event) {
        // The event is first forwarded to the bottom container so it receives map touches too.
        bottomContainer.dispatchTouchEvent(event);
        // getAction() keeps the pointer index bits, so secondary-pointer events match neither
        // case. Moves and cancels are also ignored here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mapTouchInProgress = true;
                if (addressView != null && chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                    addressView.setFinishButtonEnabled(false);
                }
                // A pending reset of the user's interaction is stopped as soon as the user touches
                // the map.
                if (userInteractionReset != null && !userInteractionReset.isDisposed()) {
                    userInteractionReset.dispose();
                }
                mapView.setTouchedByUser(true);
                if (orderContentView != null && orderContentView.isAddressPickingMode()) {
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(true);
                        // The pin is lifted only once per gesture. A repeated down event while it
                        // is already lifted does not restart the geocode state.
                        if (pinView != null && !pinView.isLifted()) {
                            pinView.setGeocodeInProgress(true);
                            pinView.setLifted(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mapTouchInProgress = false;
                onTouchReleased();
                break;
        }
    }

    @Override
    public void onExpandClick() {
        expandBottomBlock(createAnimationParams(null), null);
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
            if (OrderStorage.getInstance().isActive()) {
                OrderStorage.getInstance().setActive(false);
                OrderStorage.getInstance().clear();
            }
            if (restoredOrdersSize > 0) {
                CurrentOrdersActivity.start(SelectCrewActivity.this, getOrdersCount());
            } else {
                MainActivity.start(SelectCrewActivity.this);
            }
        }
        PaymentManager.getInstance().setForceCardSelection(currentForceChoice);
        if (restoredOrdersSize > 0 && !orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            CurrentOrdersActivity.start(SelectCrewActivity.this, getOrdersCount());
        }
        finish();
    }

    @Override
    public void onPanelHidden() {
        if (statusView != null) {
            // The crew list goes into the bottom container only when neither the cancel view nor
            // the chat is visible and the chat was not dismissed. cancelOrderView and chatView
            // must be non-null.
            if (cancelOrderView.getDisplayState() != DisplayableView.DisplayState.VISIBLE &&
                    chatView.getDisplayState() != DisplayableView.DisplayState.VISIBLE
                    && !chatDismissed)
                replaceContainerView(R.id.select_crew_activity_bottom_container, statusView);
        }
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderContentState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refreshContent();
            }
        }

    }

    @Override
    public void onMapLongPress(MotionEvent motionEvent) {
        boolean longPressable = AppSettings.getInstance().isRoadEventsEnabled();
        // A long press does nothing when road events are disabled.
        if (longPressable) {
            MapGeoPosition position = mapView.toGeoPosition(motionEvent.getX(), motionEvent.getY());
            CrewTypesListener roadEventCreationDialog = new CrewTypesListener();
            roadEventCreationDialog.setListener(this);
            roadEventCreationDialog.setPosition(position);
            // The fragment manager identifies the dialog by this tag.
            String tag = "ROAD_EVENT_CREATION_DIALOG_TAG";
            roadEventCreationDialog.showDialog(getSupportFragmentManager(), tag, this);
        }
    }

    @Override
    protected void onNetworkLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isNoNetworkMessageShown()) {
            showNoNetworkMessage();
        }
        disableFooterButton();
    }

    public void finishAndReset() {
        // The order and location are read before resetCurrentOrder() and resetOrderData(), so
        // applyOrderLocation() receives the values from before the reset.
        CreatedOrder createdOrder = AppController.getInstance().getCurrentOrder();
        Location location = LocationProvider.getInstance().getLastLocation();
        clearOrderViews();
        updateCrewTypesSwitch();
        cancelSecondarySubscription();
        MapStateManager.getInstance().reset();
        AppController.getInstance().resetCurrentOrder();
        AppController.getInstance().resetOrderData();
        AppSessionManager.getInstance().endSession();
        attachAddressesToOrder(createdOrder, location);
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                AppController.getInstance().setCurrentOrder(null);
                if (OrderStorage.getInstance().isActive()) {
                    OrderStorage.getInstance().setActive(false);
                    OrderStorage.getInstance().clear();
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
            addLayoutListeners();
        }
        if (orderContentView != null) {
            if (cancelOrderView != null && cancelOrderView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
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
            statusView.setArrivalState(true);
        }
        if (mapView != null) {
            if (canUpdateMapPadding()) mapView.setBottomPadding(getBottomPadding());
            // While the chat is shown or the order content is fully expanded, the marker type is
            // stored in markersDisplayingType instead of being applied to the map.
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN && !orderContentView.isFullyExpanded()) {
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = AppSettings.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.updateMarkers();
            } else {
                markersDisplayingType = ContentState.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void onListTabSelected(TabType tabType) {
        if (mapView != null) {
            mapView.setSelectedListTab(tabType);
            mapView.updateMarkers();
        }
    }

    @Override
    protected void onNetworkAvailable() {
        // A pending order creation is retried 2000 ms after the connection returns, on the thread
        // that called this method.
        if (isOrderPendingResume()) new Handler().postDelayed(this::sendOrderRequest, 2000);
        hideNoNetworkMessage();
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
        PaymentManager.getInstance().clearBonusOptionsParams();
        FinishOrderActivity.start(this);
        TripTracker.getInstance().reset();
        finish();
    }

    @Override
    public void onRestoreOrderPanel() {
        // Only an expanded or selection panel is animated back; any other state restores at once.
        if (orderContentView.getAnimatingState() == ContainerState.EXPANDED ||
                orderContentView.getAnimatingState() == ContainerState.SELECTION) {
            animateToStatus(createAnimationParams(null), this::restoreViews);
        } else {
            restoreViews();
        }
    }

    @Override
    public void onAuctionCostSelected(int auctionCost) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            // The earlier auction subscription is released and cleared before a request for the
            // new cost is built.
            if (auctionDisposable != null) {
                auctionDisposable.dispose();
                auctionDisposable = null;
            }
            AuctionRequestParam auctionRequestParam = new AuctionRequestParam(order.getOrderId(), auctionCost);
            auctionRequestParam.crewId = slideView.getPendingCrewId();
            resetAuctionState();
            sendAuctionRequest(auctionRequestParam);
        }
    }

    public void updateChatLayout() {
        if (chatView != null && !chatView.isAttachedToWindow()) {
            if (addressView != null && !addressView.isAttachedToWindow()) {
                // Sizes are captured only while the address view is detached. They are taken
                // before the chat expands and changes the layout.
                bottomContainerHeight = SelectCrewActivity.this.statusView.getHeight();
                bottomOffset = interceptLayout.getHeight();
            }
            // chatDismissed is static, so it is shared by every instance and keeps its value
            // across activity recreation.
            if (chatDismissed) {
                updateOrderContentLayout();
                enterFullScreenMode();
            } else {
                panelSlider.runEnterTransition(createAnimationParams(null), this::enterFullScreenMode);
            }
        }
    }

    public void showDepartureAddressMarkers() {
        crewLoading = false;
        cancelSecondarySubscription();
        if (mapView != null) {
            // Here map interaction and long press are switched off, unlike the crew-tracking
            // states.
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN && !orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.centerOnDeparture();
                mapView.updateMarkers();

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
            orderContentView.setOrderState(OrderContentState.SELECTING_AVAILABLE_CREW);
            orderContentView.showAvailableCrewsState();
            // crewLoading keeps repeated calls from resetting the list and restarting the
            // animation; showDepartureAddressMarkers() clears it.
            if (!crewLoading) {
                crewLoading = true;
                crewsRequested = false;
                orderContentView.resetCrewList();
                orderContentView.setCurrentTabsState(TabType.NEAREST);
                CrewsProvider.getInstance().setAutoAssign(false);
                orderContentView.setListItemSelected(false);
                setFooterEnabled(true);
                if (bottomCrewView != null)
                    replaceContainerView(R.id.select_crew_activity_bottom_container, bottomCrewView);
                List crews = CrewsProvider.getInstance().getCrews();
                // A non-empty list expands the crew panel if the crews are not yet loaded, or goes
                // to selection if they are. An empty or null list goes to selection with no end
                // listener.
                if (crews != null && !crews.isEmpty()) {
                    if (!CrewsProvider.getInstance().isCrewsLoaded()) {
                        expandBottomBlock(createAnimationParams(null), this::onAvailableCrewsExpanded);
                    } else {
                        animateToSelection(createAnimationParams(null), this::onAvailableCrewsExpanded);
                    }
                } else {
                    animateToSelection(createAnimationParams(null), null);
                }
            }
            orderContentView.refreshContent();
        }

        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN && !orderContentView.isFullyExpanded()) {
                mapView.setMarkersDisplayingType(ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                boolean longPressable = AppSettings.getInstance().isRoadEventsEnabled();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.updateMarkers();
            } else {
                markersDisplayingType = ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void checkConnection(StatusView.SuccessCallback onSuccess, StatusView.ErrorCallback onError) {
        Disposable disposable = ConnectionMonitor.getInstance().checkConnection()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> runCallback(onSuccess), throwable -> notifyError(onError, throwable));
        disposables.add(disposable);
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
                (cancelOrderView.getDisplayState() != DisplayableView.DisplayState.VISIBLE && AppController.getInstance().isOrderCancellable())) {
            CreatedOrder createdOrder = AppController.getInstance().getCurrentOrder();
            cancelOrderView.setCancelState(orderState);
            bottomContainerHeight = containerLayout.getHeight();
            // In auction mode the existing bottom offset is kept.
            if (createdOrder == null || !createdOrder.isInAuctionMode()) {
                bottomOffset = interceptLayout.getHeight();
            }
            animateCancelExpand(createAnimationParams(null), this::onCancelPanelExpanded);
        }
    }

    /** The cancel panel opens in the bottom block, which slides up first when it was hidden; then onReady runs. */
    private void animateCancelExpand(AnimationParams params, AnimationListenerUtils.Callback onReady) {
        showInContainer(bottomContainer, cancelOrderView);
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            onReady.onAnimationEnd();
        } else {
            expandBottomBlock(params, onReady);
        }
    }

    /** Redraws the layout, buttons and markers for the state the order is in. */
    private void refreshOrderViews() {
        applyOrderState();
    }

    /** Lays out the panel, the status and the markers again for the state as it is. */
    private void updateStatus() {
        refreshLayout();
        refreshStatusView();
        refreshMarkers();
    }

    /** Runs the action once the crews and the order content have stopped moving. */
    private void runAfterAnimations(Runnable action) {
        if (crewsAnimating || orderContentView.isExpanding()) {
            interceptLayout.postDelayed(() -> runAfterAnimations(action), 100L);
        } else {
            action.run();
        }
    }

    /** Stops the order's update chain and the status timer. */
    private void stopStatePolling() {
        if (orderDisposable != null) {
            orderDisposable.dispose();
            orderDisposable = null;
        }
        if (statusTimerDisposable != null) {
            statusTimerDisposable.dispose();
            statusTimerDisposable = null;
        }
    }

    /** Stops watching the chosen crew. */
    private void cancelSecondarySubscription() {
        if (crewSubscription != null) {
            crewSubscription.dispose();
            crewSubscription = null;
        }
    }

    /** Forgets the order state the views show, so the next state is drawn afresh. */
    private void clearOrderViews() {
        displayedOrderState = null;
        if (statusView != null) {
            statusView.reset();
        }
    }

    private boolean isOrderCreated() {
        return AppController.getInstance().isOrderCreated();
    }

    /** The created order has its crew. */
    private boolean hasCrewInfo() {
        CreatedOrder order = AppController.getInstance().getCreatedOrder();
        return order != null && order.getAssignedCrew() != null;
    }

    /** The order's content stands above its status and is to come down first. */
    private boolean needsCollapseToStatus() {
        return orderContentView != null && orderContentView.getAnimatingState() != ContainerState.STATUS;
    }

    private void showOrderProgress() {
        orderContentView.setLoading(true);
    }

    private void hideProgress() {
        orderContentView.setLoading(false);
        dismissProgressDialog();
    }

    private void onRequestError(Throwable error) {
        handleOrderError(error);
    }

    private boolean isCreatingOrder() {
        return creatingOrder;
    }

    /** The service could not be reached, as opposed to an answer it refused. */
    private boolean isConnectionError(Throwable throwable) {
        return throwable instanceof java.io.IOException;
    }

    private boolean isMainMenuOpen() {
        return mainMenuView != null && mainMenuView.isShown();
    }

    private void hideCrewList() {
        statusView.hideList();
    }

    private void updateContainerLayout() {
        bottomContainer.requestLayout();
    }

    private void refreshLayout() {
        rootLayout.requestLayout();
    }

    /** Ends the automatic crew search, running or waiting to run. */
    private void stopAutoSearch() {
        isAutoSearchRunning = false;
        AppController.getInstance().setAutoSearchPending(false);
    }

    private void unlockOrderUi() {
        isBlocked = false;
    }

    private void refreshMarkers() {
        if (mapView != null) {
            mapView.updateMarkers();
        }
    }

    private void showError(int messageId) {
        if (isActive()) {
            showSnackbar(rootLayout, messageId, false);
        }
    }

    /** Closes the screen's open dialogs. */
    private void dismissAllDialogs() {
        dismissBuilderDialog();
        dismissProgressDialog();
    }

    private void setChatBadgeVisible(boolean visible) {
        statusView.getMsgCount().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // region = SETUP, MAP LIFECYCLE, PANELS AND CALLBACKS =
    /** The order mode comes from the controller's state; a deep link in the intent is handled too. */
    private void readIntent() {
        detectOrderMode();
        handleIntentData(getIntent());
    }

    private void initRootLayout() {
        rootLayout.setClipChildren(false);
        observeScreenHeight();
    }

    /** Content is drawn under the bars; the bottom bar's height is kept as the root's padding. */
    private void setupSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, insets) -> {
            bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            updateRootPadding();
            return insets;
        });
    }

    private void updateRootPadding() {
        rootLayout.setPadding(0, 0, 0, keyboardShown ? 0 : bottomInset);
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper());
        mainHandler = handler;
    }

    private void releaseHandlers() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if (priceTimer != null) priceTimer.cancel();
    }

    /** If the factory makes no map, the screen runs without one. */
    private void initMapView() {
        if ((mapView = new MapViewFactory().create(this, this)) != null) {
            Location location = LocationProvider.getInstance().getLastLocation();
            if (location != null) {
                mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
            }
            attachMapView();
            mapView.start();
        }
    }

    private void attachMapView() {
        if (mapView != null && !mapView.isAttached()) {
            containerLayout.removeAllViews();
            showInContainer(R.id.select_crew_activity_map_container, mapView);
        }
        if (mapView != null) mapView.setListener(this);
    }

    private void refreshMap() {
        if (mapView != null) mapView.refresh();
    }

    private void hideMap() {
        if (mapView != null) mapView.setMapVisible(false);
    }

    private void pauseMapUpdates() {
        if (mapView != null) {
            mapView.stopLocationUpdates();
            mapView.stopCrewsUpdates();
        }
    }

    private void resumeMapUpdates() {
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.startLocationUpdates();
            mapView.loadCrews();
        }
    }

    private void initPinView() {
        pinView.setDisplayType(PinView.DisplayType.MAIN);
        pinView.refresh();
    }

    private void setupFooterButton() {
        footerButton.setOnClickListener(this::onFooterButtonClicked);
        findLocationButton.setOnClickListener(view -> onLocateRequested());
    }

    private void initTouchableLayer() {
        touchableMapLayer.setListener(this);
        touchableMapLayer.setMapUserInteractionEnabled(true);
        setInterceptTouchListener();
        setContentTouchListener();
    }

    private void initOverlay() {
        setOverlayTouchListener();
    }

    private void initPanelSlider() {
        initAnimators();
        panelSlider.attachTo(interceptLayout);
    }

    private void subscribeAuctionUpdates() {
        subscribeToBid();
    }

    private void subscribeChatUpdates() {
        updateChatVisibility();
    }

    private void subscribePaymentUpdates() {
        loadCardPayment();
    }

    private void subscribeMapUpdates() {
        subscribeToTracking();
    }

    private void subscribeLocationUpdates() {
        subscribeToConnectionState();
        if (mapView != null) mapView.startLocationUpdates();
    }

    /**
     * The crews shown and the order's price follow the selected tariff. A crew type that uses a
     * client agreement has it loaded as an image, the loading shown meanwhile, then opened.
     */
    private void applyTariff(int tariffId) {
        if (orderContentView != null) orderContentView.refreshContent();
        if (mapView != null) mapView.setNeedToUpdateCrews(true);
        CrewType crewType = crews.CrewTypesProvider.getInstance().getCurrentCrewType();
        if (orderContentView != null && crewType != null && crewType.isUseClientAgreement() && !TextUtils.isEmpty(crewType.getAgreementOfferUrl())) {
            orderContentView.setAgreementLoading(true);
            String agreementUrl = crewType.getAgreementOfferUrl();
            disposables.add(Single.fromCallable(() -> Glide.with(getApplicationContext()).asBitmap().load(agreementUrl).submit().get())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onAgreementLoaded, this::onAgreementLoadError));
        }
    }

    /** The keyboard counts as shown when it takes more than a quarter of the screen. */
    private void initKeyboardListener() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(visible);
            int hidden = rootLayout.getRootView().getHeight() - visible.bottom;
            keyboardShown = hidden > rootLayout.getRootView().getHeight() / 4;
            keyboardHeight = keyboardShown ? hidden : 0;
            updateRootPadding();
        });
    }

    private void restoreState() {
        updateContainerState();
        showPlaceHolders();
        onOrderLoaded(AppController.getInstance());
    }

    /** An order whose creation was held back (no network, or the screen was left) is sent again. */
    private boolean isOrderPendingResume() {
        return AppController.getInstance().isPendingCreation() && !requestInProgress;
    }

    private boolean hasAssignedCrewOrNotNew() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        return order != null && (order.getAssignedCrew() != null || !"new".equals(order.getState()));
    }

    private SingleSource downloadCrewPhoto(String photoUrl) {
        return Single.fromCallable(() -> Glide.with(getApplicationContext()).downloadOnly().load(photoUrl).submit().get());
    }

    private SingleSource decodeCrewPhoto(Object file) {
        return Single.fromCallable(() -> BitmapFactory.decodeFile(((File) file).getPath()));
    }

    public static void showCrewPhoto(SelectCrewActivity activity, Object bitmap) {
        if (activity.orderContentView != null) activity.orderContentView.setCrewPhoto((Bitmap) bitmap);
    }

    /** The footer shows the price to pay, with the full price struck through beside it. */
    private void showDiscountPrice(double sum, String fullPrice, String tildeSign) {
        footerButton.setText(tildeSign + PaymentManager.getInstance().formatSumText(sum));
        footerButton.setWithoutDiscountPrice(fullPrice);
    }

    /** Without bonuses the button reads its text and the price, nothing struck through. */
    private void showPlainPrice(double sum, String text, String tildeSign) {
        footerButton.setWithoutDiscountPrice(null);
        footerButton.setText(text + " " + tildeSign + PaymentManager.getInstance().formatSumText(sum));
    }

    private void updateMapPosition(Location location) {
        if (mapView != null && location != null) {
            mapView.setUserLocation(location);
            mapView.moveTo(new MapGeoPosition(location.getLatitude(), location.getLongitude()), true);
        }
    }

    public static void onOrderCostLoaded(SelectCrewActivity activity, Double cost) {
        activity.orderCost = cost;
        if (activity.orderContentView != null) {
            activity.orderContentView.setCostLoading(false);
            activity.orderContentView.showCost();
        }
    }

    private void onMyLocationClosed() {
        isOrderDetailsShown = false;
        panelSlider.setPosition(PanelSlider.Position.BOTTOM);
        if (orderContentView != null) orderContentView.showFooter(true);
    }

    private void hideCrewInfo() {
        crewInfoShown = false;
        if (bottomCrewView != null) bottomCrewView.setExpanded(false);
    }

    /** The pressed button's action runs once the order's state is known to be current. */
    private void handleFooterAction(StatusView.ButtonState buttonState, long orderId) {
        if (buttonState == StatusView.ButtonState.CANCEL) {
            onOrderCancelRequested();
        } else if (buttonState == StatusView.ButtonState.CALL_DRIVER) {
            logDriverCall();
            sendCallRequest();
        } else if (buttonState == StatusView.ButtonState.CALL_COMPANY) {
            logCallClick();
            sendCallRequest();
        }
    }

    public static void onFooterActionFailed(SelectCrewActivity activity, StatusView.FailInfo failInfo, Throwable error) {
        activity.cancelledOrderState = null;
        activity.handleOrderError(error);
    }

    private boolean isCrewSelectionAllowed() {
        return CrewsProvider.getInstance().isCrewSelectionEnabled() && orderMode != OrderMode.RESTORING_EXISTING_ORDER;
    }

    /** -105 is the map's road-event marker id: the road events are shown. */
    private void showRoadEvent(CrewEvent event) {
        showRoadEventDialog(new Selection(event.getCrewId(), event.getCrewId(), null));
    }

    private boolean hasRequiredFields() {
        return AppController.getInstance().isPaymentRequired();
    }

    /** Markers deferred while the chat covered the map are applied now. */
    private void onChatHidden() {
        if (mapView != null && markersDisplayingType != null) {
            mapView.setMarkersDisplayingType(markersDisplayingType);
            mapView.refresh();
        }
        if (mapView != null && canUpdateMapPadding()) mapView.setBottomPadding(getBottomPadding());
    }

    private void setLocateButtonVisible(boolean visible) {
        findLocationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setOrdersButtonVisible(boolean visible) {
        ordersButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The picked file is attached to the order being edited. */
    private void handleAttachmentResult(Intent data) {
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        if (order != null && data != null && data.getData() != null) {
            order.setAttachments(java.util.Collections.singletonList(data.getData().toString()));
            AppController.getInstance().setUncreatedOrder(order);
            if (orderContentView != null) orderContentView.refreshContent();
        }
    }

    private void closeAddressView() {
        addressView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        closeMyLocation();
    }

    private void closeDetails(AnimationListenerUtils.Callback callback) {
        if (orderContentView != null) orderContentView.collapse();
        animateToStatus(createAnimationParams(null), callback);
    }

    private void setAuctionMode(boolean enabled) {
        auctionMode = enabled;
        if (!enabled && auctionView != null) auctionView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        if (orderContentView != null) orderContentView.refreshContent();
    }

    /** The pin goes back to its resting look when the map stops under the finger. */
    private void onTouchReleased() {
        if (mapView != null) mapView.setTouchedByUser(false);
        if (pinView != null && !pinView.isLifted()) pinView.showIdle();
    }

    /** The switch between crew types is reset for a new order. */
    private void updateCrewTypesSwitch() {
        AppController.getInstance().resetCrewSelection();
    }

    private void showCancelStateOffline(OrderState orderState) {
        if (cancelOrderView != null) cancelOrderView.setCancelState(orderState);
        if (!isNoNetworkMessageShown()) showNoNetworkMessage();
    }

    private void resetAuctionState() {
        auctionMode = false;
        if (slideView != null) slideView.collapse();
    }

    /** The chat takes the whole screen: the map controls are hidden. */
    private void enterFullScreenMode() {
        chatExpanded = true;
        setLocateButtonVisible(false);
        setOrdersButtonVisible(false);
    }

    private void resetPinView() {
        pinView.setLifted(false);
        pinView.showIdle();
    }

    private void onCancelPanelExpanded() {
        if (cancelOrderView != null) cancelOrderView.setDisplayState(DisplayableView.DisplayState.VISIBLE);
    }
    // endregion

    class EmptyMarker {}

    /**
     * Opens the crew screen from the main screen: onStart runs now, and onLeave runs once, when
     * this screen hands control back (lastActivityRef). leaveAction holds it while the reference
     * waits.
     */
    public static void start(android.content.Context context, Runnable onStart, Runnable onLeave) {
        onStart.run();
        leaveAction = onLeave::run;
        lastActivityRef = new WeakReference<>(leaveAction);
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    private static BaseActivity.Callback leaveAction;
}
