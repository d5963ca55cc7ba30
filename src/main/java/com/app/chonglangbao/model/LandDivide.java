/*
 * Plain holder of one row's province, city and district names.
 */
package com.app.chonglangbao.model;

/**
 * 行政区划（省、市、区）
 */
public class LandDivide {
    public String province;
    public String city;
    public String district;
}
