package core;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import alerts.AlertsManager;
import api.OrderService;
import app.payment.PaymentManager;
import client.ClientManager;
import counter.OrdersCounter;
import crews.CrewTypesProvider;
import ee.PenaltyInfo;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import logging.ErrorLogger;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderAlertInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderExceptions;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import search.AutoSearchTimer;
import storage.OrderStorage;
import tracking.TripTracker;

/**
 * The order and session controller: the order being built (uncreated order), the created order
 * the service runs, the work copy of an edit, the cost, the chat and the client's current orders,
 * kept from what the screens set and what the taxi service answers (OrderService). Its Rx sources
 * run the service's requests; the observe streams emit when what they watch changes.
 */
public class AppController {

    /** How often the created order's state is asked for while it is followed, ms. */
    static final long STATE_POLL_MS = 3000;
    /** How often the current orders and the connection are looked at, ms. */
    static final long LIST_POLL_MS = 10000;
    /** How often the cost of the order being built is asked for again, s. */
    static final long COST_POLL_SECONDS = 60;

    private static final AppController INSTANCE = new AppController();
    private static final List<String> KNOWN_STATES = Arrays.asList("new", "in_queue", "waiting_confirm", "driver_refused",
            "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside", "waiting_hold", "finished",
            "calc_completed", "pay_type_defined", "aborted");

    /** Is told of each change of the created order. */
    public interface OrderListener {
        void onOrderChanged(CreatedOrder order);
    }

    /** Whether the user changed an address of the order being built. */
    public static class AddressState {
        private boolean addressChanged;

        public boolean isAddressChanged() {
            return addressChanged;
        }

        public void setAddressChanged(boolean addressChanged) {
            this.addressChanged = addressChanged;
        }
    }

    private final OrderService service = OrderService.getInstance();
    private OrderService.Settings settings = new OrderService.Settings();

    // the order being built
    private UncreatedOrder uncreatedOrder = new UncreatedOrder();
    private final AddressState addressState = new AddressState();
    private AddressBeforeCreating savedDeparture;
    private AddressBeforeCreating pendingAddress;
    private int selectedStopIndex = -1;
    private int tariffId;
    private OrderPreliminaryInfo preliminaryInfo;
    private boolean costChangeAccepted;
    private Location mapLocation;
    private final BehaviorSubject<MapGeoPosition[]> routePositions = BehaviorSubject.create();

    // the created order and its edit
    private CreatedOrder currentOrder;
    private long orderCreationTime;
    private UpdatedOrder updatedOrder;
    private UpdatedOrder editedOrder;
    private boolean routeChanged;
    private boolean orderUpdating;
    private OrderForCreatingResponse orderCreatingResponse;
    private OrderAlertInfo alertInfo;
    private RouteInfo pendingRoute;
    private double penalty;
    private OrderListener orderListener;
    private final BehaviorProcessor<CreatedOrder> orderUpdates = BehaviorProcessor.create();
    private final BehaviorProcessor<Boolean> orderClosed = BehaviorProcessor.createDefault(false);
    private Disposable updates;

    // chat
    private List<CreatedOrder.ChatMessage> chatMessages = new ArrayList<>();
    private int readCrewMessages;
    private String pendingChatMessage;

    // crews
    private List<CrewInfo> availableCrews = new ArrayList<>();
    private boolean crewUnavailable;

    // the client's current orders
    private List<CreatedOrder> restoredOrders = new ArrayList<>();
    private boolean ordersViewed;
    private boolean restartRequired;
    private String lastOrderId;

    // the screens' flags
    private boolean orderInProgress;
    private boolean orderButtonLocked;
    private boolean gpayInProgress;
    private boolean mainScreenRestored;
    private boolean orderCreated;
    private boolean orderEdited;
    private boolean editingOrder;
    private boolean newOrderMode;
    private boolean pendingCreation;
    private boolean orderAddressesSaved;
    private boolean accelerationHintShown;
    private boolean holdSuccessShown;
    private Double pendingFundsRequest;

    public static AppController getInstance() {
        return INSTANCE;
    }

    public static AppController instance() {
        return INSTANCE;
    }

    // ---- the service's settings and readiness ----

    /** Emits true once the service's order settings are loaded, false when they can't be. */
    public Observable<Boolean> observeReadiness() {
        return Observable.fromCallable(() -> {
            try {
                settings = service.loadSettings();
                return true;
            } catch (IOException e) {
                ErrorLogger.getInstance().log(e);
                return false;
            }
        });
    }

    public boolean isServiceAvailable() {
        return settings.serviceAvailable;
    }

    public boolean isPreOrderEnabled() {
        return settings.preOrderEnabled;
    }

    /** Minutes a new order searches before auto-search is offered. */
    public int getAutoSearchDelay() {
        return settings.autoSearchDelay;
    }

    public boolean isAutoSearchAvailable() {
        return settings.autoSearchDelay > 0;
    }

    public boolean isAutoSearchDisabled() {
        return !isAutoSearchAvailable();
    }

    public boolean isAuctionEnabled() {
        return settings.auctionEnabled;
    }

    public boolean isGooglePayAllowed() {
        return settings.googlePayAllowed;
    }

    public boolean isGooglePaySupported() {
        return isGooglePayAllowed();
    }

    public boolean isCrewSelection() {
        return settings.crewSelectionEnabled;
    }

    /** A crew is chosen only for the order being built: the service takes no crew for a made order. */
    public boolean isCrewSelectionAvailable() {
        return isCrewSelection() && !isOrderCreated();
    }

    public boolean isCrewCountEnabled() {
        return settings.crewCountEnabled;
    }

    public boolean isOrdersCounterEnabled() {
        return settings.ordersCounterEnabled;
    }

