package ru.zenrenix.taxophone.view.activities;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.gson.Gson;

import cd.CrewTypeManager;

import dd.RouteTransportProvider;

import df.RoutesStore;

import di.AddressType;
import di.DisplayingType;
import di.RequirementsState;

import fe.AppController;
import g8.v_2;

import g9.b_2;

import if_.OrderFlowManager;

import ih.BrowserHelper;
import ih.IntentHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jf.MessageStore;

import kc.SessionManager;

import app.payment.PaymentManager;

import qd.ConfigManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.TabsAndButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import uc.PromotionManager;

import ud.LocationTracker;

import ve.AddressCache;

import vh.CrewTypesListener;
import vh.OrdersListener;
import vh.RouteListener;

import wh.DialogBuilder;

import zc.ClientManager;

/**
 * Main map screen. It receives callbacks from the main menu, the map, the map touch layer, the
 * crew type switch and the order, route and crew type listeners, and keeps the pin, bottom panel,
 * auction view and bonuses button in step with the current crew type and order flow.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView2.Listener, MapView.Listener, MapViewTouchableLayer.Listener, CrewTypesListener.Callback, xh.ActivityListener, OrdersListener.Callback, RouteListener.Callback, CrewTypesSwitch.Listener {
    /**
     * Holds the route transport chain started in onRouteTransportRequested, so that chain's
     * lifetime is tied to this container.
     */
    private final j8.a_2 disposables = new j8.a_2();

    private ImageView currentLocationIcon;
    private View currentLocationButton;

    private boolean mapReady;

    private boolean locationPending;
    /**
     * Starts true, unlike the other pending flags, which start false.
     */
    private boolean firstLocationPending = true;
    private boolean cityCirclePending;
    private boolean roadEventsPending;
    private boolean confirmationShown;
    private boolean addressMissing;
    private boolean addressLoading;
    private boolean cityCircleShown;

    private MapView mapView;
    private PinView pinView;
    private ConstraintLayout bottomPanel;
    private ConstraintLayout bonusesButton;
    private View auctionView;
    private View counterContainer;
    private TextView counterText;
    private CrewTypesSwitch crewTypesSwitch;
    private TextView firstStatusText;
    private Button actionButton;
    private CrewType currentCrewType;
    private Handler uiHandler;
    private Handler navigationHandler;
    private Runnable pendingNavigation;
    private j8.b_2 addressSubscription;
    private j8.b_2 dataSubscription;
    private j8.b_2 crewSubscription;
    private Handler handler;

    MainMenuView2 mainMenu;

    private final b_2 mapMoveSubject = b_2.j0();

    /**
     * currentLocationButton and currentLocationIcon must already be assigned, or this throws. The
     * view found here becomes bottomPanel, is handed to the main menu and is made visible.
     */
    private void initLocationButton() {
        ConstraintLayout bottomPanel = this.bottomPanel = (ConstraintLayout) findViewById(R.id.find_current_location_button);
        this.mainMenu.setLocationButton(bottomPanel);
        MainActivity.this.bottomPanel.setVisibility(View.VISIBLE);

        currentLocationButton.setOnClickListener(this::onLocationClick);

        Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        currentLocationIcon.setImageDrawable(icon);
    }

    private static v_2 reloadOrderFlow(OrderFlowManager orderFlowManager, CreateOrderBundleResponse response) {
        return orderFlowManager.reload().C(f9.a_2.b());
    }

    private void applyCurrentCrewType() {
        onCrewTypeChanged(CrewTypeManager.getInstance().getCurrentCrewType());
    }

    /**
     * Does nothing unless guides are both enabled and present. Map state is cleared before the
     * guides screen starts, and the session ends after it.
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
            SessionManager.getInstance().logout();
        }
    }

    @Override
    public void hidePinView() {
        AnimationUtils.setVisibleAnimated(this.pinView, false, null);
    }

    @Override
    public void hideActionButton() {
        this.actionButton.setVisibility(View.GONE);
    }

    /**
     * The address cache is always cleared. The address is saved as JSON only when one exists, and
     * confirmationShown is reset in both cases.
     */
    public void sendSavedAddress() {
        AddressCache.getInstance().clear();
        AddressBeforeCreating addressBeforeCreating = AppController.getInstance().getAddressBeforeCreating();
        if (addressBeforeCreating != null) {
            String addressesStr = new Gson().toJson(addressBeforeCreating);
            saveAddress(addressesStr);
        }
        confirmationShown = false;
    }

    protected void showSpTransUnavailableDialog() {
        // addressLoading is set before the dialog is shown, so further calls while it is set show
        // no second dialog.
        if (!this.addressLoading) {
            this.addressLoading = true;
            // Not cancelable, so the dialog closes only through the retry button, which redraws
            // the panel.
            new DialogBuilder.Builder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.sp_trans_unavailable_msg)
                    .setPositiveButton(R.string.sp_trans_unavailable_try_again_msg, this::redrawPanel)
                    .setCancelable(false)
                    .setOnDismissListener(MainActivity.this::navigationHandlerClear)
                    .show(DialogBuilder.Builder.defaultStyle());
        }
    }

    @Override
    protected void onResumeChecks() {
        // Returns before touching progress when the screen is not active. True is emitted on
        // mapMoveSubject only when crew type change is allowed.
        if (!isActive()) {
            return;
        }
        setProgressVisible(true);
        if (CrewTypeManager.getInstance().isChangeAllowed()) {
            this.mapMoveSubject.c(Boolean.TRUE);
        }
    }

    @Override
    public void onAddressTypeSelected() {
        if (AddressType.DEPARTURE == SavedAddressesProvider.getInstance().getSelectedAddressType()) {
            subscribeToTimeZone();
        }
    }

    public void cancelPendingNavigation() {
        // Acts only when both a handler and a runnable are stored. Both are then cleared, so the
        // next scheduleNavigation starts fresh.
        if (this.navigationHandler != null && this.pendingNavigation != null) {
            this.navigationHandler.removeCallbacks(this.pendingNavigation);
            this.navigationHandler = null;
            this.pendingNavigation = null;
        }
    }

    @Override
    public void onShareRequested() {
        String pendingShareText = MessageStore.getInstance().getPendingShareText();
        // TextUtils.isEmpty treats null as empty, so without text nothing is shared and the screen
        // stays open.
        if (!TextUtils.isEmpty(pendingShareText)) {
            IntentHelper.shareText(this, pendingShareText);
            exitWithResult();
        }
    }

    @Override
    public void onCurrentOrders() {
        AppController.getInstance().clearOrderSelection();
        CurrentOrdersActivity.start(this, getCurrentOrderId());
    }

    @Override
    public void openStoreListing() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri marketUri = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);

            // Posted to the main looper, so exitWithResult runs after startActivity has returned
            // rather than inside it.
            new Handler(Looper.getMainLooper()).post(this::exitWithResult);
        } else if (isActive()) {
            showSnackbar(rootLayout, R.string.play_market_not_exists_error_msg, true);
        }
    }

    @Override
    public void onChecksPassed() {
        showToastDefault();
    }

    @Override
    public void onLocationReceived() {
        // Set on every call, even when the position below is skipped.
        this.locationPending = true;
        // Runs only until the first usable position has been handled and only without an active
        // order. If the last location is null, cityCircleShown stays false, so a later call can
        // try again.
        if (!cityCircleShown && !AppController.getInstance().hasActiveOrder()) {
            LocationTracker locationTracker = LocationTracker.getInstance();
            if (locationTracker.isEnabled()) {
                locationTracker.setTracking(false);
                Location lastLocation = locationTracker.getLastLocation();
                if (lastLocation != null) {
                    MapGeoPosition position = new MapGeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
                    cityCircleShown = true;
                    locationTracker.setTracking(false);
                    if (isYandexMap()) {
                        // new Handler() binds to the calling thread's looper, so this must be
                        // called on a looper thread. On Yandex maps the position is handled after
                        // a 500 ms delay; other maps geocode at once.
                        new Handler().postDelayed(() -> MainActivity.this.handleGeoPosition(position), 500L);
                    } else {
                        geocodeCurrentPosition(position);
                    }
                }
            }
        }
    }

    @Override
    public void onMapRefreshRequested() {
        if (this.mapView != null) {
            this.mapView.updateMap();
        }
    }

    @Override
    public void onMainMenuReset() {
        if (this.mainMenu != null) {
            AppController.getInstance().resetState();
            this.mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            this.mapView.updateMap();
        }
        if (this.mainMenu != null) {
            this.mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            this.mainMenu.updateMap();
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
     * For a null or bus crew type nothing animates, and the listener is never called.
     */
    @Override
    public void animateCrewTypesIn(View viewToShow, View viewToHideTop, View viewToHideBottom, View[] viewsToHide, int selectedCrewTypeIndex, int defaultCrewTypeIndex, AnimationListenerUtils.Listener listener) {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            AnimationHelper.slideIn(viewToShow, viewToHideTop, viewToHideBottom, viewsToHide, bottomPanel, selectedCrewTypeIndex, defaultCrewTypeIndex, AnimationHelper.offsetViews(AnimationHelper.collectViews(mainMenu.getTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0), wrapMapRefresh(listener));
        }
    }

    @Override
    public void onBottomPaddingChanged() {
        if (this.mapView != null && this.mainMenu != null) {
            // Map padding follows the combined height of the menu's child views, so the map must
            // be redrawn after each change.
            this.mapView.setBottomPadding(this.mainMenu.getChildViewsHeight());
            this.mapView.updateMap();
        }
    }

    @Override
    public void onMainMenuRefresh() {
        mainMenu.updateMap();
    }

    @Override
    public void onRouteTransportRequested() {
        // Requires an active promotion and client info that uses route transport. Old route state
        // and subscriptions are dropped before the new chain starts.
        if (PromotionManager.getInstance().isPromotionActive()) {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
            if (clientInfo != null && clientInfo.isUseRouteTransport()) {
                RoutesStore routesStore = RoutesStore.getInstance();
                resetRouteTransport();
                cancelSubscriptions();
                RouteTransportProvider.getInstance().refresh();
                // Reloads route stops, waits briefly, then fetches and shows the matching routes
                j8.b_2 disposable = RouteTransportProvider.getInstance().getStops()
                        .l(given -> requestRoutes(routesStore, (List) given)).C(f9.a_2.b())
                        .e(500L, TimeUnit.MILLISECONDS).t(i8.a_2.a())
                        .k(given -> shouldLoadRoutes(this, ((Integer) given).intValue())).y(f9.a_2.b())
                        .i(given -> routesForCount(routesStore, (Integer) given))
                        .i(given -> filterRoutes(routesStore, (List) given)).i(given -> prepareRoutes(routesStore, (List) given))
                        .q(i8.a_2.a())
                        .v(given -> showRoutes(this, routesStore, (List) given),
                                given -> handleRoutesError(this, (Throwable) given));
                // Without this the chain is not held with the activity's other subscriptions.
                disposables.c(disposable);
            }
        }
    }

    @Override
    public void onMapIdle() {}

    @Override
    public void onSelectingArrivalAddress() {
        mainMenu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        mainMenu.updateMap();
    }

    public void clearAddressSelection() {
        if (this.mainMenu != null) {
            this.mainMenu.clearAddresses();
        }
    }

    /**
     * As with animateCrewTypesIn, nothing happens for a null or bus crew type.
     */
    @Override
    public void animateCrewTypesOut(TabsAndButtonView viewToHide) {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            AnimationHelper.slideOut(viewToHide, bottomPanel, AnimationHelper.offsetViews(AnimationHelper.collectViews(viewToHide.getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0));
        }
    }

    @Override
    public void onPinShown() {
        AnimationUtils.animateTranslation(bottomPanel, calculateBottomPadding());
        setShowCrewsButtonMargin(calculateBottomPadding());
        animateViewsVisibility(true);
    }

    @Override
    protected void onPreparePanel() {
        if (this.mainMenu != null) {
            this.mainMenu.hideAddressPanel(true);
        }
    }

    @Override
    public void onAddressTypeChanged(AddressType type, String str) {
        // Only a non-departure address with empty or null text counts as missing. Departure never
        // sets addressMissing.
        boolean z = false;
        if (type != AddressType.DEPARTURE && TextUtils.isEmpty(str)) {
            z = true;
        }
        addressMissing = z;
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

    @Override
    public void animateCrewTypesOutWithListener(View viewToShow, View viewToHideBottom, View viewToHideTop, View[] viewsToHide, int selectedCrewTypeIndex, AnimationListenerUtils.Listener listener) {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isBusType()) {
            AnimationHelper.slideInTabs(viewToShow, viewToHideBottom, viewToHideTop, viewsToHide, this.bottomPanel, this.mainMenu.getMenuTabsAndButtonView(), selectedCrewTypeIndex, AnimationHelper.offsetViews(AnimationHelper.collectViews(mainMenu.getTabsAndButtonView().getAdditionalGroup()), mainMenu.getCrewTypeViewHeight(), 0), wrapMapRefresh(listener));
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

    @Override
    public void setPanelVisibility(boolean isVisible) {
        // The auction view is shown only when crew count is shown, no order flow is active,
        // isVisible is true and a preorder is possible. In every other case it is hidden.
        if (shouldShowCrewCount() && !OrderFlowManager.getInstance().isFlowActive()) {
            if (this.auctionView != null) {
                View view = this.auctionView;
                boolean z = isVisible && canShowPreorder();
                view.setVisibility(z ? View.VISIBLE : View.GONE);
            }
        } else if (this.auctionView != null) {
            this.auctionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setBonusesVisible(boolean isVisible) {
        // Shown only when requested and an address is available. The non-short-circuit & evaluates
        // both operands.
        isVisible = isVisible & AppController.getInstance().isAddressAvailable();
        this.bottomPanel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onAuctionDisplay() {
        if (this.mainMenu != null) {
            this.mainMenu.setDisplayingType(DisplayingType.AUCTION);
            this.mainMenu.updateMap();
        }
    }

    @Override
    public void onCrewTypeUpdated() {
        if (pinView != null) {
            // The pin cross is disabled while a promotion is active.
            pinView.setCrossEnabled(!PromotionManager.getInstance().isPromotionActive());
        }
        if (mapView != null) {
            mapView.updateMap();
            if (RoutesStore.getInstance().isRouteSet()) {
                mapView.setTouchedByUser(false);
            }
        }
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        // Delivery and partner types outside a super group always show the pin and bottom panel
        // and reset the order state.
        if (crewType != null && !crewType.isInSuperGroup() && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (pinView != null) {
                AnimationUtils.setVisibleAnimated(pinView, true, MainActivity.this::clearAddressSelectionMode);
            }
            if (bottomPanel != null) {
                AnimationUtils.setVisibleAnimated(bottomPanel, true, null);
            }
            AppController.getInstance().resetState();
            if (mapView != null) {
                mapView.updateMap();
            }
        }
        // Bus types subscribe to buses and hide bonuses. Other types cancel subscriptions, and the
        // bonuses button is only ever shown here, never hidden.
        if (crewType != null && crewType.isBusType()) {
            subscribeToBuses();
            AnimationUtils.setVisibleAnimated(bonusesButton, false, null);
        } else {
            cancelSubscriptions();
            if (canUseBonus()) {
                AnimationUtils.setVisibleAnimated(bonusesButton, true, null);
            }
        }
        if (mapView != null) {
            mapView.updateMap();
        }
        // An active order flow hides the auction and resets auction payment to off with cost 0.
        if (OrderFlowManager.getInstance().isFlowActive()) {
            AnimationUtils.setVisibleAnimated(auctionView, false, null);
            AppController.getInstance().resetState();
            if (pinView != null) {
                AnimationUtils.setVisibleAnimated(pinView, true, MainActivity.this::clearAddressSelectionMode);
            }
            if (bottomPanel != null) {
                AnimationUtils.setVisibleAnimated(bottomPanel, true, null);
            }
            cancelSubscriptions();
            cancelPollSubscription();
            if (mapView != null) {
                mapView.updateMap();
            }
            PaymentManager.getInstance().setAuction(false);
            PaymentManager.getInstance().setAuctionCost(0.0);
            if (mainMenu != null) {
                mainMenu.refreshAll();
            }
        } else {
            // The auction view stays visible only for a non-null, non-bus type that is neither
            // delivery nor partner, with crew count shown and neither cashless nor card allowed.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType()) || !shouldShowCrewCount() || isCashlessAllowed() || isCardAllowed() || crewType == null || crewType.isBusType()) {
                AnimationUtils.setVisibleAnimated(this.auctionView, false, null);
            } else {
                AnimationUtils.setVisibleAnimated(this.auctionView, true, null);
            }
            cancelSubscriptions();
            cancelPollSubscription();
            clearCachedCrews();
            refreshOrderState();
            // Auction payment settings are reset only when the type cannot take auction orders, so
            // a type that can keeps its auction cost.
            if (crewType == null || !crewType.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuction(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
                if (mainMenu != null) {
                    mainMenu.refreshAll();
                }
            }
        }
        // App shortcuts need API level 25 (Android 7.1), where ShortcutManager was added.
        if (Build.VERSION.SDK_INT >= 25) {
            updateShortcuts();
        }
        // Re-read after all the updates above, in case one of them changed the current type.
        currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (mainMenu != null && mainMenu.isAuctionVisible()) {
            showOrderPanel();
        }
        // The switch is refreshed only when it is visible and the type is a non-bus type.
        if (crewTypesSwitch != null && crewType != null && !crewType.isBusType()) {
            if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
                updateCrewTypesSwitch();
            }
        }
    }

    @Override
    protected void onMainMenuData() {
        if (mainMenu != null) {
            mainMenu.refreshCrewTypes();
            mainMenu.updateState();
        }
    }

    @Override
    protected void onAgreementClick() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        // Does nothing unless the crew type uses a client agreement and has a non-empty offer URL.
        if (mainMenu != null && currentCrewType != null && currentCrewType.isUseClientAgreement() && currentCrewType.getAgreementOfferUrl() != null && !currentCrewType.getAgreementOfferUrl().isEmpty()) {
            String agreementOfferUrl = currentCrewType.getAgreementOfferUrl();
            if (agreementOfferUrl == null || agreementOfferUrl.isEmpty()) {
                showToast(R.string.download_agreement_error);
            } else {
                BrowserHelper.open(this, agreementOfferUrl, wd.AppContextHolder.get());
            }
        }
    }

    @Override
    protected void onMainMenuReady() {
        MainMenuView2 mainMenuView2 = this.mainMenu;
        if (mainMenuView2 != null) {
            mainMenuView2.showMainMenu();
        }
    }

    @Override
    public void onContentReady() {
        super.onContentReady();
    }

    /**
     * Only scales between 1 and 0 over 250 ms. Visibility is unchanged, so the view keeps its
     * layout space. ViewPropertyAnimator starts on its own without start().
     */
    public void animateScale(View view, boolean isVisible) {
        view.animate()
                .scaleX(isVisible ? 1F : 0F)
                .scaleY(isVisible ? 1F : 0F)
                .setDuration(250);
    }

    @Override
    public void onPanelUpdated() {
        if (this.auctionView != null && !isPanelOpen()) {
            this.auctionView.setVisibility(canShowPreorder() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onMapReady() {
        onMainMenuData();
    }

    @Override
    public void onDisplayingTypeChanged(DisplayingType displayingType) {
        if (displayingType != null) {
            // A null type is ignored. Both address-selecting types consume the address-changed
            // flag and then lock the drawer.
            switch (displayingType) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS:
                    boolean addressChanged = AppController.getInstance().getAddressState().isAddressChanged();
                    if (this.pinView != null && addressChanged) {
                        AppController.getInstance().getAddressState().setAddressChanged(false);
                        // With a locked order, the flag is still cleared, but the pin and order
                        // state are left alone.
                        if (!AppController.getInstance().isOrderLocked()) {
                            this.pinView.resetPinPosition();
                            cancelSubscriptions();
                            cancelPollSubscription();
                            refreshOrderState();
                        }
                    }
                    break;
                // Only NOTHING_SELECTED unlocks the drawer. It returns early to skip the lock
                // below.
                case NOTHING_SELECTED:
                    unlockDrawerMenu();
                    return;
                // Every other non-null type locks the drawer.
                default:
                    break;
            }
            lockDrawerMenu();
        }
    }

    @Override
    public void onPaymentOptionsShown() {
        super.onPaymentOptionsShown();
        if (this.mainMenu != null) {
            this.mainMenu.setRequirementsState(RequirementsState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onPinPressed() {
        handlePinPressed();
    }

    @Override
    public boolean checkMailErrorAndContinue() {
        // With an auth token it continues at once. Otherwise it shows the no-mail dialog and
        // returns false.
        if (hasAuthToken()) {
            return true;
        }

        RouteListener errorDialog = new RouteListener(RouteListener.ErrorType.NO_MAIL_ERROR);
        errorDialog.setListener(this);
        errorDialog.show(getSupportFragmentManager(), null, this);
        return false;
    }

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
    public void onPaymentFlowResult(boolean back, boolean received) {
        // received takes precedence over back. An invoice is created only with client info and a
        // positive requested amount. Neither flag resets the payment choice and goes back to
        // payment options.
        if (received) {
            if (this.mainMenu == null) {
                return;
            }
            AuthActivity.start(this, false);
            this.mainMenu.setRequirementsState(RequirementsState.NOTHING_SELECTED);
        } else if (back) {
            if (this.mapView != null) {
                double mainMenuInvoice = this.mainMenu.getInvoiceRequestValue();
                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
                if (clientInfo != null && mainMenuInvoice > 0.0d) {
                    createInvoice(new CreateInvoiceParam(clientInfo.getId(), mainMenuInvoice));
                }
            }
        } else if (this.mainMenu != null) {
            this.mainMenu.resetPaymentSelection();
            this.mainMenu.setRequirementsState(RequirementsState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void onTouchTapped(MotionEvent motionEvent) {
        // The caller's event is reused and modified: it is sent as ACTION_DOWN and then as
        // ACTION_UP to make a tap on the map.
        motionEvent.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(motionEvent);
        motionEvent.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(motionEvent);
    }

    @Override
    public void onAddPhoneRequested() {
        if (this.rootLayout != null) {
            hideKeyboard(this.rootLayout);
        }

        if (this.mainMenu != null) {
            this.mainMenu.setRequirementsState(RequirementsState.ADDING_PHONE);
        }
    }

    /**
     * Every view field must be non-null. Only views that are currently visible are scaled.
     */
    public void animateViewsVisibility(boolean isVisible) {
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            animateScale(bottomPanel, isVisible);
        }
        if (bottomBarView.getVisibility() == View.VISIBLE) {
            animateScale(bottomBarView, isVisible);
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

    @Override
    public void onCrewTypeReset() {
        // Order state and all route data are cleared before the client's crew type is chosen. The
        // flow becomes active only when such a type exists and the menu is present.
        AppController.getInstance().clearOrderState();
        RoutesStore.getInstance().setSelectedRoute(null);
        RoutesStore.getInstance().setRouteVisible(false);
        RoutesStore.getInstance().clear();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        CrewType crewTypeForClient = CrewTypeManager.getInstance().getCrewTypeForClient(clientInfo);
        if (crewTypeForClient != null && this.mainMenu != null) {
            clearOrderDetails();
            OrderFlowManager.getInstance().setFlowActive(true);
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

    @Override
    public void scheduleNavigation() {
        // Runs only while navigation is blocked. Any earlier pending run is cancelled first, so at
        // most one updatePinView is pending, 500 ms after the latest call, on the calling thread's
        // looper.
        if (isNavigationBlocked()) {
            cancelPendingNavigation();
            this.navigationHandler = new Handler();
            this.pendingNavigation = () -> updatePinView();
            this.navigationHandler.postDelayed(this.pendingNavigation, 500L);
        }
    }
}
