package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.text.InputType;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.payment.PaymentManager;
import core.AppController;
import crews.CrewsProvider;
import di.TabType;
import model.ContentState;
import models.AddressType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import states.ContainerState;
import states.OrderContentState;

/**
 * The order screen's content sheet. It shows the order: what it is about (choosing a crew, the
 * automatic search, the created order), its status, the crews on offer, the cost, and, opened, the
 * crew's details, the payment and the client's own price. The finger drags it by its header: let
 * go upwards it expands, downwards it collapses. In edit mode the client changes the route on the
 * map and confirms with the screen's main button.
 */
public class OrderContentView extends LinearLayout {

    /** What the sheet shows while the order is not there yet. */
    public enum PlaceHoldersType {
        ORDER_STATE, AUTO_SEARCH, PRE_ORDER
    }

    /** Told what the client does on the sheet, and asked what the sheet needs from the screen. */
    public interface Listener {
        void checkOrderUpdates();

        void disposeSubscription();

        void enableAdjustResize();

        void hideOrderFooter();

        boolean isOrderPending();

        boolean isWaitingForDriverConfirm();

        void loadCrewPhoto();

        void onAuctionPriceSelected(int price);

        void onCrewInfoChanged();

        void onCrewSelectionStart();

        void onExpandClick();

        void onListTabSelected(TabType tabType);

        void onOrderContentCloseClick();

        void onOrderStartCheck();

        void onOrderStarted();

        void onOrderUpdated(UpdatedOrder order);

        void onRestoreOrderPanel();

        void onSendOrderClick();

        void onSlidePanelOpened();

        void openAddCard(String cardId);

        void openFundsFilling();

        void payWithCard(String cardId);

        void refreshOrderCost();

        void setActionEnabled(boolean enabled);

        void setMainContainerDraggingState(boolean isDragging);

        void setPreliminaryMode(boolean enabled);

        void enableAdjustPan();

        void setTabsVisible(boolean visible);

        void setTouchInterception(boolean vertical, boolean horizontal);

        void setTransparentBackgrounds();

        void showChatState();

        void showConfirmButton(boolean isVisible, Runnable runnable, boolean isAuctionMode, boolean isComplete);

        void showCrewState();

        void showMapForMarkers(ContentState markersType);

        void showOrderChat();

        void showOrderContent();

        void startOrderEdit(AddressType addressType, UpdatedOrder order, Runnable pendingAction);

        void updatePriceText(PaymentOptionsForEdit paymentOptionsForEdit, String payForOrderText);
    }

    /** The opened part of the sheet. */
    private enum Panel {
        NONE, DETAILS, PAYMENT, PRICE
    }

    private final int touchSlop;
    private final int minFlingVelocity;

    private final LinearLayout column;
    private final Button headerButton;
    private final TextView statusView;
    private final ProgressBar loadingView;
    private final ScrollView scrollView;
    private final TextView textInfoView;
    private final LinearLayout autoSearchInfo;
    private final ProgressBar searchAnimationView;
    private final TextView crewsInfoView;
    private final TextView costView;
    private final ProgressBar costLoadingView;
    private final ProgressBar agreementLoadingView;
    private final LinearLayout panelButtons;
    private final LinearLayout detailsPanel;
    private final LinearLayout paymentPanel;
    private final LinearLayout pricePanel;
    private final EditText priceInput;
    private final LinearLayout editPanel;
    private final LinearLayout footer;
    private final Button sendButton;
    private final Button checkButton;

