/*
 * Drives MainMenuView2 under Robolectric inside a bare FragmentActivity and checks both what the
 * menu shows and which listener callbacks it fires. host builds a fresh menu before each test. Its
 * listener appends one short line per callback to heard, so tests compare heard against an exact
 * ordered list. recordAll later swaps in a proxy listener that records callback method names
 * instead. find locates widgets by their visible text or hint, and clear resets the uncreated
 * order and selected crew type that tests write into shared singletons.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.payment.PaymentManager;
import client.ClientManager;
import core.AppController;
import crews.CrewTypesProvider;
import menu.DisplayingType;
import menu.SelectionState;
import models.AddressType;
import state.MainScreenState;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/** The main screen's order menu in a plain host activity, with a listener that records what the menu tells it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuViewTest {

    private FragmentActivity activity;
    private MainMenuView2 menu;
    /**
     * Callback log in firing order; address changes are written as the type followed by the
     * address in single quotes, so an empty address shows as ''.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void host() {
        // setup() carries the activity through create, start and resume, so the menu ends up in a
        // live window where isShown can report true.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        menu = new MainMenuView2(activity);
        // Every callback but openAddCard adds one entry to heard.
        menu.setListener(new MainMenuView2.Listener() {
            @Override
            public void openAddCard(String cardNumber) {
            }

            @Override
            public void onDisplayingTypeChanged(DisplayingType type) {
                heard.add("type " + type);
            }

            @Override
            public void onAddressTypeChanged(AddressType type, String address) {
                heard.add(type + " '" + address + "'");
            }

            @Override
            public void onAddressSelectionStarted() {
                heard.add("departure");
            }

            @Override
            public void onStartArrivalSelection() {
                heard.add("arrival");
            }

            @Override
            public void onStartStopSelection() {
                heard.add("stop");
            }

            @Override
            public void onConfirmationRequested() {
                heard.add("order");
            }

            @Override
            public void onCrewTypeUpdated() {
                // Reads the provider's selection when the callback fires, so the entry names
                // whatever type the menu has just stored there, such as Cargo in the crew test.
                heard.add("crew type " + CrewTypesProvider.getInstance().getSelectedCrewType().getName());
            }

            @Override
            public void onPanelShown() {
                heard.add("panel shown");
            }

            @Override
            public void onMenuHeightChanged(int height) {
                heard.add("height " + height);
            }
        });
        // Attaching the menu to the activity window is what lets the isShown checks below pass.
        activity.setContentView(menu);
    }

    @After
    public void clear() {
        // Both values live in process-wide singletons, so without this reset addresses or a crew
        // type set by one test would still be there in the next.
        AppController.getInstance().clearUncreatedOrder();
        CrewTypesProvider.getInstance().setSelectedCrewType(null);
    }

    /**
     * Depth-first search in child index order that returns the first TextView whose text or hint
     * equals text, or null when none does. An earlier match therefore hides later ones with the
     * same text. A missing hint becomes the string null through String.valueOf rather than
     * throwing.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void menuSwitchesItsDisplayingTypesAndTellsTheListener() {
        // A new menu has no displaying type until one is set.
        assertNull(menu.getDisplayingType());
        menu.showMainMenu();
        TextView order = find(menu, activity.getString(R.string.main_menu_order));
        assertTrue(menu.isMainScreen() && order.isShown());

        menu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        // Repeating the same type adds nothing: heard must hold NOTHING_SELECTED, then an ARRIVAL
        // change with an empty address, then a single SELECTING_ARRIVAL_ADDRESS entry.
        menu.setDisplayingType(DisplayingType.SELECTING_ARRIVAL_ADDRESS);
        assertEquals(List.of("type NOTHING_SELECTED", "ARRIVAL ''", "type SELECTING_ARRIVAL_ADDRESS"), heard);
        assertEquals(DisplayingType.NOTHING_SELECTED, menu.getPreviousDisplayingType());
        assertTrue(menu.isPanelExpanded());
        assertFalse(order.isShown());
        // While an address is being selected, Order is hidden and the Done button is shown.
        assertTrue(find(menu, activity.getString(R.string.main_menu_address_done)).isShown());

        // closePanel returns to the collapsed main screen, and PRE_SCREEN then still keeps Order
        // hidden.
        menu.closePanel();
        assertTrue(menu.isMainScreen() && !menu.isPanelExpanded());
        menu.setDisplayingType(DisplayingType.PRE_SCREEN);
        assertTrue(menu.isPreScreen() && !order.isShown());

        List<Integer> heights = new ArrayList<>();
        // The error consumer swallows failures from the subject, so subscribe never throws for an
        // unhandled error.
        menu.getHeightMeasureSubject().subscribe(heights::add, error -> { });
        // Heights are published only with this flag set; one measure and layout pass, 480 exact
        // wide and at most 800 high, must emit exactly one value equal to the measured height, and
        // the listener's last entry must carry that same height.
        menu.setNeedToMeasureView(true);
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        menu.layout(0, 0, 480, menu.getMeasuredHeight());
        assertEquals(List.of(menu.getMeasuredHeight()), heights);
        assertEquals("height " + menu.getMeasuredHeight(), heard.get(heard.size() - 1));
    }

    @Test
    public void rowsShowTheOrderAndTellWhatTheUserTapped() {
        // The first address shows as its own text, the middle one through the main_menu_stop
        // string, and the last as its own text; the taps below find rows this way.
        AppController.getInstance().getUncreatedOrder().setAddresses(List.of(new AddressBeforeCreating(54.98, 73.37, "Lenina 1"),
                new AddressBeforeCreating(54.99, 73.38, "Mira 5"), new AddressBeforeCreating(55.0, 73.4, "Gagarina 3")));
        menu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        menu.updateAddresses();
        // Cleared so only the taps below are compared.
        heard.clear();

        // The departure and arrival taps each fire a start entry, an address change with the row's
        // address and a type switch. The stop row fires only stop.
        find(menu, "Lenina 1").performClick();
        find(menu, activity.getString(R.string.main_menu_stop, "Mira 5")).performClick();
        find(menu, "Gagarina 3").performClick();
        TextView order = find(menu, activity.getString(R.string.main_menu_order));
        order.performClick();
        // After interaction is disabled the button is disabled too, and the second tap adds
        // nothing, so order appears once.
        menu.setInteractionEnabled(false);
        order.performClick();
        assertFalse(order.isEnabled());
        assertEquals(List.of("departure", "DEPARTURE 'Lenina 1'", "type SELECTING_DEPARTURE_ADDRESS", "stop", "arrival", "ARRIVAL 'Gagarina 3'",
                "type SELECTING_ARRIVAL_ADDRESS", "order"), heard);
    }

    @Test
    public void subPanelOpensOverTheFormAndBackClosesIt() {
        menu.showMainMenu();
        heard.clear();
        // Payment options open as an expanded sub-panel; Back closes it and returns true, and a
        // second Back reports false.
        menu.setSelectionState(SelectionState.SELECTING_PAYMENT_OPTIONS);
        assertTrue(menu.isPanelExpanded());
        assertTrue(menu.handleBack());
        assertFalse(menu.isPanelExpanded());
        assertFalse("nothing left for the menu to close", menu.handleBack());

        // Opened from the main-screen button, BONUS_SELECT goes back to NOTHING_SELECTED on Back.
        // heard has no type entry before BONUS_SELECT, so the payment sub-panel fires only panel
        // shown.
        menu.setDisplayingType(DisplayingType.BONUS_SELECT);
        menu.setOpenedFromMainScreenButton(true);
        assertTrue(menu.handleBack());
        assertEquals(DisplayingType.NOTHING_SELECTED, menu.getDisplayingType());
        assertEquals(List.of("panel shown", "type BONUS_SELECT", "type NOTHING_SELECTED"), heard);
    }

    /**
     * Parses JSON through ServerApi.GSON, which must accept unquoted keys and single-quoted
     * strings; a name containing a single quote would not parse.
     */
    private static CrewType crewType(int id, String name, boolean hidden, boolean special) {
        return ServerApi.GSON.fromJson(String.format("{crew_type_id: %d, name: '%s', hidden: %b, special_transport: %b}", id, name, hidden, special), CrewType.class);
    }

    @Test
    public void crewTypeTabsChooseTheTypeAndHideWhatIsHidden() {
        menu.showMainMenu();
        CrewType hidden = crewType(3, "Minibus", true, false);
        menu.setCrewTypes(List.of(crewType(1, "Economy", false, false), crewType(2, "Cargo", false, true), hidden));
        // With special transport off only Economy is shown: Minibus is hidden and Cargo is special
        // transport.
        assertNull(find(menu, "Minibus"));
        assertNull(find(menu, "Cargo")); // special transport: the switch's other kind
        // The one hidden type in the list is returned as the single hidden crew type.
        assertEquals(hidden, menu.getSingleHiddenCrewType());

        // With the flag on and the tabs refreshed, Cargo shows and Economy does not; the tap
        // stores Cargo in the provider, which the listener then reads.
        MainScreenState.getInstance().setSpecialTransportSelected(true);
        menu.refreshCrews();
        assertNull(find(menu, "Economy"));
        find(menu, "Cargo").performClick();
        assertEquals(List.of("type NOTHING_SELECTED", "crew type Cargo"), heard);
        menu.hideSpecialTransport();
        // MainScreenState is not reset in clear, so the flag is put back here.
        MainScreenState.getInstance().setSpecialTransportSelected(false);
        assertNull(find(menu, "Cargo"));
    }

    @Test
    public void bonusesAreCappedByTheClientsLimitAndGoIntoThePayment() {
        // The client caps bonus use at 120.
        ClientManager.getInstance().setClient(ServerApi.GSON.fromJson("{id: 7, bonus_max_value: 120}", ClientInfo.class), "token");
        menu.showMainMenu();
        menu.reloadBonuses();
        find(menu, activity.getString(R.string.main_menu_bonus, 0.0)).performClick();
        // Once the bonus row, labelled 0.0, is tapped, the computed cap equals the client's
        // bonus_max_value.
        assertEquals(120, menu.getComputedBonusMaxValue(), 0);
        // The slider is reached as the third child of the label's parent, so this lookup depends
        // on that layout order.
        SeekBar slider = (SeekBar) ((ViewGroup) find(menu, activity.getString(R.string.main_menu_bonus, 0.0)).getParent()).getChildAt(2);
        // 200 exceeds the cap of 120, yet the stored bonus sum, the bonus flag and the label all
        // end at 120.
        slider.setProgress(200); // as the user's drag to its end
        assertEquals(120, PaymentManager.getInstance().getPaymentOptions().getBonusSum(), 0);
        assertTrue(PaymentManager.getInstance().getPaymentOptions().useBonus());
        assertTrue(find(menu, activity.getString(R.string.main_menu_bonus, 120.0)).isShown());

        // The loading text appears while cost is loading and is gone after resetCost.
        menu.setCostLoading(true);
        assertTrue(find(menu, activity.getString(R.string.main_menu_cost_loading)) != null);
        menu.resetCost();
        assertNull(find(menu, activity.getString(R.string.main_menu_cost_loading)));
    }

    /** The menu's listener becomes one that notes the name of each callback fired. */
    private List<String> recordAll() {
        List<String> told = new ArrayList<>();
        // The proxy implements every Listener method, so callbacks the fixed listener ignores are
        // recorded as well; heard stops growing once it is installed.
        menu.setListener((MainMenuView2.Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MainMenuView2.Listener.class},
                (proxy, method, args) -> {
                    told.add(method.getName());
                    // Methods returning boolean get true and all others get null.
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        return told;
    }

    @Test
    public void choosingTheAddressesTellsTheScreenEachStep() {
        AppController.getInstance().getUncreatedOrder().setAddresses(List.of(new AddressBeforeCreating(54.98, 73.37, "Lenina 1"),
                new AddressBeforeCreating(54.99, 73.38, "Mira 5"), new AddressBeforeCreating(55.0, 73.4, "Gagarina 3")));
        menu.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        menu.updateAddresses();
        // Installed after the rows are built, so only the taps below are named; containsAll
        // ignores order and repeats.
        List<String> told = recordAll();
        find(menu, activity.getString(R.string.main_menu_stop, "Mira 5")).performClick();
        find(menu, "Gagarina 3").performClick();
        find(menu, activity.getString(R.string.main_menu_on_map)).performClick();
        find(menu, activity.getString(R.string.main_menu_back)).performClick();
        // Back from the on-map step must land on the main screen again.
        assertTrue(menu.isMainScreen());
        menu.openDepartureAddress();
        find(menu, activity.getString(R.string.main_menu_my_location)).performClick();
        assertTrue(told.containsAll(List.of("onStartStopSelection", "onAddressIndexSelected", "onAddressTypeSelected", "onSelectingArrivalAddress",
                "onMenuRefreshRequested", "onMarkersDisplayingTypeChanged", "onPinClick", "onBackClicked", "onMyLocationClick")));
    }

    @Test
    public void orderingAndItsOptionsTellTheScreen() {
        // The client and, below, the crew type both carry can_use_auction_orders true, and the
        // auction tap must leave the auction visible.
        ClientManager.getInstance().setClient(ServerApi.GSON.fromJson("{id: 7, can_use_auction_orders: true}", ClientInfo.class), "token");
        menu.showMainMenu();
        List<String> told = recordAll();
        menu.setCrewType(ServerApi.GSON.fromJson("{crew_type_id: 2, name: 'Comfort', can_use_auction_orders: true}", CrewType.class));
        // Order is tapped before any departure has been set.
        find(menu, activity.getString(R.string.main_menu_order)).performClick(); // no departure yet
        menu.closePanel();
        find(menu, activity.getString(R.string.main_menu_auction)).performClick();
        assertTrue(menu.isAuctionVisible());
        find(menu, activity.getString(R.string.main_menu_add_phone)).performClick();
        menu.setOrderInProgress(true);
        menu.setOrderInProgress(false);
        // All six names must appear, in any order, across the taps and the order-in-progress
        // toggle.
        assertTrue(told.containsAll(List.of("onStateChanged", "onPinPressed", "onAuctionChanged", "onAddPhoneRequested", "onOrderCreating", "onMenuUnlockRequested")));
    }

    @Test
    public void theMenusOwnChangesTellTheScreen() {
        // Cargo is selected before a list without it is set; clear puts the selection back to null
        // afterwards.
        CrewTypesProvider.getInstance().setSelectedCrewType(crewType(2, "Cargo", false, true));
        List<String> told = recordAll();
        menu.setCrewTypes(List.of(crewType(1, "Economy", false, false)));
        menu.hideDetails();
        menu.resetCityContent();
        menu.release();
        // An exact ordered match, so these four calls must fire precisely these five callbacks
        // with nothing extra.
        assertEquals(List.of("onMenuItemsChanged", "onCrewTypeReset", "onAdditionalGroupChanged", "onMainMenuReset", "onMenuReleased"), told);
    }
}
