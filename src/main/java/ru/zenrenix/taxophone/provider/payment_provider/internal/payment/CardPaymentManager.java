package ru.zenrenix.taxophone.provider.payment_provider.internal.payment;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import core.AppController;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import ru.zenrenix.taxophone.provider.ServerApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import storage.PaymentPrefs;

/**
 * The taxi service's payments: the payment settings, the card payment of an order (created once
 * per order, then charged to a card and followed until it ends), its bank confirmation, tips and
 * cashless transactions, and the device info of the payment provider. Each call is one blocking
 * request.
 */
public class CardPaymentManager {

    private static Map<String, Object> body(Object... pairs) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return body;
    }

    private static long currentOrderId() {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        return order != null ? order.getOrderId() : 0L;
    }

    /** Stores the signed-in client's payment settings (PaymentPrefs) as the service sends them. */
    public static void loadSettings() throws IOException {
        PaymentPrefs.save(ServerApi.get("/payment/settings", JsonObject.class));
    }

    /** A missing payment fails the chain; any other goes on as it is. */
    public static SingleSource validatePayment(CardPayment payment) {
        return payment != null ? Single.just(payment) : Single.error(new IOException("No payment"));
    }

    /** The order's payment, made on the first call; later calls return it as it stands. */
    public static CardPayment createPayment(CreatedOrder order, boolean free) throws IOException {
        return ServerApi.post("/payment/order", body("order_id", order.getOrderId(), "client_id", order.getClientId(),
                "free", free), CardPayment.class);
    }

    /** As createPayment, for a family member who pays through the owner's payment gate id. */
    public static CardPayment createFamilyPayment(String ownerId, CreatedOrder order, boolean free) throws IOException {
        return ServerApi.post("/payment/order", body("order_id", order.getOrderId(), "client_id", order.getClientId(),
                "free", free, "owner_id", ownerId), CardPayment.class);
    }

    public static CardPayment getPayment(String paymentId) throws IOException {
        return ServerApi.get("/payment/payment?id=" + paymentId, CardPayment.class);
    }

    public static CardPayment getPaymentStatus(String providerId, String orderId) throws IOException {
        return ServerApi.get("/payment/status?order_id=" + orderId + "&provider_id=" + providerId, CardPayment.class);
    }

    /** Charges the card for the current order's payment. */
    public static CardPayment chargeCard(String cardId, double amount) throws IOException {
        return ServerApi.post("/payment/charge", body("order_id", currentOrderId(), "card_id", cardId, "amount", amount),
                CardPayment.class);
    }

    /** Charges a card of the family owner for the current order's payment. */
    public static CardPayment chargeOwnerCard(String ownerId, String cardId, double amount) throws IOException {
        return ServerApi.post("/payment/charge", body("order_id", currentOrderId(), "card_id", cardId, "amount", amount,
                "owner_id", ownerId), CardPayment.class);
    }

    /** Charges the card for the payment it is given. */
    public static CardPayment payWithCard(String paymentId, String cardId) throws IOException {
        return ServerApi.post("/payment/charge", body("payment_id", paymentId, "card_id", cardId), CardPayment.class);
    }

    /** Holds the sum on the card for the current order; the answer tells the card's commission. */
    public static CardPayment createCardPayment(String cardId, double amount) {
        try {
            return ServerApi.post("/payment/hold", body("order_id", currentOrderId(), "card_id", cardId, "amount", amount),
                    CardPayment.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Answers the bank's confirmation of a payment with the code the holder got. */
    public static CardPayment confirmPayment(String paymentId, String code) throws IOException {
        return ServerApi.post("/payment/confirm", body("payment_id", paymentId, "code", code), CardPayment.class);
    }

    /** Pays the sum from the client's cashless account, for the current order. */
    public static CashlessTransaction createCashlessTransaction(String details, double amount) throws IOException {
        return ServerApi.post("/payment/cashless", body("order_id", currentOrderId(), "details", details, "amount", amount),
                CashlessTransaction.class);
    }

    public static CashlessTransaction getCashlessTransaction(String id) throws IOException {
        return ServerApi.get("/payment/cashless?id=" + id, CashlessTransaction.class);
    }

    /** Tips for the current order's driver, paid by the card. */
    public static TipsTransaction createTipsTransaction(String cardId, double amount) throws IOException {
        return ServerApi.post("/payment/tips", body("order_id", currentOrderId(), "card_id", cardId, "amount", amount),
                TipsTransaction.class);
    }

    public static TipsTransaction getTipsTransaction(String id) throws IOException {
        return ServerApi.get("/payment/tips?id=" + id, TipsTransaction.class);
    }

    public static DeviceInfo getDeviceInfo(String deviceId) {
        try {
            return ServerApi.get("/payment/device?device_id=" + deviceId, DeviceInfo.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
