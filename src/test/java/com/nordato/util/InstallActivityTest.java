/*
 * Drives InstallActivity.downAndIntall against a Robolectric activity and a Handler on the main
 * looper, checking the ACTION_VIEW install intent it starts or the dialog it shows instead. A
 * download runs while a progress dialog is up, so waitForStart polls the main looper until an
 * intent appears or that dialog is replaced. Remote sources come from a PageServer over the
 * temporary folder or from a port with nothing listening, while a local folder skips the download.
 */
package com.nordato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import pageserver.PageServer;

@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final InstallActivity installer = new InstallActivity(activity, new Handler(Looper.getMainLooper()));

    private Intent waitForStart() throws InterruptedException {
        Intent started = null;
        // Polls at most 100 times, 50 ms apart (about five seconds), idling the main looper so
        // posted handler work runs; the loop also stops as soon as the latest dialog is no longer
        // a ProgressDialog, so a failed download returns null without waiting out the limit.
        for (int i = 0; i < 100 && started == null && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    @Test public void downloadsTheApkAndOpensTheInstaller() throws Exception {
        // Four known bytes let the test check that the saved copy is exactly 4 bytes long.
        Files.write(tmp.newFile("shop.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        PageServer server = new PageServer(tmp.getRoot(), 0, null);
        try {
            installer.downAndIntall(server.url("/shop.apk"), "saved.apk");
            Intent install = waitForStart();
            // in the app's own folder, not shared storage
            File saved = new File(activity.getFilesDir(), "saved.apk");
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(Uri.fromFile(saved), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(4, saved.length());
        } finally {
            server.stop();
        }
    }

    @Test public void aLocalPathInstallsWithoutDownloading() {
        // A local path is joined with the file name and the intent is started before the looper is
        // idled, with no dialog ever created.
        installer.downAndIntall("/sdcard/apps", "shop.apk");
        assertEquals(Uri.fromFile(new File("/sdcard/apps", "shop.apk")), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void aFailedDownloadOffersToRetry() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the download cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        installer.downAndIntall("http://127.0.0.1:" + port + "/shop.apk", "shop.apk");
        assertNull(waitForStart());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载失败了", shadowOf(failed).getTitle().toString());
        assertTrue(failed.isShowing());
    }

    @Test public void aMissingApkIsNotInstalled() throws Exception {
        PageServer server = new PageServer(tmp.getRoot(), 0, null);
        try {
            installer.downAndIntall(server.url("/missing.apk"), "shop.apk");
            // A file absent from the server ends like an unreachable host: no install intent and
            // the same failure dialog title.
            assertNull(waitForStart());
            assertEquals("下载失败了", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        } finally {
            server.stop();
        }
    }
}
