/*
 * Drives AuthActivity under Robolectric through sign-in by phone and code, profile editing, mail
 * confirmation and resetting the city. Each test runs against a TaxiServer on a free port. The
 * server's code-resend countdown is cut to one second, and its address is written to the app's
 * server setting before any screen opens. Tests open the screen the way a caller does through
 * AuthActivity.start and reach the AuthView that holds its DisplayState. They then wait with
 * idleUntil for a state and the views it shows. Profile tests sign in directly through
 * AuthProvider and skip the code screen; codes are read back from the server's clients.lastCode.
 */
package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import city.CityManager;
import client.ClientManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider;
import ru.zenrenix.taxophone.provider.auth_provider.models.AuthResult;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import server.ClientArea;
import server.TaxiServer;

/** Sign-in and profile through AuthActivity, against the taxi service stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    /**
     * Full phone digits; the phone field is given them without the leading 7, and the server files
     * the client under all eleven.
     */
    private static final String PHONE_DIGITS = "79121234567";
    /**
     * Keypad buttons ordered by digit, so KEYS[d] is the button for digit d.
     */
    private static final int[] KEYS = {R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2,
            R.id.auth_view_button_3, R.id.auth_view_button_4, R.id.auth_view_button_5, R.id.auth_view_button_6,
            R.id.auth_view_button_7, R.id.auth_view_button_8, R.id.auth_view_button_9};

    private TaxiServer server;
    private Activity activity;
    /**
     * Holds the screen's DisplayState; open finds it as the parent of the view with id root.
     */
    private AuthView view;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; getAddress then gives the address the app
        // must use.
        server = new TaxiServer(0);
        // A one-second resend countdown keeps the wait short in the wrong-code test before the
        // new-code button enables.
        server.clients.codeResendSeconds = 1;
        server.start();
        // commit writes synchronously, so the address is in place before the activity sends its
        // first request.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ServerApi.SERVER_ADDRESS_SETTING, server.getAddress()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void requestCode() {
        open(true);
        enterInfo("Anna", true);
        // The ten digits typed without the country code come back formatted with it.
        assertEquals("+7 (912) 123-45-67", text(R.id.auth_view_phone_value));
        assertTrue(find(R.id.auth_view_start_auth).isEnabled());

        find(R.id.auth_view_start_auth).performClick();
        // The code request is answered asynchronously; the wait ends once the view is in
        // CHECK_CODE and its keypad is shown.
        idleUntil(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_CODE && find(R.id.auth_view_button_0).isShown());
        // The server keeps the four-digit code it generated, which is how tests type the right
        // one.
        assertTrue(server.clients.lastCode.matches("\\d{4}"));
        assertTrue(text(R.id.auth_view_code_input_header).contains("+7 (912) 123-45-67"));
    }

    @Test
    public void emptyNameOrUnacceptedPolicyKeepsStartOff() {
        open(true);
        enterInfo("", true);
        // Start needs both a name and an accepted policy; an empty name keeps it off even with the
        // box checked.
        assertFalse(find(R.id.auth_view_start_auth).isEnabled());

        ((TextView) find(R.id.auth_view_name_value)).setText("Anna");
        assertTrue(find(R.id.auth_view_start_auth).isEnabled());
        // enterInfo had checked the box, so this click unchecks it and Start turns off again.
        find(R.id.auth_view_privacy_accept).performClick();
        assertFalse(find(R.id.auth_view_start_auth).isEnabled());
    }

    @Test
    public void rightCodeSignsIn() {
        requestCodeAs("Anna");
        typeCode(server.clients.lastCode);

        // A right code moves the view to PROFILE and stores the client in ClientManager under the
        // name given at sign-in.
        idleUntil(() -> view.getDisplayState() == AuthView.DisplayState.PROFILE && find(R.id.auth_view_user_icon).isShown());
        assertTrue(ClientManager.getInstance().isAuthorized());
        assertEquals("Anna", ClientManager.getInstance().getClientInfo().getName());
        assertEquals("Anna", text(R.id.auth_view_user_name_info_value));
        assertEquals("+7 (912) 123-45-67", text(R.id.auth_view_user_phone_info_value));
        // The code digit boxes are hidden once the profile shows.
        assertFalse(find(R.id.auth_view_digit_3).isShown());
    }

    @Test
    public void wrongCodeShowsErrorAndANewCodeCanBeAskedForAfterTheCountdown() {
        requestCodeAs("Anna");
        String code = server.clients.lastCode;
        // frames follow the looper's clock, else the whole blink runs inside one idle and is never seen between
        ShadowChoreographer.setPaused(true);
        // Adds one and wraps within four digits, so the typed code always differs from the right
        // one: 4821 becomes 4822, and 9999 becomes 0000 after %04d pads it.
        typeCode(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));

        // the error text blinks, and the button for a new code shows, enabled once the countdown ends
        idleUntil(() -> find(R.id.auth_view_code_input_error).isShown() && find(R.id.auth_view_code_input_error).getAlpha() > 0.5f);
        // The new-code button becomes visible first and stays disabled while the one-second
        // countdown runs.
        idleUntil(() -> find(R.id.auth_view_end_auth).getVisibility() == View.VISIBLE);
        assertFalse(ClientManager.getInstance().isAuthorized());
        // The wrong digits are wiped from the code boxes.
        assertEquals("", text(R.id.auth_view_digit_0));
        idleUntil(() -> find(R.id.auth_view_end_auth).isEnabled());

        // Asking again has the server send a fresh code into lastCode; once the button hides, that
        // code signs the client in.
        find(R.id.auth_view_end_auth).performClick();
        idleUntil(() -> find(R.id.auth_view_end_auth).getVisibility() == View.INVISIBLE);
        typeCode(server.clients.lastCode);
        idleUntil(() -> ClientManager.getInstance().isAuthorized());
    }

    @Test
    public void profileIsEditedAndSaved() {
        // Signed in beforehand, so opening without authRequired lands on the profile.
        signIn();
        open(false);
        idleUntil(() -> view.getDisplayState() == AuthView.DisplayState.PROFILE && find(R.id.auth_view_update_profile).isShown());

        ((TextView) find(R.id.auth_view_user_name_info_value)).setText("Anna K");
        TextView mail = (TextView) find(R.id.auth_view_user_mail_info_value);
        // A top padding of 30 is set by hand and checked after a focus gain and loss, so the
        // field's focus handling must leave it unchanged.
        mail.setPadding(mail.getPaddingLeft(), 30, mail.getPaddingRight(), mail.getPaddingBottom());
        mail.setText("anna@example.org");
        assertTrue(mail.requestFocus());
        mail.clearFocus();
        assertEquals(30, mail.getPaddingTop());
        // A touch down on the birthday field opens a DatePickerDialog, which is then taken as the
        // latest dialog.
        find(R.id.auth_view_user_b_day_info_value).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 4 is May and the field reads 12.05.1990.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> text(R.id.auth_view_user_b_day_info_value).equals("12.05.1990"));
        find(R.id.auth_view_update_profile).performClick();

        // A changed mail moves the view to CHECK_MAIL; by then the server's record holds all three
        // edited values.
        idleUntil(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_MAIL);
        ClientArea.Client client = server.clients.find(PHONE_DIGITS);
        assertEquals("Anna K", client.name);
        assertEquals("anna@example.org", client.mail);
        assertEquals("12.05.1990", client.birthday);
    }

    @Test
    public void newMailIsConfirmedByItsLink() throws Exception {
        signIn();
        open(false);
        idleUntil(() -> view.getDisplayState() == AuthView.DisplayState.PROFILE && find(R.id.auth_view_update_profile).isShown());
        ((TextView) find(R.id.auth_view_user_mail_info_value)).setText("anna@example.org");
        find(R.id.auth_view_update_profile).performClick();
        idleUntil(() -> find(R.id.auth_view_mail_confirmed_button).isShown());

        // Opening the link the server made for the new mail confirms it on the server's side, as
        // following it from the mail would.
        HttpURLConnection link = (HttpURLConnection) new URL(server.clients.lastMailLink).openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, link.getResponseCode());
        // The button makes the app recheck; the view moves to MAIL_CONFIRMED and the stored client
        // info shows the mail as confirmed.
        find(R.id.auth_view_mail_confirmed_button).performClick();
        idleUntil(() -> view.getDisplayState() == AuthView.DisplayState.MAIL_CONFIRMED);
        assertTrue(ClientManager.getInstance().getClientInfo().isMailConfirmed());

        idleUntil(() -> find(R.id.auth_view_mail_confirmed_button).isShown());
        // A second press leaves MAIL_CONFIRMED and returns to the profile.
        find(R.id.auth_view_mail_confirmed_button).performClick();
        idleUntil(() -> view.getDisplayState() == AuthView.DisplayState.PROFILE && find(R.id.auth_view_update_profile).isShown());
    }

    @Test
    public void cityIsReset() {
        // CityManager is a singleton; a city set before opening shows in the reset row.
        CityManager.getInstance().setCurrentCity(new CityInfo("omsk", "Omsk"));
        signIn();
        open(false);
        idleUntil(() -> find(R.id.city_reset_clickable).isShown());
        assertEquals("Omsk", text(R.id.city_reset_title));

        find(R.id.city_reset_clickable).performClick();
        // Reset clears the current city at once and hides its title.
        assertNull(CityManager.getInstance().getCurrentCity());
        assertEquals(View.GONE, find(R.id.city_reset_title).getVisibility());
    }

    /** Opens AuthActivity as MainActivity does. */
    private void open(boolean authRequired) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AuthActivity.start(host, authRequired);
        // The host's shadow holds the intent that start fired, and AuthActivity is built from it.
        activity = Robolectric.buildActivity(AuthActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        view = (AuthView) find(R.id.root).getParent();
    }

    /** Fills in the sign-in fields once the policy is shown. */
    private void enterInfo(String name, boolean acceptPolicy) {
        // Filling waits until the policy checkbox is enabled and the name field is shown, both of
        // which come after the screen loads.
        idleUntil(() -> find(R.id.auth_view_privacy_accept).isEnabled() && find(R.id.auth_view_name_value).isShown());
        ((TextView) find(R.id.auth_view_name_value)).setText(name);
        ((TextView) find(R.id.auth_view_phone_value)).setText(PHONE_DIGITS.substring(1));
        ((CheckBox) find(R.id.auth_view_privacy_accept)).setChecked(acceptPolicy);
    }

    private void requestCodeAs(String name) {
        open(true);
        enterInfo(name, true);
        find(R.id.auth_view_start_auth).performClick();
        // typeCode clicks the keypad, so its digits must be shown and enabled first.
        idleUntil(() -> find(R.id.auth_view_button_0).isShown() && find(R.id.auth_view_button_0).isEnabled());
    }

    private void typeCode(String code) {
        for (char digit : code.toCharArray()) {
            // digit - '0' turns a character into a KEYS index, so codes must contain digits only.
            find(KEYS[digit - '0']).performClick();
        }
    }

    /** Signs in through the app's provider, as a sign-in on the screen leaves it. */
    private void signIn() {
        AuthProvider provider = new AuthProvider();
        // sendCode has the server create a code, which is read back for checkCode; the client and
        // token are then stored as a sign-in on the screen stores them.
        provider.sendCode(PHONE_DIGITS).blockingGet();
        AuthResult result = provider.checkCode(PHONE_DIGITS, server.clients.lastCode, "Anna").blockingGet();
        ClientManager.getInstance().setClient(result.getClient(), result.getToken());
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

}
