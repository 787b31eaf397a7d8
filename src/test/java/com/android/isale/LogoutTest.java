/*
 * Checks that logging out from the settings tab and confirming the exit dialog both end the
 * session and clear cookies, and that a dialog shown after the exit dialog keeps none of its
 * buttons. Before each test, loggedIn logs in through ThirdLoginActivity, confirms a cookie is
 * stored and builds IndexTabActivity into tabs. catchExit runs the step that exits the process and
 * returns the exit status, which must be 0. The dialogs are reached through the fragment tag
 * "DialogBuilder", so each lookup finds the dialog shown last.
 */
package com.android.isale;

import static android.os.Looper.getMainLooper;
import static com.android.isale.IsaleTestSupport.SERVER;
import static com.android.isale.IsaleTestSupport.catchExit;
import static com.android.isale.IsaleTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.android.isale.common.ShUtil;
import com.android.isale.widget.AlertDialogImpl;
import com.valvanex.android.base.BaseSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** Log out from the settings tab, and the exit dialog of the main tabs. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LogoutTest {

    /**
     * Built fresh in loggedIn for each test, after the login has stored its user and cookie.
     */
    private IndexTabActivity tabs;

    @Before
    public void loggedIn() throws Exception {
        IsaleTestSupport.newProcess();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdLoginActivity.class)
                .putExtra("t_account", "ww001").putExtra("t_password", "Ww123456");
        Robolectric.buildActivity(ThirdLoginActivity.class, intent).setup();
        settle();
        // A cookie must exist here, so the empty cookie store asserted later proves the logout
        // step removed it.
        assertFalse(BaseSupport.getCookieStore().getCookies().isEmpty());
        tabs = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
        settle();
    }

    @Test
    public void logoutEndsTheSessionAndClearsCookies() throws Exception {
        // The session count before logout; afterwards it must be exactly one lower.
        int sessions = SERVER.sessionCount();
        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The tab switch only posts its fragment transaction; idle runs it so the settings views
        // exist.
        shadowOf(getMainLooper()).idle();
        assertEquals("王五", ((TextView) tabs.findViewById(R.id.user_name)).getText().toString());
        assertEquals("wangwu", ((TextView) tabs.findViewById(R.id.user_account)).getText().toString());
        tabs.findViewById(R.id.btn_login_out).performClick();
        // The lambda cannot throw a checked exception, so an interrupted settle becomes an
        // AssertionError. settle lets the logout request reach SERVER before the exit.
        Integer status = catchExit(() -> {
            try {
                settle();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(Integer.valueOf(0), status);
        assertEquals(sessions - 1, SERVER.sessionCount());
        assertTrue(BaseSupport.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void exitDialogClearsTheUserAndCookies() throws Exception {
        assertEquals("ww001", ShUtil.getNowUser().getAccount());
        // Pressing back on the main tabs shows the confirm dialog instead of finishing; idle lets
        // the fragment attach.
        tabs.onBackPressed();
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("DialogBuilder");
        assertEquals(tabs.getString(R.string.confirm_finish_msg),
                ((TextView) dialog.getView().findViewById(R.id.dialog_content)).getText().toString());
        Integer status = catchExit(() -> dialog.getView().findViewById(R.id.dialog_sure).performClick());
        assertEquals(Integer.valueOf(0), status);
        // Both the in-memory current user and the NOW_USER_ID preference are gone after the
        // confirm.
        assertNull(ShUtil.getNowUser());
        assertFalse(ShUtil.getCommonSp().contains("NOW_USER_ID"));
        assertTrue(BaseSupport.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void aDialogAfterTheExitDialogHasOnlyItsOwnButtons() {
        tabs.onBackPressed();
        shadowOf(getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("DialogBuilder");
        // Cancel dismisses the exit dialog, so the next dialog is shown under the same tag.
        exit.getView().findViewById(R.id.dialog_cancel).performClick();
        shadowOf(getMainLooper()).idle();
        new AlertDialogImpl.Builder(tabs).setContent("已保存")
                .setPositive("好", new AlertDialogImpl.DefaultCancleBtnClick()).show();
        shadowOf(getMainLooper()).idle();
        DialogFragment saved = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("DialogBuilder");
        // The new dialog set only a positive button, so its cancel button must be hidden rather
        // than left over from the exit dialog.
        assertEquals(View.GONE, saved.getView().findViewById(R.id.dialog_cancel).getVisibility());
    }
}
