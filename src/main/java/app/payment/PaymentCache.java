package app.payment;

import storage.OrderPaymentStorage;

/** Payment data kept between screens: the open wallet transaction. */
class PaymentCache {

    static void clear() {
        OrderPaymentStorage.saveGpayTransactionJson(null);
    }
}
