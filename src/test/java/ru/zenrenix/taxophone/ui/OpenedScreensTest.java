/*
 * Robolectric tests that call each screen's static start method on a bare host activity, then
 * build the recorded intent into a live activity and check what the screen shows, sends or calls
 * back. The screen loads its data from a local TaxiServer. setUp starts the server and signs in
 * one client, so every order, card and news item belongs to that client. open() keeps the last
 * screen's controller, which lets a test drive it to destroy. The helpers expect each screen to
 * use the shared ids screen_list, screen_field, screen_button, screen_text and screen_image.
 */
package ru.zenrenix.taxophone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.await;
import static server.SignedIn.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.payment.PaymentManager;
import core.AppController;
import customization.CustomizationProvider;
import history.OrdersHistoryProvider;
import news.NewsProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivityTest;
import server.OrderArea;
import server.SignedIn;
import server.TaxiServer;
import io.reactivex.disposables.Disposable;

/** The screens the three main screens open and that do work, each opened through its start method, against the taxi service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenedScreensTest {

    private TaxiServer server;
    private int clientId;
    private Activity host;
    /**
     * The controller of the screen most recently built by open(); each call replaces it, so a test
     * must destroy one screen before opening the next if it needs the first one's teardown.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = SignedIn.startServer();
        // The signed-in client's id owns the orders, cards and referral code below; clientId + 1
        // stands for some other client.
        clientId = SignedIn.signIn(server, "79001234567").getId();
        // The host's start calls only record the intent on its shadow; nothing is launched until
        // open() builds the activity from that intent.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // OrdersHistoryProvider is a singleton, so history cached by an earlier test would
        // otherwise appear in this one's list.
        OrdersHistoryProvider.getInstance().setCachedItems(null);
    }

    @After
    public void tearDown() {
        // AppController is shared across tests, and the payment test sets a current order that
        // must not leak into later tests.
        AppController.getInstance().setCurrentOrder(null);
        server.stop();
    }

    @Test
    public void currentOrdersListsTheClientsOpenOrders() throws Exception {
        // The client has one open order and one closed order, and another client has a new order;
        // the list must hold only the first, so the expected count is 1.
        OrderArea.Order open = server.orders.add(clientId, "crew_assigned");
        server.orders.add(clientId, "pay_type_defined").closed = true;
        server.orders.add(clientId + 1, "new");

        CurrentOrdersActivity.start(host, 3);
        Activity screen = open(shadowOf(host).getNextStartedActivity());

        idleUntil(() -> list(screen).getCount() == 1);
        assertEquals("Order " + open.orderId + ": crew_assigned", list(screen).getItemAtPosition(0));
        assertEquals("Current orders: 1", text(screen, R.id.screen_title));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void historyListsFinishedOrdersMarksTheOpenOneAndCallsBackOnClose() throws Throwable {
        // Two finished orders are added. Selecting index 1 of the loaded history before opening
        // the screen should leave row 1 checked.
        server.misc.addFinishedOrder(clientId, 7, 350, "Lenina 1", "Mira 2");
        server.misc.addFinishedOrder(clientId, 8, 420, "Mira 2", "Lenina 1");
        OrdersHistoryProvider history = OrdersHistoryProvider.getInstance();
        history.setSelectedItem(((List<OrdersHistoryItem>) await(history.loadHistory())).get(1));
        AtomicBoolean closed = new AtomicBoolean();

        OrdersHistoryActivity.start(host, true, () -> closed.set(true));
        Activity screen = open(shadowOf(host).getNextStartedActivity());

        idleUntil(() -> list(screen).getCount() == 2);
        assertEquals(1, list(screen).getCheckedItemPosition());
        assertFalse(closed.get());
        screen.finish();
        // The close callback is expected only when the screen is destroyed; finish() alone must
        // not have fired it, as the assertion before it checks.
        controller.pause().stop().destroy();
        assertTrue(closed.get());
    }

    @Test
    public void theSideMenusHistoryListsTheTripsPaidSinceItsLastOpening() throws Exception {
        // The side menu opens history twice: once with one paid trip and again after a second is
        // added. The second opening must show 2 rows, so the list is not reused from the first
        // opening.
        MenuActivityTest.Screen menu = Robolectric.buildActivity(MenuActivityTest.Screen.class).setup().get();
        menu.setContentLayout(R.layout.activity_plain_screen);
        server.misc.addFinishedOrder(clientId, 7, 350, "Lenina 1", "Mira 2");
        menu.findViewById(R.id.menu_orders_history).performClick();
        Activity screen = open(shadowOf(menu).getNextStartedActivity());
        idleUntil(() -> list(screen).getCount() == 1);
        screen.finish();
        // The first history screen is torn down before the menu starts the next one.
        controller.pause().stop().destroy();
        server.misc.addFinishedOrder(clientId, 8, 420, "Mira 2", "Lenina 1");

        menu.findViewById(R.id.menu_orders_history).performClick();
        Activity again = open(shadowOf(menu).getNextStartedActivity());

        idleUntil(() -> list(again).getCount() == 2);
    }

    @Test
    public void topUpMakesTheInvoiceForTheSumWithACommaAndCallsBack() throws Exception {
        AtomicBoolean filled = new AtomicBoolean();

        FundsFillingActivity.start(host, () -> filled.set(true));
        Activity screen = open(shadowOf(host).getNextStartedActivity());
        // The sum is typed with a decimal comma; "750,50" must reach the server as 750.5.
        submit(screen, "750,50");

        idleUntil(screen::isFinishing);
        assertTrue(filled.get());
        // The trailing space makes the match stop at 750.5, so a sum such as 750.55 would not
        // pass.
        assertTrue(server.payments.lastInvoice.contains("invoice for 750.5 "));
    }

    @Test
    public void paymentConfirmationSendsTheBanksCodeAndReturnsUnder525() throws Throwable {
        PaymentManager payments = PaymentManager.getInstance();
        CardForStorage card = (CardForStorage) await(payments.addCardAsync(
                new CardForGate("4242424242424242", "IVAN PETROV", "12/30", "123"), payments.getPaymentKey()));
        // A CreatedOrder with order_id 11 for this client, parsed from JSON, becomes the current
        // order the payment belongs to.
        CreatedOrder order = ServerApi.GSON.fromJson("{\"order_id\": 11, \"client_id\": " + clientId + "}", CreatedOrder.class);
        AppController.getInstance().setCurrentOrder(order);
        // The order's payment, as the finish screen's polling makes and keeps it.
        BlockingQueue<Object> polled = new LinkedBlockingQueue<>();
        // Both the item and any error go into the queue, so poll returns within 10 seconds either
        // way; an error is not a CardPayment and fails the check.
        Disposable polling = payments.pollPaymentForOrder(order, false).subscribe(polled::add, polled::add);
        assertTrue(polled.poll(10, TimeUnit.SECONDS) instanceof CardPayment);
        polling.dispose();
        // A 1500 charge on the stored card, left waiting for the bank's confirmation; the
        // confirmation path set next is what the screen shows.
        CardPayment waiting = (CardPayment) await(payments.chargeCardAsync(card.getCardId(), 1500));
        payments.setConfirmationPath("https://bank.example/3ds");

        PaymentAuthActivity.start(host);
        // The screen must be started for a result under REQUEST_PAYMENT, so the caller can read
        // RESULT_OK when it finishes.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PaymentAuthActivity.REQUEST_PAYMENT, started.requestCode);
        Activity screen = open(started.intent);
        assertTrue(text(screen, R.id.screen_text).contains("https://bank.example/3ds"));
        // The code the server issued for the charge is typed as the client would type it.
        submit(screen, server.payments.lastCode);

        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(CardPaymentManager.getPayment(waiting.getPaymentId()).isSuccessful());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void newsListsTheUnreadNewsAndMarksThemRead() throws Throwable {
        long id = server.misc.addNews("Night rates", "From midnight");
        await(NewsProvider.getInstance().markRead(1));

        NewsActivity.start(host, true, (int) id, -1, false);
        Activity screen = open(shadowOf(host).getNextStartedActivity());

        idleUntil(() -> list(screen).getCount() == 1);
        // Each row reads the title, a newline, then the body. Row 0 is checked because its id was
        // passed to start.
        assertEquals("Night rates\nFrom midnight", list(screen).getItemAtPosition(0));
        assertEquals(0, list(screen).getCheckedItemPosition());
        // The news read state is polled through loadNews until every item is read. await throws
        // Throwable, which the lambda cannot pass on, so it is wrapped in an AssertionError.
        SignedIn.waitFor(() -> {
            try {
                return ((List<NewsProvider.News>) await(NewsProvider.getInstance().loadNews())).stream().allMatch(news -> news.read);
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void familyTicksTheCardsTheFamilyMayUseAndSwitchesThem() throws Throwable {
        PaymentManager payments = PaymentManager.getInstance();
        // One stored card; the family list shows it unticked until the client switches it on.
        await(payments.addCardAsync(new CardForGate("4242424242424242", "IVAN PETROV", "12/30", "123"), payments.getPaymentKey()));

        FamilyActivity.start(host, null);
        Activity screen = open(shadowOf(host).getNextStartedActivity());
        idleUntil(() -> list(screen).getCount() == 1);
        assertFalse(list(screen).isItemChecked(0));

        // The old adapter is kept so the wait below only passes on a newly set adapter. A tick on
        // the old list from the click alone would not count.
        Object shown = list(screen).getAdapter();
        list(screen).performItemClick(null, 0, 0);
        idleUntil(() -> list(screen).getAdapter() != shown && list(screen).isItemChecked(0)); // as the service lists it again
    }

    @Test
    public void agreementShowsTheAgreementJustLoaded() throws Exception {
        // A 40 by 60 bitmap; assertSame checks that the screen shows this very object.
        Bitmap loaded = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);

        AgreementActivity.start(host, loaded);
        Activity screen = open(shadowOf(host).getNextStartedActivity());

        assertSame(loaded, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.screen_image)).getDrawable()).getBitmap());
    }

    @Test
    public void mediaViewerShowsTheTripsPhotoFromTheService() throws Exception {
        MediaViewerActivity.start(host, null, server.getAddress() + "/media/photo?order_id=7");
        Activity screen = open(shadowOf(host).getNextStartedActivity());

        ImageView photo = screen.findViewById(R.id.screen_image);
        // A drawable with a positive intrinsic width means the photo was fetched from the server's
        // /media/photo path and decoded.
        idleUntil(() -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void sharingHandsTheTextWithTheClientsReferralCodeToTheShareSheet() throws Exception {
        SharingActivity.start(host, SharingActivity.Source.ORDER_FINISH, null);
        Activity screen = open(shadowOf(host).getNextStartedActivity());
        // The button starts a chooser; the send intent inside its EXTRA_INTENT carries the text,
        // which ends with the code REF followed by the client's id.
        screen.findViewById(R.id.screen_button).performClick();

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tell your friends about your trip.\nMy code for a discount on the first trip: REF" + clientId,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void guidesListTheGuidesOfTheServicesSettings() throws Throwable {
        // The guides go into the server's settings, and the customization load is awaited so the
        // app holds them before the screen opens. The list is read with no wait, so the screen
        // must fill it during setup.
        server.misc.settings.put("guides", List.of("Order in two taps", "Pay by card"));
        await(CustomizationProvider.getInstance().observeCustomization());

        GuidesActivity.start(host, false);
        Activity screen = open(shadowOf(host).getNextStartedActivity());

        assertEquals(2, list(screen).getCount());
        assertEquals("Pay by card", list(screen).getItemAtPosition(1));
    }

    /** Builds the activity the intent names, as the system would on the host's start call. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws ClassNotFoundException {
        // The class named by the intent's component is built with that intent; setup() takes it
        // through create, start and resume, as a real launch would.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        return controller.get();
    }

    /**
     * Types the value into the shared field, then presses the shared button; screens using this
     * must have both ids.
     */
    private static void submit(Activity screen, String value) {
        ((EditText) screen.findViewById(R.id.screen_field)).append(value); // through the field's input filter, as typed
        screen.findViewById(R.id.screen_button).performClick();
    }

    /**
     * The screen's list under the shared id; findViewById's generic return type makes the cast
     * implicit.
     */
    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.screen_list);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

}
