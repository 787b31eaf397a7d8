/*
 * success stays false unless setSuccess is called, so both factories build failed responses.
 * Callers set success and body themselves for a good result.
 */
package com.valvanex.android.base;

/**
 * Result of a request: success flag, message for the user, code and body.
 */
public class Response {

    private boolean success;
    private String msg;
    private int code;
    private Object body;

    public Response() {
    }

    /**
     * Maps a code to a user message: -2 says the server returned empty data, -3 says the network
     * is unavailable and should be checked, and -4 says the request was cancelled. Any other code
     * gets the generic "request failed" text.
     */
    public static Response msg(int code) {
        Response response = new Response();
        response.setCode(code);
        switch (code) {
            case -2:
                response.setMsg("服务器返回数据为空");
                break;
            case -3:
                response.setMsg("网络不可用，请检查网络");
                break;
            case -4:
                response.setMsg("请求已取消");
                break;
            default:
                response.setMsg("请求失败");
                break;
        }
        return response;
    }

    public static Response fail(Throwable e) {
        Response response = new Response();
        response.setCode(-1);
        // The code is always -1. A null throwable or a null message leaves the base text alone;
        // for example, IOException("timeout") gives "请求失败:timeout".
        response.setMsg("请求失败" + (e == null || e.getMessage() == null ? "" : ":" + e.getMessage()));
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
