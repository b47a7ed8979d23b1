package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import api.OrderService;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import core.AppController;
import crews.CrewsRepository;
import crewtypes.CrewTypesHost;
import crewtypes.CrewTypesListener;
import crewtypes.CrewTypesSelector;
import dialogs.DialogLauncher;
import display.ScreenUtils;
import errors.ErrorHandler;
import finish.FinishFlow;
import history.OrderHistory;

import java.util.List;

import launch.OrderMode;
import location.LocationProvider;
import model.AddressType;
import model.ContainerState;
import model.ContentState;
import model.CrewEvent;
import model.OrderStatus;
import model.RoutePoint;
import notify.OrderNotifier;
import params.OrderParams;
import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationBackdrop;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PanelSlider;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.DisplayableView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.ClickListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.CrewDisplayView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewListenerHost;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.SlideView;
import ru.zenrenix.taxophone.view.view.select_crew.StatusView;

import screen.ScreenListener;
import app.session.AppSessionManager;
import settings.ClientSettings;
import stats.UsageStats;
import transition.PanelTransition;

/**
 * Screen for an order that already exists. It reacts to crew selection, auto search, auction
 * prices, chat, order editing, card payment and the main menu, and implements each child view's
 * listener interface so those views report back here.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewListenerHost.Listener,
        OrderContentView.Listener, MapView.MapListener, MapViewTouchableLayer.Listener, StatusView.Listener,
        DisplayableView.Listener, CrewDisplayView.StateListener, CrewDisplayView.ActionListener,
        CrewTypesHost.Listener, CrewTypesListener.Callback, ChatView.Listener, ClickListenerHost.Listener,
        ScreenListener, SlideView.Listener, MainMenuView.Listener, PanelAnimator.Listener,
        CrewTypesSelector.Listener {

    private static boolean sSkipOrderRestore;
    private View overlayView;
    private View confirmButton;
    private float panelTranslation;
    private FooterButtonView footerButton;
    private boolean keyboardShown;
    private PinView pinView;
    private boolean isOrderDetailsShown;
    private boolean isBackBlocked;
    private OrderMode orderMode;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean mapInitialized;
    private Snackbar holdSnackbar;
    private int bottomInset;
    private boolean crewsRequested;
    private j8.b_2 auctionDisposable;
    private boolean auctionMode;
    private boolean crewSelected;
    private boolean isCheckingOrder;
    private int keyboardHeight;
    private boolean holdFailShown;
    private boolean shouldShakePin;
    private boolean loadCrewsCalled;
    private float touchStartY;
    private RoutePoint departurePoint;
    private RoutePoint arrivalPoint;
    /**
     * Marker mode to apply later. The show*Mode methods store a mode here instead of applying it
     * while the chat is visible or the content overlay is open. startOrderEdit saves the current
     * mode here before switching the map to ORDER_EDIT.
     */
    private ContentState markersDisplayingType;
    private boolean isFirstMapLoad;
    private CreatedOrder lastOrder;
    private List lastAddresses;
    private ViewGroup rootLayout;
    private Handler handler;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout interceptLayout;
    private ViewGroup bottomContainer;
    OrderContentView orderContentView;
    private boolean isLocationLocked;
    private CrewListenerHost bottomCrewView;
    private StatusView statusView;
    private DisplayableView auctionView;
    private CrewDisplayView cancelOrderView;
    private ChatView chatView;
    private String orderSnapshot;
    private SlideView slideView;
    private MainMenuView mainMenuView;
    private ClickListenerHost addressView;
    private MapView mapView;
    private MapViewTouchableLayer touchableMapLayer;
    private PanelSlider panelSlider;
    /**
     * Card-payment subscriptions are kept in paymentDisposables, apart from every other
     * subscription made by this screen.
     */
    private final j8.a_2 disposables = new j8.a_2();
    private final j8.a_2 paymentDisposables = new j8.a_2();
    /**
     * Stays true until the first onAnimationEnd call.
     */
    private boolean isFirstLaunch = true;
    /**
     * Both flags are written together by setTouchInterception.
     */
    private boolean interceptVertical = false;
    private boolean interceptHorizontal = false;

    /**
     * Does nothing when there is no current order.
     */
    @Override
    public void refreshOrderCost() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            j8.b_2 disposable = OrderService.getInstance().loadOrderCost(order.getOrderId())
                    .C(f9.a_2.b()).t(i8.a_2.a())
                    .A(cost -> onOrderCostLoaded(this, (Double) cost),
                            error -> onOrderCostFailed(this, (Throwable) error));
            disposables.c(disposable);
        }
    }

    /**
     * Only sets a flag on the map. Before the map exists, or after onDestroy has nulled it, the
     * call is a no-op.
     */
    public void requestCrewsUpdate() {
        final MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void setTouchInterception(boolean vertical, boolean horizontal) {
        interceptVertical = vertical;
        interceptHorizontal = horizontal;
        // The layout intercepts touches if either direction is requested.
        interceptLayout.setInterceptable(horizontal || vertical);
    }

    /**
     * The map's marker mode is saved before it is overwritten with ORDER_EDIT, so the earlier mode
     * is not lost. The map and pin both get the same order work copy. pendingAction is not run
     * directly; it is wrapped and handed to the enter transition.
     */
    @Override
    public void startOrderEdit(AddressType addressType, UpdatedOrder order, Runnable pendingAction) {
        final MapView mapView = this.mapView;
        if (mapView != null) {
            markersDisplayingType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(ContentState.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.refresh();
        }
        final MapViewTouchableLayer touchableMapLayer = this.touchableMapLayer;
        if (touchableMapLayer != null) {
            touchableMapLayer.setMapUserInteractionEnabled(true);
            touchableMapLayer.setLongPressable(true);
        }
        final PinView pinView = this.pinView;
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(order);
            applyMapSelectionMode(addressType, order);
            pinView.refresh();
        }
        panelSlider.runEnterTransition(createTransition(null), wrapEditCallback(pendingAction));
    }

    /**
     * In DRIVER_LOCATION mode the locate button only switches the map to the driver markers and
     * never requests the device location.
     */
    @Override
    public void onLocateRequested() {
        if (addressView.getWorkMode() == ClickListenerHost.WorkMode.DRIVER_LOCATION) {
            final MapView mapView = this.mapView;
            if (mapView != null) {
                mapView.setMarkersDisplayingType(ContentState.DRIVER_LOCATION);
                mapView.refresh();
            }
        } else {
            addressView.setLocationMode(false);
            requestLocation(this::onLocationFound, true);
        }
    }

    /**
     * Returns silently if card payment is off, the card id is null or empty, there is no current
     * order, or the order has no payment id.
     */
    @Override
    public void payWithCard(String cardId) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentOptions().useCard()) {
            return;
        }
        if (cardId != null && !TextUtils.isEmpty(cardId)) {
            final CreatedOrder order = AppController.getInstance().getCurrentOrder();
            if (order == null) {
                return;
            }
            final String paymentId = paymentManager.getPaymentId(order.getOrderId());
            if (paymentId != null && !TextUtils.isEmpty(paymentId)) {
                j8.b_2 disposable = paymentManager.payWithCard(paymentId, cardId)
                        .C(f9.a_2.b()).t(i8.a_2.a())
                        .A(payment -> onCardPaid((CardPayment) payment),
                                error -> onCardPaymentFailed(this, (Throwable) error));
                paymentDisposables.c(disposable);
            }
        }
    }

    /**
     * The caller's event is reused and its action is changed in place, so after this call it holds
     * ACTION_UP. DOWN must be dispatched before UP for the pair to read as one tap.
     */
    @Override
    public void simulateTap(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    @Override
    public void showStatusMessage(int resourceId) {
        showSnackbar(rootLayout, resourceId, false);
    }

    @Override
    public void openMainMenu() {
        AnimationBackdrop.showWithBackdrop(mainMenuView, slideView.getBlackBackground(), this::onMenuShown,
                this::onMenuHidden);
    }

    @Override
    public void openAddCard(String cardId) {
        AddCardActivity.start(this, cardId);
    }

    @Override
    public void closeMyLocation() {
        updateRootPadding();
        panelSlider.runExitTransition(createTransition(null), this::onMyLocationClosed);
    }

    @Override
    public void showInfoDialog() {
        DialogLauncher.show(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    @Override
    public void onAddressCleared() {
    }

    @Override
    public void onSearchStarted() {
    }

    /**
     * Positions without coordinates are ignored. A position with coordinates is always stored as
     * the map location, but the address view only follows it while isLocationLocked is false.
     */
    @Override
    public void onMapPositionChanged(MapGeoPosition position) {
        if (position != null && position.withCoordinates()) {
            Location location = new Location("");
            location.setLatitude(position.getLatitude());
            location.setLongitude(position.getLongitude());
            AppController.getInstance().setMapLocation(location);
            final ClickListenerHost addressView = this.addressView;
            if (addressView != null && !isLocationLocked) {
                addressView.setLocation(location);
                addressView.setFinishButtonEnabled(true);
            }
        }
    }

    @Override
    public void onSearchStopped() {
    }

    @Override
    public void onOrderUpdated() {
        hideCrewInfo();
        showOrderProgress();
    }

    /**
     * Ignored without a current order. Any earlier auction handle goes through f() and is cleared
     * before the new request is sent, so auctionDisposable refers to at most one request.
     */
    @Override
    public void onAuctionPriceSelected(int price) {
        final CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            final j8.b_2 disposable = auctionDisposable;
            if (disposable != null) {
                disposable.f();
                auctionDisposable = null;
            }
            sendAuctionRequest(new AuctionRequestParam(order.getOrderId(), price));
        }
    }

    /**
     * With SOFT_INPUT_ADJUST_PAN the window is panned to keep the focused field above the keyboard
     * rather than resized.
     */
    @Override
    public void setSoftInputAdjust2() {
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onFooterButtonSelected(StatusView.ButtonState buttonState, StatusView.FailInfo failInfo) {
        // Taken before any reset below, which sets it back to null.
        orderSnapshot = buildOrderSnapshot();
        // -1 marks the absence of a current order.
        long orderId;
        if (AppController.getInstance().getCurrentOrder() != null) {
            orderId = AppController.getInstance().getCurrentOrder().getOrderId();
        } else {
            orderId = -1L;
        }
        // With no order and a fail reason, all draft order data, history and the screen are reset
        // and the activity is finished. The chat is closed first if it is open.
        if (orderId < 0L && failInfo != null) {
            hideKeyboard();
            if (chatView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                closeChat();
            }
            AppController.getInstance().clearOrderRequest();
            OrderHistory.getInstance().clear();
            AppController.getInstance().clearServices();
            AppController.getInstance().clearComment();
            AppController.getInstance().clearPreliminaryTime();
            AppController.getInstance().clearAddresses();
            AppController.getInstance().clearTariff();
            AppController.getInstance().clearPayment();
            AppController.getInstance().clearSelectedCrew();
            AppController.getInstance().clearAttachments();
            AppController.getInstance().clearAuction();
            AppController.getInstance().clearOrderExtras();
            resetOrderScreen();
            orderSnapshot = null;
            finish();
        }
        j8.b_2 disposable = AppController.getInstance().requestOrderState(String.valueOf(orderId))
                .k(response -> onOrderStateLoaded((OrderForStateResponse) response))
                .j(response -> onOrderStateChecked((OrderForStateResponse) response))
                .D(f9.a_2.b())
                .e(g8.b_2.i(PaymentManager.getInstance()::refreshPayments))
                .u(i8.a_2.a()).D(f9.a_2.b())
                .B(() -> handleFooterAction(buttonState, orderId),
                        error -> onFooterActionFailed(this, failInfo, (Throwable) error));
        disposables.c(disposable);
    }

    /**
     * Errors go to the shared ErrorHandler rather than to this screen.
     */
    @Override
    public void loadCrews() {
        j8.b_2 disposable = CrewsRepository.getInstance().loadCrews().C(f9.a_2.b()).t(i8.a_2.a())
                .A(crews -> onCrewsLoaded(this, (List) crews), ErrorHandler.getInstance()::handle);
        disposables.c(disposable);
    }

    /**
     * While the chat is hidden and no overlay is open, the map switches to the ripple animation
     * with all touch handling off. Otherwise the mode is only deferred into markersDisplayingType.
     */
    public void showAutoSearchMode() {
        final OrderParams orderParams = OrderParams.getInstance();
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN
                    && !this.orderContentView.isOverlayOpened()) {
                slideView.collapse();
                mapView.setMarkersDisplayingType(ContentState.RIPPLE_ANIMATION);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                // Bottom padding is applied only once the map reports ready.
                if (isMapReady()) {
                    mapView.setBottomPadding(getBottomPanelHeight());
                }
                mapView.refresh();
            } else {
                markersDisplayingType = ContentState.RIPPLE_ANIMATION;
            }
        }
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setOrderState(OrderStatus.ORDER_AUTO_SEARCH);
            this.orderContentView.refresh();
        }
        final OrderContentView currentContentView = this.orderContentView;
        if (currentContentView != null && currentContentView.getAnimatingState() != ContainerState.COLLAPSED
                && !this.orderContentView.isDetailsMode() && !this.orderContentView.isEditMode()) {
            final DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
            // slideView.collapse() is the last operand, so because of short-circuiting it only
            // runs when all earlier checks pass. The panel is shown only when that call returns
            // false. It also requires that no auction is running.
            if (auctionView.getDisplayState() != visible && cancelOrderView.getDisplayState() != visible
                    && (!orderParams.isAuctionEnabled() || !orderParams.isAuctionStarted())
                    && !slideView.collapse()) {
                showAutoSearchPanel();
            }
        }
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.start(this, this::loadCrews);
    }

    @Override
    public void onListScrolled() {
    }

    @Override
    public boolean onOrderError(Throwable throwable) {
        return handleError(throwable);
    }

    @Override
    public void onMenuItemsChanged() {
    }

    /**
     * The current order and the last location are read before the reset calls so that
     * fillOrderParams can still use them. If there is no current order, the order remembered from
     * an earlier finish is used instead.
     */
    public void onOrderFinished() {
        final CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if (order != null) {
            lastOrder = order;
        }
        final Location location = LocationProvider.getInstance().getLastLocation();
        stopPolling();
        UsageStats.getInstance().onOrderFinished();
        AppController.resetCurrentOrder();
        AppController.resetOrderDraft();
        final UncreatedOrder uncreatedOrder = AppController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            lastAddresses = uncreatedOrder.getAddresses();
        }
        AppSessionManager.getInstance().reset();
        PaymentManager.getInstance().setNeedsRefresh(true);
        fillOrderParams(order == null ? lastOrder : order, location);
        startOrderPolling();
        crewSelected = false;
    }

    /**
     * Long press on the map is allowed only when the client settings permit map editing. The map
     * change is deferred, as in the other modes, while the chat or overlay is open.
     */
    public void showOrderedCrewMode() {
        stopAutoSearch();
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN
                    && !this.orderContentView.isOverlayOpened()) {
                mapView.setMarkersDisplayingType(ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                touchableMapLayer.setMapUserInteractionEnabled(true);
                final boolean longPressable = ClientSettings.getInstance().isMapEditingAllowed();
                touchableMapLayer.setLongPressable(longPressable);
                mapView.refresh();
            } else {
                markersDisplayingType = ContentState.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.refresh();
            // Avoids showing the selection state again when it is already shown.
            if (this.orderContentView.getAnimatingState() != ContainerState.SELECTION) {
                this.orderContentView.showSelectionState();
            }
        }
    }

    /**
     * A crew is selected only when selection is allowed, the available list is non-empty and the
     * event carries a positive id that matches an entry in that list.
     */
    @Override
    public void onCrewAccepted(CrewEvent event) {
        final List crewList = OrderParams.getInstance().getAvailableCrews();
        if (isCrewSelectionAllowed() && crewList != null && !crewList.isEmpty() && event != null) {
            final Integer crewId = event.getCrewId();
            if (crewId != null && event.getCrewId().intValue() > 0) {
                for (CrewInfo info : (List<CrewInfo>) crewList) {
                    if (info != null && info.getId() == crewId.intValue()) {
                        orderContentView.setListItemSelected(true);
                        AppController.getInstance().setSelectedCrew(info);
                        bottomCrewView.reset();
                        orderContentView.updateSelection();
                        orderContentView.refresh();
                        mapView.refresh();
                        crewSelected = true;
                        expandCrewInfo(createTransition(null), null);
                        UsageStats.getInstance().onCrewSelected();
                        onCrewChosen();
                    }
                }
            }
        }
        // Separate from the selection above: an event whose crew id is exactly -105 triggers
        // showCrewUnavailable, but only when crew options exist and map editing is allowed.
        if (!ClientSettings.getInstance().getCrewOptions().isEmpty() && event != null
                && event.getCrewId().intValue() == -105 && ClientSettings.getInstance().isMapEditingAllowed()) {
            showCrewUnavailable(event);
        }
    }

    /**
     * Views and payment state are cleared before FinishOrderActivity starts, then this activity
     * closes.
     */
    public void finishOrder() {
        stopAutoSearch();
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.setOrderState(null);
        }
        clearOrderViews();
        PaymentManager.getInstance().clearPaymentState();
        FinishFlow.getInstance().reset();
        FinishOrderActivity.start(this);
        finish();
    }

    /**
     * The flag is reset first, so this work runs once for each onSlidePanelOpened call.
     * isFirstLaunch becomes false after every animation end, whether or not that work ran.
     */
    @Override
    public void onAnimationEnd() {
        if (isOrderDetailsShown) {
            isOrderDetailsShown = false;
            final OrderContentView contentView = this.orderContentView;
            if (contentView != null) {
                contentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationHelper.animateHeight(interceptLayout, getCollapsedPanelHeight());
                // Required fields take precedence over the footer, but only while editing is not
                // locked.
                if (!AppController.getInstance().isEditingLocked() && hasRequiredFields()) {
                    this.orderContentView.showRequiredFields();
                } else {
                    final boolean isBottom = panelSlider.getPosition() == PanelSlider.Position.BOTTOM;
                    if (isBottom) {
                        this.orderContentView.scrollToBottom();
                    }
                    this.orderContentView.showFooter(isBottom);
                    updateFooterState();
                }
            }
            final CrewListenerHost bottomCrewView = this.bottomCrewView;
            if (bottomCrewView != null) {
                bottomCrewView.setExpanded(false);
            }
            final DisplayableView auctionView = this.auctionView;
            // The auction view takes precedence over the cancel view, so at most one of them is
            // faded back to full alpha over 150 ms. The overlay is always faded in.
            if (auctionView != null && auctionView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                auctionView.animate().alpha(1.0F).setDuration(150L).start();
            } else {
                final CrewDisplayView cancelOrderView = this.cancelOrderView;
                if (cancelOrderView != null
                        && cancelOrderView.getDisplayState() == DisplayableView.DisplayState.VISIBLE) {
                    cancelOrderView.animate().alpha(1.0F).setDuration(150L).start();
                }
            }
            final View overlayView = this.overlayView;
            if (overlayView != null) {
                overlayView.animate().alpha(1.0F).setDuration(150L).start();
            }
        }
        isFirstLaunch = false;
    }

    /**
     * The overlay returns only if the content panel is not fully expanded. The bottom container
     * gets back the layout params saved for it, when any exist.
     */
    @Override
    public void closeChat() {
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null && !contentView.isExpandedFully()) {
            final View overlayView = this.overlayView;
            if (overlayView != null) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }
        final View container = bottomContainer;
        if (container != null) {
            final ViewGroup.LayoutParams params = savedLayoutParams;
            if (params != null) {
                container.setLayoutParams(params);
                bottomContainer.requestLayout();
            }
        }
        final ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setDisplayState(DisplayableView.DisplayState.HIDDEN);
        }
        final PanelTransition transition = createTransition(null);
        final ConstraintLayout layout = (ConstraintLayout) this.rootLayout;
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.g(layout);
        // 3 and 4 are the ConstraintSet side constants TOP and BOTTOM.
        constraintSet.e(R.id.select_crew_activity_bottom_container, 3);
        constraintSet.i(R.id.select_crew_activity_bottom_container, 4, R.id.select_crew_activity_root_view, 4, 0);
        constraintSet.c(layout);
        restoreMapPadding();
        runTransition(transition, this::onChatHidden);
        // The locate and menu buttons come back only while an order is active.
        if (AppController.getInstance().hasActiveOrder()) {
            setLocateButtonVisible(true);
            setMenuButtonVisible(true);
        }
    }

    /**
     * Map interaction and long press stay off in this mode. As in the other modes, the change is
     * deferred while the chat or overlay is open.
     */
    public void showAvailableCrewsMode() {
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayableView.DisplayState.HIDDEN
                    && !orderContentView.isOverlayOpened()) {
                mapView.setMarkersDisplayingType(ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                touchableMapLayer.setMapUserInteractionEnabled(false);
                touchableMapLayer.setLongPressable(false);
                mapView.refresh();
            } else {
                markersDisplayingType = ContentState.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void updateMenu() {
        super.updateMenu();
    }

    /**
     * The order and location are read before the resets so that fillOrderParams still gets them.
     */
    public void onOrderCancelled() {
        final CreatedOrder order = AppController.getInstance().getCurrentOrder();
        final Location location = LocationProvider.getInstance().getLastLocation();
        AppController.resetCurrentOrder();
        AppController.resetOrderDraft();
        stopPolling();
        AppSessionManager.getInstance().reset();
        fillOrderParams(order, location);
        // For new and auto-search orders the screen simply closes. For a restored order the crew
        // choice is cleared, any active notification is cancelled and the main screen is opened.
        // Other modes keep the screen open.
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER) && !orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
                AppController.getInstance().setSelectedCrew(null);
                if (OrderNotifier.getInstance().isActive()) {
                    OrderNotifier.getInstance().setActive(false);
                    OrderNotifier.getInstance().cancel();
                }
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }
        // finish() only schedules closing, so this line and the flag reset below run in every
        // branch.
        clearOrderViews();
        crewSelected = false;
    }

    @Override
    public void onSlidePanelOpened() {
        isOrderDetailsShown = true;
        updateRootPadding();
        hideKeyboard();
        hideOverlay();
        panelSlider.attachTo(interceptLayout);
        orderContentView.stopAnimations();
        // The footer is hidden here. onAnimationEnd shows it again, or shows the required fields
        // instead.
        orderContentView.hideFooter();
        // Панель считается раскрытой вверх, если занимает больше трёх четвертей экрана
        PanelSlider.Position position;
        // For example, on a 2000 px screen the limit is 1500 px, and a height of exactly 1500
        // counts as BOTTOM. The int cast truncates, so on a 1999 px screen the limit is 1499.
        if (interceptLayout.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75)) {
            position = PanelSlider.Position.TOP;
        } else {
            position = PanelSlider.Position.BOTTOM;
        }
        panelSlider.setPosition(position);
    }

    @Override
    public void disableFooterButton() {
        footerButton.setEnabled(false);
    }

    public void enableConfirmButton() {
        confirmButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Code 422 passes its data to attachment handling,
        // 421 reloads payment info, and any other code is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 422) {
                handleAttachmentResult(data);
            } else if (requestCode == 421) {
                final OrderContentView contentView = this.orderContentView;
                if (contentView != null) {
                    contentView.reloadPaymentInfo();
                }
            }
        }
    }

    /**
     * Nothing happens while isBackBlocked is set. Otherwise only the first matching layer is
     * closed, in this order: menu, auction, cancel view, address view, chat, edit mode, details.
     */
    @Override
    public void onBackPressed() {
        final AppController appController = AppController.getInstance();
        final CreatedOrder order = appController.getCurrentOrder();
        if (!isBackBlocked) {
            if (mainMenuView.isAttachedToWindow()) {
                closeMainMenu();
            } else {
                final DisplayableView.DisplayState visible = DisplayableView.DisplayState.VISIBLE;
                if (auctionView.getDisplayState() == visible) {
                    closeAuctionView();
                } else if (cancelOrderView.getDisplayState() == visible) {
                    closeCancelOrderView(false);
                } else if (addressView.getDisplayState() == visible) {
                    closeAddressView();
                } else if (chatView.getDisplayState() == visible) {
                    closeChat();
                } else if (orderContentView.isEditMode()) {
                    // The check flag and the done-button flag are cleared before edit mode is
                    // left.
                    isCheckingOrder = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.exitEditMode();
                } else if (orderContentView.isDetailsMode()) {
                    // With an assigned crew, back collapses the crew info; otherwise it closes the
                    // details.
                    if (order != null && order.getAssignedCrew() != null) {
                        collapseCrewInfo(createTransition(null), null);
                    } else {
                        closeDetails(null);
                    }
                } else if (order != null) {
                    backAction = () -> appController.onLeaveOrderScreen();
                    super.onBackPressed();
                } else {
                    AppController.resetCurrentOrder();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuScreen(MenuActivity.Screen.SELECT_CREW_ACTIVITY);
        // Must run before the orderMode check below, which depends on what the intent supplied.
        readIntent();
        // The layout is set before initViews so the views can be found.
        setContentLayout(R.layout.activity_select_crew);
        menuController = createMenuController();
        initViews();
        initRootLayout();
        setupSystemBars();
        initHandler();
        // Without an order mode, only the base views are set up. The mode is resolved and the main
        // screen is opened; the map, panels and subscriptions are never created.
        if (orderMode == null) {
            resolveOrderMode();
            openMainScreen();
            return;
        }
        initMapView();
        initPinView();
        initOrderContentView();
        initStatusView();
        initAuctionView();
        initCancelOrderView();
        initChatView();
        initSlideView();
        initMainMenu();
        initAddressView();
        initCrewListView();
        setupFooterButton();
        initTouchableLayer();
        initOverlay();
        initPanelSlider();
        subscribeOrderUpdates();
        subscribeCrewUpdates();
        subscribeAuctionUpdates();
        subscribeChatUpdates();
        subscribePaymentUpdates();
        subscribeMapUpdates();
        subscribeLocationUpdates();
        applyTariff(AppController.getInstance().getSelectedTariffId());
        initKeyboardListener();
        // Runs last, after every view and subscription exists.
        restoreState();
    }

    /**
     * Views are released and their fields nulled, so later callbacks that check these fields for
     * null, such as requestCrewsUpdate, do nothing. The map's listener is removed after release.
     */
    @Override
    protected void onDestroy() {
        disposables.e();
        stopTimers();
        releaseHandlers();
        final OrderContentView contentView = this.orderContentView;
        if (contentView != null) {
            contentView.release();
            this.orderContentView = null;
        }
        final StatusView statusView = this.statusView;
        if (statusView != null) {
            statusView.release();
            this.statusView = null;
        }
        final MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.release();
            this.mapView.setListener(null);
            this.mapView = null;
        }
        final ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.release();
            this.chatView = null;
        }
        // addressView is only dropped; no release call is made on it.
        if (addressView != null) {
            addressView = null;
        }
        final SlideView slideView = this.slideView;
        if (slideView != null) {
            slideView.release();
            this.slideView = null;
        }
        lastOrder = null;
        Glide.d(this).c();
        releaseMenuController();
        super.onDestroy();
    }
}
