package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.payment.PaymentManager;
import city.CityManager;
import client.ClientManager;
import core.AppController;
import crews.CrewTypesProvider;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import logging.ErrorLogger;
import menu.DisplayingType;
import menu.SelectionState;
import model.ContentState;
import models.AddressType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import state.MainScreenState;

/**
 * The order menu at the bottom of the main screen. It switches between its displaying types (the
 * pre-screen, the order form and its selection steps), shows the order's addresses, the crew
 * types, the cost, the bonuses and the payment, opens sub-panels over the form, and tells its
 * listener what the user picked. It measures its height for the map's bottom padding.
 */
public class MainMenuView2 extends LinearLayout {

    /** Where the menu is shown: on the main screen, or over the order screen (with a bid field). */
    public enum DisplayMode { MAIN, SELECT_CREW }

    /**
     * What the screen hosting the menu is told. Only the main screen implements most of these; the
     * order screen implements the rest, so each has an empty default unless both implement it.
     */
    public interface Listener {
        void openAddCard(String cardNumber);

        default void onMainMenuReset() {}

        default void onMainMenuRefresh() {}

        default void onBottomPaddingChanged() {}

        default void onMenuHeightChanged(int height) {}

        default void onPanelShown() {}

        default void onPanelUpdated() {}

        default void setPanelVisibility(boolean isVisible) {}

        default void setBonusesVisible(boolean isVisible) {}

        default void onDisplayingTypeChanged(DisplayingType displayingType) {}

        default void onDisplayingTypeChanged() {}

        default void onAddressTypeChanged(AddressType type, String address) {}

        default void onAddressTypeSelected() {}

        default void onAddressIndexSelected(AddressIndex addressIndex) {}

        default void onAddressSelectionStarted() {}

        default void onAddressSelectionDone() {}

        default void onStartArrivalSelection() {}

        default void onSelectArrivalOnMap() {}

        default void onStartStopSelection() {}

        default void onSelectingArrivalAddress() {}

        default void animateCrewTypesIn(View viewToShow, View viewToHideTop, View viewToHideBottom, View[] viewsToHide,
                                        int selectedCrewTypeIndex, int defaultCrewTypeIndex, AnimationListenerUtils.Callback listener) {}

        default void animateCrewTypesOut(TabsAndButtonView viewToHide) {}

        default void animateCrewTypesOutWithListener(View viewToShow, View viewToHideBottom, View viewToHideTop, View[] viewsToHide,
                                                     int selectedCrewTypeIndex, AnimationListenerUtils.Callback listener) {}

        default void onAdditionalGroupChanged(TabsAndButtonView additionalGroup) {}

        default void onCrewTypeUpdated() {}

        default void onCrewTypeReset() {}

        default void onStateChanged() {}

        default void onRouteTransportClick() {}

        default void onRouteTransportRequested() {}

        default void onCostRecalculationRequested() {}

        default void onPromotionsChanged() {}

        default void onAuctionChanged(boolean isCancelButtonShowing, String totalAuctionTime) {}

        default void onOrderCreating() {}

        default void onConfirmationRequested() {}

        default void onTopUpRequested(double amount) {}

        default void onAddPhoneRequested() {}

        default void onFundsFillingClick() {}

        default void onFamilyClick() {}

        default void onMenuReleased() {}

        default void onMenuUnlockRequested() {}

        default void onMenuRefreshRequested() {}

        default void onMyLocationClick() {}

        /** False when the client must first add an e-mail (the listener says so itself). */
        default boolean checkMailErrorAndContinue() {
            return true;
        }

        default void showErrorMessage(int messageId) {}

        default void scheduleNavigation() {}

        default void onMarkersDisplayingTypeChanged(ContentState displayingType) {}

        default void onPinShown() {}

        default void onPinClick() {}

        default void onPinPressed() {}

        default void onBackClicked() {}

        default void hidePinView() {}

        default void hideActionButton() {}

        default void openMainMenu() {}

        default void onMenuItemsChanged() {}

        default void showBackgroundState() {}
    }

