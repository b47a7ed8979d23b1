/*
 * Tests that each finish-screen view or dialog reports the user's actions to its listener and, for
 * feedback, reaches the TaxiServer. setUp signs in, resets PaymentManager's options and card
 * cache, adds one card with addCardAsync, then waits until the refreshed options allow and select
 * card payment before creating the host activity. The showOptions, showCompletion and showCardAuth
 * helpers attach the shared Recorder and idle the looper, and the tests compare the Recorder's
 * call log with expected sequences. tearDown clears the current order and stops the server.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import alerts.DialogBuilder;
import app.payment.PaymentManager;
import core.AppController;
import dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.utils.animation_utils.DragController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.ProgressOverlay;
import server.FeedbackArea;
import server.SignedIn;
import server.TaxiServer;

/**
 * The finish screen's views and dialogs as FinishOrderActivity drives them, in a plain host activity, for a client
 * signed in to the taxi service stand-in with one card; a recording listener stands where the screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderScreenViewsTest {

    private TaxiServer server;
    private PaymentManager pm;
    private CardForStorage card;
    private AppCompatActivity host;
    /**
     * One Recorder serves every view and dialog in a test; its log grows across them unless a
     * helper clears it.
     */
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = SignedIn.startServer();
        SignedIn.signIn(server, "79001234567");
        pm = PaymentManager.getInstance();
        // getInstance hands back the same manager in every test, so its options and cached cards
        // are reset before the card is added.
        pm.resetOptions();
        pm.clearCardsCache();
        // Both the added card and an error land in this queue, so the poll below returns whichever
        // comes first.
        BlockingQueue<Object> added = new LinkedBlockingQueue<>();
        pm.addCardAsync(new CardForGate("4242 4242 4242 4242", "IVAN PETROV", "12/30", "123"), pm.getPaymentKey())
                .subscribe(added::add, added::add);
        // poll waits up to 20 s; if an error arrived, the cast throws ClassCastException, and on a
        // timeout card is null.
        card = (CardForStorage) added.poll(20, TimeUnit.SECONDS);
        pm.updatePaymentOptions();
        // Waits until exactly one card is loaded and card payment is both allowed and chosen, so
        // the options view starts with the card row checked.
        idleUntil(() -> pm.getCardCount() == 1 && pm.isCardPaymentAllowed() && pm.getPaymentOptions().useCard());
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppController.getInstance().setCurrentOrder(null);
        server.stop();
    }

    @Test
    public void optionsListOnlyTheWaysToPayThatAreAllowedAndReportTheChoiceAndPay() {
        FinishOrderPaymentOptionsView view = showOptions();
        PaymentOptionsListView list = view.findViewById(R.id.finish_order_options_list);

        // cash and cards are allowed; this client has no cashless account, and QR and Google Pay aren't chosen
        assertEquals(List.of("Cash", "Card " + card.getMask()), labels(list));
        // The card row, second in the list, is checked because the options use the card.
        assertTrue(((RadioButton) list.getChildAt(1)).isChecked());
        list.getChildAt(0).performClick();
        view.findViewById(R.id.finish_order_options_pay).performClick();
        assertTrue(pm.getPaymentOptions().useCash());
        // The choice is reported before the pay click, in the order of the user's taps.
        assertEquals(List.of("onPaymentTypeSelected CASH", "onPayClick"), listener.calls);

        JsonObject settings = new JsonObject();
        settings.addProperty("cash_allowed", false);
        settings.addProperty("cashless_available", true);
        // These saved settings turn off cash and turn on cashless, so after refresh the company
        // account takes the first row.
        storage.PaymentPrefs.save(settings);
        view.refresh();
        assertEquals(List.of("Company account", "Card " + card.getMask()), labels(list));
        list.getChildAt(0).performClick();
        assertTrue(pm.getPaymentOptions().useCashless());
    }

    @Test
    public void bonusUpToTheLimitSplitsTheBillAndMoreIsRefused() {
        pm.applyEditState(new PaymentOptionsForEdit("cash", null, false, 0, 500));
        pm.getPaymentOptions().setCorrectedBonusSum(100);
        FinishOrderPaymentOptionsView view = showOptions();
        TextView offer = view.findViewById(R.id.finish_order_options_bonus_offer);
        EditText input = view.findViewById(R.id.finish_order_options_bonus_input);
        assertTrue(offer.isShown());

        // Opening the bonus view switches to pan input mode; closing it switches back to resize
        // mode.
        offer.performClick();
        input.setText("150");
        view.findViewById(R.id.finish_order_options_bonus_apply).performClick();
        assertTrue(view.isBonusViewShown());
        input.setText("100");
        view.findViewById(R.id.finish_order_options_bonus_apply).performClick();

        assertFalse(view.isBonusViewShown());
        // 150 exceeds the 100 set by setCorrectedBonusSum, so showError fires and the view stays
        // open; 100 is accepted, and the split of 400 cash and 100 bonus adds up to the 500 given
        // to applyEditState.
        assertEquals(List.of("onBonusViewOpened", "usePanInputMode", "showError " + R.string.finish_order_bonus_error,
                "useResizeInputMode", "onBonusViewClosed", "onPaymentDistributed 400.0 0.0 0.0 100.0"), listener.calls);
    }

    @Test
    public void completionReportsTheTipsWithTheCardPickedAndCancelGoesBack() {
        FinishOrderCompletionView view = showCompletion();

        view.findViewById(R.id.finish_order_completion_award_link).performClick();
        assertTrue(view.isAwardViewShown());
        ((EditText) view.findViewById(R.id.finish_order_completion_award_amount)).setText("150");
        view.findViewById(R.id.finish_order_completion_award_pay).performClick();
        // The tips are reported with the amount and the id of the client's only card.
        assertEquals(List.of("onTipsPaymentConfirmed 150.0 " + card.getCardId()), listener.calls);

        view.findViewById(R.id.finish_order_completion_award_cancel).performClick();
        assertFalse(view.isAwardViewShown());
        // Cancel closes the tips view and resets the amount to 0.
        assertEquals(0.0, view.getAwardAmount(), 0);
    }

    @Test
    public void aLowRatingAsksForACommentAndTheFeedbackReachesTheService() {
        // With order id 77, the feedback is filed on the server under 77.
        AppController.getInstance().setCurrentOrder(ServerApi.GSON.fromJson("{\"order_id\": 77}", CreatedOrder.class));
        FinishOrderCompletionView view = showCompletion();
        ViewGroup stars = view.findViewById(R.id.finish_order_completion_stars);

        // The fifth star (index 4) raises no dialog; the second star (index 1) asks for a comment
        // and gives rating 2.
        stars.getChildAt(4).performClick();
        assertTrue(listener.calls.isEmpty());
        stars.getChildAt(1).performClick();
        assertEquals(List.of("showNegativeFeedbackDialog"), listener.calls);
        // Running the stored callback stands for the user agreeing in the dialog, which reveals
        // the comment field.
        listener.feedbackCallback.call();
        EditText comment = view.findViewById(R.id.finish_order_completion_comment);
        assertTrue(comment.isShown());
        comment.setText("Late");
        view.findViewById(R.id.finish_order_completion_send_feedback).performClick();

        // Waits both for the server to store the feedback and for the status text to appear.
        idleUntil(() -> server.feedback.get(77) != null && view.findViewById(R.id.finish_order_completion_feedback_status).isShown());
        FeedbackArea.Feedback feedback = server.feedback.get(77);
        assertEquals(2, feedback.rating);
        assertEquals("Late", feedback.comment);
        assertEquals("Thank you for your feedback",
                ((TextView) view.findViewById(R.id.finish_order_completion_feedback_status)).getText().toString());
    }

    @Test
    public void cardAuthDialogRefusesAnEmptyCodeAndReportsTheAnswerOnce() {
        CardAuthDialog dialog = showCardAuth();
        EditText amount = dialog.getView().findViewById(R.id.card_auth_amount);
        dialog.getView().findViewById(R.id.card_auth_confirm).performClick();
        assertNotNull(amount.getError());
        assertTrue(listener.calls.isEmpty());
        // The padded code is trimmed and reported as 1234.
        amount.setText(" 1234 ");
        dialog.getView().findViewById(R.id.card_auth_confirm).performClick();
        shadowOf(getMainLooper()).idle();
        // A confirmed code dismisses the dialog, so getDialog is null.
        assertNull(dialog.getDialog());

        // Each showCardAuth makes a new dialog: cancel reports onCardAuthCancelled, and dismiss
        // reports onPaymentDialogClosed.
        showCardAuth().getView().findViewById(R.id.card_auth_cancel).performClick();
        showCardAuth().dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("onCardAuthAmountEntered 1234", "onCardAuthCancelled", "onPaymentDialogClosed"), listener.calls);
    }

    @Test
    public void dialogBuilderButtonsRunTheirActions() {
        List<String> ran = new ArrayList<>();
        new DialogBuilder.Builder(host).setTitle(R.string.dialog_alert_title).setMessage("The order is cancelled")
                .setNeutralButton(R.string.app_ok, () -> ran.add("ok")).setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(false).show(DialogBuilder.Builder.defaultStyle());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("ok"), ran);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void billSheetShowsTheBillAndFollowsTheDrag() {
        // With a cash sum of 300, the overlay lists a trip cost of 400, cash 300 and bonuses 100.
        pm.applyEditState(new PaymentOptionsForEdit("cash", null, true, 100, 400));
        pm.getPaymentOptions().setCashSum(300);
        FrameLayout root = new FrameLayout(host);
        View background = new View(host);
        InterceptableFrameLayout container = new InterceptableFrameLayout(host);
        FrameLayout dragBase = new FrameLayout(host);
        ProgressOverlay overlay = new ProgressOverlay(host);
        overlay.setDisplayMode(ProgressOverlay.DisplayMode.PAYMENT_SCREEN);
        root.addView(background);
        root.addView(dragBase);
        root.addView(container);
        host.setContentView(root);
        // The overlay is added after the root is attached, and the idle below lets it lay out its
        // bill rows.
        container.addView(overlay);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("Trip cost: 400 \u20bd", "Cash: 300 \u20bd", "Bonuses: 100 \u20bd"), labels(overlay));

        DragController drag = new DragController();
        List<String> ends = new ArrayList<>();
        // show brings the container's translationY to 100 within 500 ms and runs the end callback
        // once.
        drag.show(new DragController.Params(background, container, overlay, dragBase, 2000, 100, null, () -> ends.add("shown")));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(100f, container.getTranslationY(), 0);
        assertEquals(List.of("shown"), ends);

        // the open sheet (at 100), dragged towards 2000: a short drag puts it back, a long one hides it, a tap closes
        // it, and a release without a touch-down here (a tap on the content) is left alone
        BiConsumer<Integer, Float> touch = (action, y) -> drag.handleTouch(new DragController.Params(background, container,
                overlay, dragBase, 100, 2000, MotionEvent.obtain(0, 0, action, 10, y, 0), null), listener);
        touch.accept(MotionEvent.ACTION_DOWN, 500f);
        touch.accept(MotionEvent.ACTION_MOVE, 700f);
        // A 200 px move from 500 to 700 shifts the sheet from 100 to 300.
        assertEquals(300f, container.getTranslationY(), 0);
        // The short drag is released, so the sheet returns to 100 and a show is requested.
        touch.accept(MotionEvent.ACTION_UP, 700f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(100f, container.getTranslationY(), 0);
        touch.accept(MotionEvent.ACTION_DOWN, 500f);
        touch.accept(MotionEvent.ACTION_MOVE, 1300f);
        // An 800 px drag is long enough to request a hide.
        touch.accept(MotionEvent.ACTION_UP, 1300f);
        touch.accept(MotionEvent.ACTION_DOWN, 500f);
        touch.accept(MotionEvent.ACTION_UP, 500f);
        // This second up has no down before it, so it is ignored and adds no call.
        touch.accept(MotionEvent.ACTION_UP, 500f);
        assertEquals(List.of("onInvoiceShowRequested", "onInvoiceHideRequested", "onInvoiceCloseRequested"), listener.calls);
    }

    private FinishOrderPaymentOptionsView showOptions() {
        FinishOrderPaymentOptionsView view = new FinishOrderPaymentOptionsView(host);
        view.setListener(listener);
        host.setContentView(view);
        shadowOf(getMainLooper()).idle();
        // Clears whatever the view reported while setting itself up, so a test sees only its own
        // calls.
        listener.calls.clear();
        return view;
    }

    private FinishOrderCompletionView showCompletion() {
        FinishOrderCompletionView view = new FinishOrderCompletionView(host);
        // Passing null before setListener and setupViews starts the completion view without loaded
        // payment options.
        view.setLastLoadedPaymentOptions(null);
        view.setListener(listener);
        view.setupViews();
        host.setContentView(view);
        shadowOf(getMainLooper()).idle();
        return view;
    }

    private CardAuthDialog showCardAuth() {
        CardAuthDialog dialog = new CardAuthDialog();
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(host.getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    /**
     * Every child must be a TextView, or the cast throws ClassCastException.
     */
    private static List<String> labels(ViewGroup group) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return labels;
    }


    /** Stands where FinishOrderActivity does: records each call it gets, in order. */
    private static class Recorder implements FinishOrderPaymentOptionsView.Listener, FinishOrderCompletionView.Listener,
            CardAuthDialog.Listener, DragController.Listener {
        final List<String> calls = new ArrayList<>();
        /**
         * Null until showNegativeFeedbackDialog stores the dialog's callback.
         */
        BaseActivity.Callback feedbackCallback;

        public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
            calls.add("onPaymentTypeSelected " + paymentType);
        }

        public void onPayClick() {
            calls.add("onPayClick");
        }

        public void onPaymentDistributed(double cashSum, double cashlessSum, double cardSum, double bonusSum) {
            calls.add("onPaymentDistributed " + cashSum + " " + cashlessSum + " " + cardSum + " " + bonusSum);
        }

        public void onBonusViewOpened() {
            calls.add("onBonusViewOpened");
        }

        public void onBonusViewClosed() {
            calls.add("onBonusViewClosed");
        }

        public void onAddCardClick(String cardId) {
            calls.add("onAddCardClick " + cardId);
        }

        public void onFundsFillingClick() {
            calls.add("onFundsFillingClick");
        }

        public void onInvoiceOpen() {
            calls.add("onInvoiceOpen");
        }

        /**
         * The only listener method here that records nothing, so content resets never appear in
         * the expected lists.
         */
        public void onInvoiceContentReset() {
        }

        public void showError(int errorId) {
            calls.add("showError " + errorId);
        }

        public void usePanInputMode() {
            calls.add("usePanInputMode");
        }

        public void useResizeInputMode() {
            calls.add("useResizeInputMode");
        }

        public void closeOrder() {
            calls.add("closeOrder");
        }

        public void onTipsPaymentConfirmed(double amount, String cardId) {
            calls.add("onTipsPaymentConfirmed " + amount + " " + cardId);
        }

        public void onCashlessTipsConfirmed(double amount, String cardDetails) {
            calls.add("onCashlessTipsConfirmed " + amount + " " + cardDetails);
        }

        public void onGooglePayTipsClick() {
            calls.add("onGooglePayTipsClick");
        }

        public void onOrderHistoryClick() {
            calls.add("onOrderHistoryClick");
        }

        public void onMediaClick(String url, boolean history) {
            calls.add("onMediaClick " + url + " " + history);
        }

        public void showNegativeFeedbackDialog(BaseActivity.Callback callback) {
            calls.add("showNegativeFeedbackDialog");
            // The callback is kept so the test can run it as the dialog's positive answer.
            feedbackCallback = callback;
        }

        public void onCardAuthAmountEntered(String code) {
            calls.add("onCardAuthAmountEntered " + code);
        }

        public void onCardAuthCancelled() {
            calls.add("onCardAuthCancelled");
        }

        public void onPaymentDialogClosed() {
            calls.add("onPaymentDialogClosed");
        }

        public void onInvoiceShowRequested() {
            calls.add("onInvoiceShowRequested");
        }

        public void onInvoiceHideRequested() {
            calls.add("onInvoiceHideRequested");
        }

        public void onInvoiceCloseRequested() {
            calls.add("onInvoiceCloseRequested");
        }
    }
}
