package ru.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import analytics.Analytics;

import busmode.BusModeManager;

import cards.CardSource;

import city.CityManager;

import client.ClientManager;

import company.CompanySettings;

import core.AppController;

import dialogs.CrewTypesListener;
import dialogs.FundsCallbackHost;
import dialogs.OrderActionsDialog;
import dialogs.OrdersListener;
import dialogs.RouteListener;

import errors.ErrorReporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import menu.DisplayingType;
import menu.MenuState;

import app.payment.PaymentManager;

import promotion.PromotionManager;

import routes.RoutesStore;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthApiErrors;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAlertInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderApiErrors;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainView;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import screens.Screens;

import search.PreliminarySearch;

import services.ServiceManager;

import session.SessionManager;

import shortcuts.ShortcutBuilder;
import shortcuts.ShortcutHelper;

import text.TextListener;

/**
 * Main screen activity. It serves as the listener for the menu, the map, its touch layer, crew
 * types, text input, orders, routes and the crew type switch. Its static handle/apply/load methods
 * only forward to instance or static helpers so that stream callbacks can reach private members.
 */
public class MainActivity extends OrderChecksActivity implements MainView.Listener, MapView.Listener, MapViewTouchableLayer.Listener, CrewTypesListener.Listener, TextListener, OrdersListener.Listener, RouteListener.Listener, CrewTypesSwitch.Listener {

    /**
     * Every subscription created below is passed to disposables through c(...), including those
     * also kept in their own fields.
     */
    private final j8.a_2 disposables = new j8.a_2();

    MainView mainMenu;
    private MapView mapView;
    private boolean confirmationShown;

    private View counterContainer;
    private TextView counterText;
    private int crewCount;
    private int extraCount;
    private PinView pinView;
    private boolean firstLocationPending = true;
    private boolean locationPending;
    private OrdersListener progressDialog;
    private j8.b_2 dataSubscription;
    private j8.b_2 orderSubscription2;

    private j8.b_2 addressSubscription;
    private j8.b_2 orderSubscription;
    private j8.b_2 preliminarySubscription;
    private j8.b_2 loadSubscription;
    private Handler handler3;
    private Runnable delayedRunnable3;

    public static void handleCodeActivated(MainActivity activity, PromotionManager manager, String code, CodeResponse response) {
        activity.onCodeActivated(manager, code, response);
    }

    public static void handleCodeError(MainActivity activity, Throwable error) {
        activity.onCodeError(error);
    }

    /**
     * The result code 1 is set before finish so that the caller receives it.
     */
    private void exitWithResult() {
        prepareForExit();
        setResult(1);
        finish();
    }

    /**
     * The creating state is reset before any dialog, whatever the error type.
     */
    private void handleError(Throwable throwable) {
        AppController.getInstance().resetCreatingState();
        if (throwable instanceof OrderApiErrors.OrderException) {
            showErrorDialog(new OrderErrorAction(this));
        } else if (throwable instanceof AuthApiErrors.AuthException) {
            showAuthError();
        } else {
            showUnknownError();
        }
    }

    private void releaseMainMenu() {
        if (mainMenu != null) {
            hideKeyboard(mainMenu);
        }
    }

    /**
     * The values argument is not read. The total is crewCount + extraCount. For example, 2 + 1
     * shows 3, and 0 + 0 hides the counter unless alwaysShowCounter is set.
     */
    private void updateCounter(Map values) {
        int total = crewCount + extraCount;
        boolean visible = CompanySettings.getInstance().alwaysShowCounter() || total > 0;
        counterContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        showCounter(total, counterText);
    }

    /**
     * Null or empty kinds are ignored. Only the exact, case-sensitive values "referral" and
     * "promo" are tracked, and anything else is dropped.
     */
    private void handleSourceKind(String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        if (kind.equals("referral")) {
            Analytics.getInstance().trackReferralCode();
        } else if (kind.equals("promo")) {
            Analytics.getInstance().trackPromoCode();
        }
    }

