package ru.zenrenix.taxophone.view.activities;

import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.AppController;

import city.CityManager;

import client.ClientManager;

import crew_types.CrewTypesRepository;

import crews.CrewsProvider;

import dialogs.CrewTypesListener;
import dialogs.MailErrorDialog;
import dialogs.OrdersListener;

import g8.t_2;
import g8.v_2;

import g9.b_2;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import location.LocationProvider;

import logging.ErrorReporter;

import mail.MailApi;

import mapping.MapViewFactory;

import onboarding.OnboardingManager;

import order.OrderManager;

import orders.OrderProgressListener;

import app.payment.PaymentManager;

import permissions.PermissionRequestPolicy;

import promotion.PromotionManager;

import routes.RoutesStore;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainView;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import selection.AddressType;
import selection.DisplayingType;

import settings.MapSettings;

/**
 * Основная активность приложения. На ней содержится основное меню и основная область карты.
 */
public class MainActivity extends OrderChecksActivity implements MainView.Listener,
        MapView.Listener, MapViewTouchableLayer.Listener, CrewTypesListener.Callback, OrderProgressListener,
        OrdersListener.Callback, MailErrorDialog.Listener, CrewTypesSwitch.Listener {
    private View badgeView;
    private View loadingView;
    private ProgressBar progressBar;
    private MapView mapView;
    private TextView firstStatusText;
    private MapViewTouchableLayer mapTouchLayer;
    private TextView secondStatusText;
    MainView mainMenu;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mapViewContainer;
    private ConstraintLayout bonusesButton;
    private TextView crewCountText;
    private ConstraintLayout bottomPanel;
    private PinView pinView;
    private boolean locationPending;
    private Button actionButton;
    private OrdersListener progressDialog;
    private View currentLocationButton;
    private ImageView currentLocationIcon;
    private boolean pinPositionPending;
    private j8.b_2 addressSubscription;
    private boolean menuRefreshPending;
    private Runnable deferredAction;
    private boolean layoutReady;
    private boolean cityCirclePending;
    private boolean cityCircleShown;
    private final j8.a_2 disposables = new j8.a_2();
    private final b_2 mapMoveSubject = b_2.j0();

    private void onCrewListLoaded(List list) {
        updateAvailableCrews();
        refreshCrewsState();
        // This flag is consumed in onCrewListComplete, so the menu reloads crews at most once per
        // completed load.
        menuRefreshPending = true;
    }

    private void onMailError(Throwable error) {
        // The wait dialog is hidden before the error dialog appears. NoMailException selects
        // NO_MAIL_ERROR and every other error selects REQUEST_ERROR. The error is reported in both
        // cases.
        hideWaitDialog();
        MailErrorDialog.ErrorType type = error instanceof MailApi.NoMailException
                ? MailErrorDialog.ErrorType.NO_MAIL_ERROR : MailErrorDialog.ErrorType.REQUEST_ERROR;
        MailErrorDialog dialog = new MailErrorDialog(type);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null, this);
        ErrorReporter.getInstance().report(error);
    }

    private void loadHistoryAddress() {
        // The id is read before checkLastAddress() runs, so the value used here is the one from
        // before that check.
        long lastAddressId = SavedAddressesProvider.getInstance().getLastAddressId();
        SavedAddressesProvider.getInstance().checkLastAddress();
        boolean canLoad = AppController.getInstance().isServiceAvailable()
                && !OrderManager.getInstance().hasRoute();
        // Ids of 0 or below mean there is no saved address. Nothing is loaded while the service is
        // unavailable or a route is already built.
        if (lastAddressId > 0L && canLoad) {
            t_2 resultSource = SavedAddressesProvider.getInstance().getHistoryAddress(lastAddressId)
                    .C(f9.a_2.b())
                    .t(i8.a_2.a())
                    .e(1000L, TimeUnit.MILLISECONDS);
            ErrorReporter reporter = ErrorReporter.getInstance();
            j8.b_2 subscription = resultSource.A(
                    entry -> onHistoryAddressLoaded(this, (HistoryAddress) entry),
                    error -> reporter.report((Throwable) error));
            disposables.c(subscription);
        }
    }

    private void showArrivalAddressSelection() {
        MainView menu = mainMenu;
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
            // Point 1 goes with ARRIVAL selection. The other display modes use point 0 with
            // DEPARTURE.
            view.setPoint(1);
        }
    }

    private void disposeAddressSubscription() {
        j8.b_2 subscription = this.addressSubscription;
        if (subscription != null) {
            subscription.f();
            // The field is nulled after disposal, so calling this again does nothing.
            this.addressSubscription = null;
        }
    }

    public static void dispatchIgnoredError(Throwable error) {
        logSilently(error);
    }

    // Shows the whole route when one is built, otherwise focuses on the given address
    private void focusMap(AddressType type) {
        MapGeoPosition[] positions = AppController.getInstance().getRoutePositions();
        MapView map = mapView;
        if (map != null) {
            // A null or empty route counts as no route.
            if (positions != null && positions.length > 0) {
                map.showRoute();
            } else {
                map.focusOnAddress(type);
            }
        }
    }

    private void initMapView() {
        // If the factory returns null, no map is shown and none of the steps below run.
        if ((mapView = new MapViewFactory().create(this, this)) != null) {
            if (shouldStartAtCurrentLocation()) {
                Location location = LocationProvider.getInstance().getLastLocation();
                // A coordinate of exactly 0.0 on either axis is treated as no usable fix, and the
                // map keeps its default start position.
                if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new MapGeoPosition(location.getLatitude(), location.getLongitude()));
                }
            }
            ((FrameLayout) findViewById(R.id.main_activity_map_view_container)).removeAllViews();
            showInContainer(R.id.main_activity_map_view_container, mapView);
            mapView.start();
        }
    }

    private static boolean onRequestError(MainActivity activity, Throwable error) {
        return activity.handleRequestError(error);
    }

    private void onCodeResponse(CodeResponse response) {
        // Only "referral" and "promo" kinds reset the promo state and refresh. A null response or
        // any other kind is ignored.
        if (response != null && (response.getKind().equals("referral") || response.getKind().equals("promo"))) {
            PromotionManager.getInstance().resetPromoState();
            refreshAfterCodeApplied();
            showCodeAppliedMessage(response.getKind());
        }
    }

    private void hideMap() {
        MapView map = mapView;
        if (map != null) {
            map.setMapVisible(false);
        }
    }

    private void updateBonusesVisibility() {
        View view = bonusesButton;
        if (view != null) {
            // GONE rather than INVISIBLE, so unauthorized users get no empty space where the
            // button would be.
            view.setVisibility(PromotionManager.getInstance().isAuthorized() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateBonusesBlock() {
        if (bonusesButton != null) {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
            // Without bonus use the block is hidden and none of the switch state below is touched.
            if (!canUseBonus()) {
                AnimationUtils.setVisibleAnimated(bonusesButton, false, null);
                return;
            }
            AnimationUtils.setVisibleAnimated(bonusesButton, true, null);
            View clickView = bonusesButton.findViewById(R.id.bonuses_clickable);
            TaxophoneSwitchView aSwitch = (TaxophoneSwitchView) bonusesButton.findViewById(R.id.taxophone_checkbox_switch);
            View stateView = bonusesButton.findViewById(R.id.bonuses_back);
            // bonusesValue is read before either branch and is only shown when the client may view
            // the balance.
            double bonusesValue = clientInfo.getBonusValue();
            TextView titleTextView = (TextView) bonusesButton.findViewById(R.id.bonuses_title);
            // setFirstBaselineToTopHeight exists only from API 28, so older devices keep the
            // default text position.
            if (Build.VERSION.SDK_INT >= 28) {
                titleTextView.setFirstBaselineToTopHeight(0);
            }
            clickView.setOnClickListener(view -> onBonusButtonClick(view));
            PaymentManager paymentManager = PaymentManager.getInstance();
            // When the remaining bonus covers the whole bonus value, the switch is locked off and
            // its listener removed. For example, with bonusLeft 500 and bonusValue 300 the user
            // cannot toggle it. With bonusLeft 200 it stays interactive.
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
                // true anchors the clickable area's end to the button's end with no margin. false
                // anchors it to the barrier's start with smallest_margin.
                updateBonusesConstraints(true);
                return;
            }
            aSwitch.setEnabled(true);
            aSwitch.setClickable(true);
            stateView.setEnabled(true);
            stateView.setClickable(true);
            setBonusState(true);
            if (clientInfo.isTaxophoneCanViewBalance()) {
                titleTextView.setText(String.format(paymentManager.getBonusTitleFormat(), Double.valueOf(bonusesValue)));
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setText(null);
                titleTextView.setVisibility(View.GONE);
            }
            // The checked state is applied before the new listener is attached. The listener is
            // replaced on every call, so only one is ever set.
            aSwitch.setChecked(isBonusApplied());
            aSwitch.setOnCheckedChangeListener(isChecked -> onBonusSwitchChanged(paymentManager, isChecked));
            updateBonusesConstraints(false);
        }
    }

    private void subscribeToMapMoves() {
        j8.b_2 subscription = mapMoveSubject.n(750L, TimeUnit.MILLISECONDS)
                .a0(f9.a_2.b())
                .S(i8.a_2.a())
                .W(moved -> onMapMoveSettled(this, (Boolean) moved));
        disposables.c(subscription);
    }

    private void setupMapListeners() {
        mapViewContainer = (FrameLayout) findViewById(R.id.main_activity_map_view_container);
        mapTouchLayer.setListener(this);
        mapTouchLayer.setMapUserInteractionEnabled(true);
        boolean isLongPressable = MapSettings.getInstance().isLongPressEnabled();
        mapTouchLayer.setLongPressable(isLongPressable);
    }

    private kb.a_2 withErrorHandling(g8.f_2 source) {
        return source.C(error -> shouldRetryOnError(this, (Throwable) error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void moveToDeparture(MapGeoPosition position) {
        MapView map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveTo(position, false);
        }
    }

    private void applyCityCircle() {
        CityInfo cityInfo = CityManager.getInstance().getCurrentCity();
        if (cityInfo != null) {
            CityInfo.Circle circle = cityInfo.getCityCircle();
            if (circle != null && circle.isValid()) {
                MapGeoPosition position = new MapGeoPosition(circle.getLatitude(), circle.getLongitude());
                // Nothing happens without a current city or a valid circle. Location tracking is
                // switched off before the circle centre is geocoded, and cityCircleShown records
                // that this path ran. cityCirclePending is not cleared here.
                if (cityCirclePending || isDoubleGisVector()) {
                    cityCircleShown = true;
                    LocationProvider.getInstance().setTrackingEnabled(false);
                    geocodeCurrentPosition(position);
                }
            }
        }
    }

    private void setBonusState(boolean active) {
        View view = bonusesButton;
        if (view != null) {
            TextView titleTextView = (TextView) view.findViewById(R.id.bonuses_title);
            if (Build.VERSION.SDK_INT >= 28) {
                titleTextView.setFirstBaselineToTopHeight(0);
            }
            ImageView iconView = (ImageView) bonusesButton.findViewById(R.id.bonus_icon);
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
        // Unauthorized users never see the switch, whatever transport is enabled.
        if (!PromotionManager.getInstance().isAuthorized()) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }
        CrewTypesRepository crewTypesRepository = CrewTypesRepository.getInstance();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        boolean showSpec = crewTypesRepository.isSpecTransportEnabled() && hasSpecialTransport();
        boolean showBus = clientInfo != null && clientInfo.isUseRouteTransport();
        boolean showUsual = crewTypesRepository.isUsualTaxiEnabled();
        // For example, special transport on, buses off and usual taxi on gives 2, so the switch is
        // shown with two options.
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

    private void setupLayoutListener() {
        View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so this body runs only on the first global
                // layout pass.
                activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int rootHeight = activityRootView.getHeight();
                // From here on layoutReady stays true, and the root height is handed to the menu
                // only when the menu already exists.
                MainActivity.this.layoutReady = true;
                // Runs the action that was postponed until the first layout pass
                if (MainActivity.this.deferredAction != null) {
                    // The deferred action is posted to the main looper instead of run inline, so
                    // it starts after this layout callback returns. The field is cleared so the
                    // same action is never posted twice.
                    new Handler(Looper.getMainLooper()).post(MainActivity.this.deferredAction);
                    MainActivity.this.deferredAction = null;
                }
                if (MainActivity.this.mainMenu != null) {
                    MainActivity.this.mainMenu.setScreenHeight(rootHeight);
                }
            }
        });
    }

    private void initMainMenu() {
        (mainMenu = new MainView(this)).setNeedToMeasureView(true);
        mainMenu.setListener(this);
    }

    private void onCrewListComplete(List list) {
        MainView menu = mainMenu;
        // The flag is reset before reloading, so a later completion without a new load does not
        // reload again. onCrewsUpdated runs either way.
        if (menu != null && menuRefreshPending) {
            menuRefreshPending = false;
            menu.reloadCrews();
        }
        onCrewsUpdated();
    }

    private void moveToDepartureAndCollapseMenu(MapGeoPosition position) {
        MapView map = mapView;
        if (map != null) {
            map.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveTo(position, false);
        }
        MainView menu = mainMenu;
        if (menu != null) {
            menu.setExpanded(false);
        }
    }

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

    private void showBusSelected() {
        MainView menu = mainMenu;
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
            // In bus mode the pin is also hidden, unlike the other display modes, which leave its
            // visibility unchanged.
            pinView.setVisibility(View.GONE);
        }
    }

    private void updateCrewCount() {
        if (shouldShowCrewCount()) {
            List crews = CrewsProvider.getInstance().getCrews();
            if (crews != null) {
                if (hasSingleHiddenCrewType()) {
                    List filteredList = filterCrews(crews);
                    // With exactly one crew type that is hidden, the shown count is the filtered
                    // list size.
                    crewCountText.setText(String.valueOf(filteredList.size()));
                } else {
                    crewCountText.setText(String.valueOf(crews.size()));
                }
                Resources resources;
                int marginRes;
                // Padding is chosen from the unfiltered list size even when the filtered count is
                // shown. For example, 12 crews filtered down to 3 shows "3" with micro_margin
                // padding. Below 10 crews it uses smallest_margin.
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
                // A null crew list shows "0" and leaves the padding as it was.
                crewCountText.setText("0");
            }
        }
    }

    public static void dispatchAvailabilityChanged(MainActivity activity, Boolean value) {
        activity.onAvailabilityChanged(value);
    }

    private boolean shouldShowCrewCount() {
        // The crew count is hidden in order mode even when the feature is enabled.
        return AppController.getInstance().isCrewCountEnabled() && !isInOrderMode();
    }

    private void setupPinView() {
        pinView.setPoint(0);
        pinView.setOnClickListener(view -> onOrderButtonClick(view));
    }

    private void onTimeZoneChanged(TaxophoneTimeZone zone) {
        MainView menu = mainMenu;
        if (menu != null) {
            menu.refreshTime();
        }
    }

    private void onPinDropped() {
        pinView.showIdle();
    }

    private void moveMapTo(MapGeoPosition position) {
        // Positions without coordinates are skipped, as is a call made before the map exists.
        if (mapView != null && position != null && position.withCoordinates()) {
            mapView.moveTo(position, true);
        }
    }

    private void setCrewsButtonMargin(int margin) {
        // The margin only changes while the crew count is shown, which is never in order mode.
        if (shouldShowCrewCount()) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            constraintSet.setMargin(R.id.show_available_crews_button, ConstraintSet.BOTTOM, margin);
            constraintSet.applyTo(rootLayout);
        }
    }

    private void setBottomPanelMargin(int bottomMargin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomPanel.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = bottomMargin;
            // The changed params are set back and a layout is requested, so the new margin takes
            // effect. Without layout params nothing changes.
            bottomPanel.setLayoutParams(layoutParams);
            bottomPanel.requestLayout();
        }
    }

    public static v_2 dispatchBundleResponse(OrderManager order, CreateOrderBundleResponse response) {
        return toBundleResult(order, response);
    }

    private boolean canUseGooglePay() {
        // Every condition must hold. Paying with bonuses excludes Google Pay, as does a disabled
        // or unsupported Google Pay or an unavailable service.
        return PaymentManager.getInstance().getPaymentSettings().useGooglePay()
                && !PaymentManager.getInstance().getPaymentSettings().useBonus()
                && !PaymentManager.getInstance().isGooglePayDisabled()
                && AppController.getInstance().isServiceAvailable()
                && AppController.getInstance().isGooglePaySupported();
    }

    private void initWaitProgressViews() {
        loadingView = findViewById(R.id.wait_progress_shadow);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress_transfer_progress);
        firstStatusText = (TextView) findViewById(R.id.wait_progress_transfer_progress_title);
        secondStatusText = (TextView) findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private void refreshMainMenu(String text) {
        MainView menu = mainMenu;
        if (menu != null) {
            menu.refreshTexts();
        }
    }

    private void onAddressChanged(AddressBeforeCreating address) {
        // The pin drops only when a drop was requested, pin animation is on, the map is in
        // selection mode, the pin is lifted and the new address has coordinates.
        if (pinPositionPending && AppController.getInstance().isPinAnimationEnabled() && isSelectingOnMap()) {
            PinView view = pinView;
            if (view != null && view.isLifted() && address != null && address.withCoordinates()) {
                // The flag is cleared before the drop starts, so a second address update during
                // the animation does not start another drop.
                pinPositionPending = false;
                pinView.drop(() -> onPinDropped());
            }
        }
    }

    private boolean hasSingleHiddenCrewType() {
        ListCrewTypes listCrewTypes = CrewTypesRepository.getInstance().getCrewTypes();
        boolean result = false;
        if (listCrewTypes != null) {
            List<CrewType> types = listCrewTypes.getCrewTypes();
            // This is true only for exactly one crew type that is hidden. A null list, an empty
            // list or several types give false.
            if (types != null && types.size() == 1) {
                CrewType type = types.get(0);
                if (type != null && type.isHidden()) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void showNothingSelected() {
        MainView menu = mainMenu;
        if (menu != null) {
            menu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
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

    private void updateBottomPanelVisibility() {
        if (bottomPanel != null) {
            boolean shown = isSelectingOnMap() || isPanelOpen() || AppController.getInstance().isOrderInProgress();
            // With nothing to show, the panel becomes INVISIBLE and keeps its space when a
            // preorder can be shown, otherwise GONE.
            bottomPanel.setVisibility(shown ? View.VISIBLE : canShowPreorder() ? View.INVISIBLE : View.GONE);
        }
    }

    private boolean isPermissionRequestAllowed() {
        // The rules are checked in order: a request that was already made and denied blocks
        // everything. Next, an authorized user who has seen onboarding is blocked while the policy
        // says the request is postponed as of now. Otherwise an unauthorized user is always
        // allowed, and an authorized one only if permissions were never asked.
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

    private void initViews() {
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        currentLocationIcon = (ImageView) findViewById(R.id.current_location_button_image);
        rootLayout = (ConstraintLayout) findViewById(R.id.main_activity_view_group);
        mapTouchLayer = (MapViewTouchableLayer) findViewById(R.id.main_activity_map_touchable_layer);
        pinView = (PinView) findViewById(R.id.pre_screen_position_pin);
        actionButton = (Button) findViewById(R.id.geocoding_finish);
        badgeView = findViewById(R.id.taxi_company_news_available_icon);
    }

    private static v_2 reloadRoutes(RoutesStore store, List list) {
        return store.reload();
    }

    private void moveToPosition(MapGeoPosition position, boolean canGeocode, Location location) {
        if (position != null) {
            // mapView is not null-checked here, so callers must ensure the map has been created. A
            // null position does nothing, and the user marker is drawn only when a location is
            // given.
            mapView.setCanGeocodeFromCurrentPosition(canGeocode);
            mapView.moveTo(position, true);
            if (location != null) {
                mapView.showUserLocation(location);
            }
        }
    }

    private boolean needsPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        boolean fineLocationGranted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0;
        boolean coarseLocationGranted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;
        // From API 33 on, the two legacy storage checks count as granted, so only the
        // readStorageGrantedNew term can still report storage as missing.
        boolean writeStorageGranted = sdk >= 33
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        boolean readStorageGranted = sdk >= 33
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;
        boolean readStorageGrantedNew = sdk < 33
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0;
        // && binds tighter than ||, so on API 33 and above a missing READ_EXTERNAL_STORAGE grant
        // alone makes this true, even when isPermissionRequestAllowed() is false. Below API 33
        // that last term is always true, and the result needs both an allowed request and at least
        // one missing location or storage grant. A checkSelfPermission result of 0 is
        // PERMISSION_GRANTED.
        return isPermissionRequestAllowed()
                && (!fineLocationGranted || !coarseLocationGranted || !writeStorageGranted || !readStorageGranted)
                || !readStorageGrantedNew;
    }

    private void showDepartureAddressSelection() {
        MainView menu = mainMenu;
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
}
