/*
 * Mutable record for one flow package; isSelected and hide are flags that nothing in this class
 * reads or sets.
 */
package com.app.chonglangbao.model;

/**
 * 流量包套餐
 */
public class NetFlowPackage {
    public int id;
    public int time;
    public float flux;
    public float price;
    public String top;
    public String info;
    public int package_no;
    public String package_name;
    public boolean isSelected;
    public boolean hide;
}
