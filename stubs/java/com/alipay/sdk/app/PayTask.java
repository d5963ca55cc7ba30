// Stand-in for the Alipay SDK's PayTask (billing, no Alipay here): answers unpaid unless a test's own call set paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static boolean paid;

    /** Whether payments go through; false (unpaid) until a test sets it. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    /** The result string Alipay answers with: status 9000 when paid, else 6001 (cancelled by the user). */
    public String pay(String orderInfo) {
        if (paid) return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
