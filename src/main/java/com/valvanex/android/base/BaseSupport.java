/*
 * Runs HTTP POST requests on background threads through one shared HttpHelper and hands each
 * result to a Handler. Static setters configure what every instance shares: the HTTP client, the
 * listener that maps action ids to URLs and converts JSON replies, the default request config and
 * the debug flag; setHttpInstance and setRequestListener must run before any request. doAsyncPost
 * starts a thread that takes an action id, runs executeRequest and posts the Response with that id
 * as the message what. Each instance tracks its running requests and started threads under its own
 * lock so that cancleAllTasks can abort and interrupt them.
 */
package com.valvanex.android.base;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.isale.common.HttpsUtil;
import com.leaf.library.http.HttpHelper;
import com.leaf.library.http.TRequestConfig;
import com.leaf.library.util.AndroidUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class BaseSupport {

    private static final String TAG = "support";

    /**
     * When true, executeRequest logs the URL, the parameters and the raw reply; it starts out true
     * for all instances.
     */
    private static boolean isDebug = true;

    private static HttpHelper httpInstance;

    public static void setHttpInstance(HttpHelper httpInstance) {
        BaseSupport.httpInstance = httpInstance;
    }

    public static void setHttpsEnable(Context context) {
        // Both schemes go into the shared client's registry, so every later request of every
        // instance uses them; httpInstance must be set first or this throws NullPointerException.
        Scheme clientCer = HttpsUtil.getHttpsCerScheme(context);
        Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        httpInstance.getHttpClient().getConnectionManager().getSchemeRegistry()
                .register(clientCer);
        httpInstance.getHttpClient().getConnectionManager().getSchemeRegistry().register(http);
    }

    private Handler handler;

    private Context context;

    /**
     * Requests built by executeRequest, held only while they run; guarded by synchronized(this),
     * like threads.
     */
    private Set<HttpRequestBase> requests;

    /**
     * Threads started by doAsyncAction; they stay here until cancleAllTasks clears the set.
     */
    private Set<Thread> threads;

    public interface ReuqestListener {
        public String getRequestUrl(int actionId);

        public Response doCovert(JSONObject data, Class<?> clazz);
    }

    public static ReuqestListener requestListener;

    public BaseSupport(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        requests = new HashSet<HttpRequestBase>();
        threads = new HashSet<Thread>();
    }

    public static void setRequestListener(ReuqestListener requestListener) {
        BaseSupport.requestListener = requestListener;
    }

    private static TRequestConfig defaultRequestConfig;

    public static void setDefaultRequestConfig(TRequestConfig defaultRequestConfig) {
        BaseSupport.defaultRequestConfig = defaultRequestConfig;
    }

    public static CookieStore getCookieStore() {
        return httpInstance.getHttpClient().getCookieStore();
    }

    public static void setCookieStore(CookieStore cookieStore) {
        httpInstance.getHttpClient().setCookieStore(cookieStore);
    }

    /**
     * 清理Cookie
     */
    public static void clearCookie() {
        getCookieStore().clear();
    }

    public static Cookie findCookieByName(String name) {
        return HttpHelper.findCookieByName(name);
    }

    public static void setIsDebug(boolean isDebug) {
        BaseSupport.isDebug = isDebug;
    }

    public interface AsyncActionIdMaker {
        public int obtainAsyncId();
    }

    protected Context getContext() {
        return context;
    }

    protected void sendAsyncActionMessage(int what, Response response) {
        // The action id becomes Message.what, so the handler tells results of different requests
        // apart by that id.
        handler.obtainMessage(what, response).sendToTarget();
    }

    protected void doAsyncAction(Runnable action) {
        doAsyncAction(action, "ASYNC_ACTION");
    }

    protected BaseSupport doAsyncAction(Runnable action, String name) {
        Thread thread = new Thread(action, name);
        thread.start();
        // Uses the same lock that cancleAllTasks holds while it interrupts and clears the set.
        synchronized (this) {
            threads.add(thread);
        }
        return this;
    }

    public BaseSupport doAsyncPost(final AsyncActionIdMaker asyncActionIdMaker,
                                   final List<NameValuePair> params) {
        // Null fileParams selects a plain POST; defaultRequestConfig may still be null here and is
        // filled in inside executeRequest.
        doAsyncPost(asyncActionIdMaker, params, null, null, defaultRequestConfig);
        return this;
    }

    public BaseSupport doAsyncPost(final AsyncActionIdMaker asyncActionIdMaker,
                                   final List<NameValuePair> params, Class<?> bodyCls) {
        doAsyncPost(asyncActionIdMaker, params, null, bodyCls, defaultRequestConfig);
        return this;
    }

    public BaseSupport doAsyncPost(final AsyncActionIdMaker asyncActionIdMaker,
                                   final List<NameValuePair> params, final Map<String, File> fileParams) {
        doAsyncPost(asyncActionIdMaker, params, fileParams, null, defaultRequestConfig);
        return this;
    }

    public BaseSupport doAsyncPost(final AsyncActionIdMaker asyncActionIdMaker,
                                   final List<NameValuePair> params, final Map<String, File> fileParams, final Class<?> bodyCls, final TRequestConfig requestConfig) {
        doAsyncAction(new Runnable() {
            @Override
            public void run() {
                // The id is obtained on the worker thread right before the request and serves both
                // for the URL lookup and as the message what.
                int actionId = asyncActionIdMaker.obtainAsyncId();
                Response response = executeRequest(actionId, params, fileParams, bodyCls,
                        requestConfig);
                // A null result, which doCovert or an override of executeRequest may return, sends
                // no message.
                if (response != null) {
                    sendAsyncActionMessage(actionId, response);
                }

            }
        });
        return this;
    }

    protected Response executeRequest(final int actionId, final List<NameValuePair> params,
                                      final Map<String, File> fileParams, final Class<?> bodyCls, TRequestConfig requestConfig) {
        // Thrown outside the try, so a missing listener ends the worker thread as an uncaught
        // exception instead of a failed Response.
        if (requestListener == null) {
            throw new RuntimeException("请求未设置正确");
        }
        HttpRequestBase request = null;
        try {
            // Offline is detected before any request exists, so the result is Response.msg(-3) and
            // nothing is tracked.
            if (!AndroidUtil.isConn(getContext())) {
                return Response.msg(-3);
            }
            // The default config is created once and kept in the static field, so later calls
            // reuse it.
            if (defaultRequestConfig == null) {
                defaultRequestConfig = new TRequestConfig();
            }
            if (requestConfig == null) {
                requestConfig = defaultRequestConfig;
            }
            String resquestUrl = requestListener.getRequestUrl(actionId);
            if (fileParams == null) {
                request = HttpHelper.createPostRequest(resquestUrl, params, requestConfig);
            } else {
                request = HttpHelper.createPostFileRequest(resquestUrl, params, fileParams,
                        requestConfig);
            }
            synchronized (this) {
                requests.add(request);
            }
            if (isDebug) {
                Log.i(TAG, "请求地址:" + resquestUrl);
                StringBuilder sb = null;
                if (params != null) {
                    sb = new StringBuilder();
                    for (NameValuePair nv : params) {
                        sb.append(nv.getName()).append(":").append(nv.getValue()).append("\r\n");
                    }
                }
                // When params is null, sb stays null and string concatenation logs it as the text
                // null.
                Log.i(TAG, "请求参数:" + sb);
            }

            String response = httpInstance.executeRequest(request);
            if (isDebug) {
                Log.i(TAG, "返回结果:" + response);
            }
            // A null, empty or whitespace-only body gives Response.msg(-2); anything else must
            // parse as a JSON object, and a parse error lands in the catch as Response.fail.
            if (response != null && !"".equals(response.trim())) {
                JSONObject data = new JSONObject(response);
                return requestListener.doCovert(data, bodyCls);
            }
            return Response.msg(-2);
        } catch (Throwable e) {
            if (request != null) {
                // An aborted request, such as one cancelled by cancleAllTasks while executing,
                // yields Response.msg(-4) without logging, so cancellations are not reported as
                // errors.
                if (request.isAborted()) {
                    return Response.msg(-4);
                } else {
                    Log.e(TAG, e.getMessage(), e);
                    return Response.fail(e);
                }
            } else {
                Log.e(TAG, e.getMessage(), e);
                return Response.fail(e);
            }
        } finally {
            // Runs after the catch decided the result, so this abort releases the connection
            // without turning a failure into -4. The finished request is no longer tracked.
            if (request != null) {
                request.abort();
                synchronized (this) {
                    requests.remove(request);
                }
            }
        }
    }

    /**
     * Aborts every tracked request that is not yet aborted and interrupts every recorded thread,
     * ignoring any exception, then empties both sets. A worker whose request was aborted still
     * finishes executeRequest and may post Response.msg(-4).
     */
    public void cancleAllTasks() {
        synchronized (this) {
            if (requests != null) {
                for (HttpRequestBase request : requests) {
                    if (!request.isAborted()) {
                        try {
                            request.abort();
                        } catch (Exception e) {
                        }
                    }
                }
                requests.clear();
            }
            if (threads != null) {
                for (Thread t : threads) {
                    if (!t.isInterrupted()) {
                        try {
                            t.interrupt();
                        } catch (Exception e) {
                        }
                    }
                }
                threads.clear();
            }
        }
    }
}
