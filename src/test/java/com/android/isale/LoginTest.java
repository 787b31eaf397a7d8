/*
 * Drives the login screens under Robolectric with a paused main looper and checks what a login
 * against SERVER leaves behind: toasts, activity results, the stored user and the stored modules.
 * Each test starts from IsaleTestSupport.newProcess in setUp. The helpers build LoginActivity,
 * fill an EditText and press a view. Because click calls settle, the request a press starts has
 * answered before the next assertion runs. A code is only read back from SERVER.issuedCode after
 * the check-code button has been pressed, so that press must come before the code is typed.
 */
package com.android.isale;

import static android.os.Looper.getMainLooper;
import static com.android.isale.IsaleTestSupport.SERVER;
import static com.android.isale.IsaleTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.isale.common.ShUtil;
import com.android.isale.dao.ModuleDao;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.domain.ModuleDomain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Account login, phone login and the login for other apps, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the user, last user and modules asserted below can only come
        // from that test's own login.
        IsaleTestSupport.newProcess();
        IsaleTestSupport.timerService();
    }

    private static LoginActivity login() {
        // setup() runs create, start and resume, so the views can be looked up as soon as this
        // returns.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        // With the looper paused, work posted by the click would not run without settle, and the
        // toast or result would not exist yet.
        settle();
    }

    @Test
    public void accountLoginWithCheckCodeOpensIndex() throws Exception {
        IsaleTestSupport.grantStartPermissions();
        TestLoginActivity hub = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
        // The hub starts LoginActivity for a result; that same intent is passed back in
        // receiveResult below, so the result matches the hub's request.
        Intent loginIntent = shadowOf(hub).getNextStartedActivityForResult().intent;
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

        type(a, R.id.account, "zs001");
        type(a, R.id.pw, "Abc12345");
        click(a, R.id.check_btn);
        String code = SERVER.issuedCode("zs001");
        assertNotNull(code);
        // The toast shows the bound phone number with its middle digits masked.
        assertEquals("验证码已发送至138****0001", ShadowToast.getTextOfLatestToast());
        Button checkBtn = (Button) a.findViewById(R.id.check_btn);
        // Right after a code is issued, the button shows the countdown, starting at 60s.
        assertEquals("60s", checkBtn.getText().toString());

        // a wrong code: the server's message, and the screen stays
        type(a, R.id.check, "abc");
        click(a, R.id.login_btn);
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
        // isFinishing stays false, which shows a wrong code leaves the screen open.
        assertFalse(a.isFinishing());

        type(a, R.id.check, code);
        click(a, R.id.login_btn);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        LocalUserDomain user = ShUtil.getNowUser();
        assertEquals("zs001", user.getAccount());
        assertEquals("张三", user.getName());
        assertEquals("CH0571001", user.getChannelNumber());
        assertEquals("zs001", ShUtil.getLastUser().getAccount());
        List<ModuleDomain> modules = new ModuleDao().find();
        // The login stores three modules, and each can be looked up by id through ModuleDao.get.
        assertEquals(3, modules.size());
        assertEquals("开户", new ModuleDao().get("ZQ001").getCname());

        // Only after the hub receives RESULT_OK does it start IndexTabActivity.
        shadowOf(hub).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals(IndexTabActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // the countdown ends and the button offers a new code; the display loop stops with it
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(62));
        // Sixty-two seconds of looper time run the 60-second countdown past its end, so the button
        // offers a new code again.
        assertEquals(a.getString(R.string.get_check_code_text), checkBtn.getText().toString());
        // A next scheduled task time of ZERO means nothing is queued, so the once-a-second display
        // loop stopped with the countdown.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void phoneLoginWithSeveralWorkCodesPicksOne() throws Exception {
        LoginActivity a = login();
        // The toggle switches to phone login, after which its label offers account login instead.
        click(a, R.id.loginTypeChange);
        assertEquals(a.getString(R.string.account_login),
                ((android.widget.TextView) a.findViewById(R.id.loginTypeChange)).getText().toString());
        type(a, R.id.accountPhone, "13800000001");
        // Typing the phone number starts the work-code lookup; settle waits for its answer before
        // the dialog is read.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.mylistView);
        // This number is bound to two work codes; picking index 1 selects zs002, and the code is
        // then issued to that account.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("zs002", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);

        click(a, R.id.check_btn);
        String code = SERVER.issuedCode("zs002");
        assertNotNull(code);
        type(a, R.id.check, code);
        click(a, R.id.login_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("zs002", ShUtil.getNowUser().getAccount());
        assertEquals("西湖营业厅", ShUtil.getNowUser().getC5Name());
    }

    @Test
    public void phoneLoginWithOneWorkCodeTakesItAndNoneShowsTheMessage() throws Exception {
        LoginActivity a = login();
        click(a, R.id.loginTypeChange);
        // A number bound to a single work code takes it directly, without a choice dialog.
        type(a, R.id.accountPhone, "13900000002");
        settle();
        click(a, R.id.check_btn);
        String code = SERVER.issuedCode("ls001");
        assertNotNull(code);
        type(a, R.id.check, code);
        click(a, R.id.login_btn);
        assertEquals("ls001", ShUtil.getNowUser().getAccount());

        LoginActivity b = login();
        click(b, R.id.loginTypeChange);
        type(b, R.id.accountPhone, "13700000000");
        settle();
        // An unbound number sets no account, so pressing the check-code button next gives the
        // empty-account toast.
        assertEquals("手机号13700000000未绑定工号", ShadowToast.getTextOfLatestToast());
        click(b, R.id.check_btn);
        assertEquals("帐号为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thirdLoginOpensIndexOrFinishesWithTheMessage() throws Exception {
        // ThirdLoginActivity logs in straight away from the t_account and t_password extras, with
        // no screen to fill.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdLoginActivity.class)
                .putExtra("t_account", "ls001").putExtra("t_password", "Pass6789");
        ThirdLoginActivity a = Robolectric.buildActivity(ThirdLoginActivity.class, intent).setup().get();
        settle();
        assertTrue(a.isFinishing());
        assertEquals(IndexTabActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ls001", ShUtil.getNowUser().getAccount());

        // The same intent is reused with a bad password: the activity finishes without starting
        // anything and shows the server's message.
        intent.putExtra("t_password", "wrong");
        ThirdLoginActivity b = Robolectric.buildActivity(ThirdLoginActivity.class, intent).setup().get();
        settle();
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }
}
