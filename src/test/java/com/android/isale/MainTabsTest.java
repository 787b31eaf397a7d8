/*
 * Covers the screens reached after login: the home grid's module cells and buttons, WebActivity's
 * session cookie, back handling and timeout redirect, the reset-password page, and each entry on
 * the settings tab, including the version check. login and loggedIn give each test a new process
 * with a stored user and an IndexTabActivity. The static helpers login, text, idle and await are
 * shared with other tests. click presses a view, settles and returns the activity it started.
 * assertPage checks that such an intent opens WebActivity on SERVER_URL plus a path under a title.
 * Started activities are cleared after setup, so each getNextStartedActivity sees only what the
 * test itself caused.
 */
package com.android.isale;

import static android.os.Looper.getMainLooper;
import static com.android.isale.IsaleTestSupport.SERVER;
import static com.android.isale.IsaleTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.isale.constants.Configs;
import com.android.isale.update.MobileUpdateUtil;
import com.android.isale.web.WebCall;
import com.leaf.library.http.HttpHelper;
import com.valvanex.android.base.BaseSupport;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The home grid, WebActivity, the settings tab (the QR scan is CaptureActivityTest). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainTabsTest {

    /**
     * Built in loggedIn for each test; the click helper and the settings checks read from it.
     */
    private IndexTabActivity tabs;

    /** A login as other apps make it (ThirdLoginActivity) against the stand-in, in a new process. */
    static void login(String account, String password) throws Exception {
        // A new process first, so the login's stored user and cookie are the only ones present.
        IsaleTestSupport.newProcess();
        Robolectric.buildActivity(ThirdLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ThirdLoginActivity.class).putExtra("t_account", account).putExtra("t_password", password)).setup();
        settle();
        // Clears the IndexTabActivity that the login starts, so later checks of started activities
        // do not see it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs only the tasks due now on the paused main looper, without advancing its clock.
        shadowOf(getMainLooper()).idle();
    }

    @Before
    public void loggedIn() throws Exception {
        login("ls001", "Pass6789");
        tabs = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
        settle();
        // Clears what building the tabs started, for the same reason as in login.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private Intent click(int id) throws InterruptedException {
        tabs.findViewById(id).performClick();
        settle();
        // Returns null when the press started nothing.
        return shadowOf(tabs).getNextStartedActivity();
    }

    private static void assertPage(Intent intent, String path, String title) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // Pages are expected as SERVER_URL plus the path, passed in the WEBVIEW_URL extra, with
        // the title in WEBVIEW_TITLE.
        assertEquals(Configs.SERVER_URL + path, intent.getStringExtra("WEBVIEW_URL"));
        assertEquals(title, intent.getStringExtra("WEBVIEW_TITLE"));
    }

    @Test
    public void homeGridShowsStoredModulesWithServerIconsAndOpensPages() throws Exception {
        GridView grid = (GridView) tabs.findViewById(R.id.gridview);
        assertEquals(4, grid.getCount()); // 开户, 缴费, 签字 and one padding cell
        assertEquals("开户", text(grid.getChildAt(0), R.id.name));
        // The icons are bitmaps fetched from the server for each module.
        Bitmap icon1 = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.pic)).getDrawable()).getBitmap();
        Bitmap icon2 = ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.pic)).getDrawable()).getBitmap();
        assertEquals(48, icon1.getWidth());
        // The two icons differ at their centre pixel (24, 24 in a 48-pixel icon), so each cell
        // shows its own icon rather than one shared image.
        assertNotEquals(icon1.getPixel(24, 24), icon2.getPixel(24, 24));
        // The padding cell fills out the last grid row and shows no picture.
        assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.pic).getVisibility());

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertPage(shadowOf(tabs).getNextStartedActivity(), "/module/jiaofei", "缴费");
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        // Clicking the padding cell opens nothing.
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
        assertPage(click(R.id.read_btn), "/appIndex/realNameCard", "读卡");
        assertPage(click(R.id.search), "/cust/index", "客户查询");
        assertPage(click(R.id.user), "/cust/personInfo", "客户信息");
    }

    @Test
    public void webActivityCarriesTheSessionAndEndsItOnTimeout() throws Exception {
        String url = Configs.SERVER_URL + "/module/kaihu";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra("WEBVIEW_URL", url).putExtra("WEBVIEW_TITLE", "开户")).setup().get();
        assertEquals("开户", text(web, R.id.titleText));
        WebView webView = (WebView) web.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The page's JavaScript reaches the app through a WebCall registered under the name
        // webview.
        assertTrue(shadow.getJavascriptInterface("webview") instanceof WebCall);
        // the page the server gives this session, with the cookie handed to the WebView
        Cookie session = BaseSupport.getCookieStore().getCookies().get(0);
        // The session cookie from the login's cookie store is copied into CookieManager for the
        // page's URL as name=value.
        assertTrue(CookieManager.getInstance().getCookie(url).contains(session.getName() + "=" + session.getValue()));
        // HttpHelper shares that cookie store, so the server answers with the page for this
        // session's user.
        String page = HttpHelper.getInstance().executeRequest(HttpHelper.createGetRequest(url, null, null));
        assertTrue(page, page.contains("开户：李四（ls001"));

        // back walks the page history first
        shadow.setCanGoBack(true);
        // When the WebView can go back, the back press goes back in page history once and keeps
        // the activity open.
        web.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());

        // a page asked for without the session redirects to SESSION_TIME_OUT, which ends it
        BaseSupport.clearCookie();
        // After clearCookie the same request has no session, and the server answers with a
        // redirect to SESSION_TIME_OUT.
        String redirect = pageRedirect(url);
        assertTrue(redirect, redirect.contains(Configs.SESSION_TIME_OUT));
        // The WebViewClient takes over that URL, starts the test login screen, broadcasts the
        // timeout event and finishes the page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        assertEquals(TestLoginActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.android.isale.EVENT_SESSION_TIMEOUT",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(web.isFinishing());

        // reset password from the login screen: a page of its own, open without a session
        IsaleTestSupport.timerService();
        // A new LoginActivity after the timeout; the reset-password link opens WebActivity for a
        // result.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.reset_pw).performClick();
        Intent reset = shadowOf(login).getNextStartedActivityForResult().intent;
        WebActivity resetPage = Robolectric.buildActivity(WebActivity.class, reset).setup().get();
        String resetUrl = shadowOf((WebView) resetPage.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(Configs.SERVER_URL + "/user/resetPassword", resetUrl);
        String resetHtml = HttpHelper.getInstance().executeRequest(HttpHelper.createGetRequest(resetUrl, null, null));
        // The reset page loads with the cookie store already cleared, so it needs no session.
        assertTrue(resetHtml.contains("重置密码"));
    }

    /** Runs the main looper until the condition holds (an AsyncTask's answer). */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The Location the server answers for a page request without a session. */
    private static String pageRedirect(String url) throws Exception {
        org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(url);
        // Redirects are turned off so that the 302 and its Location header can be read, not
        // followed.
        get.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
        org.apache.http.HttpResponse r = HttpHelper.getInstance().getHttpClient().execute(get);
        // Consuming the entity releases the connection, so HttpHelper's shared client can reuse
        // it.
        org.apache.http.util.EntityUtils.consume(r.getEntity());
        assertEquals(302, r.getStatusLine().getStatusCode());
        return r.getFirstHeader("Location").getValue();
    }

    @Test
    public void settingsTabShowsUserAndRunsEachEntry() throws Exception {
        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Switching to the settings tab only posts the change; idle runs it so the views exist.
        idle();
        assertEquals("李四", text(tabs, R.id.user_name));
        assertEquals("lisi", text(tabs, R.id.user_account));
        TextView machine = (TextView) tabs.findViewById(R.id.machine_name);
        // No reader make has been chosen yet, so the field is empty.
        assertEquals("", machine.getText().toString());

        // reader make: chosen in MachineListActivity, saved on back, shown on the tab's resume
        Intent pick = click(R.id.btn_check_machine);
        MachineListActivity list = Robolectric.buildActivity(MachineListActivity.class, pick).setup().get();
        ((RadioGroup) list.findViewById(R.id.listview)).check(R.id.sr);
        list.onBackPressed();
        // The tab's resume is called directly so it reads the make that MachineListActivity saved
        // on back.
        tabs.getSupportFragmentManager().getFragments().get(0).onResume();
        assertEquals("森锐", machine.getText().toString());

        assertPage(click(R.id.btn_chagne_position), "/set/position-switch", "职位切换");
        assertPage(click(R.id.btn_change_pw), "/user/change", "修改密码");
        assertPage(click(R.id.btn_help), "/fq/index", "帮助中心");
        Intent sms = click(R.id.btn_sms_share);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The SMS body is the sms_content string followed by an https link.
        assertTrue(sms.getStringExtra("sms_body").startsWith(tabs.getString(R.string.sms_content) + "https://"));
        Intent code = click(R.id.btn_code_share);
        CodeShareActivity share = Robolectric.buildActivity(CodeShareActivity.class, code).setup().get();
        share.findViewById(R.id.topbar_back_btn).performClick();
        assertTrue(share.isFinishing());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, click(R.id.btn_about)).setup().get();
        // The about screen shows the app's version name, 1.0, which is lower than the 1.1 on the
        // server.
        assertEquals("1.0", text(about, R.id.versionText));

        // version check: the server has 1.1 for this app: the dialog opens its download page
        tabs.findViewById(R.id.btn_check_version).performClick();
        // The version check answers off the main thread, so await polls until the dialog appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示：有新版更新", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the server's download page for 1.1 as a VIEW intent.
        assertEquals(SERVER.getUrl() + "/download/isale-1.1.html",
                shadowOf(tabs).getNextStartedActivity().getDataString());
        // a failed check (an app the server doesn't know) is told on the main thread
        MobileUpdateUtil.init("com.example.unknown");
        // An unknown package name makes the check fail, and the failure toast must still appear on
        // the main thread.
        tabs.findViewById(R.id.btn_check_version).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("版本获取失败", ShadowToast.getTextOfLatestToast());
        // The package name is put back after the failure check.
        MobileUpdateUtil.init("com.chinatelecom.zhejiang.isale");
    }
}
