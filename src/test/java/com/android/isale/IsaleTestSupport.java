package com.android.isale;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.android.isale.service.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import stub.isale.AppServer;

/** The app server stand-in for the iSale tests, and waiting for the app's request threads. */
public final class IsaleTestSupport {

    public static final AppServer SERVER;

    static {
        // Configs.SERVER_URL is read once, from the system property isale.server.url that the
        // build sets to a free loopback port (pom: reserve-network-port); the stand-in listens there.
        java.net.URI url = java.net.URI.create(com.android.isale.constants.Configs.SERVER_URL);
        try {
            SERVER = AppServer.start(url.getPort(), "https".equals(url.getScheme()));
        } catch (Exception e) {
            throw new IllegalStateException("app server stand-in on " + url, e);
        }
    }

    /** Drops what the app keeps in statics for the life of its process (database helper, current user). */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field db = com.android.isale.common.ShUtil.class.getDeclaredField("dbHelper");
        db.setAccessible(true);
        db.set(null, null);
        com.leaf.library.util.CacheUtil.clearCache("NOW_USER");
    }

    private IsaleTestSupport() {
    }

    /** The eight permissions that TestLoginActivity asks for, as a user who granted them before. */
    public static void grantStartPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_SMS, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** As the system does for bindService: a created TimerService answers LoginActivity's bind. */
    public static TimerService timerService() {
        Application app = RuntimeEnvironment.getApplication();
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class),
                service.onBind(null));
        return service;
    }

    /** Runs the main looper until no request thread of BaseSupport (or image load) is left. */
    public static void settle() throws InterruptedException {
        for (int round = 0; round < 100; round++) {
            boolean waited = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String name = t.getName();
                if (name.equals("ASYNC_ACTION") || name.equals("AsyncImageLoader")) {
                    t.join(15000);
                    waited = true;
                }
            }
            shadowOf(getMainLooper()).idle();
            if (!waited) {
                return;
            }
        }
        throw new AssertionError("request threads did not end");
    }

    /** Thrown instead of ending the JVM where the app calls System.exit. */
    public static class ExitCalled extends SecurityException {
        public final int status;

        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** Runs action with System.exit turned into ExitCalled; returns the exit status, or null. */
    public static Integer catchExit(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (ExitCalled e) {
            return e.status;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
