package ru.zenrenix.taxophone.view.activities;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;

import cache.MapCacheManager;

import cities.OnCityChangedListener;

import content.NewsManager;

import crews.CrewTypesManager;

import dialogs.InfoDialog;
import dialogs.MessageDialog;
import dialogs.RoadEventCreationDialog;

import expenses.ExpensesManager;

import java.util.Date;
import java.util.List;

import location.LocationState;

import logging.ErrorReporter;

import models.AddressType;
import models.MainMenuAction;
import models.MainMenuDisplayingType;
import models.MarkersDisplayingType;

import news.NewsSettings;

import orders.OrderManager;

import app.payment.PaymentManager;

import roadevents.RoadEventsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimations;
import ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimations;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.AdditionalOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.TaxiMapView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import state.MainScreenState;

import transport.BusRouteManager;

import zones.ServiceZoneChecker;

public class MainActivity extends OrderChecksActivity implements MainMenuView.Listener, TaxiMapView.Listener, MapViewTouchableLayer.Listener,
        RoadEventCreationDialog.Listener, OnCityChangedListener, InfoDialog.Listener, MessageDialog.Listener, CrewTypesSwitch.Listener {

    private static final String ROAD_EVENT_CREATION_TAG = "ROAD_EVENT_CREATION_DIALOG_TAG";

    /**
     * Delays are in milliseconds. LONG_DELAY is the wait after the map is released before the pin
     * state is reset.
     */
    private static final int LONG_DELAY = 1750;

    private static final int PRE_SCREEN_DELAY = 150;
    /**
     * Also used as USER_INTERACTION_DELAY * 2 / 5, which in integer arithmetic is 500 * 2 / 5 =
     * 200 ms.
     */
    private static final int USER_INTERACTION_DELAY = 500;

    private Handler handler2;
    private Runnable longPressRunnable;

    private TaxiMapView mapView;

    MainMenuView mainMenu;

    private MapViewTouchableLayer mapTouchLayer;

    private ConstraintLayout bottomPanel;
    private TextView counterText;
    private View counterContainer;
    private PinView pinView;
    private View auctionView;

    private CityInfo currentCity;
    private Runnable delayedRunnable;

    private int crewCount;
    private int additionalCrewCount;

    private Button actionButton;
    private j8.b_2 loadDisposable;
    private j8.b_2 updateDisposable;
    private Runnable delayedRunnable2;

    private boolean isWaitingForEstimatedCost = false;
    private Handler delayHandler;
    private boolean needsRefresh;
    private final j8.a_2 disposables = new j8.a_2();

    private Handler handler;

    private boolean isConfirmationShown;


    @Override
    protected void onStart() {
        super.onStart();
        subscribeToConnectionState();
        checkSuccessfulLogin();

        int sdkVersion = Build.VERSION.SDK_INT;

        if (needsPermissionRequest()) {
            subscribeToPermissions();
        }

        // Loading history addresses and updating shortcuts runs only on API 25 (N_MR1) and above,
        // the level where Android app shortcuts exist.
        if (sdkVersion >= Build.VERSION_CODES.N_MR1) {
            loadHistoryAddress();
            updateShortcuts();
        }

        restoreOrderState();
        setupLayoutListener();
        initViews2();

        // Location updates are started before resume and refresh, and crews are loaded only when
        // address selection on the map is off.
        if (mapView != null) {
            mapView.startLocationUpdates();
            mapView.resume();
            if (isMainScreenMode()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            } else if (isPreScreenMode()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.PRE_SCREEN_CREWS);
            }
            if (!OrderManager.getInstance().isMapAddressSelectionEnabled()) {
                mapView.loadCrews();
            }
            mapView.refresh();
        }

        if (NewsSettings.getInstance().isNewsEnabled()) {
            // News opens only when news is enabled, there is news for today and the user is
            // authorized.
            if (NewsManager.getInstance().hasNewsFor(new Date()) && AuthManager.getInstance().isAuthorized()) {
                NewsActivity.start(MainActivity.this, true, 1, -1, true);
            }
        }

        logMainScreenMode();
        checkReferralCode();

        if (mainMenu != null) {
            CrewType crewType = CrewTypesManager.getInstance().getSelectedCrewType();

            if (crewType != null) {
                MainScreenState.getInstance().setSpecialTransportSelected(crewType.isSpecialTransport());
            }

            // A bus display state is reset only when a crew type is selected and it is neither a
            // bus nor special transport. A null crew type leaves it unchanged.
            if (mainMenu.getDisplayingType() == MainMenuDisplayingType.BUS_SELECTED && (crewType != null && !crewType.isBusType() && !crewType.isSpecialTransport())) {
                mainMenu.setDisplayingType(MainMenuDisplayingType.NOTHING_SELECTED);
            }

            mainMenu.updateCrewTypes();
        }

        if (MainScreenState.getInstance().isSpecialTransportSelected()) {
            pinView.showPin(false);
        }

        subscribeToSettingsChanges();
    }

    @Override
    protected void onStop() {
        // Map updates are stopped before super.onStop.
        if (mapView != null) {
            mapView.pause();
            mapView.stopLocationUpdates();
            mapView.stopCrewsUpdates();
        }

        // The reference is cleared so the same object is not handled again on the next stop.
        if (loadDisposable != null && !loadDisposable.i()) {
            loadDisposable.f();
            loadDisposable = null;
        }
        super.onStop();
    }

    @Override
    public void onPinClick() {
        // With map address selection on, a hidden pin is shown first and updatePinVisibility runs
        // after the animation. Otherwise it runs at once.
        if (OrderManager.getInstance().isMapAddressSelectionEnabled()) {
            if (pinView != null && !pinView.isPinShown()) {
                applyMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
                pinView.showPinThen(true, this::updatePinVisibility);
            }
        } else {
            updatePinVisibility();
        }
    }

    @Override
    public void resetCrewSelection() {
        super.resetCrewSelection();

        if (OrderManager.getInstance().getOrder() != null) {
            OrderManager.getInstance().getOrder().setSelectedCrew(null);
        }

        // After the selected crew is cleared, the payment options step is shown if payment
        // selection is still required.
        if (PaymentManager.getInstance().isPaymentSelectionRequired()) {
            if (mainMenu != null) {
                mainMenu.showAction(MainMenuAction.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    public boolean isPanelOpen() {
        return mainMenu != null && mainMenu.isPanelOpen();
    }

    public void scheduleIdleUpdate() {
        if (isMainScreenMode()) {
            handler.removeCallbacks(delayedRunnable2);
            if (pinView != null && !pinView.isPinShown()) {
                pinView.showPinThen(true, this::resetPinAfterDone);
            }
        } else if (isPreScreenMode()) {
            // This Handler is not stored, so the delayed resumePinIfNeeded cannot be cancelled by
            // a later touch. The same holds for the untracked handlers in onMapTouch,
            // onAddressSelectionStarted and onLocationUpdated.
            new Handler().postDelayed(this::resumePinIfNeeded, LONG_DELAY);
        }
    }

    @Override
    public void onStateChanged() {
        cancelPollSubscription();
        cancelSubscriptions();
        refreshOrderState();

        // Example: 2 crews plus 1 additional gives 3, so the counter is shown; 0 plus 0 hides it.
        // When the counter flag is set, it is shown regardless of the count.
        int totalCrewCount = crewCount + additionalCrewCount;

        if (MainScreenState.getInstance().isCrewCounterShown()) {
            counterContainer.setVisibility(View.VISIBLE);
        } else {
            counterContainer.setVisibility(totalCrewCount > 0 ? View.VISIBLE : View.GONE);
        }

        onCrewTypeChanged(CrewTypesManager.getInstance().getSelectedCrewType());
        updateCrewTypesSwitch();
        updateBonusesBlock();
    }

    @Override
    public void onMapTouch(MotionEvent event) {

        if (mapTouchLayer == null || mapView == null || pinView == null) {
            return;
        }

        if (mapTouchLayer.isBackSwipe(event)) {
            onBackPressed();
            return;
        }

        if (mapTouchLayer.handleTouch(event)) {
            return;
        }

        // A new touch cancels both pending runnables before anything else, so a reset scheduled by
        // the previous gesture cannot fire mid-drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !mapTouchLayer.isPinching()) {
            if (handler != null && delayedRunnable2 != null) {
                handler.removeCallbacks(delayedRunnable2);
            }
            if (handler2 != null && longPressRunnable != null) {
                handler2.removeCallbacks(longPressRunnable);
            }

            if (mapView != null) {
                if (BusRouteManager.getInstance().isStopSelected()) {
                    mapView.setTouchedByUser(true);
                }
                mapView.stopAnimation();
            }

            LocationState.getInstance().setMapIdle(false);
            LocationState.getInstance().setLocationDetected(false);


            pinView.setGeocodeInProgress(true);
            cancelPendingNavigation();

            boolean canNavigate = mapView != null;

            if (isMainScreenMode()) {
                // Map-position geocoding is switched on only when a location is both available and
                // detected. Otherwise it is switched off for this gesture.
                if (LocationState.getInstance().isLocationAvailable() && LocationState.getInstance().isLocationDetected()) {
                    needsRefresh = true;

                    if (canNavigate) {
                        mapView.setCanGeocodeFromMapPosition(true);
                    }
                    resetConfirmationFlag2();
                } else {
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(false);
                    }
                }
            } else if (isPreScreenMode()) {
                if (canNavigate) {
                    needsRefresh = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                resetConfirmationFlag2();
            } else if (isPanelOpen()) {
                if (canNavigate) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    pinView.startSearching();
                    refreshSelectionState();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && !mapTouchLayer.wasPinching()) {
            LocationState.getInstance().setMapIdle(true);
            resetConfirmationFlag3();

            // The pending long-press runnable is removed before handler2 and longPressRunnable are
            // replaced. Otherwise a runnable from an earlier gesture could still fire alongside
            // the new one.
            if (handler2 != null && longPressRunnable != null) {
                handler2.removeCallbacks(longPressRunnable);
                handler2 = null;
                longPressRunnable = null;
            }

            // Each branch schedules its own pin reset LONG_DELAY (1750 ms) after the finger lifts.
            // A new ACTION_DOWN within that time removes it again.
            if (isPanelOpen()) {
                handler2 = new Handler();
                longPressRunnable = this::resetPinAfterSearch;
                handler2.postDelayed(longPressRunnable, LONG_DELAY);
            } else if (isPreScreenMode()) {
                if (mainMenu != null) {
                    // delayedRunnable2 is reposted only while isWaitingForEstimatedCost is set.
                    // refreshSelectionState is the only place here that sets that flag.
                    if (isWaitingForEstimatedCost) {
                        handler.removeCallbacks(delayedRunnable2);
                        handler.postDelayed(delayedRunnable2, USER_INTERACTION_DELAY);
                    }
                }
                handler2 = new Handler();
                longPressRunnable = this::resetPinAfterSelect;
                handler2.postDelayed(longPressRunnable, LONG_DELAY);
            } else if (isMainScreenMode()) {
                if (mainMenu != null) {
                    if (isWaitingForEstimatedCost) {
                        handler.removeCallbacks(delayedRunnable2);
                        handler.postDelayed(delayedRunnable2, USER_INTERACTION_DELAY);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (handler2 != null && longPressRunnable != null) {
                handler2.removeCallbacks(longPressRunnable);
                handler2 = null;
                longPressRunnable = null;
            }
            if (isMainScreenMode()) {
                if (mainMenu != null) {
                    if (isWaitingForEstimatedCost) {
                        handler.removeCallbacks(delayedRunnable2);
                        handler.postDelayed(delayedRunnable2, USER_INTERACTION_DELAY);
                    }
                }
                new Handler().postDelayed(this::resumePinAfterCancel, LONG_DELAY);
            } else if (isPreScreenMode()) {
                handler2 = new Handler();
                longPressRunnable = this::resetPinAfterCancel;
                handler2.postDelayed(longPressRunnable, LONG_DELAY);

                // needsRefresh is set on ACTION_DOWN and cleared only here, so at most one
                // geocodeMapCenter call follows per gesture. In main-screen mode the flag is left
                // set.
                if (OrderManager.getInstance().isMapAddressSelectionEnabled() || needsRefresh) {
                    needsRefresh = false;
                    geocodeMapCenter();
                }
            }
        }

        // ACTION_CANCEL is never passed to dispatchMapTouch. DOWN, UP and every other action are,
        // even after the mode-specific handling above.
        if (event.getAction() != MotionEvent.ACTION_CANCEL) {
            dispatchMapTouch(event);
        }
    }

    @Override
    public void onAddressSelectionStarted() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.refresh();

            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            // The map moves to the departure only when that address has coordinates. A departure
            // without them leaves the map where it is.
            if (departure != null && departure.withCoordinates()) {
                mapView.moveToAddress(AddressType.DEPARTURE);
            }
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (auctionView != null) {
            auctionView.setVisibility(View.GONE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }

        refreshMapView();
        // The pin view is checked USER_INTERACTION_DELAY (500 ms) after selection starts.
        new Handler().postDelayed(this::hidePinViewIfNeeded, USER_INTERACTION_DELAY);
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        // Road events need the feature enabled, an authorized user and at least one event type. A
        // null or empty type list returns without a dialog.
        if (!RoadEventsManager.getInstance().isEnabled()
                || !AuthManager.getInstance().isAuthorized()
                || RoadEventsManager.getInstance().getEventTypes() == null
                || RoadEventsManager.getInstance().getEventTypes().size() <= 0) {
            return;
        }

        // The touch position is in view pixels and is converted to a map position for the dialog.
        MapGeoPosition position = mapView.toGeoPosition(event.getX(), event.getY());

        RoadEventCreationDialog dialog = new RoadEventCreationDialog();

        dialog.setListener(this);
        dialog.setPosition(position);
        dialog.show(getSupportFragmentManager(), ROAD_EVENT_CREATION_TAG, this);
    }

    @Override
    protected void activateIfInactive() {
        if (!isActive()) {
            activate();
        }
    }

    @Override
    public void onCityChanged(CityInfo clickedCity) {
        // A city change is applied only while the panel is closed and the city is available.
        // Otherwise just the pin and currentCity are updated.
        if (!isPanelOpen() && isCityAvailable(clickedCity)) {
            CityInfo matchingCity = findMatchingCity(clickedCity);

            CrewTypesManager.getInstance().stopUpdates();

            CityInfo resolvedCity = resolveCity(matchingCity);

            if (resolvedCity != null) {
                CrewTypesManager.getInstance().clear();

                // When the resolved city is already the current one, the crew type is reapplied
                // instead of saving the city again.
                if (isCurrentCity(resolvedCity.getName())) {
                    applyCurrentCrewType(matchingCity);
                } else {
                    saveCity(resolvedCity);
                }

                if (mainMenu != null) {
                    mainMenu.refresh();
                }

                // The pin point is chosen the same way in all three branches: 4 outside the
                // service zone, 0 inside. It is never changed while the panel is open. Keep the
                // branches in step.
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

        // If the list ends up holding exactly one crew type and that type is hidden, the selection
        // is reset. With zero, several, or a null list the selection is kept.
        ListCrewTypes crewListAfterToggle = CrewTypesManager.getInstance().getListCrewTypes();
        if (crewListAfterToggle != null) {
            List<CrewType> crewList = crewListAfterToggle.getCrewTypes();
            if (crewList != null && crewList.size() == 1) {
                CrewType type = crewList.get(0);
                if (type != null
                        && type.isHidden()) {
                    CrewTypesManager.getInstance().resetSelection();
                }
            }
        }

        // Any earlier pending onCityChangeSettled is removed first. When cities change in quick
        // succession, only the last change settles, PRE_SCREEN_DELAY (150 ms) after it.
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }

        delayHandler = new Handler();
        delayedRunnable = this::onCityChangeSettled;
        delayHandler.postDelayed(delayedRunnable, PRE_SCREEN_DELAY);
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

    protected void subscribeToTiles() {
        g8.b_2 tileFlow = MapCacheManager.getInstance().cleanUp()
                .D(f9.a_2.b())
                .e(CacheableTileProvider.cleanUpTiles())
                .D(f9.a_2.b())
                .u(f9.a_2.b());

        m8.a_2 onComplete = MainActivity::noop;
        ErrorReporter onError = ErrorReporter.getInstance();

        j8.b_2 d = tileFlow.B(onComplete, onError::report);
        disposables.c(d);
    }

    @Override
    public void onAdditionalGroupChanged(AdditionalOptionsView additionalGroup) {
        CrewType crewType = CrewTypesManager.getInstance().getSelectedCrewType();
        // No animation runs when no crew type is selected or the selected type is a bus.
        if (crewType == null || crewType.isBusType()) {
            return;
        }

        // The dimension is truncated to whole pixels by the int cast.
        int screenMargin = (int) getResources().getDimension(R.dimen.normal_margin);

        PanelAnimations.animateAdditionalGroup(additionalGroup, bottomPanel,
                MainScreenState.getInstance().isSpecialTransportSelected(),
                PanelAnimations.calculateTranslation(PanelAnimations.measureHeight(additionalGroup.getAdditionalGroup()),
                        mainMenu.getCrewTypeViewHeight(), screenMargin));
    }

    public void refreshSelectionState() {
        List expensesList = ExpensesManager.getInstance().getExpenses();
        if (expensesList != null && !expensesList.isEmpty()) {
            pinView.startSearching();
        }

        // Details are hidden and views animated only on the false-to-true change of
        // isWaitingForEstimatedCost, so repeated touches do not replay the animation.
        if (isMainScreenMode() || isPreScreenMode()) {
            if (!isWaitingForEstimatedCost) {
                mainMenu.hideDetails();
                animateViewsVisibility(false);
            }
            isWaitingForEstimatedCost = true;
            handler.removeCallbacks(delayedRunnable2);
        }

        if (!pinView.isPinShown()) {
            pinView.showPin(true);
        }
    }

    @Override
    public void onMapIdle() {
        if (mapView != null) {
            mapView.refresh();
        }
    }

    @Override
    public void onCityCleared() {
        // The order and the bus stop and route state are cleared before the first crew type is
        // reselected.
        OrderManager.getInstance().clearOrder();
        BusRouteManager.getInstance().setSelectedStop(null);
        BusRouteManager.getInstance().setRouteVisible(false);
        BusRouteManager.getInstance().clear();

        List<CrewType> crewTypeList = CrewTypesManager.getInstance().getCrewTypes();
        if (crewTypeList != null && !crewTypeList.isEmpty()) {
            CrewType crewType = crewTypeList.get(0);

            // The first crew type is selected only when mainMenu exists. Otherwise the previous
            // selection stays.
            if (crewType != null && mainMenu != null) {
                CrewTypesManager.getInstance().setSelectedCrewType(crewType);
                clearOrderDetails();
                MainScreenState.getInstance().setSpecialTransportSelected(false);
                mainMenu.selectCrewType(crewType);
            }
        }

        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }

        updateBonusesBlock();
    }

    public void showSpecialTransportOptions() {
        mainMenu.setDisplayingType(MainMenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenu.refresh();
    }


    @Override
    public void onLocationUpdated() {
        if (mainMenu != null) {
            mainMenu.setNeedToLoadRouteTransport(false);
            mainMenu.setRouteLoading(false);
        }

        if (pinView != null) {
            // The pin is locked for unauthorized users. The lock is recomputed on every location
            // update.
            pinView.setLocked(!AuthManager.getInstance().isAuthorized());
            pinView.setGeocodeInProgress(false);
        }

        // An editable, visible pin is hidden with animation. Otherwise the pin view is refreshed
        // after 200 ms.
        if (pinView != null && (isPreScreenMode() || isPanelOpen())) {
            if (pinView.isPinShown() && isPinEditable()) {
                pinView.setShowPencil(isPreScreenMode());
                pinView.hidePinThen(this::onPinAnimationFinished);
            } else {
                // Integer arithmetic: 500 * 2 / 5 = 200 ms.
                new Handler().postDelayed(this::refreshPinView, USER_INTERACTION_DELAY * 2 / 5);
            }
        }

        if (SavedAddressesProvider.getInstance().getEditedAddressType() == AddressType.DEPARTURE) {
            subscribeToTimeZone();
        }

        // Existing subscriptions are cancelled before startOrderSubscription, so only one order
        // subscription runs after a location update.
        cancelSubscriptions();
        cancelPollSubscription();
        startOrderSubscription();

        updatePinVisibility();
        updateBottomPanelVisibility();

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }

        actionButton.setEnabled(true);

        if (bottomPanel.getVisibility() == View.VISIBLE) {
            animatePanelVisibility(true);
        }
    }

    @Override
    public void onDisplayingTypeChanged() {
        if (mainMenu == null || mapView == null) {
            return;
        }

        if (mainMenu.getPreviousDisplayingType() == MainMenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenu.setNeedToLoadRouteTransport(false);
        }

        if (mainMenu != null) {
            final int selectedCrewsCount = OrderManager.getInstance().getOrder().getAddressesCount();
            final boolean isCurrentCrewSet = OrderManager.getInstance().hasDepartureAddress();
            final boolean isCrewApplied = OrderManager.getInstance().isCostEstimationEnabled();

            // Cost is shown as indeterminate only when estimation is enabled and there is at least
            // one address or a departure. Example: estimation on with 0 addresses and no departure
            // gives a determinate state.
            mainMenu.setIndeterminateCostState(isCrewApplied && (selectedCrewsCount >= 1 || isCurrentCrewSet));
            mainMenu.updateCost();
        }

        if (mapView != null && mainMenu != null) {
            mapView.setBottomPadding(mainMenu.getChildViewsHeight());
        }

        if (OrderManager.getInstance().isMapAddressSelectionEnabled()) {
            // Departure selection, nothing selected and pre-screen all move the map to the
            // departure address. Every other menu state moves it to the arrival address.
            if ((mainMenu.getDisplayingType() == MainMenuDisplayingType.SELECTING_DEPARTURE_ADDRESS)
                    || (mainMenu.getDisplayingType() == MainMenuDisplayingType.NOTHING_SELECTED)
                    || (mainMenu.getDisplayingType() == MainMenuDisplayingType.PRE_SCREEN)) {

                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
                    mapView.moveToAddress(AddressType.DEPARTURE);
                }
            } else {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
                    mapView.moveToAddress(AddressType.ARRIVAL);
                }
            }
        }

        if (mapView != null) {
            // A selected stop or route switches the markers to stops and buses. Otherwise the
            // main-screen crews are shown.
            if (BusRouteManager.getInstance().isStopSelected() || BusRouteManager.getInstance().isRouteSelected()) {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(MarkersDisplayingType.MAIN_SCREEN_CREWS);
            }
            mapView.loadCrews();
            mapView.refresh();
            mapTouchLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomPanel != null) {
            if (LocationState.getInstance().isLocationAvailable()) {
                if (!CrewTypesManager.getInstance().isLoading()) {
                    VisibilityAnimations.animateVisibility(bottomPanel, true, null);
                }
            }
        }

        if (auctionView != null) {
            if (canShowPreorder()) {
                auctionView.setVisibility(View.VISIBLE);
            }
        }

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

        // With special transport selected, both subscriptions are cancelled and no crew count is
        // polled.
        if (MainScreenState.getInstance().isSpecialTransportSelected()) {
            cancelSubscriptions();
            cancelPollSubscription();
        } else {
            refreshOrderState();
            if (shouldShowCrewCount()) {
                cancelPollSubscription();
                subscribeToOrders();
            }
        }

        // The pin is visible exactly when map address selection is enabled. It is not shown while
        // crew types are still loading.
        if (!OrderManager.getInstance().isMapAddressSelectionEnabled()) {
            if (pinView.getVisibility() == View.VISIBLE) {
                VisibilityAnimations.animateVisibility(pinView, false, null);
            }
        } else if ((pinView.getVisibility() != View.VISIBLE) && !CrewTypesManager.getInstance().isLoading()) {
            VisibilityAnimations.animateVisibility(pinView, true, null);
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
            mainMenu.redraw();
        }
    }

    @Override
    public void onConfirmationRequested() {
        // Confirm is disabled before requestConfirmation, so a second tap cannot start another
        // request while it is off.
        mainMenu.setConfirmEnabled(false);
        requestConfirmation(this::onConfirmationResult);
    }

    public void resetConfirmationFlag() {
        isConfirmationShown = false;
    }

    public void showBusStops() {
        if (mainMenu != null) {
            mainMenu.showBusStops();
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkersDisplayingType.STOPS_BUSES_ADDRESSES);
            mapView.loadCrews();
            mapView.refresh();
        }
    }
}