    private Listener listener;
    private OrderContentState orderState;
    private ContainerState animatingState = ContainerState.COLLAPSED;
    private Panel panel = Panel.NONE;
    private PlaceHoldersType placeHolders;
    private String statusText;
    private int infoTextId;
    private UpdatedOrder workCopy;
    private boolean editMode;
    private boolean addressPicking;
    private boolean editedAddresses;
    private boolean orderSaved = true;
    private boolean doneButtonClicked;
    private boolean dragging;
    private boolean flinging;
    private boolean expanding;
    private boolean collapsing;
    private boolean locked;
    private boolean loading;
    private boolean costLoading;
    private boolean orderUpdatedNow;
    private boolean headerButtonShown;
    private boolean footerShown = true;
    private boolean autoSearchInfoShown;
    private boolean listItemSelected;
    private boolean bonusBlocked;
    private boolean contentShown;
    private int screenHeight;
    private float dragStartY = Float.NaN;
    private VelocityTracker velocityTracker;

    public OrderContentView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        LinearLayout header = new LinearLayout(context);
        header.setOnTouchListener((touched, event) -> onHeaderTouch(event));
        headerButton = button(R.string.content_expand, tapped -> {
            if (listener != null) listener.onExpandClick();
        });
        statusView = new TextView(context);
        loadingView = new ProgressBar(context);
        header.addView(headerButton);
        header.addView(statusView);
        header.addView(loadingView);
        header.addView(button(R.string.content_close, tapped -> {
            if (listener != null) listener.onOrderContentCloseClick();
        }));
        addView(header);

        scrollView = new ScrollView(context);
        column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        scrollView.addView(column);
        addView(scrollView);

        textInfoView = new TextView(context);
        autoSearchInfo = new LinearLayout(context);
        TextView autoSearchText = new TextView(context);
        autoSearchText.setText(R.string.content_auto_search_info);
        searchAnimationView = new ProgressBar(context);
        autoSearchInfo.addView(autoSearchText);
        autoSearchInfo.addView(searchAnimationView);
        crewsInfoView = new TextView(context);
        LinearLayout costRow = new LinearLayout(context);
        costView = new TextView(context);
        costLoadingView = new ProgressBar(context);
        agreementLoadingView = new ProgressBar(context);
        costRow.addView(costView);
        costRow.addView(costLoadingView);
        costRow.addView(agreementLoadingView);

        panelButtons = new LinearLayout(context);
        panelButtons.addView(button(R.string.content_details, tapped -> openPanel(Panel.DETAILS)));
        panelButtons.addView(button(R.string.content_payment, tapped -> openPanel(Panel.PAYMENT)));
        panelButtons.addView(button(R.string.content_price, tapped -> openPanel(Panel.PRICE)));
        panelButtons.addView(button(R.string.content_edit, tapped -> enterEditMode()));

        detailsPanel = section(
                button(R.string.content_chat, tapped -> {
                    if (listener != null) listener.showOrderChat();
                }),
                button(R.string.content_driver_on_map, tapped -> {
                    if (listener != null) listener.showMapForMarkers(ContentState.DRIVER_LOCATION);
                }));
        paymentPanel = section(
                button(R.string.content_pay_by_card, tapped -> {
                    if (listener != null) listener.payWithCard(PaymentManager.getInstance().getPendingCardId());
                }),
                button(R.string.content_add_card, tapped -> {
                    if (listener != null) listener.openAddCard(null);
                }),
                button(R.string.content_fill_funds, tapped -> {
                    if (listener != null) listener.openFundsFilling();
                }));
        priceInput = new EditText(context);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        priceInput.setHint(R.string.auction_price_hint);
        priceInput.setOnFocusChangeListener((focused, hasFocus) -> {
            if (listener == null) return;
            if (hasFocus) {
                listener.enableAdjustResize();
            } else {
                listener.enableAdjustPan();
            }
        });
        pricePanel = section(priceInput, button(R.string.content_offer_price, tapped -> offerPrice()),
                button(R.string.content_accelerate, tapped -> {
                    if (listener != null) listener.showCrewState();
                }));
        editPanel = section(
                button(R.string.content_change_departure, tapped -> pickAddress(AddressType.DEPARTURE)),
                button(R.string.content_change_arrival, tapped -> pickAddress(AddressType.ARRIVAL)));

