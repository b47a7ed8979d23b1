/*
 * Robolectric tests run FinishOrderActivity against a TaxiServer that is started and signed in for
 * each test and holds one order in state "finished" with cost 450. Each test opens the screen as
 * the crew screen does: the order is copied into AppController as the current CreatedOrder, then
 * the activity is built from an intent. The test then polls the view tree through Screens until an
 * expected text appears. Tests change the server's records (order state, cost, autoPayment, owner,
 * held) to steer what the service answers, and check both the shown texts and the order's state at
 * the service afterwards. PaymentManager and AppController are singletons that outlive each test,
 * so setUp resets the payment options, the card cache and the retry, and tearDown destroys the
 * screen and clears the current order before the server stops.
 */
package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.taxophone.view.activities.Screens.find;
import static ru.zenrenix.taxophone.view.activities.Screens.runUntil;
import static ru.zenrenix.taxophone.view.activities.Screens.texts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.payment.PaymentManager;
import client.ClientManager;
import core.AppController;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import server.OrderArea;
import server.SignedIn;
import server.TaxiServer;
import io.reactivex.disposables.Disposable;

/** The finish screen's jobs, started as SelectCrewActivity starts it for a finished order, against the taxi service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderActivityTest {

    /**
     * Created anew per test; its orders, payments, clients and feedback areas are read by the
     * assertions and also changed to make the service answer differently.
     */
    private TaxiServer server;
    /**
     * The server's own record rather than a copy, so assigning state, cost or closed here changes
     * what the service reports on the screen's next poll.
     */
    private OrderArea.Order order;
    /**
     * Stays null until open runs, which is why tearDown checks it before driving the lifecycle.
     */
    private ActivityController<FinishOrderActivity> screen;
    private FinishOrderActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SignedIn.startServer();
        SignedIn.signIn(server, "79001234567");
        // The payment singleton keeps options, cached cards and a retry counter from the previous
        // test; without these resets an earlier card or bonus sum could show on this screen.
        PaymentManager pm = PaymentManager.getInstance();
        pm.resetOptions();
        pm.clearCardsCache();
        pm.resetPaymentRetry();
        // The main screen has loaded the client's payment settings before the trip.
        pm.updatePaymentOptions();
        // Blocks until the asynchronous options load has finished, so the screen never opens
        // before card payment is known to be allowed.
        SignedIn.waitFor(pm::isCardPaymentAllowed);
        // The order belongs to the signed-in client, so the screen treats it as that client's
        // trip.
        order = server.orders.add(ClientManager.getInstance().getCurrentClientId(), "finished");
        // Most tests rely on this sum: it appears as "Trip cost: 450 ₽" and is the base of the
        // bonus split (450 − 100 = 350 on the card).
        order.cost = 450;
    }

    @After
    public void tearDown() {
        // The screen is destroyed while the server still answers, so its polling ends before the
        // server goes away.
        if (screen != null) screen.pause().stop().destroy();
        // Without this the next test's AppController would start with this trip as its current
        // order.
        AppController.getInstance().setCurrentOrder(null);
        server.stop();
    }

    /** As SelectCrewActivity.completeOrderFlow: the finished order is current, then FinishOrderActivity.start. */
    private void open() {
        // A GSON round trip turns the server's OrderArea.Order into the app's CreatedOrder through
        // the shared field names; the result is a separate object, so later changes to order reach
        // the screen only through the service.
        AppController.getInstance().setCurrentOrder(ServerApi.GSON.fromJson(ServerApi.GSON.toJson(order), CreatedOrder.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", false);
        // setup() runs create, start and resume, so the screen starts its own requests as soon as
        // it is built.
        screen = Robolectric.buildActivity(FinishOrderActivity.class, intent).setup();
        activity = screen.get();
    }

    private List<String> shown() {
        return texts(activity.getWindow().getDecorView());
    }

    private void click(String text) {
        Screens.click(activity.getWindow().getDecorView(), text);
    }

    /** The screen of that class that this one started (among others, such as the news). */
    private Intent started(Class<?> type) throws InterruptedException {
        // Collects every started intent, because the screen may start others before the one asked
        // for.
        List<Intent> intents = new ArrayList<>();
        runUntil(() -> {
            // getNextStartedActivity removes each intent from the shadow's queue, so they are kept
            // in the list for the final search instead of being lost between polls.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) intents.add(next);
            return intents.stream().anyMatch(intent -> type.getName().equals(intent.getComponent().getClassName()));
        });
        // Repeats the type check on the gathered list and returns the first matching intent.
        return intents.stream().filter(intent -> type.getName().equals(intent.getComponent().getClassName())).findFirst().get();
    }

    /** Opened on a finished order, the screen shows the options once the service has calculated the trip. */
    private void openOptions() throws InterruptedException {
        open();
        // open returns before the service has calculated the trip; the Pay text marks that the
        // options are on screen.
        runUntil(() -> shown().contains("Pay"));
    }

    @Test
    public void showsTheSumAndThePaymentOptions() throws Exception {
        openOptions();

        // The whole shown list is the failure message, so a mismatch prints what the screen
        // actually displayed.
        assertTrue(shown().toString(), shown().containsAll(List.of("Trip cost: 450 ₽", "Cash", "Add a card")));
        // The payment options set up here never name Google Pay, so no wallet row is offered.
        assertFalse(shown().contains("Google Pay"));
        // Opening the screen alone moves the order at the service from "finished" to
        // "calc_completed".
        assertEquals("calc_completed", order.state);
    }

    @Test
    public void paysCash() throws Exception {
        openOptions();

        click("Cash");

        runUntil(() -> shown().contains("Rate the trip"));
        // Choosing cash defines the order's payment at the service, and the screen moves on to
        // rating.
        assertEquals("pay_type_defined", order.state);
    }

    @Test
    public void paysByCardAndConfirmsTheBanksCode() throws Throwable {
        // At 450 a card payment in the tests below completes without the bank's code dialog; at
        // this cost the payment asks for it, and payByCard waits for that dialog.
        order.cost = 1200;
        // The card must exist before the screen opens so its row "Card **** 4242" is listed with
        // the options.
        addCard();
        openOptions();

        // lastCode is the code the server expects for its latest payment, so typing it confirms
        // the charge.
        confirm(payByCard(), server.payments.lastCode);
        runUntil(() -> shown().contains("Rate the trip"));
        // Only the card payment, once paid, defines this order's payment at the service.
        assertEquals("pay_type_defined", order.state);
    }

    @Test
    public void theOptionsOfACardClientShowWithNoWaitWhileNothingIsPaid() throws Throwable {
        addCard();
        openOptions();

        // One more step lets any dialog queued after the options appear; the check passes when
        // there is no dialog at all or the latest one is hidden.
        Screens.step();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theTripsCardHoldAtTheServicePaysIt() throws Throwable {
        addCard();
        // With a successful hold reported by the service, the screen shows the trip as paid and
        // skips the options, so open is used instead of openOptions, which would wait for Pay.
        order.autoPayment = "success";
        open();

        runUntil(() -> shown().containsAll(List.of("The trip is paid", "Rate the trip")));
    }

    @Test
    public void paysPartOfTheSumWithBonuses() throws Exception {
        openOptions();

        // The row's text carries the bonus cap the service reported when the options loaded.
        click("Pay with bonuses, up to 150 ₽");
        ((EditText) activity.findViewById(R.id.finish_order_options_bonus_input)).setText("100");
        activity.findViewById(R.id.finish_order_options_bonus_apply).performClick();

        // Worked split: cost 450 with 100 in bonuses leaves 350 for the card; the bill shows both
        // parts in one text joined by a newline.
        runUntil(() -> shown().contains("Card: 350 ₽\nBonuses: 100 ₽"));
        assertEquals(100, PaymentManager.getInstance().getPaymentOptions().getBonusSum(), 0);
    }

    @Test
    public void bonusesAboveTheBalanceAtTheServiceLeaveTheBillAsItWas() throws Exception {
        openOptions();
        // Meanwhile the client spent bonuses elsewhere.
        server.clients.find("79001234567").bonusMaxValue = 50;

        click("Pay with bonuses, up to 150 ₽");
        ((EditText) activity.findViewById(R.id.finish_order_options_bonus_input)).setText("100");
        activity.findViewById(R.id.finish_order_options_bonus_apply).performClick();

        runUntil(() -> shown().contains("The bill could not be split"));
        // The refused split leaves the bonus sum at zero and the order's state at the service
        // where it was.
        assertEquals(0, PaymentManager.getInstance().getPaymentOptions().getBonusSum(), 0);
        assertEquals("calc_completed", order.state);
    }

    @Test
    public void aCashPaymentTheServiceRefusesShowsAnErrorAndTheScreenFollowsTheOrderAgain() throws Exception {
        openOptions();
        // From here on every POST to /payment/sums fails with 503, which the cash choice reaches.
        server.route("POST", "/payment/sums", request -> {
            throw new TaxiServer.Refusal(503, "busy");
        });

        click("Cash");

        runUntil(() -> shown().contains("Something went wrong"));
        // The test moves the order on by itself, showing that after the error the screen still
        // polls the order and follows its state.
        order.state = "pay_type_defined";
        runUntil(() -> shown().contains("Rate the trip"));
    }

    @Test
    public void aFamilyMemberWaitsForTheOwnersPaymentAndReturnsToTheMainScreen() throws Throwable {
        // With the order not owned by this client, the screen shows the waiting text.
        order.orderOwner = false;
        openOptions();
        assertTrue(shown().contains("The trip is being paid"));

        // Once the owner's payment is defined at the service, the screen finishes and hands over
        // to the main screen.
        order.state = "pay_type_defined";

        runUntil(activity::isFinishing);
        int mainScreens = 0;
        // Drains every started intent and counts the main screens, so a second start of
        // MainActivity would fail the assertion.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (MainActivity.class.getName().equals(next.getComponent().getClassName())) mainScreens++;
        assertEquals(1, mainScreens);
    }

    @Test
    public void addsACard() throws Throwable {
        openOptions();

        click("Add a card");

        Intent form = started(AddCardActivity.class);
        // The form adds the card at the service and answers OK.
        SignedIn.await(PaymentManager.getInstance().addCardAsync(new CardForGate("5555555555554444", "IVAN PETROV", "12/30", "123"),
                PaymentManager.getInstance().getPaymentKey()));
        PaymentManager.getInstance().clearCardsCache();
        // The OK result is delivered to the screen as if the form had closed, which makes it
        // reload and show the new card.
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, null);
        // The new card's row starts with "Card" and ends with the card's last four digits.
        runUntil(() -> shown().stream().anyMatch(text -> text.startsWith("Card") && text.endsWith("4444")));
    }

    private CardForStorage addCard() throws Throwable {
        // The awaited result of addCardAsync is cast to the stored card.
        return (CardForStorage) SignedIn.await(PaymentManager.getInstance().addCardAsync(
                new CardForGate("4242424242424242", "IVAN PETROV", "12/30", "123"), PaymentManager.getInstance().getPaymentKey()));
    }

    private long count(String text) {
        // Counts exact matches, so a message shown twice can be told apart from one shown once.
        return shown().stream().filter(text::equals).count();
    }

    @Test
    public void aClientWhoChoseGooglePayPaysNothingWhileTheWalletIsNotReady() throws Exception {
        // The client chose Google Pay on the main screen, and the order was made so.
        PaymentManager.getInstance().applyEditState(new PaymentOptionsForEdit("gpay", null, false, 0, 450));
        order.paymentType = "google_pay";
        openOptions();

        click("Google Pay");
        // No payment data has been given to PaymentsClient here, so the wallet produces nothing to
        // send; Pay stays enabled, the state stays "calc_completed" and no failure message
        // appears.
        click("Pay");

        assertTrue(activity.findViewById(R.id.finish_order_options_pay).isEnabled());
        assertEquals("calc_completed", order.state);
        assertEquals(0, count("The payment failed"));
    }

    @Test
    public void aGooglePayTheServiceRefusesShowsTheErrorOnce() throws Exception {
        PaymentManager.getInstance().applyEditState(new PaymentOptionsForEdit("gpay", null, false, 0, 450));
        // The wallet sheet will answer with this data; the service then refuses the payment, and
        // the order state stays unchanged.
        PaymentsClient.setPaymentData(PaymentData.fromJson("{\"paymentMethodData\": {\"info\": {\"cardDetails\": \"1111\"},"
                + " \"tokenizationData\": {\"token\": \"wallet-token\"}}}"));
        openOptions();

        click("Pay");

        // Exactly one failure message must appear, not one per answer.
        runUntil(() -> count("The payment failed") == 1);
        assertTrue(activity.findViewById(R.id.finish_order_options_pay).isEnabled());
        assertEquals("calc_completed", order.state);
    }

    @Test
    public void aRefusedCardPaymentShowsItsErrorOnceAndTheClientChoosesAgain() throws Throwable {
        order.cost = 1200;
        addCard();
        openOptions();
        // A wrong code makes the bank's confirmation fail.
        confirm(payByCard(), "wrong");

        List<View> snackbars = new ArrayList<>();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                snackbars.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        runUntil(() -> count("The payment failed") == 1);
        // Five more seconds of main-looper time give any delayed second message the chance to
        // appear before the views are counted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, snackbars.size());
        assertTrue(activity.findViewById(R.id.finish_order_options_pay).isEnabled());
        // After the refusal the client can still choose another way, and cash completes the
        // payment.
        click("Cash");
        runUntil(() -> shown().contains("Rate the trip"));
    }

    @Test
    public void aCardPaymentFailedByAWrongCodeIsTriedAgain() throws Throwable {
        // This cost makes the payment ask for the bank's code dialog, as the other card tests
        // above it.
        order.cost = 1100;
        addCard();
        openOptions();
        // The first attempt with a wrong code fails; the second payByCard below shows the same
        // card can be charged again with the right code.
        confirm(payByCard(), "0000");
        runUntil(() -> count("The payment failed") == 1);

        confirm(payByCard(), server.payments.lastCode);
        runUntil(() -> shown().contains("Rate the trip"));
        assertEquals("pay_type_defined", order.state);
    }

    @Test
    public void tappingASecondCardOnlySelectsIt() throws Throwable {
        // Two cards exist, so two card rows are offered and tapping between them can be checked.
        SignedIn.await(PaymentManager.getInstance().addCardAsync(new CardForGate("5555555555554444", "IVAN PETROV", "12/30", "123"),
                PaymentManager.getInstance().getPaymentKey()));
        addCard();
        openOptions();

        click("Card **** 4444");
        click("Card **** 4242");
        // Up to 50 steps, ending early if the state changes; tapping rows must only select, so the
        // state should still be "calc_completed" when the loop ends.
        for (int i = 0; i < 50 && order.state.equals("calc_completed"); i++) Screens.step();
        assertTrue(shown().contains("Pay"));
        assertEquals("calc_completed", order.state);
    }

    @Test
    public void payWithThePreselectedCardChargesTheTripsSum() throws Throwable {
        order.cost = 1200;
        addCard();
        // The main screen has loaded the cards and chosen the first.
        PaymentManager.getInstance().updatePaymentOptions();
        SignedIn.waitFor(() -> PaymentManager.getInstance().getPaymentOptions().useCard());
        openOptions();

        // No card row is tapped: Pay alone charges the preselected card at this cost, which opens
        // the code dialog.
        click("Pay");
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") != null);
    }

    /** Paid in cash, the trip's completion view shows. */
    private void openCompletion() throws InterruptedException {
        openOptions();
        click("Cash");
        runUntil(() -> shown().contains("Rate the trip"));
    }

    private void payTips(String way) throws InterruptedException {
        // Opens the tip panel of the completion view; the way is then chosen by its row text.
        click("Thank the driver");
        click(way);
        // The wallet is never offered as a way to pay tips.
        assertFalse(shown().contains("Google Pay"));
        ((EditText) activity.findViewById(R.id.finish_order_completion_award_amount)).setText("50");
        click("Pay the tips");
        runUntil(() -> shown().contains("The tips are paid. Thank you!"));
        // The tip amount entered on screen is what AppController keeps as the paid tips.
        assertEquals(50, AppController.getInstance().getTipsAmount(), 0);
    }

    @Test
    public void tipsTheDriverByCard() throws Throwable {
        addCard();
        openCompletion();

        payTips("Card **** 4242");
    }

    @Test
    public void tipsTheDriverFromTheCompanyAccount() throws Throwable {
        // Turning on the company account at the service and reloading the options makes "Company
        // account" one of the offered ways.
        server.clients.find("79001234567").useCashlessAccount = true;
        PaymentManager.getInstance().updatePaymentOptions();
        SignedIn.waitFor(PaymentManager.getInstance()::isCashlessAvailable);
        openCompletion();

        payTips("Company account");
    }

    @Test
    public void ratesTheTripAndSendsFeedback() throws Exception {
        openCompletion();

        ((ViewGroup) activity.findViewById(R.id.finish_order_completion_stars)).getChildAt(4).performClick();
        click("Send");

        runUntil(() -> shown().contains("Thank you for your feedback"));
        // The service stores feedback by order id, so the rating is read back for this trip.
        assertEquals(5, server.feedback.get(order.orderId).rating);
    }

    @Test
    public void opensTheOrderHistoryOfTheTripJustPaid() throws Exception {
        openCompletion();

        click("Trip details");

        started(OrdersHistoryActivity.class);
        // The history screen is opened with this trip as its selected item.
        assertEquals(order.orderId, history.OrdersHistoryProvider.getInstance().getSelectedItem().getOrderId());
    }

    @Test
    public void aTripPaidByCardIsInTheHistory() throws Throwable {
        addCard();
        openOptions();
        server.orders.held = true; // no look at the order moves it on: the card payment itself defines its payment
        click("Card **** 4242");
        click("Pay");
        runUntil(() -> shown().contains("Rate the trip"));
        click("Trip details");
        started(OrdersHistoryActivity.class);
        assertEquals(order.orderId, history.OrdersHistoryProvider.getInstance().getSelectedItem().getOrderId());
    }

    @Test
    public void aTripPaidByCardStaysOnItsScreenUntilTheServiceClosesIt() throws Throwable {
        addCard();
        openOptions();
        click("Card **** 4242");
        click("Pay");
        runUntil(() -> shown().contains("Rate the trip"));
        // One round of the app's order update runs; the paid but open trip must keep the screen
        // open.
        SignedIn.await(AppController.getInstance().getOrderStateUpdates()); // the app's own look at the paid order
        Screens.step();
        assertFalse(activity.isFinishing());
        // Once the service closes the order, the next update leads the screen to start
        // MainActivity.
        order.closed = true; // later, by the service
        SignedIn.await(AppController.getInstance().getOrderStateUpdates());
        started(MainActivity.class);
    }

    /** The screen this one started, run until the client closes it. */
    private void openAndClose(Class<? extends Activity> type) throws InterruptedException {
        // The started screen is built from the exact intent this one sent, then finished and
        // destroyed, so control returns to the completion view.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, started(type)).setup();
        opened.get().finish();
        opened.pause().stop().destroy();
    }

    @Test
    public void theTripsMediaOpenTheirViewer() throws Exception {
        openCompletion();
        click("Trip details");
        openAndClose(OrdersHistoryActivity.class);
        runUntil(() -> media.MediaProvider.getInstance().getMediaItems().isEmpty()); // the history, closed, drops its media
        // The completion view lists each media item by its address built from the server's address
        // and the order id, so it is tapped by that text.
        String photo = server.getAddress() + "/media/photo?order_id=" + order.orderId;
        click(photo);
        openAndClose(MediaViewerActivity.class);
        runUntil(() -> shown().contains(photo)); // back on the completion view, the media stay
    }

    @Test
    public void theCompletionListsNoMediaOfAnEarlierTrip() throws Exception {
        // an earlier trip's media link, tapped, left its history item open
        history.OrdersHistoryProvider.getInstance().setSelectedItem(ServerApi.GSON.fromJson(
                "{\"order_id\": 7, \"media\": [\"earlier photo\"]}", ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem.class));
        openCompletion();
        assertFalse(shown().contains("earlier photo"));
    }

    @Test
    public void closesBackToTheMainScreen() throws Throwable {
        List<Object> seen = new ArrayList<>();
        // The subscription only waits for the app's first order list; it is disposed at once, and
        // its errors are ignored.
        Disposable watch = AppController.getInstance().observeOrders().subscribe(seen::add, e -> { });
        SignedIn.waitFor(() -> !seen.isEmpty());
        watch.dispose();
        openCompletion();

        click("Close");

        started(MainActivity.class);
        assertTrue(activity.isFinishing());
        // After Close nothing is kept to restore, and the next poll of the order list no longer
        // counts this trip as active.
        assertTrue(AppController.getInstance().getRestoredOrders().isEmpty());
        SignedIn.await(AppController.getInstance().observeOrders()); // the list as the next screens poll it
        assertFalse(AppController.getInstance().hasActiveOrder()); // the paid trip is over: the main screen takes the fix
    }

    /** Pays by the added card: the bank's code dialog that the payment asks for. */
    private View payByCard() throws InterruptedException {
        click("Card **** 4242");
        click("Pay");
        // Tapping Pay does not show the code dialog at once, so the test waits for the fragment by
        // its tag.
        runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG") != null);
        // requireDialog gives the fragment's dialog, whose decor view is where the code field and
        // its button live.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG")).requireDialog().getWindow().getDecorView();
    }

    private static void confirm(View codeDialog, String code) {
        ((EditText) codeDialog.findViewById(R.id.card_auth_amount)).setText(code);
        codeDialog.findViewById(R.id.card_auth_confirm).performClick();
    }
}