    public boolean isShortcutsEnabled() {
        return settings.shortcutsEnabled;
    }

    public boolean areShortcutsAllowed() {
        return isShortcutsEnabled();
    }

    public boolean isTrackingEnabled() {
        return settings.trackingEnabled;
    }

    public boolean isPriceDisplayEnabled() {
        return settings.priceDisplayEnabled;
    }

    /** Costs are final, not estimates. */
    public boolean isCostExact() {
        return settings.costExact;
    }

    public boolean isEstimateFinal() {
        return isCostExact();
    }

    public boolean isEstimatedCost() {
        return !isCostExact();
    }

    public boolean isCostEstimationEnabled() {
        return isEstimatedCost();
    }

    public boolean useShortCostFormat() {
        return settings.shortCostFormat;
    }

    public boolean isFastMode() {
        return settings.fastMode;
    }

    public boolean isCompactMode() {
        return settings.compactMode;
    }

    public boolean isPinAnimationEnabled() {
        return settings.pinAnimationEnabled;
    }

    public boolean isPinFixed() {
        return settings.pinFixed;
    }

    public boolean shouldShowPinHint() {
        return settings.pinHint && !ClientManager.getInstance().isAuthorized(); // the hint is for unauthorized users (updatePinView)
    }

    public int getBaseBottomOffset() {
        return settings.bottomOffset;
    }

    /** Current orders are fetched only for a signed-in client. */
    public boolean isOrdersPollingEnabled() {
        return ClientManager.getInstance().isAuthorized();
    }

    /** Emits whether the device is online, each time that changes. */
    public Flowable<Boolean> observeConnectionState() {
        return Flowable.interval(0, LIST_POLL_MS, TimeUnit.MILLISECONDS, Schedulers.io())
                .map(tick -> isConnected()).distinctUntilChanged();
    }

