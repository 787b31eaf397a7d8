/*
 * Defaults are UTF-8, 10000 ms to connect and a 20000 ms socket timeout. headers starts null, so
 * callers of getHeaders must allow for null.
 */
package com.leaf.library.http;

import java.util.Map;

/** Charset, timeouts (ms) and extra headers of a request. */
public class TRequestConfig {

    private String encode = "UTF-8";
    private Integer timeoutConnection = 10000;
    private Integer timeoutSocket = 20000;
    private Map<String, Object> headers;

    public String getEncode() {
        return encode;
    }

    public Integer getTimeoutConnection() {
        return timeoutConnection;
    }

    public Integer getTimeoutSocket() {
        return timeoutSocket;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }
}
