/*
 * Read-only holder of the current promotion. Nothing here assigns its fields, so they hold 0 or
 * null unless a parser fills them.
 */
package com.app.chonglangbao.model;

/**
 * 当前活动（/v1/tips/active）
 * id : 活动id
 * time : 倒计时秒数
 * url : 活动页面地址
 */
public class ActivitiesBean {
    private int id;
    private int time;
    private String url;

    public int getId() {
        return id;
    }

    public int getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }
}
