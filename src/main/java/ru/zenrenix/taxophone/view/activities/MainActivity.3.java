package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLng;

import routes.RoutesStore;

import display.AddressIndexInfo;
import display.DisplayingType;

import orders.AppController;

import g8.o_2;
import g8.t_2;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.payment.PaymentManager;

import city.CityManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAlertInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.session.AppSessionManager;

import promotion.PromotionManager;

import dialogs.CrewTypesDialog;
import dialogs.OrdersDialog;
import dialogs.RequestResultDialog;

import client.ClientManager;

import location.LocationTracker;
import mapstate.MapStateManager;
import logging.ErrorLogger;
import analytics.AnalyticsManager;
import crewtypes.CrewTypesManager;
import crewattributes.CrewAttributesManager;
import session.SessionProvider;
import badges.BadgeCounter;
import mapdata.MapDataProvider;
import promocodes.PromoCodeManager;
import customization.CustomizationProvider;
import taxicompany.TaxiCompanyProvider;
import timezone.TimeZoneProvider;
import geo.GeoUtils;
import referral.ReferralSettings;
import listeners.MainScreenListener;

public class MainActivity extends OrderChecksActivity implements MainMenuView2.Listener, MapView.MapListener,
		MapViewTouchableLayer.TouchListener, CrewTypesDialog.Listener, MainScreenListener,
		OrdersDialog.Listener, RequestResultDialog.Listener, CrewTypesSwitch.Listener {

	private final j8.a_2 disposables = new j8.a_2();

	private Handler handler;
	private Runnable delayedRunnable2;
	private Runnable delayedRunnable3;
	private ProgressBar progressBar;
	private TextView firstStatusText;
	private TextView secondStatusText;
	private Button actionButton;

	private ConstraintLayout bonusesButton;
	private CrewTypesSwitch crewTypesSwitch;
	private View loadingView;

	private FrameLayout mapViewContainer;
	private PinView pinView;
	private MapView mapView;
	MainMenuView2 mainMenu;
	private j8.b_2 dataSubscription;
	private j8.b_2 crewSubscription;

	private j8.b_2 heightSubscription;
	private j8.b_2 orderSubscription2;
	private j8.b_2 orderSubscription;
	private OrdersDialog ordersDialog;
	private boolean locationPending;
	private boolean awaitingCost = false;
	private boolean bonusEnabled;
	private boolean firstLocationPending = true;
	private j8.b_2 preliminarySubscription;

	/**
	 * With payments allowed, an empty OrderPreliminaryInfo is returned and no calculation is
	 * requested. The calculation runs only when payments are off and AppController reports it can
	 * calculate.
	 */
	private t_2 getPreliminaryInfo() {

		if (isPaymentAllowed()) {
			return t_2.p(new OrderPreliminaryInfo());
		}
		if (AppController.getInstance().canCalculatePreliminaryCost()) {
			return AppController.getInstance().calculatePreliminaryCost();
		}
		return t_2.p(new OrderPreliminaryInfo());
	}

	/**
	 * Runs once a position is fixed. Clearing firstLocationPending first means subscribeToCosts
	 * will not subscribe from here on.
	 */
	private void onLocationReceived(Location location) {
		firstLocationPending = false;

		// Running subscriptions and the pending request are dropped before the map moves, so their
		// results cannot land on the new position.
		cancelSubscriptions();
		disposePendingRequest();

		LocationTracker.getInstance().stopUpdates();
		LocationTracker.getInstance().setLocationDetermined(true);

		if (pinView != null) {
			pinView.resetState();
		}
		if (mapView != null) {
			mapView.stopFollowingUser();
			mapView.setUserLocation(location);
		}

		AppController.getInstance().setPendingAddress(null);
		MapStateManager.getInstance().reset();

		MapGeoPosition destination = new MapGeoPosition();
		destination.setLatitude(location.getLatitude());
		destination.setLongitude(location.getLongitude());
		// startPeriodicUpdates is called before moveCamera, and animation after geocoding is
		// turned off for this jump.
		if (mapView != null) {
			mapView.setNeedToAnimateAfterGeocoding(false);
			startPeriodicUpdates();
			mapView.moveCamera(destination);
		}
		setLoadingState(true);
		final MainActivity self = this;
		// The reload is posted on a new Handler rather than the handler field, 2000 ms after the
		// loading state is set.
		new Handler().postDelayed(self::reloadData, 2000L);
	}

	private void handleCostError(Throwable error) {
		ErrorLogger.getInstance().log(error);
		if (mainMenu != null) {
			mainMenu.setCostLoading(false);
			mainMenu.setIndeterminateCostState(false);
			mainMenu.updateCost();
		}
	}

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

	private void subscribeToPreliminaryInfo(final long orderId) {
		preliminarySubscription = AppController.getInstance().observePreliminaryInfo(orderId)
				.i0(errors -> applyPreliminaryRetryFor(this, (g8.f_2) errors))
				.b0()
				.q0(f9.a_2.b())
				.X(i8.a_2.a())
				.m0(
						info -> onPreliminaryInfoFor(this, (OrderPreliminaryInfo) info),
						error -> onPreliminaryInfoErrorFor(this, (Throwable) error)
				);
		disposables.c(preliminarySubscription);
	}

	private void loadCustomizationAndCompany() {
		j8.b_2 customizationSubscription = g8.f_2.g(
				CustomizationProvider.getInstance().observeCustomization(),
				TaxiCompanyProvider.getInstance().observeTaxiCompany(),
				AppSessionManager.getInstance().observeHeightSettings(),
				(customization, taxiCompanyTimestamped, heightSettings) -> combineCustomizationData(
						(Customization) customization, (TaxiCompanyTimestamped) taxiCompanyTimestamped,
						(Boolean) heightSettings))
				.q0(f9.a_2.b())
				.X(i8.a_2.a())
				.m0(hashMap -> onCustomizationDataFor(this, (HashMap) hashMap),
						throwable -> onCustomizationLoadError((Throwable) throwable));
		disposables.c(customizationSubscription);
	}

	public static void handleLoadErrorFor(MainActivity activity, Throwable error) {
		activity.handleLoadError(error);
	}

	/**
	 * Returns 0 when the info or its code is null, or when nothing matches.
	 */
	private int findAddressIndex(AddressIndexInfo addressIndexInfo) {
		if (addressIndexInfo != null && addressIndexInfo.getCode() != null) {
			int index = 0;
			AppController controller = AppController.getInstance();
			// For -101 the result is the last destination index, but only with two or more
			// destinations. For example, 3 destinations give 2, and 1 destination gives 0.
			if (addressIndexInfo.getCode() == -101) {
				int destinationsCount = controller.getUncreatedOrder().getDestinationAddressesCount();
				if (destinationsCount >= 2) {
					index = destinationsCount - 1;
				}
			} else if (addressIndexInfo.getCode() == -103) {
				List<AddressBeforeCreating> addresses = controller.getUncreatedOrder().getAddresses();
				// Needs more than two addresses, because the first and the last are never
				// compared.
				if (addresses != null && addresses.size() > 2) {
					int count = addresses.size() - 1;
					// Only intermediate stops are searched; the first and the last address are skipped
					for (int i = 1; i < count; i++) {
						AddressBeforeCreating address = addresses.get(i);
						if (address != null) {
							LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
							if (GeoUtils.isSamePosition(latLng, addressIndexInfo.getPosition())) {
								// The result is shifted down by one, so the stop at list position
								// 1 maps to 0. For example, with 4 addresses only positions 1 and
								// 2 are checked, and a match at 2 returns 1.
								return i - 1;
							}
						}
					}
				}
			}
			return index;
		} else {
			return 0;
		}
	}

	private void onLocationUpdate(Location location) {
		// The menu and departure are updated only while the tracker is waiting for a location, and
		// departure is left alone while a promo code is being typed. locationPending is cleared
		// either way.
		if (LocationTracker.getInstance().isWaitingForLocation()) {
			if (mainMenu != null) {
				mainMenu.setLocationAvailable(true);
			}
			if (!PromoCodeManager.getInstance().isCodeEntering()) {
				startPeriodicUpdates();
				updateDepartureFromLocation(location);
			}
		}
		locationPending = false;
	}

	private static boolean isRecoverableError(MainActivity activity, Throwable error) {
		return activity.canRetryAfter(error);
	}

	private void onUseBonusChanged(PaymentManager instance, boolean value) {
		// Turning bonus off clears the applied flag before the selected flag. It then clears the
		// usage.
		if (value) {
			instance.setBonusSelected(true);
			updateBonusSlider();
		} else {
			instance.setBonusApplied(false);
			instance.setBonusSelected(false);
			clearBonusUsage();
		}
	}

	private void applyOrderDraft(OrderAlertInfo orderAlertInfo) {
		// A null or expired draft is ignored and nothing is notified.
		if (orderAlertInfo != null && !orderAlertInfo.isExpired()) {

			String selectedCityId = CityManager.getInstance().getSelectedCityId();
			// When the draft belongs to another city, none of its fields are applied. Listeners
			// are still notified.
			if (selectedCityId != null && !selectedCityId.equals(orderAlertInfo.getCityId())) {
				AppController.getInstance().notifyOrderChanged();
				return;
			}

			UncreatedOrder uncreatedOrder = AppController.getInstance().getUncreatedOrder();
			PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

			// Only non-empty draft values overwrite the current order, so blank fields keep what
			// the user already has.
			if (orderAlertInfo.getAddresses() != null && !orderAlertInfo.getAddresses().isEmpty()) {
				uncreatedOrder.setAddresses(orderAlertInfo.getAddresses());
			}

			// A crew type id of 0 means the draft has none. An unknown id leaves the current
			// selection unchanged.
			if (orderAlertInfo.getCrewTypeId() != 0) {
				CrewType crewType = CrewTypesManager.getInstance().findById(orderAlertInfo.getCrewTypeId());
				if (crewType != null) {
					CrewTypesManager.getInstance().select(crewType);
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
				CrewType crewTypeCode = CrewTypesManager.getInstance().findById(orderAlertInfo.getCrewTypeId());
				CrewAttributesManager.getInstance().setAttributes(crewTypeCode, orderAlertInfo.getAttributes());
			}

			if (orderAlertInfo.getDepartureTime() != null) {
				uncreatedOrder.setDepartureTime(orderAlertInfo.getDepartureTime());
			}

			// useBonus is always copied. The payment type follows a fixed priority: cash, then
			// cashless, then a card with a non-empty id. If none applies, the current type stays.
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
		if (!PromotionManager.getInstance().isAvailable()) {
			return;
		}
		// Skipped when crews are not displayed, unless a bus is selected. It is also skipped while
		// an order is being created.
		if (!MapDataProvider.getInstance().isCrewsDisplayEnabled() && !CrewTypesManager.getInstance().isBusSelected()) {
			return;
		}
		if (SessionProvider.getInstance().isOrderCreating()) {
			return;
		}

		String cityId = CityManager.getInstance().getSelectedCityId();
		// The badge count is narrowed to int.
		setBadgeVisible((int) BadgeCounter.getInstance().getCount(cityId));

		// Either orders or costs are subscribed here, never both from one call.
		if (shouldShowCrewCount()) {
			subscribeToOrders();
		} else {
			subscribeToCosts();
		}
	}

	public static kb.a_2 applyRetryPolicyFor(MainActivity activity, g8.f_2 errors) {
		return activity.applyRetryPolicy(errors);
	}

	private CrewType getHiddenCrewType() {
		if (mainMenu != null) {
			return mainMenu.getSingleHiddenCrewType();
		} else {
			return null;
		}
	}

	private void restoreMapState() {
		if (mainMenu != null) {
			if (CrewTypesManager.getInstance().isBusSelected()) {
				mainMenu.setDisplayingType(DisplayingType.BUS_SELECTED);
			} else {
				mainMenu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
			}
			mainMenu.refresh();
		}
		// The pin is only shown when it is hidden, so a visible pin is not shown twice.
		if (pinView != null && !pinView.isPinVisible()) {
			pinView.showPin(false);
		}
		postDelayedRefresh(500L);
		subscribeToTiles();
	}

	private kb.a_2 withOrderRequestTimeout(g8.f_2 obs) {
		return obs
				.C(throwable -> isOrderRequestErrorRetryable(this, (Throwable) throwable))
				.q(3000L, TimeUnit.MILLISECONDS);
	}

	private void subscribeToOrders() {
		if (!PromotionManager.getInstance().isAvailable()) {
			return;
		}
		// At most one orders subscription is kept, so repeated refreshes do not stack listeners.
		if (orderSubscription != null) {
			return;
		}

		g8.f_2 source = MapDataProvider.getInstance().observeOrders()
				.i0(obs -> applyOrdersRetryFor(this, (g8.f_2) obs))
				.q0(f9.a_2.b())
				.X(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		orderSubscription = source.m0(orders -> onOrdersReceivedFor(this, (List) orders),
				error -> errorLogger.log((Throwable) error));
		disposables.c(orderSubscription);
	}

	private void openCrewSelection() {
		hideKeyboard();
		AppController controller = AppController.getInstance();
		// The order screen opens only when crew counts are shown and an order is active. Otherwise
		// the panels are reset and a new order is prepared before SelectCrewActivity starts.
		if (shouldShowCrewCount() && controller.hasActiveOrders()) {
			showOrderScreen();
		} else {
			if (ordersDialog != null) {
				ordersDialog.dismiss();
			}
			if (mapView != null) {
				mapView.setGesturesLocked(true);
			}
			if (mainMenu != null) {
				mainMenu.collapse();
			}

			AppController.getInstance().prepareNewOrder();

			hideOrderPanels();

			MainActivity self = this;
			// SelectCrewActivity is given showMapLoading and resetCrewTypes as callbacks.
			SelectCrewActivity.start(this, self::showMapLoading, self::resetCrewTypes);

			scheduleCrewsRefresh();
		}
	}

	private void subscribeToHeightChanges() {
		// mainMenu must already be set, because it is dereferenced without a check.
		o_2 source = mainMenu.getHeightMeasureSubject()
				.a0(f9.a_2.b())
				.S(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		heightSubscription = source.X(height -> onMenuHeightMeasuredFor(this, (Integer) height),
				error -> errorLogger.log((Throwable) error));
		disposables.c(heightSubscription);
	}

	private void disableControls() {
		setControlsEnabled(false);
	}

	private void onDelayedRefresh() {
		// mainMenu is used without a null check here. awaitingCost is cleared only after controls
		// are enabled again.
		mainMenu.resetCostView();
		setControlsEnabled(true);
		awaitingCost = false;
	}

	private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) {
		if (info != null) {
			if (mainMenu != null) {
				mainMenu.setIndeterminateCostState(false);
				mainMenu.updateCost();
			}
		}
	}

	private void subscribeToCosts() {
		// Subscribes once, and only while the first location is still pending. After
		// onLocationReceived this is a no-op, even though cancelSubscriptions nulls
		// crewSubscription.
		if (crewSubscription != null) {
			return;
		}
		if (!firstLocationPending) {
			return;
		}

		g8.f_2 source = MapDataProvider.getInstance().observeCosts()
				.i0(obs -> applyCostsRetryFor(this, (g8.f_2) obs))
				.q0(f9.a_2.b())
				.X(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		crewSubscription = source.m0(costs -> onCostsReceivedFor(this, (List) costs),
				error -> errorLogger.log((Throwable) error));
		disposables.c(crewSubscription);
	}

	private void saveCreatedOrderId() {
		CreatedOrder order = AppController.getInstance().getCreatedOrder();
		// Ids of 0 or below are not stored. The id is saved as its decimal text, so 42 becomes
		// "42".
		if (order != null && order.getOrderId() > 0L) {
			AppController.getInstance().setLastOrderId(String.valueOf(order.getOrderId()));
		}
	}

	private void subscribeToPositionUpdates() {
		o_2 source = AppController.getInstance().observeRoutePositions()
				.n(1500L, TimeUnit.MILLISECONDS)
				.a0(f9.a_2.b())
				.S(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		j8.b_2 subscription = source.X(positions -> onGeoPositionsChangedFor(this, (MapGeoPosition[]) positions),
				error -> errorLogger.log((Throwable) error));
		disposables.c(subscription);
	}

	public static void setBadgeVisibleFor(MainActivity activity, int count) {
		activity.setBadgeVisible(count);
	}

	private void hideOrderViews() {
		// All four views must already be bound, because none are null-checked.
		loadingView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		firstStatusText.setVisibility(View.GONE);
		secondStatusText.setVisibility(View.GONE);
	}

	private void onReferralButtonClick(View view) {
		resetPinAfterSelect();
	}

	private void handleRequestError(Throwable error) {
		ErrorLogger.getInstance().log(error);
		if (mainMenu != null) {
			mainMenu.setCostLoading(false);
			mainMenu.setIndeterminateCostState(false);
			mainMenu.updateCost();
		}
	}

	private g8.j_2 getOrderTimeZone() {
		// Prior orders load a time zone. Other orders wrap the current zone without a request.
		t_2 result = AppController.getInstance().getUncreatedOrder().isPrior()
				? TimeZoneProvider.getInstance().loadTimeZone()
				: t_2.p(TimeZoneProvider.getInstance().getCurrentTimeZone());
		return result.E();
	}

	private void subscribeToVtmInfo() {
		o_2 source = CityManager.getInstance().observeVtmInfo()
				.a0(f9.a_2.b())
				.S(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		j8.b_2 subscription = source.X(info -> onVtmInfoFor(this, (VtmInfo) info),
				error -> errorLogger.log((Throwable) error));
		disposables.c(subscription);
	}

	public static void onGeoPositionsChangedFor(MainActivity activity, MapGeoPosition[] positions) {
		activity.onGeoPositionsChanged(positions);
	}

	private void initHandlers() {
		handler = new Handler();
		final MainActivity self = this;
		delayedRunnable2 = self::onDelayedRefresh;
	}

	private void onOrderButtonClick(View view) {
		if (isOrderFlowActive()) {
			resetOrderBackground();
		} else if (isOrderFlowActive()) {
			if (mainMenu != null) {
				resetPinAfterSelect();
			}
		}
	}

	private void showMapLoading() {
		if (mainMenu != null) {
			mainMenu.setMapLoading(true);
		}
	}

	private void subscribeToTimeZone() {
		g8.j_2 source = TimeZoneProvider.getInstance().loadTimeZone()
				.E()
				.y(f9.a_2.b())
				.q(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		j8.b_2 subscription = source.v(zone -> onTimeZoneFor(this, (TaxophoneTimeZone) zone),
				error -> errorLogger.log((Throwable) error));
		disposables.c(subscription);
	}

	private void createInvoice(CreateInvoiceParam param) {
		resetViews();

		j8.b_2 subscription = PaymentManager.getInstance().createInvoice(param)
				.C(f9.a_2.b())
				.t(i8.a_2.a())
				.A(result -> onInvoiceCreatedFor(this, (Boolean) result),
						error -> onInvoiceErrorFor(this, (Throwable) error));
		disposables.c(subscription);
	}

	private void startPeriodicUpdates() {
		// Each call registers another 1000 ms timer subscription. Earlier ones are not disposed
		// here, so repeated calls keep several alive until disposables is cleared.
		g8.b_2 timer = g8.b_2.E(1000L, TimeUnit.MILLISECONDS)
				.D(f9.a_2.b())
				.u(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		j8.b_2 subscription = timer.B(this::showMap, error -> errorLogger.log((Throwable) error));
		disposables.c(subscription);
	}

	public static g8.d_2 fetchOrderDataListFor(PaymentManager paymentManager, List list) {
		return fetchOrderDataList(paymentManager, list);
	}

	private void initBonusesButton() {
		bonusesButton = findViewById(R.id.bonuses_button);
		final ImageView bonusIcon = bonusesButton.findViewById(R.id.bonus_icon);
		bonusIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bonus_main));
		TextView bonusesSupTitleText = bonusesButton.findViewById(R.id.bonuses_sup_title);
		// setFirstBaselineToTopHeight exists only from API 28 (P), so older devices keep the
		// default spacing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			bonusesSupTitleText.setFirstBaselineToTopHeight(0);
		}
		bonusesSupTitleText.setText(R.string.select_payment_options_bonus);
	}

	private static boolean isRetryableError(MainActivity activity, Throwable error) {
		return activity.canRetryAfter(error);
	}

	private void resetCrewTypes() {
		if (mainMenu != null) {
			mainMenu.clearCrewTypes();
		}
	}

	private t_2 getPreliminaryParams() {
		if (SessionProvider.getInstance().hasPendingParams()) {
			return SessionProvider.getInstance().loadPendingParams();
		}
		// With no pending params, an empty map is returned rather than null.
		return t_2.p(new HashMap<>());
	}

	private void dispatchMapTouch(MotionEvent event) {
		mapViewContainer.dispatchTouchEvent(event);
	}

	private void cancelSubscriptions() {
		// Fields are nulled after disposal, so their null guards allow a fresh subscription later.
		if (crewSubscription != null) {
			crewSubscription.f();
			crewSubscription = null;
		}
		if (orderSubscription2 != null) {
			orderSubscription2.f();
			orderSubscription2 = null;
		}
	}

	public static g8.n_2 fetchRouteStopsFor(RoutesStore routesStore, List list) {
		return fetchRouteStops(routesStore, list);
	}

	private void initCrewTypesSwitch() {
		crewTypesSwitch = findViewById(R.id.crew_types_switch);
		crewTypesSwitch.setListener(this);
	}

	private kb.a_2 withPaymentTimeout(g8.f_2 source) {
		return source
				.C(throwable -> isPaymentErrorRetryable(this, (Throwable) throwable))
				.q(3000L, TimeUnit.MILLISECONDS);
	}

	private void onRequestSuccess(Boolean result) {
		hideOrderViews();
		RequestResultDialog dialog = new RequestResultDialog(RequestResultDialog.ResultType.REQUEST_SUCCESS);
		dialog.setListener(this);
		dialog.showDialog(getSupportFragmentManager(), null, this);
	}

	private void handleIntentData(Intent intent) {
		// Without an intent, or without data on it, no deep link is handled.
		if (intent == null) {
			return;
		}

		Uri data = intent.getData();
		if (data == null) {
			return;
		}

		t_2 result = AppController.getInstance().handleDeepLink(data)
				.C(f9.a_2.b())
				.t(i8.a_2.a());
		ErrorLogger errorLogger = ErrorLogger.getInstance();
		j8.b_2 subscription = result.A(
				value -> onDeepLinkHandledFor(this, (String) value),
				error -> errorLogger.log((Throwable) error));
		disposables.c(subscription);
	}

	private void checkReferralCode() {
		if (!PromotionManager.getInstance().isAvailable()) {
			return;
		}

		ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
		if (clientInfo == null) {
			return;
		}

		String enteredCode = PromoCodeManager.getInstance().getEnteredCode();

		ReferralSettings config = PromotionManager.getInstance().getReferralSettings();
		boolean hasPromoFlag = PromotionManager.getInstance().isPromoFlagSet();
		boolean canUseCodes = clientInfo.isCanUseReferralCodes();

		// The referral code is checked only when all of these hold: no code is entered, the client
		// may use codes, has not used one, and has no code for sharing, the settings exist and are
		// enabled, and the promo flag is not set.
		boolean shouldShowReferralBlock = (enteredCode == null || enteredCode.isEmpty())
				&& canUseCodes
				&& !clientInfo.isRefCodeFromUsersUsed()
				&& (clientInfo.getRefCodeForSharing() == null || clientInfo.getRefCodeForSharing().isEmpty())
				&& config != null
				&& config.isEnabled()
				&& !hasPromoFlag;

		if (shouldShowReferralBlock) {
			t_2 result = PromoCodeManager.getInstance().checkCode(config.getCode())
					.C(f9.a_2.b())
					.t(i8.a_2.a());
			ErrorLogger errorLogger = ErrorLogger.getInstance();
			j8.b_2 subscription = result.A(response -> onReferralCodeLoadedFor(this, (CodeResponse) response),
					error -> errorLogger.log((Throwable) error));
			disposables.c(subscription);
		}
	}

	private void cancelPendingRequest() {
		if (dataSubscription != null) {
			// Nulling the field lets a later request subscribe again.
			dataSubscription.f();
			dataSubscription = null;
		}
	}

	public static void showRouteLoadErrorFor(MainActivity activity, Throwable error) {
		activity.showRouteLoadError(error);
	}

	public static void onPreliminaryInfoReceivedFor(MainActivity activity, OrderPreliminaryInfo info) {
		activity.onPreliminaryInfoReceived(info);
	}

	private void setupReferralButton() {
		actionButton.setText(R.string.fragment_referral_code_checked_button);
		// The button is hidden here. The click listener only resets the pin.
		actionButton.setVisibility(View.GONE);
		final MainActivity self = this;
		actionButton.setOnClickListener(self::onReferralButtonClick);
	}
}
