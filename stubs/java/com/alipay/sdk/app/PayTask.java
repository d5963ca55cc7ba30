// Stand-in for the Alipay SDK's PayTask (billing, no Alipay here): answers unpaid unless a test's own call set paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        if (paid) {
            // Unlike the real SDK, which only talks to Alipay, this stub itself posts the paid
            // notice to the order's notify_url.
            notice(orderInfo);
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }

    /** As Alipay does once paid: tells the merchant's notify_url of the order string that out_trade_no is paid. */
    private static void notice(String orderInfo) {
        Matcher url = Pattern.compile("notify_url=\"([^\"]+)\"").matcher(orderInfo);
        Matcher trade = Pattern.compile("out_trade_no=\"([^\"]+)\"").matcher(orderInfo);
        if (!url.find() || !trade.find()) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.group(1)).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("out_trade_no=" + URLEncoder.encode(trade.group(1), "UTF-8")
                    + "&trade_status=TRADE_SUCCESS").getBytes("UTF-8"));
            c.getResponseCode();
            c.disconnect();
        } catch (Exception e) {
            // the merchant learns of it later, as with a lost notice
        }
    }
}
