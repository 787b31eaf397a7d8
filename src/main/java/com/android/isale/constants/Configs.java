package com.android.isale.constants;

import com.android.isale.domain.ApplicationDomain;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.domain.ModuleDomain;

public final class Configs {

    /**
     * The app server, without a trailing "/". Runs and tests point it at this machine's stand-in
     * (stub.isale.AppServer) through the system property isale.server.url.
     */
    public static final String SERVER_URL = System.getProperty("isale.server.url", "https://127.0.0.1:8443");

    /** Page the server redirects to when the session timed out. */
    public static final String SESSION_TIME_OUT = "/user/sessionTimeout";

    /** Page the server redirects to when the account logged in elsewhere. */
    public static final String SESSION_EXPIRED = "/user/sessionExpired";

    public static final class DB {
        public static final Class<?>[] MODELS = {LocalUserDomain.class, ModuleDomain.class,
                ApplicationDomain.class};
    }
}