    private final TextView departureView;
    private final TextView stopsView;
    private final TextView arrivalView;
    private final TextView onMapButton;
    private final LinearLayout savedView;
    private final Button doneButton;
    private final Button myLocationButton;
    private final Button backButton;
    private final TextView sectionView;
    private final TextView busStopsView;
    private final TabsAndButtonView tabsAndButtonView;
    private final TextView costView;
    private final TextView bonusView;
    private final SeekBar bonusSlider;
    private final TextView paymentView;
    private final PaymentOptionsListView paymentList;
    private final Button addCardButton;
    private final CheckBox auctionSwitch;
    private final EditText invoiceInput;
    private final Button orderButton;
    private final EditText bidInput;
    private final PublishSubject<Integer> heightSubject = PublishSubject.create();
    private final List<CrewType> crewTypes = new ArrayList<>();
    private Listener listener;
    private DisplayingType displayingType;
    private DisplayingType previousDisplayingType;
    private SelectionState selectionState = SelectionState.NOTHING_SELECTED;
    private DisplayMode displayMode = DisplayMode.MAIN;
    private boolean needToMeasureView;
    private int measuredHeight = -1;
    private int screenHeight;
    private boolean interactionEnabled = true;
    private boolean indeterminateCost;
    private boolean costLoading;
    private boolean costLoaded;
    private boolean orderInProgress;
    private boolean specialTransportHidden;
    private boolean openedFromMainScreenButton;
    private ConstraintLayout locationButton;

