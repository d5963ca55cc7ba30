/*
 * Builds server URLs by appending a path to SERVER, and hashes strings to lowercase hex SHA-1.
 */
package com.app.chonglangbao;

import java.security.MessageDigest;

/**
 * 服务器地址与请求工具
 */
public class HttpRequestManager {

    /** 服务器地址（scheme://host[:port]，不带结尾的斜杠） */
    public static String SERVER = "http://127.0.0.1:8080";

    /**
     * The path is appended as is, so it must begin with "/": "/v1/tips/active" gives SERVER +
     * "/v1/tips/active".
     */
    public static String getWCURL(String path) {
        return SERVER + path;
    }

    /**
     * Returns 40 hex digits, two per digest byte; any failure is rethrown unchecked.
     */
    public static String SHA1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
