/*
 * Plain holder for an order awaiting payment; mOrderId starts empty rather than null.
 */
package com.com.alipay.sdk.pay.demo;

/**
 * 待支付订单：订单号（多个以逗号分隔）、总价、描述
 */
public class OrderInfo {
    public String mOrderId = "";
    public float price;
    public String desc;
}
