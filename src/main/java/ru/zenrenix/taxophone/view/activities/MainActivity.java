package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;

import routing.RoutesStore;

import menu.AddressType;
import menu.DisplayingType;
import menu.SelectionState;

import ordering.AppController;

import g8.o_2;
import g8.t_2;
import g8.v_2;

import g9.b_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.payment.PaymentManager;

import cities.CityManager;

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
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import promo.PromotionManager;

import panels.CrewTypesListener;
import panels.OrdersListener;
import panels.RouteListener;

import texts.TextFormatter;
import texts.ViewListener;

import clients.ClientManager;

import specials.SpecialTransportManager;
import crewtypes.CrewTypesManager;
import requirements.RequirementsManager;
import links.LinkDataManager;
import utils.CollectionUtils;
import utils.ScreenUtils;
import logging.ErrorLogger;
import analytics.AnalyticsManager;
import codes.CodeProvider;
import timezones.TimeZoneManager;
import dialogs.AlertDialogFragment;

/**
 * Главный экран: карта, меню, заказ такси.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView2.MenuListener, MapView.MapListener,
        MapViewTouchableLayer.TouchListener, CrewTypesListener.Callback, ViewListener, OrdersListener.Callback,
        RouteListener.Callback, CrewTypesSwitch.Callback {
    /**
     * Static, so it outlives any one instance. launch() resets it to false, and startFromRoute()
     * and startWithRoute() set it to true just before starting the activity.
     */
    private static boolean openedFromExternal;
    /**
     * The route handed over by startWithRoute(). It is static because the Intent carries no
     * extras. applyPendingRoute() consumes it and always clears it.
     */
    private static RouteInfo pendingRouteInfo;
    private View loadingView;
    private boolean cityChangeDialogShown;
    private View currentLocationButton;
    private ProgressBar progressBar;
    private MapView mapView;
    private TextView firstStatusText;
    private MapViewTouchableLayer mapTouchLayer;
    private TextView secondStatusText;
    MainMenuView2 mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mapViewContainer;
    private ConstraintLayout bonusesLayout;
    private View ordersButton;
    private CrewType currentCrewType;
    private TextView ordersCountText;
    private Handler delayHandler;
    private View badgeView;
    private Runnable delayedRunnable;
    private TextView crewCountText;
    private boolean bonusEnabled;
    private ConstraintLayout bottomPanel;
    private boolean firstLocationPending;
    private PinView pinView;
    private boolean pinPositionPending;
    private Button actionButton;
    private j8.b_2 heightSubscription;
    private OrdersListener ordersPanel;
    private View optionsButton;
    private ImageView currentLocationIcon;
    private Handler pinHandler;
    private Runnable pinRunnable;
    private boolean layoutReady;
    private boolean addressLoading;
    private boolean awaitingCost;
    private j8.b_2 dataSubscription;
    private j8.b_2 loadSubscription;
    private j8.b_2 orderSubscription;
    private j8.b_2 crewSubscription;
    private Handler cityHandler;
    private Runnable cityRunnable;
    private j8.b_2 preliminarySubscription;
    private boolean cityCirclePending;
    private boolean cityCircleShown;
    private Handler layoutHandler;
    private Runnable layoutRunnable;
    private Handler heightHandler;
    private Runnable heightRunnable;
    private Runnable deferredAction;
    private Handler longPressHandler;
    private Runnable longPressRunnable;
    private boolean roadPending;
    private j8.b_2 addressSubscription;
    private j8.b_2 timeSubscription;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private int itemsCount;
    private int zonesCount;
    private boolean timeSelectionPending;
    private boolean confirmationShown;
    private CityInfo currentCity;
    /**
     * Holds every subscription started here, so they can be released together.
     */
    private final j8.a_2 disposables = new j8.a_2();
    private boolean needsRefresh = false;
    /**
     * Starts as true for each new instance.
     */
    private boolean authPending = true;
    private final b_2 mapMoveSubject = b_2.j0();

    public static boolean checkCrewGroupAvailable(MainActivity activity, int i) {
        return activity.isCrewGroupAvailable(i);
    }

    private void resetToDeparture() {
        MapView view = mapView;
        // Needs both the map and the menu. The map then moves the departure address, and the pin
        // point is reset to 0.
        if (view != null && mainMenu != null) {
            AddressType addressType = AddressType.DEPARTURE;
            view.setAddressTypeToSelectByMoving(addressType);
            mapView.selectAddressType(addressType);
            mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
            pinView.setPoint(0);
        }
    }

    private static v_2 requestSpecialCrews(SpecialTransportManager manager, Map map) {
        return manager.loadCrews(manager.getRequestParams()).C(f9.a_2.b());
    }

    private void lowerPin() {
        pinView.lower();
    }

    private void updateButtons() {
        updateOrdersButton();
        updateBonusesButton();
        updateCrewTypesSwitch();
    }

    public static v_2 loadCrewsAfter(MainActivity activity, List list) {
        return activity.loadCrewsSource(list);
    }

    private void initOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        MainActivity activity = this;
        findViewById(R.id.orders_clickable).setOnClickListener(view1 -> activity.onOrdersClicked(view1));
        ordersCountText = findViewById(R.id.orders_count);
        updateOrdersCount();
        TextView view = findViewById(R.id.orders_title);
        // The title is limited to the screen width divided by 2.75. For example, 1080 px gives at
        // most 392 px.
        view.setMaxWidth((int) (ScreenUtils.getScreenWidth() / 2.75));
        view.setText(R.string.orders_button_title);
    }

    private void resetMenu() {
        mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        mainMenu.resetSelection();
        mainMenu.setInteractionEnabled(true);
    }

    /**
     * Needs a ready map, pin animation turned on and a departure address. The pin is lowered only
     * after the current animation ends.
     */
    private void animatePinIfNeeded() {
        if (isMapReady() && AppController.getInstance().isPinAnimationEnabled()
                && AppController.getInstance().getDepartureAddress() != null) {
            MainActivity activity = this;
            pinView.doAfterAnimation(() -> activity.lowerPin());
        }
    }

    private static void logThrowable(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    private void reloadOrders() {
        loadOrders();
        MainMenuView2 menuView = mainMenu;
        if (menuView != null) {
            menuView.refresh();
        }
    }

    private void showCodeAppliedMessage() {
        // -1 is Snackbar.LENGTH_SHORT.
        Snackbar snackbar = Snackbar.make(rootLayout, R.string.code_applied_success_msg, -1);
        MainActivity activity = this;
        snackbar.setAction(R.string.code_applied_action_msg, view -> activity.onCodeAppliedAction(view));
        snackbar.Z();
    }

    public static v_2 applyRoutes(RoutesStore store, List list) {
        return updateRoutes(store, list);
    }

    public static void handlePositionChanged(MainActivity activity, Pair pair) {
        activity.onPositionChanged(pair);
    }

    /**
     * Shortcuts are refreshed only when the feature is on and special transport is inactive. The
     * list is built from the saved addresses once they load.
     */
    private void updateShortcutsIfNeeded() {
        if (AppController.getInstance().isShortcutsEnabled() && !SpecialTransportManager.getInstance().isActive()) {
            ShortcutManager systemService = getSystemService(ShortcutManager.class);
            List list = new ArrayList<>();
            t_2 single = SavedAddressesProvider.getInstance().getSavedAddresses().C(f9.a_2.b()).t(i8.a_2.a());
            ErrorLogger logger = ErrorLogger.getInstance();
            j8.b_2 disposable = single.A(addresses -> updateShortcuts(this, list, systemService, (List) addresses),
                    error -> logger.log((Throwable) error));
            disposables.c(disposable);
        }
    }

    private void onCrewTypesLoaded(List list) {
        if (mainMenu != null) {
            MainActivity activity = this;
            // resetMenu() runs 1000 ms later on a new Handler. That Handler is not stored, so
            // nothing here cancels it.
            new Handler().postDelayed(() -> activity.resetMenu(), 1000L);
        }
        refreshCrewTypes();
        mainMenu.refreshCrews();
    }

    private void lowerPinOnMapMove() {
        pinView.lower();
    }

    private static boolean isErrorHandled(MainActivity activity, Throwable error) {
        return activity.handleThrowable(error);
    }

    /**
     * Clears the fields only when both handler and runnable are set. A handler without a runnable
     * stays as it is.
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

    private void showCityChangeDialog(CityInfo info) {
        // The dialog is offered at most once per instance. The flag is set even when either city
        // is null and no dialog appears.
        if (!cityChangeDialogShown) {
            cityChangeDialogShown = true;
            CityInfo currentInfo = CityManager.getInstance().getCurrentCity();
            if (info != null && currentInfo != null) {
                // setCancelable(false) leaves only the yes or no buttons to close the dialog.
                new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_alert_title)
                        .setMessage(TextFormatter.formatCityChange(currentInfo.getName(), info.getName()))
                        .setPositiveButton(android.R.string.yes, this::onCityChangeConfirmed)
                        .setNegativeButton(android.R.string.no, this::onCityChangeDeclined)
                        .setCancelable(false).show(AlertDialogFragment.Builder.defaultTag());
            }
        }
    }

    public static void handleBundleError(MainActivity activity, Throwable error) {
        activity.onBundleLoadError(error);
    }

    public static boolean checkCrewsLoadError(MainActivity activity, Throwable error) {
        return isCrewsLoadErrorHandled(activity, error);
    }

    private void scheduleLayoutUpdate() {
        layoutHandler = new Handler();
        MainActivity activity = this;
        Runnable runnable = layoutRunnable = () -> activity.updateLayout();
        // The layout update runs 150 ms later. cancelLayoutUpdate() can remove it before then.
        layoutHandler.postDelayed(runnable, 150L);
    }

    private void onBundleLoadError(Throwable error) {
        // Errors are routed by message text. An exact "special transport unavailable" hides that
        // option and re-enables the menu. A message starting with "attr error" is shown as an
        // attribute error. Anything else, including a null message, becomes the generic
        // order-creation error.
        if (error.getMessage() != null && error.getMessage().equals("special transport unavailable")) {
            showSpecialTransportUnavailable();
            mainMenu.hideSpecialTransport();
            mainMenu.setInteractionEnabled(true);
        } else if (error.getMessage() != null && error.getMessage().startsWith("attr error")) {
            showAttributeError(error.getMessage());
        } else {
            onOrderCreationError();
        }
    }

    private void updateMenuAddresses() {
        MainMenuView2 menuView = mainMenu;
        if (menuView != null) {
            menuView.updateAddresses();
        }
    }

    private kb.a_2 retryWithDelay(g8.f_2 errors) {
        // Delay before a retry is 3000 ms. isRetryableError decides which errors are retried.
        return errors.C(error -> isRetryableError(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Запускает MainActivity.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Reset here so a flag left over from an earlier external start does not carry into a
        // plain launch.
        openedFromExternal = false;
        context.startActivity(intent);
    }

    public static void deliverSavedAddresses(MainActivity activity, List list) {
        activity.onSavedAddressesLoaded(list);
    }

    public static void deliverCodeResponse(MainActivity activity, CodeResponse response) {
        activity.onCodeResponse(response);
    }

    private void applyPendingCode() {
        PromotionManager promotionManager = PromotionManager.getInstance();
        CodeProvider codeProvider = CodeProvider.getInstance();
        if (!promotionManager.isCodeCheckPending()) {
            return;
        }
        ClientInfo info = ClientManager.getInstance().getClientInfo();
        if (info == null) {
            return;
        }
        String code = CodeProvider.getInstance().getEnteredCode();
        // The code entered by the user takes priority. The stored promo code is used only when
        // nothing was entered.
        if (code == null || code.isEmpty()) {
            code = promotionManager.getPromoCode();
        }
        String refCodeForSharing = ClientManager.getInstance().getClientInfo().getRefCodeForSharing();
        // Собственный реферальный код клиента не применяется
        if (code != null && !code.isEmpty() && refCodeForSharing != null && !refCodeForSharing.isEmpty()
                && code.equalsIgnoreCase(refCodeForSharing)) {
            // The promo code is reset so the client's own referral code is not offered again on
            // the next call.
            promotionManager.resetPromoCode();
            return;
        }
        boolean canUsePromoCodes = info.isCanUsePromoCodes();
        boolean canUseReferralCodes = info.isCanUseReferralCodes();
        boolean referralUsed = codeProvider.isReferralUsed();
        // Goes ahead only when a code came from a link or a promo code is stored. The client must
        // also be allowed promo codes, or be allowed referral codes and not have used one yet.
        if ((promotionManager.isCodeFromLink()
                || promotionManager.getPromoCode() != null && !promotionManager.getPromoCode().isEmpty())
                && (canUsePromoCodes || canUseReferralCodes && !referralUsed)) {
            String codeToApply;
            // A non-empty link code wins over the stored promo code.
            if (promotionManager.getLinkCode() != null && !promotionManager.getLinkCode().isEmpty()) {
                codeToApply = promotionManager.getLinkCode();
            } else {
                codeToApply = promotionManager.getPromoCode();
            }
            String appliedCode = CodeProvider.getInstance().getAppliedCode();
            // Skips the check when this code equals the one already applied, so the same code is
            // never checked twice.
            if (codeToApply != null && !codeToApply.isEmpty() && !codeToApply.equals(appliedCode)) {
                promotionManager.startCodeCheck();
                String finalCode = codeToApply;
                // The check starts 3000 ms after startCodeCheck() marks it as running. The
                // subscription is kept in disposables with the others.
                o_2 observable = o_2.c0(3000L, TimeUnit.MILLISECONDS)
                        .B(delay -> checkCodeAfterDelay(codeProvider, finalCode, (Long) delay))
                        .a0(f9.a_2.b()).S(i8.a_2.a());
                ErrorLogger logger = ErrorLogger.getInstance();
                j8.b_2 disposable = observable.X(
                        response -> onCodeChecked(this, promotionManager, finalCode, (CodeResponse) response),
                        error -> logger.log((Throwable) error));
                disposables.c(disposable);
            }
        }
    }

    /**
     * false does nothing. Each request chain goes into disposables so it is released with the
     * others.
     */
    private void loadSpecialTransport(boolean shouldLoad) {
        if (shouldLoad) {
            SpecialTransportManager manager = SpecialTransportManager.getInstance();
            j8.b_2 disposable = manager.createOrderBundle().C(f9.a_2.b())
                    .l(response -> prepareBundle(manager, (CreateOrderBundleResponse) response))
                    .l(map -> loadSpecialCrews(manager, (Map) map)).t(i8.a_2.a())
                    .A(list -> onSpecialTransportCrewsLoaded(this, (List) list),
                            error -> handleBundleError(this, (Throwable) error));
            disposables.c(disposable);
        }
    }

    private void updateMenuPrices() {
        mainMenu.updatePrices();
    }

    private void setItemsCount(List list) {
        // A null or empty list both give 0.
        itemsCount = list != null && !list.isEmpty() ? list.size() : 0;
    }

    /**
     * Back is consumed in this order: an open drawer closes first, then an expanded menu
     * collapses. Only after that does the activity finish.
     */
    private void handleBackPressed() {
        DrawerLayout drawer = drawerLayout;
        // 8388611 — Gravity.START
        if (drawer != null && drawer.A(8388611)) {
            closeDrawer();
        } else {
            MainMenuView2 menuView = mainMenu;
            if (menuView != null && menuView.isExpanded()) {
                collapseMenu();
            } else {
                // The pending result is dropped before the default back handling runs.
                pendingResult = null;
                super.onBackPressed();
            }
        }
    }

    /**
     * Any refresh that is still pending is removed first, so at most one refresh timeout is
     * queued. The delay is in milliseconds.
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
        MainActivity activity = this;
        Runnable runnable = this.refreshRunnable = () -> activity.onRefreshTimeout();
        this.refreshHandler.postDelayed(runnable, delay);
    }

    public static kb.a_2 delayCrewsRetry(MainActivity activity, g8.f_2 errors) {
        return activity.retryCrewsWithDelay(errors);
    }

    public static void updateItemsCount(MainActivity activity, List list) {
        activity.setItemsCount(list);
    }

    /**
     * Does nothing when mainMenu is null. In that case the pending action is also not cleared.
     */
    private void processPendingAction(OrderAlertInfo action) {
        if (mainMenu != null) {
            applyPendingAction(action);
            // The requirements step opens only if the action's crew type has a non-empty list of
            // requirements.
            if (action.isRequirementsAction()) {
                CrewType type = CrewTypesManager.getInstance().getCrewType(action.getCrewTypeId());
                List list = RequirementsManager.getInstance().getRequirements(type);
                if (list != null && !list.isEmpty() && mainMenu != null) {
                    mainMenu.setSelectionState(SelectionState.SELECTING_REQUIREMENTS);
                }
            } else if (action.isPreOrderAction()) {
                // With pre-order disabled, a pre-order action falls back to NOTHING_SELECTED
                // instead of the time picker.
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
            // Cleared after any branch, including actions that match none of the checks.
            AppController.getInstance().clearPendingAction();
        }
    }

    private static g8.n_2 requestTimeZone(Boolean ready) {
        return TimeZoneManager.getInstance().loadTimeZone().E();
    }

    private void animateBottomPanel() {
        AnimationUtils.animateHeight(bottomPanel, getBottomPanelHeight());
    }

    private static boolean isLoadErrorHandled(MainActivity activity, Throwable error) {
        return activity.handleThrowable(error);
    }

    private void startOrderChecks() {
        MainActivity activity = this;
        runOrderChecks(passed -> activity.onOrderChecksFinished(passed));
    }

    /**
     * Card info is stored even when no token was extracted. An order is created only when both
     * PaymentData and a non-empty token are present.
     */
    private void onGpayResult(Intent intent) {
        mainMenu.setInteractionEnabled(true);
        AppController.getInstance().setGpayInProgress(true);
        PaymentData fromIntent = PaymentData.getFromIntent(intent);
        String token = extractGpayToken(fromIntent);
        PaymentManager.getInstance().getPaymentData().setgPayCardInfo(extractGpayCardInfo(fromIntent));
        if (fromIntent != null && !TextUtils.isEmpty(token)) {
            PaymentManager.getInstance().getPaymentData().setgPayToken(token);
            // The order button is unlocked before createOrder() runs.
            AppController.getInstance().setOrderButtonLocked(false);
            createOrder();
        }
    }

    public static void deliverRoutes(MainActivity activity, RoutesStore store, List list) {
        activity.onRoutesLoaded(store, list);
    }

    /**
     * Priority order: external link data first, then an unhandled pending action, and only
     * otherwise the promo code.
     */
    private void handlePendingData() {
        OrderAlertInfo action = AppController.getInstance().getPendingAction();
        if (hasPendingExternalData()) {
            // The pending address and route are cleared before openExternalData() runs.
            LinkDataManager.getInstance().setPendingAddress(null);
            LinkDataManager.getInstance().setPendingRoute(null);
            openExternalData();
        } else if (action != null && !action.isHandled()) {
            processPendingAction(action);
        } else {
            applyPendingCode();
        }
    }

    private g8.n_2 loadPreliminaryAfter(List list) {
        return loadPreliminaryData();
    }

    private void hidePinIfNeeded() {
        // A fixed pin stays visible, but the pin state is updated in both cases.
        if (!AppController.getInstance().isPinFixed()) {
            AnimationUtils.setVisibleAnimated(pinView, false, null);
        }
        updatePinState();
    }

    private kb.a_2 retryCrewsWithDelay(g8.f_2 errors) {
        // Same 3000 ms retry delay as retryWithDelay, with its own error check.
        return errors.C(error -> isCrewsErrorRetryable(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void onOrderCreationError() {
        mainMenu.setInteractionEnabled(true);
        if (canShowMessages()) {
            showMessage(rootLayout, R.string.available_crews_status_create_order_error_message, true);
        }
    }

    /**
     * Chain: load the transaction, build device info with this device id, send it, check the
     * response, then prepare the order. Any failure along the way ends in onGpayOrderError.
     */
    private void createGpayOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String deviceId = PaymentManager.getInstance().getDeviceId(this);
        j8.b_2 disposable = paymentManager.loadGpayTransaction()
                .l(transaction -> toDeviceInfo(deviceId, (GpayTransaction) transaction))
                .l(info -> sendDeviceInfo((DeviceInfo) info)).t(i8.a_2.a()).C(f9.a_2.b())
                .h(response -> checkOrderResponse(this, (OrderForCreatingResponse) response))
                .l(response -> onGpayOrderPrepared(this, paymentManager, (OrderForCreatingResponse) response))
                .t(i8.a_2.a())
                .A(result -> onGpayOrderCreated(this, (Boolean) result),
                        error -> onGpayOrderError(this, (Throwable) error));
        disposables.c(disposable);
    }

    public static void onLoadError(Throwable error) {
        logLoadError(error);
    }

    public static boolean checkAddressesError(MainActivity activity, Throwable error) {
        return isAddressesErrorRetryable(activity, error);
    }

    private void setOptionsEnabled(boolean enabled) {
        View view = optionsButton;
        if (view != null) {
            view.setEnabled(enabled);
            optionsButton.setClickable(enabled);
            optionsButton.setFocusable(enabled);
            View parent = (View) optionsButton.getParent();
            if (parent != null) {
                // 0.65 alpha dims the parent while options are disabled.
                parent.setAlpha(enabled ? 1.0F : 0.65F);
                parent.setEnabled(!enabled);
                parent.setClickable(!enabled);
                parent.setFocusable(!enabled);
            }
        }
    }

    private g8.n_2 requestPreliminaryForZone(TaxophoneTimeZone zone) {
        return requestPreliminaryInfo().E();
    }

    private void lowerPinAfterHint() {
        pinView.lower();
    }

    private v_2 loadCrewsSource(List list) {
        return buildCrewsRequest().C(f9.a_2.b());
    }

    private void applyPendingRoute() {
        if (pendingRouteInfo != null) {
            RoutesStore store = RoutesStore.getInstance();
            List<RouteSuggest> routeSuggests = pendingRouteInfo.getRouteSuggests();
            if (!CollectionUtils.isEmpty(routeSuggests)) {
                List<RouteTransportSuggest> list = new ArrayList<>();
                for (RouteSuggest suggest : routeSuggests) {
                    long routeId = suggest.getRouteId();
                    boolean backWay = suggest.isBackWay();
                    // Suggestions whose route id is not in the store are dropped, so the list can
                    // be shorter than routeSuggests or empty.
                    Route route = store.getRoute(routeId);
                    if (route != null) {
                        // The direction flag passed on is the inverse of the suggestion's
                        // isBackWay().
                        list.add(new RouteTransportSuggest(route, !backWay));
                    }
                }
                // The filtered list is stored even when it is empty, replacing any earlier
                // suggestions.
                store.setRouteSuggests(list);
                if (!CollectionUtils.isEmpty(list)) {
                    // The first surviving suggestion becomes the selected route.
                    store.setSelectedRoute(list.get(0).getRoute());
                    MainMenuView2 menuView = mainMenu;
                    if (menuView != null) {
                        menuView.showRouteSuggests();
                    }
                }
            }
            Long sourceStopId = pendingRouteInfo.getSourceStopId();
            // A stop id of 0 is handled like null, and no source stop is set.
            if (sourceStopId != null && sourceStopId.longValue() != 0L) {
                Stop stop = store.getStop(sourceStopId);
                if (stop != null) {
                    store.setSourceStop(stop);
                }
            }
            Long destStopId = pendingRouteInfo.getDestStopId();
            // Same rule as the source stop: null or 0 leaves the destination stop unchanged.
            if (destStopId != null && destStopId.longValue() != 0L) {
                Stop stop = store.getStop(destStopId);
                if (stop != null) {
                    store.setDestinationStop(stop);
                }
            }
        }
        // Cleared even when no suggestion or stop matched, so a pending route is applied at most
        // once.
        pendingRouteInfo = null;
    }

    /**
     * Запускает MainActivity из маршрута.
     */
    public static void startFromRoute(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        openedFromExternal = true;
        context.startActivity(intent);
    }

    public static g8.n_2 preliminaryForZone(MainActivity activity, TaxophoneTimeZone zone) {
        return activity.requestPreliminaryForZone(zone);
    }

    /**
     * Keeps only crews whose group id equals the selected crew type id and drops null entries. A
     * null or empty list, or no selected type, returns the input list as it is.
     */
    private List filterCrewsByType(List list) {
        CrewType type = getSelectedCrewType();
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

    private void onPreliminaryInfo(OrderPreliminaryInfo info) {
        startOrderChecks();
    }

    /**
     * Acts only while the pin is raised: the hint updates now and the pin is lowered after the
     * animation.
     */
    private void showPinHintIfRaised() {
        PinView view = pinView;
        if (view != null && view.isRaised()) {
            MainActivity activity = this;
            pinView.doAfterAnimation(() -> activity.lowerPinAfterHint());
            updatePinHint();
        }
    }

    private void setZonesCount(Map map) {
        // A null or empty map both give 0.
        zonesCount = map != null && !map.isEmpty() ? map.size() : 0;
    }

    private void logAuctionCrewGroupSelect() {
        // Fixed event name, sent with an empty Bundle.
        AnalyticsManager.getInstance().logEvent("on_auction_crewgroup_select", new Bundle());
    }

    /**
     * Запускает MainActivity с данными маршрута.
     */
    public static void startWithRoute(Context context, RouteInfo routeInfo) {
        // Must be stored before startActivity(), because the new instance reads it from this
        // static field.
        pendingRouteInfo = routeInfo;
        openedFromExternal = true;
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static g8.p_2 checkCodeAfterDelay(CodeProvider provider, String code, Long delay) {
        return checkCode(provider, code, delay);
    }
}
