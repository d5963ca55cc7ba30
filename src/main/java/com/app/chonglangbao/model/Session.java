/*
 * Holds the session id string taken from the server's session object.
 */
package com.app.chonglangbao.model;

/**
 * 登录会话（服务器 "session" 对象）
 */
public class Session {
    public String session_id;
}
