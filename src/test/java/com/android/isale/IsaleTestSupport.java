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
        try {
            SERVER = AppServer.start(0, true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Read once by Configs.SERVER_URL: the app calls this machine's stand-in over https.
        System.setProperty("isale.server.url", SERVER.getUrl());
    }

    private IsaleTestSupport() {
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
