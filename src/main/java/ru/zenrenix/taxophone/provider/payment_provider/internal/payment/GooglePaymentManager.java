/*
 * Builds the request parameters for wallet transactions and posts them to the taxi service.
 * Creation and refill parameters carry an order id, either 0 for the client's account or the
 * current order's id, and creation parameters also name the wallet, "gpay" or "sberpay". Update
 * parameters read the transaction id and card sum from PaymentManager's payment options each time
 * they are built, so they reflect whatever those options hold at that moment. Each request body is
 * the parameters plus one extra key, sent through ServerApi as a single blocking call.
 */
package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.payment.PaymentManager;
import core.AppController;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * Wallet (Google Pay and SberPay) transactions on the taxi service: opened for the client's
 * account or the current order, updated with the sum, completed, and refills through a wallet.
 */
public class GooglePaymentManager {

    /**
     * Falls back to 0 when no order is current, the same id the account-level builders pass on
     * purpose.
     */
    private static long currentOrderId() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        return order != null ? order.getOrderId() : 0L;
    }

    /**
     * The transaction id becomes null when the payment options hold no wallet transaction; the sum
     * is always the options' card sum, whatever the order.
     */
    private static GpayTransactionUpdateParams updateParams(long orderId) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        GpayTransaction transaction = options.getGPayTransaction();
        return new GpayTransactionUpdateParams(transaction != null ? transaction.getTransactionId() : null, orderId,
                options.getCardSum());
    }

    /**
     * Every body has the shape {"params": params, key: value}, and the key carries the one flag or
     * token that tells the calls apart.
     */
    private static Map<String, Object> body(Object params, String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        body.put("params", params);
        body.put(key, value);
        return body;
    }

    public static GpayTransactionCreationParams createCreationParams() {
        // Order id 0 ties the transaction to the client's account, not to an order.
        return new GpayTransactionCreationParams(0L, "gpay");
    }

    public static GpayTransactionCreationParams createOrderCreationParams() {
        return new GpayTransactionCreationParams(currentOrderId(), "gpay");
    }

    public static GpayTransactionCreationParams createSberPayCreationParams() {
        return new GpayTransactionCreationParams(0L, "sberpay");
    }

    public static GpayTransactionCreationParams createSberPayOrderCreationParams() {
        return new GpayTransactionCreationParams(currentOrderId(), "sberpay");
    }

    public static GpayTransactionUpdateParams createUpdateParams() {
        return updateParams(0L);
    }

    public static GpayTransactionUpdateParams createOrderUpdateParams() {
        return updateParams(currentOrderId());
    }

    public static GpayRefillTransactionParams createRefillParams(PaymentOptions.GpayCardInfo info, String cardId, double amount) {
        // A null crew and order id 0 mark a refill that belongs to no order.
        return new GpayRefillTransactionParams(info, cardId, amount, null, 0L);
    }

    public static GpayRefillTransactionParams createOrderRefillParams(PaymentOptions.GpayCardInfo info, String cardId,
                                                                      double amount, CrewInfo crew, long orderId) {
        return new GpayRefillTransactionParams(info, cardId, amount, crew, orderId);
    }

    public static GpayTransaction createTransaction(GpayTransactionCreationParams params, boolean isGpay) throws IOException {
        // The isGpay flag is sent alongside the wallet kind already set in the params.
        return ServerApi.post("/payment/wallet/create", body(params, "gpay", isGpay), GpayTransaction.class);
    }

    public static Boolean updateTransaction(GpayTransactionUpdateParams params) throws IOException {
        // This uses the same endpoint as completeTransaction; "complete" false only updates the
        // sum.
        return ServerApi.post("/payment/wallet/update", body(params, "complete", false), Boolean.class);
    }

    public static Boolean completeTransaction(GpayTransactionUpdateParams params) throws IOException {
        // "complete" true closes the transaction.
        return ServerApi.post("/payment/wallet/update", body(params, "complete", true), Boolean.class);
    }

    public static CashlessTransaction refill(GpayRefillTransactionParams params) throws IOException {
        // The token is sent as null here, while refillForOrder passes a card id in that slot.
        return ServerApi.post("/payment/wallet/refill", body(params, "token", null), CashlessTransaction.class);
    }

    /** A refill for an order, paid by the given wallet card (null: the card in the params). */
    public static CashlessTransaction refillForOrder(GpayRefillTransactionParams params, String cardId) throws IOException {
        return ServerApi.post("/payment/wallet/refill", body(params, "token", cardId), CashlessTransaction.class);
    }
}
