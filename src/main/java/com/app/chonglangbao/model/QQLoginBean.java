/*
 * Read-only holder of the openid, access token and pf values from a QQ login reply.
 */
package com.app.chonglangbao.model;

/**
 * QQ登录返回的JSON
 */
public class QQLoginBean {
    private String openid;
    private String access_token;
    private String pf;

    public String getOpenid() {
        return openid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getPf() {
        return pf;
    }
}
