package ru.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutManager;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import routes.RoutesStore;

import menu.AddressType;
import menu.DisplayingType;
import menu.MenuSection;
import menu.Selection;
import menu.StopSelection;

import controller.AppController;
import g8.v_2;

import java.util.List;
import java.util.concurrent.TimeUnit;

import cache.CacheCleaner;
import cache.TilesCache;

import app.payment.PaymentManager;

import city.CityManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.session.AppSessionManager;

import promotion.PromotionManager;

import dialogs.CrewTypesListener;
import dialogs.RoadEventDialog;
import dialogs.OrdersListener;
import dialogs.RouteListener;

import callbacks.ScreenCallback;

import client.ClientManager;

import errors.ErrorReporter;
import roadevents.RoadEventsStore;
import positioning.PositionState;
import state.AppState;
import mapstate.MapStateProvider;
import crewtypes.CrewTypesRepository;
import crews.CrewsRepository;
import orderflow.OrderFlowSettings;
import paymentstate.PaymentStateProvider;
import geoutils.GeoUtils;

public class MainActivity extends OrderChecksActivity implements MainMenuView2.Listener, MapView.Listener,
        MapViewTouchableLayer.TouchListener, CrewTypesListener.Callback, ScreenCallback, OrdersListener.Callback,
        RouteListener.Callback, CrewTypesSwitch.Listener
{
    private final j8.a_2 disposables = new j8.a_2();

    private boolean mapReady;
    private boolean roadEventsPending;
    private boolean addressLoading;

    private CrewType currentCrewType;
    private OrdersListener progressDialog;

    private MapView mapView;
    private PinView pinView;
    MainMenuView2 mainMenu;

    private ConstraintLayout bottomPanel;
    private View counterContainer;
    private TextView counterText;
    private View auctionView;
    private View badgeView;

    private Handler handler;
    private Handler timeoutHandler;

    private Runnable timeoutRunnable;

    private void updateDepartureFromPosition() {
        if (mapView == null) return;

        MapGeoPosition position = PositionState.getInstance().getLastPosition();
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();

        if (order == null) {
            geocodeCurrentPosition(position);
            return;
        }

        AddressBeforeCreating departure = order.getDepartureAddress();
        // The departure is re-geocoded only when it is missing or empty, address restoring has not
        // both started and finished, and the user has not fixed the departure. A filled or fixed
        // departure is never overwritten from the device position.
        if ((departure == null || departure.isEmptyAddress()) &&
                (!isAddressRestored() || !isAddressRestoreFinished()) &&
                !MapStateProvider.getInstance().isDepartureFixed()) {

            geocodeCurrentPosition(position);
        }
    }

    private boolean canUseBonus() {
        ClientInfo v = ClientManager.getInstance().getClientInfo();
        // Every condition must hold: known client with bonus use on, an active promotion, no
        // active order, and neither route mode nor route transport mode.
        return v != null &&
                v.useBonus() &&
                PromotionManager.getInstance().isPromotionActive() &&
                !AppState.getInstance().hasActiveOrder() &&
                !RoutesStore.getInstance().isRouteModeActive() &&
                !CrewTypesRepository.getInstance().isRouteTransportMode();
    }

    private boolean isBonusApplied() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        // Either the bonus flag or a positive bonus sum counts as applied; a zero sum with the
        // flag off does not.
        return paymentOptions != null &&
                (paymentOptions.useBonus() ||
                        paymentOptions.getBonusSum() > 0D);
    }

    private static g8.n_2 fetchDepartureStops(RoutesStore routesStore, Integer n) {
        return routesStore.loadRoutes().E().y(f9.a_2.b());
    }

    private void resetAddressState() {
        showSpecialTransportOptions();
        addressLoading = false;
    }

    private boolean isOrderReadyForDisplay() {
        // Shown either when current orders exist and are being displayed, or when the order list
        // is not empty.
        AppController controller = AppController.getInstance();
        return (controller.hasCurrentOrders() && controller.isCurrentOrdersShown()) || hasOrdersInList();
    }

    private void refreshDisplayState() {
        // Priority order: bus selection first, then the pre-screen, and only otherwise the plain
        // departure state.
        if (CrewTypesRepository.getInstance().isBusSelectionRequired()) {
            setBusSelectionMode();
        } else if (AppController.getInstance().isPreScreenMode() &&
                !OrderFlowSettings.getInstance().isPreScreenDisabled() &&
                !AppState.getInstance().hasActiveOrder()) {

            setPreScreenState();
        } else {
            resetToDeparture();
        }
    }

    private void enableOrderControls() {
        refreshMapView();
        updateCrewCount();
        if (!auctionView.isEnabled()) auctionView.setEnabled(true);
        if (pinView != null) pinView.setActive(true);
    }

    private boolean canShowPreorder() {
        CrewType type = CrewTypesRepository.getInstance().getSelectedCrewType();
        return PromotionManager.getInstance().isPromotionActive() &&
                shouldShowCrewCount() &&
                AppController.getInstance().getUncreatedOrder().isDepartureTimeNow() &&
                !AppState.getInstance().hasActiveOrder() &&
                type != null &&
                !type.isPartnerType() &&
                !type.isDeliveryType() &&
                !isOrderEditing() &&
                !isOrderRepeating();
    }

    private boolean isRegisteredUser() {
        ClientInfo v = ClientManager.getInstance().getClientInfo();
        return v != null && !v.isUncreatedUser();
    }

    private static g8.n_2 fetchRouteStops(RoutesStore routesStore, List list) {
        return routesStore.loadStops().E().y(f9.a_2.b());
    }

    private void resetAddressFlag() {
        addressLoading = false;
    }

    private void updateBonusSlider() {
        if (mainMenu == null) return;

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) return;

        // The slider is moved to the computed maximum, not kept at its previous value.
        double bonusMax = mainMenu.getComputedBonusMaxValue();
        mainMenu.setBonusCurrent(bonusMax);
        mainMenu.updateBonus();
        mainMenu.updatePayment();
        mainMenu.refreshMenu();
    }

    private void setBadgeVisible(int count) {
        (count > 0 ? badgeView : badgeView).setVisibility(count > 0 ? 0 : 8);
    }

    private void refreshMapView() {
        // Markers are touched only after the map reports ready.
        if (mapView != null && mapReady) {
            mapView.updateMarkers();
            mapView.refreshMap();
        }
    }

    private boolean canRefillByCard() {
        ClientInfo v = ClientManager.getInstance().getClientInfo();
        return v != null && v.isCanRefillBalanceByBankCard();
    }

    private static g8.n_2 fetchCrewStops(RoutesStore routesStore, List list) {
        return routesStore.loadTransport().E().y(f9.a_2.b());
    }

    private void resetAddressFlagAgain() {
        addressLoading = false;
    }

    private void clearBonusUsage() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null || mainMenu == null) return;

        options.setUseBonus(true);
        mainMenu.setBonusCurrent(0D);
        options.setUseBonus(false);
        options.setUseBonusMax(false);
        options.setBonusSum(0D);

        mainMenu.updateBonus();
        mainMenu.refreshMenu();
    }

    private void geocodeCurrentPosition(MapGeoPosition position) {
        if (mapView == null) return;

        mapView.setCanGeocodeFromCurrentPosition(true);

        // Short delays on both sides of the move let the map settle before geocoding
        j8.b_2 sub = g8.b_2.E(300L, TimeUnit.MILLISECONDS)
                .D(f9.a_2.b())
                .u(i8.a_2.a())
                .m(() -> moveToDeparturePosition(position))
                .j(300L, TimeUnit.MILLISECONDS)
                .u(i8.a_2.a())
                .B(() -> showDeparturePosition(position),
                        ErrorReporter.getInstance()::report);

        // Kept in disposables so the delayed map updates are tracked together with the others
        // started by this screen.
        disposables.c(sub);
    }

    private void updateCounterVisibility() {
        // 0 is View.VISIBLE and 8 is View.GONE; the bottom offset is reapplied after the
        // visibility change.
        counterContainer.setVisibility(isOrderReadyForDisplay() ? 0 : 8);
        applyBottomOffset(getBottomOffset(), counterText);
    }

    private void cancelTimeout() {
        // Removes the pending callback only when both handler and runnable exist. Both are then
        // nulled, so a second call does nothing.
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    private void onOrderCleared(RoutesStore routesStore, List list) {
        resetOrderViews();
        clearOrderDetails();
        hideOrderViews();
        checkRouteTransport();
        routesStore.applyLoadedRoutes();
        showBusStops();
    }

    private void resetRoadEventFlag() {
        roadEventsPending = false;
    }

    private void restoreMainScreen() {
        AppController.getInstance().setMainScreenRestored(true);
        clearOrderState();
        logCreateOrderClick();
        AppState.getInstance().setMainScreenVisible(true);
        BundlesStatusActivity.start(this);
        // Cleared after the bundles status screen has been started.
        AppState.getInstance().setBundlesCheckNeeded(false);
        if (mapView != null) mapView.setFollowingEnabled(true);
    }

    private void updateDisplayType() {
        // When the payment gate allows it, only the menu type and map are refreshed and the pin is
        // left as it is; otherwise the full display state is recomputed.
        if (isPaymentGateAllowed()) {
            if (mapView != null) {
                if (AppController.getInstance().isPreScreenMode()) {
                    mainMenu.setDisplayingType(DisplayingType.PRE_SCREEN);
                } else {
                    mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
                }
                mapView.refreshMap();
            }
        } else {
            refreshDisplayState();
        }
    }

    private void updatePinVisibility() {
        // In route transport mode the pin is always hidden and nothing else below runs.
        if (CrewTypesRepository.getInstance().isRouteTransportMode()) {
            pinView.setVisibility(8);
            return;
        }

        if (pinView == null) return;

        boolean promoActive = PromotionManager.getInstance().isPromotionActive();
        // The pin is inactive while a promotion is active.
        pinView.setActive(!promoActive);

        // With an active order, or when the pin is not allowed, the pin is shown regardless of the
        // address selection setting.
        if (!AppState.getInstance().hasActiveOrder() && isPinAllowed()) {
            if (AppController.getInstance().isAddressSelectionEnabled()) {
                // Fades in only from a hidden state, so repeated calls do not replay the
                // animation.
                if (pinView.getVisibility() != 0 &&
                        MapStateProvider.getInstance().isPinEnabled() &&
                        !CrewTypesRepository.getInstance().isRouteTransportMode()) {

                    AnimationUtils.setVisibleAnimated(pinView, true, null);
                }
            } else if (pinView.getVisibility() == 0) {
                AnimationUtils.setVisibleAnimated(pinView, false, null);
            }
        } else {
            AnimationUtils.setVisibleAnimated(pinView, true, null);
        }
    }

    private void selectCityByDeparture() {
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        if (order == null) return;

        AddressBeforeCreating departure = order.getDepartureAddress();
        if (departure == null) return;

        Location location = new Location("");
        location.setLatitude(departure.getLatitude());
        location.setLongitude(departure.getLongitude());

        CityInfo matchingCity = null;

        List list = CityManager.getInstance().getVtmList();
        // Every city is tested and there is no early exit, so when the point lies inside several
        // cities the last match in list order is selected.
        for (VtmInfo vtmInfo : (List<VtmInfo>) list) {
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

    private boolean hasLocationPermissions() {
        boolean fine = androidx.core.content.a_2.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION") == 0;

        boolean coarse = androidx.core.content.a_2.checkSelfPermission(this,
                "android.permission.ACCESS_COARSE_LOCATION") == 0;

        // Both fine and coarse location must be granted; either one alone gives false.
        return fine && coarse;
    }

    private void showRouteLoadError(Throwable err) {
        clearOrderDetails();
        hideOrderViews();
        showErrorMessage(R.string.route_transport_load_error);
        checkRouteTransport();
        ErrorReporter.getInstance().report(err);
    }

    private void showPaymentOptions(View view) {
        if (mainMenu != null) {
            mainMenu.showSection(MenuSection.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Null selections are ignored; a selection that is not a stop selection is reported, not
     * thrown.
     */
    private void onStopSelected(Selection selection) {
        if (selection == null) return;

        try {
            StopSelection stopSelection = (StopSelection) selection;
            Stop stop = RoutesStore.getInstance().findStop(stopSelection.getStopId());

            if (stop != null) {
                RoutesStore.getInstance().setSelectedStop(stop);
                if (mainMenu != null) {
                    mainMenu.showSection(MenuSection.SHOW_STOPS_LIST);
                }
            }
        } catch (ClassCastException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    private void resetToDeparture() {
        if (mainMenu != null) {
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.showAddressPin(AddressType.DEPARTURE);
        }

        if (pinView != null) {
            // Pin point 0 goes with the departure state set on the map above.
            pinView.setPoint(0);
        }
    }

    private void onCityChanged(VtmInfo vtmInfo) {
        if (vtmInfo == null) return;

        resetCityState();
        initCrewsButton();
        updateCrewCount();

        // Route data and all tile caches are dropped on a city change so nothing from the previous
        // city is shown.
        RoutesStore.getInstance().reset();
        CacheableTileProvider.clearCache();
        TilesCache.clear();
        CacheCleaner.clear();

        if (mainMenu != null) {
            cancelQuery();
            mainMenu.resetCityContent();
            refreshMenuState();
            mainMenu.setNeedToMeasureView(true);
            mainMenu.refreshMenu();
        }

        if (auctionView != null) {
            auctionView.setVisibility(shouldShowCrewCount() ? 0 : 8);
        }

        if (bottomPanel != null) {
            AnimationUtils.setVisibleAnimated(bottomPanel, true, null);
        }

        // Runs last so the display type is chosen from the already reset city state.
        refreshDisplayState();
    }

    private void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && !RoutesStore.getInstance().isRouteModeActive()
                && !AppState.getInstance().hasActiveOrder()) {
            if (currentCrewType != null &&
                    !currentCrewType.getCrewTypeId().equals(crewType.getCrewTypeId())) {

                onCrewTypeSwitched(currentScreen);
            }
        }

        // Recorded on every call, even in route mode or with an active order. The first call, with
        // no previous type, never counts as a switch.
        currentCrewType = CrewTypesRepository.getInstance().getSelectedCrewType();
    }

    private boolean hasAuthToken() {
        return !TextUtils.isEmpty(ClientManager.getInstance().getToken());
    }

    private void setDestinationFromHistory(HistoryAddress address) {
        if (address == null) return;

        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        if (order == null) return;

        // The history entry is wrapped in a new address; the pin is then shown or hidden by the
        // address selection setting.
        order.setDestinationAddress(new AddressBeforeCreating(address));

        if (mapView != null) mapView.refreshMap();
        if (mainMenu != null) {
            mainMenu.refreshMenu();
            AnimationUtils.setVisibleAnimated(pinView, AppController.getInstance().isAddressSelectionEnabled(), null);
        }
    }

    private static v_2 createPaymentRequest(String flowId, GpayTransaction txn) {
        return PaymentManager.getInstance().createGpayPayment(flowId);
    }

    private void onCrewTypePairChanged(Pair pair) {
        if (pair == null || RoutesStore.getInstance().isRouteModeActive()) return;

        ClientInfo client = ClientManager.getInstance().getClientInfo();
        CrewType newType = CrewTypesRepository.getInstance().getCrewType((Integer) pair.first);
        CrewType oldType;

        // -100 stands for the client's default crew type
        if (((Integer) pair.second).intValue() == -100) {
            oldType = CrewTypesRepository.getInstance().getDefaultCrewType(client);
        } else {
            oldType = CrewTypesRepository.getInstance().getCrewType((Integer) pair.second);
        }

        // The route is reset only on a switch from a non-bus type into a bus type; switching back,
        // or between two bus types, leaves it as is.
        if (newType != null &&
                oldType != null &&
                newType.isBusType() &&
                !oldType.isBusType()) {

            AppController.getInstance().resetRoute();
            updatePinVisibility();

            if (mainMenu != null) {
                mainMenu.refreshMenu();
            }
        }
    }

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

            // A stored departure wins over the device location while the payment gate allows it;
            // only the device location path resets the position request and asks for geocoding. If
            // both are null, a null position is still passed on after the delays.
            if (lastSelected != null && isPaymentGateAllowed()) {
                position = new MapGeoPosition(lastSelected);
            } else if (location != null) {
                position = new MapGeoPosition(location);
                PositionState.getInstance().resetPositionRequest();
                needGeocode = true;
            }

            MapGeoPosition finalPosition = position;
            boolean finalNeedGeocode = needGeocode;
            AddressBeforeCreating addr = lastSelected;

            // Same two 300 ms pauses as when geocoding the current position: the pin address is
            // applied first and the position is set about 600 ms after the call.
            j8.b_2 sub = g8.b_2.E(300L, TimeUnit.MILLISECONDS)
                    .D(f9.a_2.b())
                    .u(i8.a_2.a())
                    .m(() -> onPinAddressChanged(addr))
                    .j(300L, TimeUnit.MILLISECONDS)
                    .u(i8.a_2.a())
                    .B(() -> setCurrentPosition(finalPosition, finalNeedGeocode, location),
                            ErrorReporter.getInstance()::report);

            disposables.c(sub);
        } else {
            SavedAddressesProvider.B().c0(null);
        }
    }

    private void updateShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        // Dynamic shortcuts are removed while an order is active or shortcuts are not allowed. The
        // manager can be null, and then nothing is changed.
        if (AppController.getInstance().areShortcutsAllowed() && !AppState.getInstance().hasActiveOrder()) {
            if (shortcutManager != null) addDynamicShortcuts();
        } else if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    private void onCustomizationLoaded(Customization customization,
                                       TaxiCompanyTimestamped company,
                                       Boolean firstLoad) {

        // Null firstLoad counts as not the first load. On the first load, invalid cached data
        // returns silently, and an Ok work status only checks the app version and skips the
        // company status.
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
            pinView.redraw();
        }
    }

    private static v_2 requestPaymentDevice(DeviceInfo deviceInfo) {
        return AppController.getInstance()
                .loadPaymentState()
                .C(f9.a_2.b());
    }

    private void showCrewDialog(int crewId) {
        // Non-positive crew ids are ignored. The dialog field is replaced before the lookup, even
        // when no crew is found and nothing is shown.
        if (crewId <= 0) return;

        progressDialog = new OrdersListener();
        progressDialog.setListener(this);

        CrewInfo crewInfo = CrewsRepository.getInstance().getCrew(crewId);
        if (crewInfo != null) {
            progressDialog.setCrew(crewInfo);
            progressDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
        }
    }

    private void updateAddressSelectionType() {
        // Only NOTHING_SELECTED and PRE_SCREEN move the departure by dragging the map; every other
        // state, including a missing menu, moves the arrival.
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
        return PositionState.getInstance().getSelectedRoute() != null;
    }

    private boolean isPaymentAvailable() {
        return PaymentStateProvider.getInstance().isPaymentAvailable();
    }

    private void refreshPinView() {
        pinView.redraw();
    }

    private void handleOrderResponse(OrderForCreatingResponse response)
            throws OrderForCreatingResponse.OrderRejectedException,
            OrderForCreatingResponse.OrderConfirmationException,
            OrderForCreatingResponse.NotEnoughFundsException {

        setProgressVisible(false, null);

        // Progress is hidden before any branch, so it is gone even when one of the exceptions
        // below is thrown. Codes other than the four checked here return normally with no further
        // action.
        if (response.code == 135) {
            AppController.getInstance().applyCreateResponse(response);
            if (mapView != null) mapView.refreshMap();

            // With route info the confirmation exception carries the whole data object; with data
            // but no route info it carries only the message; with no data at all the call returns
            // normally.
            if (response.data != null && response.data.getRouteInfo() != null) {
                throw new OrderForCreatingResponse.OrderConfirmationException(response.data.message, response.data);
            }

            if (response.data != null) {
                throw new OrderForCreatingResponse.OrderConfirmationException(response.data.message);
            }

            return;
        }

        // 140 and 122 both show the funds dialog and throw the same exception; they differ only in
        // the first flag passed to the dialog.
        if (response.code == 140) {
            showFundsFillingDialog(true, canRefillByCard(), false, createFundsFillingListener());
            throw new OrderForCreatingResponse.NotEnoughFundsException();
        }

        if (response.code == 122) {
            showFundsFillingDialog(false, canRefillByCard(), false, createFundsFillingListener());
            throw new OrderForCreatingResponse.NotEnoughFundsException();
        }

        if (response.code == 112) {
            showOrderRejectedMessage();
            throw new OrderForCreatingResponse.OrderRejectedException();
        }
    }

    private void showRoadEventDialog(Selection selection) {
        // An id of -1 means no road event. Each event whose id matches opens its own dialog.
        if (selection == null || selection.getId() == -1L) return;

        List list = RoadEventsStore.getInstance().getRoadEvents();
        if (list.isEmpty()) return;

        for (RoadEvent event : (List<RoadEvent>) list) {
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

    private void fixNullDisplayType() {
        // A missing display type is replaced only while payment is not available.
        if (mainMenu != null &&
                mainMenu.getDisplayingType() == null &&
                !isPaymentAvailable()) {

            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }
}
