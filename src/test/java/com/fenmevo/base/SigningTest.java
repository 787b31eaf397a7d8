/*
 * Robolectric tests, with native graphics, for the e-signature flow as a user goes through it.
 * MainActivity starts PdfList, which loads an order's contracts from SignServer. From there the
 * user opens a contract in MuPDFActivity, signs it in Sign_View_Activity, takes photos in
 * TakePicture and submits. setUp points external storage at one folder per process, starts a
 * SignServer on port 0, and passes its address and store folder through the azt.server and
 * azt.store system properties; tearDown stops it. Robolectric does not launch started activities,
 * so next, start and finishInto build each one from its intent and hand its result back to the
 * parent, idling the main looper after each step. Assertions read static lists on PdfList and
 * TakePicture, which carry state between screens, and waitUntil polls up to 30 seconds for
 * background work.
 */
package com.fenmevo.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.Sign_View;
import com.evnelia.Sign_View_Activity;
import com.fenmevo.pdf.MuPDFActivity;
import com.fenmevo.saferycom.SignServer;
import com.mitavan.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The jobs of the e-signature module, from the demo com.mitavan.MainActivity, against the signing server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SigningTest {
    /**
     * The folder name includes the process id. Two runs on one machine get different folders,
     * while every test of one run shares the same one.
     */
    private static final File SDCARD = new File(System.getProperty("java.io.tmpdir"), "signing-test-sdcard-" + ProcessHandle.current().pid());
    /**
     * A new server is started before each test and stopped after it.
     */
    private SignServer server;
    /**
     * The demo activity last built by openPdfList. leavingReturnsState1 hands a PdfList result
     * back to it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // one external storage for the whole run (Util.TmpFile and the FileProvider's root are kept statically),
        // apart from other runs on this machine: PdfList empties its folder at start
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // The store property is set before the server starts. The server property is set after,
        // because the port is known only once the server runs.
        System.setProperty("azt.store", Files.createTempDirectory("saferycom").toString());
        server = SignServer.start(0);
        System.setProperty("azt.server", "127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // the demo starts PdfList, which fetches the order's contracts and downloads them
    @Test
    public void loadsTheOrderAfterThePermissionGrant() {
        // Here the permission is granted through the request, not beforehand. Two contracts then
        // load. The first, 入网协议, has one box on page 1. The second has a null box entry and a
        // non-empty downloaded file.
        PdfList list = openPdfList(false);
        assertEquals("证件拍照", text(list, "attion"));
        assertEquals(2, PdfList.mArrayPdf.size());
        assertEquals("入网协议", PdfList.mArrayPdf.get(0).mName);
        assertTrue(new File(PdfList.mArrayPdf.get(1).mPath).length() > 0);
        assertEquals(1, PdfList.mArraySingInfo.get(0).get(0).mPage);
        assertNull(PdfList.mArraySingInfo.get(1));
        ListView lv = (ListView) view(list, "list");
        assertEquals(2, lv.getAdapter().getCount());
        PdfList.GetPdf retry = list.new GetPdf();   // what "重试" runs
        // Running GetPdf a second time must leave one sign keyword, so a retry does not add a
        // duplicate.
        retry.execute();
        waitUntil(() -> retry.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(1, PdfList.mArraySignKeyword.size());
    }

    @Test
    public void unknownOrderShowsTheServerMessageAndCancelReturnsState1() {
        grantAll();
        // Order ID 0 is unknown to the server. Its message must appear in a dialog, and the
        // negative button ends PdfList with state 1, reason 用户返回.
        PdfList list = start(PdfList.class, new Intent().putExtra("jsondata", "{\"OrderID\":\"0\"}"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("工单不存在"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(list, "{\"state\":1,\"reason\":\"用户返回\"}");
    }

    // a contract opens in the viewer with its pages; a contract without boxes returns safely
    @Test
    public void viewsTheContractPages() {
        PdfList list = openPdfList(true);
        // Contract 0 must open with two page views, the first with over 100 dark pixels, and a tip
        // counting 0 of 1 signatures.
        MuPDFActivity viewer = openContract(list, 0);
        ViewGroup doc = (ViewGroup) view(viewer, "docview");
        assertEquals(2, doc.getChildCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) doc.getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(darkPixels(page) > 100);
        assertEquals("共2页  签名0/1", text(viewer, "pdftip"));
        finishInto(list, viewer);

        // Contract 1 shows one page and no boxes. Leaving it must not mark it signed.
        MuPDFActivity notice = openContract(list, 1);
        assertEquals("共1页  签名0/0", text(notice, "pdftip"));
        finishInto(list, notice);
        assertFalse(PdfList.mArrayPdf.get(1).mSigned);
    }

    // the signing pad draws through the native pen, "重签" clears, confirm signs every box
    @Test
    public void signsOnThePadAndTheViewerShowsTheSignature() throws Exception {
        PdfList list = openPdfList(true);
        MuPDFActivity viewer = openContract(list, 0);
        Sign_View_Activity pad = openPad(viewer);
        Sign_View sv = (Sign_View) view(pad, "sign_view");
        // The pad must already be laid out with a non-zero width, or the touches would fall
        // outside it.
        assertTrue(sv.getWidth() > 0);
        stroke(sv);
        assertTrue(darkPixels(sv.mSCBitmap) > 50);
        // bt1 must clear the drawing back to zero dark pixels.
        view(pad, "bt1").performClick();
        assertEquals(0, darkPixels(sv.mSCBitmap));
        stroke(sv);
        // After a new stroke, bt2 must return RESULT_OK, write aztsdk/sign.png with ink, and fill
        // the box's picture and base64 text.
        view(pad, "bt2").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        File png = new File(pad.getFilesDir(), "aztsdk/sign.png");
        assertTrue(darkPixels(BitmapFactory.decodeFile(png.getPath())) > 50);
        SginInfo box = PdfList.mArraySingInfo.get(0).get(0);
        assertNotNull(box.mSignPicBmp);
        assertFalse(box.base64.isEmpty());
        finishInto(viewer, pad);
        // Once the result reaches the viewer, the tip reads 1/1. Back in the list, both contracts
        // count as signed and row 0's item_iv holds no drawable.
        assertEquals("共2页  签名1/1", text(viewer, "pdftip"));
        finishInto(list, viewer);
        assertTrue(PdfList.mArrayPdf.get(0).mSigned && PdfList.mArrayPdf.get(1).mSigned);
        assertNull(((ImageView) ((ListView) view(list, "list")).getChildAt(0).findViewById(id(list, "id", "item_iv"))).getDrawable());
    }

    @Test
    public void aBareTapDoesNotHandOnAStaleSignature() throws Exception {
        PdfList list = openPdfList(true);
        Sign_View_Activity pad = openPad(openContract(list, 0));
        // An all-black sign.png from an earlier signature is planted first. A tap with no movement
        // must not count as signing.
        File png = new File(pad.getFilesDir(), "aztsdk/sign.png");
        png.getParentFile().mkdirs();
        Bitmap old = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        old.eraseColor(Color.BLACK);
        old.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        Sign_View sv = (Sign_View) view(pad, "sign_view");
        touch(sv, MotionEvent.ACTION_DOWN, 50, 50);
        touch(sv, MotionEvent.ACTION_UP, 50, 50);
        // bt2 must toast 请签名, keep the pad open, and leave the box without a picture, even though
        // an old sign.png exists.
        view(pad, "bt2").performClick();
        assertEquals("请签名", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        assertNull(PdfList.mArraySingInfo.get(0).get(0).mSignPicBmp);
    }

    @Test
    public void theSizedSaveFitsThePadAndKeepsItDrawable() {
        // A bare Sign_View laid out at 300×400, with no activity around it.
        Sign_View sv = new Sign_View(RuntimeEnvironment.getApplication());
        sv.layout(0, 0, 300, 400);
        stroke(sv);
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fit.png");
        // Saving into 100×100 fits by min(100/300, 100/400) = 0.25, giving 75×100. The stroke's
        // right end at x 200 maps to x 50, so columns 75–99 stay free of ink. The view's own
        // bitmap must survive the save unrecycled.
        assertTrue(sv.Save(png.getPath(), png.getPath() + ".data", 100, 100));
        assertFalse(sv.mSCBitmap.isRecycled());
        Bitmap fit = BitmapFactory.decodeFile(png.getPath());
        assertTrue(darkPixels(fit) > 0);
        assertEquals(0, darkPixels(Bitmap.createBitmap(fit, 75, 0, 25, 100)));   // 300x400 fits as 75x100
    }

    // photos through the camera app and the FileProvider, with watermark, delete and keep
    @Test
    public void takesDeletesAndKeepsPhotos() throws Exception {
        PdfList list = openPdfList(true);
        // The attion button opens TakePicture.
        view(list, "attion").performClick();
        TakePicture take = next(list, TakePicture.class);
        ShadowActivity.IntentForResult shot = addPhoto(take);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera's output is a content URI on the app's own package authority, the
        // FileProvider.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals(take.getPackageName(), out.getAuthority());
        assertEquals(1, TakePicture.mPhotoList.size());
        String small = TakePicture.mPhotoList.get(0);
        // Only the _small.jpg copy is kept in mPhotoList, and the full-size JPEG next to it must
        // be gone.
        assertTrue(small.endsWith("_small.jpg") && new File(small).length() > 0);
        assertFalse(new File(small.replace("_small.jpg", ".jpg")).exists());

        ListView lv = (ListView) view(take, "list");
        // The list shows one more row than there are photos; addPhoto taps the last row to shoot.
        // The first row's del button is visible and removes the photo.
        assertEquals(2, lv.getAdapter().getCount());
        View del = lv.getChildAt(0).findViewById(id(take, "id", "del"));
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        assertEquals(0, TakePicture.mPhotoList.size());
        addPhoto(take);
        view(take, "bt2").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
        finishInto(list, take);
    }

    @Test
    public void keepsAPhotoTakenWhileTheScreenWasRecreated() throws Exception {
        // The camera is started from the first row and the photo file written. The activity is
        // then recreated before the result arrives.
        openPdfList(true);
        ActivityController<TakePicture> c = Robolectric.buildActivity(TakePicture.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) view(c.get(), "list")).getChildAt(0).findViewById(id(c.get(), "id", "img")).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(c.get()).getNextStartedActivityForResult();
        writePhoto(shot);
        c.recreate();
        // The result intent is null because the photo was written to EXTRA_OUTPUT. The new
        // instance must still add the photo to the static mPhotoList.
        c.get().onActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, TakePicture.mPhotoList.size());
    }

    // submit checks reading and signing, the server refuses without the ID photo, then saves and stamps
    @Test
    public void submitsTheSignedOrder() throws Exception {
        PdfList list = openPdfList(true);
        // Submitting first with no contract read must be refused with a toast, leaving the loading
        // overlay hidden.
        view(list, "bt2").performClick();
        assertEquals("入网协议文件尚未阅读", ShadowToast.getTextOfLatestToast());
        assertOverlayHidden(list);

        signOnce(list);
        // With the contract signed but no ID photo, the server refuses. The submit button must
        // stay enabled so the user can try again.
        view(list, "bt2").performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("上传失败"));
        assertEquals("上传失败:请上传证件照片", ShadowToast.getTextOfLatestToast());
        assertOverlayHidden(list);
        assertTrue(view(list, "bt2").isEnabled());

        view(list, "attion").performClick();
        TakePicture take = next(list, TakePicture.class);
        addPhoto(take);
        view(take, "bt2").performClick();
        finishInto(list, take);
        // With a photo added, submit must succeed with state 0, reason 业务受理完成.
        view(list, "bt2").performClick();
        waitUntil(list::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertResult(list, "{\"state\":0,\"reason\":\"业务受理完成\"}");
        // The server's store folder 2015070895442 must hold a signed PDF larger than the original,
        // plus the photo. No log line may mention photolist.
        File saved = new File(server.store(), "2015070895442");
        assertTrue(new File(saved, "signed-0.pdf").length() > new File(saved, "0.pdf").length());
        assertTrue(new File(saved, "photo-0.png").exists());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("photolist")));

        // Submitting the same order again is answered with 该工单已存在 but still ends with state 0.
        PdfList again = openPdfList(true);
        signOnce(again);
        view(again, "attion").performClick();
        TakePicture take2 = next(again, TakePicture.class);
        addPhoto(take2);
        finishInto(again, take2);
        view(again, "bt2").performClick();
        waitUntil(again::isFinishing);
        assertEquals("该工单已存在", ShadowToast.getTextOfLatestToast());
        assertResult(again, "{\"state\":0,\"reason\":\"业务受理完成\"}");
    }

    @Test
    public void anUnsignedBoxIsRefusedAndTheOverlayHidden() {
        PdfList list = openPdfList(true);
        // The contracts are marked signed by hand while their boxes stay empty. The box-level
        // check must catch that and name 签名1 of 入网协议.
        for (PdfListInfo info : PdfList.mArrayPdf) info.mSigned = true;
        view(list, "bt2").performClick();
        assertEquals("入网协议文件签名1尚未签名", ShadowToast.getTextOfLatestToast());
        assertOverlayHidden(list);
    }

    // leaving by the title back, the back key and the home key returns state 1, which the demo shows
    @Test
    public void leavingReturnsState1() {
        PdfList list = openPdfList(true);
        // The title back button ends with reason 用户取消签字. The demo toasts that JSON once the result
        // reaches it.
        view(list, "back").performClick();
        assertResult(list, "{\"state\":1,\"reason\":\"用户取消签字\"}");
        finishInto(main, list);
        assertEquals("{\"state\":1,\"reason\":\"用户取消签字\"}", ShadowToast.getTextOfLatestToast());

        PdfList keyed = openPdfList(true);
        // The back key ends with reason 用户返回.
        keyed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertResult(keyed, "{\"state\":1,\"reason\":\"用户返回\"}");

        PdfList homed = openPdfList(true);
        // A close-system-dialogs broadcast with reason recentapps leaves the screen open, while
        // reason homekey ends it with 用户返回.
        homed.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(homed.isFinishing());
        homed.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(homed, "{\"state\":1,\"reason\":\"用户返回\"}");
    }

    // the hand-entry launcher opens and starts PdfList with the server in its field (azt.server)
    @Test
    public void testAztActivityStartsPdfListWithTheGivenServer() {
        TestAztActivty t = Robolectric.buildActivity(TestAztActivty.class).setup().get();
        // TestAztActivty prefills order TESTAPP1585546710377. Its sure button starts PdfList,
        // which loads 实名登记表 with two boxes on the first contract.
        EditText order = t.findViewById(com.android.isale.R.id.et_order);
        assertEquals("TESTAPP1585546710377", order.getText().toString());
        t.findViewById(com.android.isale.R.id.btn_sure).performClick();
        PdfList list = next(t, PdfList.class);
        grant(list);
        waitUntil(() -> view(list, "mNomal").getVisibility() == View.VISIBLE);
        assertEquals("实名登记表", PdfList.mArrayPdf.get(0).mName);
        assertEquals(2, PdfList.mArraySingInfo.get(0).size());
    }

    // helpers: a refused download, an MD5 with a leading zero, a scaled encrypted image, version parts
    @Test
    public void helpersGiveTheRightResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getFilesDir(), "helper");
        // The server refuses /saferycom/pdf/0/0.pdf, so DownLoadFile must return something other
        // than OK.
        assertNotEquals("OK", NetHttp.DownLoadFile("http://" + System.getProperty("azt.server") + "/saferycom/pdf/0/0.pdf", f.getPath()));
        Files.write(f.toPath(), "order 0".getBytes());
        // The digest of "order 0" starts with a zero, and it must be kept in the 32-character
        // string.
        assertEquals("015833d8556b750aa71af6ac0cc7781b", Util.getMd5OfFileEx(f, false));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 400×400 PNG is XOR-ed with Util.SEED and written to the file. Decoding it for 100×100
        // must give a width of 50.
        Files.write(f.toPath(), Util.xor(png.toByteArray(), Util.SEED));
        assertEquals(50, Util.getScaledEncryptedBitmap(f, 100, 100).getWidth());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        // With version 1.9 installed, 1.10 and 1.9.1 count as newer and 1.9 does not. This means
        // the parts are compared as numbers, not as text.
        assertTrue(Util.isNeedUpdate(app, "1.10") && Util.isNeedUpdate(app, "1.9.1") && !Util.isNeedUpdate(app, "1.9"));
    }

    // ---- the way a user goes through the screens

    private PdfList openPdfList(boolean granted) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The demo's btn starts PdfList for a result. When granted is true, permissions are
        // granted before PdfList is built, so no request is needed.
        main.findViewById(com.mitavan.R.id.btn).performClick();
        if (granted) grantAll();
        PdfList list = next(main, PdfList.class);
        if (!granted) {
            // a device creates nothing on external storage before the grant
            Util.DeleteFile(new File(Util.TmpFile));
            new File(Util.TmpFile).delete();
            grant(list);
        }
        // Waits for the normal view or a dialog, then requires that no dialog appeared, so a load
        // error fails here.
        waitUntil(() -> view(list, "mNomal").getVisibility() == View.VISIBLE
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        return list;
    }

    private static void grantAll() {
        // Grants storage write and camera. These are the two permissions that grant answers for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Answers the activity's last permission request, if there is one, like a user allowing it.
     * The results array has two GRANTED codes, one for each permission grantAll grants.
     */
    private static void grant(Activity a) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked == null) return;
        grantAll();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    private MuPDFActivity openContract(PdfList list, int row) {
        ListView lv = (ListView) view(list, "list");
        // Taps a list row and builds the viewer from the intent PdfList started. The viewer's
        // intent must be ACTION_VIEW.
        lv.performItemClick(lv.getChildAt(row), row, row);
        MuPDFActivity viewer = next(list, MuPDFActivity.class);
        assertEquals(Intent.ACTION_VIEW, viewer.getIntent().getAction());
        return viewer;
    }

    private Sign_View_Activity openPad(MuPDFActivity viewer) {
        // The viewer's sign button starts the pad. The extra idle runs work posted during the
        // pad's start before any touch arrives.
        view(viewer, "sign").performClick();
        Sign_View_Activity pad = next(viewer, Sign_View_Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return pad;
    }

    /**
     * One full signature on contract 0, with the results handed back in order: pad to viewer, then
     * viewer to list.
     */
    private void signOnce(PdfList list) {
        MuPDFActivity viewer = openContract(list, 0);
        Sign_View_Activity pad = openPad(viewer);
        stroke((Sign_View) view(pad, "sign_view"));
        view(pad, "bt2").performClick();
        finishInto(viewer, pad);
        finishInto(list, viewer);
    }

    /** The camera app: writes a JPEG where TakePicture asked for it and returns RESULT_OK. */
    private ShadowActivity.IntentForResult addPhoto(TakePicture take) throws Exception {
        ListView lv = (ListView) view(take, "list");
        shadowOf(Looper.getMainLooper()).idle();
        // The last row's img starts the camera. writePhoto then puts the file where the output URI
        // points, and RESULT_OK comes back with no data.
        lv.getChildAt(lv.getAdapter().getCount() - 1).findViewById(id(take, "id", "img")).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(take).getNextStartedActivityForResult();
        writePhoto(shot);
        shadowOf(take).receiveResult(shot.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shot;
    }

    private static void writePhoto(ShadowActivity.IntentForResult shot) throws Exception {
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Relies on the output URI's last path segment being the file's name inside Util.TmpFile.
        File file = new File(Util.TmpFile, out.getLastPathSegment());
        // A 600×400 image in one colour, compressed to JPEG at quality 90.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 180, 120));
        try (FileOutputStream o = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    private static void stroke(Sign_View sv) {
        // Goes down at (40, 60), makes ten moves 15 px apart that alternate y between 90 and 60,
        // and lifts at (200, 90). The zigzag leaves over 50 dark pixels.
        touch(sv, MotionEvent.ACTION_DOWN, 40, 60);
        for (int i = 1; i <= 10; i++) touch(sv, MotionEvent.ACTION_MOVE, 40 + i * 15, 60 + (i % 2) * 30);
        touch(sv, MotionEvent.ACTION_UP, 200, 90);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same uptime, with meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peeks rather than takes the started intent, so finishInto can take the same intent later
        // when it hands back the result.
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertNotNull(cls.getSimpleName() + " not started", started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return start(cls, started.intent);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start and resume. Idling then runs the work queued on the main
        // looper.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Hands the finished child's result to the activity that started it, as the system does. */
    private static void finishInto(Activity parent, Activity child) {
        // Finishes the child if it has not finished itself, then takes the parent's next
        // started-for-result intent and replays the child's code and intent to it. The parent's
        // next intent must belong to this child, which the tests' call order keeps.
        if (!child.isFinishing()) child.finish();
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertResult(Activity a, String json) {
        // Every exit, cancel included, must report RESULT_OK. The state travels in the jsondata
        // string.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(json, shadowOf(a).getResultIntent().getStringExtra("jsondata"));
    }

    private static void assertOverlayHidden(Activity a) {
        View overlay = a.findViewById(id(a, "id", "mLodingtext"));
        // Counts as hidden when the view is missing from the layout or not shown.
        assertTrue(overlay == null || !overlay.isShown());
    }

    private static int id(Activity a, String type, String name) {
        return MResource.getIdByName(a.getApplicationContext(), type, name);
    }

    private static View view(Activity a, String name) {
        return a.findViewById(id(a, "id", name));
    }

    private static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    /**
     * Counts pixels with alpha over 128 and each colour channel under 100. White and transparent
     * pixels add nothing.
     */
    private static int darkPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                if (Color.alpha(c) > 128 && Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) n++;
            }
        return n;
    }

    private static void waitUntil(BooleanSupplier done) {
        // Checks every 20 ms, idling the main looper between checks, and fails once 30 seconds
        // have passed. An interrupt is rethrown as an unchecked exception.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
