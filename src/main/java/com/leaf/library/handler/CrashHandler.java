/*
 * Singleton uncaught-exception handler. init stores a Context and installs the handler as the
 * process default, keeping the earlier default so it still runs afterwards. uncaughtException
 * first writes one log file per crash under the app's private files directory, then logs the
 * exception and delegates.
 */
package com.leaf.library.handler;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each uncaught exception (time, device, stack trace) to files/crash/ and hands it on to
 * the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping itself stops a second init from saving this handler as its own delegate, which
        // would recurse without end.
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Any failure while writing, including a null context before init was called, is
            // caught and only logged, so the delegation below still happens.
            File dir = new File(context.getFilesDir(), "crash");
            dir.mkdirs();
            // A yyyyMMddHHmmss stamp names the file, so two crashes within the same second write
            // to the same file name.
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")));
            try {
                pw.println("time=" + time);
                pw.println("thread=" + thread.getName());
                pw.println("model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
                ex.printStackTrace(pw);
            } finally {
                pw.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "crash log not written", e);
        }
        Log.e(TAG, "uncaught exception", ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
