/*
 * Application class that, at process start, publishes itself and its context through static
 * fields. It also sets up the crash handler, the image cache in the cache directory with file
 * caching on, and BaseSupport's HTTP client, HTTPS, persistent cookie store, request listener and
 * debug flag. Then it initializes the update checker. ShUtil reaches the app through getInstance,
 * which returns null until onCreate has run.
 */
package com.android.isale.common;

import android.app.Application;
import android.content.Context;

import com.android.isale.update.MobileUpdateUtil;
import com.leaf.library.handler.CrashHandler;
import com.leaf.library.http.HttpHelper;
import com.leaf.library.util.AsyncImageLoader;
import com.loopj.android.http.PersistentCookieStore;
import com.valvanex.android.base.BaseSupport;

public class  ShApplication extends Application {

    public static String cookies;
    public static Context mContext;

    private static ShApplication instance;

    public static ShApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        instance = this;

        CrashHandler handler = CrashHandler.getInstance();
        handler.init(getApplicationContext());
        AsyncImageLoader.setCachedDir(getCacheDir().getAbsolutePath());
        AsyncImageLoader.setCache2File(true);

        BaseSupport.setHttpInstance(HttpHelper.getInstance());
        BaseSupport.setHttpsEnable(this);
        BaseSupport.setCookieStore(new PersistentCookieStore(this));
        // Gives BaseSupport the URL lookup and the JSON-to-Response conversion used by every
        // request.
        BaseSupport.setRequestListener(new ShReuqestListener());
        BaseSupport.setIsDebug(true);

        MobileUpdateUtil.init("com.chinatelecom.zhejiang.isale");

    }
}
