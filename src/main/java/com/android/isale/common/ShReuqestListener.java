/*
 * Adapter through which BaseSupport turns request ids into URLs via RequestEnum, and server JSON
 * into a Response.
 */
package com.android.isale.common;

import com.android.isale.constants.RequestEnum;
import com.leaf.library.util.JSONUtil;
import com.valvanex.android.base.BaseSupport;
import com.valvanex.android.base.Response;

import org.json.JSONObject;

public class ShReuqestListener implements BaseSupport.ReuqestListener {
    @Override
    public String getRequestUrl(int asyncId) {
        return RequestEnum.getUrlByAsyncId(asyncId).getUrl();
    }

    @Override
    public Response doCovert(JSONObject json, Class<?> dclass) {
        Response response = new Response();
        // A null json returns the Response exactly as its constructor left it.
        if (json != null) {
            if (json.has("success")) {
                response.setSuccess(JSONUtil.getBoolean(json, "success", false));
            }
            if (json.has("message")) {
                response.setMsg(JSONUtil.getString(json, "message", ""));
            }
            // The success flag decides the result. On success the "data" field becomes the body,
            // converted to dclass when one is given. Otherwise the code is -1 and the body null,
            // e.g. {"success":false,"message":"x"} gives code -1 and msg "x".
            if (response.isSuccess()) {
                if (dclass != null) {
                    response.setBody(JSONUtil.doCovert(JSONUtil.get(json,"data"), dclass));
                } else {
                    response.setBody(JSONUtil.get(json,"data"));
                }
            } else {
                response.setCode(-1);
                response.setBody(null);
            }
        }
        return response;
    }
}
