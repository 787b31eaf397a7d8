/*
 * Checks the pieces the login rests on. JSONUtil turns server JSON into ModuleDomain and
 * InfoEntity beans; ModuleDao and LocalUserDao rows feed ApplicationSupport's module queries and
 * the last-user lookup; and LoginActivity, talking to the AppServer SERVER, refuses check codes.
 * Each test starts from a fresh process state with a TimerService bound for LoginActivity.
 */
package com.android.isale;

import static com.android.isale.IsaleTestSupport.SERVER;
import static com.android.isale.IsaleTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.android.isale.common.ShUtil;
import com.android.isale.dao.LocalUserDao;
import com.android.isale.dao.ModuleDao;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.domain.ModuleDomain;
import com.android.isale.entity.InfoEntity;
import com.android.isale.support.ApplicationSupport;
import com.leaf.library.util.JSONUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/** The rules the login jobs rest on: JSON to beans, the DAO columns, and check-code refusal. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginRulesTest {

    @Before
    public void setUp() throws Exception {
        // Dropping the cached database helper and current user keeps one test's state out of the
        // next.
        IsaleTestSupport.newProcess();
        // LoginActivity binds TimerService, so a created service must be registered before any
        // LoginActivity starts.
        IsaleTestSupport.timerService();
    }

    @Test
    public void jsonToBeans() throws Exception {
        JSONObject reply = new JSONObject("{\"appList\":[{\"id\":\"A1\",\"cname\":\"开户\",\"type\":\"3\","
                + "\"parent_id\":\"-1\",\"show_type\":0,\"is_new\":1,\"icon\":null}],"
                + "\"userDto\":{\"c5Name\":\"厅\",\"login\":\"zs\",\"name\":null},\"c3Code\":null}");
        List<ModuleDomain> list = JSONUtil.getList(reply, "appList", ModuleDomain.class);
        assertEquals(1, list.size());
        ModuleDomain m = list.get(0);
        assertEquals("A1", m.getId());
        // The JSON string "3" is read into the int type field as 3.
        assertEquals(3, m.getType());
        assertEquals("-1", m.getParent_id());
        assertEquals(1, m.getIs_new());
        // A JSON null becomes a Java null, not the string "null"; the same holds for name and
        // c3Code below.
        assertNull(m.getIcon());
        InfoEntity user = JSONUtil.toBean(JSONUtil.getJSONObject(reply, "userDto"), InfoEntity.class);
        assertEquals("厅", user.getC5Name());
        assertNull(user.getName());
        assertNull(JSONUtil.getString(reply, "c3Code"));
        assertNull(JSONUtil.get(reply, "c3Code"));
        // A missing key gives a null list rather than an empty one.
        assertNull(JSONUtil.getList(reply, "missing", ModuleDomain.class));
        // With no "success" key, getBoolean returns the default, false.
        assertFalse(JSONUtil.getBoolean(new JSONObject("{\"message\":\"x\"}"), "success", false));
    }

    @Test
    public void daoColumnsServeTheModuleQueriesAndTheLastUser() throws Exception {
        ModuleDao dao = new ModuleDao();
        // Clears module rows left by earlier runs so the counts below hold.
        dao.deleteAll();
        JSONObject reply = new JSONObject("{\"appList\":["
                + "{\"id\":\"T1\",\"cname\":\"首页\",\"type\":0,\"parent_id\":\"-1\",\"show_type\":0,\"is_new\":1},"
                + "{\"id\":\"T2\",\"cname\":\"个人\",\"type\":1,\"parent_id\":\"-1\",\"show_type\":1,\"is_new\":0},"
                + "{\"id\":\"T3\",\"cname\":\"子\",\"type\":0,\"parent_id\":\"T1\",\"show_type\":0,\"is_new\":0,"
                + "\"package_name\":\"p\",\"andriod_url\":\"/a.apk\"}]}");
        for (ModuleDomain m : JSONUtil.getList(reply, "appList", ModuleDomain.class)) {
            dao.insert(m);
        }
        assertEquals("T1", ApplicationSupport.getIndexModules().get(0).getId());
        // T3 also has type 0 but its parent is T1, not -1, and it is left out, so only T1 counts.
        assertEquals(1, ApplicationSupport.getIndexModules().size());
        assertEquals("T2", ApplicationSupport.getPersonalModules().get(0).getId());
        // Only T1 has is_new 1, so it heads the new-module list.
        assertEquals("T1", ApplicationSupport.getNewModules().get(0).getId());
        ModuleDomain child = ApplicationSupport.getChildModules("T1").get(0);
        // The child query keeps package_name and andriod_url, fields that only T3 carries.
        assertEquals("/a.apk", child.getAndriod_url());
        assertEquals("p", child.getPackage_name());

        LocalUserDomain older = new LocalUserDomain();
        older.setAccount("u1");
        older.setLastLoginDate(new Date(1000));
        ShUtil.updateNowUser(older);
        LocalUserDomain newer = new LocalUserDomain();
        newer.setAccount("u2");
        newer.setLastLoginDate(new Date(2000));
        ShUtil.updateNowUser(newer);
        older.setLastLoginDate(new Date(3000));
        // Saving u1 a second time updates its row with the date 3000 instead of adding a row, so
        // two users remain.
        ShUtil.updateNowUser(older);
        LocalUserDao users = new LocalUserDao();
        assertEquals(2, users.find().size());
        // u1 is the last user because its date of 3000 is later than u2's 2000.
        assertEquals("u1", users.getLastUser().getAccount());
        assertEquals(new Date(3000), users.getLastUser().getLastLoginDate());
        // The saved id is kept on the object, so looking up older returns the same row.
        assertEquals(older.getId(), users.findLocalUserDomain(older).getId());
    }

    @Test
    public void checkCodesAreRefusedForWrongPasswordOtherAccountAndSecondUse() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = (EditText) a.findViewById(R.id.account);
        EditText pw = (EditText) a.findViewById(R.id.pw);
        EditText check = (EditText) a.findViewById(R.id.check);
        account.setText("ls001");
        pw.setText("wrong");
        a.findViewById(R.id.check_btn).performClick();
        settle();
        // A wrong password is refused with an error toast before any code is issued.
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // The button keeps its original label, so no countdown has started.
        assertEquals(a.getString(R.string.get_check_code_text),
                ((Button) a.findViewById(R.id.check_btn)).getText().toString());

        pw.setText("Pass6789");
        a.findViewById(R.id.check_btn).performClick();
        settle();
        // Reads the code that SERVER issued to ls001, as if it came by SMS.
        String code = SERVER.issuedCode("ls001");

        // another account's code
        account.setText("zs001");
        pw.setText("Abc12345");
        check.setText(code);
        a.findViewById(R.id.login_btn).performClick();
        settle();
        // A code issued to ls001 is refused for zs001, even with zs001's correct password.
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());

        account.setText("ls001");
        pw.setText("Pass6789");
        a.findViewById(R.id.login_btn).performClick();
        settle();
        // The right account, password and code log in, and the activity finishes.
        assertTrue(a.isFinishing());

        // the same code a second time
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) b.findViewById(R.id.pw)).setText("Pass6789");
        ((EditText) b.findViewById(R.id.check)).setText(code);
        // A new LoginActivity fills in the last account, ls001, so only the password and code are
        // entered.
        assertEquals("ls001", ((EditText) b.findViewById(R.id.account)).getText().toString());
        b.findViewById(R.id.login_btn).performClick();
        settle();
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
        // The code has already been used once, so it is refused and the activity stays open.
        assertFalse(b.isFinishing());
    }
}
