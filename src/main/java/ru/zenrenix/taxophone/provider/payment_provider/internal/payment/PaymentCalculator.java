/*
 * Reports how the current order's bill is split by posting the bonus, cash, cashless and card
 * parts, plus the check and implicit-bonus flags, to /payment/sums in one static call; the reply
 * is read as a Map but not kept.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import core.AppController;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

/** Sends how the current order's bill splits into bonus, cash, cashless and card; the service may refuse it. */
public class PaymentCalculator {

    public static void updateSums(double bonus, double cash, double cashless, double card, boolean needsCheck,
                                  boolean hasImplicitBonuses) throws IOException {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        Map<String, Object> body = new HashMap<>();
        // With no current order the sums are still sent, under order id 0.
        body.put("order_id", order != null ? order.getOrderId() : 0L);
        body.put("bonus", bonus);
        body.put("cash", cash);
        body.put("cashless", cashless);
        body.put("card", card);
        body.put("check", needsCheck);
        body.put("implicit_bonuses", hasImplicitBonuses);
        ServerApi.post("/payment/sums", body, Map.class);
    }
}
