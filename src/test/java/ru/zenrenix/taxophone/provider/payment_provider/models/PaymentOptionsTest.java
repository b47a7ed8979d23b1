/*
 * Checks PaymentOptions against the final bill, using 400 on a card and 150 in cash, 550 in all. A
 * larger bill makes the card hold insufficient only while the card is in use, and the bonus covers
 * the trip only when it reaches the bill.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaymentOptionsTest {

    @Test
    public void billAfterTheTripDecidesHoldAndWholeBonus() {
        PaymentOptions options = new PaymentOptions();
        options.setUseCard("card-1");
        options.setCardSum(400.0);
        options.setCashSum(150.0);

        options.updateFromNewState(550.0, null, "Ivan");
        assertFalse(options.isHoldInsufficient());
        // A bill of 600 instead of 550 makes the hold insufficient, and "success" is read as a
        // successful auto payment.
        options.updateFromNewState(600.0, "success", "Ivan");
        assertTrue(options.isHoldInsufficient());
        assertTrue(options.autoPaymentStateIsSuccess());
        options.setUseCash();
        // With cash chosen there is no hold to fall short.
        assertFalse(options.isHoldInsufficient());

        options.setUseBonus(true);
        options.setBonusSum(500.0);
        // A bonus of 500 does not cover the 600 bill.
        assertFalse(options.useBonusForTripWholeAmount());
        options.updateFromNewState(500.0, null, "Ivan");
        // A bill of 500 is covered in full by the 500 bonus.
        assertTrue(options.useBonusForTripWholeAmount());
    }
}