    public MainMenuView2(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.menu_background));
        int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
        setPadding(padding, padding, padding, padding);
        departureView = row(R.string.main_menu_departure_hint, v -> {
            if (listener != null) listener.onAddressSelectionStarted();
            openDepartureAddress();
        });
        stopsView = row(0, v -> {
            if (listener == null) return;
            AppController.getInstance().setSelectedStopIndex(0); // the first stop's, set first as the arrival marker's path does
            listener.onStartStopSelection();
            listener.onAddressIndexSelected(new AddressIndex(1));
        });
        arrivalView = row(R.string.main_menu_arrival_hint, v -> {
            AppController.getInstance().setSelectedStopIndex(-1); // the last destination, not a stop
            if (listener != null) listener.onStartArrivalSelection();
            openArrivalAddress();
            if (listener != null) listener.onMenuRefreshRequested();
            loadSavedAddresses();
        });
        savedView = new LinearLayout(context);
        savedView.setOrientation(VERTICAL);
        addView(savedView);
        onMapButton = row(R.string.main_menu_on_map, v -> {
            if (listener == null) return;
            listener.onSelectArrivalOnMap();
            listener.onPinClick();
        });
        myLocationButton = button(this, R.string.main_menu_my_location, v -> {
            if (listener != null) listener.onMyLocationClick();
        });
        doneButton = button(this, R.string.main_menu_address_done, v -> {
            if (listener != null) listener.onAddressSelectionDone();
            closePanel();
        });
        backButton = button(this, R.string.main_menu_back, v -> {
            if (listener != null) listener.onBackClicked();
            closePanel();
        });
        sectionView = row(0, null);
        busStopsView = row(R.string.main_menu_bus_stops, v -> {
            if (listener != null) listener.onRouteTransportClick();
        });
        tabsAndButtonView = new TabsAndButtonView(context);
        addView(tabsAndButtonView);
        LinearLayout options = tabsAndButtonView.getAdditionalGroup();
        costView = text(options, 0, null);
        bonusView = text(options, 0, v -> setDisplayingType(DisplayingType.BONUS_SELECT));
        bonusSlider = new SeekBar(context);
        bonusSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateBonus();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onPromotionsChanged();
            }
        });
        options.addView(bonusSlider);
        paymentView = text(options, R.string.main_menu_payment, v -> setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS));
        paymentList = new PaymentOptionsListView(context, null);
        paymentList.setListener((type, cardId) -> {
            PaymentOptions payment = PaymentManager.getInstance().getPaymentOptions();
            PaymentManager.getInstance().applyEditState(new PaymentOptionsForEdit(type.optionsName, cardId != null ? cardId : payment.getSelectedCardId(),
                    payment.useBonus(), payment.getBonusSum(), payment.getTotalSum()));
            closePanel();
            if (listener != null) listener.onMainMenuRefresh();
        });
        options.addView(paymentList);
        addCardButton = button(options, R.string.content_add_card, v -> {
            if (listener != null) listener.openAddCard("");
        });
        button(options, R.string.main_menu_add_phone, v -> {
            if (listener != null) listener.onAddPhoneRequested();
        });
        auctionSwitch = new CheckBox(context);
        auctionSwitch.setText(R.string.main_menu_auction);
        auctionSwitch.setOnClickListener(v -> {
            PaymentManager.getInstance().setAuction(auctionSwitch.isChecked());
            setDisplayingType(auctionSwitch.isChecked() ? DisplayingType.AUCTION : DisplayingType.NOTHING_SELECTED);
            if (listener != null) listener.onAuctionChanged(auctionSwitch.isChecked(), null);
        });
        options.addView(auctionSwitch);
        invoiceInput = new EditText(context);
        invoiceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        options.addView(invoiceInput);
        button(options, R.string.main_menu_top_up, v -> {
            if (listener != null && getInvoiceRequestValue() > 0 && listener.checkMailErrorAndContinue()) {
                listener.onTopUpRequested(getInvoiceRequestValue());
            }
        });
        orderButton = button(tabsAndButtonView, R.string.main_menu_order, v -> {
            if (listener == null || !interactionEnabled) return;
            if (AppController.getInstance().hasDepartureAddress()) {
                if (isAuctionVisible()) PaymentManager.getInstance().setAuctionCost(getValue());
                listener.onConfirmationRequested();
            } else {
                listener.onPinPressed(); // the pin shows where the departure is picked
                openDepartureAddress(); // no order goes out without its departure point
            }
        });
        bidInput = new EditText(context);
        bidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(bidInput);
        applyDisplayingType();
    }

    private TextView row(int textId, OnClickListener click) {
        return text(this, textId, click);
    }

    private TextView text(LinearLayout parent, int textId, OnClickListener click) {
        TextView view = new TextView(getContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
        if (textId != 0) view.setHint(textId);
        if (click != null) view.setOnClickListener(click);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, int textId, OnClickListener click) {
        Button view = new Button(getContext());
        view.setText(textId);
        view.setOnClickListener(click);
        parent.addView(view);
        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        applyDisplayingType();
    }

    /** The bid field of the order screen. */
    public EditText getEditView() {
        return bidInput;
    }

    /** The bid typed in, 0 for none. */
    public double getValue() {
        return parse(bidInput);
    }

    private static double parse(EditText input) {
        try {
            return Double.parseDouble(input.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- displaying type and panels

    public DisplayingType getDisplayingType() {
        return displayingType;
    }

    public DisplayingType getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    /** Shows the menu in the given type; on a change the listener is told the new type. */
    public void setDisplayingType(DisplayingType type) {
        if (type == displayingType) return;
        previousDisplayingType = displayingType;
        displayingType = type;
        applyDisplayingType();
        if (type == DisplayingType.SELECTING_ARRIVAL_ADDRESS || type == DisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            AddressType addressType = type == DisplayingType.SELECTING_ARRIVAL_ADDRESS ? AddressType.ARRIVAL : AddressType.DEPARTURE;
            TextView row = addressType == AddressType.ARRIVAL ? arrivalView : departureView;
            if (listener != null) {
                listener.onAddressTypeChanged(addressType, row.getText().toString());
                listener.onAddressTypeSelected();
                if (addressType == AddressType.ARRIVAL) listener.onSelectingArrivalAddress();
            }
        }
        if (listener != null) {
            listener.onMarkersDisplayingTypeChanged(type == DisplayingType.BUS_SELECTED ? ContentState.STOPS_BUSES_ADDRESSES
                    : type == DisplayingType.PRE_SCREEN ? ContentState.PRE_SCREEN_CREWS : ContentState.MAIN_SCREEN_CREWS);
            listener.onDisplayingTypeChanged(type);
            listener.onDisplayingTypeChanged();
        }
    }

    private void applyDisplayingType() {
        DisplayingType type = displayingType;
        boolean form = type == DisplayingType.NOTHING_SELECTED || type == DisplayingType.BUS_SELECTED;
        boolean departure = type == DisplayingType.SELECTING_DEPARTURE_ADDRESS || type == DisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED;
        boolean arrival = type == DisplayingType.SELECTING_ARRIVAL_ADDRESS;
        boolean selectCrew = displayMode == DisplayMode.SELECT_CREW;
        show(departureView, !selectCrew && (form || departure || type == DisplayingType.PRE_SCREEN));
        show(arrivalView, !selectCrew && (form || arrival || type == DisplayingType.PRE_SCREEN));
        show(stopsView, !selectCrew && form && stopsView.length() > 0);
        show(onMapButton, arrival);
        show(savedView, arrival);
        show(doneButton, departure || arrival);
        show(myLocationButton, departure);
        show(backButton, isPanelExpanded());
        show(busStopsView, type == DisplayingType.BUS_SELECTED);
        show(sectionView, selectionState != SelectionState.NOTHING_SELECTED);
        show(tabsAndButtonView, !selectCrew && (form || type == DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS
                || type == DisplayingType.SELECTING_PAYMENT_OPTIONS || type == DisplayingType.BONUS_SELECT || type == DisplayingType.AUCTION));
        show(tabsAndButtonView.getTabs(), form || type == DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        show(bonusSlider, type == DisplayingType.BONUS_SELECT);
        show(invoiceInput, type == DisplayingType.SELECTING_PAYMENT_OPTIONS || selectionState == SelectionState.SELECTING_PAYMENT_OPTIONS);
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        show(auctionSwitch, (form || type == DisplayingType.AUCTION) && crewType != null && crewType.canUseAuctionOrders() && client != null && client.canUseAuctionOrders());
        auctionSwitch.setChecked(PaymentManager.getInstance().isAuctionOrder());
        show(paymentList, selectionState == SelectionState.SELECTING_PAYMENT_OPTIONS);
        show(addCardButton, selectionState == SelectionState.SELECTING_PAYMENT_OPTIONS && PaymentManager.getInstance().isCardAllowed());
        show(orderButton, form || type == DisplayingType.AUCTION);
        show(bidInput, selectCrew || type == DisplayingType.AUCTION);
        if (locationButton != null) show(locationButton, !isPanelExpanded());
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isPreScreen() {
        return displayingType == DisplayingType.PRE_SCREEN;
    }

    public boolean isMainScreen() {
        return displayingType == DisplayingType.NOTHING_SELECTED;
    }

    public boolean isAuctionVisible() {
        return displayingType == DisplayingType.AUCTION;
    }

    public boolean isRouteTransportShown() {
        return displayingType == DisplayingType.BUS_SELECTED;
    }

    /** Opens a sub-panel over the order form (NOTHING_SELECTED closes it). */
    public void setSelectionState(SelectionState state) {
        boolean opened = selectionState == SelectionState.NOTHING_SELECTED && state != SelectionState.NOTHING_SELECTED;
        selectionState = state;
        sectionView.setText(state.name().replace('_', ' ').toLowerCase());
        if (state == SelectionState.SELECTING_PAYMENT_OPTIONS) paymentList.show(PaymentManager.getInstance().getPaymentOptions());
        applyDisplayingType();
        if (listener != null) {
            if (opened) listener.onPanelShown();
            listener.onPanelUpdated();
        }
    }

    /** The menu is open past its order form (the bus form in bus mode): a sub-panel or a selection step. */
    public boolean isPanelExpanded() {
        return selectionState != SelectionState.NOTHING_SELECTED || (displayingType != null && displayingType != DisplayingType.NOTHING_SELECTED
                && displayingType != DisplayingType.PRE_SCREEN && displayingType != DisplayingType.BUS_SELECTED);
    }

    /** Closes what is open and goes back to the order form. */
    public void closePanel() {
        if (selectionState != SelectionState.NOTHING_SELECTED) setSelectionState(SelectionState.NOTHING_SELECTED);
        if (isPanelExpanded()) setDisplayingType(DisplayingType.NOTHING_SELECTED);
    }

    /**
     * Back closes an open sub-panel, or the bonus step that the screen's bonus button opened;
     * false when there is neither, for the screen to handle.
     */
    public boolean handleBack() {
        if (selectionState != SelectionState.NOTHING_SELECTED) {
            setSelectionState(SelectionState.NOTHING_SELECTED);
            return true;
        }
        if (displayingType == DisplayingType.BONUS_SELECT && openedFromMainScreenButton) {
            openedFromMainScreenButton = false;
            setDisplayingType(DisplayingType.NOTHING_SELECTED);
            return true;
        }
        return false;
    }

    /** The cost waits for the map to settle before it is asked again. */
    public boolean needsDelayedUpdate() {
        return indeterminateCost && isMainScreen();
    }

    /** While off, the menu takes no order and its rows take no taps. */
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
        for (View view : new View[]{departureView, arrivalView, stopsView, tabsAndButtonView.getTabs(), paymentView}) {
            view.setEnabled(enabled);
        }
        orderButton.setEnabled(enabled && !orderInProgress);
    }

    public void setConfirmEnabled(boolean enabled) {
        orderButton.setEnabled(enabled);
    }

    public void setOrderInProgress(boolean inProgress) {
        orderInProgress = inProgress;
        orderButton.setEnabled(interactionEnabled && !inProgress);
        if (listener == null) return;
        if (inProgress) listener.onOrderCreating();
        else listener.onMenuUnlockRequested();
    }

    // ---------------------------------------------------------------- refresh

    /** Redraws everything the menu shows from the current order, crew types, cost and payment. */
    public void refresh() {
        updateAddresses();
        refreshCrews();
        renderCost();
        updatePayment();
        applyDisplayingType();
    }

    /** Reads the texts again (after a change of language or of the time zone). */
    public void refreshTexts() {
        refresh();
    }

    public void refreshTime() {
        renderCost();
    }

    public void updateState() {
        applyDisplayingType();
    }

    /** Shows the order form when the menu has not been put into a type yet. */
    public void showMainMenu() {
        if (displayingType == null) setDisplayingType(DisplayingType.NOTHING_SELECTED);
        setVisibility(VISIBLE);
    }

    /** The order's addresses changed: they are shown, and the listener is asked for their cost. */
    public void onOrderChanged() {
        updateAddresses();
        renderCost();
        if (listener != null) listener.onCostRecalculationRequested();
    }

    /** Reads the crew types and the client's payment again. */
    public void reload() {
        refreshCrewTypes();
        reloadBonuses();
        refresh();
    }

    public void reloadBonuses() {
        setBonusCurrent(Math.min(bonusSlider.getProgress(), getComputedBonusMaxValue()));
        updateBonus();
    }

    /** Stops reporting until shown again. */
    public void pause() {
        needToMeasureView = false;
    }

    public void release() {
        if (listener != null) listener.onMenuReleased();
        listener = null;
        heightSubject.onComplete();
    }

    // ---------------------------------------------------------------- addresses

    /** Shows the order's departure, stops and arrival. */
    public void updateAddresses() {
        List<AddressBeforeCreating> addresses = AppController.getInstance().getAddresses();
        if (addresses == null) addresses = Collections.emptyList();
        departureView.setText(addresses.isEmpty() ? null : addresses.get(0).getName());
        arrivalView.setText(addresses.size() < 2 ? null : addresses.get(addresses.size() - 1).getName());
        List<String> stops = new ArrayList<>();
        for (int i = 1; i < addresses.size() - 1; i++) stops.add(addresses.get(i).getName());
        stopsView.setText(stops.isEmpty() ? null : getResources().getString(R.string.main_menu_stop, TextUtils.join(", ", stops)));
        applyDisplayingType();
    }

    /** Forgets the user's picks in the menu and goes back to the order form. */
    public void resetSelection() {
        setSelectionState(SelectionState.NOTHING_SELECTED);
    }

    /** Empties the order's details (bonuses, invoice, bid) the menu holds. */
    public void resetOrderDetails() {
        setBonusCurrent(0);
        invoiceInput.setText(null);
        bidInput.setText(null);
    }

    /** An address step is left: the rows go on showing the order's addresses. */
    public void clearAddresses() {
        updateAddresses();
    }

    /** The city changed: nothing of the old city stays in the menu. */
    public void resetCityContent() {
        clearAddresses();
        clearCrewTypes();
        resetCost();
        if (listener != null) listener.onMainMenuReset();
    }

    /** Back to a new order's menu. */
    public void reset() {
        resetSelection();
        resetOrderDetails();
        resetCost();
        orderInProgress = false;
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        refresh();
    }

    public void selectAddressIndex(AddressIndex addressIndex) {
        setDisplayingType(addressIndex.getIndex() == 0 ? DisplayingType.SELECTING_DEPARTURE_ADDRESS : DisplayingType.SELECTING_ARRIVAL_ADDRESS);
    }

    public void openDepartureAddress() {
        setDisplayingType(DisplayingType.SELECTING_DEPARTURE_ADDRESS);
    }

    public void openArrivalAddress() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
    }

    /** A stop is picked like an arrival. */
    public void openStopAddress() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
    }

    /** Lists the client's saved addresses in the city under the arrival row; a tap makes one the arrival (or the stop being chosen). */
    private void loadSavedAddresses() {
        savedView.removeAllViews();
        SavedAddressesProvider.getInstance().getSavedAddresses().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(addresses -> {
            for (HistoryAddress address : SavedAddressesProvider.getInstance().filterByCity(addresses, CityManager.getInstance().getCurrentCity())) {
                text(savedView, 0, v -> chooseArrival(new AddressBeforeCreating(address))).setText(address.getName());
            }
        }, ErrorLogger.getInstance()::log);
    }

    private void chooseArrival(AddressBeforeCreating address) {
        List<AddressBeforeCreating> addresses = AppController.getInstance().getAddresses();
        if (addresses.isEmpty()) addresses.add(new AddressBeforeCreating()); // the departure's place stays
        int stop = AppController.getInstance().getSelectedStopIndex(); // a stop's step: that stop, as the map's pick
        if (stop >= 0 && stop + 1 < addresses.size()) addresses.set(stop + 1, address);
        else AppController.getInstance().getUncreatedOrder().setDestinationAddress(address);
        AppController.getInstance().notifyOrderChanged();
        if (listener != null) listener.onAddressSelectionDone();
        closePanel();
    }

    /** The arrival is picked on the map: the menu keeps only the arrival row and its buttons. */
    public void showArrivalSelection() {
        setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        show(onMapButton, false);
    }

    /** Hides the address rows while a panel covers them (or shows them again). */
    public void hideAddressPanel(boolean hide) {
        show(departureView, !hide);
        show(arrivalView, !hide);
        show(stopsView, !hide && stopsView.length() > 0);
    }

    /** Closes what the menu opened over the form. */
    public void hideDialogs() {
        if (selectionState != SelectionState.NOTHING_SELECTED) setSelectionState(SelectionState.NOTHING_SELECTED);
    }

    /** Hides the order's details while the map moves. */
    public void hideDetails() {
        show(tabsAndButtonView.getAdditionalGroup(), false);
        if (listener != null) listener.onAdditionalGroupChanged(tabsAndButtonView);
    }

    // ---------------------------------------------------------------- route transport

    public void showRouteSuggests() {
        setDisplayingType(DisplayingType.BUS_SELECTED);
    }

    public void showBusStops() {
        setDisplayingType(DisplayingType.BUS_SELECTED);
    }

    /** The buses are to be loaded: the listener is asked to. */
    public void setNeedToLoadRouteTransport(boolean need) {
        if (need && listener != null) listener.onRouteTransportRequested();
    }

    public void setRouteLoading(boolean loading) {
        busStopsView.setEnabled(!loading);
    }

    // ---------------------------------------------------------------- location and loading

    /** Without a location the departure can't be taken from it. */
    public void setLocationAvailable(boolean available) {
        departureView.setEnabled(available);
    }

    /** The user asked for the current location: the departure waits for it. */
    public void setLocationRequested(boolean requested) {
        if (requested) departureView.setText(null);
    }

    public void setMapLoading(boolean loading) {
        orderButton.setEnabled(!loading && interactionEnabled && !orderInProgress);
    }

    public void setNeedToUseAnimation(boolean animate) {
        setLayoutTransition(animate ? new android.animation.LayoutTransition() : null);
    }

    /** The bonus step was opened from the screen's bonus button, so back goes to the order form. */
    public void setOpenedFromMainScreenButton(boolean opened) {
        openedFromMainScreenButton = opened;
    }

    /** The screen's location button, hidden while the menu is open past its order form. */
    public void setLocationButton(ConstraintLayout button) {
        locationButton = button;
    }

    // ---------------------------------------------------------------- crew types

    /** Shows the crew types as tabs; the chosen one stands out. */
    public void setCrewTypes(List<CrewType> types) {
        crewTypes.clear();
        if (types != null) crewTypes.addAll(types);
        refreshCrews();
        if (listener == null) return;
        listener.onMenuItemsChanged();
        CrewType selected = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (selected != null && crewTypes.stream().noneMatch(type -> Objects.equals(type.getCrewTypeId(), selected.getCrewTypeId()))) {
            listener.onCrewTypeReset(); // the chosen type is gone from the new list
        }
    }

    public void refreshCrewTypes() {
        setCrewTypes(CrewTypesProvider.getInstance().getCrewTypes());
    }

    public void clearCrewTypes() {
        crewTypes.clear();
        refreshCrews();
    }

    /** Chooses a crew type as if the user had tapped its tab; its cost is asked for. */
    public void setCrewType(CrewType type) {
        CrewTypesProvider.getInstance().setSelectedCrewType(type);
        refreshCrews();
        applyDisplayingType();
        if (listener != null) {
            listener.onCrewTypeUpdated();
            listener.onStateChanged();
            listener.onCostRecalculationRequested();
        }
    }

    /** Redraws the crew type tabs. */
    public void refreshCrews() {
        LinearLayout tabs = tabsAndButtonView.getTabs();
        tabs.removeAllViews();
        CrewType selected = CrewTypesProvider.getInstance().getSelectedCrewType();
        boolean special = MainScreenState.getInstance().isSpecialTransportSelected(); // the switch's kind: its types only
        for (CrewType type : crewTypes) {
            if (type.isHidden() || type.isBusType() || type.isSpecialTransport() != special || specialTransportHidden && type.isSpecialTransport()) continue;
            TextView tab = text(tabs, 0, v -> setCrewType(type));
            tab.setText(type.getName());
            boolean chosen = selected != null && Objects.equals(selected.getCrewTypeId(), type.getCrewTypeId());
            tab.setBackgroundColor(ContextCompat.getColor(getContext(), chosen ? R.color.accent : R.color.white));
        }
    }

    /** The one hidden crew type, or null when there are none or several. */
    public CrewType getSingleHiddenCrewType() {
        CrewType hidden = null;
        for (CrewType type : crewTypes) {
            if (!type.isHidden()) continue;
            if (hidden != null) return null;
            hidden = type;
        }
        return hidden;
    }

    public void hideSpecialTransport() {
        specialTransportHidden = true;
        refreshCrews();
    }

    /** Opens the list of crews that can take the order. */
    public void showAvailableCrews() {
        setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
    }

    // ---------------------------------------------------------------- cost, bonuses and payment

    /** The cost is an estimate: it is shown as "from" that sum. */
    public void setIndeterminateCostState(boolean indeterminate) {
        indeterminateCost = indeterminate;
    }

    public void setCostLoading(boolean loading) {
        costLoading = loading;
        renderCost();
    }

    public void setCostLoaded(boolean loaded) {
        costLoaded = loaded;
        renderCost();
    }

    /** Reads the order's cost and shows it. */
    public void updateCost() {
        costLoaded = AppController.getInstance().getPreliminaryInfo() != null;
        renderCost();
    }

    public void showCost() {
        show(tabsAndButtonView.getAdditionalGroup(), true);
        show(costView, true);
    }

    /** Forgets the cost shown. */
    public void resetCost() {
        costLoaded = false;
        costLoading = false;
        renderCost();
    }

    /** The map stopped: the details hidden while it moved (hideDetails) and the cost are shown again. */
    public void resetCostView() {
        show(tabsAndButtonView.getAdditionalGroup(), true);
        if (listener != null) listener.onAdditionalGroupChanged(tabsAndButtonView);
        renderCost();
    }

    /** Shows the cost just received. */
    public void refreshCostViews() {
        updateCost();
    }

    public void updatePrices() {
        renderCost();
    }

    private void renderCost() {
        OrderPreliminaryInfo info = AppController.getInstance().getPreliminaryInfo();
        if (costLoading) {
            costView.setText(R.string.main_menu_cost_loading);
        } else if (!costLoaded || info == null) {
            costView.setText(null);
        } else {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            double cost = options != null ? options.getFinalPrice(info.getCost()) : info.getCost();
            costView.setText(indeterminateCost ? getResources().getString(R.string.main_menu_cost_from, cost)
                    : getResources().getString(R.string.main_menu_cost, cost));
        }
    }

    /** The most bonuses the order can take: the client's limit, and no more than the cost. */
    public double getComputedBonusMaxValue() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        if (client == null) return 0;
        OrderPreliminaryInfo info = AppController.getInstance().getPreliminaryInfo();
        double limit = client.getBonusMaxValue();
        return info != null && info.getCost() > 0 ? Math.min(limit, info.getCost()) : limit;
    }

    public void setBonusCurrent(double value) {
        bonusSlider.setMax((int) getComputedBonusMaxValue());
        bonusSlider.setProgress((int) value);
    }

    /** Puts the bonuses on the slider into the order's payment and shows them. */
    public void updateBonus() {
        int bonus = bonusSlider.getProgress();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            options.setBonusSum(bonus);
            options.setUseBonus(bonus > 0);
        }
        bonusView.setText(getResources().getString(R.string.main_menu_bonus, (double) bonus));
        renderCost();
    }

    /** Shows how the order is paid. */
    public void updatePayment() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        paymentView.setText(options == null ? null : options.useCard() ? "card" : options.useCashless() ? "cashless" : "cash");
    }

    /** The sum typed in for a top-up invoice, 0 for none. */
    public double getInvoiceRequestValue() {
        return parse(invoiceInput);
    }

    public void resetPaymentSelection() {
        invoiceInput.setText(null);
        updatePayment();
    }

    // ---------------------------------------------------------------- geometry

    /** Emits the menu's height each time it is measured anew, for the map's bottom padding. */
    public Observable<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    /** Whether the next layout's height is reported. */
    public void setNeedToMeasureView(boolean need) {
        needToMeasureView = need;
        if (need) measuredHeight = -1;
    }

    /** The screen's height: the menu never takes more than its upper part away from the map. */
    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (screenHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(screenHeight * 3 / 4, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        if (needToMeasureView && height != measuredHeight) {
            measuredHeight = height;
            heightSubject.onNext(height);
            if (listener != null) {
                listener.onMenuHeightChanged(height);
                listener.onBottomPaddingChanged();
            }
        }
    }

    /** The height of what the menu shows, for the map's bottom padding. */
    public int getChildViewsHeight() {
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) height += getChildAt(i).getHeight();
        }
        return height;
    }

    /** The height of the crew type tabs. */
    public int getCrewTypeViewHeight() {
        return tabsAndButtonView.getTabs().getHeight();
    }

    public TabsAndButtonView getMenuTabsAndButtonView() {
        return tabsAndButtonView;
    }
}
