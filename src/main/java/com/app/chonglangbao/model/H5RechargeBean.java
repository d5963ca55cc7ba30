/*
 * Plain holder for a recharge order: description, package id, an integer total price and the list
 * of iccids, with setters and getters and no checks.
 */
package com.app.chonglangbao.model;

import java.util.ArrayList;

public class H5RechargeBean {
    private String order_desc;
    private String packageid;
    private int total_price;
    private ArrayList<String> iccids;

    public void setOrder_desc(String order_desc) {
        this.order_desc = order_desc;
    }

    public void setPackageid(String packageid) {
        this.packageid = packageid;
    }

    public void setTotal_price(int total_price) {
        this.total_price = total_price;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up through getIccids.
     */
    public void setIccids(ArrayList<String> iccids) {
        this.iccids = iccids;
    }

    public String getOrder_desc() {
        return order_desc;
    }

    public String getPackageid() {
        return packageid;
    }

    public int getTotal_price() {
        return total_price;
    }

    public ArrayList<String> getIccids() {
        return iccids;
    }
}
