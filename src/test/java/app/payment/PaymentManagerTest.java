/*
 * Drives PaymentManager's card, order payment, tips, invoice, bill split and Google Pay calls
 * against a local TaxiServer, with the client signed in by phone. Each call's asynchronous result
 * is taken with await, and waitFor polls for state that settles later. Because PaymentManager is a
 * singleton, setUp clears its cached options, cards and retry state, and tearDown clears the
 * current order. Without that, one test's cards or order would leak into the next.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static server.SignedIn.waitFor;
import static server.SignedIn.await;


import com.google.android.gms.wallet.PaymentDataRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import client.ClientManager;
import core.AppController;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import server.SignedIn;
import server.TaxiServer;

/** The payment jobs through PaymentManager, against the taxi service stand-in, for a client signed in with a code. */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    /**
     * The phone number every test signs in with.
     */
    private static final String PHONE = "79001234567";

    private TaxiServer server;
    private PaymentManager pm;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server with a fresh signed-in client.
        server = SignedIn.startServer();
        SignedIn.signIn(server, PHONE);
        pm = PaymentManager.getInstance();
        pm.resetOptions();
        pm.clearCardsCache();
        pm.resetPaymentRetry();
    }

    @After
    public void tearDown() {
        AppController.getInstance().setCurrentOrder(null);
        server.stop();
    }

    private CardForStorage addCard(String number) throws Throwable {
        // Adds a card with fixed expiry and CVC, using the manager's payment key. await returns
        // Object, hence the cast.
        return (CardForStorage) await(pm.addCardAsync(new CardForGate(number, "IVAN PETROV", "12/30", "123"), pm.getPaymentKey()));
    }

    private CreatedOrder finishOrder(long orderId) {
        // Builds a finished order owned by the signed-in client from JSON and makes it the current
        // order, so the payment calls that follow run against it.
        CreatedOrder order = ServerApi.GSON.fromJson("{\"order_id\": " + orderId + ", \"client_id\": "
                + ClientManager.getInstance().getCurrentClientId() + ", \"state\": \"finished\"}", CreatedOrder.class);
        AppController.getInstance().setCurrentOrder(order);
        return order;
    }

    @Test
    public void loadsTheSignedInClientsPaymentSettingsAndCards() throws Throwable {
        CardForStorage card = addCard("4242 4242 4242 4242");
        // Empties the cache, so the single card counted below must come from updatePaymentOptions
        // loading it from the service.
        pm.clearCardsCache();

        pm.updatePaymentOptions();

        waitFor(() -> pm.getCardCount() == 1);
        assertTrue(pm.isCardPaymentAllowed());
        assertTrue(pm.isSettingsChanged());
        assertEquals(card.getCardId(), ((CardForStorage) pm.getCards().get(0)).getCardId());
        // With one card present, the options end up using it, and it becomes the selected card.
        waitFor(() -> pm.getPaymentOptions().useCard());
        assertEquals(card.getCardId(), pm.getPaymentOptions().getSelectedCardId());
    }

    @Test
    public void addsACardThatIsListedAndRefusesABadNumber() throws Throwable {
        CardForStorage card = addCard("5555-5555-5555-4444");

        assertEquals(card.getCardId(), ((CardForStorage) pm.getCards().get(0)).getCardId());
        try {
            addCard("4242 4242 4242 4241");
            throw new AssertionError("a number that fails the check was added");
        } catch (ServerApi.ApiException refused) {
            assertEquals(1, pm.getCardCount());
        }
    }

    @Test
    public void deletesACard() throws Throwable {
        CardForStorage kept = addCard("4242424242424242");
        CardForStorage deleted = addCard("5555555555554444");

        pm.deleteCard(deleted);

        // deleteCard works asynchronously, so the test waits for both the deleting flag to clear
        // and the count to drop to 1.
        waitFor(() -> !pm.isCardDeleting() && pm.getCardCount() == 1);
        assertEquals(kept.getCardId(), ((CardForStorage) pm.getCards().get(0)).getCardId());
        // The family card list loaded again also holds a single card.
        assertEquals(1, ((List<?>) await(pm.loadSimpleFamilyCards(false))).size());
    }

    @Test
    public void paysAnOrderByCardAndFollowsItToPaid() throws Throwable {
        CardForStorage card = addCard("4242424242424242");
        CreatedOrder order = finishOrder(7);

        CardPayment payment = (CardPayment) await(pm.createPaymentForOrder(order, false));
        assertTrue(payment.canInitiateTransaction());
        await(pm.chargeCardAsync(card.getCardId(), 450));
        BlockingQueue<CardPayment> polled = new LinkedBlockingQueue<>();
        // Each polled payment is queued, and errors are ignored. The loop below reads values until
        // one is successful or 10 seconds pass with nothing new.
        pm.pollPaymentForOrder(order, true).subscribe(p -> polled.add(p), e -> { });

        CardPayment seen = polled.poll(10, TimeUnit.SECONDS);
        while (seen != null && !seen.isSuccessful()) seen = polled.poll(10, TimeUnit.SECONDS);
        assertTrue(seen != null && seen.isSuccessful());
        // The payment created before the charge is remembered as pending for order 7.
        assertEquals(payment.getPaymentId(), pm.getPendingPaymentId(7));
    }

    @Test
    public void aLargeChargeWaitsForTheBanksCode() throws Throwable {
        CardForStorage card = addCard("4242424242424242");
        finishOrder(8);

        // A 1500 charge stops at waiting for the bank's confirmation, while the 450 charge in the
        // order-payment test did not.
        CardPayment waiting = (CardPayment) await(pm.chargeCardAsync(card.getCardId(), 1500));
        assertTrue(waiting.isWaitingConfirmation());
        // Confirming with a wrong code turns the payment to failed.
        assertTrue(((CardPayment) await(pm.confirmCardPayment(waiting.getPaymentId(), "no code"))).isFailed());
    }

    @Test
    public void tipsTheDriverByCard() throws Throwable {
        CardForStorage card = addCard("4242424242424242");
        finishOrder(9);

        TipsTransaction tips = (TipsTransaction) await(pm.createTipsTransactionAsync(card.getCardId(), 100));
        assertEquals(BaseTransaction.Status.IN_PROGRESS, tips.getStatus());
        BlockingQueue<TipsTransaction> polled = new LinkedBlockingQueue<>();
        pm.pollTipsTransaction(tips.getPaymentId()).subscribe(t -> polled.add(t), e -> { });
        TipsTransaction seen = polled.poll(10, TimeUnit.SECONDS);
        while (seen != null && seen.getStatus() != BaseTransaction.Status.SUCCESS) seen = polled.poll(10, TimeUnit.SECONDS);
        // The loop ends only on SUCCESS or on a 10-second gap, so a non-null value means the tips
        // were paid.
        assertTrue(seen != null);
    }

    @Test
    public void createsATopUpInvoice() throws Throwable {
        int clientId = ClientManager.getInstance().getCurrentClientId();

        assertEquals(true, await(pm.createInvoiceAsync(new CreateInvoiceParam(clientId, 500))));
        // The server records the last invoice, and it must contain the 500 amount.
        assertTrue(server.payments.lastInvoice.contains("500"));
    }

    @Test
    public void splitsTheBillWithBonusesUpToTheBalance() throws Throwable {
        finishOrder(10);

        // The results show the first, second and fourth arguments land in the bonus, cash and card
        // sums: 100, 200 and 150.
        await(pm.calcPayment(100, 200, 0, 150, false));
        PaymentOptions options = pm.getPaymentOptions();
        assertEquals(100, options.getBonusSum(), 0);
        assertEquals(200, options.getCashSum(), 0);
        assertEquals(150, options.getCardSum(), 0);
        assertTrue(pm.isPaymentDistributed());

        try {
            await(pm.calcPayment(1000, 0, 0, 0, false));
            throw new AssertionError("more bonus than the balance was accepted");
        } catch (ServerApi.ApiException refused) {
            // A refused split leaves the earlier bonus sum of 100 in place.
            assertEquals(100, options.getBonusSum(), 0);
        }
    }

    @Test
    public void anUnavailableGooglePayPaysNothing() throws Throwable {
        // Under the test runner, loading payment data for a 100 tips request does not succeed.
        assertFalse(pm.getPaymentsClient().loadPaymentData(PaymentDataRequest.fromJson(
                pm.getGooglePayRequestBuilder().createTipsRequest(100).toString())).isSuccessful());
        finishOrder(11);
        try {
            await(pm.loadGpayTransaction());
            throw new AssertionError("a Google Pay transaction was opened");
        } catch (ServerApi.ApiException refused) {
            // The service's refusal carries the reason "wallet_unavailable" as its message.
            assertEquals("wallet_unavailable", refused.getMessage());
        }
    }
}
