/*
 * Fetches a URL's body as text over HTTP GET, decoding it with the response's Content-Type
 * charset, and reports link status from native calls. The two-argument getContent fixes a 20000 ms
 * (20 s) timeout and delegates to the three-argument version. That version calls getContentCharSet
 * to override the caller's encoding. Each call builds and shuts down its own client.
 */
package com.nordato.util;

import android.content.Context;

import com.privevel.jni.ist_jni;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * @Title: NetworkTool.java
 * @Package com.nordato.util
 * @Description: 网络连接工具类
 */
public class NetworkTool {

    /**
     * 获取页面内容
     *
     * @param url   url
     * @param encod 编码格式
     * @return String
     * @Title: getContent
     * @Description: 获取页面内容
     */
    public static String getContent(String url, String encod) throws Exception {
        return getContent(url, encod, 20000);
    }

    /**
     * 获取页面内容
     *
     * @param url                url
     * @param encod              编码格式
     * @param timeOutMillisecond 超时时间，单位毫秒
     * @return String
     * @Title: getContent
     * @Description: 获取页面内容
     */
    public static String getContent(String url, String encod, int timeOutMillisecond) throws Exception {
        StringBuilder sb = new StringBuilder();
        HttpClient client = null;
        HttpGet get = null;
        HttpResponse response = null;
        try {
            client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeOutMillisecond);
            // The same value bounds both connecting and waiting between reads.
            HttpConnectionParams.setSoTimeout(params, timeOutMillisecond);

            get = new HttpGet(url);
            response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The server's charset wins over encod, and UTF-8 is used only when both are
                // missing; text/html; charset=GBK decodes as GBK whatever was passed.
                String charset = getContentCharSet(entity);
                if (charset != null) {
                    encod = charset;
                }
                if (encod == null) {
                    encod = "UTF-8";
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        entity.getContent(), encod), 8192);
                String sLine = null;
                while ((sLine = br.readLine()) != null) {
                    // Lines are rejoined with \n, so CRLF endings become \n and any non-empty body
                    // ends with a newline: abc gives abc followed by \n.
                    sb.append(sLine + "\n");
                }
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Logged and rethrown, so callers see the original failure; a response without an
            // entity returns an empty string instead.
            throw e;
        } finally {
            // Cleanup runs on success and failure, and its own errors are swallowed so they cannot
            // replace the result or the rethrown exception.
            try {
                // 释放连接
                if (response != null)
                    response.getEntity().getContent().close();
                if (get != null)
                    get.abort();
                if (client != null)
                    client.getConnectionManager().shutdown();// 关闭连接
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }

    /**
     * 获取响应内容的字符集
     *
     * @param entity
     * @return
     * @throws ParseException
     */
    public static String getContentCharSet(final HttpEntity entity)
            throws ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            // Only the first element of the Content-Type header is read; without a charset
            // parameter the result is null.
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * 通过jni判断3G或有线网络是否已连接
     *
     * @param context
     * @return 已联网返回true否则返回false
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            // True when either native status call returns 1; any Exception thrown from them counts
            // as no network.
            return  ist_jni.get3gStat(1)==1 || ist_jni.getLanStat()==1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
