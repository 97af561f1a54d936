// Stand-in for the PayPal Android SDK (no network, no account, no key):
// the payment screen. It always answers UNPAID (RESULT_CANCELED) unless a test has called
// answerPaidForTest(), which makes the next run answer RESULT_OK with a PaymentConfirmation.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static String nextPaidId;

    /** Test hook only (no app code calls it): the next PaymentActivity run reports this payment as paid. */
    public static synchronized void answerPaidForTest(String paymentId) {
        nextPaidId = paymentId;
    }

    private static synchronized String takeNextPaidId() {
        String id = nextPaidId;
        nextPaidId = null;
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String paidId = takeNextPaidId();
        if (paidId == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(paidId)));
        }
        finish();
    }
}
