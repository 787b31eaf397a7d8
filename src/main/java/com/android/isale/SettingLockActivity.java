/*
 * Settings screen for the current user's gesture lock, used to turn it on, turn it off or change
 * it. The lock counts as set when the user's handPass is non-empty. refreshView copies that state
 * into the switch and the change row on every onResume. Changing or removing the lock first
 * requires passing LockActivity. Only a RESULT_OK continues to LockSetupActivity or clears the
 * stored pass, and setting a new lock goes straight to LockSetupActivity.
 */
package com.android.isale;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.Toast;

import com.android.isale.common.ShActivity;
import com.android.isale.common.ShUtil;
import com.android.isale.dao.LocalUserDao;
import com.android.isale.domain.LocalUserDomain;

public class SettingLockActivity extends ShActivity implements
        View.OnClickListener
{

    /**
     * These request codes tell onActivityResult which flow finished: verify-to-change,
     * verify-to-cancel, or first setup.
     */
    private final int REQUEST_FOR_CHANGEPASS = 2;
    private final int REQUEST_FOR_CANCLE = 3;
    private final int REQUEST_FOR_SETTING = 4;

    public static final String LOCK = "lock";
    public static final String LOCK_KEY = "lock_key";
    private RadioButton switcher;
    private TableRow changeLockRowBtn;
    private TableRow openLockRowBtn;
    private View line;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_pass);

        super.setCommonCustomerActionBar();

        openLockRowBtn = (TableRow) findViewById(R.id.openLockRowBtn);
        openLockRowBtn.setOnClickListener(this);

        changeLockRowBtn = (TableRow) findViewById(R.id.changeLockRowBtn);
        changeLockRowBtn.setOnClickListener(this);

        line = findViewById(R.id.line);

        /** 设置开关 */
        findViewById(R.id.openLockRowBtn).setOnClickListener(this);
        switcher = (RadioButton) findViewById(R.id.switcher);
    }

    /** 根据数据刷新布局 */
    private void refreshView()
    {
        // With a lock set, the switch is checked and the divider and change row are shown; without
        // one, both are hidden so change cannot be reached.
        if (isSetHandPass())
        {
            switcher.setChecked(true);
            line.setVisibility(View.VISIBLE);
            changeLockRowBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            switcher.setChecked(false);
            line.setVisibility(View.GONE);
            changeLockRowBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 判断是否设置过手势密码
     * */
    private boolean isSetHandPass()
    {
        // A missing user or an empty handPass both count as no lock.
        LocalUserDomain user = ShUtil.getNowUser();
        if (user != null && (!TextUtils.isEmpty(user.getHandPass())))
            return true;
        return false;
    }

    @Override
    protected void onResume()
    {
        // Runs on every resume, so returning from LockActivity or LockSetupActivity shows the
        // updated state.
        refreshView();
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.changeLockRowBtn:
                if (isSetHandPass())
                {
                    Intent intent = new Intent(this,
                            LockActivity.class);
                    intent.putExtra("from", LockActivity.TYPE_SETTING);
                    startActivityForResult(intent, REQUEST_FOR_CHANGEPASS);
                }
                break;
            // The row acts as a toggle. With a lock set, it starts verification in order to remove
            // the lock; without one, it starts setup.
            case R.id.openLockRowBtn:
                if (isSetHandPass())
                {
                    Intent intent = new Intent(this,
                            LockActivity.class);
                    intent.putExtra("from", LockActivity.TYPE_SETTING);
                    startActivityForResult(intent, REQUEST_FOR_CANCLE);
                }
                else
                {
                    Intent intent = new Intent(this,
                            LockSetupActivity.class);
                    intent.putExtra("from", LockSetupActivity.SETUP_FROM_SETTING);
                    startActivityForResult(intent, REQUEST_FOR_SETTING);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK, such as backing out of verification, leaves everything
        // unchanged.
        if (resultCode == RESULT_OK)
            switch (requestCode)
            {
                case REQUEST_FOR_CHANGEPASS:
                    // After verification passes, setup starts without waiting for a result, so no
                    // success alert is shown for a change.
                    Intent intent = new Intent(this,
                            LockSetupActivity.class);
                    intent.putExtra("from", LockSetupActivity.SETUP_FROM_SETTING);
                    startActivity(intent);
                    break;
                case REQUEST_FOR_CANCLE:
                    setHandPassNull();
                    break;
                case REQUEST_FOR_SETTING:
                    alert("手势密码设置成功");
                    break;
                default:
                    break;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setHandPassNull()
    {
        // Stores an empty string, which isSetHandPass treats as unset, then saves through
        // LocalUserDao and refreshes the view.
        LocalUserDomain localUser = ShUtil.getNowUser();
        localUser.setHandPass("");
        LocalUserDao localUserDao = new LocalUserDao();
        localUserDao.update(localUser);
        Toast.makeText(this, "手势密码已经取消!", Toast.LENGTH_SHORT).show();
        refreshView();
    }

}