    private static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) TaxophoneApplication.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    // ---- the order being built ----

    public UncreatedOrder getUncreatedOrder() {
        return uncreatedOrder;
    }

    public UncreatedOrder getRoute() {
        return uncreatedOrder;
    }

    public UncreatedOrder getOrder() {
        return uncreatedOrder;
    }

    public UncreatedOrder getOrderForCreating() {
        return uncreatedOrder;
    }

    public UncreatedOrder getOrderForCalculation() {
        return uncreatedOrder;
    }

    public void setUncreatedOrder(UncreatedOrder order) {
        uncreatedOrder = order != null ? order : new UncreatedOrder();
        notifyOrderChanged();
    }

    public void saveUncreatedOrder(UncreatedOrder order) {
        setUncreatedOrder(order);
    }

    /** A new, empty order to build. */
    public void clearUncreatedOrder() {
        setUncreatedOrder(null);
        selectedStopIndex = -1;
    }

    public void resetOrderDraft() {
        clearUncreatedOrder();
    }

    public void resetOrderData() {
        clearUncreatedOrder();
    }

    public void clearOrder() {
        clearUncreatedOrder();
    }

    public List<AddressBeforeCreating> getAddresses() {
        return uncreatedOrder.getAddresses();
    }

    public void clearAddresses() {
        uncreatedOrder.setAddresses(new ArrayList<>());
        addressChanged();
    }

    public void removeAddress(int index) {
        if (index >= 0 && index < uncreatedOrder.getAddressesCount()) {
            uncreatedOrder.getAddresses().remove(index);
            addressChanged();
        }
    }

    public AddressBeforeCreating getDepartureAddress() {
        return uncreatedOrder.getDepartureAddress();
    }

    public AddressBeforeCreating getCurrentDeparture() {
        return getDepartureAddress();
    }

    public AddressBeforeCreating getAddressBeforeCreating() {
        return getDepartureAddress();
    }

    /** The last destination, or null. */
    public AddressBeforeCreating getCurrentArrival() {
        return uncreatedOrder.getDestinationAddressAtIndex(uncreatedOrder.getDestinationAddressesCount() - 1);
    }

    public boolean hasDestination() {
        return uncreatedOrder.getDestinationAddressesCount() > 0;
    }

    public boolean hasDepartureAddress() {
        return getDepartureAddress() != null && getDepartureAddress().withCoordinates();
    }

    public boolean isAddressAvailable() {
        return hasDepartureAddress();
    }

    /** Keeps the departure, so that picking the arrival on the map can't lose it. */
    public void prepareArrivalSelection() {
        savedDeparture = getDepartureAddress() != null ? new AddressBeforeCreating(getDepartureAddress()) : null;
    }

    /** Puts back the departure kept by prepareArrivalSelection. */
    public void restoreDeparture() {
        if (savedDeparture != null && !uncreatedOrder.getAddresses().isEmpty()) {
            uncreatedOrder.getAddresses().set(0, savedDeparture);
            savedDeparture = null;
            addressChanged();
        }
    }

    public int getSelectedStopIndex() {
        return selectedStopIndex;
    }

    public void setSelectedStopIndex(int index) {
        selectedStopIndex = index;
    }

    public void setPendingAddress(AddressBeforeCreating address) {
        pendingAddress = address;
    }

    public AddressState getAddressState() {
        return addressState;
    }

    private void addressChanged() {
        addressState.setAddressChanged(true);
        notifyOrderChanged();
    }

    /** Tells the route's watchers that the order being built changed. */
    public void notifyOrderChanged() {
        routePositions.onNext(getRoutePositions());
    }

    /** The points of the route, those addresses that have one. */
    public MapGeoPosition[] getRoutePositions() {
        List<MapGeoPosition> positions = new ArrayList<>();
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address != null && address.withCoordinates()) {
                positions.add(new MapGeoPosition(address.getLatitude(), address.getLongitude()));
            }
        }
        return positions.toArray(new MapGeoPosition[0]);
    }

    /** Emits the route's points each time the order being built changes. */
    public Observable<MapGeoPosition[]> observeRoutePositions() {
        return routePositions;
    }

    public void resetRoute() {
        clearAddresses();
        selectedStopIndex = -1;
        savedDeparture = null;
    }

    /** The order-building state of the main screen goes back to its start. */
    public void resetState() {
        selectedStopIndex = -1;
        pendingAddress = null;
        savedDeparture = null;
        addressState.setAddressChanged(false);
    }

    public void setMapLocation(Location location) {
        mapLocation = location;
    }

    public void clearComment() {
        uncreatedOrder.setComment(null);
    }

    public void clearDepartureTime() {
        uncreatedOrder.setDepartureTime(null);
    }

    public void clearPreliminaryTime() {
        clearDepartureTime();
    }

    /** The phone to dial and flight number of the order. */
    public void clearOrderExtras() {
        uncreatedOrder.setPhoneToDial(null);
        uncreatedOrder.setFlightNumber(null);
    }

    public void clearAttributes() {
        uncreatedOrder.setAttributes(null);
    }

    public void clearServices() {
        uncreatedOrder.setServices(null);
    }

    public void clearAttachments() {
        uncreatedOrder.setAttachments(null);
    }

    /** The tariff of the order: the one picked for it, else the crew type selected in the app. */
    public int getSelectedTariffId() {
        CrewType type = getSelectedCrewType();
        return tariffId > 0 ? tariffId : type != null ? type.getCrewTypeId() : 0;
    }

    public void clearTariff() {
        tariffId = 0;
    }

    public CrewType getSelectedCrewType() {
        return CrewTypesProvider.getInstance().getSelectedCrewType();
    }

    public void clearPayment() {
        uncreatedOrder.setPaymentType(null);
    }

    public void clearPaymentType() {
        clearPayment();
    }

    // ---- the crew ----

    /** The crew picked for the order being built, or null. */
    public CrewInfo getSelectedCrew() {
        return uncreatedOrder.getSelectedCrew();
    }

    /** The crew of the created order, else the one picked for the order being built. */
    public CrewInfo getSelectedCrewInfo() {
        return currentOrder != null && currentOrder.getAssignedCrew() != null ? currentOrder.getAssignedCrew() : getSelectedCrew();
    }

    public void setSelectedCrew(CrewInfo crew) {
        uncreatedOrder.setSelectedCrew(crew);
    }

    public void clearSelectedCrew() {
        setSelectedCrew(null);
    }

    public void resetCrewSelection() {
        setSelectedCrew(null);
    }

    public void applySelectedCrew(CrewInfo crew) {
        setSelectedCrew(crew);
    }

    public boolean hasPresetCrew() {
        return getSelectedCrew() != null;
    }

    public boolean isCrewPreselected() {
        return hasPresetCrew();
    }

    public void setCrewUnavailable(boolean unavailable) {
        crewUnavailable = unavailable;
    }

    /** Asks the service whether the picked crew (or, without one, any crew) is free; the free crews are kept. */
    public Single<Boolean> checkCrewAvailability() {
        long crewId = crewId(getSelectedCrew());
        return Single.fromCallable(() -> {
            availableCrews = new ArrayList<>(service.loadFreeCrews(crewId));
            return !availableCrews.isEmpty();
        });
    }

    /** The free crews the last availability check found. */
    public List<CrewInfo> getAvailableCrews() {
        return availableCrews;
    }

    static long crewId(CrewInfo crew) {
        return crew != null ? crew.getId() : 0;
    }

    // ---- the cost ----

    /** The service's cost of the order being built; kept as the preliminary info. Without a departure point none is asked. */
    public Single<OrderPreliminaryInfo> calculatePreliminaryCost() {
        return Single.fromCallable(this::loadUncreatedOrderCost);
    }

    public Single<OrderPreliminaryInfo> loadPreliminaryInfo() {
        return calculatePreliminaryCost();
    }

    public Single<OrderPreliminaryInfo> calculatePreliminaryInfo(UncreatedOrder order) {
        return preliminaryCost(toRequest(order, null));
    }

    /** The cost of the created order as edited (its work copy, its tariff). */
    public Single<OrderPreliminaryInfo> loadPreliminaryInfo(UpdatedOrder order) {
        JsonObject request = new JsonObject();
        request.add("addresses", ServerApi.GSON.toJsonTree(order.getAddresses()));
        request.addProperty("crew_type_id", currentOrder != null ? currentOrder.getCrewGroupId() : getSelectedTariffId());
        return preliminaryCost(request);
    }

    private Single<OrderPreliminaryInfo> preliminaryCost(JsonObject request) {
        return Single.fromCallable(() -> loadCost(request));
    }

    private OrderPreliminaryInfo loadCost(JsonObject request) throws OrderExceptions.CostCalculationException {
        try {
            preliminaryInfo = service.loadCost(request);
            return preliminaryInfo;
        } catch (IOException e) {
            throw new OrderExceptions.CostCalculationException(e);
        }
    }

    /** The cost of the order being built after so many seconds, then again every COST_POLL_SECONDS. */
    public Flowable<OrderPreliminaryInfo> observePreliminaryInfo(long seconds) {
        return Flowable.interval(seconds, COST_POLL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> loadUncreatedOrderCost());
    }

    /** The cost of the order being built; without a departure point none is asked, and an empty one is given. */
    private OrderPreliminaryInfo loadUncreatedOrderCost() throws OrderExceptions.CostCalculationException {
        return canCalculatePreliminaryCost() ? loadCost(toRequest(uncreatedOrder, null)) : new OrderPreliminaryInfo();
    }

    /** A cost needs a departure point. */
    public boolean canCalculatePreliminaryCost() {
        return hasDepartureAddress();
    }

    public boolean isCostCalculationNeeded() {
        return canCalculatePreliminaryCost() && preliminaryInfo == null;
    }

    /** The kept cost, or null. */
    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public void clearPreliminaryInfo() {
        preliminaryInfo = null;
    }

    public void resetPreliminaryInfo() {
        clearPreliminaryInfo();
    }

    public void resetCosts() {
        preliminaryInfo = null;
        costChangeAccepted = false;
    }

    public void setCostChangeAccepted(boolean accepted) {
        costChangeAccepted = accepted;
    }

    public boolean isCostChangeAccepted() {
        return costChangeAccepted;
    }

    // ---- creating the order ----

    /**
     * Sends the order being built (or its corrected copy, when one is set). A created order becomes
     * the current one and starts the active-order notifier; a refused one is answered with its code.
     */
    public Single<OrderForCreatingResponse> createOrder() {
        JsonObject request = toRequest(uncreatedOrder, editedOrder);
        return Single.fromCallable(() -> {
            OrderForCreatingResponse response;
            try {
                response = service.create(request);
            } catch (IOException e) {
                throw new OrderExceptions.OrderCreationException(e);
            }
            orderCreatingResponse = response;
            if (response.isOrderSuccessfullyCreated()) {
                setCurrentOrder(response.getOrder());
                orderCreationTime = System.currentTimeMillis();
                editedOrder = null;
                penalty = 0;
                if (alertInfo != null) alertInfo.setCompleted(true);
                OrderStorage.getInstance().setActive(true);
            }
            return response;
        });
    }

    public Single<OrderForCreatingResponse> loadPaymentState() {
        return createOrder();
    }

    private JsonObject toRequest(UncreatedOrder order, UpdatedOrder corrected) {
        JsonObject request = ServerApi.GSON.toJsonTree(order).getAsJsonObject();
        if (corrected != null) {
            request.add("addresses", ServerApi.GSON.toJsonTree(corrected.getAddresses()));
            request.addProperty("comment", corrected.getComment());
        }
        int crewType = getSelectedTariffId();
        request.addProperty("crew_type_id", crewType);
        long crewId = crewId(order.getSelectedCrew());
        if (crewId != 0) request.addProperty("crew_id", crewId);
        PaymentOptions payment = PaymentManager.getInstance().getPaymentOptions();
        if (payment != null) {
            if (payment.isAuction(crewType) && payment.getAuctionCost(crewType) > 0) {
                request.addProperty("auction", true);
                request.addProperty("client_price", payment.getAuctionCost(crewType));
            }
            if (order.getPaymentType() == null) {
                request.addProperty("payment_type", payment.useGooglePay() ? "google_pay" : payment.useCard() ? "card"
                        : payment.useCashless() ? "cashless" : "cash");
            }
        }
        request.addProperty("cost_change_accepted", costChangeAccepted);
        return request;
    }

    public void setOrderCreatingResponse(OrderForCreatingResponse response) {
        orderCreatingResponse = response;
    }

    public void clearOrderRequest() {
        orderCreatingResponse = null;
    }

    /** A refusal that suggests routes: they wait for the client's choice. */
    public void applyCreateResponse(OrderForCreatingResponse response) {
        orderCreatingResponse = response;
        pendingRoute = response.data != null ? response.data.getRouteInfo() : null;
    }

    public void setPendingRoute(RouteInfo route) {
        pendingRoute = route;
    }

    /** A refusal for a wrong attribute: the order waits to be corrected and sent again. */
    public void saveIncorrectAttrResponse(OrderForCreatingResponse response) {
        orderCreatingResponse = response;
        alertInfo = new OrderAlertInfo(new UpdatedOrder(uncreatedOrder), response.getIncorrectAttrMessage(), true);
    }

    public OrderAlertInfo getOrderAlertInfo() {
        return alertInfo;
    }

    public OrderAlertInfo getPendingOrderEdit() {
        return alertInfo;
    }

    public OrderAlertInfo getAttributeSettings() {
        return alertInfo;
    }

    public OrderAlertInfo getPendingAction() {
        return alertInfo;
    }

    public void clearPendingAction() {
        alertInfo = null;
    }

    /** The corrected copy that the next createOrder sends. */
    public void setEditedOrder(UpdatedOrder order) {
        editedOrder = order;
    }

    public void setPendingOrder(UpdatedOrder order) {
        setEditedOrder(order);
    }

    public void setRetryPending(boolean pending) {
        if (alertInfo != null) alertInfo.setRetryAllowed(pending);
    }

    public void setOrderEditing(boolean editing) {
        setRetryPending(editing);
    }

    public void setPendingCreation(boolean pending) {
        pendingCreation = pending;
    }

    public void setPendingFundsRequest(Double amount) {
        pendingFundsRequest = amount;
    }

    public void setFundsRequest(Double amount) {
        setPendingFundsRequest(amount);
    }

    public void setOrderAddressesSaved(boolean saved) {
        orderAddressesSaved = saved;
    }

    /** A new order is about to be built: the former created order and its cost go. */
    public void prepareNewOrder() {
        clearCreatedOrder();
        preliminaryInfo = null;
        orderCreatingResponse = null;
    }

    public void prepareOrder() {
        prepareNewOrder();
    }

    public void resetCreatingState() {
        pendingCreation = false;
        orderButtonLocked = false;
        gpayInProgress = false;
    }

    // ---- the created order ----

    public CreatedOrder getCreatedOrder() {
        return currentOrder;
    }

    public CreatedOrder getCurrentOrder() {
        return currentOrder;
    }

    /** Makes the order the current one (null: none) and tells its watchers. */
    public void setCurrentOrder(CreatedOrder order) {
        currentOrder = order;
        PenaltyInfo.getInstance().setAmount(order != null ? order.getCancelPenalty() : 0);
        updatedOrder = null;
        chatMessages = order != null && order.getMessages() != null ? order.getMessages() : new ArrayList<>();
        readCrewMessages = 0;
        if (order != null) {
            orderClosed.onNext(order.isClosed());
            orderUpdates.onNext(order);
        }
    }

    public void clearCreatedOrder() {
        setCurrentOrder(null);
    }

    public void clearCurrentOrder() {
        setCurrentOrder(null);
    }

    public void resetCreatedOrder() {
        setCurrentOrder(null);
    }

    public void resetCurrentOrder() {
        setCurrentOrder(null);
    }

    public void clearOrderState() {
        setCurrentOrder(null);
    }

    /** The current order's id, 0 without one. */
    public long getOrderId() {
        return currentOrder != null ? currentOrder.getOrderId() : 0;
    }

    public long getOrderCreationTime() {
        return orderCreationTime;
    }

    public boolean hasCreatedOrder() {
        return currentOrder != null;
    }

    public boolean hasCurrentOrder() {
        return hasCreatedOrder();
    }

    public boolean isOrderCreated() {
        return hasCreatedOrder();
    }

    /** An order is created, or the client has current orders. */
    public boolean hasActiveOrder() {
        return currentOrder != null || !restoredOrders.isEmpty();
    }

    public boolean hasActiveOrders() {
        return hasActiveOrder();
    }

    public boolean hasCurrentOrders() {
        return hasActiveOrder();
    }

    /** The screen opens on an order the service already runs. */
    public boolean isRestoringOrder() {
        return currentOrder != null;
    }

    /** A crew took the order. */
    public boolean isOrderAccepted() {
        return currentOrder != null && !"new".equals(currentOrder.getState()) && !currentOrder.isStateCancelled();
    }

    public boolean isOrderCompleted() {
        return currentOrder != null && currentOrder.isOrderEnds();
    }

    /** The order runs: created, neither over nor cancelled. */
    public boolean isOrderFlowActive() {
        return currentOrder != null && !currentOrder.isOrderEnds() && !currentOrder.isStateCancelled();
    }

    public boolean isOrderCancellable() {
        return isOrderFlowActive();
    }

    /** The order is the client's own and the trip has not begun. */
    public boolean canUpdateOrder() {
        return isOrderFlowActive() && currentOrder.isOrderOwner() && !"client_inside".equals(currentOrder.getState());
    }

    public boolean isEditingLocked() {
        return !canUpdateOrder();
    }

    public boolean isCrewLoaded() {
        return currentOrder != null && currentOrder.getAssignedCrew() != null;
    }

    /** The order waits in the queue: the crew it had goes. */
    public void resetCrewInfo() {
        if (currentOrder != null) currentOrder.setAssignedCrew(null);
    }

    /** A state the service sends. */
    public boolean isValidState(String state) {
        return KNOWN_STATES.contains(state);
    }

    public CrewInfo getChatCrew() {
        return currentOrder != null ? currentOrder.getAssignedCrew() : null;
    }

    public CrewInfo getCrewInfo() {
        return getChatCrew();
    }

    public boolean hasSuggestedCrew() {
        return currentOrder != null && currentOrder.getSuggestedCrew() != null;
    }

    public void clearSuggestedCrew() {
        if (hasSuggestedCrew()) currentOrder.setSuggestedCrew(null);
    }

    /** The auction runs: the order waits for crews' offers. */
    public boolean isAuctionStarted() {
        return currentOrder != null && currentOrder.isInAuctionMode();
    }

    public boolean hasActiveAuction() {
        return isAuctionStarted() && "new".equals(currentOrder.getState());
    }

    /** The order has a single address. */
    public boolean isCompactOrder() {
        return currentOrder != null && currentOrder.getAddresses() != null && currentOrder.getAddresses().size() < 2;
    }

    public boolean isCorporateOrder() {
        return currentOrder != null && "cashless".equals(currentOrder.getPaymentType());
    }

    /** Paid ahead: a wallet order is charged when it is made. */
    public boolean isPrepaidOrder() {
        return currentOrder != null && currentOrder.isGooglePayUsed();
    }

    public boolean isPrepaid() {
        return isPrepaidOrder();
    }

    /** The current order is paid with Google Pay. */
    public boolean isGooglePayOrder() {
        return currentOrder != null && ("google_pay".equals(currentOrder.getPaymentType()) || currentOrder.isGooglePayUsed());
    }

    /** The trip is over and its payment not yet settled. */
    public boolean isPaymentRequired() {
        return currentOrder != null && (currentOrder.isStateFinished() || currentOrder.isStateCalcCompleted());
    }

    /** The time zone of the current order's departure, or null. */
    public TaxophoneTimeZone getTimeZone() {
        return currentOrder != null ? currentOrder.getDepartureTimezone() : null;
    }

    public void setFinishTime(String finishTime) {
        if (currentOrder != null) currentOrder.setFinishTime(finishTime);
    }

    public void setOrderListener(OrderListener listener) {
        orderListener = listener;
    }

    /** Asks the service for the order's state; the current order takes it when it is the same order. */
    public Single<OrderForStateResponse> requestOrderState(long orderId) {
        return Single.fromCallable(() -> {
            JsonObject state = service.loadState(orderId, JsonObject.class);
            apply(ServerApi.GSON.fromJson(state, CreatedOrder.class));
            return ServerApi.GSON.fromJson(state, OrderForStateResponse.class);
        });
    }

    public Completable loadOrderStatus() {
        return requestOrderState(getOrderId()).ignoreElement();
    }

    /** One look at the current order's state; nothing without a current order. */
    public Flowable<CreatedOrder> getOrderStateUpdates() {
        long orderId = getOrderId();
        return orderId == 0 ? Flowable.empty() : Flowable.defer(() -> {
            CreatedOrder order = service.loadState(orderId, CreatedOrder.class);
            apply(order);
            return Flowable.just(order);
        });
    }

    /** The current order, again at each change of its state, looked at every STATE_POLL_MS. */
    public Flowable<CreatedOrder> observeCurrentOrder() {
        return Flowable.interval(0, STATE_POLL_MS, TimeUnit.MILLISECONDS, Schedulers.io())
                .takeWhile(tick -> currentOrder != null)
                .map(tick -> refreshCurrentOrder())
                .distinctUntilChanged((a, b) -> a.getOrderId() == b.getOrderId() && Objects.equals(a.getState(), b.getState()));
    }

    /** Emits true when the current order is closed. */
    public Flowable<Boolean> observeOrderClosed() {
        return orderClosed.distinctUntilChanged();
    }

    /** Emits true once a crew takes the order, false when it is cancelled first (or is gone). */
    public Single<Boolean> awaitOrderAcceptance() {
        Observable<Boolean> accepted = Observable.interval(0, STATE_POLL_MS, TimeUnit.MILLISECONDS, Schedulers.io())
                .map(tick -> refreshCurrentOrder())
                .filter(order -> order.isStateCancelled() || !"new".equals(order.getState()))
                .map(order -> !order.isStateCancelled());
        return accepted.first(false);
    }

    /** Follows the current order: its state every STATE_POLL_MS, until stopUpdates. */
    public void startUpdates() {
        stopUpdates();
        updates = Flowable.interval(0, STATE_POLL_MS, TimeUnit.MILLISECONDS, Schedulers.io())
                .takeWhile(tick -> currentOrder != null)
                .subscribe(tick -> {
                    try {
                        refreshCurrentOrder();
                    } catch (IOException e) {
                        ErrorLogger.getInstance().log(e);
                    }
                }, ErrorLogger.getInstance()::log);
    }

    public void stopUpdates() {
        if (updates != null) updates.dispose();
        updates = null;
    }

    /** Leaving the order screen with an order: it is no longer followed there. */
    public void onLeaveOrderScreen() {
        stopUpdates();
    }

    private CreatedOrder refreshCurrentOrder() throws IOException {
        CreatedOrder order = currentOrder;
        if (order == null) throw new IOException("No current order");
        CreatedOrder fresh = service.loadState(order.getOrderId(), CreatedOrder.class);
        apply(fresh);
        return fresh;
    }

    /** A state the service sent: the current order (the same order) takes it, and its watchers hear of it. */
    private synchronized void apply(CreatedOrder fresh) {
        if (currentOrder == null || currentOrder.getOrderId() != fresh.getOrderId()) return;
        currentOrder = fresh;
        PenaltyInfo.getInstance().setAmount(fresh.getCancelPenalty());
        chatMessages = fresh.getMessages() != null ? fresh.getMessages() : new ArrayList<>();
        orderClosed.onNext(fresh.isClosed());
        orderUpdates.onNext(fresh);
        if (orderListener != null) orderListener.onOrderChanged(fresh);
    }

    /** Cancels the current order: the reason, or a CancelOrderException when the service refuses. */
    public Single<String> cancelOrder() {
        long orderId = getOrderId();
        return Single.fromCallable(() -> {
            JsonObject answer;
            try {
                answer = service.cancel(orderId);
            } catch (ServerApi.ApiException e) {
                throw new CancelOrderException(e.getMessage());
            }
            penalty = answer.has("penalty") ? answer.get("penalty").getAsDouble() : 0;
            if (currentOrder != null && currentOrder.getOrderId() == orderId) currentOrder.setState("aborted");
            return answer.get("reason").getAsString();
        });
    }

    /** Cancelling cost the client a penalty. */
    public boolean hasPenalty() {
        return penalty > 0;
    }

    public boolean isPenaltyPending() {
        return hasPenalty();
    }

    /** Asks the crew to call the client; refused without a crew (CallUnavailableException). */
    public Completable sendCallRequest(long orderId) {
        return Completable.fromAction(() -> {
            try {
                service.requestCall(orderId);
            } catch (ServerApi.ApiException e) {
                throw new OrderManager.CallUnavailableException(e.getMessage());
            }
        });
    }

    /** The photo of the order's crew, when the service has one. */
    public Single<String> getCrewPhotoUrl(long orderId) {
        return Single.fromCallable(() -> {
            CreatedOrder order = currentOrder;
            if (order == null || order.getOrderId() != orderId || order.getCrewPhotoUrl() == null) {
                throw new IOException("No photo of the crew of order " + orderId);
            }
            return order.getCrewPhotoUrl();
        });
    }

    /** Loads the current order's card payment into PaymentManager. */
    public CompletableSource loadCachedPayment() {
        return PaymentManager.getInstance().loadPaymentAsync(String.valueOf(getOrderId())).ignoreElements();
    }

    // ---- auction ----

    /** The client's own price, or with crewId set, that crew's offer taken. */
    public Single<Boolean> requestAuction(AuctionRequestParam param) {
        return Single.fromCallable(() -> {
            if (param.crewId != 0) {
                return service.takeOffer(param.orderId, param.crewId, param.price);
            }
            apply(service.setPrice(param.orderId, param.price));
            return true;
        });
    }

    public Single<Boolean> sendAuctionRequest(AuctionRequestParam param) {
        return requestAuction(param);
    }

    /** Raises the client's price for the current order. */
    public Single<CreatedOrder> updateBid(double price) {
        long orderId = getOrderId();
        return Single.fromCallable(() -> {
            CreatedOrder order = service.setPrice(orderId, price);
            apply(order);
            return order;
        });
    }

    public void resetAuctionInfo() {
        clearAuction();
    }

    public void clearAuction() {
        PaymentOptions payment = PaymentManager.getInstance().getPaymentOptions();
        if (payment != null) payment.setAuction(false, getSelectedTariffId());
    }

    // ---- editing the created order ----

    public UpdatedOrder getUpdatedOrder() {
        if (updatedOrder == null && currentOrder != null) updatedOrder = new UpdatedOrder(currentOrder);
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder order) {
        updatedOrder = order;
    }

    public void clearUpdatedOrder() {
        updatedOrder = null;
    }

    public void resetOrderWorkCopy() {
        clearUpdatedOrder();
    }

    public boolean hasOrderUpdate() {
        return updatedOrder != null;
    }

    /** The work copy differs from the order in that part. */
    public boolean hasChanges(UpdatedOrder.Part part) {
        if (updatedOrder == null || currentOrder == null) return false;
        boolean addresses = updatedOrder.differsInAddresses(currentOrder);
        return part == UpdatedOrder.Part.ADDRESSES ? addresses
                : addresses || !Objects.equals(updatedOrder.getComment(), currentOrder.getComment());
    }

    /** Sends the work copy; on success the order is re-priced and its route waits to be applied. */
    public Single<UpdatedOrder.Result> saveUpdatedOrder() {
        UpdatedOrder order = getUpdatedOrder();
        boolean addresses = hasChanges(UpdatedOrder.Part.ADDRESSES);
        orderUpdating = true;
        return Single.fromCallable(() -> {
            UpdatedOrder.Result result = service.update(order);
            if (result.code == UpdatedOrder.SUCCESS) {
                routeChanged |= addresses;
                for (CreatedOrder fresh : service.loadOrders()) {
                    apply(fresh);
                }
            }
            return result;
        });
    }

    public void setOrderUpdating(boolean updating) {
        orderUpdating = updating;
    }

    public boolean hasRouteChanges() {
        return routeChanged;
    }

    public void applyRouteChanges() {
        routeChanged = false;
        updatedOrder = null;
    }

    public void setRouteChanged(boolean changed) {
        routeChanged = changed;
    }

    // ---- chat ----

    public boolean isChatEnabled() {
        return settings.chatEnabled && currentOrder != null
                && CreatedOrder.userCanUseChatStates().contains(currentOrder.getState());
    }

    public boolean isChatAvailable() {
        return isChatEnabled();
    }

    /** The chat; the crew's messages count as read from here on. */
    public List<CreatedOrder.ChatMessage> getChatMessages() {
        readCrewMessages = crewMessages();
        return chatMessages;
    }

    public int getUnreadChatMessagesCount() {
        return crewMessages() - readCrewMessages;
    }

    private int crewMessages() {
        int count = 0;
        for (CreatedOrder.ChatMessage message : chatMessages) {
            if (message.fromCrew) count++;
        }
        return count;
    }

    public void clearChatMessages() {
        chatMessages = new ArrayList<>();
        readCrewMessages = 0;
    }

    public void setPendingChatMessage(String message) {
        pendingChatMessage = message;
    }

    // ---- the client's current orders ----

    /** The client's current orders (the paid ones left out), again every LIST_POLL_MS. */
    public Flowable<List<CreatedOrder>> observeOrders() {
        return Flowable.interval(0, LIST_POLL_MS, TimeUnit.MILLISECONDS, Schedulers.io()).map(tick -> {
            List<CreatedOrder> orders = new ArrayList<>(service.loadOrders());
            orders.removeIf(CreatedOrder::isStatePayTypeDefined); // a paid trip is over, though the service may list it until it closes it
            if (orders.size() != restoredOrders.size()) ordersViewed = false;
            restoredOrders = orders;
            OrdersCounter.getInstance().setCount(countOtherOrders(orders));
            return orders;
        });
    }

    public List<CreatedOrder> getRestoredOrders() {
        return restoredOrders;
    }

    public void removeActiveOrder(long orderId) {
        List<CreatedOrder> orders = new ArrayList<>();
        for (CreatedOrder order : restoredOrders) {
            if (order.getOrderId() != orderId) orders.add(order);
        }
        restoredOrders = orders;
        OrdersCounter.getInstance().setCount(countOtherOrders(orders));
    }

    /** The orders beside the current one: the order screen shows them on top of its own. */
    private int countOtherOrders(List<CreatedOrder> orders) {
        int count = 0;
        for (CreatedOrder order : orders) {
            if (currentOrder == null || order.getOrderId() != currentOrder.getOrderId()) count++;
        }
        return count;
    }

    /** The order with this id is the current one or among the client's current orders, and runs. */
    public boolean isOrderActive(String orderId) {
        List<CreatedOrder> orders = new ArrayList<>(restoredOrders);
        if (currentOrder != null) orders.add(currentOrder);
        for (CreatedOrder order : orders) {
            if (String.valueOf(order.getOrderId()).equals(orderId)) return !order.isOrderEnds() && !order.isStateCancelled();
        }
        return false;
    }

    /** The current orders badge stays until the client looks at them. */
    public boolean isCurrentOrdersShown() {
        return !ordersViewed;
    }

    public void markOrdersViewed() {
        ordersViewed = true;
    }

    public void clearOrderSelection() {
        markOrdersViewed();
    }

    public void setLastOrderId(String orderId) {
        lastOrderId = orderId;
    }

    /**
     * A link to one of the client's current orders (".../order/42" or "?order_id=42") makes it the
     * current order; the screen is rebuilt for it when another order was shown. Emits the order's id.
     */
    public Single<String> parseDeepLink(Uri uri) {
        return Single.fromCallable(() -> {
            String id = uri.getQueryParameter("order_id") != null ? uri.getQueryParameter("order_id") : uri.getLastPathSegment();
            for (CreatedOrder order : service.loadOrders()) {
                if (String.valueOf(order.getOrderId()).equals(id)) {
                    restartRequired = currentOrder != null && currentOrder.getOrderId() != order.getOrderId();
                    setCurrentOrder(order);
                    return id;
                }
            }
            throw new IOException("The link names no current order: " + uri);
        });
    }

    public Single<String> handleDeepLink(Uri uri) {
        return parseDeepLink(uri);
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    // ---- the finished trip ----

    public void setFinishScreenOrderId(String orderId) {
        TripTracker.getInstance().addFinishedOrderId(orderId);
    }

    /** The orders whose finish screen has opened and whose payment is under way. */
    public Collection<String> getPaidOrderIds() {
        return TripTracker.getInstance().getFinishedOrderIds();
    }

    public void removeFinishedOrderId(String orderId) {
        TripTracker.getInstance().removeFinishedOrderId(orderId);
    }

    public void saveTipsAmount(long orderId, double amount) {
        TripTracker.getInstance().setTips(orderId, amount);
    }

    /** The tips paid for the current order. */
    public double getTipsAmount() {
        return TripTracker.getInstance().getTips(getOrderId());
    }

    /** After the trip: the route of the order built for it goes. */
    public void clearRouteData() {
        resetRoute();
    }

    public void resetOptions() {
        clearOrderOptions();
    }

    public void clearOrderOptions() {
        clearComment();
        clearDepartureTime();
        clearOrderExtras();
        clearAttributes();
        clearServices();
    }

    public void clearCrewData() {
        clearSelectedCrew();
        availableCrews = new ArrayList<>();
    }

    public void clearCarData() {
        crewUnavailable = false;
    }

    public void clearOrderFeedback() {
        TripTracker.getInstance().setTips(getOrderId(), 0);
    }

    public void clearOrderMessages() {
        clearChatMessages();
        pendingChatMessage = null;
    }

    public void clearOrderTimers() {
        stopUpdates();
        AutoSearchTimer.getInstance().cancel();
    }

    // ---- auto-search ----

    public boolean isAutoSearchPending() {
        return uncreatedOrder.isUseAutoSearch();
    }

    public void setAutoSearchPending(boolean pending) {
        uncreatedOrder.setUseAutoSearch(pending);
    }

    /** When the auto-search began, -1 when none runs. */
    public long getSearchStartTime() {
        return AutoSearchTimer.getInstance().getStartTime();
    }

    public void setSearchStartTime(long time) {
        AutoSearchTimer.getInstance().setStartTime(time);
    }

    public boolean isAutoSearchRunning() {
        return getSearchStartTime() >= 0;
    }

    public boolean isAutoSearchOrder() {
        return isAutoSearchRunning();
    }

    // ---- alerts shown once ----

    public boolean isPenaltyAlertShown() {
        return AlertsManager.getInstance().isShown();
    }

    public boolean isQueueAlertShown() {
        return AlertsManager.getInstance().isShown();
    }

    public void markAlertShown() {
        AlertsManager.getInstance().setShown();
    }

    public void onAlertShown() {
        markAlertShown();
    }

    public boolean isHoldSuccessShown() {
        return holdSuccessShown;
    }

    public void markHoldSuccessShown() {
        holdSuccessShown = true;
    }

    public void setAccelerationHintShown(boolean shown) {
        accelerationHintShown = shown;
    }

    // ---- the main screen's order flags ----

    public boolean isOrderInProgress() {
        return orderInProgress;
    }

    public void setOrderInProgress(boolean inProgress) {
        orderInProgress = inProgress;
    }

    /** While an order is in progress the map picks no addresses and no crews. */
    public boolean isAddressSelectionEnabled() {
        return !orderInProgress;
    }

    public boolean isMapSelectionMode() {
        return isAddressSelectionEnabled();
    }

    public boolean isMapAddressSelectionEnabled() {
        return isAddressSelectionEnabled();
    }

    public boolean isCrewSelectionLocked() {
        return orderInProgress;
    }

    public void setOrderButtonLocked(boolean locked) {
        orderButtonLocked = locked;
    }

    public void setGpayInProgress(boolean inProgress) {
        gpayInProgress = inProgress;
    }

    /** The order is being sent: its button is locked or a wallet payment runs. */
    public boolean isOrderLocked() {
        return orderButtonLocked || gpayInProgress;
    }

    /** The main screen shows its first panel until it is restored after an order. */
    public boolean isPreScreenMode() {
        return !mainScreenRestored;
    }

    public boolean isPreScreenShown() {
        return isPreScreenMode();
    }

    public void setMainScreenRestored(boolean restored) {
        mainScreenRestored = restored;
    }

    public void setOrderCreated(boolean created) {
        orderCreated = created;
    }

    public void setOrderEdited(boolean edited) {
        orderEdited = edited;
    }

    public void setEditingOrder(boolean editing) {
        editingOrder = editing;
    }

    public void setNewOrderMode(boolean newOrder) {
        newOrderMode = newOrder;
    }

    /** The server's answer to the last order creation, stored by createOrder. */
    public OrderForCreatingResponse getOrderCreatingResponse() {
        return orderCreatingResponse;
    }

    public boolean isPendingCreation() {
        return pendingCreation;
    }

    /** The order went to the queue: the crew the service offered before goes. */
    public void resetQueueInfo() {
        clearSuggestedCrew();
    }

    public boolean isEditingOrder() {
        return editingOrder;
    }

    public boolean isOrderEdited() {
        return orderEdited;
    }
}
