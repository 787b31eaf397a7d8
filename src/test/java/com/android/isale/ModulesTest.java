/*
 * Covers picking favourite modules, the module host with its child tabs and camera upload, modules
 * that give a full address, downloading and installing a native module's APK, and the update check
 * against SERVER. loggedIn logs in as zl001 through MainTabsTest.login, so each test starts in a
 * new process with that account's stored modules. The camera test registers MediaProvider, the
 * small content provider defined here, so a camera intent can return a file URI. downloadOf finds
 * a queued download by its URL and checks that the prefs recorded its id. That recorded id is what
 * the completion broadcast in the native-module test relies on.
 */
package com.android.isale;

import static com.android.isale.IsaleTestSupport.SERVER;
import static com.android.isale.IsaleTestSupport.settle;
import static com.android.isale.MainTabsTest.idle;
import static com.android.isale.MainTabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.isale.common.CommonTestUpdateListener;
import com.android.isale.common.ShUtil;
import com.android.isale.constants.Configs;
import com.android.isale.dao.ModuleDao;
import com.android.isale.domain.ModuleDomain;
import com.android.isale.entity.JsonTest;
import com.android.isale.entity.NetVersionInfoEntity;
import com.android.isale.web.WebCall;
import com.leaf.library.fir.FirUtil;
import com.leaf.library.http.HttpHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Favourites, the module host, APK download and the fir.im check. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ModulesTest {

    /**
     * The application context, used for intents, broadcasts and the DownloadManager.
     */
    private Context app;

    @Before
    public void loggedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The module tests all run as zl001, whose stored modules include the ZQ006 group and
        // ZQ003.
        MainTabsTest.login("zl001", "Zl123456");
    }

    @Test
    public void favouritesDrillDownBindEveryRowAndSave() throws Exception {
        AddFavorModelActivity a = Robolectric.buildActivity(AddFavorModelActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listView1);
        assertEquals(1, list.getCount()); // the group; the native module (type 3) is not offered
        View group = list.getChildAt(0);
        assertEquals("业务办理", text(group, R.id.textView1));
        // The arrow marks the row as a group that can be expanded.
        assertEquals(View.VISIBLE, group.findViewById(R.id.arrowImage).getVisibility());
        list.performItemClick(group, 0, 0);
        idle();
        // After the group expands, the list holds its 12 child modules.
        assertEquals(12, list.getCount());
        // Clicking row 1 selects it; row 11 is selected later, after scrolling.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // rows scrolled into view are bound too, not only those filled from the top
        list.setSelection(11);
        idle();
        int first = list.getFirstVisiblePosition();
        // A first visible position above 0 proves the list scrolled, so the loop checks recycled
        // rows.
        assertTrue(first > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(((com.android.isale.domain.ModuleDomain) list.getItemAtPosition(first + i)).getCname(),
                    text(row, R.id.textView1));
        }
        // The row for position 11 sits at child index 11 - first among the visible children.
        list.performItemClick(list.getChildAt(11 - first), 11, 11);
        idle();
        assertTrue(((CheckBox) list.getChildAt(11 - first).findViewById(R.id.checkBox1)).isChecked());
        a.findViewById(R.id.finishBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Favourites are saved under FAV_MODULE_ plus the account.
        String saved = ShUtil.getCommonSp().getString("FAV_MODULE_zl001", "");
        // The saved string holds the ids of rows 1 and 11 (ZQ006002, ZQ006012) and not that of row
        // 0 (ZQ006001).
        assertTrue(saved, saved.contains("ZQ006002") && saved.contains("ZQ006012") && !saved.contains("ZQ006001"));
    }

    @Test
    public void moduleHostShowsChildTabsAndUploadsAPhoto() throws Exception {
        Intent intent = new Intent(app, ModuleIndexActivityBack.class).putExtra("APP_NAME", "业务办理")
                .putExtra("APP_ID", "ZQ006").putExtra("MODULE_ID", "ZQ006003");
        ModuleIndexActivityBack a = Robolectric.buildActivity(ModuleIndexActivityBack.class, intent).setup().get();
        settle(); // icons
        assertEquals("业务办理", text(a, R.id.titleText));
        RadioGroup tabs = (RadioGroup) a.findViewById(R.id.radioGroup1);
        assertEquals(12, tabs.getChildCount());
        RadioButton third = (RadioButton) tabs.getChildAt(2);
        assertEquals("补换卡", third.getText().toString());
        assertTrue(third.isChecked());
        // Index 1 of getCompoundDrawables is the top drawable, where the tab icon loaded from the
        // server goes.
        Drawable icon = third.getCompoundDrawables()[1];
        assertNotNull(icon);
        WebView web = (WebView) a.findViewById(R.id.webView1);
        assertEquals(Configs.SERVER_URL + "/module/yewu/3", shadowOf(web).getLastLoadedUrl());
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(Configs.SERVER_URL).contains("ISALESESSION="));
        tabs.check(tabs.getChildAt(5).getId());
        // Checking the sixth tab loads its page, /module/yewu/6.
        assertEquals(Configs.SERVER_URL + "/module/yewu/6", shadowOf(web).getLastLoadedUrl());

        // the page asks for the camera; the photo comes back to its callback through webview.base64File
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "js-call://camera/onPhoto"));
        // Asking for the camera URL starts an image-capture intent for a result.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        // The 64 by 48 photo comes back in the data extra, as a camera without an output path
        // returns it.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        String js = shadowOf(web).getLastLoadedUrl();
        // The page's callback receives a call to webview.base64File with the saved file's path,
        // plus the type jpg and the platform.
        assertTrue(js, js.startsWith("javascript:onPhoto('webview.base64File(\"") && js.endsWith("','jpg','','Android')"));
        // The path is the text between (" and ") in that URL.
        String path = js.substring(js.indexOf("(\"") + 2, js.indexOf("\")"));
        WebCall bridge = (WebCall) shadowOf(web).getJavascriptInterface("webview");
        byte[] jpeg = Base64.decode(bridge.base64File(path), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // base64File returns the file as Base64 JPEG; decoding it gives back a 64-pixel-wide
        // image.
        assertEquals(64, back.getWidth());

        // a camera that saved to the path it was given answers with an empty intent: that photo is sent
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "js-call://camera/onPhoto");
        camera = shadowOf(a).getNextStartedActivityForResult();
        String saved = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        try (FileOutputStream out = new FileOutputStream(saved)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo was written to that path beforehand, so an empty result intent still sends the
        // saved file.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("webview.base64File(\"" + saved + "\")"));

        // a file input (Android 5.0 and later) takes a photo too; a cancelled one gets nothing
        Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Returning true means the app takes over the file chooser and starts the camera.
        assertTrue(chrome.onShowFileChooser(web, files -> chosen[0] = files, null));
        camera = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The chosen URI's file decodes to the 64-pixel-wide photo.
        assertEquals(64, BitmapFactory.decodeFile(chosen[0][0].getPath()).getWidth());
        assertTrue(chrome.onShowFileChooser(web, files -> chosen[0] = files, null));
        // A cancelled camera hands the callback null, so nothing is chosen.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    /** The device's media provider as far as a camera intent needs it: a scanned file keeps its file URI. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider be created and used.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries, inserts, deletes and updates do nothing here: they return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void moduleWithAFullAddressOpensThatAddress() throws Exception {
        // A module URL that is already a full https address must be opened unchanged, without
        // SERVER_URL in front.
        String url = "https://pages.example/yewu/1";
        ModuleDomain module = new ModuleDao().get("ZQ006001");
        module.setUrl(url);
        // The change is written back through ModuleDao, so the grid built next reads the new URL.
        new ModuleDao().update(module);
        IndexTabActivity tabs = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
        ShUtil.lanuchModule(tabs, module);
        assertEquals(url, shadowOf(tabs).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
        GridView grid = (GridView) tabs.findViewById(R.id.gridview);
        // The loop finds the module's grid cell by id, since its position depends on the stored
        // order.
        for (int i = 0; i < grid.getCount(); i++) {
            ModuleDomain m = (ModuleDomain) grid.getItemAtPosition(i);
            if (m != null && m.getId().equals("ZQ006001")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        assertEquals(url, shadowOf(tabs).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
    }

    @Test
    public void nativeModuleDownloadsItsApkAndOpensTheInstaller() throws Exception {
        IndexTabActivity tabs = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
        // ZQ003 is a native module, so launching it asks to download its APK instead of opening a
        // page.
        ShUtil.lanuchModule(tabs, new ModuleDao().get("ZQ003"));
        idle();
        DialogFragment confirm = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("DialogBuilder");
        assertEquals("确认下载 签字？", text(confirm.getView(), R.id.dialog_content));
        confirm.getView().findViewById(R.id.dialog_sure).performClick();
        // Confirming the dialog queues the download and shows the start toast.
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        long id = downloadOf(SERVER.getUrl() + "/download/qianzi.apk");

        // the device's DownloadManager finishes: the receiver opens the installer for a recorded id
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // idle lets the receiver handle the broadcast on the main thread.
        idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer intent carries the APK MIME type and points at the downloaded qianzi.apk.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("qianzi.apk"));
        // An id 100 higher was never recorded, so this completion starts nothing; the next started
        // activity comes from the notification click.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    /** The id of the queued download of url, checked against its record in the prefs. */
    private long downloadOf(String url) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Robolectric hands out small download ids, so scanning ids 0 to 99 finds any request
        // queued in the test.
        for (long id = 0; id < 100; id++) {
            DownloadManager.Request r = dm.getRequest(id);
            if (r != null && url.equals(shadowOf(r).getUri().toString())) {
                // The app must have recorded the id under ATTACHMENT_FILE plus the id, which the
                // completion receiver relies on.
                assertTrue(ShUtil.getCommonSp().contains("ATTACHMENT_FILE" + id));
                return id;
            }
        }
        // Thrown when no queued request matches the URL.
        throw new AssertionError("no download of " + url);
    }

    @Test
    public void firCheckOffersTheNewerBuild() throws Exception {
        // The fir.host property points the update check at SERVER.
        System.setProperty("fir.host", SERVER.getUrl());
        FirUtil.init("5a1b2c3d4e", "f1r70ken");
        IndexTabActivity tabs = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
        FirUtil.testUpdate(tabs, new CommonTestUpdateListener(true, true));
        // The check runs off the main thread, so await polls for its dialog.
        MainTabsTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the changelog that SERVER returns for the newer build.
        assertEquals("修复扫码与手势密码问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("开始更新", ShadowToast.getTextOfLatestToast());
        // Accepting queues the 1.1 APK through DownloadManager, and downloadOf checks that its id
        // was recorded.
        downloadOf(SERVER.getUrl() + "/download/isale-1.1.apk");

        // the same answer read by the version entities
        NetVersionInfoEntity v = JsonTest.stringToNetVersionInfo(HttpHelper.getInstance().executeRequest(
                HttpHelper.createGetRequest(SERVER.getUrl() + "/api/v2/app/version/5a1b2c3d4e?token=f1r70ken", null, null)));
        // The same version endpoint, parsed by JsonTest, gives version 1.1 and the install URL
        // that was downloaded above.
        assertEquals("1.1", v.getVersionShort());
        assertEquals(SERVER.getUrl() + "/download/isale-1.1.apk", v.getInstallUrl());
    }
}
