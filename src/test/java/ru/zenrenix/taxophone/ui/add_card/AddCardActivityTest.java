/*
 * Drives AddCardActivity under Robolectric for a client signed in on a local TaxiServer, and
 * checks how the card form formats typed input and what pressing Done on the CVV does. Each test
 * starts its own server, signs in, and empties the PaymentManager card cache before opening the
 * screen, so card counts and the first stored card come only from that test. The open helper
 * builds the screen from the intent that AddCardActivity.start fires from a plain host activity.
 * The fill helper clears every field before typing, so one test can call it twice.
 */
package ru.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import server.SignedIn;
import server.TaxiServer;

/** The bank-card form through AddCardActivity, for a signed-in client, against the taxi service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddCardActivityTest {

    /**
     * Phone digits used for sign-in; each test's fresh server gets a client under this number.
     */
    private static final String PHONE = "79001234567";

    private TaxiServer server;
    /**
     * Set by open; null until a test calls it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Binds a free port and writes the server's address into the app's server address setting,
        // so the screen's requests reach this server.
        server = SignedIn.startServer();
        // Runs the send-code and check-code steps through AuthProvider and stores the client and
        // token in ClientManager, so the card request goes out as this client.
        SignedIn.signIn(server, PHONE);
        // PaymentManager is a singleton that outlives each test; clearing it keeps cards from an
        // earlier test out of getCards and getCardCount.
        PaymentManager.getInstance().clearCardsCache();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void groupsATypedNumberInFours() {
        open(null);
        // Sixteen digits typed one at a time; the field inserts a dash after every fourth, giving
        // the grouped form below.
        type(R.id.card_number_edit, "4242424242424242");
        assertEquals("4242-4242-4242-4242", text(R.id.card_number_edit));
    }

    @Test
    public void showsATypedDateAsMonthSlashYear() {
        open(null);
        // The field puts a slash after the first two of the four typed digits.
        type(R.id.card_date_edit, "1230");
        assertEquals("12/30", text(R.id.card_date_edit));
    }

    @Test
    public void clearsAFieldWithItsButton() {
        open(null);
        type(R.id.card_holder_edit, "IVAN PETROV");
        activity.findViewById(R.id.card_holder_remove).performClick();
        assertEquals("", text(R.id.card_holder_edit));
    }

    @Test
    public void addsTheCardOnDoneAndClosesWithTheResult() {
        // The card id travels in the start intent; after a successful add, the stored card carries
        // it.
        open("card-7");
        fill("4242424242424242", "IVAN PETROV");

        // The add answer arrives off the main thread, so the looper is run until the activity
        // finishes itself.
        idleUntil(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The cache was emptied in setUp, so index 0 is the card this test added.
        assertEquals("card-7", ((CardForStorage) PaymentManager.getInstance().getCards().get(0)).getCardId());
    }

    @Test
    public void showsTheRefusalOfATooShortNumberOrAnEmptyHolder() {
        open(null);
        // Fifteen digits, one short of a full number, so the screen refuses and shows its message
        // in a snackbar.
        fill("424242424242424", "IVAN PETROV");
        idleUntil(() -> snackbar().equals("Bad card number"));

        // fill clears all four fields first, so the short number from the attempt above is gone
        // before the full one is typed.
        fill("4242424242424242", "");
        idleUntil(() -> snackbar().equals("No card holder"));
        // After both refusals the screen stays open, the CVV field stays enabled for another try,
        // and no card reached PaymentManager.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.card_cvv_edit).isEnabled());
        assertEquals(0, PaymentManager.getInstance().getCardCount());
    }

    /** Opens AddCardActivity as the screens do, under the request code they read. */
    private void open(String cardId) {
        // A bare host whose shadow records the startActivityForResult call instead of launching
        // anything.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AddCardActivity.start(host, cardId);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The recorded request code must be the one the result is compared against.
        assertEquals(AddCardActivity.REQUEST_ADD_CARD, started.requestCode);
        // Built from the exact intent that start produced, so its extras, the card id among them,
        // reach the screen.
        activity = Robolectric.buildActivity(AddCardActivity.class, started.intent).setup().get();
    }

    /** Types the number and holder into a cleared form, a valid date and CVV, and presses Done on the CVV. */
    private void fill(String number, String holder) {
        // Clicking each remove button empties the fields, so new text is not appended to what an
        // earlier fill left.
        for (int id : new int[]{R.id.card_number_remove, R.id.card_holder_remove, R.id.card_date_remove, R.id.card_cvv_remove}) {
            activity.findViewById(id).performClick();
        }
        type(R.id.card_number_edit, number);
        type(R.id.card_holder_edit, holder);
        // A date and a CVV the form accepts, so only the number and the holder decide the outcome.
        type(R.id.card_date_edit, "1230");
        type(R.id.card_cvv_edit, "123");
        ((EditText) activity.findViewById(R.id.card_cvv_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Types the characters one by one at the field's end. */
    private void type(int id, String characters) {
        EditText field = activity.findViewById(id);
        for (char c : characters.toCharArray()) {
            // Appending one character at a time runs the field's text handling after each
            // keystroke.
            field.getText().append(c);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String snackbar() {
        // The Material snackbar's text view exists only while a snackbar is shown, so this returns
        // an empty string otherwise.
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return message == null ? "" : message.getText().toString();
    }

}
