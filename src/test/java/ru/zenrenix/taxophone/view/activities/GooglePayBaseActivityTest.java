/*
 * Checks GooglePayBaseActivity's payment request round trip under Robolectric. A subclass records
 * what onActivityResult receives, requestGooglePayment is called, and the main looper is idled so
 * the answer arrives. The card sum in PaymentManager's shared options decides the outcome: with a
 * sum and data set on PaymentsClient the result is OK with that data, and with a zero sum it is
 * CANCELED with no token or card.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.payment.PaymentManager;

@RunWith(RobolectricTestRunner.class)
public class GooglePayBaseActivityTest {

    /**
     * Public and static so Robolectric can build it as an activity; it calls the base handling
     * first, then stores the request code, result code and parsed payment data for the assertions.
     */
    public static class Screen extends GooglePayBaseActivity {
        int requestCode;
        int resultCode;
        PaymentData paymentData;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            paymentData = PaymentData.getFromIntent(data);
        }
    }

    private Screen screen;

    @Before
    public void start() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    private void pay() {
        screen.requestGooglePayment();
        // The result reaches the activity through the main looper, so it is idled before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePaidSheetAnswersWithItsTokenAndCard() {
        // 350 is set on the shared options as the sum the wallet is asked to charge; a nonzero sum
        // lets the sheet answer with the data set below.
        PaymentManager.getInstance().getPaymentOptions().setCardSum(350.0);
        PaymentsClient.setPaymentData(PaymentData.fromJson("{\"apiVersion\":2,\"paymentMethodData\":{\"type\":\"CARD\","
                + "\"info\":{\"cardNetwork\":\"VISA\",\"cardDetails\":\"1234\"},"
                + "\"tokenizationData\":{\"type\":\"PAYMENT_GATEWAY\",\"token\":\"tok-1\"}}}"));

        pay();

        assertEquals(GooglePayBaseActivity.GOOGLE_PAYMENT_REQUEST, screen.requestCode);
        assertEquals(Activity.RESULT_OK, screen.resultCode);
        assertEquals("tok-1", screen.getPaymentToken(screen.paymentData));
        assertEquals("1234", screen.getCardInfo(screen.paymentData).cardDetails);
    }

    @Test
    public void nothingToPayAnswersCancelled() {
        // A zero card sum means there is nothing to charge, so the request answers CANCELED
        // instead of opening the sheet.
        PaymentManager.getInstance().getPaymentOptions().setCardSum(0.0);
        pay();

        assertEquals(GooglePayBaseActivity.GOOGLE_PAYMENT_REQUEST, screen.requestCode);
        assertEquals(Activity.RESULT_CANCELED, screen.resultCode);
        assertNull(screen.getPaymentToken(screen.paymentData));
        assertNull(screen.getCardInfo(screen.paymentData));
    }
}
