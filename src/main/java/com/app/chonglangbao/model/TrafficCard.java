/*
 * Realm-stored card keyed by iccid. Because iccid is the primary key, each iccid can exist only
 * once in the Realm.
 */
package com.app.chonglangbao.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * 本地保存的流量卡（Realm）
 */
public class TrafficCard extends RealmObject {

    @PrimaryKey
    private String iccid;

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }
}
