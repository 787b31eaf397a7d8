/*
 * Displays the QR-code sharing layout under its title and finishes when the top bar back button is
 * tapped.
 */
package com.android.isale;

import android.os.Bundle;
import android.view.View;

import com.android.isale.common.ShActivity;

public class CodeShareActivity extends ShActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("二维码分享");
		setContentView(R.layout.activity_code_share);
		findViewById(R.id.topbar_back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
