/*
 * Shows the about screen with the shared custom action bar and fills the version text with the
 * app's version name.
 */
package com.android.isale;

import android.os.Bundle;
import android.widget.TextView;

import com.android.isale.common.ShActivity;
import com.leaf.library.util.AndroidUtil;

public class AboutActivity extends ShActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setCommonCustomerActionBar();
		((TextView) this.findViewById(R.id.versionText))
				.setText(AndroidUtil.getVersionName(this));
	}

}
