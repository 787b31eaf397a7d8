/*
 * Drives the gesture lock through Robolectric activities for the user zs001 signed in by
 * MainTabsTest.login. One test turns the gesture on from the settings tab, with checks on length
 * and confirmation, then turns it off after a pattern check. The other stores a gesture, restarts
 * the app state, and checks that a correct pattern logs in while five misses clear the gesture and
 * open the password login. The draw helper stands in for a finger, and each result is handed back
 * by hand with receiveResult.
 */
package com.android.isale;

import static com.android.isale.IsaleTestSupport.settle;
import static com.android.isale.MainTabsTest.idle;
import static com.android.isale.MainTabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.android.isale.common.ShUtil;
import com.android.isale.dao.LocalUserDao;
import com.android.isale.domain.LocalUserDomain;
import com.android.isale.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The gesture password set, turned off, and asked for at start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GestureTest {

    @Before
    public void loggedIn() throws Exception {
        MainTabsTest.login("zs001", "Abc12345");
    }

    /** Draws through the cells (0-8, row by row) of the activity's pattern view, as a finger does. */
    static void draw(Activity a, int... cells) {
        View v = a.findViewById(R.id.lock_pattern);
        // Every event uses this one timestamp for both its down time and event time.
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
        for (int i = 0; i < cells.length; i++) {
            // Cell to centre point: cell 5 gives column 2 and row 1, so x = 2.5w and y = 1.5h.
            float x = (cells[i] % 3 + 0.5f) * w, y = (cells[i] / 3 + 0.5f) * h;
            // The first cell sends DOWN and the rest send MOVE; with a single cell the gesture is
            // just DOWN then UP.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Lets the paused main looper run whatever the pattern view posted, so toasts and notices
        // are visible right after draw.
        idle();
    }

    @Test
    public void setAndTurnOffFromTheSettingsTab() throws Exception {
        IndexTabActivity tabs = Robolectric.buildActivity(IndexTabActivity.class).setup().get();
        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Switching to tab 1 attaches its fragment only after the looper idles, so the settings
        // button can be found.
        idle();
        tabs.findViewById(R.id.btn_set_hand_pw).performClick();
        // The click only records the intent, so the test builds SettingLockActivity from it.
        Intent settingIntent = shadowOf(tabs).getNextStartedActivity();
        ActivityController<SettingLockActivity> sc = Robolectric.buildActivity(SettingLockActivity.class, settingIntent).setup();
        SettingLockActivity setting = sc.get();
        RadioButton switcher = (RadioButton) setting.findViewById(R.id.switcher);
        // No gesture is stored yet, so the switch starts unchecked.
        assertFalse(switcher.isChecked());

        // turn on: the pattern twice, at least 4 cells
        setting.findViewById(R.id.openLockRowBtn).performClick();
        ShadowActivity.IntentForResult setup = shadowOf(setting).getNextStartedActivityForResult();
        LockSetupActivity lockSetup = Robolectric.buildActivity(LockSetupActivity.class, setup.intent).setup().get();
        // Three cells are too short: a toast appears and the notice text stays the same.
        draw(lockSetup, 0, 1, 2);
        assertEquals(lockSetup.getString(R.string.lockpattern_recording_incorrect_too_short), ShadowToast.getTextOfLatestToast());
        draw(lockSetup, 0, 1, 2, 5, 8);
        assertEquals(lockSetup.getString(R.string.notice_second), text(lockSetup, R.id.textView_notice));
        // The second draw differs from the first (0124 against 01258), so the confirmation fails.
        draw(lockSetup, 0, 1, 2, 4);
        assertEquals(lockSetup.getString(R.string.notice_second_wrong), text(lockSetup, R.id.textView_notice));
        // After the mismatch the pattern is entered twice again, and the matching pair finishes
        // the setup with RESULT_OK.
        draw(lockSetup, 0, 1, 2, 5, 8);
        draw(lockSetup, 0, 1, 2, 5, 8);
        assertTrue(lockSetup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lockSetup).getResultCode());
        // The stored hand pass lists the drawn cells in order, so 0, 1, 2, 5, 8 gives "01258".
        assertEquals("01258", new LocalUserDao().findLocalUserDomain(ShUtil.getNowUser()).getHandPass());
        shadowOf(setting).receiveResult(setup.intent, Activity.RESULT_OK, null);
        // Pausing and resuming the settings screen, as a return from another activity does, comes
        // before the switch is read.
        sc.pause().resume();
        assertTrue(switcher.isChecked());

        // turn off: LockActivity (from=1) asks for the pattern first; a wrong one counts down
        setting.findViewById(R.id.openLockRowBtn).performClick();
        ShadowActivity.IntentForResult check = shadowOf(setting).getNextStartedActivityForResult();
        // The extra from=1 marks the pattern check as the one for turning the gesture off.
        assertEquals(1, check.intent.getIntExtra("from", 0));
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, check.intent).setup().get();
        draw(lock, 6, 7, 8, 5);
        // One wrong try leaves four, which fits the five misses in the next test.
        assertEquals("密码错误，还可以输入4次", text(lock, R.id.textview_notice2));
        draw(lock, 0, 1, 2, 5, 8);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        shadowOf(setting).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertFalse(switcher.isChecked());
        assertEquals("", new LocalUserDao().findLocalUserDomain(ShUtil.getNowUser()).getHandPass());
    }

    @Test
    public void startAsksForTheGestureAndLogsInAgain() throws Exception {
        LocalUserDomain user = ShUtil.getNowUser();
        // Round-trips "3456" through the view's own pattern format so the stored string matches
        // what drawing cells 3 to 6 produces.
        user.setHandPass(LockPatternView.patternToString(LockPatternView.stringToPattern("3456")));
        new LocalUserDao().update(user);
        // Cached statics are dropped so that start-up reads the user and gesture from the database
        // again.
        IsaleTestSupport.newProcess();
        IsaleTestSupport.grantStartPermissions();
        TestLoginActivity hub = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(LockActivity.class.getName(), ask.intent.getComponent().getClassName());
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, ask.intent).setup().get();
        draw(lock, 3, 4, 5, 6);
        // The correct pattern starts a login with the stored password on request threads, and
        // settle waits for them.
        settle(); // the login with the stored password
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        shadowOf(hub).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(IndexTabActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // five misses: the gesture is dropped and the password login opens
        IsaleTestSupport.newProcess();
        hub = Robolectric.buildActivity(TestLoginActivity.class).setup().get();
        ask = shadowOf(hub).getNextStartedActivityForResult();
        lock = Robolectric.buildActivity(LockActivity.class, ask.intent).setup().get();
        for (int i = 0; i < 5; i++) {
            // Each pass is one wrong try, so the fifth uses up all tries.
            draw(lock, 0, 4, 8, 7);
        }
        assertEquals(LockActivity.RESULT_WRONG, shadowOf(lock).getResultCode());
        shadowOf(hub).receiveResult(ask.intent, LockActivity.RESULT_WRONG, null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(hub).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After the misses the stored gesture for the last user is empty.
        assertEquals("", ShUtil.getLastUser().getHandPass());
    }
}
