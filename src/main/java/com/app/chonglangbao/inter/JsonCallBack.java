/*
 * Callback that receives a success flag, the parsed JSON reply and any error.
 */
package com.app.chonglangbao.inter;

import org.json.JSONObject;

/**
 * 服务器JSON应答回调（response 在网络超时时为 null）
 */
public interface JsonCallBack {
    void onJSONResponse(boolean isSuccess, JSONObject response, Throwable error);
}
