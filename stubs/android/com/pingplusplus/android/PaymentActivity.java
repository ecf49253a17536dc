package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Billing stand-in for the Ping++ payment screen: no payment channel can be reached here, so every
 * charge is answered unpaid ("cancel"). Only a test's own call of {@link #answerNextWith} makes the
 * next charge answer otherwise.
 */
public class PaymentActivity extends Activity {
    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    private static String nextResult;

    public static void answerNextWith(String payResult) {
        nextResult = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", nextResult != null ? nextResult : "cancel");
        nextResult = null;
        setResult(RESULT_OK, result);
        finish();
    }
}
