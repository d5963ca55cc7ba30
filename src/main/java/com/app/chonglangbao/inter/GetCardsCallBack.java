/*
 * Callback that hands over a card alias together with the HttpClientUtil that produced it.
 */
package com.app.chonglangbao.inter;

import com.app.chonglangbao.utils.HttpClientUtil;

/**
 * 取得流量卡别名后的回调
 */
public interface GetCardsCallBack {
    void dataChange(HttpClientUtil source, String alias);
}