        footer = new LinearLayout(context);
        sendButton = button(R.string.content_send_order, tapped -> sendOrder());
        checkButton = button(R.string.content_find_crew, tapped -> {
            if (listener != null) listener.onOrderStartCheck();
        });
        footer.addView(sendButton);
        footer.addView(checkButton);

        for (View part : new View[]{textInfoView, autoSearchInfo, crewsInfoView, costRow, panelButtons,
                detailsPanel, paymentPanel, pricePanel, editPanel, footer}) {
            column.addView(part);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the sheet as it starts, and tells the screen once the sheet has been laid out. */
    public void init() {
        contentShown = false;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!contentShown && listener != null) {
                    contentShown = true;
                    listener.showOrderContent();
                }
            }
        });
        refreshContent();
    }

    /** Forgets the screen. */
    public void release() {
        stopAnimations();
        listener = null;
    }

    // ---- what the sheet is about ----

    /** Choosing a crew, the automatic search or the created order; null shows none of them. */
    public void setOrderState(OrderContentState state) {
        orderState = state;
        refreshContent();
    }

    public boolean isSelectionMode() {
        return orderState == OrderContentState.SELECTING_AVAILABLE_CREW;
    }

    /** There is an order to open the sheet on. */
    public boolean isExpandable() {
        return orderState != null;
    }

    /** Turns to choosing a crew, none picked yet. */
    public void prepareCrewSelection() {
        orderState = OrderContentState.SELECTING_AVAILABLE_CREW;
        listItemSelected = false;
        refreshContent();
    }

    /** The crews on offer are shown, under their tabs. */
    public void showAvailableCrewsState() {
        orderState = OrderContentState.SELECTING_AVAILABLE_CREW;
        updateCrewsList();
        if (listener != null) listener.setTabsVisible(true);
    }

    /** Turns the crews' list to the tab; the screen shows the tab's crews. */
    public void setCurrentTabsState(TabType tabType) {
        if (listener != null) listener.onListTabSelected(tabType);
    }

    /** Counts the crews on offer again. */
    public void updateCrewsList() {
        int count = CrewsProvider.getInstance().getCrews() == null ? 0 : CrewsProvider.getInstance().getCrews().size();
        crewsInfoView.setText(getResources().getQuantityString(R.plurals.content_crews_nearby, count, count));
        refreshContent();
    }

    /** No crew of the list picked. */
    public void resetCrewList() {
        listItemSelected = false;
        updateCrewsList();
    }

    public void setListItemSelected(boolean selected) {
        listItemSelected = selected;
    }

    /** Shows whether a crew of the list is picked. */
    public void updateSelection() {
        refreshContent();
    }

    // ---- states of the sheet ----

    public ContainerState getAnimatingState() {
        return animatingState;
    }

    public void setAnimatingContainerState(ContainerState state) {
        animatingState = state;
        refreshContent();
    }

    public boolean isStatusMode() {
        return animatingState == ContainerState.STATUS;
    }

    public boolean isSheetExpanded() {
        return animatingState == ContainerState.EXPANDED;
    }

    /** Expanded and covering three quarters of the screen or more (any height when the screen's is unknown). */
    public boolean isFullyExpanded() {
        return isSheetExpanded() && (screenHeight <= 0 || getHeight() >= screenHeight * 3 / 4);
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /** Folds the sheet to its header and status. */
    public void collapse() {
        animatingState = ContainerState.COLLAPSED;
        panel = Panel.NONE;
        refreshContent();
    }

    /** The sheet shows the order's status: no part opened, no editing. */
    public void prepareStatusMode() {
        panel = Panel.NONE;
        editMode = false;
        addressPicking = false;
    }

    public void showStatus() {
        animatingState = ContainerState.STATUS;
        refreshContent();
    }

    public void showSelection() {
        animatingState = ContainerState.SELECTION;
        refreshContent();
    }

    public void showSelectionState() {
        showSelection();
    }

    /** The crew waits at the departure address. */
    public void showArrivalState() {
        statusText = null;
        infoTextId = R.string.content_crew_arrived;
        refreshContent();
    }

    /** What the sheet says of the order now; an earlier state's text (the crew's arrival) goes. */
    public void showPlaceHolders(PlaceHoldersType type) {
        placeHolders = type;
        infoTextId = 0;
        refreshContent();
    }

    public void setStatusText(String text) {
        statusText = text;
        refreshStatus();
    }

    public void showAutoSearchInfo() {
        autoSearchInfoShown = true;
        refreshContent();
    }

    public void hideAutoSearchInfo() {
        autoSearchInfoShown = false;
        refreshContent();
    }

    public void startSearchAnimation() {
        searchAnimationView.setVisibility(VISIBLE);
    }

    /** Stops the search animation and the sheet's own movement. */
    public void stopAnimations() {
        searchAnimationView.setVisibility(GONE);
        animate().cancel();
        setTranslationY(0);
        expanding = false;
        collapsing = false;
    }

    public void resetAnimations() {
        stopAnimations();
        clearAnimation();
        setAlpha(1f);
    }

    public boolean isHeaderButtonAvailable() {
        return orderState == OrderContentState.UPDATING_CREATED_ORDER_STATE;
    }

    public void showHeaderButton() {
        headerButtonShown = true;
        refreshContent();
    }

    public void hideHeaderButton() {
        headerButtonShown = false;
        refreshContent();
    }

    public void showFooter(boolean atBottom) {
        footerShown = true;
        refreshContent();
        if (atBottom) {
            scrollToBottom();
        }
    }

    public void hideFooter() {
        footerShown = false;
        refreshContent();
    }

    public void scrollToBottom() {
        scrollView.post(() -> scrollView.fullScroll(FOCUS_DOWN));
    }

    public void resetScroll() {
        scrollView.scrollTo(0, 0);
    }

    /** Back to the sheet's plain look: no part opened, no editing, no status of its own, at the top. */
    public void resetContent() {
        panel = Panel.NONE;
        editMode = false;
        addressPicking = false;
        statusText = null;
        resetScroll();
        refreshContent();
    }

    /** Empties the sheet's texts. */
    public void clearContent() {
        statusText = null;
        infoTextId = 0;
        placeHolders = null;
        crewsInfoView.setText(null);
        costView.setText(null);
        refreshContent();
    }

    public View getTextInfoView() {
        return textInfoView;
    }

    /** What fades while the sheet moves. */
    public View getViewToAlphaAnimation() {
        return column;
    }

    public int getContentHeight() {
        return AnimationHelper.getViewHeight(this);
    }

    /** The header and the info text: the sheet at its smallest. */
    public int getInfoTextHeight() {
        return AnimationHelper.getViewHeight(getChildAt(0)) + AnimationHelper.getViewHeight(textInfoView);
    }

    /** One line of the crews. */
    public int getItemHeight() {
        return AnimationHelper.getViewHeight(crewsInfoView);
    }

    public int getItemHeightForSelection() {
        return AnimationHelper.getViewHeight(getChildAt(0)) + getItemHeight();
    }

    public int getItemHeightForState() {
        return getInfoTextHeight() + AnimationHelper.getViewHeight(costView);
    }

    // ---- the order's parts ----

    public boolean isDetailsOpened() {
        return panel == Panel.DETAILS;
    }

    public boolean isPaymentOpened() {
        return panel == Panel.PAYMENT;
    }

    public boolean isPriceOpened() {
        return panel == Panel.PRICE;
    }

    /** The order's options are chosen on the main screen; the sheet has no part for them. */
    public boolean isOptionsOpened() {
        return false;
    }

    /** The tariff is chosen on the main screen; the sheet has no part for it. */
    public boolean isTariffsOpened() {
        return false;
    }

    /** The comment is written on the main screen; the sheet has no part for it. */
    public boolean isCommentOpened() {
        return false;
    }

    public void showPaymentPanel() {
        openPanel(Panel.PAYMENT);
    }

    /** Payment changed elsewhere (a card added): the cost is shown and asked for again. */
    public void reloadPaymentInfo() {
        showCost();
        if (listener != null) listener.refreshOrderCost();
    }

    /** Bonuses can't pay for this order any more. */
    public void onBonusBlocked() {
        bonusBlocked = true;
        showCost();
    }

    // ---- cost ----

    public boolean isCostLoading() {
        return costLoading;
    }

    /** While the cost loads the sheet stays folded to it ({@link Listener#setPreliminaryMode}). */
    public void setCostLoading(boolean costLoading) {
        boolean changed = this.costLoading != costLoading;
        this.costLoading = costLoading;
        refreshContent();
        if (changed && listener != null) listener.setPreliminaryMode(costLoading);
    }

    /** Shows the order's cost (the trip's bill once there is one), and hands it to the screen's main button. */
    public void showCost() {
        Double total = PaymentManager.getInstance().getTotalPrice();
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        if ((total == null || total == 0) && order != null) total = order.getCost();
        String text = total == null ? null : PaymentManager.getInstance().formatPrice(total);
        String cost = text == null ? null : getResources().getString(R.string.content_cost, text);
        costView.setText(bonusBlocked && cost != null ? getResources().getString(R.string.content_cost_no_bonus, cost) : cost);
        refreshContent();
        if (listener != null && total != null) {
            listener.updatePriceText(new PaymentOptionsForEdit(null, null, false, 0, total), cost);
        }
    }

    public void setAgreementLoading(boolean loading) {
        agreementLoadingView.setVisibility(loading ? VISIBLE : GONE);
    }

    // ---- editing ----

    public boolean isInEditMode() {
        return editMode;
    }

    /** A route point is being looked for on the map. */
    public boolean isEditingAddresses() {
        return editMode && addressPicking;
    }

    public boolean isAddressPickingMode() {
        return addressPicking;
    }

    public boolean hasEditedAddresses() {
        return editedAddresses;
    }

    /** The edits were accepted (or there are none). */
    public boolean isOrderSaved() {
        return orderSaved;
    }

    /** The order's work copy that the app keeps, made from the current order the first time it is asked for. */
    public UpdatedOrder getUpdatedOrderWorkCopy() {
        if (workCopy == null) {
            workCopy = AppController.getInstance().getUpdatedOrder();
        }
        return workCopy;
    }

    /** The edits are the order now. */
    public void applyChanges() {
        orderSaved = true;
        editedAddresses = false;
    }

    /** Drops the edits: the work copy is made from the current order again. */
    public void restoreOrder() {
        workCopy = null;
        AppController.getInstance().clearUpdatedOrder();
        orderSaved = true;
        editedAddresses = false;
    }

    /** Leaves edit mode; the edits stay as they are. */
    public void exitEditMode() {
        editMode = false;
        addressPicking = false;
        refreshContent();
        if (listener != null) {
            listener.setTouchInterception(true, true);
            listener.showConfirmButton(false, null, false, doneButtonClicked);
        }
    }

    /** Opens the route's editing, with the screen's main button to confirm it. */
    public void showEditPanel(boolean atBottom) {
        if (!editMode) {
            enterEditMode();
        }
        if (atBottom) {
            scrollToBottom();
        }
    }

    /** Points at what the order still lacks: the route. */
    public void showRequiredFields() {
        infoTextId = R.string.content_required_fields;
        showEditPanel(true);
    }

    public void setDoneButtonClicked(boolean clicked) {
        doneButtonClicked = clicked;
    }

    /** A new attempt: nothing clicked, nothing loading, no editing. */
    public void resetState() {
        doneButtonClicked = false;
        loading = false;
        orderUpdatedNow = false;
        editMode = false;
        addressPicking = false;
        refreshContent();
    }

    /** Forgets the order: its work copy, its edits and the opened parts. */
    public void resetOrder() {
        restoreOrder();
        editMode = false;
        addressPicking = false;
        panel = Panel.NONE;
        refreshContent();
    }

    /** The order's update is under way. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        refreshContent();
    }

    /** The order is being saved right now. */
    public void setOrderUpdatedNow(boolean updatedNow) {
        orderUpdatedNow = updatedNow;
        refreshContent();
    }

    public boolean isOrderCancelling() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        return order != null && ("canceled".equals(order.getState()) || "aborted".equals(order.getState()));
    }

    public boolean isOrderCompleting() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        return order != null && ("finished".equals(order.getState()) || "calc_completed".equals(order.getState())
                || "pay_type_defined".equals(order.getState()));
    }

    // ---- dragging ----

    public boolean isLocked() {
        return locked;
    }

    /** Locked, the sheet can't be dragged. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isFlinging() {
        return flinging;
    }

    public boolean isExpanding() {
        return expanding;
    }

    public boolean isCollapsing() {
        return collapsing;
    }

    /** Ends a swipe where the finger left the sheet: back in place, no drag. */
    public void finishSwipe() {
        dragging = false;
        flinging = false;
        setTranslationY(0);
    }

    // ---- showing ----

    /** Shows all the sheet knows, as it stands. */
    public void refreshContent() {
        refreshStatus();
        int info = infoTextId;
        if (orderUpdatedNow) {
            info = R.string.content_saving;
        } else if (info == 0 && placeHolders != null) {
            info = placeHolders == PlaceHoldersType.ORDER_STATE ? R.string.content_placeholder_order
                    : placeHolders == PlaceHoldersType.AUTO_SEARCH ? R.string.content_placeholder_auto_search
                    : R.string.content_placeholder_pre_order;
        }
        if (info != 0) {
            textInfoView.setText(info);
        } else {
            textInfoView.setText(null);
        }
        boolean opened = animatingState != ContainerState.COLLAPSED;
        headerButton.setVisibility(headerButtonShown ? VISIBLE : GONE);
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        autoSearchInfo.setVisibility(autoSearchInfoShown || orderState == OrderContentState.ORDER_AUTO_SEARCH ? VISIBLE : GONE);
        crewsInfoView.setVisibility(isSelectionMode() ? VISIBLE : GONE);
        costLoadingView.setVisibility(costLoading ? VISIBLE : GONE);
        panelButtons.setVisibility(opened && orderState == OrderContentState.UPDATING_CREATED_ORDER_STATE ? VISIBLE : GONE);
        detailsPanel.setVisibility(panel == Panel.DETAILS ? VISIBLE : GONE);
        paymentPanel.setVisibility(panel == Panel.PAYMENT ? VISIBLE : GONE);
        pricePanel.setVisibility(panel == Panel.PRICE ? VISIBLE : GONE);
        editPanel.setVisibility(editMode ? VISIBLE : GONE);
        footer.setVisibility(footerShown && !editMode ? VISIBLE : GONE);
        sendButton.setVisibility(orderState == OrderContentState.UPDATING_CREATED_ORDER_STATE ? GONE : VISIBLE);
        sendButton.setEnabled(!isSelectionMode() || listItemSelected);
        checkButton.setVisibility(orderState == OrderContentState.UPDATING_CREATED_ORDER_STATE ? VISIBLE : GONE);
    }

    /** Shows the sheet's status line. */
    public void refreshStatus() {
        if (!TextUtils.isEmpty(statusText)) {
            statusView.setText(statusText);
        } else if (listener != null && listener.isWaitingForDriverConfirm()) {
            statusView.setText(R.string.content_waiting_driver_confirm);
        } else if (isSelectionMode()) {
            statusView.setText(listItemSelected ? R.string.content_crew_picked : R.string.content_choose_crew);
        } else if (orderState == OrderContentState.ORDER_AUTO_SEARCH) {
            statusView.setText(R.string.content_auto_search);
        } else if (orderState == OrderContentState.UPDATING_CREATED_ORDER_STATE) {
            statusView.setText(R.string.content_your_order);
        } else {
            statusView.setText(null);
        }
    }

    /** Lays the sheet out again for its state. */
    public void updateLayout() {
        refreshContent();
        requestLayout();
    }

    // ---- what the client does ----

    private void sendOrder() {
        if (listener != null && !listener.isOrderPending()) {
            listener.onSendOrderClick();
        }
    }

    private void openPanel(Panel opened) {
        panel = panel == opened ? Panel.NONE : opened;
        refreshContent();
        if (panel == Panel.DETAILS && listener != null) {
            listener.loadCrewPhoto();
            listener.onCrewInfoChanged();
        }
    }

    private void offerPrice() {
        try {
            int price = Integer.parseInt(priceInput.getText().toString());
            if (listener != null) listener.onAuctionPriceSelected(price);
        } catch (NumberFormatException notAPrice) {
            priceInput.setError(getResources().getString(R.string.auction_price_hint));
        }
    }

    /** Edit mode: the screen's main button confirms the edits. */
    private void enterEditMode() {
        editMode = true;
        panel = Panel.NONE;
        orderSaved = false;
        refreshContent();
        if (listener != null) {
            listener.setTouchInterception(false, false);
            listener.showConfirmButton(true, this::confirmEdits, false, false);
        }
    }

    private void confirmEdits() {
        boolean changedAddresses = editedAddresses;
        applyChanges();
        exitEditMode();
        if (listener != null && getUpdatedOrderWorkCopy() != null) {
            if (changedAddresses) {
                listener.onOrderUpdated(workCopy);
            }
            listener.checkOrderUpdates();
        }
    }

    /** The map picks the address; once the pin drops it counts as edited. */
    private void pickAddress(AddressType type) {
        UpdatedOrder order = getUpdatedOrderWorkCopy();
        if (listener == null || order == null) {
            return;
        }
        addressPicking = true;
        refreshContent();
        listener.hideOrderFooter();
        listener.startOrderEdit(type, order, () -> {
            addressPicking = false;
            editedAddresses = true;
            refreshContent();
        });
    }

    private boolean onHeaderTouch(MotionEvent event) {
        if (locked) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getRawY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(event);
                float distance = event.getRawY() - dragStartY;
                if (!dragging && Math.abs(distance) > touchSlop) {
                    dragging = true;
                    if (listener != null) listener.setMainContainerDraggingState(true);
                }
                if (dragging) {
                    setTranslationY(distance);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float velocity = 0;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getYVelocity();
                    }
                    flinging = Math.abs(velocity) > minFlingVelocity;
                    dragging = false;
                    if (listener != null) listener.setMainContainerDraggingState(false);
                    settle(event.getRawY() - dragStartY < 0);
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
        }
        return false;
    }

    /** Let go upwards the sheet expands, downwards it collapses; then the screen is told. */
    private void settle(boolean up) {
        if (up) {
            expanding = true;
            animatingState = ContainerState.EXPANDED;
        } else {
            collapsing = true;
            animatingState = ContainerState.COLLAPSED;
            panel = Panel.NONE;
        }
        refreshContent();
        animate().translationY(0).setDuration(200L).withEndAction(() -> {
            expanding = false;
            collapsing = false;
            flinging = false;
            if (listener == null) return;
            if (up) {
                listener.onSlidePanelOpened();
            } else {
                listener.onRestoreOrderPanel();
            }
        }).start();
    }

    private Button button(int textId, View.OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setOnClickListener(onClick);
        return button;
    }

    private LinearLayout section(View... parts) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(VERTICAL);
        for (View part : parts) {
            section.addView(part);
        }
        return section;
    }

    /** The crew's photo heads the details panel; it is added on the first photo. */
    public void setCrewPhoto(android.graphics.Bitmap photo) {
        android.widget.ImageView view = detailsPanel.findViewWithTag("crew_photo");
        if (view == null) {
            view = new android.widget.ImageView(getContext());
            view.setTag("crew_photo");
            detailsPanel.addView(view, 0);
        }
        view.setImageBitmap(photo);
    }
}
