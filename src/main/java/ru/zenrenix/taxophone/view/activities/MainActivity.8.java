package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import analytics.AnalyticsManager;

import checkout.CheckoutState;

import city.CityManager;

import client.ClientManager;

import controller.AppController;

import cost.CostSettings;

import crews.CrewTypesProvider;

import dialogs.CrewTypesListener;
import dialogs.MailErrorDialog;
import dialogs.OrdersListener;

import java.util.List;

import launch.LaunchManager;

import listeners.MenuActionsListener;

import location.LocationProvider;

import logging.Logger;

import models.AddressType;
import models.ContentState;
import models.DisplayingType;
import models.MapMarker;
import models.RequirementsState;

import app.payment.PaymentManager;

import promotion.PromotionManager;

import refresh.RefreshManager;

import roadevents.RoadEventsSettings;

import routes.RoutesStore;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import screen.ScreenStateManager;

/**
 * Main map screen. Menu, map, pin and marker callbacks all act on the shared AppController state,
 * and the map, pin, bottom panel and auction view are kept in step with the menu's current screen.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView2.Listener, MapView.Listener,
        MapViewTouchableLayer.Listener, CrewTypesListener.Callback, MenuActionsListener, OrdersListener.Callback,
        MailErrorDialog.Callback, CrewTypesSwitch.Listener {

    /**
     * Static, so both fields outlive any one instance. onNewIntent reads the flag to reset the
     * menu, and onResume applies routeInfo to the crew-type switch whenever it is non-null.
     */
    private static boolean resetMenuOnNewIntent;
    private static RouteInfo routeInfo;

    MainMenuView2 mainMenu;

    private MapView mapView;
    private PinView pinView;
    private View auctionView;
    private ConstraintLayout bottomPanel;
    private Button actionButton;

    /**
     * Set on every pause, and again on resume whenever the route already has a departure address.
     */
    private boolean pinPositionPending;
    private boolean cityCircleShown;
    private boolean cityCirclePending;

    private Handler handler2;
    private Runnable longPressRunnable;

    private Handler delayHandler;
    private Runnable delayedRunnable;
    private Runnable updateRunnable;
    private Handler updateHandler;
    private Handler scheduledHandler;
    private Handler handler;
    private Runnable scheduledRunnable;
    private Runnable delayedRunnable2;
    private boolean locationPending;
    private Runnable deferredAction;
    private boolean mapReady;
    private j8.b_2 preliminarySubscription;
    private CrewTypesSwitch crewTypesSwitch;
    private CrewType currentCrewType;
    /**
     * Every subscription added here is disposed together in onDestroy, not in onPause.
     */
    private final j8.a_2 disposables = new j8.a_2();

    /**
     * Map moves now pick the arrival address. Pin point 1 is the same value
     * onStartArrivalSelection uses; stop selection uses 2.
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

    @Override protected void onBecomeDriverClick() {
        if (mainMenu != null) {
            mainMenu.open(RequirementsState.BECOME_DRIVER);
        }
    }

    /**
     * Any drag hides a visible bottom panel. On the pre-screen, a lifted pin drops and refreshes
     * only while the menu is not expanded; otherwise the pin is lifted, even if it is already up.
     * The menu is unlocked on every move.
     */
    @Override public void onMapMoveStarted(MapGeoPosition mapGeoPosition_) {
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            showBottomPanel(false);
        }

        if (isPreScreenShown()) {
            if (pinView != null && pinView.isLifted() && canMovePin()) {
                pinView.drop(this::refreshPinState);
            } else if (pinView != null) {
                pinView.lift();
            }
        }

        if (mainMenu != null) {
            mainMenu.setLocked(false);
        }
    }

    /**
     * A top-up needs an email on file. Without one, only the error dialog is shown and no invoice
     * is made. A zero or negative amount, or missing client info, does nothing.
     */
    @Override public void onTopUpRequested(double balance_) {
        if (!hasEmail()) {
            MailErrorDialog mailErrorDialog = new MailErrorDialog(MailErrorDialog.Type.NO_MAIL_ERROR);
            mailErrorDialog.setCallback(this);
            mailErrorDialog.show(getSupportFragmentManager(), null, this);
            return;
        }

        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null && balance_ > 0) {
            createInvoice(new CreateInvoiceParam(clientInfo.getId(), balance_));
        }
    }

    @Override public void onMyLocationClick() {
        Location location = LocationProvider.getInstance().getLastLocation();

        // A zero latitude or longitude counts as no fix, the same as a null location. While route
        // transport is on, no location check is started and the map does not move.
        if (location == null || location.getLongitude() == 0.0 || location.getLatitude() == 0.0) {
            if (!RoutesStore.getInstance().isRouteTransportEnabled()) {
                checkLocationAvailability(createLocationListener(), true);
            }
        } else if (mapView != null) {
            MapGeoPosition mapGeoPosition = new MapGeoPosition(location.getLatitude(), location.getLongitude());
            mapView.moveTo(mapGeoPosition, true);
        }
    }

    @Override public void onCrewTypesSwitchSelected(CrewTypesSwitch.Selection typeName_) {
        if (crewTypesSwitch != null && typeName_ != null) {
            crewTypesSwitch.setSelection(typeName_);
            crewTypesSwitch.refresh();
        }
    }

    /**
     * The pin is dropped to apply its address only in map selection mode on the pre-screen, and
     * only when the current departure has coordinates. The 500 ms delayed menu update posted here
     * is removed again in onPause.
     */
    @Override protected void onMapStopped() {
        if (AppController.getInstance().isMapSelectionMode() && isPreScreenShown()) {
            AddressBeforeCreating addressBeforeCreating = AppController.getInstance().getCurrentDeparture();
            if (pinView.isLifted() && addressBeforeCreating != null && addressBeforeCreating.withCoordinates()) {
                pinView.drop(this::applyPinAddress);
            }
        }

        if (mainMenu != null && mainMenu.needsDelayedUpdate()) {
            handler.postDelayed(delayedRunnable2, 500L);
        }
    }

    @Override public void onMenuRefreshRequested() {
        disposePendingRequest();
        subscribeToAddresses();
    }

    @Override protected void onMapTouched() {
        // A touch resets the pin only while it is down. A lifted pin is left to the move and stop
        // handlers.
        if (!pinView.isLifted()) pinView.reset(false);
    }

    @Override public void onMapRefreshRequested() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    /**
     * The menu's cost is marked as not loaded before the chain starts. Each stage feeds the next:
     * refresh after the promotion change, load the list, load the time zone, then load preliminary
     * info. Success and failure both end in the two final handlers.
     */
    @Override public void onPromotionsChanged() {
        previousState = saveState();

        mainMenu.setCostLoaded(false);

        j8.b_2 preliminarySubscription = PromotionManager.getInstance().observeChanges()
                .C(f9.a_2.b())
                .t(i8.a_2.a())
                .k(isSelected_ -> acceptPromotionsChange(this, (Boolean) isSelected_))
                .q(f9.a_2.b())
                .i(isSelected -> refreshAfterPromotionsChange((Boolean) isSelected))
                .i(isSelected -> loadListAfterRefresh((Boolean) isSelected))
                .i(list -> loadTimeZone(this, (List) list))
                .i(timeZone -> loadPreliminaryInfo(this, (TaxophoneTimeZone) timeZone))
                .q(i8.a_2.a())
                .v(info -> onPreliminaryInfoLoaded(this, (OrderPreliminaryInfo) info),
                        throwable -> onPreliminaryInfoError(this, (Throwable) throwable));

        // This subscription is kept only in disposables, so only onDestroy cancels it.
        disposables.c(preliminarySubscription);
    }

    /**
     * Stops are chosen with the ARRIVAL selection type as well. The map jumps to the address only
     * when the stop at the selected index has coordinates. Pin point 2 marks stop selection,
     * against 1 for arrival.
     */
    @Override public void onStartStopSelection() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
            int index = AppController.getInstance().getSelectedStopIndex();
            AddressBeforeCreating destinationAddressAtIndex = AppController.getInstance().getRoute().getDestinationAddressAtIndex(index);
            if (destinationAddressAtIndex != null && destinationAddressAtIndex.withCoordinates()) {
                mapView.showAddress(AddressType.ARRIVAL);
            }
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
        if (auctionView != null) {
            auctionView.setVisibility(View.GONE);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }
        refreshMapView();
    }

    @Override public void onFundsFillingClick() {
        FundsFillingActivity.start(this, this::onFundsFilled);
    }

    @Override public void onMenuUnlockRequested() {
        if (mainMenu != null) {
            mainMenu.setLocked(false);
        }
    }

    /**
     * If the cost is hidden, or there is neither a departure nor a destination, the cost is
     * cleared and no request is made. An unfinished preliminary-info subscription is disposed
     * first, so its result cannot land after a newer one.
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

        if (preliminarySubscription != null && !preliminarySubscription.i()) {
            preliminarySubscription.f();
            preliminarySubscription = null;
        }

        if (PromotionManager.getInstance().isApplying()) {
            if (mainMenu != null) {
                mainMenu.setCostLoading(true);
            }
        }

        cancelTimeout();
        scheduleDelayedUpdate();
    }

    @Override public void onAuctionChanged(boolean isCancelButtonShowing_, String totalAuctionTime_) {
        showAuctionState(isCancelButtonShowing_, totalAuctionTime_);
    }

    /**
     * A zero or negative padding is ignored, so the map keeps the last positive value.
     */
    @Override public void onMenuHeightChanged(int bottomPadding_) {
        if (mapView != null && bottomPadding_ > 0) {
            mapView.setBottomPadding(bottomPadding_);
            mapView.refresh();
        }
    }

    /**
     * The pin may move only while the menu is not expanded. A missing menu counts as movable.
     */
    public boolean canMovePin() {
        return mainMenu == null || !mainMenu.isExpanded();
    }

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

    /**
     * A positive id opens the crew dialog, but only while crew counts are shown and crew selection
     * is not locked. The listed negative ids each have their own branch. Zero and any other
     * negative id do nothing. Route transport blocks the -100, -103 and -101 branches, but not
     * -108 or -105.
     */
    @Override public void onMarkerClick(MapMarker clientMarker_) {
        if (clientMarker_ == null || mainMenu == null) {
            return;
        }

        Integer markerId = clientMarker_.getMarkerId();
        if (markerId == null) {
            return;
        }

        int markerIdValue = markerId;
        if (markerIdValue > 0 && shouldShowCrewCount() && !AppController.getInstance().isCrewSelectionLocked()) {
            hideCrewInfo();
            showCrewDialog(markerIdValue);

            AnalyticsManager.getInstance().logEvent("on_main_crew_select_on_map", new Bundle());
        } else if (markerIdValue == -108) {
            onStopSelected(clientMarker_);
        } else if (markerIdValue == -105) {
            if (RoadEventsSettings.getInstance().isEnabled()) {
                showRoadEventDialog(clientMarker_);
            }
        } else if (markerIdValue == -100) {
            if (RoutesStore.getInstance().isRouteTransportEnabled()) return;

            startDepartureSelection();
            mainMenu.openDepartureAddress();

            AnalyticsManager.getInstance().logDepartureOpened();
            AnalyticsManager.getInstance().logEvent("on_departure_marker_click", new Bundle());
        } else if (markerIdValue == -103) {
            if (RoutesStore.getInstance().isRouteTransportEnabled()) return;

            removeAddressAt(clientMarker_);
            mainMenu.openStopAddress();

            AnalyticsManager.getInstance().logStopOpened();
            AnalyticsManager.getInstance().logEvent("on_stop_marker_click", new Bundle());
        } else if (markerIdValue == -101) {
            if (RoutesStore.getInstance().isRouteTransportEnabled()) return;

            // The clicked address's index is stored before arrival selection starts.
            int index = findAddressIndex(clientMarker_);
            AppController.getInstance().setSelectedStopIndex(index);
            onStartArrivalSelection();

            mainMenu.openArrivalAddress();

            AnalyticsManager.getInstance().logArrivalOpened();
            AnalyticsManager.getInstance().logEvent("on_arrival_marker_click", new Bundle());
        }
    }

    @Override public void onMarkersDisplayingTypeChanged(ContentState displayingType_) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(displayingType_);
            mapView.refresh();
        }
    }

    public boolean isPreScreenShown() {
        return mainMenu != null && mainMenu.isPreScreen();
    }

    /**
     * For ARRIVAL, a stop index of -1 means none is selected, so the last destination is used. A
     * lower index is applied as a stop and the last one as the arrival. With 3 destinations: -1
     * gives 2, which is applied as the arrival, and 0 is applied as a stop. With no destinations,
     * -1 is not below -1, so it goes to the arrival. A null type applies nothing, but the screen
     * below is still restored.
     */
    @Override public void onAddressSelectionDone() {
        AddressType currentSelectItemState = SavedAddressesProvider.getInstance().getSelectedAddressType();
        AppController controller = AppController.getInstance();

        int index;
        if (currentSelectItemState != null) {
            switch (currentSelectItemState) {
                case DEPARTURE:
                    applyDepartureFromMap();
                    break;
                case ARRIVAL:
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

        AnimationUtils.animateVisibility(actionButton, true, null);
        if (mapView != null) {
            CrewTypesProvider.getInstance().setShowCrews(true);
            mapView.setMarkersDisplayingType(ContentState.PRE_SCREEN_CREWS);
            mapView.refresh();
        }

        hideLoading();

        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.reset(false);
            AnimationUtils.animateVisibility(pinView, true,null);
        }

        AnimationUtils.clearAnimation(bottomPanel);
        AnimationUtils.animateVisibility(bottomPanel, true,null);

        // The auction view is hidden only while crew counts are shown.
        if (shouldShowCrewCount()) {
            if (auctionView.getVisibility() == View.VISIBLE) {
                AnimationUtils.animateVisibility(auctionView, false, null);
            }
        }
    }

    @Override
    protected OrdersHistoryActivity.Callback getOrdersHistoryCallback() {
        return this::restoreMapState;
    }

    @Override public void onFamilyClick() {
        FamilyActivity.start(this, this::onFamilyChanged);
    }

    @Override public void onStartArrivalSelection() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.refresh();
            AddressBeforeCreating address = AppController.getInstance().getCurrentArrival();
            if (address != null && address.withCoordinates()) {
                mapView.showAddress(AddressType.ARRIVAL);
            }
        }
        if (bottomPanel != null) bottomPanel.setVisibility(View.GONE);
        if (auctionView != null) auctionView.setVisibility(View.GONE);
        if (pinView != null) pinView.setPoint(1);
        refreshMapView();
    }

    @Override
    public void onMenuStateChanged() {
        super.onMenuStateChanged();
    }

    @Override public void onOrderCreating() {
        mainMenu.setLocked(true);
        actionButton.setEnabled(false);
    }

    @Override public void onMenuReleased() {
        // The release runs on a later pass of the message loop, not inside this callback.
        new Handler().post(this::releaseMainMenu);
    }

    public boolean isMainScreenShown() {
        return mainMenu != null && mainMenu.isMainScreen();
    }

    /**
     * Only RESULT_OK results are handled. 421 reloads the menu, 422 passes the data to
     * handleIntentData, and 42 passes it to onSearchResult. 457 is checked on its own and reloads
     * bonuses when the extras carry "change" set to true.
     */
    @Override protected void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
        super.onActivityResult(requestCode_, resultCode_, data_);
        if (resultCode_ == Activity.RESULT_OK) {
            if (requestCode_ == 421) {
                if (mainMenu != null) {
                    mainMenu.reload();
                }
            } else if (requestCode_ == 422) {
                handleIntentData(data_);
            } else if (requestCode_ == 42) {
                onSearchResult(data_);
            }

            if (requestCode_ == 457) {
                Bundle bundle = data_.getExtras();
                if (bundle != null && bundle.getBoolean("change")) {
                    if (mainMenu != null) {
                        mainMenu.reloadBonuses();
                    }
                }
            }
        }
    }

    @Override public void onBackPressed() {
        // The menu handles back first. The activity's own back handling runs only when there is no
        // menu or the menu did not consume the press.
        if (mainMenu == null || !mainMenu.handleBack()) {
            handleBackPress();
        }
    }

    @Override
    protected void onCreate(Bundle beforeInstance_) {
        super.onCreate(beforeInstance_);

        setCurrentScreen(MenuActivity.Screen.MAIN_ACTIVITY);
        setContentLayout(R.layout.activity_main);

        // The launch screen is held for 2000 ms before onLaunchDelayElapsed runs.
        if (LaunchManager.getInstance().isLaunchPending()) {
            showLaunchScreen();
            new Handler().postDelayed(this::onLaunchDelayElapsed, 2000);
        }
        ScreenStateManager.getInstance().setMainScreenActive(true);

        // The map view is set up first, then the menu, then the other views. The crew-type switch
        // is initialised before it is updated.
        initMapView();
        initMainMenu();
        initViews();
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

    @Override
    protected void onDestroy() {
        Logger.getInstance().logMethod(MainActivity.class, "onDestroy");
        // Subscriptions are disposed before the views they touch are released. mapView is nulled
        // so that later callbacks skip it through their null checks.
        disposables.e();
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

        // Each handler is cleared only when both it and its runnable are set.
        if (updateHandler != null && updateRunnable != null) {
            updateHandler.removeCallbacks(updateRunnable);
            updateHandler = null;
            updateRunnable = null;
        }

        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }

        LocationProvider.getInstance().release();
        com.bumptech.glide.b_2.d(this).c();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent_) {
        super.onNewIntent(intent_);

        // The menu falls back to NOTHING_SELECTED either when the static flag is set or when the
        // cost is hidden.
        if (resetMenuOnNewIntent) {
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

        ScreenStateManager.getInstance().setMainScreenActive(true);
        updateMenuItems();

        if (LaunchManager.getInstance().isLaunchPending()) {
            showLaunchScreen();
            if (pinView != null) pinView.refresh();
        }

        // A map view that is no longer attached is detached and built again.
        if (mapView != null && !mapView.isAttached()) {
            detachMapView();
            initMapView();
        }

        fixNullDisplayType();
        updateAddressSelectionType();
        scheduleDelayedCheck();

        // The stored payment method and invoice are cleared before city info is reloaded.
        if (isPaymentAvailable()) {
            CheckoutState.getInstance().setPaymentMethod(null);
            CheckoutState.getInstance().setInvoice(null);
            loadCityInfo();
        }
    }

    @Override protected void onPause() {
        hideMap();

        if (handler2 != null && longPressRunnable != null) {
            handler2.removeCallbacks(longPressRunnable);
            handler2 = null;
            longPressRunnable = null;
        }

        // Geocoding from both the current position and the map position is switched off while
        // paused, and mapReady drops to false until onResume.
        if (mapView != null) {
            mapView.pause();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapReady = false;
        }

        handler.removeCallbacks(delayedRunnable2);

        if (mainMenu != null) {
            mainMenu.pause();
        }

        cancelSubscriptions();
        cancelPollSubscription();
        disposePendingRequest();
        cancelPendingRequest();
        RefreshManager.getInstance().pause();

        pinPositionPending = true;
        stopOrderChecks();

        if (mainMenu != null) {
            hideKeyboard(mainMenu);
        }

        // super.onPause runs last, after every local teardown.
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();

        startOrderChecks();

        mapReady = true;
        if (mainMenu != null) {
            mainMenu.refresh();
        }

        // The marker type follows the menu's screen. If neither the pre-screen nor the main screen
        // is shown, the type is left as it was.
        if (mapView != null) {
            if (isPreScreenShown()) {
                mapView.setMarkersDisplayingType(ContentState.PRE_SCREEN_CREWS);
            } else if (isMainScreenShown()) {
                mapView.setMarkersDisplayingType(ContentState.MAIN_SCREEN_CREWS);
            }

            updateMapState();
            mapView.refresh();
            RefreshManager.getInstance().resume();
            startOrderSubscription();
            subscribeToAddresses();

            clearAddressSelection();
            enableOrderControls();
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

            boolean canLoadCoords = !hasRouteSelected()
                    && hasLocationPermissions()
                    && !locationPending;

            if (canLoadCoords) {
                // Set before the request, so later resumes skip loading coordinates while it stays
                // true.
                locationPending = true;
                updateDepartureFromPosition();
                requestLocation();
            } else {
                Logger.getInstance().logInfo(
                        getClass(),
                        "Initial_load",
                        "coords exists"
                );

                // With a last known location, it is geocoded only when cityCirclePending or
                // isDoubleGisVector() holds. Without a location, or with location turned off,
                // applyCityCircle runs instead.
                boolean contains = LocationProvider.getInstance().shouldUseCityCenter();
                if (!contains) {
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
                    // When the city centre is to be used, the current city's circle centre is
                    // geocoded, but only if the circle has a centre.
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
        openOrderScreen();

        // Preliminary info is subscribed, with no delay, only if no subscription exists yet.
        if (preliminarySubscription == null) {
            subscribeToPreliminaryInfo(0L);
        }

        hideKeyboard(rootView);

        currentCrewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        if (mainMenu != null && PaymentManager.getInstance().isSettingsChanged()) {
            mainMenu.reload();

            // The flag is cleared after the reload, so each settings change reloads the menu once.
            PaymentManager.getInstance().setSettingsChanged(false);
        }

        if (routeInfo != null) {
            crewTypesSwitch.applyRoute();
        }

        updateBonusesBlock();
    }
}
