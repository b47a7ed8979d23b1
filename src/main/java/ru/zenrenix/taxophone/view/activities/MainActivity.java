/*
 * Runs the main order screen. It builds the map view, the main menu, the pin and the floating
 * buttons, then keeps them in step as lifecycle calls, menu and map callbacks and RxJava streams
 * arrive. Most state lives in shared singletons such as AppController, CrewTypesProvider,
 * RoutesStore and PaymentManager, and the methods here read that state to pick the menu's
 * displaying type, the pin's point and which buttons show. Background work is subscribed on the io
 * scheduler, observed on the main thread and added to the disposables container, which onDestroy
 * disposes; some streams are also kept in fields so onPause or a crew type change can cancel them
 * early and a later call can start them again. Delayed UI steps are posted through Handlers, and
 * several of those are stored so a later touch or lifecycle call can remove them. An order runs
 * its checks, is sent, passes through handleOrderResponse and handleCreatedOrder, and on success
 * hands over to the crew selection screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;

import routes.RoutesStore;

import models.AddressType;
import menu.DisplayingType;
import menu.SelectionState;

import core.AppController;

import com.tbruyelle.rxpermissions2.Permission;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import org.reactivestreams.Publisher;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.payment.PaymentManager;

import city.CityManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAlertInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;
import ru.zenrenix.taxophone.provider.routes_provider.models.RouteTransportSuggest;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import promotion.PromotionManager;

import dialogs.CrewTypesListener;
import dialogs.OrdersListener;
import dialogs.MailErrorDialog;

import texts.TextFormatter;
import callbacks.ScreenCallback;

import client.ClientManager;

import specials.SpecialTransportManager;
import crews.CrewTypesProvider;
import requirements.RequirementsManager;
import links.LinkDataManager;
import utils.CollectionUtils;
import helpers.ScreenUtils;
import logging.ErrorLogger;
import analytics.AnalyticsManager;
import codes.CodeProvider;
import time.TimeZoneProvider;
import alerts.DialogBuilder;

import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.fragment.app.DialogFragment;
import busmode.BusModeManager;
import state.MainScreenState;
import dialogs.FundsCallbackHost;
import dialogs.OrderActionsDialog;
import java.util.Collections;
import java.util.HashMap;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthApiErrors;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import screens.Screens;
import search.PreliminarySearch;
import session.SessionManager;
import shortcuts.ShortcutBuilder;
import shortcuts.ShortcutHelper;
import android.location.Location;
import android.net.Uri;
import android.view.MotionEvent;
import com.google.android.gms.maps.model.LatLng;
import menu.Selection;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import app.session.AppSessionManager;
import location.LocationProvider;
import mapstate.MapStateManager;
import crewattributes.CrewAttributesManager;
import session.SessionProvider;
import notifications.BadgeCounter;
import crews.CrewsProvider;
import customization.CustomizationProvider;
import taxicompany.TaxiCompanyProvider;
import geo.GeoUtils;
import referral.ReferralSettings;
import android.content.res.Resources;
import android.view.ViewTreeObserver;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import java.util.Date;
import mail.MailApi;
import mapping.MapViewFactory;
import onboarding.OnboardingManager;
import permissions.PermissionRequestPolicy;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import mapsettings.MapSettings;
import menu.StopSelection;
import cache.CacheCleaner;
import cache.TilesCache;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import dialogs.RoadEventDialog;
import roadevents.RoadEventsStore;
import state.AppState;
import orderflow.OrderFlowSettings;
import paymentstate.PaymentStateProvider;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import androidx.core.view.ViewCompat;
import creation.OrderCreator;
import model.ContentState;
import helpers.MathUtils;
import referral.ReferralManager;
import routestate.RouteStateManager;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import settings.AppSettings;
import settings.SettingsProvider;
import transport.TransportUpdatesProvider;
import android.content.pm.PackageManager;
import com.google.gson.Gson;
import dd.RouteTransportProvider;
import helpers.BrowserUtils;
import ih.IntentHelper;
import jf.MessageStore;
import qd.ConfigManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TabsAndButtonView;
import ve.AddressCache;
import android.app.Activity;
import checkout.CheckoutState;
import cost.CostSettings;
import launch.LaunchManager;
import logging.Logger;
import refresh.RefreshManager;
import roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import cache.MapCacheManager;
import news.NewsProvider;
import expenses.ExpensesManager;
import news.NewsSettings;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import zones.ServiceZoneChecker;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Главный экран: карта, меню, заказ такси.
 *
 * Основная активность приложения. На ней содержится основное меню и основная область карты.
 *
 * Main screen activity. It serves as the listener for the menu, the map, its touch layer, crew
 * types, text input, orders, routes and the crew type switch. Its static handle/apply/load methods
 * only forward to instance or static helpers so that stream callbacks can reach private members.
 *
 * Main map screen. It receives callbacks from the main menu, the map, the map touch layer, the
 * crew type switch and the order, route and crew type listeners, and keeps the pin, bottom panel,
 * auction view and bonuses button in step with the current crew type and order flow.
 *
 * Main map screen. Menu, map, pin and marker callbacks all act on the shared AppController state,
 * and the map, pin, bottom panel and auction view are kept in step with the menu's current screen.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView2.Listener, MapView.Listener,
        MapViewTouchableLayer.Listener, CrewTypesListener.Callback, ScreenCallback, OrdersListener.Callback,
        MailErrorDialog.Callback, CrewTypesSwitch.Listener {
    /**
     * Static, so it is shared by every instance of the screen and outlives a single instance.
     * launch sets it to false, startFromRoute and startWithRoute set it to true, and onNewIntent
     * reads it to decide whether the menu goes back to NOTHING_SELECTED.
     */
    private static boolean openedFromExternal;
    /**
     * Static route handed in by startWithRoute or by applySuggestedRoute. While it is non-null,
     * onResume skips handlePendingData, and handlePendingData applies it ahead of any pending
     * action or code. applyPendingRoute clears it after copying its routes and stops into
     * RoutesStore.
     */
    private static RouteInfo pendingRouteInfo;
    /**
     * Set on the first call of showCityChangeDialog and never cleared in this class, so one
     * instance offers a city change at most once.
     */
    private boolean cityChangeDialogShown;
    private View currentLocationButton;
    private ProgressBar progressBar;
    private MapView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    /**
     * Package-private, and built by initMainMenu during onCreate. Most callbacks null-check it,
     * but onDelayedRefresh, setControlsEnabled and the connection-loss branch of
     * onConnectionChanged call it directly, so they rely on onCreate having run first.
     */
    MainMenuView2 mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mapViewContainer;
    private ConstraintLayout bonusesLayout;
    /**
     * Last crew type this screen saw. onCrewTypeChanged compares its id with the new type's id to
     * decide whether a switch is logged; onCrewTypeChanged, onCrewTypeUpdated and onResume refresh
     * it from CrewTypesProvider.
     */
    private CrewType currentCrewType;
    private Handler cityChangeHandler;
    private View badgeView;
    private Runnable cityChangeRunnable;
    private TextView crewCountText;
    private boolean bonusEnabled;
    private ConstraintLayout findLocationButton;
    private PinView pinView;
    private Button actionButton;
    private Disposable heightSubscription;
    private View optionsButton;
    private ImageView currentLocationIcon;
    private Handler pinHandler;
    private Runnable pinRunnable;
    /**
     * Stays false until the first global layout pass of the content view. While it is false,
     * togglePaymentOptions puts its work in deferredAction instead of touching the menu.
     */
    private boolean layoutReady;
    /**
     * Once-flag for showSpTransUnavailableDialog, so a second dialog is not stacked on the first.
     * resetAddressState, resetAddressFlag and resetAddressFlagAgain clear it, and
     * updateDepartureFromPosition lets a restored order be geocoded while it is set.
     */
    private boolean addressLoading;
    /**
     * Orders polling stream from loadInitialData. cancelPendingRequest disposes and clears it in
     * onPause; it is also added to disposables, so onDestroy reaches it either way.
     */
    private Disposable dataSubscription;
    /**
     * Nearby crews stream. subscribeToCrewList starts one only while this is null, and
     * cancelPollSubscription disposes and clears it so the next refresh can subscribe afresh.
     */
    private Disposable crewListSubscription;
    /**
     * Chosen-type crews stream that redraws the menu prices. subscribeToCosts starts it only while
     * this is null, and cancelSubscriptions disposes and clears it.
     */
    private Disposable crewSubscription;
    private Handler cityHandler;
    private Runnable cityRunnable;
    /**
     * Periodic preliminary cost stream. onResume and onPreliminaryInfoReceived start one only
     * while this is null; onCostRecalculationRequested disposes it before scheduling a one-off
     * load, and onDestroy only nulls it because disposables.dispose has already stopped it.
     */
    private Disposable preliminarySubscription;
    /**
     * Set by resetCityState when a new VTM group arrives. Together with the DOUBLE_GIS_VECTOR map
     * type check it lets onResume and applyCityCircle move the map to the last fix or the city's
     * circle.
     */
    private boolean cityCirclePending;
    /**
     * Marks that the map has been moved for the current city. onLocationReceived() geocodes the
     * last fix only while it is false, and resetCityState clears it for the next city.
     */
    private boolean cityCircleShown;
    private Handler layoutHandler;
    private Runnable layoutRunnable;
    private Handler heightHandler;
    private Runnable heightRunnable;
    /**
     * Single slot for work waiting on the first layout pass. A second togglePaymentOptions before
     * layout overwrites it; the layout listener posts it once to the main looper and then clears
     * it.
     */
    private Runnable deferredAction;
    private Handler longPressHandler;
    private Runnable pinResetRunnable;
    private boolean roadPending;
    private Disposable addressSubscription;
    private Disposable timeSubscription;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private boolean timeSelectionPending;
    private boolean confirmationShown;
    /**
     * City last clicked when onCityChanged(CityInfo) could not apply it, because the panel was
     * open or the city had no id. isCityKnown compares later clicks against it.
     */
    private CityInfo currentCity;
    /**
     * Holds every subscription started here, so they can be released together.
     * Every subscription created below is passed to disposables through c(...), including those
     * also kept in their own fields.
     * Holds the route transport chain started in onRouteTransportRequested, so that chain's
     * lifetime is tied to this container.
     * Every subscription added here is disposed together in onDestroy, not in onPause.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set on ACTION_DOWN on the main screen or pre-screen when the map may geocode its centre. An
     * ACTION_CANCEL on the pre-screen consumes it and asks the map to geocode its centre.
     */
    private boolean needsRefresh = false;
    private boolean authPending = true;
    /**
     * Raw PublishSubject. onResumeChecks pushes TRUE into it when crew types may change, and
     * subscribeToMapMoves lowers the pin 750 ms after the last push, so a burst of pushes lowers
     * the pin once.
     */
    private final PublishSubject mapMoveSubject = PublishSubject.create();

    private View counterContainer;
    private TextView counterText;
    /**
     * Size of the latest orders list or special transport crew list; null and empty both give 0.
     * It is added to extraCount for the orders counter.
     */
    private int crewCount;
    /**
     * Latest route transport count from handleTransportCount; an update that carries null gives 0.
     */
    private int extraCount;
    /**
     * Number of distinct order ids in the latest orders poll, written by setOrderStatesCount.
     */
    private int orderStatesCount;
    /**
     * Keeps a second location request from starting. onResume and onPermissionResult set it before
     * requesting a fix, onLocationUpdate clears it, and onLocationReceived() sets it too.
     */
    private boolean locationPending;
    /**
     * Most recent crew dialog from showCrewDialog. It is dismissed when the connection drops, crew
     * selection opens, an order is created or fails, and in onDestroy through hideCrewInfo.
     */
    private OrdersListener crewDialog;
    /**
     * Non-null while a profile refresh is held, which makes refreshPromotionProfile return early.
     * onProfileRefreshed, onProfileRefreshError and cancelSubscriptions clear it so the next
     * refresh can start.
     */
    private Disposable profileRefreshSubscription;
    /**
     * Handler and runnable of the 500 ms one-off cost load; schedulePreliminaryInfoLoad replaces
     * both on each call.
     */
    private Handler preliminaryInfoHandler;
    private Runnable preliminaryInfoRunnable;

	/**
	 * Created once in initHandlers with onDelayedRefresh as its runnable. Gestures repost it with
	 * USER_INTERACTION_DELAY while an estimated cost is awaited, onMapStopped posts it after 500
	 * ms, and onPause, ACTION_DOWN, scheduleIdleUpdate and refreshSelectionState remove it.
	 */
	private Handler delayedRefreshHandler;
	private Runnable delayedRefreshRunnable;

	private ConstraintLayout bonusesButton;
    /**
     * Set after each crew list load; onCrewListComplete refreshes the menu's crews once and clears
     * it.
     */
    private boolean menuRefreshPending;

    /**
     * True from onResume until onPause, which clears it only when a map view exists.
     * refreshMapView, animatePinIfNeeded and onGeoPositionsChanged do nothing while it is false.
     */
    private boolean mapReady;
    private boolean roadEventsPending;
    /**
     * Its visibility also feeds getBottomOffset through isExtraPanelShown, so showing or hiding it
     * changes where the orders counter sits.
     */
    private View auctionView;
    private Handler timeoutHandler;

    private Runnable timeoutRunnable;
    /**
     * Static route from the last accepted route suggestion. While it or pendingRouteInfo is set,
     * onResume asks the crew type switch to apply the route.
     */
    private static RouteInfo routeInfo;
    private View routeTransportView;
    private View shadowView;
    private TextView overlayTitle;
    private TextView overlayMessage;
    private TextView requirementsCountView;
    private View showAvailableCrewsButton;
    /**
     * Once-flag for showTransportAttrError. Each button of that dialog and its dismissal clear it,
     * so a later error can show a new dialog.
     */
    private boolean transportErrorShown;
    private ConstraintLayout mapControlsLayout;
    private Button nextButton;
    private Disposable pendingDisposable;
    private boolean pinUpdatePending;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private Disposable statusDisposable;
    private CityInfo selectedCity;
    /**
     * Starts true. onLocationReceived(Location) clears it and reloadData sets it again;
     * subscribeToCosts only subscribes while it is true.
     */
    private boolean firstLocationPending = true;
    /**
     * Written by onAddressTypeChanged: true when a non-departure address type arrives with empty
     * text.
     */
    private boolean addressMissing;
    private Handler uiHandler;
    /**
     * Hold the 500 ms updatePinView post from scheduleNavigation, so cancelPendingNavigation, a
     * new scheduleNavigation, an ACTION_DOWN or onDestroy can remove it.
     */
    private Handler navigationHandler;
    private Runnable pendingNavigation;

    /**
     * Set in onPause, and in onResume when the route already has a departure. onAddressChanged
     * consumes it once to drop a lifted pin onto the new address.
     */
    private boolean pinPositionPending;

    /**
     * Delayed pin reset after a gesture, posted with LONG_DELAY on ACTION_UP or ACTION_CANCEL. It
     * is removed by the next ACTION_DOWN, before a replacement is posted, and in onPause.
     */
    private Handler pinResetHandler;
    private Runnable updateRunnable;
    private Handler updateHandler;
    private Handler scheduledHandler;
    private Runnable scheduledRunnable;

    /**
     * Fragment tag of the road event creation dialog opened by onMapLongPress.
     */
    private static final String ROAD_EVENT_CREATION_TAG = "ROAD_EVENT_CREATION_DIALOG_TAG";

    /**
     * Milliseconds. Used for the pin reset after a gesture, for resumePinIfNeeded on the
     * pre-screen, and for the refresh after crew selection opens.
     */
    private static final int LONG_DELAY = 1750;

    /**
     * Milliseconds between a city click in onCityChanged(CityInfo) and onCityChangeSettled
     * restarting crew type updates.
     */
    private static final int PRE_SCREEN_DELAY = 150;
    /**
     * Milliseconds. Used for reposting delayedRefreshRunnable after a gesture and for
     * lowerPinIfIdle; onLocationUpdated uses two fifths of it, 500 * 2 / 5 = 200 ms, in integer
     * arithmetic.
     */
    private static final int USER_INTERACTION_DELAY = 500;
    /**
     * Started in onStart and disposed in onStop, so connection changes are handled only while the
     * screen is started.
     */
    private Disposable connectionStateSubscription;
    private Disposable updateDisposable;

    /**
     * True from refreshSelectionState until onDelayedRefresh. While it is true,
     * refreshSelectionState does not hide the details a second time, and gestures repost
     * delayedRefreshRunnable.
     */
    private boolean isWaitingForEstimatedCost = false;

    /**
     * Static forwarder used as the filter in onRouteTransportRequested. An id for a hidden or
     * unknown crew type ends the chain there, and no routes are delivered.
     */
    public static boolean checkCrewGroupAvailable(MainActivity activity, int crewTypeId) {
        return activity.isCrewGroupAvailable(crewTypeId);
    }

    /**
     * The map from the bundle step is ignored; crews load with the manager's own request params on
     * the io scheduler.
     */
    private static SingleSource requestSpecialCrews(SpecialTransportManager manager, Map map) {
        return manager.loadCrews(manager.getRequestParams()).subscribeOn(Schedulers.io());
    }

    /**
     * Callback for pinView.doAfterAnimation in animatePinIfNeeded, so the pin comes down only
     * after its running animation ends.
     */
    private void lowerPin() {
        pinView.setLifted(false);
    }

    /**
     * Counter first, then the bonuses block, then the switch; updateCounterVisibility also
     * reapplies the bottom offset of the counter.
     */
    private void updateButtons() {
        updateCounterVisibility();
        updateBonusesBlock();
        updateCrewTypesSwitch();
    }

    /**
     * The list from the previous step is ignored; crews load fresh from CrewsProvider.
     */
    public static SingleSource loadCrewsAfter(MainActivity activity, List list) {
        return activity.loadCrewsSource(list);
    }

    /**
     * Wires the orders button and shows the current order count. The title is capped at the screen
     * width divided by 2.75, truncated to int; a screen 1080 wide gives 392.
     */
    private void initOrdersButton() {
        counterContainer = findViewById(R.id.orders_button);
        findViewById(R.id.orders_clickable).setOnClickListener(this::onCurrentOrdersClicked);
        counterText = findViewById(R.id.orders_count);
        showOrdersCount(getOrdersCount(), counterText);
        TextView view = findViewById(R.id.orders_title);
        view.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        view.setText(R.string.orders_button_title);
    }

    /**
     * Target of the 1000 ms post in onCrewTypesLoaded: the menu returns to NOTHING_SELECTED, drops
     * its selection and takes touches again.
     */
    private void resetMenu() {
        mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mainMenu.resetSelection();
        mainMenu.setInteractionEnabled(true);
    }

    /**
     * Three conditions must all hold: the map has resumed, pin animation is enabled and a
     * departure is set. The pin is then lowered once its current animation ends.
     */
    private void animatePinIfNeeded() {
        if (mapReady && AppController.getInstance().isPinAnimationEnabled()
                && AppController.getInstance().getDepartureAddress() != null) {
            pinView.doAfterAnimation(this::lowerPin);
        }
    }

    private static void logThrowable(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Restarts orders polling, which loadInitialData skips for a signed-out client or with polling
     * off, and refreshes the menu either way.
     */
    private void reloadOrders() {
        loadInitialData();
        MainMenuView2 menuView = mainMenu;
        if (menuView != null) {
            menuView.refresh();
        }
    }

    /**
     * The snackbar's action opens the bonus panel through onBonusButtonClick.
     */
    private void showCodeAppliedMessage() {
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, Snackbar.LENGTH_SHORT);
        snackbar.setAction(R.string.code_applied_action_msg, this::onBonusButtonClick);
        snackbar.show();
    }

    /**
     * Static forwarder for the route transport chain; the stops list is ignored and the store
     * reloads itself.
     */
    public static SingleSource applyRoutes(RoutesStore store, List list) {
        return reloadRoutes(store, list);
    }

    public static void handlePositionChanged(MainActivity activity, Pair pair) {
        activity.onCrewTypePairChanged(pair);
    }

    /**
     * Runs only when shortcuts are enabled and no special transport is active. The list starts
     * empty and updateShortcuts fills it after the saved addresses arrive on the main thread; a
     * load error is only logged.
     */
    private void updateShortcutsIfNeeded() {
        if (AppController.getInstance().isShortcutsEnabled() && !SpecialTransportManager.getInstance().isActive()) {
            ShortcutManager systemService = getSystemService(ShortcutManager.class);
            List list = new ArrayList<>();
            Single single = SavedAddressesProvider.getInstance().getSavedAddresses().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            ErrorLogger logger = ErrorLogger.getInstance();
            Disposable disposable = single.subscribe(addresses -> applyShortcuts(this, list, systemService, (List) addresses),
                    error -> logger.log((Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * The menu reset is posted 1000 ms later on a Handler that is not stored, so nothing can
     * cancel it; the switch and the menu's crews refresh at once.
     */
    private void onCrewTypesLoaded(List list) {
        if (mainMenu != null) {
            new Handler().postDelayed(this::resetMenu, 1000L);
        }
        updateCrewTypesSwitch();
        if (mainMenu != null) mainMenu.refreshCrews();
    }

    /**
     * Target of the debounced mapMoveSubject stream.
     */
    private void lowerPinOnMapMove() {
        pinView.setLifted(false);
    }

    private static boolean isErrorHandled(MainActivity activity, Throwable error) {
        return activity.canRetryAfter(error);
    }

    /**
     * Removes the post made by scheduleLayoutUpdate; the fields are cleared only when both the
     * handler and the runnable are set.
     */
    private void cancelLayoutUpdate() {
        Handler layoutHandler = this.layoutHandler;
        if (layoutHandler != null) {
            Runnable layoutRunnable = this.layoutRunnable;
            if (layoutRunnable != null) {
                layoutHandler.removeCallbacks(layoutRunnable);
                this.layoutHandler = null;
                this.layoutRunnable = null;
            }
        }
    }

    /**
     * The flag is set before the null checks, so a call with a null city, or before the current
     * city is known, still uses up the single offer. Yes applies the city through applyCity, No
     * does nothing, and the dialog cannot be cancelled.
     */
    private void showCityChangeDialog(CityInfo info) {
        if (!cityChangeDialogShown) {
            cityChangeDialogShown = true;
            CityInfo currentInfo = CityManager.getInstance().getCurrentCity();
            if (info != null && currentInfo != null) {
                new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title)
                        .setMessage(TextFormatter.formatCityChange(currentInfo.getName(), info.getName()))
                        .setPositiveButton(android.R.string.yes, () -> applyCity(info))
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(false).show(DialogBuilder.Builder.defaultStyle());
            }
        }
    }

    /**
     * Static forwarder for the error path of the special transport bundle chain.
     */
    public static void handleBundleError(MainActivity activity, Throwable error) {
        activity.onBundleLoadError(error);
    }

    /**
     * Static forwarder to the shared retry rule in canRetryAfter.
     */
    public static boolean checkCrewsLoadError(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    /**
     * Posts updateBottomPanelVisibility after 150 ms. Each call replaces the stored Handler and
     * runnable, so cancelLayoutUpdate can remove only the latest post.
     */
    private void scheduleLayoutUpdate() {
        layoutHandler = new Handler();
        Runnable runnable = layoutRunnable = this::updateBottomPanelVisibility;
        layoutHandler.postDelayed(runnable, 150L);
    }

    /**
     * Sorted by the error message: the exact text "special transport unavailable" hides special
     * transport and shows its dialog, a message starting with "attr error" goes whole to
     * showTransportAttrError, and anything else, a null message included, ends as the generic
     * order error.
     */
    private void onBundleLoadError(Throwable error) {
        if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showSpTransUnavailableDialog();
            mainMenu.hideSpecialTransport();
            mainMenu.setInteractionEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showTransportAttrError(error.getMessage());
        } else {
            onOrderCreationError();
        }
    }

    /**
     * The menu rereads its addresses; a missing menu is skipped.
     */
    private void updateMenuAddresses() {
        MainMenuView2 menuView = mainMenu;
        if (menuView != null) {
            menuView.updateAddresses();
        }
    }

    /**
     * retryWhen handler. An error that canRetryAfter accepts, an IOException other than
     * ServerApi.ApiException, resubscribes the source 3000 ms later; any other error is filtered
     * out, so no retry signal follows it and it does not reach the subscriber's error callback.
     */
    private Publisher retryWithDelay(Flowable errors) {
        return errors.filter(error -> isRetryableError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Запускает MainActivity.
     */
    public static void launch(Context context) {
        // A plain start: openedFromExternal is cleared, so onNewIntent does not reset the menu for
        // this reason.
        Intent intent = new Intent(context, MainActivity.class);
        openedFromExternal = false;
        context.startActivity(intent);
    }

    public static void start(Context context) {
        launch(context);
    }

    public static void open(Context context) {
        launch(context);
    }

    /**
     * The saved addresses themselves are ignored; the menu rereads its addresses.
     */
    public static void deliverSavedAddresses(MainActivity activity, List list) {
        activity.updateMenuAddresses();
    }

    /**
     * Static forwarder for the result of the referral code check started in checkReferralCode.
     */
    public static void deliverCodeResponse(MainActivity activity, CodeResponse response) {
        activity.onCodeResponse(response);
    }

    private void applyPendingCode() {
        PromotionManager promotionManager = PromotionManager.getInstance();
        CodeProvider codeProvider = CodeProvider.getInstance();
        // Nothing runs unless PromotionManager has a code check pending and client info is loaded.
        if (!promotionManager.isCodeCheckPending()) {
            return;
        }
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        // The code the user typed wins; the stored promo code is the fallback when nothing was
        // typed.
        String code = CodeProvider.getInstance().getEnteredCode();
        if (code == null || code.isEmpty()) {
            code = promotionManager.getPromoCode();
        }
        // Compared case-insensitively below: an entered "ab12" against a sharing code "AB12"
        // resets the stored promo code and stops here.
        String refCodeForSharing = ClientManager.getInstance().getClientInfo().getRefCodeForSharing();
        // Собственный реферальный код клиента не применяется
        if (code != null && !code.isEmpty() && refCodeForSharing != null && !refCodeForSharing.isEmpty()
                && code.equalsIgnoreCase(refCodeForSharing)) {
            promotionManager.resetPromoCode();
            return;
        }
        // A code is tried when it came from a link or a promo code is stored, and the client may
        // use promo codes, or may use referral codes and has not used one yet.
        boolean canUsePromoCodes = info.isCanUsePromoCodes();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        boolean referralUsed = codeProvider.isReferralUsed();
        if ((promotionManager.isCodeFromLink()
                || promotionManager.getPromoCode() != null && !promotionManager.getPromoCode().isEmpty())
                && (canUsePromoCodes || canUseReferralCodes && !referralUsed)) {
            String codeToApply;
            // A code from a link takes precedence over the stored promo code.
            if (promotionManager.getLinkCode() != null && !promotionManager.getLinkCode().isEmpty()) {
                codeToApply = promotionManager.getLinkCode();
            } else {
                codeToApply = promotionManager.getPromoCode();
            }
            String appliedCode = CodeProvider.getInstance().getAppliedCode();
            // This comparison is case-sensitive, unlike the sharing-code check above, so "ab12" is
            // sent again when "AB12" was the applied code.
            if (codeToApply != null && !codeToApply.isEmpty() && !codeToApply.equals(appliedCode)) {
                promotionManager.startCodeCheck();
                String finalCode = codeToApply;
                // The check starts 3000 ms after subscription. Success goes to onCodeActivated,
                // which resets the promo code and records the activated one; errors are only
                // logged.
                Observable observable = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                        .flatMap(delay -> checkCodeAfterDelay(codeProvider, finalCode, delay))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                ErrorLogger logger = ErrorLogger.getInstance();
                Disposable disposable = observable.subscribe(
                        response -> handleCodeActivated(this, promotionManager, finalCode, (CodeResponse) response),
                        error -> logger.log((Throwable) error));
                disposables.add(disposable);
            }
        }
    }

    /**
     * Runs only when asked. Bundle creation, then a reload of the order flow, then the special
     * crews, each on io; the crews reach showLoadedItems and any error is sorted by
     * onBundleLoadError.
     */
    private void loadSpecialTransport(boolean shouldLoad) {
        if (shouldLoad) {
            SpecialTransportManager manager = SpecialTransportManager.getInstance();
            Disposable disposable = manager.createOrderBundle().subscribeOn(Schedulers.io())
                    .flatMap(response -> dispatchBundleResponse(manager, response))
                    .flatMap(map -> requestSpecialCrews(manager, (Map) map)).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> deliverLoadedItems(this, (List) list),
                            error -> handleBundleError(this, (Throwable) error));
            disposables.add(disposable);
        }
    }

    /**
     * Called for each emission of the chosen-type crews stream.
     */
    private void updateMenuPrices() {
        mainMenu.updatePrices();
    }

    /**
     * null and empty lists both count as 0.
     */
    private void setItemsCount(List list) {
        crewCount = list != null && !list.isEmpty() ? list.size() : 0;
    }

    /**
     * Back closes, in this order, an open drawer and then an expanded menu panel. Only when
     * neither is open does the default back run, after backPressCallback is dropped.
     */
    private void handleBackPressed() {
        DrawerLayout drawer = drawerLayout;
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else {
            MainMenuView2 menuView = mainMenu;
            if (menuView != null && menuView.isPanelExpanded()) {
                menuView.closePanel();
            } else {
                backPressCallback = null;
                super.onBackPressed();
            }
        }
    }

    /**
     * Any earlier post is removed first, so only the latest delay counts. restoreMapState passes
     * 500 ms and openCrewSelection LONG_DELAY, 1750 ms; onDelayedRefresh then resets the cost view
     * and re-enables the controls.
     */
    private void scheduleRefresh(long delay) {
        Handler refreshHandler = this.refreshHandler;
        if (refreshHandler != null) {
            Runnable refreshRunnable = this.refreshRunnable;
            if (refreshRunnable != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
        }
        this.refreshHandler = new Handler();
        Runnable runnable = this.refreshRunnable = this::onDelayedRefresh;
        this.refreshHandler.postDelayed(runnable, delay);
    }

    public static Publisher delayCrewsRetry(MainActivity activity, Flowable errors) {
        return activity.retryCrewsWithDelay(errors);
    }

    /**
     * Static forwarder run from doOnNext in loadInitialData.
     */
    public static void updateItemsCount(MainActivity activity, List list) {
        activity.setItemsCount(list);
    }

    /**
     * The draft is applied first, then the action kind picks the menu step: requirements only when
     * that crew type has some, pre-order time only when pre-orders are enabled, and payment,
     * comment, tariff and bonus kinds back to NOTHING_SELECTED. Without a menu nothing is applied
     * and the pending action stays.
     */
    private void processPendingAction(OrderAlertInfo action) {
        if (mainMenu != null) {
            applyOrderDraft(action);
            if (action.isRequirementsAction()) {
                CrewType type = CrewTypesProvider.getInstance().getCrewType(action.getCrewTypeId());
                List list = RequirementsManager.getInstance().getRequirements(type);
                if (list != null && !list.isEmpty() && mainMenu != null) {
                    mainMenu.setSelectionState(SelectionState.SELECTING_REQUIREMENTS);
                }
            } else if (action.isPreOrderAction()) {
                if (AppController.getInstance().isPreOrderEnabled()) {
                    if (mainMenu != null) {
                        mainMenu.setSelectionState(SelectionState.SELECTING_PRE_ORDER_TIME);
                    }
                } else if (mainMenu != null) {
                    mainMenu.setSelectionState(SelectionState.NOTHING_SELECTED);
                }
            } else if (action.isPaymentAction() || action.isCommentAction() || action.isTariffAction()
                    || action.isBonusAction()) {
                if (mainMenu != null) {
                    mainMenu.setSelectionState(SelectionState.NOTHING_SELECTED);
                }
            }
            AppController.getInstance().clearPendingAction();
        }
    }

    /**
     * The flag is ignored; the time zone Single becomes a Maybe.
     */
    private static MaybeSource requestTimeZone(Boolean ready) {
        return TimeZoneProvider.getInstance().loadTimeZone().toMaybe();
    }

    /**
     * Passes calculateBottomPadding to AnimationHelper.animateHeight for the find-location button.
     */
    private void animateBottomPanel() {
        AnimationHelper.animateHeight(findLocationButton, calculateBottomPadding());
    }

    private static boolean isLoadErrorHandled(MainActivity activity, Throwable error) {
        return activity.canRetryAfter(error);
    }

    /**
     * Order checks from the base class; their result only hides the wait overlay.
     */
    private void startOrderChecks() {
        runOrderChecks(this::onOrderChecksFinished);
    }

    /**
     * The menu is unlocked and the Google Pay flag set before anything is checked. Card info is
     * stored even without a token, but the order is sent only with PaymentData and a non-empty
     * token, after the order button lock is lifted.
     */
    private void onGpayResult(Intent intent) {
        mainMenu.setInteractionEnabled(true);
        AppController.getInstance().setGpayInProgress(true);
        PaymentData paymentData = PaymentData.getFromIntent(intent);
        String token = getPaymentToken(paymentData);
        PaymentManager.getInstance().getPaymentOptions().setgPayCardInfo(getCardInfo(paymentData));
        if (paymentData != null && !TextUtils.isEmpty(token)) {
            PaymentManager.getInstance().getPaymentOptions().setgPayToken(token);
            AppController.getInstance().setOrderButtonLocked(false);
            createOrder();
        }
    }

    public static void deliverRoutes(MainActivity activity, RoutesStore store, List list) {
        activity.onRouteTransportLoaded(store, list);
    }

    /**
     * Precedence: a handed-over route first, with the link's pending address and route cleared;
     * otherwise an unhandled pending action; otherwise a pending promo code.
     */
    private void handlePendingData() {
        OrderAlertInfo action = AppController.getInstance().getPendingAction();
        if (pendingRouteInfo != null) {
            LinkDataManager.getInstance().setPendingAddress(null);
            LinkDataManager.getInstance().setPendingRoute(null);
            applyPendingRoute();
        } else if (action != null && !action.isHandled()) {
            processPendingAction(action);
        } else {
            applyPendingCode();
        }
    }

    /**
     * The list is ignored; preliminary info comes back as a Maybe.
     */
    private MaybeSource loadPreliminaryAfter(List list) {
        return getPreliminaryInfo().toMaybe();
    }

    /**
     * A fixed pin stays; otherwise it fades out. updatePinView runs in both cases.
     */
    private void hidePinUnlessFixed() {
        if (!AppController.getInstance().isPinFixed()) {
            AnimationUtils.animateVisibility(pinView, false, null);
        }
        updatePinView();
    }

    /**
     * Same 3000 ms retry rule as retryWithDelay, for the crews stream.
     */
    private Publisher retryCrewsWithDelay(Flowable errors) {
        return errors.filter(error -> isRetryableError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The menu is unlocked in every case; the snackbar appears only while the screen is active.
     */
    private void onOrderCreationError() {
        mainMenu.setInteractionEnabled(true);
        if (isActive()) {
            showSnackbar(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    /**
     * Transaction, device info and payment state are chained. observeOn(main) comes before
     * doOnSuccess, so handleOrderResponse runs on the main thread where it shows dialogs and
     * snackbars, and a response it rejects becomes the error that onOrderCreateError receives.
     */
    private void createGpayOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String deviceId = PaymentManager.getInstance().getDeviceFingerprint(this);
        Disposable disposable = paymentManager.loadGpayTransaction()
                .flatMap(transaction -> gpayRequest(deviceId, transaction))
                .flatMap(info -> deviceInfoRequest((DeviceInfo) info)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSuccess(response -> onOrderResponse(this, (OrderForCreatingResponse) response))
                .flatMap(response -> handleCreatedOrder(this, paymentManager, (OrderForCreatingResponse) response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderCreated((Boolean) result),
                        error -> onOrderCreateError((Throwable) error));
        disposables.add(disposable);
    }

    public static void onLoadError(Throwable error) {
        logThrowable(error);
    }

    public static boolean checkAddressesError(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    /**
     * The button follows enabled. Its parent is dimmed to 65% alpha when the button is disabled
     * and takes the opposite enabled, clickable and focusable values, so enabled=false leaves the
     * parent clickable.
     */
    private void setOptionsEnabled(boolean enabled) {
        View view = optionsButton;
        if (view != null) {
            view.setEnabled(enabled);
            optionsButton.setClickable(enabled);
            optionsButton.setFocusable(enabled);
            View parent = (View) optionsButton.getParent();
            if (parent != null) {
                parent.setAlpha(enabled ? 1.0F : 0.65F);
                parent.setEnabled(!enabled);
                parent.setClickable(!enabled);
                parent.setFocusable(!enabled);
            }
        }
    }

    /**
     * The zone is ignored; preliminary info comes back as a Maybe.
     */
    private MaybeSource requestPreliminaryForZone(TaxophoneTimeZone zone) {
        return getPreliminaryInfo().toMaybe();
    }

    private void lowerPinAfterHint() {
        pinView.setLifted(false);
    }

    /**
     * The list is ignored; crews reload on io.
     */
    private SingleSource loadCrewsSource(List list) {
        return CrewsProvider.getInstance().loadCrews().subscribeOn(Schedulers.io());
    }

    private void applyPendingRoute() {
        if (pendingRouteInfo != null) {
            RoutesStore store = RoutesStore.getInstance();
            List<RouteSuggest> routeSuggests = pendingRouteInfo.getRouteSuggests();
            if (!CollectionUtils.isEmpty(routeSuggests)) {
                List<RouteTransportSuggest> list = new ArrayList<>();
                // Only suggestions whose route the store knows are kept. The RouteTransportSuggest
                // gets the negated back-way flag, so {route 5, backWay=false} becomes (route 5,
                // true).
                for (RouteSuggest suggest : routeSuggests) {
                    long routeId = suggest.getRouteId();
                    boolean backWay = suggest.isBackWay();
                    Route route = store.getRoute(routeId);
                    if (route != null) {
                        list.add(new RouteTransportSuggest(route, !backWay));
                    }
                }
                store.setRouteSuggests(list);
                // The first kept suggestion becomes the selected route. With none kept, the store
                // still receives the empty list and no route is selected.
                if (!CollectionUtils.isEmpty(list)) {
                    store.setSelectedRoute(list.get(0).getRoute());
                    MainMenuView2 menuView = mainMenu;
                    if (menuView != null) {
                        menuView.showRouteSuggests();
                    }
                }
            }
            Long sourceStopId = pendingRouteInfo.getSourceStopId();
            // Null and zero stop ids are skipped, as are ids the store does not know.
            if (sourceStopId != null && sourceStopId.longValue() != 0L) {
                Stop stop = store.getStop(sourceStopId);
                if (stop != null) {
                    store.setSourceStop(stop);
                }
            }
            Long destStopId = pendingRouteInfo.getDestStopId();
            if (destStopId != null && destStopId.longValue() != 0L) {
                Stop stop = store.getStop(destStopId);
                if (stop != null) {
                    store.setDestinationStop(stop);
                }
            }
        }
        // Cleared even when nothing matched, so a handed-over route is applied at most once.
        pendingRouteInfo = null;
    }

    /**
     * Запускает MainActivity из маршрута.
     */
    public static void startFromRoute(Context context) {
        // Unlike launch, it sets openedFromExternal, so onNewIntent puts the menu back to
        // NOTHING_SELECTED.
        Intent intent = new Intent(context, MainActivity.class);
        openedFromExternal = true;
        context.startActivity(intent);
    }

    public static MaybeSource preliminaryForZone(MainActivity activity, TaxophoneTimeZone zone) {
        return activity.requestPreliminaryForZone(zone);
    }

    /**
     * Returns the input list itself when it is null, empty or no crew type is selected. Otherwise
     * it builds a new list of crews whose group id equals the selected type id; type 3 over groups
     * [3, 1, 3] keeps two crews.
     */
    private List filterCrewsByType(List list) {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (list != null && !list.isEmpty() && type != null) {
            List filtered = new ArrayList<>();
            for (CrewInfo info : (List<CrewInfo>) list) {
                if (info != null && info.getCrewGroupId() == type.getCrewTypeId().intValue()) {
                    filtered.add(info);
                }
            }
            return filtered;
        }
        return list;
    }

    /**
     * The info is ignored; order checks run again.
     */
    private void onPreliminaryInfo(OrderPreliminaryInfo info) {
        startOrderChecks();
    }

    /**
     * Only a lifted pin is lowered, after its current animation, and the pin's hint and geocode
     * state are then updated.
     */
    private void showPinHintIfRaised() {
        PinView view = pinView;
        if (view != null && view.isLifted()) {
            pinView.doAfterAnimation(this::lowerPinAfterHint);
            updatePinView();
        }
    }

    /**
     * null and empty maps both count as 0.
     */
    private void setOrderStatesCount(Map map) {
        orderStatesCount = map != null && !map.isEmpty() ? map.size() : 0;
    }

    private void logAuctionCrewGroupSelect() {
        AnalyticsManager.getInstance().logEvent("on_auction_crewgroup_select", new Bundle());
    }

    /**
     * Запускает MainActivity с данными маршрута.
     */
    public static void startWithRoute(Context context, RouteInfo routeInfo) {
        // The route waits in the static field until onRouteTransportLoaded applies it, also across
        // a new instance of the screen.
        pendingRouteInfo = routeInfo;
        openedFromExternal = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static ObservableSource checkCodeAfterDelay(CodeProvider provider, String code, Long delay) {
        return requestCodeCheck(provider, code, delay);
    }

    public static void handleCodeActivated(MainActivity activity, PromotionManager manager, String code, CodeResponse response) {
        activity.onCodeActivated(manager, code, response);
    }

    public static void handleCodeError(MainActivity activity, Throwable error) {
        logThrowable(error);
    }

    /**
     * Order checks stop before finish; the caller receives result code 1.
     */
    private void exitWithResult() {
        stopOrderChecks();
        setResult(1);
        finish();
    }

    /**
     * The creating state is reset first. An order error shows the service message without retry,
     * an auth error opens sign-in, and anything else ends in the generic snackbar.
     */
    private void handleError(Throwable throwable) {
        AppController.getInstance().resetCreatingState();
        if (throwable instanceof OrderExceptions.OrderException) {
            showOrderError(throwable.getMessage(), false, false, getErrorDialogCallback());
        } else if (throwable instanceof AuthApiErrors.AuthException) {
            AuthActivity.start(this, true);
        } else {
            onOrderCreationError();
        }
    }

    /**
     * Hides the keyboard from the menu; posted to the next loop pass by onMenuReleased.
     */
    private void releaseMainMenu() {
        if (mainMenu != null) {
            hideKeyboard(mainMenu);
        }
    }

    /**
     * The map is ignored. The counter shows crewCount plus extraCount and is visible when the
     * counter flag is set or the total is above 0; 2 + 0 shows "2".
     */
    private void updateCounter(Map values) {
        int total = crewCount + extraCount;
        boolean visible = MainScreenState.getInstance().isCrewCounterShown() || total > 0;
        counterContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        showOrdersCount(total, counterText);
    }

    /**
     * Only "referral" and "promo" are tracked; null, empty and other kinds are ignored.
     */
    private void handleSourceKind(String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        if (kind.equals("referral")) {
            AnalyticsManager.getInstance().trackReferralCode();
        } else if (kind.equals("promo")) {
            AnalyticsManager.getInstance().trackPromoCode();
        }
    }

    /**
     * Posted on the main looper without a stored Handler, so it runs 1000 ms later even if the
     * screen pauses in between.
     */
    private void scheduleDelayedCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(this::showGuidesIfAllowed, 1000L);
    }

    public static void handleAutoOrderVisibility(MainActivity activity, boolean visible) {
        activity.setAutoOrderVisible(visible);
    }

    /** A refusal that handleOrderResponse let through (no departure, no such crew) ends in an error with the service's message. */
    public static SingleSource handleCreatedOrder(MainActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        // A created order becomes true. Otherwise the error carries the service message, which is
        // null when the response has no data.
        return response.isOrderSuccessfullyCreated() ? Single.just(true) : Single.error(new OrderForCreatingResponse.OrderConfirmationException(
                response.data != null ? response.data.message : null));
    }

    // Returns the instance from the VTM group's city list that equals the given city, if there is one.
    private CityInfo findMatchingCity(CityInfo city) {
        VtmInfo vtmInfo = CityManager.getInstance().getVtmInfo();
        if (vtmInfo == null) {
            return city;
        }
        List<CityInfo> cities = vtmInfo.getCities();
        if (cities != null && !cities.isEmpty()) {
            for (CityInfo candidate : cities) {
                if (candidate != null && candidate.equals(city)) {
                    return candidate;
                }
            }
            // The broader city list is searched only when the VTM group lists cities; with an
            // empty list the given city comes back unchanged.
            for (CityInfo candidate : CityManager.getInstance().getCities(false)) {
                if (candidate != null && candidate.equals(city)) {
                    return candidate;
                }
            }
        }
        return city;
    }

    /**
     * The flag is ignored. Where sign-in is required, a signed-out client or one needing
     * reauthorization is sent to AuthActivity and false is returned; elsewhere the result is just
     * the signed-in state.
     */
    private boolean checkAuthorization(Boolean ignored) {
        boolean authorized = PromotionManager.getInstance().isAuthorized();
        if (AppSettings.getInstance().isAuthRequired()) {
            boolean needsReauthorization = PromotionManager.getInstance().needsReauthorization();
            if (!authorized || needsReauthorization) {
                AuthActivity.start(this, true);
            }
            return authorized && !needsReauthorization;
        }
        return authorized;
    }

    /**
     * Geocodes the position with the two short delays of geocodeCurrentPosition.
     */
    private void handleGeoPosition(MapGeoPosition pos) {
        geocodeCurrentPosition(pos);
    }

    private static boolean shouldRetryOnError(MainActivity activity, Throwable throwable) {
        return isRetryableError(activity, throwable);
    }

    private void logCreateOrderClick() {
        AnalyticsManager.getInstance().logEvent("on_create_order_btn_click", new Bundle());
    }

    /** The service's order settings load on each resume; the promotion profile follows once they are in. */
    private void loadServiceSettings() {
        // Each readiness emission tries a profile refresh; refreshPromotionProfile returns early
        // while one is held, so repeated emissions do not stack refreshes.
        disposables.add(AppController.getInstance().observeReadiness().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ready -> refreshPromotionProfile(), error -> logThrowable(error)));
    }

    /**
     * Each guard returns silently. The check on profileRefreshSubscription keeps a second profile refresh
     * from being subscribed while one is held.
     */
    private void refreshPromotionProfile() {
        // A signed-out client, an unavailable service outside bus mode and a special transport
        // selection each skip the refresh.
        if (!PromotionManager.getInstance().isAuthorized()) {
            return;
        }
        if (!AppController.getInstance().isServiceAvailable() && !BusModeManager.getInstance().isBusMode()) {
            return;
        }
        if (MainScreenState.getInstance().isSpecialTransportSelected()) {
            return;
        }
        if (profileRefreshSubscription != null) {
            return;
        }
        // ignoreElements reduces the refresh to completion: onProfileRefreshed clears the field
        // and reloads orders, while an error clears it and is logged.
        profileRefreshSubscription = PromotionManager.getInstance().refreshProfile().ignoreElements().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onProfileRefreshed, error -> onProfileRefreshError(error));
        disposables.add(profileRefreshSubscription);
    }

    public static void handleOrdersMap(MainActivity activity, Map map) {
        activity.setOrderStatesCount(map);
    }

    /**
     * The listener runs first, then the map's bottom padding follows the menu's child views
     * height.
     */
    private AnimationListenerUtils.Callback wrapMapRefresh(AnimationListenerUtils.Callback action) {
        return () -> runWithBottomPadding(action);
    }

    /**
     * Completes with the first readiness value, or with TRUE when the stream ends empty; the
     * argument is ignored.
     */
    private static MaybeSource waitForServerTime(Boolean ignored) {
        return AppController.getInstance().observeReadiness()
                .first(Boolean.TRUE)
                .toMaybe();
    }

    /**
     * No-argument form, so togglePaymentOptions can store it in deferredAction as a Runnable.
     */
    private void showPaymentOptions() {
        if (mainMenu != null) {
            mainMenu.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * The decision on each error comes from checkAddressesError, and 3000 ms is passed with
     * the source.
     */
    private Publisher retryAddressSearchWithDelay(Flowable source) {
        return source.filter(error -> checkAddressesError(this, (Throwable) error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Logged only while AppController reports the pre-screen shown.
     */
    private void logPreScreenOpen() {
        if (AppController.getInstance().isPreScreenShown()) {
            AnalyticsManager.getInstance().logEvent("on_pre_screen_open", new Bundle());
        }
    }

    private void loadInitialData() {
        AppController controller = AppController.getInstance();

        // Polling starts only for a signed-in client with orders polling enabled.
        if (!PromotionManager.getInstance().isAuthorized()) {
            return;
        }

        if (!controller.isOrdersPollingEnabled()) {
            return;
        }

        // Two retry stages apply the same 3000 ms rule. Before the hop to the main thread,
        // doOnNext stores the list size in crewCount and the id-to-state map size in
        // orderStatesCount; updateCounter then runs on the main thread.
        dataSubscription = controller
                .observeOrders()
                .subscribeOn(Schedulers.io())
                .retryWhen(source -> applyOrdersRetry(this, (Flowable) source))
                .doOnNext(list -> updateItemsCount(this, (List) list))
                .subscribeOn(Schedulers.io())
                .retryWhen(source -> retryWithDelay((Flowable) source))
                .flatMapSingle(list -> mapOrdersToStates(this, (List) list))
                .doOnNext(map -> handleOrdersMap(this, (Map) map))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> updateCounter((Map) map), error -> logThrowable((Throwable) error));

        // Also held in dataSubscription, so onPause can stop it through cancelPendingRequest.
        disposables.add(dataSubscription);
    }

    public static Publisher applyOrdersRetry(MainActivity activity, Flowable source) {
        return activity.retryWithDelay(source);
    }

    public static void handlePermissionResult(MainActivity activity, Permission permission) {
        activity.onPermissionResult(permission);
    }

    /**
     * Bus mode wins over a special transport selection; otherwise the switch shows the usual taxi.
     */
    private CrewTypesSwitch.CrewType getCrewType() {
        if (BusModeManager.getInstance().isBusMode()) {
            return CrewTypesSwitch.CrewType.BUS;
        }

        if (MainScreenState.getInstance().isSpecialTransportSelected()) {
            return CrewTypesSwitch.CrewType.SPECIAL;
        }

        return CrewTypesSwitch.CrewType.AUTO;
    }

    /**
     * A null or empty address list removes all dynamic shortcuts. Otherwise addresses of the
     * current city are sorted and named ones become shortcuts until the list holds 5, so 7 named
     * addresses give the first 5 after sorting.
     */
    private void updateShortcuts(final List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager, List<HistoryAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        CityInfo city = CityManager.getInstance().getCurrentCity();
        List<HistoryAddress> list = SavedAddressesProvider.getInstance().filterByCity(addresses, city);
        Collections.sort(list, new HistoryAddress.AddressComparator());
        for (HistoryAddress address : list) {
            String title = address.getName();
            if (title == null || title.isEmpty()) {
                continue;
            }
            // Checked before each add, so the list stops growing once it holds 5; unnamed
            // addresses are skipped without counting.
            if (shortcuts.size() >= 5) {
                break;
            }
            ShortcutHelper.init();
            // The address id is both the shortcut id and the address_id extra that onCreate and
            // onNewIntent read back.
            ShortcutInfo shortcut = ShortcutBuilder.create(this, "" + address.getId()).setShortLabel(title).setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark)).setIntent(createShortcutIntent(address.getId().intValue())).build();
            shortcuts.add(shortcut);
        }
        // Old dynamic shortcuts are removed before the new set is published.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    private void resetPinView() {
        pinView.stopProgress();
        pinView.reset(false);
    }

    /**
     * The routes are ignored; the preliminary search is marked stale and the map redraws its
     * route.
     */
    private void refreshMapState(List routes) {
        PreliminarySearch.getInstance().setNeedsUpdate(true);
        if (mapView != null) {
            mapView.updateRoute();
        }
    }

    private void logOrderScreen() {
        AnalyticsManager.getInstance().logScreen(this, Screens.ORDER, getClass(), new Bundle());
    }

    private void subscribeToAddresses() {
        if (!PromotionManager.getInstance().isAuthorized()) {
            return;
        }

        PreliminarySearch search = PreliminarySearch.getInstance();
        if (!search.isEnabled()) {
            return;
        }

        // Only one search subscription is kept; disposeAddressSubscription clears the field.
        // observeQueries is reduced to its completion and retried with the 3000 ms rule, and only
        // then does the query transformer's stream start; each of its results refreshes the menu
        // addresses.
        if (addressSubscription == null) {
            Flowable results = search.observeQueries().ignoreElement().retryWhen(source -> applyAddressSearchRetry(this, (Flowable) source)).subscribeOn(Schedulers.io()).andThen(search.getQueryTransformer()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            ErrorLogger reporter = ErrorLogger.getInstance();
            addressSubscription = results.subscribe(searchResults -> updateMenuAddresses(),
                    error -> reporter.log((Throwable) error));
            disposables.add(addressSubscription);
        }
    }

    /**
     * Both choices clear the stored funds request; only onFillFunds opens the top-up screen.
     */
    private FundsCallbackHost.Callback setupFundsFillingListener() {
        return new FundsCallbackHost.Callback() {
            @Override
            public void onFillFunds() {
                AppController.getInstance().setFundsRequest(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onCancel() {
                AppController.getInstance().setFundsRequest(null);
            }
        };
    }

    /**
     * The hint shows for signed-out clients only. A running animation is followed by a full pin
     * reset through resetPinView.
     */
    private void updatePinView() {
        pinView.setHintEnabled(!PromotionManager.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        if (pinView != null && pinView.isAnimating()) {
            pinView.doAfterAnimation(this::resetPinView);
        }
    }

    /**
     * The keys must match those applyCustomization reads back.
     */
    private static HashMap packCustomizationData(Customization customization, TaxiCompanyTimestamped company, Boolean serverTimeCheckSucceed) {
        HashMap data = new HashMap<>();
        data.put("customization", customization);
        data.put("taxiCompanyTimestamped", company);
        data.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return data;
    }

    /**
     * Logs "fast" or "full" from AppController's fast mode.
     */
    private void logMainScreenMode() {
        Bundle params = new Bundle();
        params.putString("mode", AppController.getInstance().isFastMode() ? "fast" : "full");
        AnalyticsManager.getInstance().logEvent("main_screen_mode", params);
    }

    public static void handlePreliminaryInfoUpdated(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoReceived(info);
    }

    public static Publisher applyPreliminaryRetry(MainActivity activity, Flowable source) {
        return activity.retryWithDelay(source);
    }

    public static void handleCityChanged(MainActivity activity, VtmInfo info) {
        activity.onCityChanged(info);
    }

    /**
     * Open reapplies the alert's order only while it is not completed; reset clears the current
     * order, leaves order-in-progress and rebuilds the screen; an option index goes to
     * onOptionSelected.
     */
    private OrderActionsDialog.Callback createOrderActionsCallback() {
        return new OrderActionsDialog.Callback() {
            @Override
            public void onOpenOrder() {
                OrderAlertInfo order = AppController.getInstance().getOrderAlertInfo();
                if (order != null && !order.isCompleted()) {
                    MainActivity.this.processPendingAction(order);
                }
            }

            @Override
            public void onReset() {
                AppController.getInstance().clearCurrentOrder();
                AppController.getInstance().setOrderInProgress(false);
                MainActivity.this.resetOrderScreen();
            }

            @Override
            public void onOptionSelected(int option) {
                MainActivity.this.onOptionSelected(option);
            }
        };
    }

    /**
     * An animating pin is left alone.
     */
    private void lowerPinIfIdle() {
        if (pinView != null && !pinView.isAnimating()) {
            pinView.setLifted(false);
        }
    }

    /**
     * On reconnect with a current order, the main screen is rebuilt and the menu unlocked,
     * refreshed unless it shows NOTHING_SELECTED. Without one, a new order starts from clean
     * views. On loss, the crew dialog is dismissed and the menu locked.
     */
    private void onConnectionChanged(boolean connected) {
        if (connected) {
            hideNoNetworkMessage();
            if (AppController.getInstance().hasCurrentOrder()) {
                showMainScreen();
                if (mainMenu != null) {
                    mainMenu.setInteractionEnabled(true);
                    if (mainMenu.getDisplayingType() != DisplayingType.NOTHING_SELECTED) {
                        mainMenu.refresh();
                    }
                }
            } else {
                AppController.getInstance().setNewOrderMode(true);
                AppController.getInstance().setEditingOrder(false);
                resetOrderViews();
                refreshDisplayState();
            }
            if (mapView != null) {
                mapView.setControlsEnabled(true);
            }
        } else {
            DialogFragment dialog = crewDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            mainMenu.setInteractionEnabled(false);
        }
    }

    /**
     * Casts back the three values packCustomizationData stored under its keys.
     */
    private void applyCustomization(HashMap<String, Object> data) {
        onCustomizationLoaded(
                (Customization) data.get("customization"),
                (TaxiCompanyTimestamped) data.get("taxiCompanyTimestamped"),
                (Boolean) data.get("serverTimeCheckSucceed")
        );
    }

    /**
     * Cards load first, then all family cards with a forced reload. Completion refreshes the
     * bonuses block and clears referral info; errors are only logged.
     */
    private void reloadCards() {
        PaymentManager manager = PaymentManager.getInstance();

        Completable loading = ClientManager
                .getInstance()
                .loadCards()
                .flatMapCompletable(cards -> loadFamilyCardsFor(manager, (List) cards))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        ErrorLogger reporter = ErrorLogger.getInstance();
        Disposable subscription = loading.subscribe(this::resetState, error -> reporter.log(error));

        disposables.add(subscription);
    }

    /**
     * Posts loadPreliminaryInfo after 500 ms; each call replaces the stored Handler and runnable.
     */
    private void schedulePreliminaryInfoLoad() {
        preliminaryInfoHandler = new Handler();
        preliminaryInfoRunnable = () -> loadPreliminaryInfo();
        preliminaryInfoHandler.postDelayed(preliminaryInfoRunnable, 500L);
    }

    public static MaybeSource loadVehiclesFor(RoutesStore routesStore, List stops) {
        return fetchVehicles(routesStore, stops);
    }

    public static MaybeSource loadRoutesFor(RoutesStore routesStore, Integer busCrewTypeId) {
        return fetchRoutes(routesStore, busCrewTypeId);
    }

    /**
     * Vertical offset built from the height of the menu's additional group and the crew type view
     * height, with no extra margin.
     */
    private int calculateBottomPadding() {
        return AnimationHelper.calculateTranslation(AnimationHelper.getViewHeight(mainMenu
                .getMenuTabsAndButtonView()
                .getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0);
    }

    private static ObservableSource requestCodeCheck(CodeProvider provider, String code, Long delay) {
        return provider.checkCode(code).toObservable();
    }

    /**
     * The cards list is ignored; all family cards reload with true, and only completion is kept.
     */
    private static CompletableSource loadFamilyCards(PaymentManager paymentManager, List creditCards) {
        return paymentManager.loadAllFamilyCards(true).ignoreElements();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Detaches the map view from whatever ViewGroup holds it, so initMapView can add a fresh one.
     */
    private void detachMapView() {
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    /**
     * Clearing the field lets subscribeToCrewList start again.
     */
    private void cancelPollSubscription() {
        Disposable s = crewListSubscription;
        if (s != null) {
            s.dispose();
            crewListSubscription = null;
        }
    }

    public static Publisher applyAddressSearchRetry(MainActivity activity, Flowable source) {
        return activity.retryAddressSearchWithDelay(source);
    }

    public static void dispatchCostError(MainActivity activity, Throwable error) {
        activity.handleCostError(error);
    }

    /**
     * Fix handler used by onLocationClicked and onMyLocationClick.
     */
    private LocationActivity.LocationListener createLocationListener() {
        return this::onLocationReceived;
    }

    /**
     * The code is recorded as activated before the profile refresh; the response kind picks the
     * analytics event.
     */
    private void onCodeActivated(PromotionManager manager, String code, CodeResponse response) {
        manager.resetPromoCode();
        manager.setActivatedCode(code);
        refreshPromotionProfile();
        handleSourceKind(response.getKind());
    }

    /**
     * Completion step of reloadCards.
     */
    private void resetState() {
        updateBonusesBlock();
        PromotionManager.getInstance().clearReferralInfo();
    }

    /**
     * Heights of 0 or less are ignored. The find-location button sits small_margin above the menu
     * height, so a 320 px height with an 8 px margin gives 328.
     */
    private void updateBottomPadding(Integer padding) {
        if (mapView != null && padding > 0) {
            mapView.setBottomPadding(padding);

            int shortMargin = (int) getResources().getDimension(R.dimen.small_margin);
            setBottomPanelMargin(padding + shortMargin);
        }
    }

    private void requestLocation() {
        // A restricted session and missing location permission each stop here.
        if (SessionManager.getInstance().isRestricted()) {
            return;
        }

        if (!hasLocationPermissions()) {
            return;
        }

        // A known location only marks it available in the menu; without one, a fresh fix is
        // requested and reported to onLocationUpdate.
        boolean hasFallback = isLocationKnown();
        // With null, the map moves only to an existing departure when payment is allowed;
        // otherwise the timers run but move nothing.
        updateDepartureFromLocation(null);
        if (hasFallback) {
            if (mainMenu != null) {
                mainMenu.setLocationAvailable(true);
            }
        } else {
            requestLocation(createGeoListener(), true);
            LocationProvider.getInstance().resetPosition(); // the fix is awaited: onLocationUpdate takes it
        }
    }

    /**
     * The crew types are ignored; stops load as a Maybe.
     */
    public static MaybeSource loadStops(MainActivity activity, List crewTypes) {
        return RoutesStore.getInstance().loadStops().toMaybe();
    }

    /**
     * Fix handler for requestLocation, reporting to onLocationUpdate.
     */
    private LocationActivity.LocationListener createGeoListener() {
        return this::onLocationUpdate;
    }

    /**
     * Runs the action, then sets the map padding from the menu's child views height.
     */
    private void runWithBottomPadding(AnimationListenerUtils.Callback action) {
        if (action != null) {
            action.onAnimationEnd();
        }
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }
    }

    private void onPermissionResult(Permission permission) {
        // Only the two location permissions and, below API 33, the two storage permissions are
        // handled; other permissions are ignored.
        boolean locationPermission = permission.name.equals("android.permission.ACCESS_FINE_LOCATION") || permission.name.equals("android.permission.ACCESS_COARSE_LOCATION");
        if (locationPermission) {
            onLocationPermissionResult(permission);
            if (permission.granted) {
                CityManager.getInstance().initialize(); // as at a start with the permission: the city at the position
            }
            // The location flow starts only when no request is pending and the session is not
            // restricted; locationPending is set first so a second result does not start it again.
            if (permission.granted && locationPending == false && SessionManager.getInstance().isRestricted() == false) {
                locationPending = true;
                // As at a start with the permission: the departure there (onResume).
                updateDepartureFromPosition();
                requestLocation();
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            boolean storagePermission = permission.name.equals("android.permission.WRITE_EXTERNAL_STORAGE") || permission.name.equals("android.permission.READ_EXTERNAL_STORAGE");
            if (storagePermission) {
                onStoragePermissionResult(permission);
            }
        }
    }

    /**
     * The positions are ignored; order controls come back only while the map is ready and the
     * panel is collapsed.
     */
    private void onGeoPositionsChanged(MapGeoPosition[] positions) {
        if (mapReady && (mainMenu != null) && !mainMenu.isPanelExpanded()) {
            enableOrderControls();
        }
    }

    /**
     * Called from onStart only when needsPermissions is true.
     */
    private void subscribeToPermissions() {
        Observable permissions = observePermissions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        ErrorLogger reporter = ErrorLogger.getInstance();
        Disposable s = permissions.subscribe(permission -> handlePermissionResult(this, (Permission) permission),
                error -> reporter.log((Throwable) error));
        disposables.add(s);
    }

    /**
     * onBackpressureLatest keeps only the newest state and debounce waits 500 ms of quiet, so a
     * quick drop and return delivers just the final state.
     */
    private void subscribeToConnectionState() {
        Flowable connectionStates = AppController.getInstance().observeConnectionState()
                .onBackpressureLatest()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        ErrorLogger reporter = ErrorLogger.getInstance();
        connectionStateSubscription = connectionStates.subscribe(connected -> dispatchAvailabilityChanged(this, (Boolean) connected),
                error -> reporter.log((Throwable) error));

        disposables.add(connectionStateSubscription);
    }

    public static HashMap combineCustomizationData(Customization customization, TaxiCompanyTimestamped company, Boolean serverTimeCheckSucceed) {
        return packCustomizationData(customization, company, serverTimeCheckSucceed);
    }

    public static MaybeSource awaitServerTime(Boolean ignored) {
        return waitForServerTime(ignored);
    }

    public static void handleCrewListLoaded(MainActivity activity, List list) {
        activity.onCrewListLoaded(list);
    }

    /**
     * Base offset, plus the extra offset while the auction view is visible; a base of 16 with 48
     * extra gives 64.
     */
    private int getBottomOffset() {
        return AppController.getInstance().getBaseBottomOffset() + (isExtraPanelShown() ? MainScreenState.getInstance().getExtraOffset() : 0);
    }

    /**
     * firstLocationPending is restored before refreshOrderState so subscribeToCosts may subscribe
     * again; this runs 2000 ms after onLocationReceived(Location).
     */
    private void reloadData() {
        firstLocationPending = true;
        refreshOrderState();
        subscribeToAddresses();
    }

    /**
     * With info, the route is redrawn with all points in view, payment options and cost views are
     * refreshed, and the periodic stream starts with an initial delay of 60 when none is held.
     * Without info only the loading states are cleared.
     */
    private void onPreliminaryInfoReceived(OrderPreliminaryInfo info) {
        if (mainMenu != null) {
            if (info != null) {
                if (mapView != null) {
                    mapView.setNeedCheckAllPointVisible(true);
                    mapView.updateRoute();
                }
                mainMenu.setIndeterminateCostState(false);
                PaymentManager.getInstance().updatePaymentOptions();
                mainMenu.setCostLoading(false);
                mainMenu.refreshCostViews();
                if (preliminarySubscription == null) {
                    subscribeToPreliminaryInfo(60L);
                }
                if (pinView != null && AppController.getInstance().shouldShowPinHint()) {
                    pinView.setHintEnabled(true);
                }
            } else {
                mainMenu.setCostLoading(false);
                mainMenu.setIndeterminateCostState(false);
                mainMenu.refreshCostViews();
            }
        }
    }

    private void showMap() {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    /**
     * One-off cost calculation; the result and errors use the same handlers as the periodic
     * stream.
     */
    private void loadPreliminaryInfo() {
        Disposable subscription = AppController.getInstance().calculatePreliminaryCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onPreliminaryInfoReceivedFor(this, info),
                        error -> dispatchCostError(this, error));

        disposables.add(subscription);
    }

    /**
     * Each (new, old) crew type pair goes to onCrewTypePairChanged on the main thread.
     */
    private void subscribeToBusModeChanges() {
        Observable modeChanges = BusModeManager.getInstance()
                .observeModeChanges()
                .observeOn(AndroidSchedulers.mainThread());
        ErrorLogger reporter = ErrorLogger.getInstance();
        Disposable subscription = modeChanges.subscribe(pair -> handlePositionChanged(this, (Pair) pair),
                error -> reporter.log((Throwable) error));
        disposables.add(subscription);
    }

    public static void handlePreliminaryInfoLoaded(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }

	/**
	 * When payment is allowed an empty info comes back without a request; otherwise a calculation
	 * runs only when AppController allows one.
	 */
	private Single getPreliminaryInfo() {

		if (isPaymentAllowed()) {
			return Single.just(new OrderPreliminaryInfo());
		}
		if (AppController.getInstance().canCalculatePreliminaryCost()) {
			return AppController.getInstance().calculatePreliminaryCost();
		}
		return Single.just(new OrderPreliminaryInfo());
	}

	private void onLocationReceived(Location location) {
		firstLocationPending = false;

		// Cost and profile streams, pending work and location updates all stop before the map
		// moves to the fix.
		cancelSubscriptions();
		disposePending();

		LocationProvider.getInstance().stopUpdates();
		LocationProvider.getInstance().setLocationDetermined(true);

		if (pinView != null) {
			pinView.reset(false);
		}
		if (mapView != null) {
			mapView.setFollowingEnabled(false);
			mapView.setUserLocation(location);
		}

		// The pending address and map state are cleared, then the map moves to the fix without
		// animation and without animating again after geocoding.
		AppController.getInstance().setPendingAddress(null);
		MapStateManager.getInstance().reset();

		MapGeoPosition destination = new MapGeoPosition();
		destination.setLatitude(location.getLatitude());
		destination.setLongitude(location.getLongitude());
		if (mapView != null) {
			mapView.setNeedToAnimateAfterGeocoding(false);
			startPeriodicUpdates();
			mapView.moveTo(destination, false);
		}
		showMapLoading();
		// The reload comes on a timer that the screen's disposables hold (none runs once it is destroyed), 2000 ms after the
		// loading state is set.
		disposables.add(Completable.timer(2000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(this::reloadData));
	}

	/**
	 * Logs the error, then clears both loading states and redraws the cost.
	 */
	private void handleCostError(Throwable error) {
		ErrorLogger.getInstance().log(error);
		if (mainMenu != null) {
			mainMenu.setCostLoading(false);
			mainMenu.setIndeterminateCostState(false);
			mainMenu.updateCost();
		}
	}

	/**
	 * Opens the bonus panel with animation, marks it as opened from the main screen button and
	 * flushes analytics at once.
	 */
	private void onBonusButtonClick(View view) {
		if (mainMenu != null) {
			mainMenu.setDisplayingType(DisplayingType.BONUS_SELECT);
			mainMenu.setNeedToUseAnimation(true);
			mainMenu.setOpenedFromMainScreenButton(true);
			mainMenu.refresh();
			AnalyticsManager.getInstance().logEvent("on_open_bonus_main", new Bundle());
			AnalyticsManager.getInstance().flush();
		}
	}

	/**
	 * Retries with the 3000 ms rule, keeps only the newest value under backpressure and delivers
	 * to onPreliminaryInfoReceived.
	 */
	private void subscribeToPreliminaryInfo(final long initialDelaySeconds) {
		preliminarySubscription = AppController.getInstance().observePreliminaryInfo(initialDelaySeconds)
				.retryWhen(errors -> applyPreliminaryRetry(this, (Flowable) errors))
				.onBackpressureLatest()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						info -> handlePreliminaryInfoUpdated(this, info),
						error -> dispatchCostError(this, error)
				);
		disposables.add(preliminarySubscription);
	}

	/**
	 * combineLatest emits once all three sources have emitted and again on each later emission, so
	 * onCustomizationLoaded can run several times.
	 */
	private void loadCustomizationAndCompany() {
		Disposable customizationSubscription = Flowable.combineLatest(
				CustomizationProvider.getInstance().observeCustomization(),
				TaxiCompanyProvider.getInstance().observeTaxiCompany(),
				AppSessionManager.getInstance().observeServerTimeCheck(),
				(customization, taxiCompanyTimestamped, serverTimeChecked) -> combineCustomizationData(
						customization, taxiCompanyTimestamped,
						serverTimeChecked))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(hashMap -> applyCustomization(hashMap),
						throwable -> onLoadError(throwable));
		disposables.add(customizationSubscription);
	}

	public static void handleLoadErrorFor(MainActivity activity, Throwable error) {
		logThrowable(error);
	}

	private int findAddressIndex(Selection addressIndexInfo) {
		if (addressIndexInfo != null && addressIndexInfo.getMarkerId() != null) {
			int index = 0;
			AppController controller = AppController.getInstance();
			// Arrival marker: the last destination index when there are 2 or more destinations, so
			// 3 destinations give 2; otherwise 0.
			if (addressIndexInfo.getMarkerId() == MapView.ARRIVAL_MARKER) {
				int destinationsCount = controller.getUncreatedOrder().getDestinationAddressesCount();
				if (destinationsCount >= 2) {
					index = destinationsCount - 1;
				}
			} else if (addressIndexInfo.getMarkerId() == MapView.STOP_MARKER) {
				List<AddressBeforeCreating> addresses = controller.getUncreatedOrder().getAddresses();
				if (addresses != null && addresses.size() > 2) {
					int count = addresses.size() - 1;
					// Only intermediate stops are searched; the first and the last address are skipped
					for (int i = 1; i < count; i++) {
						AddressBeforeCreating address = addresses.get(i);
						if (address != null) {
							LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
							if (GeoUtils.isSamePosition(latLng, addressIndexInfo.getPosition())) {
								// The result counts from the first intermediate stop, so the
								// address at list position 1 gives 0.
								return i - 1;
							}
						}
					}
				}
			}
			// No matching stop, or any other marker id, gives 0.
			return index;
		} else {
			return 0;
		}
	}

	private void onLocationUpdate(Location location) {
		// Acts only while the provider waits for a location; while a code is being entered the map
		// show and departure update are skipped. locationPending is cleared in every case.
		if (LocationProvider.getInstance().isWaitingForLocation()) {
			CityManager.getInstance().initialize(); // without a chosen city, the city at this first fix
			if (mainMenu != null) {
				mainMenu.setLocationAvailable(true);
			}
			if (!CodeProvider.getInstance().isCodeEntering()) {
				startPeriodicUpdates();
				updateDepartureFromLocation(location);
			}
		}
		locationPending = false;
	}

	private static boolean isRecoverableError(MainActivity activity, Throwable error) {
		return activity.canRetryAfter(error);
	}

	/**
	 * Turning bonuses on moves the slider to the menu's computed maximum; turning them off clears
	 * both flags and the bonus sum.
	 */
	private void onUseBonusChanged(PaymentManager paymentManager, boolean useBonus) {
		if (useBonus) {
			paymentManager.setUseBonus(true);
			updateBonusSlider();
		} else {
			paymentManager.setOrderBonusUsed(false);
			paymentManager.setUseBonus(false);
			clearBonusUsage();
		}
	}

	private void applyOrderDraft(OrderAlertInfo orderAlertInfo) {
		if (orderAlertInfo != null && !orderAlertInfo.isExpired()) {

			String selectedCityId = CityManager.getInstance().getSelectedCityId();
			// An alert from another city only notifies order listeners; nothing is copied.
			if (selectedCityId != null && !selectedCityId.equals(orderAlertInfo.getCityId())) {
				AppController.getInstance().notifyOrderChanged();
				return;
			}

			UncreatedOrder uncreatedOrder = AppController.getInstance().getUncreatedOrder();
			PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

			// Each field overwrites the draft only when present, so empty fields keep the current
			// values.
			if (orderAlertInfo.getAddresses() != null && !orderAlertInfo.getAddresses().isEmpty()) {
				uncreatedOrder.setAddresses(orderAlertInfo.getAddresses());
			}

			if (orderAlertInfo.getCrewTypeId() != 0) {
				CrewType crewType = CrewTypesProvider.getInstance().findById(orderAlertInfo.getCrewTypeId());
				if (crewType != null) {
					CrewTypesProvider.getInstance().select(crewType);
				}
			}

			if (orderAlertInfo.getComment() != null && !orderAlertInfo.getComment().isEmpty()) {
				uncreatedOrder.setComment(orderAlertInfo.getComment());
			}

			if (orderAlertInfo.getPhoneToDial() != null && !orderAlertInfo.getPhoneToDial().isEmpty()) {
				uncreatedOrder.setPhoneToDial(orderAlertInfo.getPhoneToDial());
			}

			if (orderAlertInfo.getFlightNumber() != null && !orderAlertInfo.getFlightNumber().isEmpty()) {
				uncreatedOrder.setFlightNumber(orderAlertInfo.getFlightNumber());
			}

			if (orderAlertInfo.getAttributes() != null && !orderAlertInfo.getAttributes().isEmpty()
					&& orderAlertInfo.getCrewTypeId() != 0) {
				CrewType crewType = CrewTypesProvider.getInstance().findById(orderAlertInfo.getCrewTypeId());
				CrewAttributesManager.getInstance().setAttributes(crewType, orderAlertInfo.getAttributes());
			}

			if (orderAlertInfo.getDepartureTime() != null) {
				uncreatedOrder.setDepartureTime(orderAlertInfo.getDepartureTime());
			}

			// The bonus flag is always copied. The payment kind follows cash, then cashless, then
			// a card with a non-empty id, and stays as it was otherwise.
			paymentOptions.setUseBonus(orderAlertInfo.isUseBonus());
			if (orderAlertInfo.isUseCash()) {
				paymentOptions.setUseCash();
			} else if (orderAlertInfo.isUseCashless()) {
				paymentOptions.setUseCashless();
			} else if (orderAlertInfo.isUseCard() && orderAlertInfo.getCardId() != null
					&& !orderAlertInfo.getCardId().isEmpty()) {
				paymentOptions.setUseCard(orderAlertInfo.getCardId());
			}

			AppController.getInstance().notifyOrderChanged();
		}
	}

	private void refreshOrderState() {
		// Unavailable promotions, hidden crews outside bus selection and an order being created
		// each skip the refresh.
		if (!PromotionManager.getInstance().isAvailable()) {
			return;
		}
		if (!CrewsProvider.getInstance().isCrewsDisplayEnabled() && !CrewTypesProvider.getInstance().isBusSelected()) {
			return;
		}
		if (SessionProvider.getInstance().isOrderCreating()) {
			return;
		}

		// The news badge follows the count for the selected city; then either the crew list, while
		// the counter is shown, or the cost stream starts.
		String cityId = CityManager.getInstance().getSelectedCityId();
		setBadgeVisible((int) BadgeCounter.getInstance().getCount(cityId));

		if (shouldShowCrewCount()) {
			subscribeToCrewList();
		} else {
			subscribeToCosts();
		}
	}

	public static Publisher applyRetryPolicyFor(MainActivity activity, Flowable errors) {
		return activity.retryWithDelay(errors);
	}

	/**
	 * Null without a menu.
	 */
	private CrewType getHiddenCrewType() {
		if (mainMenu != null) {
			return mainMenu.getSingleHiddenCrewType();
		} else {
			return null;
		}
	}

	/**
	 * Closing the orders history puts the menu in BUS_SELECTED or NOTHING_SELECTED, shows the pin,
	 * schedules a 500 ms refresh and cleans the tile caches.
	 */
	private void restoreMapState() {
		if (mainMenu != null) {
			if (CrewTypesProvider.getInstance().isBusSelected()) {
				mainMenu.setDisplayingType(DisplayingType.BUS_SELECTED);
			} else {
				mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
			}
			mainMenu.refresh();
		}
		if (pinView != null && !pinView.isPinShown()) {
			pinView.showPinThen(false, null);
		}
		scheduleRefresh(500L);
		subscribeToTiles();
	}

	/**
	 * Same 3000 ms retry rule as retryWithDelay.
	 */
	private Publisher withOrderRequestTimeout(Flowable obs) {
		return obs
				.filter(throwable -> isRetryableError(this, (Throwable) throwable))
				.delay(3000L, TimeUnit.MILLISECONDS);
	}

	private void subscribeToCrewList() {
		if (!PromotionManager.getInstance().isAvailable()) {
			return;
		}
		// At most one crew list subscription is kept, so repeated refreshes do not stack listeners.
		if (crewListSubscription != null) {
			return;
		}

		// Crews go to onCrewListLoaded; the retry uses the orders rule.
		Flowable source = CrewsProvider.getInstance().observeNearbyCrews()
				.retryWhen(obs -> applyOrdersRetry(this, (Flowable) obs))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		crewListSubscription = source.subscribe(orders -> handleCrewListLoaded(this, (List) orders),
				error -> errorLogger.log((Throwable) error));
		disposables.add(crewListSubscription);
	}

	/**
	 * With the crew counter shown and active orders, the current orders open instead. Otherwise
	 * the dialog closes, map gestures lock until onResume unlocks them, a new order is prepared
	 * and crew selection opens; controls come back after LONG_DELAY through onDelayedRefresh.
	 */
	private void openCrewSelection() {
		cancelSubscriptions();
		hideKeyboard();
		AppController controller = AppController.getInstance();
		if (shouldShowCrewCount() && controller.hasActiveOrders()) {
			onCurrentOrders();
		} else {
			if (crewDialog != null) {
				crewDialog.dismiss();
			}
			if (mapView != null) {
				mapView.setGesturesLocked(true);
			}
			if (mainMenu != null) {
				mainMenu.closePanel();
			}

			AppController.getInstance().prepareNewOrder();

			hideOrderViews();

			SelectCrewActivity.start(this, this::showMapLoading, this::resetCrewTypes);

			scheduleRefresh(LONG_DELAY);
		}
	}

	/**
	 * Each measured menu height updates the map padding and the bottom panel margin.
	 */
	private void subscribeToHeightChanges() {
		Observable source = mainMenu.getHeightMeasureSubject()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		heightSubscription = source.subscribe(height -> updateBottomPadding((Integer) height),
				error -> errorLogger.log((Throwable) error));
		disposables.add(heightSubscription);
	}

	private void disableControls() {
		setControlsEnabled(false);
	}

	/**
	 * Ends the wait for an estimated cost started by refreshSelectionState; needs mainMenu.
	 */
	private void onDelayedRefresh() {
		mainMenu.resetCostView();
		setControlsEnabled(true);
		isWaitingForEstimatedCost = false;
	}

	/**
	 * Clears the indeterminate state and redraws the cost; null info changes nothing.
	 */
	private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
		if (info != null) {
			if (mainMenu != null) {
				mainMenu.setIndeterminateCostState(false);
				mainMenu.updateCost();
			}
		}
	}

	/**
	 * Starts at most one stream and only while the first location is pending; each emission
	 * redraws the menu prices.
	 */
	private void subscribeToCosts() {
		if (crewSubscription != null) {
			return;
		}
		if (!firstLocationPending) {
			return;
		}

		Flowable source = CrewsProvider.getInstance().observeChosenTypeCrews()
				.retryWhen(obs -> retryWithDelay((Flowable) obs))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		crewSubscription = source.subscribe(costs -> updateMenuPrices(),
				error -> errorLogger.log((Throwable) error));
		disposables.add(crewSubscription);
	}

	/**
	 * Ids of 0 or less are not stored.
	 */
	private void saveCreatedOrderId() {
		CreatedOrder order = AppController.getInstance().getCreatedOrder();
		if (order != null && order.getOrderId() > 0L) {
			AppController.getInstance().setLastOrderId(String.valueOf(order.getOrderId()));
		}
	}

	/**
	 * Debounced 1500 ms, so a run of route position changes reaches onGeoPositionsChanged once.
	 */
	private void subscribeToPositionUpdates() {
		Observable source = AppController.getInstance().observeRoutePositions()
				.debounce(1500L, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		Disposable subscription = source.subscribe(positions -> onGeoPositionsChangedFor(this, (MapGeoPosition[]) positions),
				error -> errorLogger.log((Throwable) error));
		disposables.add(subscription);
	}

	public static void setBadgeVisibleFor(MainActivity activity, int count) {
		activity.setBadgeVisible(count);
	}

	/**
	 * Hides the shadow, progress bar, title and message of the wait overlay.
	 */
	private void hideOrderViews() {
		shadowView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		overlayTitle.setVisibility(View.GONE);
		overlayMessage.setVisibility(View.GONE);
	}

	private void onReferralButtonClick(View view) {
		resetPinView();
	}

	/**
	 * Logs the error and clears the cost loading states, as handleCostError does.
	 */
	private void handleRequestError(Throwable error) {
		ErrorLogger.getInstance().log(error);
		if (mainMenu != null) {
			mainMenu.setCostLoading(false);
			mainMenu.setIndeterminateCostState(false);
			mainMenu.updateCost();
		}
	}

	/**
	 * A prior order loads the zone; otherwise the current zone is wrapped without a request.
	 */
	private Maybe getOrderTimeZone() {
		Single result = AppController.getInstance().getUncreatedOrder().isPrior()
				? TimeZoneProvider.getInstance().loadTimeZone()
				: Single.just(TimeZoneProvider.getInstance().getCurrentTimeZone());
		return result.toMaybe();
	}

	/**
	 * Each VTM group change goes to onCityChanged(VtmInfo) on the main thread.
	 */
	private void subscribeToVtmInfo() {
		Observable source = CityManager.getInstance().observeVtmInfo()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		Disposable subscription = source.subscribe(info -> handleCityChanged(this, (VtmInfo) info),
				error -> errorLogger.log((Throwable) error));
		disposables.add(subscription);
	}

	public static void onGeoPositionsChangedFor(MainActivity activity, MapGeoPosition[] positions) {
		activity.onGeoPositionsChanged(positions);
	}

	/**
	 * onPause uses both fields without a null check, so onCreate must have called this before any
	 * pause.
	 */
	private void initHandlers() {
		delayedRefreshHandler = new Handler();
		delayedRefreshRunnable = this::onDelayedRefresh;
	}

	/**
	 * During an order flow the wait overlay is hidden; otherwise the pin is reset when a menu
	 * exists.
	 */
	private void onOrderButtonClick(View view) {
		if (AppController.getInstance().isOrderFlowActive()) {
			hideOrderViews();
		} else {
			if (mainMenu != null) {
				resetPinView();
			}
		}
	}

	private void showMapLoading() {
		if (mainMenu != null) {
			mainMenu.setMapLoading(true);
		}
	}

	/**
	 * One-off time zone load; the zone is only used to refresh the menu's time.
	 */
	private void subscribeToTimeZone() {
		Maybe source = TimeZoneProvider.getInstance().loadTimeZone()
				.toMaybe()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		Disposable subscription = source.subscribe(zone -> onTimeZoneChanged((TaxophoneTimeZone) zone),
				error -> errorLogger.log((Throwable) error));
		disposables.add(subscription);
	}

	/**
	 * Shows the work-in-progress overlay first; success and failure each end in a MailErrorDialog.
	 */
	private void createInvoice(CreateInvoiceParam param) {
		showWorkInProgress();

		Disposable subscription = PaymentManager.getInstance().createInvoiceAsync(param)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(result -> onRequestSuccess((Boolean) result),
						error -> onMailError((Throwable) error));
		disposables.add(subscription);
	}

	/**
	 * One-shot: the map is shown 1000 ms after the call.
	 */
	private void startPeriodicUpdates() {
		Completable timer = Completable.timer(1000L, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		Disposable subscription = timer.subscribe(this::showMap, error -> errorLogger.log(error));
		disposables.add(subscription);
	}

	public static CompletableSource loadFamilyCardsFor(PaymentManager paymentManager, List list) {
		return loadFamilyCards(paymentManager, list);
	}

	/**
	 * On API 28 and above the sup title's first baseline offset is set to 0.
	 */
	private void initBonusesButton() {
		bonusesButton = findViewById(R.id.bonuses_button);
		final ImageView bonusIcon = bonusesButton.findViewById(R.id.bonus_icon);
		bonusIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bonus_main));
		TextView bonusesSupTitleText = bonusesButton.findViewById(R.id.bonuses_sup_title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			bonusesSupTitleText.setFirstBaselineToTopHeight(0);
		}
		bonusesSupTitleText.setText(R.string.select_payment_options_bonus);
	}

	/**
	 * True only for an IOException that is not ServerApi.ApiException, through canRetryAfter.
	 */
	private static boolean isRetryableError(MainActivity activity, Throwable error) {
		return activity.canRetryAfter(error);
	}

	private void resetCrewTypes() {
		if (mainMenu != null) {
			mainMenu.clearCrewTypes();
		}
	}

	/**
	 * An empty map when the session holds no pending params.
	 */
	private Single getPreliminaryParams() {
		if (SessionProvider.getInstance().hasPendingParams()) {
			return SessionProvider.getInstance().loadPendingParams();
		}
		return Single.just(new HashMap<>());
	}

	private void dispatchMapTouch(MotionEvent event) {
		mapViewContainer.dispatchTouchEvent(event);
	}

	/**
	 * Disposes the cost and profile streams and nulls both fields, so subscribeToCosts and
	 * refreshPromotionProfile may start them again.
	 */
	private void cancelSubscriptions() {
		if (crewSubscription != null) {
			crewSubscription.dispose();
			crewSubscription = null;
		}
		if (profileRefreshSubscription != null) {
			profileRefreshSubscription.dispose();
			profileRefreshSubscription = null;
		}
	}

	public static MaybeSource fetchRouteStopsFor(RoutesStore routesStore, List list) {
		return fetchRouteStops(routesStore, list);
	}

	private void initCrewTypesSwitch() {
		crewTypesSwitch = findViewById(R.id.crew_types_switch);
		crewTypesSwitch.setListener(this);
	}

	private Publisher withPaymentTimeout(Flowable source) {
		return source
				.filter(throwable -> isRetryableError(this, (Throwable) throwable))
				.delay(3000L, TimeUnit.MILLISECONDS);
	}

	/**
	 * Hides the overlay and shows the request-success dialog with this activity as listener.
	 */
	private void onRequestSuccess(Boolean result) {
		hideOrderViews();
		MailErrorDialog dialog = new MailErrorDialog(MailErrorDialog.ErrorType.REQUEST_SUCCESS);
		dialog.setListener(this);
		dialog.showDialog(getSupportFragmentManager(), null, this);
	}

	/**
	 * Needs an intent with data. The deep link result recreates the screen when AppController asks
	 * for a restart.
	 */
	private void handleIntentData(Intent intent) {
		if (intent == null) {
			return;
		}

		Uri data = intent.getData();
		if (data == null) {
			return;
		}

		Single result = AppController.getInstance().handleDeepLink(data)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		Disposable subscription = result.subscribe(
				value -> onDeepLinkHandled((String) value),
				error -> errorLogger.log((Throwable) error));
		disposables.add(subscription);
	}

	private void checkReferralCode() {
		if (!PromotionManager.getInstance().isAvailable()) {
			return;
		}

		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
		if (clientInfo == null) {
			return;
		}

		String enteredCode = CodeProvider.getInstance().getEnteredCode();

		ReferralSettings config = PromotionManager.getInstance().getReferralSettings();
		boolean hasPromoFlag = PromotionManager.getInstance().isPromoFlagSet();
		boolean canUseCodes = clientInfo.isCanUseReferralCodes();

		// The block needs all of: no entered code, referral codes allowed, no code from users
		// used, no sharing code, enabled referral settings and no promo flag. The configured code
		// is then checked and the response goes to onCodeResponse.
		boolean shouldShowReferralBlock = (enteredCode == null || enteredCode.isEmpty())
				&& canUseCodes
				&& !clientInfo.isRefCodeFromUsersUsed()
				&& (clientInfo.getRefCodeForSharing() == null || clientInfo.getRefCodeForSharing().isEmpty())
				&& config != null
				&& config.isEnabled()
				&& !hasPromoFlag;

		if (shouldShowReferralBlock) {
			Single result = CodeProvider.getInstance().checkCode(config.getCode())
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread());
			ErrorLogger errorLogger = ErrorLogger.getInstance();
			Disposable subscription = result.subscribe(response -> deliverCodeResponse(this, (CodeResponse) response),
					error -> errorLogger.log((Throwable) error));
			disposables.add(subscription);
		}
	}

	/**
	 * Stops orders polling; loadInitialData starts it again.
	 */
	private void cancelPendingRequest() {
		if (dataSubscription != null) {
			dataSubscription.dispose();
			dataSubscription = null;
		}
	}

	public static void showRouteLoadErrorFor(MainActivity activity, Throwable error) {
		activity.showRouteLoadError(error);
	}

	public static void onPreliminaryInfoReceivedFor(MainActivity activity, OrderPreliminaryInfo info) {
		activity.onPreliminaryInfoReceived(info);
	}

	/**
	 * Hidden at first; its click resets the pin.
	 */
	private void setupReferralButton() {
		actionButton.setText(R.string.fragment_referral_code_checked_button);
		actionButton.setVisibility(View.GONE);
		actionButton.setOnClickListener(this::onReferralButtonClick);
	}

    /**
     * Updates the counter and the crews button, redraws the map and marks the menu's crews for the
     * next onCrewListComplete.
     */
    private void onCrewListLoaded(List list) {
        updateCrewCount();
        showAvailableCrewsButton.setVisibility(canShowAvailableCrews() ? View.VISIBLE : View.INVISIBLE); // follows each crews load
        refreshMapView();
        menuRefreshPending = true;
    }

    /**
     * NoMailException picks the no-mail dialog and any other error the request error dialog; the
     * error is logged after the dialog opens.
     */
    private void onMailError(Throwable error) {
        hideOrderViews();
        MailErrorDialog.ErrorType type = error instanceof MailApi.NoMailException
                ? MailErrorDialog.ErrorType.NO_MAIL_ERROR : MailErrorDialog.ErrorType.REQUEST_ERROR;
        MailErrorDialog dialog = new MailErrorDialog(type);
        dialog.setListener(this);
        dialog.showDialog(getSupportFragmentManager(), null, this);
        ErrorLogger.getInstance().log(error);
    }

    private void loadHistoryAddress() {
        // The id is read before clearLastAddressId() runs, so the value used here is the one from
        // before it is cleared.
        long lastAddressId = SavedAddressesProvider.getInstance().getLastAddressId();
        SavedAddressesProvider.getInstance().clearLastAddressId();
        // Only ids above 0 load, and not while the service is unavailable or a special transport
        // route exists; the address arrives after 1000 ms and becomes the destination.
        boolean canLoad = AppController.getInstance().isServiceAvailable()
                && !SpecialTransportManager.getInstance().hasRoute();
        if (lastAddressId > 0L && canLoad) {
            Single resultSource = SavedAddressesProvider.getInstance().getHistoryAddress(lastAddressId)
                    .subscribeOn(Schedulers.io())
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            ErrorLogger reporter = ErrorLogger.getInstance();
            Disposable subscription = resultSource.subscribe(
                    entry -> selectHistoryAddress(this, (HistoryAddress) entry),
                    error -> reporter.log((Throwable) error));
            disposables.add(subscription);
        }
    }

    /**
     * Menu, map and pin switch to arrival selection; the pin's point is set to 1.
     */
    private void showArrivalAddressSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        MapView map = mapView;
        if (map != null) {
            AddressType type = AddressType.ARRIVAL;
            map.setAddressTypeToSelectByMoving(type);
            mapView.focusOnAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(1);
        }
    }

    private void disposeAddressSubscription() {
        Disposable subscription = this.addressSubscription;
        if (subscription != null) {
            subscription.dispose();
            this.addressSubscription = null;
        }
    }

    public static void dispatchIgnoredError(Throwable error) {
        logThrowable(error);
    }

    // Shows the whole route when one is built, otherwise focuses on the given address
    private void focusMap(AddressType type) {
        MapGeoPosition[] positions = AppController.getInstance().getRoutePositions();
        MapView map = mapView;
        if (map != null) {
            if (positions != null && positions.length > 0) {
                map.showRoute();
            } else {
                map.focusOnAddress(type);
            }
        }
    }

    /**
     * The factory may return null, which leaves the map unset. Without a departure the last fix is
     * the starting position unless either coordinate is exactly 0.0; the container is emptied
     * before the new view is shown and started.
     */
    private void initMapView() {
        if ((mapView = new MapViewFactory().create(this, this)) != null) {
            if (AppController.getInstance().getDepartureAddress() == null) {
                Location location = LocationProvider.getInstance().getLastLocation();
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                }
            }
            ((FrameLayout) findViewById(R.id.main_activity_map_view_container)).removeAllViews();
            showInContainer(R.id.main_activity_map_view_container, mapView);
            mapView.start();
        }
    }

    private static void onRequestError(MainActivity activity, Throwable error) {
        activity.handleRequestError(error);
    }

    /**
     * Only referral or promo responses reset the promo code, refresh the profile and show the
     * applied message; the response's kind must be non-null.
     */
    private void onCodeResponse(CodeResponse response) {
        if (response != null && (response.getKind().equals("referral") || response.getKind().equals("promo"))) {
            PromotionManager.getInstance().resetPromoCode();
            refreshPromotionProfile();
            showCodeAppliedMessage();
        }
    }

    private void hideMap() {
        MapView map = mapView;
        if (map != null) {
            map.setMapVisible(false);
        }
    }

    /**
     * Visible only for a signed-in client.
     */
    private void updateBonusesVisibility() {
        View view = bonusesButton;
        if (view != null) {
            view.setVisibility(PromotionManager.getInstance().isAuthorized() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateBonusesBlock() {
        if (bonusesButton != null) {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
            // Bonuses unusable: the button fades out and nothing else changes.
            if (!canUseBonus()) {
                AnimationUtils.animateVisibility(bonusesButton, false, null);
                return;
            }
            AnimationUtils.animateVisibility(bonusesButton, true, null);
            View clickView = bonusesButton.findViewById(R.id.bonuses_clickable);
            TaxophoneSwitchView aSwitch = bonusesButton.findViewById(R.id.taxophone_checkbox_switch);
            View stateView = bonusesButton.findViewById(R.id.bonuses_back);
            double bonusesValue = clientInfo.getBonusValue();
            TextView titleTextView = bonusesButton.findViewById(R.id.bonuses_title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                titleTextView.setFirstBaselineToTopHeight(0);
            }
            clickView.setOnClickListener(view -> onBonusButtonClick(view));
            PaymentManager paymentManager = PaymentManager.getInstance();
            // When the client uses bonus-left and the left amount covers the bonus value, such as
            // 500 left against 300, the switch is locked off, greyed, loses its listener, and the
            // clickable area is anchored to the button's end.
            if (clientInfo.useBonusLeft() && clientInfo.getBonusLeft() >= clientInfo.getBonusValue()) {
                aSwitch.setEnabled(false);
                aSwitch.setClickable(false);
                stateView.setEnabled(false);
                stateView.setClickable(false);
                setBonusState(false);
                aSwitch.setOnCheckedChangeListener(null);
                if (clientInfo.isTaxophoneCanViewBalance()) {
                    titleTextView.setText(String.format(paymentManager.getBonusTitleFormat(), Double.valueOf(bonusesValue)));
                    titleTextView.setVisibility(View.VISIBLE);
                } else {
                    titleTextView.setText(null);
                    titleTextView.setVisibility(View.GONE);
                }
                updateBonusesConstraints(true);
                return;
            }
            aSwitch.setEnabled(true);
            aSwitch.setClickable(true);
            stateView.setEnabled(true);
            stateView.setClickable(true);
            setBonusState(true);
            // The balance text appears only when the client may view the balance; its format comes
            // from PaymentManager.
            if (clientInfo.isTaxophoneCanViewBalance()) {
                titleTextView.setText(String.format(paymentManager.getBonusTitleFormat(), Double.valueOf(bonusesValue)));
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setText(null);
                titleTextView.setVisibility(View.GONE);
            }
            // The checked state is set before the new listener is installed.
            aSwitch.setChecked(isBonusApplied());
            aSwitch.setOnCheckedChangeListener(isChecked -> onUseBonusChanged(paymentManager, isChecked));
            updateBonusesConstraints(false);
        }
    }

    private void subscribeToMapMoves() {
        // Pushes within 750 ms of one another lower the pin once.
        Disposable subscription = mapMoveSubject.debounce(750L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(moved -> lowerPinOnMapMove());
        disposables.add(subscription);
    }

    /**
     * The touch layer reports to this activity, and long press follows MapSettings.
     */
    private void setupMapListeners() {
        mapViewContainer = findViewById(R.id.main_activity_map_view_container);
        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);
        boolean isLongPressable = MapSettings.getInstance().isLongPressEnabled();
        mapTouchLayer.setLongPressable(isLongPressable);
    }

    private Publisher withErrorHandling(Flowable source) {
        return source.filter(error -> shouldRetryOnError(this, (Throwable) error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Switches the map to departure selection and moves there without animation.
     */
    private void moveToDeparture(MapGeoPosition position) {
        MapView map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveTo(position, false);
        }
    }

    /**
     * Needs a valid circle for the current city, plus a pending city circle or the
     * DOUBLE_GIS_VECTOR map type; tracking stops before the map moves there.
     */
    private void applyCityCircle() {
        CityInfo cityInfo = CityManager.getInstance().getCurrentCity();
        if (cityInfo != null) {
            CityInfo.Circle circle = cityInfo.getCityCircle();
            if (circle != null && circle.isValid()) {
                MapGeoPosition position = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
                if (cityCirclePending || isDoubleGisVector()) {
                    cityCircleShown = true;
                    LocationProvider.getInstance().setTrackingEnabled(false);
                    geocodeCurrentPosition(position);
                }
            }
        }
    }

    /**
     * Active uses the accent icon and the info text colour; inactive greys both with the order
     * history header colour.
     */
    private void setBonusState(boolean active) {
        View view = bonusesButton;
        if (view != null) {
            TextView titleTextView = view.findViewById(R.id.bonuses_title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                titleTextView.setFirstBaselineToTopHeight(0);
            }
            ImageView iconView = bonusesButton.findViewById(R.id.bonus_icon);
            int textColor;
            if (active) {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.accent));
                textColor = R.color.vtm_info_text_color;
            } else {
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.order_history_header_text_color));
                textColor = R.color.order_history_header_text_color;
            }
            titleTextView.setTextColor(ContextCompat.getColor(this, textColor));
        }
    }

    private void updateCrewTypesSwitch() {
        if (!PromotionManager.getInstance().isAuthorized()) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }
        CrewTypesProvider crewTypesProvider = CrewTypesProvider.getInstance();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        // Special transport counts only when enabled and a visible special crew type exists, and
        // buses only when the client uses route transport.
        boolean showSpec = crewTypesProvider.isSpecTransportEnabled() && hasSpecialTransport();
        boolean showBus = clientInfo != null && clientInfo.isUseRouteTransport();
        boolean showUsual = crewTypesProvider.isUsualTaxiEnabled();
        // Special and usual shown with buses hidden gives 2, so the switch shows; one kind alone
        // hides it.
        int typesCount = (showSpec ? 1 : 0) + (showBus ? 1 : 0) + (showUsual ? 1 : 0);
        // The switch makes sense only with at least two kinds of transport
        if (typesCount < 2) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }
        crewTypesSwitch.setSelection(getCrewType());
        crewTypesSwitch.setShowSpec(showSpec);
        crewTypesSwitch.setShowBus(showBus);
        crewTypesSwitch.setShowUsual(showUsual);
        crewTypesSwitch.setVisibility(View.VISIBLE);
        crewTypesSwitch.refresh();
    }

    /**
     * Registered on each onStart. The listener removes itself on its first call, marks layout
     * ready, posts any deferred action and passes the root height to the menu.
     */
    private void setupLayoutListener() {
        View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int rootHeight = activityRootView.getHeight();
                MainActivity.this.layoutReady = true;
                // Runs the action that was postponed until the first layout pass
                if (MainActivity.this.deferredAction != null) {
                    new Handler(Looper.getMainLooper()).post(MainActivity.this.deferredAction);
                    MainActivity.this.deferredAction = null;
                }
                if (MainActivity.this.mainMenu != null) {
                    MainActivity.this.mainMenu.setScreenHeight(rootHeight);
                }
            }
        });
    }

    /**
     * Measuring is requested before the menu gets its listener and is attached.
     */
    private void initMainMenu() {
        (mainMenu = new MainMenuView2(this)).setNeedToMeasureView(true);
        mainMenu.setListener(this);
    }

    /**
     * Consumes menuRefreshPending and refreshes the counter in every case.
     */
    private void onCrewListComplete(List list) {
        MainMenuView2 menu = mainMenu;
        if (menu != null && menuRefreshPending) {
            menuRefreshPending = false;
            menu.refreshCrews();
        }
        updateCrewCount();
    }

    /**
     * Like moveToDeparture, then the panel collapses.
     */
    private void moveToDepartureAndCollapseMenu(MapGeoPosition position) {
        MapView map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveTo(position, false);
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.closePanel();
        }
    }

    /**
     * true anchors the clickable area's end to the button's end with no margin; false anchors it
     * to the barrier's start with smallest_margin.
     */
    private void updateBonusesConstraints(boolean alignToButton) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(bonusesButton);
        int bonusesClickable = R.id.bonuses_clickable;
        int anchorId;
        int anchorSide;
        int margin;
        if (alignToButton) {
            anchorId = R.id.bonuses_button;
            anchorSide = ConstraintSet.END;
            margin = 0;
        } else {
            anchorId = R.id.barrier;
            anchorSide = ConstraintSet.START;
            margin = (int) getResources().getDimension(R.dimen.smallest_margin);
        }
        constraintSet.connect(bonusesClickable, ConstraintSet.END, anchorId, anchorSide, margin);
        constraintSet.applyTo(bonusesButton);
        bonusesButton.requestLayout();
    }

    /**
     * Bus selection targets the departure and hides the pin.
     */
    private void showBusSelected() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.BUS_SELECTED);
        }
        MapView map = mapView;
        if (map != null) {
            AddressType type = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.focusOnAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    private void updateCrewCount() {
        if (shouldShowCrewCount()) {
            List crews = CrewsProvider.getInstance().getCrews();
            if (crews != null) {
                // With a single hidden crew type only crews of the selected type are counted.
                if (hasSingleHiddenCrewType()) {
                    List filteredList = filterCrewsByType(crews);
                    crewCountText.setText(String.valueOf(filteredList.size()));
                } else {
                    crewCountText.setText(String.valueOf(crews.size()));
                }
                Resources resources;
                int marginRes;
                // The padding uses the size of the full list: under 10 crews gets smallest_margin,
                // 10 or more micro_margin.
                if (crews.size() < 10) {
                    resources = getResources();
                    marginRes = R.dimen.smallest_margin;
                } else {
                    resources = getResources();
                    marginRes = R.dimen.micro_margin;
                }
                int padding = (int) resources.getDimension(marginRes);
                crewCountText.setPadding(padding, 0, padding, 0);
            } else {
                // A null list shows "0".
                crewCountText.setText("0");
            }
        }
    }

    public static void dispatchAvailabilityChanged(MainActivity activity, Boolean value) {
        activity.onConnectionChanged(value);
    }

    /**
     * Crew counter enabled and no order in progress.
     */
    private boolean shouldShowCrewCount() {
        return AppController.getInstance().isCrewCountEnabled() && !AppController.getInstance().isOrderInProgress();
    }

    /**
     * The pin starts at point 0 and its click goes to onOrderButtonClick.
     */
    private void setupPinView() {
        pinView.setPoint(0);
        pinView.setOnClickListener(view -> onOrderButtonClick(view));
    }

    private void onTimeZoneChanged(TaxophoneTimeZone zone) {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.refreshTime();
        }
    }

    private void onPinDropped() {
        pinView.showIdle();
    }

    /**
     * Needs a map and a position with coordinates; the move is animated.
     */
    private void moveMapTo(MapGeoPosition position) {
        if (mapView != null && position != null && position.withCoordinates()) {
            mapView.moveTo(position, true);
        }
    }

    /**
     * Only while the crew counter is shown.
     */
    private void setCrewsButtonMargin(int margin) {
        if (shouldShowCrewCount()) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            constraintSet.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
            constraintSet.applyTo(rootLayout);
        }
    }

    /**
     * A missing layout params object leaves the button as it is.
     */
    private void setBottomPanelMargin(int bottomMargin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) findLocationButton.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = bottomMargin;
            findLocationButton.setLayoutParams(layoutParams);
            findLocationButton.requestLayout();
        }
    }

    public static SingleSource dispatchBundleResponse(SpecialTransportManager manager, CreateOrderBundleResponse response) {
        return reloadOrderFlow(manager, response);
    }

    /**
     * Google Pay needs all of: Google Pay chosen, no bonus payment, PaymentManager not reporting
     * it used, the service available and device support.
     */
    private boolean canUseGooglePay() {
        return PaymentManager.getInstance().getPaymentOptions().useGooglePay()
                && !PaymentManager.getInstance().getPaymentOptions().useBonus()
                && !PaymentManager.getInstance().isGooglePayUsed()
                && AppController.getInstance().isServiceAvailable()
                && AppController.getInstance().isGooglePaySupported();
    }

    private void initWaitProgressViews() {
        shadowView = findViewById(R.id.wait_progress_shadow);
        progressBar = findViewById(R.id.wait_progress_transfer_progress);
        overlayTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        overlayMessage = findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    /**
     * The text is ignored; the menu rereads its texts.
     */
    private void refreshMainMenu(String text) {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.refreshTexts();
        }
    }

    private void onAddressChanged(AddressBeforeCreating address) {
        // Runs once per pending pin position: a lifted pin drops onto an address with coordinates
        // while map selection and pin animation are on.
        if (pinPositionPending && AppController.getInstance().isPinAnimationEnabled() && isSelectingOnMap()) {
            PinView view = pinView;
            if (view != null && view.isLifted() && address != null && address.withCoordinates()) {
                pinPositionPending = false;
                pinView.drop(() -> onPinDropped());
            }
        }
    }

    /**
     * True only for exactly one crew type, and that one hidden.
     */
    private boolean hasSingleHiddenCrewType() {
        ListCrewTypes listCrewTypes = CrewTypesProvider.getInstance().getListCrewTypes();
        boolean result = false;
        if (listCrewTypes != null) {
            List<CrewType> types = listCrewTypes.getCrewTypes();
            if (types != null && types.size() == 1) {
                CrewType type = types.get(0);
                if (type != null && type.isHidden()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Menu back to NOTHING_SELECTED, map to departure, pin point 0.
     */
    private void showNothingSelected() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.refresh();
        }
        MapView map = mapView;
        if (map != null) {
            AddressType type = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.focusOnAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    /**
     * Visible while selecting on the map, with the panel open or during an order; otherwise
     * INVISIBLE when a pre-order is possible, keeping its space, else GONE.
     */
    private void updateBottomPanelVisibility() {
        if (findLocationButton != null) {
            boolean shown = isSelectingOnMap() || isPanelOpen() || AppController.getInstance().isOrderInProgress();
            findLocationButton.setVisibility(shown ? View.VISIBLE : canShowPreorder() ? View.INVISIBLE : View.GONE);
        }
    }

    /**
     * False after a denied request, or when onboarding was shown and the request is postponed for
     * a signed-in client; otherwise allowed unless a signed-in client was already asked.
     */
    private boolean isPermissionRequestAllowed() {
        if (PermissionRequestPolicy.getInstance().isRequested() && PermissionRequestPolicy.getInstance().isDenied()) {
            return false;
        }
        if (OnboardingManager.getInstance().isShown()
                && PermissionRequestPolicy.getInstance().isPostponed(new Date())
                && PromotionManager.getInstance().isAuthorized()) {
            return false;
        }
        return !PromotionManager.getInstance().isAuthorized() || !PromotionManager.getInstance().hasAskedPermissions();
    }

    /**
     * Must run before initLocationButton and setupMapListeners, which use the views found here.
     */
    private void initViews() {
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        currentLocationIcon = findViewById(R.id.current_location_button_image);
        rootLayout = findViewById(R.id.main_activity_view_group);
        mapTouchLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        actionButton = findViewById(R.id.geocoding_finish);
        badgeView = findViewById(R.id.taxi_company_news_available_icon);
        mapControlsLayout = findViewById(R.id.map_controls_layout);
        auctionView = findViewById(R.id.auction_view);
        routeTransportView = findViewById(R.id.route_transport_view);
        requirementsCountView = findViewById(R.id.requirements_count);
    }

    private static SingleSource reloadRoutes(RoutesStore store, List list) {
        return store.reload();
    }

    /**
     * A null position is ignored. The map may geocode the current position, moves with animation
     * and places the user marker when a fix is given.
     */
    private void moveToPosition(MapGeoPosition position, boolean canGeocode, Location location) {
        if (position != null) {
            mapView.setCanGeocodeFromCurrentPosition(canGeocode);
            mapView.moveTo(position, true);
            if (location != null) {
                mapView.setUserLocation(location);
            }
        }
    }

    private boolean needsPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        boolean fineLocationGranted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocationGranted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean writeStorageGranted = sdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean readStorageGranted = sdk >= Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean readStorageGrantedNew = sdk < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        // The result needs an allowed request and at least one missing grant; on API 33 and above
        // a missing READ_EXTERNAL_STORAGE grant is that grant. Below API 33 the last term is
        // always true.
        return isPermissionRequestAllowed()
                && (!fineLocationGranted || !coarseLocationGranted || !writeStorageGranted || !readStorageGranted
                || !readStorageGrantedNew);
    }

    private void showDepartureAddressSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
        }
        MapView map = mapView;
        if (map != null) {
            AddressType type = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.focusOnAddress(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    /**
     * Without an order the last position is geocoded directly. With one, only a missing or empty
     * departure is replaced, not while restoring an order unless an address is loading, and not
     * when the departure is fixed.
     */
    private void updateDepartureFromPosition() {
        if (mapView == null) return;

        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();

        if (order == null) {
            geocodeCurrentPosition(position);
            return;
        }

        AddressBeforeCreating departure = order.getDepartureAddress();
        if ((departure == null || departure.isEmptyAddress()) &&
                (!AppController.getInstance().isRestoringOrder() || addressLoading) &&
                !MapStateManager.getInstance().isDepartureFixed()) {

            geocodeCurrentPosition(position);
        }
    }

    /**
     * All of: client loaded and using bonuses, promotion active, no active order, and neither
     * route mode nor route transport mode.
     */
    private boolean canUseBonus() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null &&
                clientInfo.useBonus() &&
                PromotionManager.getInstance().isPromotionActive() &&
                !AppState.getInstance().hasActiveOrder() &&
                !RoutesStore.getInstance().isRouteModeActive() &&
                !CrewTypesProvider.getInstance().isRouteTransportMode();
    }

    /**
     * Applied when the bonus flag is set or a positive bonus sum is stored.
     */
    private boolean isBonusApplied() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        return paymentOptions != null &&
                (paymentOptions.useBonus() ||
                        paymentOptions.getBonusSum() > 0D);
    }

    /**
     * The crew type id is ignored; routes load on io.
     */
    private static MaybeSource fetchRoutes(RoutesStore routesStore, Integer busCrewTypeId) {
        return routesStore.loadRoutes().toMaybe().subscribeOn(Schedulers.io());
    }

    /**
     * Shows special transport options and clears addressLoading.
     */
    private void resetAddressState() {
        showSpecialTransportOptions();
        addressLoading = false;
    }

    /**
     * Counter shown when current orders exist and are shown, or when the order count is above 0.
     */
    private boolean isOrderReadyForDisplay() {
        AppController controller = AppController.getInstance();
        return (controller.hasCurrentOrders() && controller.isCurrentOrdersShown()) || getOrdersCount() > 0;
    }

    /**
     * Bus selection first, then the pre-screen unless disabled or an order is active, otherwise
     * departure selection.
     */
    private void refreshDisplayState() {
        if (CrewTypesProvider.getInstance().isBusSelectionRequired()) {
            showBusSelected();
        } else if (AppController.getInstance().isPreScreenMode() &&
                !OrderFlowSettings.getInstance().isPreScreenDisabled() &&
                !AppState.getInstance().hasActiveOrder()) {

            showPreScreen();
        } else {
            resetToDeparture();
        }
    }

    /**
     * Markers, counter, the auction view's enabled state and the pin's cross come back.
     */
    private void enableOrderControls() {
        refreshMapView();
        updateCrewCount();
        if (!auctionView.isEnabled()) auctionView.setEnabled(true);
        if (pinView != null) pinView.setCrossEnabled(true);
    }

    /**
     * All of: promotion active, crew counter shown, departure time now, no active order, a
     * selected type that is neither partner nor delivery, and the order neither being edited nor
     * already edited.
     */
    private boolean canShowPreorder() {
        CrewType type = CrewTypesProvider.getInstance().getSelectedCrewType();
        return PromotionManager.getInstance().isPromotionActive() &&
                shouldShowCrewCount() &&
                AppController.getInstance().getUncreatedOrder().isDepartureTimeNow() &&
                !AppState.getInstance().hasActiveOrder() &&
                type != null &&
                !type.isPartnerType() &&
                !type.isDeliveryType() &&
                !AppController.getInstance().isEditingOrder() &&
                !AppController.getInstance().isOrderEdited();
    }

    private boolean isRegisteredUser() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && !clientInfo.isUncreatedUser();
    }

    private static MaybeSource fetchRouteStops(RoutesStore routesStore, List list) {
        return routesStore.loadStops().toMaybe().subscribeOn(Schedulers.io());
    }

    private void resetAddressFlag() {
        addressLoading = false;
    }

    /**
     * The slider jumps to the menu's computed maximum, then bonus, payment and the whole menu
     * redraw.
     */
    private void updateBonusSlider() {
        if (mainMenu == null) return;

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) return;

        double bonusMax = mainMenu.getComputedBonusMaxValue();
        mainMenu.setBonusCurrent(bonusMax);
        mainMenu.updateBonus();
        mainMenu.updatePayment();
        mainMenu.refresh();
    }

    /**
     * Any positive count shows the badge.
     */
    private void setBadgeVisible(int count) {
        badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs the map and mapReady.
     */
    private void refreshMapView() {
        if (mapView != null && mapReady) {
            mapView.updateMarkers();
            mapView.refresh();
        }
    }

    private boolean canRefillByCard() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isCanRefillBalanceByBankCard();
    }

    private static MaybeSource fetchVehicles(RoutesStore routesStore, List stops) {
        return routesStore.loadTransport().toMaybe().subscribeOn(Schedulers.io());
    }

    private void resetAddressFlagAgain() {
        addressLoading = false;
    }

    /**
     * The bonus flag is set true around the slider reset and then false, with the max flag cleared
     * and the sum set to 0.
     */
    private void clearBonusUsage() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null || mainMenu == null) return;

        options.setUseBonus(true);
        mainMenu.setBonusCurrent(0D);
        options.setUseBonus(false);
        options.setUseBonusMax(false);
        options.setBonusSum(0D);

        mainMenu.updateBonus();
        mainMenu.refresh();
    }

    private void geocodeCurrentPosition(MapGeoPosition position) {
        if (mapView == null) return;

        // At 300 ms the map switches to departure selection and moves; 300 ms later it moves again
        // and the panel closes. Errors are logged.
        mapView.setCanGeocodeFromCurrentPosition(true);

        // Short delays on both sides of the move let the map settle before geocoding
        Disposable sub = Completable.timer(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> moveToDeparture(position))
                .delay(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> moveToDepartureAndCollapseMenu(position),
                        ErrorLogger.getInstance()::log);

        disposables.add(sub);
    }

    private void updateCounterVisibility() {
        // The bottom offset is reapplied after the visibility change.
        counterContainer.setVisibility(isOrderReadyForDisplay() ? View.VISIBLE : View.GONE);
        applyBottomOffset(getBottomOffset(), counterText);
    }

    /**
     * Only when both the handler and the runnable are set.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    /**
     * Views clear first and the store applies the loaded routes; only then is a handed-over route
     * applied and the route data checked, before the stops show.
     */
    private void onRouteTransportLoaded(RoutesStore routesStore, List list) {
        resetOrderViews();
        clearOrderDetails();
        hideOrderViews();
        routesStore.applyLoadedRoutes();
        handlePendingData(); // a route handed over, on the routes just loaded
        checkRouteTransport(); // on the routes just loaded
        showBusStops();
    }

    private void resetRoadEventFlag() {
        roadEventsPending = false;
    }

    /**
     * Clears the order state, logs the create-order click, opens the bundle status screen and
     * turns map following on.
     */
    private void restoreMainScreen() {
        AppController.getInstance().setMainScreenRestored(true);
        AppController.getInstance().clearOrderState();
        logCreateOrderClick();
        AppState.getInstance().setMainScreenVisible(true);
        BundlesStatusActivity.start(this);
        AppState.getInstance().setBundlesCheckNeeded(false);
        if (mapView != null) mapView.setFollowingEnabled(true);
    }

    /**
     * With payment allowed and a map, the menu shows PRE_SCREEN or NOTHING_SELECTED; otherwise
     * refreshDisplayState chooses.
     */
    private void updateDisplayType() {
        if (isPaymentAllowed()) {
            if (mapView != null) {
                if (AppController.getInstance().isPreScreenMode()) {
                    mainMenu.setDisplayingType(DisplayingType.PRE_SCREEN);
                } else {
                    mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                }
                mapView.refresh();
            }
        } else {
            refreshDisplayState();
        }
    }

    /**
     * Route transport mode hides the pin, and the cross follows the promotion state. Without an
     * active order and with the pin enabled, address selection shows the pin and its absence hides
     * it; otherwise the pin is shown.
     */
    private void updatePinVisibility() {
        if (CrewTypesProvider.getInstance().isRouteTransportMode()) {
            if (pinView != null) pinView.setVisibility(View.GONE);
            return;
        }

        if (pinView == null) return;

        boolean promoActive = PromotionManager.getInstance().isPromotionActive();
        pinView.setCrossEnabled(!promoActive);

        if (!AppState.getInstance().hasActiveOrder() && MapStateManager.getInstance().isPinEnabled()) {
            if (AppController.getInstance().isAddressSelectionEnabled()) {
                if (pinView.getVisibility() != View.VISIBLE &&
                        MapStateManager.getInstance().isPinEnabled() &&
                        !CrewTypesProvider.getInstance().isRouteTransportMode()) {

                    AnimationUtils.animateVisibility(pinView, true, null);
                }
            } else if (pinView.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateVisibility(pinView, false, null);
            }
        } else {
            AnimationUtils.animateVisibility(pinView, true, null);
        }
    }

    /**
     * Every VTM group's cities are tested and the last one containing the departure wins; with no
     * match nothing happens.
     */
    private void selectCityByDeparture() {
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        if (order == null) return;

        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure == null) return;

        Location location = new Location("");
        location.setLatitude(departure.getLatitude());
        location.setLongitude(departure.getLongitude());

        CityInfo matchingCity = null;

        for (VtmInfo vtmInfo : CityManager.getInstance().getVtmList()) {
            if (vtmInfo != null && vtmInfo.getCities() != null) {
                for (CityInfo city : vtmInfo.getCities()) {
                    if (city != null && GeoUtils.isInsideCity(location, city, true)) {
                        matchingCity = city;
                    }
                }
            }
        }

        if (matchingCity != null) {
            onCitySelected(matchingCity);
        }
    }

    /** The departure lies in this city: when it is another than the current one, the change is offered. */
    private void onCitySelected(CityInfo city) {
        if (!city.equals(CityManager.getInstance().getCurrentCity())) {
            showCityChangeDialog(city);
        }
    }

    /** The map found the address at its centre: the departure may lie in another city. */
    @Override
    public void onGeocodeFinished() {
        selectCityByDeparture();
    }

    /**
     * Both fine and coarse location must be granted.
     */
    private boolean hasLocationPermissions() {
        boolean fine = ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        boolean coarse = ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        return fine && coarse;
    }

    /**
     * Clears details, shows the error, checks the route data and logs the error.
     */
    private void showRouteLoadError(Throwable err) {
        clearOrderDetails();
        hideOrderViews();
        showErrorMessage(R.string.route_transport_load_error);
        checkRouteTransport();
        ErrorLogger.getInstance().log(err);
    }

    /**
     * Click form of showPaymentOptions.
     */
    private void showPaymentOptions(View view) {
        if (mainMenu != null) {
            mainMenu.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * A selection that is not a StopSelection is logged; an unknown stop id changes nothing.
     */
    private void onStopSelected(Selection selection) {
        if (selection == null) return;

        try {
            StopSelection stopSelection = (StopSelection) selection;
            Stop stop = RoutesStore.getInstance().findStop(stopSelection.getStopId());

            if (stop != null) {
                RoutesStore.getInstance().setSelectedStop(stop);
                if (mainMenu != null) {
                    mainMenu.setSelectionState(SelectionState.SHOW_STOPS_LIST);
                }
            }
        } catch (ClassCastException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    private void resetToDeparture() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.focusOnAddress(AddressType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * A null group is ignored. Otherwise the city circle is re-armed, the crews button rebuilt,
     * route and tile caches cleared, the menu reset for the city and the display chosen again.
     */
    private void onCityChanged(VtmInfo vtmInfo) {
        if (vtmInfo == null) return;

        resetCityState();
        initCrewsButton();
        updateCrewCount();

        RoutesStore.getInstance().reset();
        CacheableTileProvider.clearCache();
        TilesCache.clear();
        CacheCleaner.clear();

        if (mainMenu != null) {
            disposePending();
            mainMenu.resetCityContent();
            mainMenu.updateState();
            mainMenu.setNeedToMeasureView(true);
            mainMenu.refresh();
        }

        if (auctionView != null) {
            auctionView.setVisibility(shouldShowCrewCount() ? View.VISIBLE : View.GONE);
        }

        if (findLocationButton != null) {
            AnimationUtils.animateVisibility(findLocationButton, true, null);
        }

        refreshDisplayState();
    }

    /** The bus crew type that route transport found is still one the city offers. */
    private boolean isCrewGroupAvailable(int crewTypeId) {
        CrewType type = CrewTypesProvider.getInstance().getCrewType(crewTypeId);
        return type != null && !type.isHidden();
    }

    /** A lost connection or a timeout is worth another try; an answer of the service is not. */
    private boolean canRetryAfter(Throwable error) {
        return error instanceof java.io.IOException && !(error instanceof ru.zenrenix.taxophone.provider.ServerApi.ApiException);
    }

    /**
     * The result is ignored; the overlay hides.
     */
    private void onOrderChecksFinished(Boolean passed) {
        showProgress(false, null);
    }

    /** The order button's checks are over: the order goes out when they passed. */
    private void onConfirmationResult(Boolean passed) {
        mainMenu.setConfirmEnabled(true);
        if (passed) {
            createOrder();
        }
    }

    /** Sends the prepared order; the answer goes through the same checks as a Google Pay order. */
    private void createOrder() {
        // handleOrderResponse runs on the main thread and throws for refusals, which become errors
        // for onOrderCreateError.
        PaymentManager paymentManager = PaymentManager.getInstance();
        Disposable disposable = new OrderCreator().create().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onOrderResponse(this, response))
                .flatMap(response -> handleCreatedOrder(this, paymentManager, response))
                .subscribe(result -> onOrderCreated((Boolean) result),
                        error -> onOrderCreateError((Throwable) error));
        disposables.add(disposable);
    }

    private void setAutoOrderVisible(boolean visible) {
        if (auctionView != null) {
            auctionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The profile is fresh: the next refresh may subscribe again, and the orders reload. */
    private void onProfileRefreshed() {
        profileRefreshSubscription = null;
        reloadOrders();
    }

    /**
     * Clears the field so the next refresh may start, then logs.
     */
    private void onProfileRefreshError(Throwable error) {
        profileRefreshSubscription = null;
        logThrowable(error);
    }

    /** Each order's id with its state. */
    private static SingleSource mapOrdersToStates(MainActivity activity, List orders) {
        // A repeated id keeps the state of its last occurrence.
        Map<Long, String> states = new HashMap<>();
        for (CreatedOrder order : (List<CreatedOrder>) orders) {
            states.put(order.getOrderId(), order.getState());
        }
        return Single.just(states);
    }

    /** Opens this screen for the saved address with the given id. */
    private Intent createShortcutIntent(int addressId) {
        return new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra("address_id", addressId);
    }

    /**
     * Clean views, then the display chosen again.
     */
    private void resetOrderScreen() {
        resetOrderViews();
        refreshDisplayState();
    }

    /** The option of the unfinished order's dialog opens that step of the order form. */
    private void onOptionSelected(int option) {
        if (mainMenu != null) {
            // The option must be a valid SelectionState ordinal; values()[option] throws
            // otherwise.
            mainMenu.setSelectionState(SelectionState.values()[option]);
        }
    }

    /** A granted storage permission lets a waiting share go out. */
    private void onStoragePermissionResult(Permission permission) {
        if (permission.granted) {
            onShareRequested();
        }
    }

    private boolean isExtraPanelShown() {
        return auctionView != null && auctionView.getVisibility() == View.VISIBLE;
    }

    /**
     * Menu touches and the options button change together; needs mainMenu.
     */
    private void setControlsEnabled(boolean enabled) {
        mainMenu.setInteractionEnabled(enabled);
        setOptionsEnabled(enabled);
    }

    /**
     * The order id is ignored.
     */
    private void onDeepLinkHandled(String orderId) {
        if (AppController.getInstance().isRestartRequired()) {
            recreate();
        }
    }

    /** The city offers a special transport crew type that is not hidden. */
    private boolean hasSpecialTransport() {
        List<CrewType> types = CrewTypesProvider.getInstance().getCrewTypes();
        if (types != null) {
            for (CrewType type : types) {
                if (type.isSpecialTransport() && !type.isHidden()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The address is picked by moving the map under the pin. */
    private boolean isSelectingOnMap() {
        return AppController.getInstance().isMapSelectionMode();
    }

    /** The view's bottom margin becomes the offset, in pixels. */
    private void applyBottomOffset(int offset, View view) {
        // Needs MarginLayoutParams on the view.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = offset;
        view.setLayoutParams(params);
    }

    /**
     * Menu details first, then the pin.
     */
    private void resetOrderViews() {
        if (mainMenu != null) {
            mainMenu.resetOrderDetails();
        }
        resetPinView();
    }

    /** A new city: its circle is shown once more. */
    private void resetCityState() {
        cityCircleShown = false;
        cityCirclePending = true;
    }

    private void onCrewTypeChanged(CrewType crewType) {
        // A switch is logged only for a real id change outside route mode and without an active
        // order; currentCrewType is updated in every case.
        if (crewType != null && !RoutesStore.getInstance().isRouteModeActive()
                && !AppState.getInstance().hasActiveOrder()) {
            if (currentCrewType != null &&
                    !currentCrewType.getCrewTypeId().equals(crewType.getCrewTypeId())) {

                onCrewTypeSwitched(currentScreen);
            }
        }

        currentCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();
    }

    /**
     * True for a non-empty client token.
     */
    private boolean hasAuthToken() {
        return !TextUtils.isEmpty(ClientManager.getInstance().getToken());
    }

    /** The client has an e-mail on file, where invoices go. */
    private boolean hasEmail() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && !TextUtils.isEmpty(client.getMail());
    }

    /**
     * The destination is replaced from the history address; the pin shows only while address
     * selection is enabled.
     */
    private void setDestinationFromHistory(HistoryAddress address) {
        if (address == null) return;

        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        if (order == null) return;

        order.setDestinationAddress(new AddressBeforeCreating(address));
        AppController.getInstance().notifyOrderChanged();

        if (mapView != null) mapView.refresh();
        if (mainMenu != null) {
            mainMenu.refresh();
            AnimationUtils.animateVisibility(pinView, AppController.getInstance().isAddressSelectionEnabled(), null);
        }
    }

    /**
     * The transaction is ignored; device info loads for the flow id.
     */
    private static SingleSource createPaymentRequest(String flowId, GpayTransaction txn) {
        return PaymentManager.getInstance().loadDeviceInfo(flowId);
    }

    private void onCrewTypePairChanged(Pair pair) {
        // A change into a bus type from a non-bus type clears the route, updates the pin and
        // refreshes the menu; route mode or a null pair ignores it.
        if (pair == null || RoutesStore.getInstance().isRouteModeActive()) return;

        ClientInfo client = ClientManager.getInstance().getClientInfo();
        CrewType newType = CrewTypesProvider.getInstance().getCrewType((Integer) pair.first);
        CrewType oldType;

        // -100 stands for the client's default crew type
        if (((Integer) pair.second).intValue() == -100) {
            oldType = CrewTypesProvider.getInstance().getDefaultCrewType(client);
        } else {
            oldType = CrewTypesProvider.getInstance().getCrewType((Integer) pair.second);
        }

        if (newType != null &&
                oldType != null &&
                newType.isBusType() &&
                !oldType.isBusType()) {

            AppController.getInstance().resetRoute();
            updatePinVisibility();

            if (mainMenu != null) {
                mainMenu.refresh();
            }
        }
    }

    /**
     * Acts only in the departure, nothing-selected or pre-screen states; any other state clears
     * the selected address type. A stored departure wins when payment is allowed, otherwise a fix
     * is used and geocoded; after 300 ms the pin may drop, and 300 ms later the map moves.
     */
    private void updateDepartureFromLocation(Location location) {
        if (!AppController.getInstance().isAddressSelectionEnabled()) return;

        if (mapView == null || mainMenu == null) return;

        DisplayingType displayType = mainMenu.getDisplayingType();
        if (displayType == DisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED ||
                mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN) {

            AddressBeforeCreating lastSelected = AppController.getInstance().getUncreatedOrder().getDepartureAddress();

            MapGeoPosition position = null;
            boolean needGeocode = false;

            if (lastSelected != null && isPaymentAllowed()) {
                position = new MapGeoPosition(lastSelected);
            } else if (location != null) {
                position = new MapGeoPosition(location);
                LocationProvider.getInstance().resetPositionRequest();
                needGeocode = true;
            }

            MapGeoPosition finalPosition = position;
            boolean finalNeedGeocode = needGeocode;
            AddressBeforeCreating addr = lastSelected;

            disposables.add(Completable.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> onAddressChanged(addr))
                    .delay(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> moveToPosition(finalPosition, finalNeedGeocode, location),
                            ErrorLogger.getInstance()::log));
        } else {
            SavedAddressesProvider.getInstance().setSelectedAddressType(null);
        }
    }

    /**
     * Shortcuts are rebuilt when allowed and no order is active, otherwise removed; a missing
     * manager does nothing.
     */
    private void updateShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        if (AppController.getInstance().areShortcutsAllowed() && !AppState.getInstance().hasActiveOrder()) {
            if (shortcutManager != null) updateShortcutsIfNeeded();
        } else if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * With a true flag, invalid cached data stops here and an Ok work status only checks the app
     * version. A false or null flag, or another work status, shows the company status dialog.
     */
    private void onCustomizationLoaded(Customization customization,
                                       TaxiCompanyTimestamped company,
                                       Boolean firstLoad) {

        boolean customizationOk = CacheableData.isCachedDataValid(customization);
        boolean companyOk = CacheableData.isCachedDataValid(company);

        if (firstLoad != null && firstLoad) {
            if (!customizationOk || !companyOk) return;

            if (customization.getWorkStatus() == Customization.WorkStatus.Ok) {
                if (!AppSessionManager.getInstance().isAppVersionSupported(getApplicationContext())) {
                    showAppUpdateDialog();
                }
                return;
            }
        }

        showCompanyStatus(this);
    }

    private void refreshPin() {
        if (pinView != null) {
            pinView.refresh();
        }
    }

    /**
     * The device info is ignored; payment state loads on io.
     */
    private static SingleSource requestPaymentDevice(DeviceInfo deviceInfo) {
        return AppController.getInstance()
                .loadPaymentState()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Ids of 0 or less are ignored. A new dialog replaces crewDialog even for an unknown crew, and
     * only a known crew shows it.
     */
    private void showCrewDialog(int crewId) {
        if (crewId <= 0) return;

        crewDialog = new OrdersListener();
        crewDialog.setListener(this);

        CrewInfo crewInfo = CrewsProvider.getInstance().getCrew(crewId);
        if (crewInfo != null) {
            crewDialog.setCrew(crewInfo);
            crewDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
        }
    }

    /**
     * NOTHING_SELECTED and PRE_SCREEN pick departure, any other type arrival; a missing map does
     * nothing.
     */
    private void updateAddressSelectionType() {
        if (mainMenu != null &&
                (mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED ||
                        mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN)) {

            if (mapView == null) return;
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        } else {
            if (mapView == null) return;
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        }
    }

    private boolean hasRouteSelected() {
        return LocationProvider.getInstance().getSelectedRoute() != null;
    }

    private boolean isPaymentAvailable() {
        return PaymentStateProvider.getInstance().isPaymentAvailable();
    }

    private void refreshPinView() {
        pinView.refresh();
    }

    private void handleOrderResponse(OrderForCreatingResponse response)
            throws OrderForCreatingResponse.OrderRejectedException,
            OrderForCreatingResponse.OrderConfirmationException,
            OrderForCreatingResponse.NotEnoughFundsException {

        // The wait overlay closes before any outcome.
        showProgress(false, null);

        // A route suggestion updates the order and the map. With data it throws a confirmation
        // exception, carrying the data when it has route info, so onOrderCreateError can offer the
        // suggestion; without data it passes.
        if (response.code == OrderForCreatingResponse.ROUTE_SUGGEST) {
            AppController.getInstance().applyCreateResponse(response);
            if (mapView != null) mapView.refresh();

            if (response.data != null && response.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.OrderConfirmationException(response.data.message, response.data);
            }

            if (response.data != null) {
                throw new OrderForCreatingResponse.OrderConfirmationException(response.data.message);
            }

            return;
        }

        // Negative balance and insufficient funds both show the funds dialog and throw; they
        // differ only in the dialog's first flag.
        if (response.code == OrderForCreatingResponse.NEGATIVE_BALANCE) {
            showFundsFillingDialog(true, canRefillByCard(), false, setupFundsFillingListener());
            throw new OrderForCreatingResponse.NotEnoughFundsException();
        }

        if (response.code == OrderForCreatingResponse.INSUFFICIENT_FUNDS) {
            showFundsFillingDialog(false, canRefillByCard(), false, setupFundsFillingListener());
            throw new OrderForCreatingResponse.NotEnoughFundsException();
        }

        // Any other code passes, and handleCreatedOrder then checks whether the order was created.
        if (response.code == OrderForCreatingResponse.ORDER_REJECTED) {
            showOrderRejectedMessage();
            throw new OrderForCreatingResponse.OrderRejectedException();
        }
    }

    /**
     * Id -1 and an empty store are ignored. Every event with the id opens a dialog, as the loop
     * does not stop at the first match.
     */
    private void showRoadEventDialog(Selection selection) {
        if (selection == null || selection.getId() == -1L) return;

        List<RoadEvent> list = RoadEventsStore.getInstance().getRoadEvents();
        if (list.isEmpty()) return;

        for (RoadEvent event : list) {
            if (event != null && event.getId() == selection.getId()) {
                RoadEventDialog dialog = new RoadEventDialog();
                dialog.setRoadEvent(event);
                dialog.showDialog(
                        getSupportFragmentManager(),
                        "ROAD_EVENT_VIEW_DIALOG_TAG",
                        this
                );
            }
        }
    }

    /**
     * Only while payment is not available.
     */
    private void fixNullDisplayType() {
        if (mainMenu != null &&
                mainMenu.getDisplayingType() == null &&
                !isPaymentAvailable()) {

            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    public static boolean checkDeviceInfoRetry(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    /**
     * A stored code applies only when the client has no code from users.
     */
    private void applyStoredReferralCode() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        if (info != null) {
            String code = ReferralManager.getInstance().getStoredRefCode();
            String refCodeFromUsers = info.getRefCodeFromUsers();
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty()) && code != null && !code.isEmpty()) {
                ReferralManager.getInstance().applyRefCode();
            }
        }
    }

    /**
     * Visibility follows whether address selection is enabled.
     */
    private void showPin() {
        AnimationUtils.animateVisibility(pinView, AppController.getInstance().isAddressSelectionEnabled(), null);
    }

    private static boolean shouldRetryRequest(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    private void showMainScreen() {
        if (mapView != null) {
            AppController.getInstance().resetRoute();
            mapView.refresh();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(ContentState.MAIN_SCREEN_CREWS);
            refreshMapView();
            int addressesCount = AppController.getInstance().getUncreatedOrder().getAddressesCount();
            boolean costCalculationNeeded = AppController.getInstance().isCostCalculationNeeded();
            boolean estimatedCost = AppController.getInstance().isEstimatedCost();
            // Indeterminate cost needs an estimated cost plus at least one address or a pending
            // calculation; an estimated cost with 0 addresses and no pending calculation shows a
            // plain cost.
            mainMenu.setIndeterminateCostState(estimatedCost && (addressesCount >= 1 || costCalculationNeeded));
            mainMenu.updateCost();
        }
        MainMenuView2 menu = mainMenu;
        // An expanded panel shows the pin first, or the cost when the pin is already up.
        if (menu != null && menu.isPanelExpanded()) {
            if (!pinView.isPinShown()) {
                pinView.showPinThen(true, this::onPinShown);
            } else {
                mainMenu.showCost();
            }
        }
        if (pinView != null) {
            // Without time in the pin it takes point 4; otherwise it shows the time.
            if (!MapSettings.getInstance().isTimeInPinEnabled(true)) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }
        updateBottomPanelVisibility();
        AnimationUtils.animateVisibility(nextButton, false, null);
        if (!AppController.getInstance().isAddressSelectionEnabled()) {
            AnimationUtils.animateVisibility(pinView, false, null);
        }
        if (AppController.getInstance().isAddressSelectionEnabled()) {
            AnimationUtils.animateVisibility(mapControlsLayout, true, this::onMapControlsShown);
        } else {
            // The controls are slid out and then set to View.INVISIBLE rather than GONE. They
            // keep their layout space, so the map padding set below stays consistent.
            AnimationHelper.translateTo(mapControlsLayout, getMapControlsOffset());
            mapControlsLayout.setVisibility(View.INVISIBLE);
        }
        setMapPadding(getMapControlsOffset());
        refreshPin();
        CrewsProvider.getInstance().setCrewsVisible(false);
        if (canShowAvailableCrews() && !SettingsProvider.getInstance().isCrewsHidden()) {
            AnimationUtils.animateVisibility(showAvailableCrewsButton, true, null);
        }
        // A selected city recentres the map after 1000 ms.
        if (selectedCity != null) {
            showCityWithDelay(1000L);
        }
    }

    /**
     * Sets the city as current and default, marks the change and saves it.
     */
    private void applyCity(CityInfo info) {
        if (info != null) {
            CityManager.getInstance().setCurrentCity(info);
            CityManager.getInstance().setDefaultCity(info);
            CityManager.getInstance().setCityChanged(true);
            CityManager.getInstance().saveCity(info);
        }
    }

    /**
     * Only with route transport enabled. A client without route transport and a store with neither
     * routes nor stops each show the load error, so one call can show it twice.
     */
    private void checkRouteTransport() {
        if (PromotionManager.getInstance().isRouteTransportEnabled()) {
            ClientInfo info = ClientManager.getInstance().getClientInfo();
            if (info == null || !info.isUseRouteTransport()) {
                hideOrderViews();
                showErrorMessage(R.string.route_transport_load_error);
            }
            RoutesStore store = RoutesStore.getInstance();
            List routes = store.getRoutes();
            List stops = store.getStops();
            if ((routes == null || routes.isEmpty()) && (stops == null || stops.isEmpty())) {
                hideOrderViews();
                showErrorMessage(R.string.route_transport_load_error);
            }
        }
    }

    private boolean isDoubleGisVector() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS_VECTOR;
    }

    /**
     * Selecting on the map bounces the pin; otherwise it is shown and then made visible when
     * address selection is enabled.
     */
    private void togglePin() {
        if (isSelectingOnMap()) {
            PinView view = pinView;
            if (view != null) {
                view.bounce();
            }
        } else {
            PinView view = pinView;
            if (view != null) {
                view.showPinThen(false, this::showPin);
            }
        }
    }

    /**
     * Count updates debounce 500 ms and reach handleTransportCount; without route transport the
     * view hides.
     */
    private void subscribeToRouteTransport() {
        if (PromotionManager.getInstance().isRouteTransportEnabled()) {
            Observable updates = TransportUpdatesProvider.getInstance().getCountUpdates().debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread());
            Consumer onCount = count -> handleTransportCount(this, (Integer) count);
            disposables.add(updates.subscribe(onCount, error -> ErrorLogger.getInstance().log((Throwable) error)));
        } else {
            routeTransportView.setVisibility(View.GONE);
        }
    }

    public static SingleSource deviceInfoRequest(DeviceInfo info) {
        return requestPaymentDevice(info);
    }

    public static void deliverLoadedItems(MainActivity activity, List list) {
        activity.showLoadedItems(list);
    }

    /**
     * The stops tab clears routes, stops and markers and reloads the stops view, returning false;
     * any other tab returns true and changes nothing.
     */
    private boolean onTransportTabSelected(int index) {
        RoutesStore store = RoutesStore.getInstance();
        boolean selected;
        if (index == store.getStopsTabIndex()) {
            selected = true;
        } else {
            selected = false;
        }
        if (selected) {
            unsubscribeRoutes();
            store.clearRoutes();
            clearRouteMarkers();
            store.clearStops();
            clearRouteTransport();
            checkRouteTransport();
            updateRouteTransportMenu();
            showBusStops();
        }
        return !selected;
    }

    private boolean isYandexMap() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.YANDEX;
    }

    private void onPinHiddenAfterUpdate() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopProgress();
        geocodeHandler = null;
        geocodeRunnable = null;
    }

    /**
     * The response is ignored; creation retries with the 3000 ms rule on io.
     */
    private SingleSource createOrderWithRetry(OrderCreator creator, OrderForCreatingResponse response) {
        return creator.create().retryWhen(errors -> retryWithDelay((Flowable) errors)).subscribeOn(Schedulers.io());
    }

    /**
     * The city circle's centre when defined, else the last position; moveMapTo animates the move.
     */
    private void moveToCityCenter(boolean animate) {
        CityInfo info = CityManager.getInstance().getCurrentCity();
        if (info != null && info.getCityCircle() != null && info.getCityCircle().isDefined()) {
            moveMapTo(new MapGeoPosition(info.getCityCircle().getCenterLatitude(),
                    info.getCityCircle().getCenterLongitude()));
            return;
        }
        MapGeoPosition position = LocationProvider.getInstance().getLastPosition();
        if (position != null) {
            moveMapTo(position);
        }
    }

    /**
     * The requirements drawable is recoloured with the accent colour before being set as the
     * background.
     */
    private void tintRequirementsCount() {
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(this,
                R.drawable.requirements_count_background);
        if (drawable != null) {
            drawable.setColor(ContextCompat.getColor(this, R.color.accent));
            requirementsCountView.setBackground(drawable);
            requirementsCountView.postInvalidate();
        }
    }

    public static void applyShortcuts(MainActivity activity, List shortcuts, ShortcutManager manager,
            List pinnedShortcuts) {
        activity.updateShortcuts(shortcuts, manager, pinnedShortcuts);
    }

    public static boolean checkShortcutsRetry(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    /**
     * Only when the route state needs an update: the route clears and the map state is marked for
     * refresh.
     */
    private void resetRouteIfNeeded() {
        if (RouteStateManager.getInstance().getState() == RouteStateManager.NEEDS_UPDATE) {
            MapView map = mapView;
            if (map != null) {
                map.clearRoute();
            }
            RouteStateManager.getInstance().reset();
            MapStateManager.getInstance().setNeedsRefresh(true);
        }
    }

    /**
     * Completion action for subscribeToTiles.
     */
    private static void noOp() {}

    /**
     * A shown pin refreshes and hides; afterwards the geocode fields are cleared.
     */
    private void hidePinAfterUpdate() {
        if (pinView.isPinShown()) {
            refreshPin();
            pinView.hidePinThen(this::onPinHiddenAfterUpdate);
        }
    }

    /**
     * Crew selection callback: the menu enters order in progress.
     */
    private void onCrewSelected() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setOrderInProgress(true);
        }
    }

    /**
     * A city found for the departure goes through onCityChanged(CityInfo) first. needsRecenter is
     * true only when both cities are known and their geo object ids differ.
     */
    private void restoreDepartureAddress(boolean animate) {
        AppController.getInstance().restoreDeparture();
        CityInfo currentCity = CityManager.getInstance().getCurrentCity();
        AddressBeforeCreating departure = AppController.getInstance().getDepartureAddress();
        if (departure != null && !departure.isEmptyAddress()) {
            LocationProvider provider = LocationProvider.getInstance();
            boolean cityDiffers = true;
            CityInfo addressCity = provider.findCity(departure, true);
            if (addressCity != null) {
                onCityChanged(addressCity);
            }
            if (mapView != null) {
                boolean needsRecenter = addressCity == null || currentCity == null
                        || addressCity.getGeoObjectId() == currentCity.getGeoObjectId() ? false
                        : cityDiffers;
                mapView.setNeedsRecenter(needsRecenter);
                mapView.refresh();
                mapView.refresh();
            }
        }
    }

    private void showPreScreen() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.PRE_SCREEN);
        }
        MapView map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.focusOnAddress(AddressType.DEPARTURE);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    public static void onOrderResponse(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.OrderRejectedException, OrderForCreatingResponse.OrderConfirmationException,
            OrderForCreatingResponse.NotEnoughFundsException {
        activity.handleOrderResponse(response);
    }

    public static Publisher networkRetryHandler(MainActivity activity, Flowable errors) {
        return activity.retryWithDelay(errors);
    }

    /**
     * Disposes and clears pendingDisposable.
     */
    private void disposePending() {
        Disposable disposable = pendingDisposable;
        if (disposable != null) {
            disposable.dispose();
            pendingDisposable = null;
        }
    }

    private void onPinHiddenAfterRefresh() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopProgress();
        geocodeHandler = null;
        geocodeRunnable = null;
    }

    private void onCrewSelectionClosed() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.closePanel();
        }
    }

    /**
     * Before the first layout only the opening is remembered; after it, the payment options
     * toggle.
     */
    private void togglePaymentOptions() {
        if (layoutReady) {
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                if (menu.getDisplayingType() == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
                    mainMenu.closePanel();
                } else {
                    mainMenu.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            deferredAction = this::showPaymentOptions;
        }
    }

    private void removeAddressAtMarker(Selection marker) {
        // Markers at a zero latitude or longitude are ignored.
        if (marker != null && marker.getPosition() != null && marker.getPosition().latitude != 0.0
                && marker.getPosition().longitude != 0.0) {
            // Both sides are rounded to 6 decimals before comparing, so 55.7558261 becomes
            // 55.755826 and tiny float differences still match; the first match is removed.
            LatLng position = new LatLng(MathUtils.round(marker.getPosition().latitude, 6),
                    MathUtils.round(marker.getPosition().longitude, 6));
            List<AddressBeforeCreating> addresses = AppController.getInstance().getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                int size = addresses.size();
                for (int i = 0; i < size; i++) {
                    AddressBeforeCreating address = addresses.get(i);
                    if (address != null) {
                        AddressBeforeCreating rounded = new AddressBeforeCreating(address);
                        rounded.setLatitude(MathUtils.round(rounded.getLatitude(), 6));
                        rounded.setLongitude(MathUtils.round(rounded.getLongitude(), 6));
                        if (position.longitude == rounded.getLongitude() && position.latitude == rounded.getLatitude()) {
                            AppController controller = AppController.getInstance();
                            controller.removeAddress(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    public static SingleSource gpayRequest(String data, GpayTransaction transaction) {
        return createPaymentRequest(data, transaction);
    }

    /**
     * A hidden pin is marked not lifted.
     */
    private void hidePinIfNeeded() {
        PinView view = pinView;
        if (view != null && !view.isPinShown()) {
            pinView.setLifted(false);
        }
    }

    private void hidePinAfterRefresh() {
        if (pinView.isPinShown()) {
            refreshPin();
            pinView.hidePinThen(this::onPinHiddenAfterRefresh);
        }
    }

    /**
     * The created order opens crew selection; before that the dialog closes, the draft is cleared
     * and the route and map recentre are marked.
     */
    private void onOrderCreated(Boolean created) {
        AppController.getInstance().setOrderCreated(true);
        mainMenu.setOrderInProgress(true);
        AppController.getInstance().setRouteChanged(false);
        DialogFragment dialog = crewDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        resetOrderViews();
        AppController.getInstance().clearOrder();
        resetOrderState();
        RouteStateManager.getInstance().setNeedsUpdate(true);
        MapView map = mapView;
        if (map != null) {
            map.setNeedsRecenter(true);
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.reset();
        }
        SelectCrewActivity.start(this, this::onCrewSelected, this::onCrewSelectionClosed);
        showProgress(false, null);
    }

    private void showArrivalSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        MapView map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.focusOnAddress(AddressType.ARRIVAL);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(2);
        }
    }

    public static boolean checkLoadingErrorRetry(MainActivity activity, Throwable error) {
        return isRetryableError(activity, error);
    }

    public static void handleLoadingError(MainActivity activity, Throwable error) {
        activity.onLoadingError(error);
    }

    /**
     * NOTHING_SELECTED comes 1000 ms later; crews hide at once.
     */
    private void scheduleNothingSelected() {
        Completable timer = Completable.timer(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        Action action = this::showNothingSelected;
        disposables.add(timer.subscribe(action, error -> ErrorLogger.getInstance().log(error)));
        CrewsProvider.getInstance().setCrewsVisible(false);
    }

    /**
     * Only with a menu and countable crews; while selecting on the map the pin is checked 250 ms
     * later.
     */
    private void onCrewsClicked(View view) {
        if (mainMenu != null && canShowAvailableCrews()) {
            openCrewSelection(); // the counted crews, to choose one from, on the order screen
            if (isSelectingOnMap()) {
                new Handler().postDelayed(this::hidePinIfNeeded, 250L);
            }
        }
    }

    /**
     * Refreshes when address selection is enabled or a pin update is pending, clearing the pending
     * flag.
     */
    private void refreshPinIfNeeded() {
        if (AppController.getInstance().isAddressSelectionEnabled() || pinUpdatePending) {
            pinUpdatePending = false;
            refreshPin();
        }
    }

    /**
     * The suggested route goes into both static fields, and the switch applies it.
     */
    private void applySuggestedRoute(OrderForCreatingResponse.OrderConfirmationException exception) {
        routeInfo = exception.getOrderInfo().getRouteInfo();
        pendingRouteInfo = routeInfo; // its route and stops, once the buses' routes are loaded (onRouteTransportLoaded)
        crewTypesSwitch.refresh();
        crewTypesSwitch.applyRoute();
    }

    /**
     * The message must contain the "^^^" marker twice; the text between the first and the last is
     * shown, so "attr error ^^^No seat^^^" shows "No seat". A single marker makes substring throw.
     */
    private void showTransportAttrError(String message) {
        if (!transportErrorShown) {
            transportErrorShown = true;
            String text = message.substring(message.indexOf("^^^") + 3, message.lastIndexOf("^^^"));
            new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(text)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, this::onTransportErrorPositive)
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onTransportErrorNegative)
                    .setOnDismiss(this::onTransportErrorDismissed).setCancelable(false)
                    .show(DialogBuilder.Builder.defaultStyle());
        }
    }

    public static void applyDepartureAddress(MainActivity activity, boolean animate) {
        activity.restoreDepartureAddress(animate);
    }

    public static void deliverSettings(MainActivity activity, Map map) {
        activity.onSettingsLoaded(map);
    }

    /**
     * Disabled at first; visible only when crews can be shown.
     */
    private void initCrewsButton() {
        (showAvailableCrewsButton = findViewById(R.id.show_available_crews_button)).setEnabled(false);
        showAvailableCrewsButton.setVisibility(!canShowAvailableCrews() ? View.INVISIBLE : View.VISIBLE);
        crewCountText = findViewById(R.id.crews_count);
        findViewById(R.id.crews_clickable).setOnClickListener(this::onCrewsClicked);
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.crews_img)).setImageDrawable(drawable);
    }

    /**
     * Forgets the last position, vibrates 25 ms, lets the map geocode the fix, lifts a hidden pin
     * and turns following off.
     */
    private void onLocationClicked(View view) {
        LocationProvider.getInstance().resetPosition();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }
        MapView map = mapView;
        if (map != null) {
            map.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(createLocationListener(), true);
        PinView pin = pinView;
        if (pin != null && !pin.isPinShown()) {
            pinView.setLifted(true);
        }
        setFollowLocation(false);
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setLocationRequested(true);
        }
    }

    private void onPinHidden() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.stopProgress();
        geocodeHandler = null;
        geocodeRunnable = null;
    }

    /**
     * Wait overlay with the create-order text, then the order is prepared and sent.
     */
    private void recreateOrder() {
        showProgress(true, getString(R.string.progress_dialog_create_order));
        AppController.getInstance().prepareOrder();
        AppController.getInstance().setOrderEdited(false);
        createOrder();
    }

    /**
     * One line, Gravity.START; the route transport overlay instead uses two centered
     * lines with no message.
     */
    private void showWorkInProgress() {
        overlayTitle.setLines(1);
        overlayTitle.setGravity(Gravity.START);
        overlayTitle.setText(R.string.work_in_progress_title);
        overlayMessage.setText(R.string.work_in_progress_msg);
        shadowView.setBackgroundResource(R.color.funds_filling_shadow_color);
        shadowView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        overlayTitle.setVisibility(View.VISIBLE);
        overlayMessage.setVisibility(View.VISIBLE);
    }

    public static boolean filterFlag(MainActivity activity, Boolean flag) {
        return activity.isFlagSet(flag);
    }

    public static SingleSource storeSettings(SettingsProvider provider, Map map) {
        return saveSettings(provider, map);
    }

    public static Publisher serverRetryHandler(MainActivity activity, Flowable errors) {
        return activity.retryWithDelay(errors);
    }

    /**
     * Runs from onCreate and each onStart; the menu is added only when it has no parent. With a
     * departure while selecting on the map the pin hides, otherwise it shows.
     */
    private void initMainScreen() {
        initViews();
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        if (AppController.getInstance().getUncreatedOrder().getDepartureAddress() != null && isSelectingOnMap()) {
            if (AppController.getInstance().getUncreatedOrder().getDepartureAddress() != null && isSelectingOnMap()) {
                pinView.hidePinThen(null);
            }
        } else {
            pinView.showPinThen(false, null);
        }
        if (mainMenu.getParent() == null) {
            addToContainer(R.id.main_activity_view_container, mainMenu);
        }
        initOrdersButton();
        initCrewsButton();
        initRouteTransportViews();
        initLocationButton();
        provider.setPendingDeparture(null);
        provider.setPendingArrival(null);
    }

    /**
     * Marks orders as viewed before opening the list.
     */
    private void onCurrentOrdersClicked(View view) {
        AppController.getInstance().markOrdersViewed();
        CurrentOrdersActivity.start(this, getOrdersCount());
    }

    private void hidePin() {
        if (pinView.isPinShown()) {
            pinView.hidePinThen(this::onPinHidden);
        }
    }

    /**
     * Only a confirmation exception gets a dialog: route suggestions when present, else the
     * service message with retry when allowed. The error is logged and the overlay closes in every
     * case.
     */
    private void onOrderCreateError(Throwable error) {
        OrdersListener dialog = crewDialog;
        if (dialog != null && dialog.isDialogShowing()) {
            crewDialog.dismiss();
        }
        if (error instanceof OrderForCreatingResponse.OrderConfirmationException) {
            OrderForCreatingResponse.OrderConfirmationException exception = (OrderForCreatingResponse.OrderConfirmationException) error;
            if (exception.getOrderInfo() != null && exception.getOrderInfo().getRouteInfo() != null
                    && !CollectionUtils.isEmpty(exception.getOrderInfo().getRouteInfo().getRouteSuggests())) {
                // Accepting a suggestion takes the switch to the suggested route; the second
                // callback starts a new order attempt.
                showRouteSuggests(exception.getOrderInfo(), () -> applySuggestedRoute(exception),
                        this::recreateOrder, null);
            } else {
                OrderAlertInfo alertInfo = AppController.getInstance().getOrderAlertInfo();
                showOrderError(error.getMessage(), alertInfo != null && alertInfo.isRetryAllowed(), false,
                        getErrorDialogCallback());
            }
        }
        ErrorLogger.getInstance().log(error);
        showProgress(false, null);
    }

    private void showRouteTransportLoading() {
        overlayTitle.setLines(2);
        overlayTitle.setGravity(Gravity.CENTER);
        overlayTitle.setText(R.string.route_transport_load_msg);
        overlayMessage.setText(null);
        shadowView.setBackgroundResource(R.color.route_transport_shadow_color);
        shadowView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        overlayTitle.setVisibility(View.VISIBLE);
        overlayMessage.setVisibility(View.VISIBLE);
    }

    public static void selectHistoryAddress(MainActivity activity, HistoryAddress address) {
        activity.setDestinationFromHistory(address);
    }

    /**
     * currentLocationButton and currentLocationIcon must already be assigned, or this throws. The
     * view found here becomes findLocationButton, is handed to the main menu and is made visible.
     */
    private void initLocationButton() {
        findLocationButton = findViewById(R.id.find_current_location_button);
        this.mainMenu.setLocationButton(findLocationButton);
        MainActivity.this.findLocationButton.setVisibility(View.VISIBLE);

        currentLocationButton.setOnClickListener(this::onLocationClicked);

        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        currentLocationIcon.setImageDrawable(icon);
    }

    /**
     * The response is ignored; the order flow reloads on io.
     */
    private static SingleSource reloadOrderFlow(SpecialTransportManager orderFlowManager, CreateOrderBundleResponse response) {
        return orderFlowManager.reload().subscribeOn(Schedulers.io());
    }

    private void applyCurrentCrewType() {
        onCrewTypeChanged(CrewTypesProvider.getInstance().getCurrentCrewType());
    }

    /**
     * Needs guides enabled and present. The map state clears, guides open and the session logs
     * out, inside a lock on the class.
     */
    private void showGuidesIfAllowed() {
        if (!ConfigManager.getInstance().isGuidesEnabled() || !ConfigManager.getInstance().hasGuides()) {
            return;
        }
        synchronized (MainActivity.class) {
            if (mapView != null) {
                mapView.clearMapState();
            }
            GuidesActivity.start(this, true);
            kc.SessionManager.getInstance().logout();
        }
    }

    /**
     * Fades the pin out.
     */
    @Override
    public void hidePinView() {
        AnimationUtils.animateVisibility(this.pinView, false, null);
    }

    @Override
    public void hideActionButton() {
        this.actionButton.setVisibility(View.GONE);
    }

    /**
     * The cache is emptied, then the current address is saved as JSON when one exists.
     */
    public void sendSavedAddress() {
        AddressCache.getInstance().clear();
        AddressBeforeCreating addressBeforeCreating = AppController.getInstance().getAddressBeforeCreating();
        if (addressBeforeCreating != null) {
            String addressJson = new Gson().toJson(addressBeforeCreating);
            saveAddress(addressJson);
        }
        confirmationShown = false;
    }

    /**
     * addressLoading keeps a second dialog from opening; retry redraws the panel and dismissal
     * cancels the pending navigation.
     */
    protected void showSpTransUnavailableDialog() {
        if (!this.addressLoading) {
            this.addressLoading = true;
            new DialogBuilder.Builder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::redrawPanel)
                    .setCancelable(false)
                    .setOnDismiss(MainActivity.this::cancelPendingNavigation)
                    .show(DialogBuilder.Builder.defaultStyle());
        }
    }

    /**
     * Only while active: the overlay shows and, when crew types may change, a map-move signal
     * lowers the pin after the debounce.
     */
    @Override
    protected void onResumeChecks() {
        if (!isActive()) {
            return;
        }
        showProgress(true, null);
        if (CrewTypesProvider.getInstance().isChangeAllowed()) {
            this.mapMoveSubject.onNext(Boolean.TRUE);
        }
    }

    /**
     * A departure selection reloads the time zone.
     */
    @Override
    public void onAddressTypeSelected() {
        if (AddressType.DEPARTURE == SavedAddressesProvider.getInstance().getSelectedAddressType()) {
            subscribeToTimeZone();
        }
    }

    /**
     * Only when both the handler and the runnable are set.
     */
    public void cancelPendingNavigation() {
        if (this.navigationHandler != null && this.pendingNavigation != null) {
            this.navigationHandler.removeCallbacks(this.pendingNavigation);
            this.navigationHandler = null;
            this.pendingNavigation = null;
        }
    }

    /**
     * Shares the stored text and exits with the result; without text nothing happens.
     */
    @Override
    public void onShareRequested() {
        String pendingShareText = MessageStore.getInstance().getPendingShareText();
        if (!TextUtils.isEmpty(pendingShareText)) {
            IntentHelper.shareText(this, pendingShareText);
            exitWithResult();
        }
    }

    @Override
    public void onCurrentOrders() {
        AppController.getInstance().clearOrderSelection();
        CurrentOrdersActivity.start(this, getOrdersCount());
    }

    @Override
    public void openStoreListing() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);

            new Handler(Looper.getMainLooper()).post(this::exitWithResult);
        } else if (isActive()) {
            showSnackbar(rootLayout, R.string.play_market_not_exists_error_msg, true);
        }
    }

    @Override
    public void onChecksPassed() {
        showToastDefault();
    }

    /**
     * Runs once per city: only while the city circle is not shown and no order is active. The last
     * fix is geocoded, with a 500 ms delay when isYandexMap is true.
     */
    @Override
    public void onLocationReceived() {
        this.locationPending = true;
        if (!cityCircleShown && !AppController.getInstance().hasActiveOrder()) {
            LocationProvider locationTracker = LocationProvider.getInstance();
            if (locationTracker.isEnabled()) {
                locationTracker.setTracking(false);
                Location lastLocation = locationTracker.getLastLocation();
                if (lastLocation != null) {
                    MapGeoPosition position = new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
                    cityCircleShown = true;
                    locationTracker.setTracking(false);
                    if (isYandexMap()) {
                        new Handler().postDelayed(() -> MainActivity.this.handleGeoPosition(position), 500L);
                    } else {
                        geocodeCurrentPosition(position);
                    }
                }
            }
        }
    }

    /**
     * State reset, departure selection, menu NOTHING_SELECTED and pin point 0, then the departure
     * is shown and controls restored.
     */
    @Override
    public void onMainMenuReset() {
        if (this.mapView != null) {
            AppController.getInstance().resetState();
            this.mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            this.mapView.refresh();
        }
        if (this.mainMenu != null) {
            this.mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            this.mainMenu.refresh();
        }
        if (this.pinView != null) {
            this.pinView.setPoint(0);
        }
        showOrderDetails(AddressType.DEPARTURE);
        updatePinVisibility();
        updateBottomPanelVisibility();
        enableOrderControls();
    }

    /**
     * A bus type, or no type, skips both the animation and the listener.
     */
    @Override
    public void animateCrewTypesIn(View viewToShow, View viewToHideTop, View viewToHideBottom, View[] viewsToHide, int selectedCrewTypeIndex, int defaultCrewTypeIndex, AnimationListenerUtils.Callback listener) {
        CrewType currentCrewType = CrewTypesProvider.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            AnimationHelper.slideIn(viewToShow, viewToHideTop, viewToHideBottom, viewsToHide, findLocationButton, selectedCrewTypeIndex, defaultCrewTypeIndex, AnimationHelper.calculateTranslation(AnimationHelper.getViewHeight(mainMenu.getMenuTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0), wrapMapRefresh(listener));
        }
    }

    /**
     * Padding follows the menu's child views height.
     */
    @Override
    public void onBottomPaddingChanged() {
        if (this.mapView != null && this.mainMenu != null) {
            this.mapView.setBottomPadding(this.mainMenu.getChildViewsHeight());
            this.mapView.refresh();
        }
    }

    @Override
    public void onMainMenuRefresh() {
        mainMenu.refresh();
    }

    @Override
    public void onRouteTransportRequested() {
        // Needs an active promotion and a client using route transport; old route data and the
        // cost and profile streams are cleared first.
        if (PromotionManager.getInstance().isPromotionActive()) {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
            if (clientInfo != null && clientInfo.isUseRouteTransport()) {
                RoutesStore routesStore = RoutesStore.getInstance();
                resetRouteTransport();
                cancelSubscriptions();
                RouteTransportProvider.getInstance().refresh();
                // Reloads route stops, waits briefly, then fetches and shows the matching routes
                Disposable disposable = RouteTransportProvider.getInstance().getStops()
                        .flatMap(given -> applyRoutes(routesStore, (List) given)).subscribeOn(Schedulers.io())
                        .delay(500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                        .filter(given -> checkCrewGroupAvailable(this, ((Integer) given).intValue())).subscribeOn(Schedulers.io())
                        .flatMap(given -> loadRoutesFor(routesStore, (Integer) given))
                        .flatMap(given -> fetchRouteStopsFor(routesStore, (List) given)).flatMap(given -> loadVehiclesFor(routesStore, (List) given))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(given -> deliverRoutes(this, routesStore, (List) given),
                                given -> showRouteLoadErrorFor(this, (Throwable) given));
                // Held only in disposables, so onPause does not stop it.
                disposables.add(disposable);
            }
        }
    }

    @Override
    public void onSelectingArrivalAddress() {
        mainMenu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        mainMenu.refresh();
    }

    public void clearAddressSelection() {
        if (this.mainMenu != null) {
            this.mainMenu.clearAddresses();
        }
    }

    /**
     * Bus types skip the slide-out.
     */
    @Override
    public void animateCrewTypesOut(TabsAndButtonView viewToHide) {
        CrewType currentCrewType = CrewTypesProvider.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            AnimationHelper.slideOut(viewToHide, findLocationButton, AnimationHelper.calculateTranslation(AnimationHelper.getViewHeight(viewToHide.getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0));
        }
    }

    /**
     * The find-location button and crews button move to the bottom padding, then the floating
     * views scale in.
     */
    @Override
    public void onPinShown() {
        AnimationHelper.translateTo(findLocationButton, calculateBottomPadding());
        setCrewsButtonMargin(calculateBottomPadding());
        animateViewsVisibility(true);
    }

    protected void onPreparePanel() {
        if (this.mainMenu != null) {
            this.mainMenu.hideAddressPanel(true);
        }
    }

    @Override
    public void onAddressTypeChanged(AddressType type, String address) {
        boolean missing = false;
        if (type != AddressType.DEPARTURE && TextUtils.isEmpty(address)) {
            missing = true;
        }
        addressMissing = missing;
    }

    @Override
    public void onPanelShown() {
        mainMenu.hideAddressPanel(true);
    }

    public void clearOrderDetails() {
        if (this.mainMenu != null) {
            this.mainMenu.resetOrderDetails();
        }
    }

    /**
     * Bus types skip the animation and the listener.
     */
    @Override
    public void animateCrewTypesOutWithListener(View viewToShow, View viewToHideBottom, View viewToHideTop, View[] viewsToHide, int selectedCrewTypeIndex, AnimationListenerUtils.Callback listener) {
        CrewType currentCrewType = CrewTypesProvider.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            AnimationHelper.slideInTabs(viewToShow, viewToHideBottom, viewToHideTop, viewsToHide, this.findLocationButton, this.mainMenu.getMenuTabsAndButtonView(), selectedCrewTypeIndex, AnimationHelper.calculateTranslation(AnimationHelper.getViewHeight(mainMenu.getMenuTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0), wrapMapRefresh(listener));
        }
    }

    @Override
    public void onAddressIndexSelected(AddressIndex addressIndex) {
        if (this.mainMenu != null) {
            this.mainMenu.selectAddressIndex(addressIndex);
        }
    }

    @Override
    public void onBackClicked() {
        finishFlow();
    }

    /**
     * With the crew counter shown outside a special flow, the auction view shows only when asked
     * and a pre-order is possible; otherwise it hides.
     */
    @Override
    public void setPanelVisibility(boolean isVisible) {
        if (shouldShowCrewCount() && !SpecialTransportManager.getInstance().isFlowActive()) {
            if (this.auctionView != null) {
                View view = this.auctionView;
                boolean shown = isVisible && canShowPreorder();
                view.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        } else if (this.auctionView != null) {
            this.auctionView.setVisibility(View.GONE);
        }
    }

    /**
     * The single & evaluates both sides; the button shows only when asked and an address is
     * available.
     */
    @Override
    public void setBonusesVisible(boolean isVisible) {
        isVisible = isVisible & AppController.getInstance().isAddressAvailable();
        this.bonusesButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected void onAuctionDisplay() {
        if (this.mainMenu != null) {
            this.mainMenu.setDisplayingType(DisplayingType.AUCTION);
            this.mainMenu.refresh();
        }
    }

    @Override
    public void onCrewTypeUpdated() {
        if (pinView != null) {
            pinView.setCrossEnabled(!PromotionManager.getInstance().isPromotionActive());
        }
        if (mapView != null) {
            mapView.refresh();
            if (RoutesStore.getInstance().isRouteSet()) {
                mapView.setTouchedByUser(false);
            }
        }
        CrewType crewType = CrewTypesProvider.getInstance().getCurrentCrewType();
        // A delivery or partner type outside a super group shows the pin and the find-location
        // button and resets the state.
        if (crewType != null && !crewType.isInSuperGroup() && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (pinView != null) {
                AnimationUtils.animateVisibility(pinView, true, MainActivity.this::clearAddressSelectionMode);
            }
            if (findLocationButton != null) {
                AnimationUtils.animateVisibility(findLocationButton, true, null);
            }
            AppController.getInstance().resetState();
            if (mapView != null) {
                mapView.refresh();
            }
        }
        // Bus types start route transport counts and hide bonuses; others stop the cost streams
        // and show bonuses when usable.
        if (crewType != null && crewType.isBusType()) {
            subscribeToRouteTransport();
            AnimationUtils.animateVisibility(bonusesButton, false, null);
        } else {
            cancelSubscriptions();
            if (canUseBonus()) {
                AnimationUtils.animateVisibility(bonusesButton, true, null);
            }
        }
        if (mapView != null) {
            mapView.refresh();
        }
        // In a special flow the auction view hides, streams stop and the auction is switched off.
        if (SpecialTransportManager.getInstance().isFlowActive()) {
            AnimationUtils.animateVisibility(auctionView, false, null);
            AppController.getInstance().resetState();
            if (pinView != null) {
                AnimationUtils.animateVisibility(pinView, true, MainActivity.this::clearAddressSelectionMode);
            }
            if (findLocationButton != null) {
                AnimationUtils.animateVisibility(findLocationButton, true, null);
            }
            cancelSubscriptions();
            cancelPollSubscription();
            if (mapView != null) {
                mapView.refresh();
            }
            PaymentManager.getInstance().setAuction(false);
            PaymentManager.getInstance().setAuctionCost(0.0);
            if (mainMenu != null) {
                mainMenu.refresh();
            }
        } else {
            // Outside it, the auction view hides for delivery or partner types, no crew counter,
            // cashless or card payment, no type or a bus; crews reload, and the auction resets
            // when the type cannot use it.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType()) || !shouldShowCrewCount() || PaymentManager.getInstance().isCashlessAvailable() || PaymentManager.getInstance().isCardAllowed() || crewType == null || crewType.isBusType()) {
                AnimationUtils.animateVisibility(this.auctionView, false, null);
            } else {
                AnimationUtils.animateVisibility(this.auctionView, true, null);
            }
            cancelSubscriptions();
            cancelPollSubscription();
            clearCachedCrews();
            refreshOrderState();
            if (crewType == null || !crewType.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuction(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
                if (mainMenu != null) {
                    mainMenu.refresh();
                }
            }
        }
        // Shortcuts need API 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }
        currentCrewType = CrewTypesProvider.getInstance().getCurrentCrewType();
        if (mainMenu != null && mainMenu.isAuctionVisible()) {
            showOrderPanel();
        }
        // A visible switch updates for non-bus types.
        if (crewTypesSwitch != null && crewType != null && !crewType.isBusType()) {
            if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
                updateCrewTypesSwitch();
            }
        }
    }

    protected void onMainMenuData() {
        if (mainMenu != null) {
            mainMenu.refreshCrewTypes();
            mainMenu.updateState();
        }
    }

    /**
     * Opens the agreement URL in the browser when the current type uses a client agreement with a
     * non-empty URL.
     */
    protected void onAgreementClick() {
        CrewType currentCrewType = CrewTypesProvider.getInstance().getCurrentCrewType();
        if (mainMenu != null && currentCrewType != null && currentCrewType.isUseClientAgreement() && currentCrewType.getAgreementOfferUrl() != null && !currentCrewType.getAgreementOfferUrl().isEmpty()) {
            String agreementOfferUrl = currentCrewType.getAgreementOfferUrl();
            if (agreementOfferUrl == null || agreementOfferUrl.isEmpty()) {
                showToast(R.string.download_agreement_error);
            } else {
                BrowserUtils.open(this, agreementOfferUrl, TaxophoneApplication.getApplication());
            }
        }
    }

    protected void onMainMenuReady() {
        MainMenuView2 mainMenuView2 = this.mainMenu;
        if (mainMenuView2 != null) {
            mainMenuView2.showMainMenu();
        }
    }

    public void onContentReady() {
    }

    /**
     * Scales both axes to 1 or 0 over 250 ms; the view animator starts by itself.
     */
    public void animateScale(View view, boolean isVisible) {
        view.animate()
                .scaleX(isVisible ? 1F : 0F)
                .scaleY(isVisible ? 1F : 0F)
                .setDuration(250);
    }

    /**
     * With the panel closed, the auction view follows canShowPreorder.
     */
    @Override
    public void onPanelUpdated() {
        if (this.auctionView != null && !isPanelOpen()) {
            this.auctionView.setVisibility(canShowPreorder() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Map readiness refreshes the menu's crew types and state.
     */
    @Override
    public void onMapReady() {
        onMainMenuData();
    }

    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        if (displayingType != null) {
            switch (displayingType) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS:
                    boolean addressChanged = AppController.getInstance().getAddressState().isAddressChanged();
                    if (this.pinView != null && addressChanged) {
                        AppController.getInstance().getAddressState().setAddressChanged(false);
                        if (!AppController.getInstance().isOrderLocked()) {
                            this.pinView.reset(false);
                            cancelSubscriptions();
                            cancelPollSubscription();
                            refreshOrderState();
                        }
                    }
                    break;
                case NOTHING_SELECTED:
                    unlockDrawerMenu();
                    return;
                default:
                    break;
            }
            lockDrawerMenu();
        }
    }

    public void onPaymentOptionsShown() {
        if (this.mainMenu != null) {
            this.mainMenu.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onPinPressed() {
        handlePinPressed();
    }

    /**
     * Continues when a client token exists; otherwise shows the no-mail dialog and stops.
     */
    @Override
    public boolean checkMailErrorAndContinue() {
        if (hasAuthToken()) {
            return true;
        }

        MailErrorDialog errorDialog = new MailErrorDialog(MailErrorDialog.ErrorType.NO_MAIL_ERROR);
        errorDialog.setListener(this);
        errorDialog.showDialog(getSupportFragmentManager(), null, this);
        return false;
    }

    /**
     * Keyboard and menu dialogs close.
     */
    @Override
    public void onDialogDismissed() {
        if (this.rootLayout != null) {
            hideKeyboard(this.rootLayout);
        }

        if (this.mainMenu != null) {
            this.mainMenu.hideDialogs();
        }
    }

    @Override
    public void onPaymentFlowResult(boolean retry, boolean openProfile) {
        // openProfile takes precedence over retry. An invoice is created only with client info and a
        // positive requested amount. Neither flag resets the payment choice and goes back to
        // payment options.
        if (openProfile) {
            if (this.mainMenu == null) {
                return;
            }
            AuthActivity.start(this, false);
            this.mainMenu.setSelectionState(SelectionState.NOTHING_SELECTED);
        } else if (retry) {
            if (this.mapView != null) {
                double mainMenuInvoice = this.mainMenu.getInvoiceRequestValue();
                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
                if (clientInfo != null && mainMenuInvoice > 0.0d) {
                    createInvoice(new CreateInvoiceParam(clientInfo.getId(), mainMenuInvoice));
                }
            }
        } else if (this.mainMenu != null) {
            this.mainMenu.resetPaymentSelection();
            this.mainMenu.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * The same event is sent as ACTION_DOWN and then ACTION_UP, which makes a tap on the map.
     */
    @Override
    public void onTouchTapped(MotionEvent motionEvent) {
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(motionEvent);
        motionEvent.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(motionEvent);
    }

    /**
     * Keyboard closes and the menu opens phone adding.
     */
    @Override
    public void onAddPhoneRequested() {
        if (this.rootLayout != null) {
            hideKeyboard(this.rootLayout);
        }

        if (this.mainMenu != null) {
            this.mainMenu.setSelectionState(SelectionState.ADDING_PHONE);
        }
    }

    /**
     * Only views already VISIBLE are scaled.
     */
    public void animateViewsVisibility(boolean isVisible) {
        if (findLocationButton.getVisibility() == View.VISIBLE) {
            animateScale(findLocationButton, isVisible);
        }
        if (bonusesButton.getVisibility() == View.VISIBLE) {
            animateScale(bonusesButton, isVisible);
        }
        if (counterContainer.getVisibility() == View.VISIBLE) {
            animateScale(counterContainer, isVisible);
        }
        if (auctionView.getVisibility() == View.VISIBLE) {
            animateScale(auctionView, isVisible);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            animateScale(crewTypesSwitch, isVisible);
        }
        if (bonusesButton.getVisibility() == View.VISIBLE) {
            animateScale(bonusesButton, isVisible);
        }
    }

    @Override
    public void showErrorMessage(int messageId) {
        showSnackbar(this.rootLayout, messageId, false);
    }

    /**
     * Route data clears; the client's crew type becomes the menu's with a special flow active.
     */
    @Override
    public void onCrewTypeReset() {
        AppController.getInstance().clearOrderState();
        RoutesStore.getInstance().setSelectedRoute(null);
        RoutesStore.getInstance().setRouteVisible(false);
        RoutesStore.getInstance().clear();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        CrewType crewTypeForClient = CrewTypesProvider.getInstance().getCrewTypeForClient(clientInfo);
        if (crewTypeForClient != null && this.mainMenu != null) {
            clearOrderDetails();
            SpecialTransportManager.getInstance().setFlowActive(true);
            this.mainMenu.setCrewType(crewTypeForClient);
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesBlock();
    }

    @Override
    public void openAddCard(String cardNumber) {
        AddCardActivity.start(this, cardNumber);
    }

    /**
     * Only while the pin animates; an earlier post is removed, and the pin updates 500 ms later.
     */
    @Override
    public void scheduleNavigation() {
        if (isNavigationBlocked()) {
            cancelPendingNavigation();
            this.navigationHandler = new Handler();
            this.pendingNavigation = () -> updatePinView();
            this.navigationHandler.postDelayed(this.pendingNavigation, 500L);
        }
    }

    /**
     * Arrival selection on the map with pin point 1.
     */
    @Override
    public void onSelectArrivalOnMap() {
        AppController.getInstance().prepareArrivalSelection();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
        }
        if (pinView != null) {
            pinView.setPoint(1);
        }
        if (mainMenu != null) {
            mainMenu.showArrivalSelection();
        }
    }

    protected void onBecomeDriverClick() {
        if (mainMenu != null) {
            mainMenu.setSelectionState(SelectionState.BECOME_DRIVER);
        }
    }

    /**
     * The bottom panel hides during a move; on the pre-screen a lifted pin drops when the panel is
     * collapsed, else it lifts.
     */
    @Override public void onMapMoveStarted(MapGeoPosition position) {
        if (findLocationButton.getVisibility() == View.VISIBLE) {
            showBottomPanel(false);
        }

        if (isPreScreenShown()) {
            if (pinView != null && pinView.isLifted() && canMovePin()) {
                pinView.drop(this::refreshPinState);
            } else if (pinView != null) {
                pinView.setLifted(true);
            }
        }

        if (mainMenu != null) {
            mainMenu.setInteractionEnabled(true);
        }
    }

    /**
     * Needs an e-mail; a positive amount for a known client creates an invoice.
     */
    @Override public void onTopUpRequested(double amount) {
        if (!hasEmail()) {
            MailErrorDialog mailErrorDialog = new MailErrorDialog(MailErrorDialog.ErrorType.NO_MAIL_ERROR);
            mailErrorDialog.setListener(this);
            mailErrorDialog.showDialog(getSupportFragmentManager(), null, this);
            return;
        }

        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null && amount > 0) {
            createInvoice(new CreateInvoiceParam(clientInfo.getId(), amount));
        }
    }

    /**
     * No fix, or a zero coordinate, requests one unless route transport is on; a fix moves the map
     * there.
     */
    @Override public void onMyLocationClick() {
        Location location = LocationProvider.getInstance().getLastLocation();

        if (location == null || location.getLongitude() == 0.0 || location.getLatitude() == 0.0) {
            if (!RoutesStore.getInstance().isRouteTransportEnabled()) {
                requestLocation(createLocationListener(), true);
            }
        } else if (mapView != null) {
            MapGeoPosition mapGeoPosition = new MapGeoPosition(location.getLatitude(), location.getLongitude());
            moveToPosition(mapGeoPosition, true, location); // the address at the fix is looked up
        }
    }

    @Override public void onCrewTypesSwitchSelected(CrewTypesSwitch.CrewType type) {
        // Flags are stored first; bus goes straight to route transport.
        if (crewTypesSwitch != null && type != null) {
            MainScreenState.getInstance().setSpecialTransportSelected(type == CrewTypesSwitch.CrewType.SPECIAL);
            BusModeManager.getInstance().setBusMode(type == CrewTypesSwitch.CrewType.BUS);
            crewTypesSwitch.setSelection(type);
            crewTypesSwitch.refresh();
            if (type == CrewTypesSwitch.CrewType.BUS) {
                onRouteTransportClick();
                return;
            }
            // The menu takes the first shown crew type of the kind picked.
            List<CrewType> crewTypes = CrewTypesProvider.getInstance().getCrewTypes();
            if (crewTypes == null || mainMenu == null) return;
            RoutesStore.getInstance().setRouteTransportEnabled(false); // the buses' mode ends
            if (mainMenu.isRouteTransportShown()) mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            for (CrewType crewType : crewTypes) {
                if (!crewType.isHidden() && !crewType.isBusType() && crewType.isSpecialTransport() == (type == CrewTypesSwitch.CrewType.SPECIAL)) {
                    mainMenu.setCrewType(crewType);
                    mainMenu.refresh();
                    break;
                }
            }
        }
    }

    /**
     * On the pre-screen during map selection a lifted pin drops onto a departure with coordinates
     * and applies it; a delayed update is posted 500 ms later when the menu asks.
     */
    protected void onMapStopped() {
        if (AppController.getInstance().isMapSelectionMode() && isPreScreenShown()) {
            AddressBeforeCreating addressBeforeCreating = AppController.getInstance().getCurrentDeparture();
            if (pinView.isLifted() && addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                pinView.drop(this::applyPinAddress);
            }
        }

        if (mainMenu != null && mainMenu.needsDelayedUpdate()) {
            delayedRefreshHandler.postDelayed(delayedRefreshRunnable, 500L);
        }
    }

    /**
     * Disposes pending work and makes sure the address search runs.
     */
    @Override public void onMenuRefreshRequested() {
        disposePending();
        subscribeToAddresses();
    }

    /**
     * A pin that is not lifted resets.
     */
    protected void onMapTouched() {
        if (!pinView.isLifted()) pinView.reset(false);
    }

    @Override public void onMapRefreshRequested() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * The menu state is saved and the cost marked unloaded. Each true change waits for readiness,
     * reloads clients and the order's time zone, then loads preliminary info; false and null
     * values are dropped.
     */
    @Override public void onPromotionsChanged() {
        previousState = saveState();

        mainMenu.setCostLoaded(false);

        Disposable promotionsSubscription = PromotionManager.getInstance().observeChanges()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(loaded -> filterFlag(this, loaded))
                .observeOn(Schedulers.io())
                .flatMap(loaded -> awaitServerTime(loaded))
                .flatMap(loaded -> loadListAfterRefresh((Boolean) loaded))
                .flatMap(list -> getOrderTimeZone())
                .flatMap(timeZone -> preliminaryForZone(this, (TaxophoneTimeZone) timeZone))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> handlePreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info),
                        throwable -> dispatchCostError(this, (Throwable) throwable));

        disposables.add(promotionsSubscription);
    }

    /**
     * Arrival selection for a stop; the map focuses when the stop at the index has coordinates,
     * and the panel and auction view hide.
     */
    @Override public void onStartStopSelection() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
            int index = AppController.getInstance().getSelectedStopIndex();
            AddressBeforeCreating destinationAddressAtIndex = AppController.getInstance().getRoute().getDestinationAddressAtIndex(index);
            if (destinationAddressAtIndex != null && destinationAddressAtIndex.withCoordinates()) {
                mapView.focusOnAddress(AddressType.ARRIVAL);
            }
        }

        if (findLocationButton != null) {
            findLocationButton.setVisibility(View.GONE);
        }
        if (auctionView != null) {
            auctionView.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
        refreshMapView();
    }

    /**
     * Funds filling reloads bonuses and payment on return.
     */
    @Override public void onFundsFillingClick() {
        FundsFillingActivity.start(this, this::onFundsFilled);
    }

    @Override public void onMenuUnlockRequested() {
        if (mainMenu != null) {
            mainMenu.setInteractionEnabled(true);
        }
    }

    /**
     * A hidden cost, or no departure and no destination, clears the cost. Otherwise the periodic
     * stream stops, loading shows while a promotion is applying, and a one-off load follows in 500
     * ms.
     */
    @Override public void onCostRecalculationRequested() {
        if (CostSettings.getInstance().isCostHidden()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.resetCost();
            return;
        }

        if (AppController.getInstance().getCurrentDeparture() == null
        && !AppController.getInstance().hasDestination()) {
            mainMenu.setIndeterminateCostState(false);
            mainMenu.resetCost();
            return;
        }

        if (preliminarySubscription != null && !preliminarySubscription.isDisposed()) {
            preliminarySubscription.dispose();
            preliminarySubscription = null;
        }

        if (PromotionManager.getInstance().isApplying()) {
            if (mainMenu != null) {
                mainMenu.setCostLoading(true);
            }
        }

        cancelTimeout();
        schedulePreliminaryInfoLoad();
    }

    @Override public void onAuctionChanged(boolean isCancelButtonShowing, String totalAuctionTime) {
        showAuctionState(isCancelButtonShowing, totalAuctionTime);
    }

    /**
     * Heights of 0 or less are ignored.
     */
    @Override public void onMenuHeightChanged(int height) {
        if (mapView != null && height > 0) {
            mapView.setBottomPadding(height);
            mapView.refresh();
        }
    }

    /**
     * Pin moves are allowed without a menu or with the panel collapsed.
     */
    public boolean canMovePin() {
        return mainMenu == null || !mainMenu.isPanelExpanded();
    }

    /**
     * Needs a client using route transport. Both menu branches set the flag and crew types; only a
     * shown route transport opens the stops at once.
     */
    @Override public void onRouteTransportClick() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo == null || !clientInfo.isUseRouteTransport()) return;

        RoutesStore.getInstance().setRouteTransportEnabled(true);
        prepareRouteTransport();

        if (mainMenu != null) {
            if (!mainMenu.isRouteTransportShown()) {
                mainMenu.setNeedToLoadRouteTransport(true);
                mainMenu.setCrewTypes(CrewTypesProvider.getInstance().getCrewTypes());
            } else {
                mainMenu.setNeedToLoadRouteTransport(true);
                mainMenu.setCrewTypes(CrewTypesProvider.getInstance().getCrewTypes());
                openRouteTransport();
            }
        }

        updateBonusesBlock();
    }

    @Override public void onMarkerClick(Selection marker) {
        if (marker == null || mainMenu == null) {
            return;
        }

        Integer markerId = marker.getMarkerId();
        if (markerId == null) {
            return;
        }

        int markerIdValue = markerId;
        // Positive ids are crew ids; they open the crew dialog while crews are counted and
        // selection is not locked.
        if (markerIdValue > 0 && shouldShowCrewCount() && !AppController.getInstance().isCrewSelectionLocked()) {
            hideCrewInfo();
            showCrewDialog(markerIdValue);

            AnalyticsManager.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
        } else if (markerIdValue == -108) {
            onStopSelected(marker);
        } else if (markerIdValue == MapView.ROAD_EVENT_MARKER) {
            if (RoadEventsManager.getInstance().isEnabled()) {
                showRoadEventDialog(marker);
            }
        } else if (markerIdValue == MapView.DEPARTURE_MARKER) {
            // Address markers are ignored while route transport is on.
            if (RoutesStore.getInstance().isRouteTransportEnabled()) return;

            onAddressSelectionStarted();
            mainMenu.openDepartureAddress();

            AnalyticsManager.getInstance().logDepartureOpened();
            AnalyticsManager.getInstance().logEvent("on_departure_marker_click", new Bundle());
        } else if (markerIdValue == MapView.STOP_MARKER) {
            if (RoutesStore.getInstance().isRouteTransportEnabled()) return;

            removeAddressAtMarker(marker);
            mainMenu.openStopAddress();

            AnalyticsManager.getInstance().logStopOpened();
            AnalyticsManager.getInstance().logEvent("on_stop_marker_click", new Bundle());
        } else if (markerIdValue == MapView.ARRIVAL_MARKER) {
            if (RoutesStore.getInstance().isRouteTransportEnabled()) return;

            int index = findAddressIndex(marker);
            AppController.getInstance().setSelectedStopIndex(index);
            onStartArrivalSelection();

            mainMenu.openArrivalAddress();

            AnalyticsManager.getInstance().logArrivalOpened();
            AnalyticsManager.getInstance().logEvent("on_arrival_marker_click", new Bundle());
        }
    }

    @Override public void onMarkersDisplayingTypeChanged(ContentState displayingType) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(displayingType);
            mapView.refresh();
        }
    }

    public boolean isPreScreenShown() {
        return mainMenu != null && mainMenu.isPreScreen();
    }

    @Override public void onAddressSelectionDone() {
        AddressType selectedAddressType = SavedAddressesProvider.getInstance().getSelectedAddressType();
        AppController controller = AppController.getInstance();

        int index;
        if (selectedAddressType != null) {
            switch (selectedAddressType) {
                case DEPARTURE:
                    applyDepartureFromMap();
                    break;
                case ARRIVAL:
                    // Without a selected stop the last destination is targeted: 3 destinations and
                    // index -1 give 2, the last, so arrival applies, while index 0 applies a stop.
                    index = controller.getSelectedStopIndex() != -1
                            ? controller.getSelectedStopIndex()
                            : controller.getRoute().getDestinationAddressesCount() - 1;

                    if (index < controller.getRoute().getDestinationAddressesCount() - 1) {
                        applyStopFromMap();
                    } else {
                        applyArrivalFromMap();
                    }
                    break;
            }
        }

        // After applying, the map shows pre-screen crews and the pin resets.
        AnimationUtils.animateVisibility(actionButton, true, null);
        if (mapView != null) {
            CrewTypesProvider.getInstance().setShowCrews(true);
            mapView.setMarkersDisplayingType(ContentState.PRE_SCREEN_CREWS);
            mapView.refresh();
        }

        hideOrderViews();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.reset(false);
            AnimationUtils.animateVisibility(pinView, true,null);
        }

        findLocationButton.clearAnimation();
        AnimationUtils.animateVisibility(findLocationButton, true,null);

        if (shouldShowCrewCount()) {
            if (auctionView.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateVisibility(auctionView, false, null);
            }
        }
    }

    /**
     * Closing the orders history calls restoreMapState.
     */
    protected OrdersHistoryActivity.OnCloseListener getOrdersHistoryCallback() {
        return this::restoreMapState;
    }

    @Override public void onFamilyClick() {
        FamilyActivity.start(this, this::onFamilyChanged);
    }

    /**
     * Arrival selection with pin point 1; the panel and auction view hide.
     */
    @Override public void onStartArrivalSelection() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
            AddressBeforeCreating address = AppController.getInstance().getCurrentArrival();
            if (address != null && address.withCoordinates()) {
                mapView.focusOnAddress(AddressType.ARRIVAL);
            }
        }
        if (findLocationButton != null) findLocationButton.setVisibility(View.GONE);
        if (auctionView != null) auctionView.setVisibility(View.GONE);
        if (pinView != null) pinView.setPoint(1);
        refreshMapView();
    }

    public void onMenuStateChanged() {
    }

    /**
     * Menu and action button lock while the order is created.
     */
    @Override public void onOrderCreating() {
        mainMenu.setInteractionEnabled(false);
        actionButton.setEnabled(false);
    }

    /**
     * Keyboard hides on the next loop pass.
     */
    @Override public void onMenuReleased() {
        new Handler().post(this::releaseMainMenu);
    }

    public boolean isMainScreenShown() {
        return mainMenu != null && mainMenu.isMainScreen();
    }

    /**
     * Only RESULT_OK results count; the request code picks a menu reload, deep link handling, a
     * search result, or a bonus reload when the extras say change.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 421) {
                if (mainMenu != null) {
                    mainMenu.reload();
                }
            } else if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 42) {
                onSearchResult(data);
            }

            if (requestCode == 457) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.getBoolean("change")) {
                    if (mainMenu != null) {
                        mainMenu.reloadBonuses();
                    }
                }
            }
        }
    }

    /**
     * The menu handles back first.
     */
    @Override public void onBackPressed() {
        if (mainMenu == null || !mainMenu.handleBack()) {
            handleBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SavedAddressesProvider.getInstance().setLastAddressId(getIntent().getIntExtra("address_id", 0)); // a shortcut's, loaded at the start

        setCurrentScreen(MenuActivity.Screen.MAIN_ACTIVITY);
        setContentLayout(R.layout.activity_main);

        // A pending launch shows the overlay for 2000 ms.
        if (LaunchManager.getInstance().isLaunchPending()) {
            showLaunchScreen();
            new Handler().postDelayed(this::onLaunchDelayElapsed, 2000);
        }
        AppState.getInstance().setMainScreenVisible(true);

        // The map view comes before the menu and screen views; initHandlers must run before any
        // touch or pause.
        initMapView();
        initMainMenu();
        initMainScreen();
        setupPinView();
        setupMapListeners();
        initHandlers();
        initBonusesButton();
        setupReferralButton();
        loadCustomizationAndCompany();
        updateDisplayType();
        subscribeToTiles();
        subscribeToHeightChanges();
        subscribeToVtmInfo();
        initOrderChecks();
        logPreScreenOpen();
        subscribeToMapMoves();
        startCrewsUpdates();

        initWaitProgressViews();

        initCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesBlock();
        updateBonusesVisibility();
    }

    /**
     * Streams held in disposables stop first, then handlers, the menu and the map release, and
     * image memory clears.
     */
    @Override
    protected void onDestroy() {
        Logger.getInstance().logMethod(MainActivity.class, "onDestroy");
        disposables.dispose();
        preliminarySubscription = null;
        cancelTimeout();
        hideCrewInfo();

        cancelPendingNavigation();

        if (mainMenu != null) {
            mainMenu.release();
        }

        if (mapView != null) {
            mapView.release();
            mapView = null;
        }

        if (updateHandler != null && updateRunnable != null) {
            updateHandler.removeCallbacks(updateRunnable);
            updateHandler = null;
            updateRunnable = null;
        }

        if (cityChangeHandler != null && cityChangeRunnable != null) {
            cityChangeHandler.removeCallbacks(cityChangeRunnable);
            cityChangeHandler = null;
            cityChangeRunnable = null;
        }

        LocationProvider.getInstance().release();
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * The address id from a shortcut is stored. An external start or a hidden cost puts the menu
     * back to NOTHING_SELECTED, and a detached map view is rebuilt.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SavedAddressesProvider.getInstance().setLastAddressId(intent.getIntExtra("address_id", 0));

        if (openedFromExternal) {
            if (mainMenu != null) {
                mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                mainMenu.refresh();
            }
        }

        if (CostSettings.getInstance().isCostHidden()) {
            if (mainMenu != null) {
                mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                mainMenu.refresh();
            }
        }

        AppState.getInstance().setMainScreenVisible(true);
        updateMenuItems();

        if (LaunchManager.getInstance().isLaunchPending()) {
            showLaunchScreen();
            if (pinView != null) pinView.refresh();
        }

        if (mapView != null && !mapView.isAttached()) {
            detachMapView();
            initMapView();
        }

        fixNullDisplayType();
        updateAddressSelectionType();
        scheduleDelayedCheck();

        // The stored payment method and invoice are cleared before the cards are reloaded.
        if (isPaymentAvailable()) {
            CheckoutState.getInstance().setPaymentMethod(null);
            CheckoutState.getInstance().setInvoice(null);
            reloadCards();
        }
    }

    /**
     * The map hides and pauses with geocoding off; pin reset and delayed refresh posts are
     * removed; cost, crew, pending and orders streams stop; checks stop and the pin position is
     * marked pending.
     */
    @Override protected void onPause() {
        hideMap();

        if (pinResetHandler != null && pinResetRunnable != null) {
            pinResetHandler.removeCallbacks(pinResetRunnable);
            pinResetHandler = null;
            pinResetRunnable = null;
        }

        if (mapView != null) {
            mapView.pause();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapReady = false;
        }

        delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);

        if (mainMenu != null) {
            mainMenu.pause();
        }

        cancelSubscriptions();
        cancelPollSubscription();
        disposePending();
        cancelPendingRequest();
        RefreshManager.getInstance().pause();

        pinPositionPending = true;
        stopOrderChecks();

        if (mainMenu != null) {
            hideKeyboard(mainMenu);
        }

        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();

        // Order checks start at once.
        startOrderChecks();

        // mapReady goes true before enableOrderControls, so refreshMapView below works.
        mapReady = true;
        if (mainMenu != null) {
            mainMenu.refresh();
        }

        // Markers follow the pre-screen or main screen; settings, address search and controls
        // resume.
        if (mapView != null) {
            if (isPreScreenShown()) {
                mapView.setMarkersDisplayingType(ContentState.PRE_SCREEN_CREWS);
            } else if (isMainScreenShown()) {
                mapView.setMarkersDisplayingType(ContentState.MAIN_SCREEN_CREWS);
            }

            updateMapState();
            mapView.refresh();
            RefreshManager.getInstance().resume();
            loadServiceSettings();
            subscribeToAddresses();

            clearAddressSelection();
            enableOrderControls();
            mapView.setGesturesLocked(false); // locked while the crew choice opened (openCrewSelection)
        }

        updatePinVisibility();
        updateBottomPanelVisibility();

        AppController controller = AppController.getInstance();
        if (controller.getRoute().getDepartureAddress() != null) {
            pinPositionPending = true;
        }

        checkOrders();
        updateCounterVisibility();

        // проверяем положение на карте
        if (!LaunchManager.getInstance().isLaunchPending() && !controller.hasActiveOrder() && !controller.isOrderInProgress()) {
            LocationProvider locationProvider = LocationProvider.getInstance();

            // A new fix is asked only without a selected route, with location permission and no
            // request pending.
            boolean canLoadCoords = !hasRouteSelected()
                    && hasLocationPermissions()
                    && !locationPending;

            if (canLoadCoords) {
                locationPending = true;
                updateDepartureFromPosition();
                requestLocation();
            } else {
                Logger.getInstance().logInfo(
                        getClass(),
                        "Initial_load",
                        "coords exists"
                );

                // Otherwise the map goes to the last fix or the city circle; a city centre
                // preference uses the circle's centre.
                boolean useCityCenter = LocationProvider.getInstance().shouldUseCityCenter();
                if (!useCityCenter) {
                    if (locationProvider.isLocationEnabled()) {
                        Location location = locationProvider.getLastLocation();
                        if (location != null) {
                            MapGeoPosition mapGeoPosition = new MapGeoPosition(
                                    location.getLatitude(),
                                    location.getLongitude()
                            );

                            if (cityCirclePending || isDoubleGisVector()) {
                                cityCircleShown = true;
                                locationProvider.setPendingMove(false);
                                geocodeCurrentPosition(mapGeoPosition);
                            }
                        } else {
                            applyCityCircle();
                        }
                    } else {
                        applyCityCircle();
                    }
                } else {
                    if (cityCirclePending || isDoubleGisVector()) {
                        CityInfo cityInfo = CityManager.getInstance().getCurrentCity();
                        if (cityInfo != null) {
                            CityInfo.Circle cityCircle = cityInfo.getCityCircle();
                            if (cityCircle != null && cityCircle.hasCenter()) {
                                MapGeoPosition mapGeoPosition = new MapGeoPosition(
                                        cityCircle.getCenterLatitude(),
                                        cityCircle.getCenterLongitude()
                                );

                                cityCircleShown = true;
                                locationProvider.setPendingMove(false);
                                geocodeCurrentPosition(mapGeoPosition);
                            }
                        }
                    }
                }
            }
        }

        startPeriodicUpdates();
        logOrderScreen();

        // The preliminary cost stream starts at once when none is held.
        if (preliminarySubscription == null) {
            subscribeToPreliminaryInfo(0L);
        }

        hideKeyboard(rootLayout);

        currentCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        // Changed payment settings reload the menu once.
        if (mainMenu != null && PaymentManager.getInstance().isSettingsChanged()) {
            mainMenu.reload();

            PaymentManager.getInstance().setSettingsChanged(false);
        }

        if (pendingRouteInfo == null) {
            handlePendingData(); // a pending action, else a promo code; a route handed over waits for the buses' routes (onRouteTransportLoaded)
        }
        if (routeInfo != null || pendingRouteInfo != null) {
            crewTypesSwitch.applyRoute();
        }

        updateBonusesBlock();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Connection changes are heard while started.
        subscribeToConnectionState();
        checkSuccessfulLogin();

        int sdkVersion = Build.VERSION.SDK_INT;

        if (needsPermissions()) {
            subscribeToPermissions();
        }

        // History address and shortcuts need API 25.
        if (sdkVersion >= Build.VERSION_CODES.N_MR1) {
            loadHistoryAddress();
            updateShortcuts();
        }

        // A cached departure is restored before the screen is built.
        restoreOrderState();
        setupLayoutListener();
        initMainScreen();

        if (mapView != null) {
            mapView.startLocationUpdates();
            mapView.resume();
            if (isMainScreenShown()) {
                mapView.setMarkersDisplayingType(ContentState.MAIN_SCREEN_CREWS);
            } else if (isPreScreenShown()) {
                mapView.setMarkersDisplayingType(ContentState.PRE_SCREEN_CREWS);
            }
            if (!AppController.getInstance().isMapAddressSelectionEnabled()) {
                mapView.loadCrews();
            }
            mapView.refresh();
        }

        // News opens only when enabled, for a signed-in client with news for now.
        if (NewsSettings.getInstance().isNewsEnabled()) {
            if (NewsProvider.getInstance().hasNewsFor(new Date()) && PromotionManager.getInstance().isAuthorized()) {
                NewsActivity.start(MainActivity.this, true, 1, -1, true);
            }
        }

        logMainScreenMode();
        checkReferralCode();

        if (mainMenu != null) {
            CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

            if (crewType != null) {
                MainScreenState.getInstance().setSpecialTransportSelected(crewType.isSpecialTransport());
            }

            // BUS_SELECTED is left when the selected type is neither bus nor special.
            if (mainMenu.getDisplayingType() == DisplayingType.BUS_SELECTED && (crewType != null && !crewType.isBusType() && !crewType.isSpecialTransport())) {
                mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            }

            mainMenu.refreshCrewTypes();
        }

        if (MainScreenState.getInstance().isSpecialTransportSelected()) {
            pinView.showPinThen(false, null);
        }

        subscribeToBusModeChanges();
    }

    @Override
    protected void onStop() {
        // The map pauses and stops updates; the connection stream is disposed.
        if (mapView != null) {
            mapView.pause();
            mapView.stopLocationUpdates();
            mapView.stopCrewsUpdates();
        }

        if (connectionStateSubscription != null && !connectionStateSubscription.isDisposed()) {
            connectionStateSubscription.dispose();
            connectionStateSubscription = null;
        }
        super.onStop();
    }

    @Override
    public void onPinClick() {
        // With map address selection, a hidden pin shows main crews first.
        if (AppController.getInstance().isMapAddressSelectionEnabled()) {
            if (pinView != null && !pinView.isPinShown()) {
                onMarkersDisplayingTypeChanged(ContentState.MAIN_SCREEN_CREWS);
                pinView.showPinThen(true, this::updatePinVisibility);
            }
        } else {
            updatePinVisibility();
        }
    }

    /**
     * Drops the selected crew and opens payment options when a selection is required.
     */
    public void resetCrewSelection() {

        if (AppController.getInstance().getOrder() != null) {
            AppController.getInstance().getOrder().setSelectedCrew(null);
        }

        if (PaymentManager.getInstance().isPaymentSelectionRequired()) {
            if (mainMenu != null) {
                mainMenu.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    public boolean isPanelOpen() {
        return mainMenu != null && mainMenu.isPanelExpanded();
    }

    /**
     * Main screen: the delayed refresh is cancelled and a hidden pin shown then reset. Pre-screen:
     * the pin shows again after LONG_DELAY.
     */
    public void scheduleIdleUpdate() {
        if (isMainScreenShown()) {
            delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
            if (pinView != null && !pinView.isPinShown()) {
                pinView.showPinThen(true, this::resetPinAfterDone);
            }
        } else if (isPreScreenShown()) {
            // This Handler is not stored, so the delayed resumePinIfNeeded cannot be cancelled by
            // a later touch. The same holds for the untracked handlers in onMapTouchEvent,
            // onAddressSelectionStarted and onLocationUpdated.
            new Handler().postDelayed(this::resumePinIfNeeded, LONG_DELAY);
        }
    }

    /**
     * Crew streams restart, and the counter shows when the flag is set or the total is above 0.
     */
    @Override
    public void onStateChanged() {
        cancelPollSubscription();
        cancelSubscriptions();
        refreshOrderState();

        int totalCrewCount = crewCount + extraCount;

        if (MainScreenState.getInstance().isCrewCounterShown()) {
            counterContainer.setVisibility(View.VISIBLE);
        } else {
            counterContainer.setVisibility(totalCrewCount > 0 ? View.VISIBLE : View.GONE);
        }

        onCrewTypeChanged(CrewTypesProvider.getInstance().getSelectedCrewType());
        updateCrewTypesSwitch();
        updateBonusesBlock();
    }

    @Override
    public void onMapTouchEvent(MotionEvent event) {

        // Needs the touch layer, the map and the pin.
        if (mapTouchLayer == null || mapView == null || pinView == null) {
            return;
        }

        // A back swipe acts as back, and the layer may consume the event.
        if (mapTouchLayer.isBackSwipe(event)) {
            onBackPressed();
            return;
        }

        if (mapTouchLayer.handleTouch(event)) {
            return;
        }

        // A down that is not a pinch cancels pending refresh and reset posts, stops map animation,
        // clears the detected-location flag and marks geocoding.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !mapTouchLayer.isPinching()) {
            if (delayedRefreshHandler != null && delayedRefreshRunnable != null) {
                delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
            }
            if (pinResetHandler != null && pinResetRunnable != null) {
                pinResetHandler.removeCallbacks(pinResetRunnable);
            }

            if (mapView != null) {
                if (RoutesStore.getInstance().isStopSelected()) {
                    mapView.setTouchedByUser(true);
                }
                mapView.stopAnimation();
            }

            LocationProvider.getInstance().setMapIdle(false);
            boolean locationDetected = LocationProvider.getInstance().isLocationDetected();
            LocationProvider.getInstance().setLocationDetected(false);


            pinView.setGeocodeInProgress(true);
            cancelPendingNavigation();

            boolean hasMap = mapView != null;

            if (isMainScreenShown()) {
                // The main screen geocodes only when the location was detected before this touch.
                if (LocationProvider.getInstance().isLocationAvailable() && locationDetected) {
                    needsRefresh = true;

                    if (hasMap) {
                        mapView.setCanGeocodeFromMapPosition(true);
                    }
                    resetConfirmationFlag();
                } else {
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(false);
                    }
                }
            } else if (isPreScreenShown()) {
                if (hasMap) {
                    needsRefresh = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                resetConfirmationFlag();
            } else if (isPanelOpen()) {
                if (hasMap) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    pinView.startSearching();
                    refreshSelectionState();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && !mapTouchLayer.wasPinching()) {
            // An up ending a non-pinch gesture marks the map idle and schedules the pin reset
            // after LONG_DELAY for the current screen.
            LocationProvider.getInstance().setMapIdle(true);
            resetConfirmationFlag();

            // The pending pin reset is removed before pinResetHandler and pinResetRunnable are
            // replaced. Otherwise a runnable from an earlier gesture could still fire alongside
            // the new one.
            if (pinResetHandler != null && pinResetRunnable != null) {
                pinResetHandler.removeCallbacks(pinResetRunnable);
                pinResetHandler = null;
                pinResetRunnable = null;
            }

            if (isPanelOpen()) {
                pinResetHandler = new Handler();
                pinResetRunnable = this::resetPinAfterSearch;
                pinResetHandler.postDelayed(pinResetRunnable, LONG_DELAY);
            } else if (isPreScreenShown()) {
                if (mainMenu != null) {
                    // delayedRefreshRunnable is reposted only while isWaitingForEstimatedCost is set.
                    // refreshSelectionState is the only place here that sets that flag.
                    if (isWaitingForEstimatedCost) {
                        delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
                        delayedRefreshHandler.postDelayed(delayedRefreshRunnable, USER_INTERACTION_DELAY);
                    }
                }
                pinResetHandler = new Handler();
                pinResetRunnable = this::resetPinView;
                pinResetHandler.postDelayed(pinResetRunnable, LONG_DELAY);
            } else if (isMainScreenShown()) {
                if (mainMenu != null) {
                    if (isWaitingForEstimatedCost) {
                        delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
                        delayedRefreshHandler.postDelayed(delayedRefreshRunnable, USER_INTERACTION_DELAY);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel removes the pending reset. The main screen resumes the pin after LONG_DELAY;
            // the pre-screen resets it and geocodes the centre when needed.
            if (pinResetHandler != null && pinResetRunnable != null) {
                pinResetHandler.removeCallbacks(pinResetRunnable);
                pinResetHandler = null;
                pinResetRunnable = null;
            }
            if (isMainScreenShown()) {
                if (mainMenu != null) {
                    if (isWaitingForEstimatedCost) {
                        delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
                        delayedRefreshHandler.postDelayed(delayedRefreshRunnable, USER_INTERACTION_DELAY);
                    }
                }
                new Handler().postDelayed(this::resumePinAfterCancel, LONG_DELAY);
            } else if (isPreScreenShown()) {
                pinResetHandler = new Handler();
                pinResetRunnable = this::resetPinAfterCancel;
                pinResetHandler.postDelayed(pinResetRunnable, LONG_DELAY);

                if (AppController.getInstance().isMapAddressSelectionEnabled() || needsRefresh) {
                    needsRefresh = false;
                    geocodeMapCenter();
                }
            }
        }

        // Every event but ACTION_CANCEL also reaches the map.
        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            dispatchMapTouch(event);
        }
    }

    /**
     * Departure selection with pin point 0; the pin is lowered 500 ms later unless animating.
     */
    @Override
    public void onAddressSelectionStarted() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.refresh();

            AddressBeforeCreating departure = AppController.getInstance().getDepartureAddress();
            if (departure != null && departure.withCoordinates()) {
                mapView.focusOnAddress(AddressType.DEPARTURE);
            }
        }

        if (findLocationButton != null) {
            findLocationButton.setVisibility(View.GONE);
        }

        if (auctionView != null) {
            auctionView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        refreshMapView();
        new Handler().postDelayed(this::lowerPinIfIdle, USER_INTERACTION_DELAY);
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        // Needs road events enabled, a signed-in client and at least one event type; the press
        // position becomes the dialog's position.
        if (!RoadEventsManager.getInstance().isEnabled()
                || !PromotionManager.getInstance().isAuthorized()
                || RoadEventsManager.getInstance().getEventTypes() == null
                || RoadEventsManager.getInstance().getEventTypes().size() <= 0) {
            return;
        }

        MapGeoPosition position = mapView.toGeoPosition(event.getX(), event.getY());

        CrewTypesListener dialog = new CrewTypesListener();

        dialog.setListener(this);
        dialog.setPosition(position);
        dialog.showDialog(getSupportFragmentManager(), ROAD_EVENT_CREATION_TAG, this);
    }

    @Override
    protected void activateIfInactive() {
        if (!isActive()) {
            activate();
        }
    }

    @Override
    public void onCityChanged(CityInfo clickedCity) {
        // A clickable city needs a collapsed panel and an id.
        if (!isPanelOpen() && isCityAvailable(clickedCity)) {
            CityInfo matchingCity = findMatchingCity(clickedCity);

            CrewTypesProvider.getInstance().stopUpdates();

            // A city the service lists is applied, or the crew type reapplied when it is current;
            // a city known from an earlier click only updates the pin.
            CityInfo resolvedCity = resolveCity(matchingCity);

            if (resolvedCity != null) {
                CrewTypesProvider.getInstance().clear();

                if (isCurrentCity(resolvedCity.getName())) {
                    applyCurrentCrewType();
                } else {
                    applyCity(resolvedCity);
                }

                if (mainMenu != null) {
                    mainMenu.refresh();
                }

                if (!isPanelOpen()) {
                    if (!ServiceZoneChecker.getInstance().isInServiceZone(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
            } else if (isCityKnown(matchingCity)) {
                if (!isPanelOpen()) {
                    if (!ServiceZoneChecker.getInstance().isInServiceZone(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.refresh();
                        }
                    } else {
                        if (pinView != null) {
                            pinView.setPoint(0);
                            pinView.refresh();
                        }
                    }
                }
                if (mainMenu != null) {
                    mainMenu.refresh();
                }
            }
        } else {
            if (!isPanelOpen()) {
                if (!ServiceZoneChecker.getInstance().isInServiceZone(true)) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.refresh();
                    }
                } else {
                    if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.refresh();
                    }
                }
            }

            currentCity = clickedCity;
        }

        // A single hidden crew type resets the selection.
        ListCrewTypes crewListAfterToggle = CrewTypesProvider.getInstance().getListCrewTypes();
        if (crewListAfterToggle != null) {
            List<CrewType> crewList = crewListAfterToggle.getCrewTypes();
            if (crewList != null && crewList.size() == 1) {
                CrewType type = crewList.get(0);
                if (type != null
                        && type.isHidden()) {
                    CrewTypesProvider.getInstance().resetSelection();
                }
            }
        }

        // An earlier post is removed; crew types restart after PRE_SCREEN_DELAY.
        if (cityChangeHandler != null && cityChangeRunnable != null) {
            cityChangeHandler.removeCallbacks(cityChangeRunnable);
            cityChangeHandler = null;
            cityChangeRunnable = null;
        }

        cityChangeHandler = new Handler();
        cityChangeRunnable = this::onCityChangeSettled;
        cityChangeHandler.postDelayed(cityChangeRunnable, PRE_SCREEN_DELAY);
    }

    @Override
    public void onExitRequested() {
        exitWithResult();
    }

    @Override
    protected void deactivateIfActive() {
        if (isActive()) {
            deactivate();
        }
    }

    /**
     * Map cache cleanup, then tile cleanup, all on io; errors are logged.
     */
    protected void subscribeToTiles() {
        Completable tileFlow = MapCacheManager.getInstance().cleanUp()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.cleanUpTiles())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());

        Action onComplete = MainActivity::noOp;
        ErrorLogger onError = ErrorLogger.getInstance();

        Disposable d = tileFlow.subscribe(onComplete, onError::log);
        disposables.add(d);
    }

    /**
     * Bus types, or no type, skip the animation; the translation adds normal_margin.
     */
    @Override
    public void onAdditionalGroupChanged(TabsAndButtonView additionalGroup) {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType == null || crewType.isBusType()) {
            return;
        }

        int screenMargin = (int) getResources().getDimension(R.dimen.normal_margin);

        AnimationHelper.animateAdditionalGroup(additionalGroup, findLocationButton,
                MainScreenState.getInstance().isSpecialTransportSelected(),
                AnimationHelper.calculateTranslation(AnimationHelper.getViewHeight(additionalGroup.getAdditionalGroup()),
                        mainMenu.getCrewTypeViewHeight(), screenMargin));
    }

    /**
     * The pin searches when expenses exist. On the main screen or pre-screen, the first call hides
     * details and floating views, sets the waiting flag and cancels the delayed refresh.
     */
    public void refreshSelectionState() {
        List expensesList = ExpensesManager.getInstance().getExpenses();
        if (expensesList != null && !expensesList.isEmpty()) {
            pinView.startSearching();
        }

        if (isMainScreenShown() || isPreScreenShown()) {
            if (!isWaitingForEstimatedCost) {
                mainMenu.hideDetails();
                animateViewsVisibility(false);
            }
            isWaitingForEstimatedCost = true;
            delayedRefreshHandler.removeCallbacks(delayedRefreshRunnable);
        }

        if (!pinView.isPinShown()) {
            pinView.showPinThen(true, null);
        }
    }

    /**
     * Refreshes the map, then runs onMapStopped.
     */
    @Override
    public void onMapIdle() {
        if (mapView != null) {
            mapView.refresh();
        }
        onMapStopped();
    }

    /**
     * Order and route data clear; the first crew type becomes selected and special transport is
     * turned off.
     */
    @Override
    public void onCityCleared() {
        AppController.getInstance().clearOrder();
        RoutesStore.getInstance().setSelectedStop(null);
        RoutesStore.getInstance().setRouteVisible(false);
        RoutesStore.getInstance().clear();

        List<CrewType> crewTypeList = CrewTypesProvider.getInstance().getCrewTypes();
        if (crewTypeList != null && !crewTypeList.isEmpty()) {
            CrewType crewType = crewTypeList.get(0);

            if (crewType != null && mainMenu != null) {
                CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
                clearOrderDetails();
                MainScreenState.getInstance().setSpecialTransportSelected(false);
                mainMenu.setCrewType(crewType);
            }
        }

        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }

        updateBonusesBlock();
    }

    /**
     * Needs mainMenu.
     */
    public void showSpecialTransportOptions() {
        mainMenu.setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenu.refresh();
    }


    @Override
    public void onLocationUpdated() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.setRouteLoading(false);
        }

        if (pinView != null) {
            pinView.setHintEnabled(!PromotionManager.getInstance().isAuthorized());
            pinView.setGeocodeInProgress(false);
        }

        // On the pre-screen or with the panel open, an editable shown pin hides, showing the
        // pencil on the pre-screen; otherwise the pin refreshes 200 ms later.
        if (pinView != null && (isPreScreenShown() || isPanelOpen())) {
            if (pinView.isPinShown() && isPinEditable()) {
                pinView.setShowPencil(isPreScreenShown());
                pinView.hidePinThen(this::onPinAnimationFinished);
            } else {
                new Handler().postDelayed(this::refreshPinView, USER_INTERACTION_DELAY * 2 / 5);
            }
        }

        if (SavedAddressesProvider.getInstance().getEditedAddressType() == AddressType.DEPARTURE) {
            subscribeToTimeZone();
        }

        // Existing subscriptions are cancelled before refreshPromotionProfile, so only one profile
        // refresh runs after a location update.
        cancelSubscriptions();
        cancelPollSubscription();
        refreshPromotionProfile();

        updatePinVisibility();
        updateBottomPanelVisibility();

        // Current-position geocoding stops and the action button unlocks.
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        actionButton.setEnabled(true);

        if (findLocationButton.getVisibility() == View.VISIBLE) {
            animateViewsVisibility(true);
        }
    }

    @Override
    public void onDisplayingTypeChanged() {
        if (mainMenu == null || mapView == null) {
            return;
        }

        if (mainMenu.getPreviousDisplayingType() == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }

        if (mainMenu != null) {
            // Indeterminate cost needs estimation and at least one address or a departure.
            final int addressesCount = AppController.getInstance().getOrder().getAddressesCount();
            final boolean hasDeparture = AppController.getInstance().hasDepartureAddress();
            final boolean costEstimationEnabled = AppController.getInstance().isCostEstimationEnabled();

            mainMenu.setIndeterminateCostState(costEstimationEnabled && (addressesCount >= 1 || hasDeparture));
            mainMenu.updateCost();
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        // During map selection, departure states target the departure and any other state the
        // arrival.
        if (AppController.getInstance().isMapAddressSelectionEnabled()) {
            if ((mainMenu.getDisplayingType() == DisplayingType.SELECTING_DEPARTURE_ADDRESS)
                    || (mainMenu.getDisplayingType() == DisplayingType.NOTHING_SELECTED)
                    || (mainMenu.getDisplayingType() == DisplayingType.PRE_SCREEN)) {

                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
                    mapView.focusOnAddress(AddressType.DEPARTURE);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
                    mapView.focusOnAddress(AddressType.ARRIVAL);
                }
            }
        }

        if (mapView != null) {
            // Selected stops or routes show their markers; otherwise main crews.
            if (RoutesStore.getInstance().isStopSelected() || RoutesStore.getInstance().isRouteSelected()) {
                mapView.setMarkersDisplayingType(ContentState.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(ContentState.MAIN_SCREEN_CREWS);
            }
            mapView.loadCrews();
            mapView.refresh();
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }

        if (findLocationButton != null) {
            if (LocationProvider.getInstance().isLocationAvailable()) {
                if (!CrewTypesProvider.getInstance().isLoading()) {
                    AnimationUtils.animateVisibility(findLocationButton, true, null);
                }
            }
        }

        if (auctionView != null) {
            if (canShowPreorder()) {
                auctionView.setVisibility(View.VISIBLE);
            }
        }

        // In zone the pin takes point 0, highlighted while the counter shows; out of zone it takes
        // point 4.
        if (pinView != null) {
            if (ServiceZoneChecker.getInstance().isInServiceZone(true)) {
                pinView.setPoint(0);
                if (MainScreenState.getInstance().isCrewCounterShown()) {
                    pinView.highlight();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.refresh();
        }

        updatePinVisibility();

        if (TextUtils.isEmpty(counterText.getText())) {
            updateCounterVisibility();
        }

        updateBottomPanelVisibility();

        // Special transport stops crew streams; otherwise the order state refreshes and the crew
        // list restarts when counted.
        if (MainScreenState.getInstance().isSpecialTransportSelected()) {
            cancelSubscriptions();
            cancelPollSubscription();
        } else {
            refreshOrderState();
            if (shouldShowCrewCount()) {
                cancelPollSubscription();
                subscribeToCrewList();
            }
        }

        if (!AppController.getInstance().isMapAddressSelectionEnabled()) {
            if (pinView.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateVisibility(pinView, false, null);
            }
        } else if ((pinView.getVisibility() != View.VISIBLE) && !CrewTypesProvider.getInstance().isLoading()) {
            AnimationUtils.animateVisibility(pinView, true, null);
        }

        updateBonusesBlock();
    }

    @Override
    protected void onOrderChanged() {
        if (mainMenu != null) {
            mainMenu.onOrderChanged();
        }
    }

    public void redrawPanel() {
        if (mainMenu != null) {
            mainMenu.refresh();
        }
    }

    /**
     * Confirm stays locked until the checks finish; an error unlocks it and goes to handleError.
     */
    @Override
    public void onConfirmationRequested() {
        mainMenu.setConfirmEnabled(false);
        runOrderChecks(this::onConfirmationResult, error -> {
            mainMenu.setConfirmEnabled(true);
            handleError(error);
        });
    }

    public void resetConfirmationFlag() {
        confirmationShown = false;
    }

    /**
     * Menu shows the bus stops; the map shows stop and bus markers.
     */
    public void showBusStops() {
        if (mainMenu != null) {
            mainMenu.showBusStops();
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(ContentState.STOPS_BUSES_ADDRESSES);
            mapView.loadCrews();
            mapView.refresh();
        }
    }

    /** The menu's displaying type when the promotions last changed. */
    private DisplayingType previousState;

    private DisplayingType saveState() {
        return mainMenu != null ? mainMenu.getDisplayingType() : null;
    }

    /** Shows the wait overlay with the text, or hides it. */
    private void showProgress(boolean visible, String text) {
        if (!visible) {
            hideOrderViews();
            return;
        }
        // An empty text hides the title; the message line hides either way.
        overlayTitle.setText(text);
        shadowView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        overlayTitle.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        overlayMessage.setVisibility(View.GONE);
    }

    /**
     * The screen value is logged as text.
     */
    private void onCrewTypeSwitched(MenuActivity.Screen screen) {
        Bundle params = new Bundle();
        params.putString("screen", String.valueOf(screen));
        AnalyticsManager.getInstance().logEvent("crew_type_switched", params);
    }

    /** The installed version is no longer supported: the store listing is the way on. */
    private void showAppUpdateDialog() {
        new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title)
                .setPositiveButton(R.string.app_ok, this::openStoreListing).setCancelable(false)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /** The taxi company does not work now. */
    private void showCompanyStatus(Context context) {
        new DialogBuilder.Builder(context).setTitle(R.string.work_in_progress_title)
                .setMessage(R.string.work_in_progress_msg).setPositiveButton(R.string.app_ok, null)
                .show(DialogBuilder.Builder.defaultStyle());
    }

    /**
     * Snackbar only while active.
     */
    private void showOrderRejectedMessage() {
        if (isActive()) {
            showSnackbar(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    private void onMapControlsShown() {
        setMapPadding(getMapControlsOffset());
    }

    private void setMapPadding(int padding) {
        if (mapView != null) {
            mapView.setBottomPadding(padding);
        }
    }

    /** The service refused the order: its message, with a retry when the order allows one. */
    private void showOrderError(String message, boolean retryAllowed, boolean cancelable, BaseActivity.Callback retry) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this)
                .setTitle(R.string.available_crews_status_create_order_error_title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(R.string.app_error_dialog_btn, null);
        // The retry button is added only when allowed; the dismiss button is always present.
        if (retryAllowed) {
            builder.setPositiveButton(R.string.mail_error_dialog_retry, retry::call);
        }
        builder.show(DialogBuilder.Builder.defaultStyle());
    }

    /** The retry of the order error dialog makes the order again. */
    private BaseActivity.Callback getErrorDialogCallback() {
        return this::recreateOrder;
    }

    /**
     * 0 without the layout, and also before the layout has been measured.
     */
    private int getMapControlsOffset() {
        return mapControlsLayout != null ? mapControlsLayout.getHeight() : 0;
    }

    /** The crews button works while crews are counted and some are around the departure. */
    private boolean canShowAvailableCrews() {
        List crews = CrewsProvider.getInstance().getCrews();
        return shouldShowCrewCount() && crews != null && !crews.isEmpty();
    }

    /**
     * Not stored, so nothing can cancel it.
     */
    private void showCityWithDelay(long delay) {
        new Handler().postDelayed(() -> moveToCityCenter(true), delay);
    }

    /**
     * A null count becomes 0, then the counter updates.
     */
    public static void handleTransportCount(MainActivity activity, Integer count) {
        activity.extraCount = count != null ? count : 0;
        activity.updateCrewCount();
    }

    /** The special transport crews of the loaded bundle are the crews the screen counts. */
    private void showLoadedItems(List list) {
        setItemsCount(list);
        updateCrewCount();
        refreshMapView();
    }

    /**
     * Same as disposePending.
     */
    private void unsubscribeRoutes() {
        disposePending();
    }

    private void clearRouteMarkers() {
        if (mapView != null) {
            mapView.clearRoute();
        }
    }

    private void clearRouteTransport() {
        RoutesStore.getInstance().setSelectedRoute(null);
        RoutesStore.getInstance().setSelectedStop(null);
    }

    private void updateRouteTransportMenu() {
        if (mainMenu != null) {
            mainMenu.setRouteLoading(false);
            mainMenu.refresh();
        }
    }

    /** The order just created stays for the crew selection; only the building of the next one starts over. */
    private void resetOrderState() {
        AppController.getInstance().resetState();
        confirmationShown = false;
    }

    private void onLoadingError(Throwable error) {
        hideOrderViews();
        logThrowable(error);
    }

    /**
     * The error flag clears and the order is sent again.
     */
    private void onTransportErrorPositive() {
        transportErrorShown = false;
        recreateOrder();
    }

    /**
     * The flag clears and the menu unlocks.
     */
    private void onTransportErrorNegative() {
        transportErrorShown = false;
        mainMenu.setInteractionEnabled(true);
    }

    private void onTransportErrorDismissed() {
        transportErrorShown = false;
    }

    /**
     * The settings are ignored; the menu refreshes.
     */
    private void onSettingsLoaded(Map map) {
        if (mainMenu != null) {
            mainMenu.refresh();
        }
    }

    /**
     * null counts as false.
     */
    private boolean isFlagSet(Boolean flag) {
        return flag != null && flag;
    }

    /**
     * Runs on subscription; the map is stored as a JSON object and passed on unchanged.
     */
    private static SingleSource saveSettings(SettingsProvider provider, Map map) {
        return Single.just(map).map(settings -> {
            provider.save(new Gson().toJsonTree(settings).getAsJsonObject());
            return settings;
        });
    }

    private void initRouteTransportViews() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(RoutesStore.getInstance().isRouteTransportEnabled());
        }
    }

    /**
     * OK accepts the suggestion, the second button orders again, and dismissal runs onDismiss.
     */
    private void showRouteSuggests(OrderForCreatingResponse.Data orderInfo, Runnable onAccept,
                                   Runnable onDecline, Runnable onDismiss) {
        new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(orderInfo.message)
                .setPositiveButton(R.string.app_ok, onAccept)
                .setNegativeButton(R.string.route_suggest_order_again, onDecline)
                .setOnDismiss(onDismiss).show(DialogBuilder.Builder.defaultStyle());
    }

    /** The departure is kept until the screen comes back. */
    private void saveAddress(String addressJson) {
        AddressCache.getInstance().put(addressJson);
    }

    /**
     * A cached departure becomes the route's only address, but only when no departure is set.
     */
    private void restoreOrderState() {
        String addressJson = AddressCache.getInstance().get();
        if (addressJson != null && AppController.getInstance().getDepartureAddress() == null) {
            List<AddressBeforeCreating> addresses = new ArrayList<>();
            addresses.add(new Gson().fromJson(addressJson, AddressBeforeCreating.class));
            AppController.getInstance().getRoute().setAddresses(addresses);
        }
    }

    private void showToastDefault() {
        showToast(R.string.app_ok);
    }

    private void showOrderDetails(AddressType type) {
        if (mapView != null) {
            mapView.focusOnAddress(type);
        }
        if (mainMenu != null) {
            mainMenu.updateAddresses();
        }
    }

    private void resetRouteTransport() {
        RoutesStore.getInstance().reset();
        clearRouteMarkers();
    }

    /** The back button of an address selection leaves the selection. */
    private void finishFlow() {
        // The menu handles back first; otherwise the selection clears.
        if (mainMenu == null || !mainMenu.handleBack()) {
            clearAddressSelection();
        }
    }

    /**
     * The map stops selecting by moving.
     */
    private void clearAddressSelectionMode() {
        AppController.getInstance().getAddressState().setAddressChanged(false);
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(null);
        }
    }

    private void clearCachedCrews() {
        CrewsProvider.getInstance().clear();
    }

    private void showOrderPanel() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.AUCTION);
            mainMenu.refresh();
        }
    }

    private void handlePinPressed() {
        if (pinView != null && !pinView.isAnimating()) {
            pinView.bounce();
        }
    }

    /**
     * Blocked while the pin animates.
     */
    private boolean isNavigationBlocked() {
        return pinView != null && pinView.isAnimating();
    }

    private void showBottomPanel(boolean visible) {
        findLocationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshPinState() {
        onPinDropped();
        updatePinVisibility();
    }

    /**
     * Pin goes idle, then the map address becomes the departure.
     */
    private void applyPinAddress() {
        onPinDropped();
        applyDepartureFromMap();
    }

    /**
     * The flag is ignored; clients reload.
     */
    private MaybeSource loadListAfterRefresh(Boolean changed) {
        return ClientManager.getInstance().loadClients().toMaybe();
    }

    private void onFundsFilled() {
        if (mainMenu != null) {
            mainMenu.reloadBonuses();
            mainMenu.updatePayment();
        }
    }

    /**
     * Visible with a cancel button or a non-empty auction time.
     */
    private void showAuctionState(boolean cancelButtonShowing, String totalAuctionTime) {
        if (auctionView != null) {
            auctionView.setVisibility(cancelButtonShowing || !TextUtils.isEmpty(totalAuctionTime)
                    ? View.VISIBLE : View.GONE);
        }
    }

    private void prepareRouteTransport() {
        RoutesStore.getInstance().clear();
        subscribeToRouteTransport();
    }

    private void openRouteTransport() {
        if (mainMenu != null) {
            mainMenu.setRouteLoading(true);
            mainMenu.showBusStops();
        }
    }

    private void hideCrewInfo() {
        if (crewDialog != null && crewDialog.isDialogShowing()) {
            crewDialog.dismiss();
        }
    }

    /** The map's address becomes the departure. */
    private void applyDepartureFromMap() {
        AddressBeforeCreating address = AppController.getInstance().getAddressBeforeCreating();
        if (address != null) {
            // The first address is replaced, or added when the list is empty; a copy is changed,
            // then set on the route.
            List<AddressBeforeCreating> addresses = new ArrayList<>(AppController.getInstance().getAddresses());
            if (addresses.isEmpty()) {
                addresses.add(address);
            } else {
                addresses.set(0, address);
            }
            AppController.getInstance().getRoute().setAddresses(addresses);
        }
    }

    /** The map's address becomes the selected stop. */
    private void applyStopFromMap() {
        AddressBeforeCreating address = AppController.getInstance().getAddressBeforeCreating();
        // The stop index shifts by 1 past the departure, so stop 0 replaces list position 1; an
        // out-of-range index changes nothing.
        int index = AppController.getInstance().getSelectedStopIndex() + 1;
        List<AddressBeforeCreating> addresses = new ArrayList<>(AppController.getInstance().getAddresses());
        if (address != null && index > 0 && index < addresses.size()) {
            addresses.set(index, address);
            AppController.getInstance().getRoute().setAddresses(addresses);
        }
    }

    /** The map's address becomes the last destination. */
    private void applyArrivalFromMap() {
        AddressBeforeCreating address = AppController.getInstance().getAddressBeforeCreating();
        if (address != null) {
            AppController.getInstance().getRoute().setDestinationAddress(address);
        }
    }

    private void onFamilyChanged() {
        if (mainMenu != null) {
            mainMenu.updatePayment();
        }
    }

    /**
     * The result data is ignored.
     */
    private void onSearchResult(Intent data) {
        if (mainMenu != null) {
            mainMenu.updateAddresses();
        }
        refreshMapView();
    }

    /**
     * The launch overlay is the wait overlay without text.
     */
    private void showLaunchScreen() {
        showProgress(true, null);
    }

    private void onLaunchDelayElapsed() {
        showProgress(false, null);
    }

    /** The city's crew types are loaded now and then; the menu and the transport switch show each load. */
    private void startCrewsUpdates() {
        // The subscription lives until onDestroy and needs mainMenu.
        disposables.add(CrewTypesProvider.getInstance().observeCrewTypes().observeOn(AndroidSchedulers.mainThread()).subscribe(types -> {
            mainMenu.setCrewTypes(types);
            updateCrewTypesSwitch();
        }, ErrorLogger.getInstance()::log));
        CrewTypesProvider.getInstance().startUpdates(CityManager.getInstance().getCurrentCity());
    }

    /**
     * Following only on the main screen.
     */
    private void updateMapState() {
        if (mapView != null) {
            mapView.setFollowingEnabled(isMainScreenShown());
        }
    }

    private void checkOrders() {
        startOrderChecks();
    }

    /** A signed-in client gets the menu of a signed-in client; where sign-in is required, a signed-out one signs in. */
    private void checkSuccessfulLogin() {
        if (checkAuthorization(true)) {
            updateMenuItems();
        }
    }

    private void resetPinAfterDone() {
        resetPinView();
    }

    /**
     * A hidden pin shows again.
     */
    private void resumePinIfNeeded() {
        if (pinView != null && !pinView.isPinShown()) {
            pinView.showPinThen(true, null);
        }
    }

    private void resetPinAfterSearch() {
        resetPinView();
    }

    private void resumePinAfterCancel() {
        resumePinIfNeeded();
    }

    private void resetPinAfterCancel() {
        resetPinView();
    }

    private void geocodeMapCenter() {
        if (mapView != null) {
            mapView.setCanGeocodeFromMapPosition(true);
            mapView.refresh();
        }
    }

    /**
     * Needs a non-empty id.
     */
    private boolean isCityAvailable(CityInfo city) {
        return city != null && !TextUtils.isEmpty(city.getId());
    }

    /** The city as the service lists it, or null when it lists none such. */
    private CityInfo resolveCity(CityInfo city) {
        for (CityInfo candidate : CityManager.getInstance().getCities(false)) {
            if (candidate != null && candidate.equals(city)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Names are compared null-safely with TextUtils.equals.
     */
    private boolean isCurrentCity(String name) {
        CityInfo current = CityManager.getInstance().getCurrentCity();
        return current != null && TextUtils.equals(current.getName(), name);
    }

    private boolean isCityKnown(CityInfo city) {
        return city != null && city.equals(currentCity);
    }

    /**
     * Clears the post fields and restarts crew type updates for the current city.
     */
    private void onCityChangeSettled() {
        cityChangeHandler = null;
        cityChangeRunnable = null;
        CrewTypesProvider.getInstance().startUpdates(CityManager.getInstance().getCurrentCity());
        if (mainMenu != null) {
            mainMenu.refreshCrewTypes();
        }
    }

    private boolean isPinEditable() {
        return !AppController.getInstance().isOrderLocked();
    }

    private void onPinAnimationFinished() {
        updatePinVisibility();
    }
}
