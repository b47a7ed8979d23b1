package ru.zenrenix.taxophone.view.activities;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import callbacks.MapEventsListener;

import cities.CityManager;

import clients.ClientManager;

import creation.OrderCreator;

import crews.CrewsProvider;

import dialogs.DialogBuilder;

import display.AddressType;
import display.ContentState;
import display.DisplayingType;
import display.MapMarker;
import display.MenuSection;

import fragments.CrewTypesListener;
import fragments.OrdersListener;
import fragments.RouteListener;

import g8.o_2;
import g8.v_2;

import helpers.CollectionUtils;
import helpers.MathUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorLogger;

import mapsettings.MapSettings;

import mapstate.MapStateManager;

import ordering.AppController;

import promotions.PromotionManager;

import referral.ReferralManager;

import routes.RoutesStore;

import routestate.RouteStateManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAlertInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import settings.SettingsProvider;

import transport.TransportUpdatesProvider;

public class MainActivity extends OrderChecksActivity implements MainMenuView2.Listener, MapView.Listener,
        MapViewTouchableLayer.TouchListener, CrewTypesListener.Callback, MapEventsListener, OrdersListener.Callback,
        RouteListener.Callback, CrewTypesSwitch.Listener {
    /**
     * Static, so the suggested route is shared by all instances and survives activity recreation
     * within the process.
     */
    private static RouteInfo routeInfo;
    private View routeTransportView;
    private View shadowView;
    private ProgressBar progressBar;
    private MapView mapView;
    private TextView overlayTitle;
    private TextView overlayMessage;
    MainMenuView2 mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private TextView requirementsCountView;
    private View showAvailableCrewsButton;
    private TextView crewsCountView;
    private boolean transportErrorShown;
    private ConstraintLayout mapControlsLayout;
    private PinView pinView;
    private Button nextButton;
    private j8.b_2 pendingDisposable;
    private OrdersListener orderDialog;
    private boolean pinUpdatePending;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private Runnable pendingPaymentAction;
    private Runnable deferredAction;
    private boolean menuReady;
    private j8.b_2 statusDisposable;
    private CityInfo selectedCity;
    private final j8.a_2 disposables = new j8.a_2();

    /**
     * Static forwarders like this take the activity explicitly and pass straight through to its
     * instance method.
     */
    public static boolean checkDeviceInfoRetry(MainActivity activity, Throwable error) {
        return shouldRetryDeviceInfo(activity, error);
    }

    /**
     * The stored referral code is applied only when the client has none from the server, so an
     * existing code is never replaced.
     */
    private void checkReferralCode() {
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        if (info != null) {
            String code = ReferralManager.getInstance().getStoredRefCode();
            String refCodeFromUsers = info.getRefCodeFromUsers();
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty()) && code != null && !code.isEmpty()) {
                ReferralManager.getInstance().applyRefCode();
            }
        }
    }

    private void showPin() {
        AnimationUtils.setVisibleAnimated(pinView, AppController.getInstance().isAddressSelectionEnabled(), null);
    }

    private static boolean shouldRetryRequest(MainActivity activity, Throwable error) {
        return activity.isRetryableError(error);
    }

    private void showMainScreen() {
        if (mapView != null) {
            AppController.getInstance().resetRoute();
            mapView.refresh();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(ContentState.MAIN_SCREEN_CREWS);
            refreshMapMarkers();
            int addressesCount = AppController.getInstance().getCurrentOrder().getAddressesCount();
            boolean costCalculationNeeded = AppController.getInstance().isCostCalculationNeeded();
            boolean estimatedCost = AppController.getInstance().isEstimatedCost();
            // The cost shows as indeterminate only for estimated pricing that has something to
            // price: at least one address, or a pending cost calculation.
            mainMenu.setIndeterminateCostState(estimatedCost && (addressesCount >= 1 || costCalculationNeeded));
            mainMenu.updateCost();
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null && menu.isExpanded()) {
            if (!pinView.isPinShown()) {
                MainActivity activity = this;
                pinView.show(true, () -> activity.onPinShown());
            } else {
                mainMenu.showCost();
            }
        }
        if (pinView != null) {
            // The pin shows either travel time or a fixed point, never both.
            if (!MapSettings.getInstance().isTimeInPinEnabled(true)) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.update();
        }
        refreshBottomPanel();
        AnimationUtils.setVisibleAnimated(nextButton, false, null);
        if (!AppController.getInstance().isAddressSelectionEnabled()) {
            AnimationUtils.setVisibleAnimated(pinView, false, null);
        }
        if (AppController.getInstance().isAddressSelectionEnabled()) {
            MainActivity activity = this;
            AnimationUtils.setVisibleAnimated(mapControlsLayout, true, () -> activity.onMapControlsShown());
        } else {
            // The controls are slid out and then set to View.INVISIBLE (4) rather than GONE. They
            // keep their layout space, so the map padding set below stays consistent.
            AnimationUtils.slideOut(mapControlsLayout, getMapControlsOffset());
            mapControlsLayout.setVisibility(4);
        }
        setMapPadding(getMapControlsOffset());
        updatePinInfo();
        // Crews are hidden on the map here; the button below may still be shown, but only when
        // allowed and not hidden by settings.
        CrewsProvider.getInstance().setCrewsVisible(false);
        if (canShowCrewsButton() && !SettingsProvider.getInstance().isCrewsHidden()) {
            AnimationUtils.setVisibleAnimated(showAvailableCrewsButton, true, null);
        }
        if (selectedCity != null) {
            // The city is shown after a 1000 ms delay, once the screen changes above have started.
            showCityWithDelay(1000L);
        }
    }

    /**
     * A null city is ignored. Otherwise the city becomes both current and default, is flagged as
     * changed, and is saved.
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
     * Either missing client permission or having neither routes nor stops hides the loading
     * overlay and shows the load error. Both checks can fire in one call.
     */
    private void checkRouteTransport() {
        if (PromotionManager.getInstance().isRouteTransportEnabled()) {
            ClientInfo info = ClientManager.getInstance().getClientInfo();
            if (info == null || !info.isUseRouteTransport()) {
                hideLoadingOverlay();
                showErrorMessage(R.string.route_transport_load_error);
            }
            RoutesStore store = RoutesStore.getInstance();
            List routes = store.getRoutes();
            List stops = store.getStops();
            if ((routes == null || routes.isEmpty()) && (stops == null || stops.isEmpty())) {
                hideLoadingOverlay();
                showErrorMessage(R.string.route_transport_load_error);
            }
        }
    }

    private boolean isDoubleGisVector() {
        return MapSettings.getInstance().getMapType() == MapSettings.MapType.DOUBLE_GIS_VECTOR;
    }

    private void togglePin() {
        if (isSelectingOnMap()) {
            PinView view = pinView;
            if (view != null) {
                view.bounce();
            }
        } else if (isSelectingOnMap()) {
            PinView view = pinView;
            if (view != null) {
                MainActivity activity = this;
                view.show(false, () -> activity.showPin());
            }
        }
    }

    private kb.a_2 retryWithDelay(g8.f_2 errors) {
        return errors.C(error -> shouldRetryWithDelay(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * The count subscription is kept in disposables so it is released together with the other
     * subscriptions. When the feature is off, the transport view is set to View.GONE (8).
     */
    private void subscribeToRouteTransport() {
        if (PromotionManager.getInstance().isRouteTransportEnabled()) {
            o_2 updates = TransportUpdatesProvider.getInstance().getCountUpdates().n(500L, TimeUnit.MILLISECONDS)
                    .S(i8.a_2.a());
            m8.d_2 onCount = count -> handleTransportCount(this, (Integer) count);
            ErrorLogger logger = ErrorLogger.getInstance();
            j8.b_2 disposable = updates.X(onCount, error -> logger.log((Throwable) error));
            disposables.c(disposable);
        } else {
            routeTransportView.setVisibility(8);
        }
    }

    public static v_2 deviceInfoRequest(DeviceInfo info) {
        return createDeviceInfoRequest(info);
    }

    public static void deliverLoadedItems(MainActivity activity, List list) {
        activity.showLoadedItems(list);
    }

    /**
     * Returns false when the stops tab is picked, true for any other tab. Subscriptions are
     * dropped before routes and stops are cleared, and the stops are shown only after the menu is
     * updated.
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

    /**
     * Dropping the handler and runnable references ends the pending geocode step, and the next
     * geocode starts with fresh ones.
     */
    private void onPinHiddenAfterUpdate() {
        pinView.setGeocodeInProgress(false);
        pinView.update();
        pinView.stopProgress();
        geocodeHandler = null;
        geocodeRunnable = null;
    }

    private v_2 createOrderWithRetry(OrderCreator creator, OrderForCreatingResponse response) {
        return creator.create().x(errors -> orderRetryHandler(this, (g8.f_2) errors)).C(f9.a_2.b());
    }

    /**
     * The city circle center is preferred when it is defined. Otherwise the last known position is
     * used, and with neither the map does not move.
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
        return shouldRetryShortcuts(activity, error);
    }

    /**
     * Acts only in route state 1: the drawn route is cleared, the state is reset, and a map
     * refresh is flagged.
     */
    private void resetRouteIfNeeded() {
        if (RouteStateManager.getInstance().getState() == 1) {
            MapView map = mapView;
            if (map != null) {
                map.clearRoute();
            }
            RouteStateManager.getInstance().reset();
            MapStateManager.getInstance().setNeedsRefresh(true);
        }
    }

    private static void noOp() {}

    private void hidePinAfterUpdate() {
        if (pinView.isPinShown()) {
            updatePinInfo();
            MainActivity activity = this;
            pinView.hide(() -> activity.onPinHiddenAfterUpdate());
        }
    }

    private void onCrewSelected() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setOrderInProgress(true);
        }
    }

    private void restoreDepartureAddress(boolean animate) {
        AppController.getInstance().restoreDeparture();
        CityInfo currentCity = CityManager.getInstance().getCurrentCity();
        AddressBeforeCreating departure = AppController.getInstance().getDepartureAddress();
        if (departure != null && !departure.isEmptyAddress()) {
            LocationProvider provider = LocationProvider.getInstance();
            boolean cityDiffers = true;
            CityInfo addressCity = provider.findCity(departure, true);
            if (addressCity != null) {
                // The city change is applied before the map is refreshed, so the refresh sees the
                // city found for the departure address.
                onCityChanged(addressCity);
            }
            if (mapView != null) {
                // Recentering is requested only when both cities are known and their geo object
                // ids differ. A missing city on either side leaves the map where it is.
                boolean needsRecenter = addressCity == null || currentCity == null
                        || addressCity.getGeoObjectId() == currentCity.getGeoObjectId() ? false
                        : cityDiffers;
                mapView.setNeedsRecenter(needsRecenter);
                mapView.refresh();
                mapView.update();
            }
        }
    }

    /**
     * The address type is set both for selection by moving and as the selected type, so the map
     * and the pin agree on the departure address.
     */
    private void showPreScreen() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.PRE_SCREEN);
        }
        MapView map = mapView;
        if (map != null) {
            AddressType type = AddressType.DEPARTURE;
            map.setAddressTypeToSelectByMoving(type);
            mapView.selectAddressType(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(0);
        }
    }

    public static void onOrderResponse(MainActivity activity, OrderForCreatingResponse response)
            throws OrderForCreatingResponse.OrderCheckException, OrderForCreatingResponse.RouteCheckException,
            OrderForCreatingResponse.OrderCreateException {
        activity.handleOrderResponse(response);
    }

    public static kb.a_2 networkRetryHandler(MainActivity activity, g8.f_2 errors) {
        return activity.retryOnNetworkError(errors);
    }

    /**
     * The field is nulled after disposing, so a second call does nothing.
     */
    private void disposePending() {
        j8.b_2 disposable = pendingDisposable;
        if (disposable != null) {
            disposable.f();
            pendingDisposable = null;
        }
    }

    private void showNothingSelected() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            mainMenu.update();
        }
    }

    private void onPinHiddenAfterRefresh() {
        pinView.setGeocodeInProgress(false);
        pinView.update();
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
     * Until the menu is ready the request is only stored, and a later call overwrites an earlier
     * one, so only the most recent deferred action is kept.
     */
    private void togglePaymentOptions() {
        if (menuReady) {
            MainMenuView2 menu = mainMenu;
            if (menu != null) {
                if (menu.getDisplayingType() == DisplayingType.SELECTING_PAYMENT_OPTIONS) {
                    mainMenu.closePanel();
                } else {
                    mainMenu.open(MenuSection.SELECTING_PAYMENT_OPTIONS);
                }
            }
        } else {
            MainActivity activity = this;
            pendingPaymentAction = () -> activity.openPaymentOptions();
        }
    }

    /**
     * A marker at 0.0 latitude or 0.0 longitude is treated as having no position, so nothing is
     * removed for it.
     */
    private void removeAddressAtMarker(MapMarker marker) {
        if (marker != null && marker.getPosition() != null && marker.getPosition().latitude != 0.0
                && marker.getPosition().longitude != 0.0) {
            // Both sides are rounded to 6 decimals before the exact == comparison, so small
            // floating-point drift still matches. For example, 55.7558261 and 55.75582609 both
            // become 55.755826.
            LatLng position = new LatLng(MathUtils.round(marker.getPosition().latitude, 6),
                    MathUtils.round(marker.getPosition().longitude, 6));
            List addresses = AppController.getInstance().getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                int size = addresses.size();
                for (int i = 0; i < size; i++) {
                    AddressBeforeCreating address = (AddressBeforeCreating) addresses.get(i);
                    if (address != null) {
                        // The rounding is applied to a new AddressBeforeCreating built from the
                        // stored entry; setLatitude and setLongitude are never called on the
                        // stored entry itself.
                        AddressBeforeCreating rounded = new AddressBeforeCreating(address);
                        rounded.setLatitude(MathUtils.round(rounded.getLatitude(), 6));
                        rounded.setLongitude(MathUtils.round(rounded.getLongitude(), 6));
                        if (position.longitude == rounded.getLongitude() && position.latitude == rounded.getLatitude()) {
                            AppController controller = AppController.getInstance();
                            i--;
                            controller.removeAddress(i);
                            // Stops at the first match, so at most one address is removed per call
                            // even if several share the rounded point.
                            return;
                        }
                    }
                }
            }
        }
    }

    public static v_2 gpayRequest(String data, GpayTransaction transaction) {
        return createGpayRequest(data, transaction);
    }

    /**
     * This undoes the raise done in onLocationClicked, but only while the pin is not shown.
     */
    private void hidePinIfNeeded() {
        PinView view = pinView;
        if (view != null && !view.isPinShown()) {
            pinView.setRaised(false);
        }
    }

    private void hidePinAfterRefresh() {
        if (pinView.isPinShown()) {
            updatePinInfo();
            MainActivity activity = this;
            pinView.hide(() -> activity.onPinHiddenAfterRefresh());
        }
    }

    /**
     * Teardown order matters: the order dialog is dismissed and the views are reset before the
     * order is cleared. Crew selection is started last, then the progress indicator is hidden.
     */
    private void onOrderCreated(Boolean created) {
        AppController.getInstance().setOrderCreated(true);
        mainMenu.setOrderInProgress(true);
        AppController.getInstance().setRouteChanged(false);
        DialogFragment dialog = orderDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        resetOrderViews();
        AppController.getInstance().clearOrder();
        resetOrderState();
        // Forces the route to be rebuilt and the map recentered for the next order, since the
        // current one was just cleared.
        RouteStateManager.getInstance().setNeedsUpdate(true);
        MapView map = mapView;
        if (map != null) {
            map.setNeedsRecenter(true);
        }
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.reset();
        }
        MainActivity activity = this;
        SelectCrewActivity.start(this, () -> activity.onCrewSelected(), () -> activity.onCrewSelectionClosed());
        showProgress(false, null);
    }

    private void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * As in showPreScreen, both map settings are set to ARRIVAL so the map and the pin agree.
     */
    private void showArrivalSelection() {
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
        MapView map = mapView;
        if (map != null) {
            AddressType type = AddressType.ARRIVAL;
            map.setAddressTypeToSelectByMoving(type);
            mapView.selectAddressType(type);
        }
        PinView view = pinView;
        if (view != null) {
            view.setPoint(2);
        }
    }

    public static boolean checkLoadingErrorRetry(MainActivity activity, Throwable error) {
        return isLoadingErrorRetryable(activity, error);
    }

    public static void handleLoadingError(MainActivity activity, Throwable error) {
        activity.onLoadingError(error);
    }

    /**
     * The menu switches to NOTHING_SELECTED 1000 ms later, while crews are hidden at once. The
     * subscription is added to disposables so it is released with the others.
     */
    private void scheduleNothingSelected() {
        g8.b_2 timer = g8.b_2.E(1000L, TimeUnit.MILLISECONDS).D(f9.a_2.b()).u(i8.a_2.a());
        MainActivity activity = this;
        m8.a_2 action = () -> activity.showNothingSelected();
        ErrorLogger logger = ErrorLogger.getInstance();
        j8.b_2 disposable = timer.B(action, error -> logger.log((Throwable) error));
        disposables.c(disposable);
        CrewsProvider.getInstance().setCrewsVisible(false);
    }

    private void onCrewsClicked(View view) {
        if (mainMenu != null && canShowAvailableCrews()) {
            mainMenu.showAvailableCrews();
            if (isSelectingOnMap()) {
                MainActivity activity = this;
                // The pin is lowered 250 ms after the crews panel opens. The Handler is created on
                // the click thread, so the runnable runs there.
                new Handler().postDelayed(() -> activity.hidePinIfNeeded(), 250L);
            }
        }
    }

    /**
     * A pending update is honoured once even when address selection is off, and the flag is
     * cleared so it does not repeat.
     */
    private void refreshPinIfNeeded() {
        if (AppController.getInstance().isAddressSelectionEnabled() || pinUpdatePending) {
            pinUpdatePending = false;
            updatePinInfo();
        }
    }

    private void applySuggestedRoute(OrderForCreatingResponse.RouteCheckException exception) {
        routeInfo = exception.getOrderInfo().getRouteInfo();
        crewTypesSwitch.update();
    }

    /**
     * Raised at most once per flag lifetime: the flag is set before the dialog is built, so
     * repeated errors do not stack dialogs.
     */
    private void showTransportAttrError(String message) {
        if (!transportErrorShown) {
            transportErrorShown = true;
            // The message is expected to carry its display text between a first and a last "^^^"
            // marker; +3 skips the opening marker. For example, "x^^^Text^^^y" yields "Text".
            String text = message.substring(message.indexOf("^^^") + 3, message.lastIndexOf("^^^"));
            MainActivity activity = this;
            new DialogBuilder.Builder(this).setTitle(R.string.dialog_alert_title).setMessage(text)
                    .setPositiveButton(R.string.sp_transport_attr_error_pos_btn, () -> activity.onTransportErrorPositive())
                    .setNegativeButton(R.string.app_error_dialog_btn, () -> activity.onTransportErrorNegative())
                    .setOnDismiss(() -> activity.onTransportErrorDismissed()).setCancelable(false)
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
     * The button starts disabled. It is View.INVISIBLE (4) rather than GONE when crews cannot be
     * shown, so the layout does not shift.
     */
    private void initCrewsButton() {
        (showAvailableCrewsButton = findViewById(R.id.show_available_crews_button)).setEnabled(false);
        showAvailableCrewsButton.setVisibility(!canShowAvailableCrews() ? 4 : 0);
        crewsCountView = (TextView) findViewById(R.id.crews_count);
        MainActivity activity = this;
        findViewById(R.id.crews_clickable).setOnClickListener(view -> activity.onCrewsClicked(view));
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.crews_img)).setImageDrawable(drawable);
    }

    /**
     * getSystemService can return null, so vibration is skipped then. The pin is raised only while
     * it is not shown.
     */
    private void onLocationClicked(View view) {
        LocationProvider.getInstance().resetPosition();
        Vibrator vibrator = (Vibrator) getSystemService("vibrator");
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }
        MapView map = mapView;
        if (map != null) {
            map.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(getLocationRequest(), true);
        PinView pin = pinView;
        if (pin != null && !pin.isPinShown()) {
            pinView.setRaised(true);
        }
        setFollowLocation(false);
        MainMenuView2 menu = mainMenu;
        if (menu != null) {
            menu.setLocationRequested(true);
        }
    }

    private void onPinHidden() {
        pinView.setGeocodeInProgress(false);
        pinView.update();
        pinView.stopProgress();
        geocodeHandler = null;
        geocodeRunnable = null;
    }

    private void recreateOrder() {
        showProgress(true, getString(R.string.progress_dialog_create_order));
        AppController.getInstance().prepareOrder();
        AppController.getInstance().setOrderEdited(false);
        createOrder();
    }

    /**
     * One line, Gravity.START (8388611); the route transport overlay instead uses two centered
     * lines with no message.
     */
    private void showWorkInProgress() {
        overlayTitle.setLines(1);
        overlayTitle.setGravity(8388611);
        overlayTitle.setText(R.string.work_in_progress_title);
        overlayMessage.setText(R.string.work_in_progress_msg);
        shadowView.setBackgroundResource(R.color.funds_filling_shadow_color);
        shadowView.setVisibility(0);
        progressBar.setVisibility(0);
        overlayTitle.setVisibility(0);
        overlayMessage.setVisibility(0);
    }

    public static boolean filterFlag(MainActivity activity, Boolean flag) {
        return activity.isFlagSet(flag);
    }

    public static v_2 storeSettings(SettingsProvider provider, Map map) {
        return saveSettings(provider, map);
    }

    public static kb.a_2 serverRetryHandler(MainActivity activity, g8.f_2 errors) {
        return activity.retryOnServerError(errors);
    }

    private void initMainScreen() {
        initBaseViews();
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        if (AppController.getInstance().getCurrentOrder().getDepartureAddress() != null && isSelectingOnMap()) {
            if (AppController.getInstance().getCurrentOrder().getDepartureAddress() != null && isSelectingOnMap()) {
                pinView.hide(null);
            }
        } else {
            pinView.show(false, null);
        }
        if (!ViewCompat.S(mainMenu)) {
            addToContainer(R.id.main_activity_view_container, mainMenu);
        }
        initMenuButtons();
        initCrewsButton();
        initRouteTransportViews();
        initLocationButton();
        // Pending saved addresses are cleared only after the views are built.
        provider.setPendingDeparture(null);
        provider.setPendingArrival(null);
    }

    private void onCurrentOrdersClicked(View view) {
        AppController.getInstance().markOrdersViewed();
        CurrentOrdersActivity.start(this, getCurrentOrderId());
    }

    private void hidePin() {
        if (pinView.isPinShown()) {
            MainActivity activity = this;
            pinView.hide(() -> activity.onPinHidden());
        }
    }

    private void onOrderCreateError(Throwable error) {
        OrdersListener dialog = orderDialog;
        if (dialog != null && dialog.isDialogShowing()) {
            orderDialog.dismiss();
        }
        // Only a route check failure gets a dialog: suggested routes if the server sent any,
        // otherwise an order error. Every error is still logged, and the progress indicator is
        // hidden.
        if (error instanceof OrderForCreatingResponse.RouteCheckException) {
            OrderForCreatingResponse.RouteCheckException exception = (OrderForCreatingResponse.RouteCheckException) error;
            if (exception.getOrderInfo() != null && exception.getOrderInfo().getRouteInfo() != null
                    && !CollectionUtils.isEmpty(exception.getOrderInfo().getRouteInfo().getRouteSuggests())) {
                MainActivity activity = this;
                // Accepting a suggestion only stores the route and refreshes the switch; the
                // second callback starts a new order attempt.
                showRouteSuggests(exception.getOrderInfo(), () -> activity.applySuggestedRoute(exception),
                        () -> activity.recreateOrder(), null);
            } else {
                OrderAlertInfo alertInfo = AppController.getInstance().getOrderAlertInfo();
                // Retry is offered only when alert info exists and allows it; missing alert info
                // means no retry.
                showOrderError(error.getMessage(), alertInfo != null && alertInfo.isRetryAllowed(), false,
                        getErrorDialogCallback());
            }
        }
        ErrorLogger.getInstance().log(error);
        showProgress(false, null);
    }

    /**
     * Two lines, Gravity.CENTER (17); the message is cleared so only the title shows.
     */
    private void showRouteTransportLoading() {
        overlayTitle.setLines(2);
        overlayTitle.setGravity(17);
        overlayTitle.setText(R.string.route_transport_load_msg);
        overlayMessage.setText(null);
        shadowView.setBackgroundResource(R.color.route_transport_shadow_color);
        shadowView.setVisibility(0);
        progressBar.setVisibility(0);
        overlayTitle.setVisibility(0);
        overlayMessage.setVisibility(0);
    }

    public static void selectHistoryAddress(MainActivity activity, HistoryAddress address) {
        activity.onHistoryAddressSelected(address);
    }
}
