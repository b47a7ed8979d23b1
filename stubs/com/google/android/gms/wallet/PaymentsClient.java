package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Pay's PaymentsClient (play-services-wallet is not served, and Google Pay is
 * a payment service that isn't rebuilt here): the wallet sheet is never ready, so loadPaymentData
 * ends cancelled and pays nothing. Only a test's own call to setPaymentData makes the next load
 * return that data.
 */
public class PaymentsClient {

    private static PaymentData nextPaymentData;

    PaymentsClient() {
    }

    public static void setPaymentData(PaymentData data) {
        nextPaymentData = data;
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        PaymentData data = nextPaymentData;
        nextPaymentData = null;
        return data != null ? Tasks.forResult(data) : Tasks.forCanceled();
    }
}