    /**
     * Posting to the main looper runs showGuidesIfAllowed on the UI thread about one second later,
     * whatever thread calls this.
     */
    private void scheduleDelayedCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(this::showGuidesIfAllowed, 1000L);
    }

    public static void handleAutoOrderVisibility(MainActivity activity, boolean visible) {
        activity.setAutoOrderVisible(visible);
    }

    public static g8.v_2 handleCreatedOrder(MainActivity activity, PaymentManager manager, OrderForCreatingResponse response) {
        return activity.processCreatedOrder(manager, response);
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
            // This pass over CityManager's cities is reached only when the VTM list is non-empty
            // and had no match. With a null or empty VTM list, the given city is returned
            // unchanged.
            for (CityInfo candidate : (List<CityInfo>) CityManager.getInstance().getCities(false)) {
                if (candidate != null && candidate.equals(city)) {
                    return candidate;
                }
            }
        }
        return city;
    }

    /**
     * The argument is ignored. When auth is required, AuthActivity opens if the user is not
     * authorized or needs reauthorization, and true is returned only if neither holds. Otherwise
     * the reauthorization flag is not consulted and no screen is opened.
     */
    private boolean checkAuthorization(Boolean ignored) {
        boolean authorized = PromotionManager.getInstance().isAuthorized();
        if (isAuthRequired()) {
            boolean needsReauthorization = PromotionManager.getInstance().needsReauthorization();
            if (!authorized || needsReauthorization) {
                AuthActivity.start(this, true);
            }
            return authorized && !needsReauthorization;
        }
        return authorized;
    }

    private void handleGeoPosition(MapGeoPosition pos) {
        geocodeCurrentPosition(pos);
    }

    private static boolean shouldRetryOnError(MainActivity activity, Throwable throwable) {
        return activity.isRetryableError(throwable);
    }

    private void logCreateOrderClick() {
        Analytics.getInstance().logEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Each guard returns silently. The check on orderSubscription2 keeps a second profile refresh
     * from being subscribed while one is held.
     */
    private void startOrderSubscription() {
        if (!PromotionManager.getInstance().isAuthorized()) {
            return;
        }
        if (!ServiceManager.getInstance().isAvailable() && !BusModeManager.getInstance().isBusMode()) {
            return;
        }
        if (CompanySettings.getInstance().isSpecialMode()) {
            return;
        }
        if (orderSubscription2 != null) {
            return;
        }
        orderSubscription2 = PromotionManager.getInstance().refreshProfile().N().D(f9.a_2.b()).u(i8.a_2.a())
                .B(this::retryOrderSubscription, error -> onProfileRefreshError((Throwable) error));
        disposables.c(orderSubscription2);
    }

    public static void handleOrdersMap(MainActivity activity, Map map) {
        activity.processOrdersMap(map);
    }

    private AnimationListenerUtils.Callback wrapMapRefresh(AnimationListenerUtils.Callback action) {
        return () -> runWithBottomPadding(action);
    }

    /**
     * The argument is ignored, as in awaitServerTime.
     */
    private static g8.n_2 waitForServerTime(Boolean ignored) {
        return AppController.getInstance().observeReadiness()
                .K(Boolean.TRUE)
                .E();
    }

    private void showPaymentOptions() {
        if (mainMenu != null) {
            mainMenu.showState(MenuState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * The decision on each error comes from shouldRetryAddressSearch, and 3000 ms is passed with
     * the source.
     */
    private kb.a_2 checkOrderWithTimeout(g8.f_2 source) {
        return source.C(error -> shouldRetryAddressSearch(this, (Throwable) error))
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    private void logPreScreenOpen() {
        if (AppController.getInstance().isPreScreenShown()) {
            Analytics.getInstance().logEvent("on_pre_screen_open", new Bundle());
        }
    }

    private void loadInitialData() {
        AppController controller = AppController.getInstance();

        if (!PromotionManager.getInstance().isAuthorized()) {
            return;
        }

        if (!controller.isOrdersPollingEnabled()) {
            return;
        }

        // The order of steps matters. handleOrdersList sees each raw list before mapOrdersToStates
        // turns it into a map. handleOrdersMap then sees that map before handleOrdersStates gets
        // it. The result is kept in dataSubscription and in disposables.
        j8.b_2 subscription = dataSubscription = controller
                .observeOrders()
                .q0(f9.a_2.b())
                .i0(source -> applyOrdersRetry(this, (g8.f_2) source))
                .w(list -> handleOrdersList(this, (List) list))
                .q0(f9.a_2.b())
                .i0(source -> applyOrdersRepeat(this, (g8.f_2) source))
                .L(list -> mapOrdersToStates(this, (List) list))
                .w(map -> handleOrdersMap(this, (Map) map))
                .X(i8.a_2.a())
                .m0(map -> handleOrdersStates(this, (Map) map), error -> handleOrdersError(this, (Throwable) error));

        disposables.c(subscription);
    }

    public static kb.a_2 applyOrdersRetry(MainActivity activity, g8.f_2 source) {
        return activity.retryOrdersLoading(source);
    }

    public static void handlePermissionResult(MainActivity activity, u7.a_2 permission) {
        activity.onPermissionResult(permission);
    }

    /**
     * Bus mode takes priority over special mode, and AUTO is the fallback.
     */
    private CrewTypesSwitch.CrewType getCrewType() {
        if (BusModeManager.getInstance().isBusMode()) {
            return CrewTypesSwitch.CrewType.BUS;
        }

        if (CompanySettings.getInstance().isSpecialMode()) {
            return CrewTypesSwitch.CrewType.SPECIAL;
        }

        return CrewTypesSwitch.CrewType.AUTO;
    }

    /**
     * shortcuts may already hold entries, and they count toward the cap of five. With two entries
     * already present, at most three addresses are added. A null or empty address list removes
     * every dynamic shortcut and leaves shortcuts untouched.
     */
    private void updateShortcuts(final List<ShortcutInfo> shortcuts, ShortcutManager shortcutManager, List<HistoryAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        CityInfo city = CityManager.getInstance().getCurrentCity();
        List<HistoryAddress> list = SavedAddressesProvider.getInstance().filterByCity(addresses, city);
        // Sorting happens before the cap, so the first five titled addresses in AddressComparator
        // order are kept. Addresses with an empty or null name are skipped and do not count.
        Collections.sort(list, new HistoryAddress.AddressComparator());
        for (HistoryAddress address : list) {
            String title = address.getName();
            if (title == null || title.isEmpty()) {
                continue;
            }
            if (shortcuts.size() >= 5) {
                break;
            }
            ShortcutHelper.init();
            ShortcutInfo shortcut = ShortcutBuilder.create(this, "" + address.getId()).setShortLabel(title).setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark)).setIntent(createShortcutIntent(address.getId().intValue())).build();
            shortcuts.add(shortcut);
        }
        // After this call, the dynamic shortcuts are exactly the given list, not a merge with
        // earlier ones.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    private void resetPinView() {
        pinView.hideProgress();
        pinView.resetAppearance();
    }

    private void refreshMapState(List routes) {
        PreliminarySearch.getInstance().setNeedsUpdate(true);
        if (mapView != null) {
            mapView.updateRoute();
        }
    }

    private void openOrderScreen() {
        Analytics.getInstance().logScreen(this, Screens.ORDER, getClass(), new Bundle());
    }

    private void subscribeToAddresses() {
        if (!PromotionManager.getInstance().isAuthorized()) {
            return;
        }

        PreliminarySearch search = PreliminarySearch.getInstance();
        if (!search.isEnabled()) {
            return;
        }

        // The address search stream is built only once while addressSubscription is held. Its
        // errors go to ErrorReporter.
        if (addressSubscription == null) {
            g8.f_2 results = search.observeQueries().o().y(source -> applyOrderTimeout(this, (g8.f_2) source)).D(f9.a_2.b()).f(search.getQueryTransformer()).q0(f9.a_2.b()).X(i8.a_2.a());
            ErrorReporter reporter = ErrorReporter.getInstance();
            j8.b_2 subscription = addressSubscription = results.m0(searchResults -> handleAddressSearchResults(this, (List) searchResults),
                    error -> reporter.report((Throwable) error));
            disposables.c(subscription);
        }
    }

    /**
     * Both branches clear the stored funds request first, so it is consumed whichever option the
     * user picks.
     */
    private FundsCallbackHost.Callback setupFundsFillingListener() {
        return new FundsCallbackHost.Callback() {
            @Override
            public void onTopUp() {
                AppController.getInstance().setFundsRequest(null);
                FundsFillingActivity.start(MainActivity.this, null);
            }

            @Override
            public void onCancel() {
                AppController.getInstance().setFundsRequest(null);
            }
        };
    }

    private void openCrewSelection() {
        cancelCrewsUpdate();
        scheduleCrewsRefresh();
    }

    /**
     * The pin hint is shown only to unauthorized users. While the pin animates, the reset waits
     * until the animation ends.
     */
    private void updatePinView() {
        pinView.setHintEnabled(!PromotionManager.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        if (pinView != null && pinView.isAnimating()) {
            pinView.doAfterAnimation(this::resetPinView);
        }
    }

    /**
     * These keys must match those read in applyCustomization.
     */
    private static HashMap packCustomizationData(Customization customization, TaxiCompanyTimestamped company, Boolean serverTimeCheckSucceed) {
        HashMap data = new HashMap<>();
        data.put("customization", customization);
        data.put("taxiCompanyTimestamped", company);
        data.put("serverTimeCheckSucceed", serverTimeCheckSucceed);
        return data;
    }

    private void logMainScreenMode() {
        Bundle params = new Bundle();
        params.putString("mode", AppController.getInstance().isFastMode() ? "fast" : "full");
        Analytics.getInstance().logEvent("main_screen_mode", params);
    }

    public static void handlePreliminaryInfoUpdated(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoUpdated(info);
    }

    public static kb.a_2 applyPreliminaryRetry(MainActivity activity, g8.f_2 source) {
        return activity.retryPreliminaryInfo(source);
    }

    public static void handleCityChanged(MainActivity activity, VtmInfo info) {
        activity.onCityChanged(info);
    }

    /**
     * onOpenOrder opens only an existing order that is not completed. onReset clears the order and
     * the in-progress flag before resetting the screen.
     */
    private OrderActionsDialog.Callback createOrderActionsCallback() {
        return new OrderActionsDialog.Callback() {
            @Override
            public void onOpenOrder() {
                OrderAlertInfo order = AppController.getInstance().getCurrentOrder();
                if (order != null && !order.isCompleted()) {
                    MainActivity.this.openOrder(order);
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

    private void hidePinViewIfNeeded() {
        if (pinView != null && !pinView.isAnimating()) {
            pinView.setLifted(false);
        }
    }

    /**
     * On reconnect with a current order, the menu is unblocked and a non-empty selection is
     * restored. Without an order, the new-order flags are set before the form is reset and shown.
     * On disconnect, any progress dialog is dismissed and the menu is blocked.
     */
    private void onConnectionChanged(boolean connected) {
        if (connected) {
            hideNoConnectionView();
            if (hasCurrentOrder()) {
                updateMainState();
                if (mainMenu != null) {
                    mainMenu.setBlocked(false);
                    if (mainMenu.getDisplayingType() != DisplayingType.NOTHING_SELECTED) {
                        restoreSelection();
                    }
                }
            } else {
                AppController.getInstance().setNewOrderMode(true);
                AppController.getInstance().setEditingOrder(false);
                resetOrderForm();
                showNewOrderScreen();
            }
            if (mapView != null) {
                mapView.setControlsEnabled(true);
            }
        } else {
            DialogFragment dialog = progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            mainMenu.setBlocked(true);
        }
    }

    /**
     * The keys and casts mirror packCustomizationData. A missing key yields null for that
     * argument.
     */
    private void applyCustomization(HashMap<String, Object> data) {
        onCustomizationLoaded(
                (Customization) data.get("customization"),
                (TaxiCompanyTimestamped) data.get("taxiCompanyTimestamped"),
                (Boolean) data.get("serverTimeCheckSucceed")
        );
    }

    private void loadCityInfo() {
        PaymentManager manager = PaymentManager.getInstance();

        g8.b_2 loading = ClientManager
                .getInstance()
                .loadCards()
                .m(cards -> reloadPaymentMethods(manager, (List) cards))
                .D(f9.a_2.b())
                .u(i8.a_2.a());
        ErrorReporter reporter = ErrorReporter.getInstance();
        j8.b_2 subscription = loading.B(this::resetState, error -> reporter.report((Throwable) error));

        disposables.c(subscription);
    }

    /**
     * The new Handler uses the calling thread's looper. The handler and runnable are stored in
     * fields, replacing earlier ones. loadPreliminaryInfo runs about 500 ms later.
     */
    private void scheduleDelayedUpdate() {
        handler3 = new Handler();
        Runnable runnable = delayedRunnable3 = () -> loadPreliminaryInfo();
        handler3.postDelayed(runnable, 500L);
    }

    public static g8.n_2 loadCrewStops(RoutesStore routesStore, List crewTypes) {
        return fetchCrewStops(routesStore, crewTypes);
    }

    public static g8.n_2 loadDepartureStops(RoutesStore routesStore, Integer stopType) {
        return fetchDepartureStops(routesStore, stopType);
    }

    private int calculateBottomPadding() {
        return AnimationHelper.sum(AnimationHelper.getHeight(mainMenu
                .getTabsAndButtonView()
                .getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0);
    }

    private static g8.p_2 searchOrderInfo(CardSource fetchSource, String checkParams, Long timeoutMs) {
        return fetchSource.fetch(checkParams).F();
    }

    private static g8.d_2 fetchOrderDataList(PaymentManager paymentManager, List creditCards) {
        return paymentManager.loadPaymentMethods(true).Q();
    }

    private static void logError(Throwable throwable) {
        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup. Detaching first lets
     * mapView be attached elsewhere.
     */
    private void detachMapView() {
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    /**
     * Nulling the field lets a later poll start a new subscription. Calling this when nothing is
     * active does nothing.
     */
    private void cancelPollSubscription() {
        j8.b_2 s = orderSubscription;
        if (s != null) {
            s.f();
            orderSubscription = null;
        }
    }

    public static kb.a_2 applyOrderTimeout(MainActivity activity, g8.f_2 source) {
        return activity.checkOrderWithTimeout(source);
    }

    public static void dispatchCostError(MainActivity activity, Throwable error) {
        activity.handleCostError(error);
    }

    private LocationActivity.LocationListener createLocationListener() {
        return this::onLocationReceived;
    }

    /**
     * The old promo code is reset before the activated one is stored. Promotions are then
     * refreshed, and analytics are tracked last by the response kind.
     */
    private void onCodeActivated(PromotionManager manager, String code, CodeResponse response) {
        manager.resetPromoCode();
        manager.setActivatedCode(code);
        refreshPromotions();
        handleSourceKind(response.getKind());
    }

    private void resetState() {
        refreshPaymentState();
        clearPendingReferral();
    }

    /**
     * A padding of zero or less is ignored. The margin adds small_margin, converted to pixels and
     * truncated to int. For example, a padding of 200 with an 8 px margin gives 208.
     */
    private void updateBottomPadding(Integer padding) {
        if (mapView != null && padding > 0) {
            mapView.setBottomPadding(padding);

            int shortMargin = (int) getResources().getDimension(R.dimen.small_margin);
            setBottomMargin(padding + shortMargin);
        }
    }

    /**
     * Nothing happens while the session is restricted or location permission is missing.
     * updateDepartureFromLocation(null) runs in both remaining branches. Fresh location updates
     * are requested only when no location is known yet.
     */
    private void requestLocation() {
        if (SessionManager.getInstance().isRestricted()) {
            return;
        }

        if (!hasLocationPermissions()) {
            return;
        }

        boolean hasFallback = isLocationKnown();
        updateDepartureFromLocation(null);
        if (hasFallback) {
            if (mainMenu != null) {
                mainMenu.setWaitingForLocation(false);
            }
        } else {
            requestLocationUpdate(createGeoListener(), true);
        }
    }

    public static g8.n_2 loadStops(MainActivity activity, List crewTypes) {
        return activity.createStopsSingle(crewTypes);
    }

    private LocationActivity.LocationListener createGeoListener() {
        return this::onGeoLocationReceived;
    }

    /**
     * The callback runs first. The map padding then follows the menu's current child views height.
     */
    private void runWithBottomPadding(AnimationListenerUtils.Callback action) {
        if (action != null) {
            action.onAnimationEnd();
        }
        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }
    }

    /**
     * Location results are handled on every SDK level. Storage results are handled only below API
     * 33.
     */
    private void onPermissionResult(u7.a_2 pr) {
        boolean locationPermission = pr.a.equals("android.permission.ACCESS_FINE_LOCATION") || pr.a.equals("android.permission.ACCESS_COARSE_LOCATION");
        if (locationPermission) {
            onLocationPermissionResult(pr);
            // locationPending is set before requestLocation. A second location result, such as
            // fine and coarse arriving separately, therefore does not request the location again.
            if (pr.b && locationPending == false && SessionManager.getInstance().isRestricted() == false) {
                locationPending = true;
                requestLocation();
            }
        } else if (Build.VERSION.SDK_INT < 33) {
            boolean storagePermission = pr.a.equals("android.permission.WRITE_EXTERNAL_STORAGE") || pr.a.equals("android.permission.READ_EXTERNAL_STORAGE");
            if (storagePermission) {
                onStoragePermissionResult(pr);
            }
        }
    }

    /**
     * Order controls are enabled only when the map is ready and the menu panel is collapsed.
     */
    private void onGeoPositionsChanged(MapGeoPosition[] positions) {
        if (isMapReady() && (mainMenu != null) && !mainMenu.isPanelExpanded()) {
            enableOrderControls();
        }
    }

    private void subscribeToPermissions() {
        g8.o_2 permissions = observePermissions()
                .a0(f9.a_2.b())
                .S(i8.a_2.a());
        ErrorReporter reporter = ErrorReporter.getInstance();
        j8.b_2 s = permissions.X(permission -> handlePermissionResult(this, (u7.a_2) permission),
                error -> reporter.report((Throwable) error));
        disposables.c(s);
    }

    private void subscribeToConnectionState() {
        g8.f_2 connectionStates = AppController.getInstance().observeConnectionState()
                .b0()
                .n(500L, TimeUnit.MILLISECONDS)
                .q0(f9.a_2.b())
                .X(i8.a_2.a());
        ErrorReporter reporter = ErrorReporter.getInstance();
        j8.b_2 subscription = loadSubscription = connectionStates.m0(connected -> handleConnectionChanged(this, (Boolean) connected),
                error -> reporter.report((Throwable) error));

        disposables.c(subscription);
    }

    public static HashMap combineCustomizationData(Customization customization, TaxiCompanyTimestamped company, Boolean serverTimeCheckSucceed) {
        return packCustomizationData(customization, company, serverTimeCheckSucceed);
    }

    public static g8.n_2 awaitServerTime(Boolean ignored) {
        return waitForServerTime(ignored);
    }

    public static void handleCrewListLoaded(MainActivity activity, List list) {
        activity.onCrewListLoaded(list);
    }

    /**
     * The extra offset is added only while the extra panel is shown. For example, a base of 100
     * and an extra of 40 give 140 with the panel and 100 without it.
     */
    private int getBottomOffset() {
        return AppController.getInstance().getBaseBottomOffset() + (isExtraPanelShown() ? CompanySettings.getInstance().getExtraOffset() : 0);
    }

    /**
     * firstLocationPending is reset before the refresh, so the next location is treated as the
     * first.
     */
    private void reloadData() {
        firstLocationPending = true;
        refreshOrderState();
        subscribeToAddresses();
    }

    /**
     * A null info only clears the cost progress and indeterminate state. A non-null info also
     * redraws the route and payment options. The preliminary subscription starts only if none is
     * held.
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
                mainMenu.setCostProgressVisible(false);
                mainMenu.refreshCostViews();
                if (preliminarySubscription == null) {
                    subscribeToPreliminaryInfo(60L);
                }
                if (pinView != null && AppController.getInstance().shouldShowPinHint()) {
                    pinView.setHintEnabled(true);
                }
            } else {
                mainMenu.setCostProgressVisible(false);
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

    private void loadPreliminaryInfo() {
        j8.b_2 subscription = AppController.getInstance().calculatePreliminaryCost()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .A(info -> handlePreliminaryInfoReceived(this, (OrderPreliminaryInfo) info),
                        error -> dispatchCostError(this, (Throwable) error));

        disposables.c(subscription);
    }

    private void subscribeToSettingsChanges() {
        g8.o_2 modeChanges = BusModeManager.getInstance()
                .observeModeChanges()
                .S(i8.a_2.a());
        ErrorReporter reporter = ErrorReporter.getInstance();
        j8.b_2 subscription = modeChanges.X(pair -> handleModeChanged(this, (Pair) pair),
                error -> reporter.report((Throwable) error));
        disposables.c(subscription);
    }

    public static void handlePreliminaryInfoLoaded(MainActivity activity, OrderPreliminaryInfo info) {
        activity.onPreliminaryInfoLoaded(info);
    }
}
