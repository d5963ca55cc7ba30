/*
 * One card's total and used traffic and its end date, held as public fields.
 */
package com.app.chonglangbao.model;

/**
 * 流量卡剩余流量（/v1/cards/used/lookup 的 cards[]）
 */
public class LeftTrafficCard {
    public String iccid;
    public long total_flux;
    public long used_flux;
    public String end_date;
}
