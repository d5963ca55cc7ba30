/*
 * Holds the numeric error code from a server error reply.
 */
package com.app.chonglangbao.model;

/**
 * 服务器错误应答 （code 为错误码）
 */
public class Error {
    private int code;

    public int getCode() {
        return code;
    }
}
