/*
 * Routes the app at start-up. On API 23 and up it first asks for every permission in mPermissions
 * through EasyPermissions. Once all are held or granted, appBusiness sends a user with a stored
 * hand password to LockActivity and everyone else to LoginActivity. onActivityResult then switches
 * on the request code to open IndexTabActivity, retry login or finish. lastUser is read in
 * appBusiness and changed in onActivityResult, so appBusiness must run before a REQUEST_FOR_CHECK
 * result comes back.
 */
package com.android.isale;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.isale.common.ShActivity;
import com.android.isale.common.ShUtil;
import com.android.isale.dao.LocalUserDao;
import com.android.isale.domain.LocalUserDomain;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class TestLoginActivity extends ShActivity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * screen returned.
	 */
	private static final int REQUEST_FOR_CHECK = 0x00;
	private static final int REQUEST_FOR_NORMAL_LOGIN = 0x01;
	private static final int REQUEST_FOR_TEST_NORMAL_LOGIN = 0x02;
	private static final int REQUEST_FOR_SET_HANDPASSWORD = 0x03;
	/**
	 * Last stored user, or null when none is stored; it is needed again to clear its hand password
	 * after a failed unlock.
	 */
	private LocalUserDomain lastUser;

	/**
	 * Request code for the runtime permission request, routed back through
	 * onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CALL = 602;

	/**
	 * The check in onCreate passes only when every permission in this array is already held.
	 */
	private static String[] mPermissions = {
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_SMS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below API 23 (M) permissions are granted at install time, so business starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (EasyPermissions.hasPermissions(this, mPermissions)) {
				appBusiness();
			} else {
				// The rationale text comes from R.string.permissions, and the outcome arrives in
				// onRequestPermissionsResult.
				EasyPermissions.requestPermissions(this,
						getResources().getString(R.string.permissions), MY_PERMISSIONS_REQUEST_CALL, mPermissions);
			}
		} else {
			appBusiness();
		}
	}
	
	//所有app业务执行的方法
	private void appBusiness(){
		lastUser = ShUtil.getLastUser();
		// A null user or an empty hand password skips the lock screen and goes straight to normal
		// login.
		if (lastUser != null && !TextUtils.isEmpty(lastUser.getHandPass())) {
			startActivityForResult(new Intent(this, LockActivity.class).putExtra("from",
					LockActivity.TYPE_LOGIN), REQUEST_FOR_CHECK);
			return;
		}
		startActivityForResult(
			new Intent(this, LoginActivity.class), REQUEST_FOR_NORMAL_LOGIN);
	}

	@Override
	protected void onDestroy() {
		Log.i("Common", "testLogin destroy");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FOR_CHECK:
			switch (resultCode) {
			// The lock screen was unlocked, so the main screen opens.
			case RESULT_OK:
				goIndex(true);
				break;
			// RESULT_WRONG and RESULT_FORGET both clear the stored hand password before login starts again
			// under REQUEST_FOR_TEST_NORMAL_LOGIN.
			case LockActivity.RESULT_WRONG:
			case LockActivity.RESULT_FORGET:
				// 清除手势密码后重新登录
				lastUser.setHandPass("");
				// The cleared hand password is saved, so the next start skips the lock screen.
				LocalUserDao dao = new LocalUserDao();
				dao.update(lastUser);

				startActivityForResult(
					new Intent(this, LoginActivity.class), REQUEST_FOR_TEST_NORMAL_LOGIN);
				break;
			// After a password change the user logs in again under the normal request code, and
			// the stored hand password stays.
			case LockActivity.RESULT_PASSWORD_CHANGE:
				startActivityForResult(
					new Intent(this, LoginActivity.class), REQUEST_FOR_NORMAL_LOGIN);
				break;
			// Any other result, such as the user backing out, closes this router and starts
			// nothing.
			default:
				finish();
			}
			break;
		// Both login request codes act the same: RESULT_OK opens the main screen and any other
		// result finishes.
		case REQUEST_FOR_NORMAL_LOGIN:
			if(resultCode == RESULT_OK){
				goIndex(true);
			} else {
				finish();
			}
			break;
		case REQUEST_FOR_TEST_NORMAL_LOGIN:
			if(resultCode == RESULT_OK){
				goIndex(true);
			} else {
				finish();
			}
			break;
		case REQUEST_FOR_SET_HANDPASSWORD:
			startActivity(new Intent(this, IndexTabActivity.class));
			finish();
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the main tab screen and finishes, so back does not return to this router.
	 */
	private void goIndex(boolean requiredCheckStart) {
		startActivity(new Intent(this, IndexTabActivity.class));

		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions reads the results and calls onPermissionsGranted or onPermissionsDenied
		// on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		appBusiness();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Joins the denied permissions one per line; for example, CAMERA and READ_SMS give
		// "CAMERA\nREAD_SMS" once the trailing newline is cut off below.
		StringBuffer permiss = new StringBuffer();
		for (String per : perms) {
			permiss.append(per);
			permiss.append("\n");
		}
		// Drops the trailing newline, which needs perms to hold at least one entry.
		permiss.replace(permiss.length() - 1, permiss.length(), "");

		// Only a permanent denial shows the toast and the settings dialog; a plain denial shows
		// nothing and starts no screen.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			Toast.makeText(this, "已拒绝权限" + permiss + "并不再询问", Toast.LENGTH_SHORT).show();
			new AppSettingsDialog.Builder(this)
					.setRationale("此功能需要" + permiss + "权限，否则无法正常使用，是否打开设置")
					.setPositiveButton("是")
					.setNegativeButton("否")
					.build()
					.show();
		}
	}
}
