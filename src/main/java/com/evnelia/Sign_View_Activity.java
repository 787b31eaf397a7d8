/*
 * Hosts a Sign_View: the back key or back view cancels, bt1 clears the pad, and bt2 saves the
 * cropped signature as sign.png and sign.data under the app's files/aztsdk folder. After a save,
 * every SginInfo in PdfList.mArraySingInfo gets that image's base64, decoded bitmap and path,
 * every PdfList.mArrayPdf entry is marked signed, and the activity finishes with RESULT_OK.
 */
package com.evnelia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmevo.base.MResource;
import com.fenmevo.base.PdfList;
import com.fenmevo.base.SginInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * 此activity作为用户的签名Activity
 */
public class Sign_View_Activity extends Activity {
	private Sign_View mSignView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the cancel result before finishing, then still hands the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup failures are only logged, leaving the activity open with whatever was already set
		// up.
		try {
			super.onCreate(savedInstanceState);
			// Views are found by resource name through MResource, so the layout must define title,
			// bt1, bt2, back and sign_view.
			setContentView(MResource.getIdByName(getApplicationContext(), "layout", "azt_signviewactivity"));
			TextView  tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "title"));
			tv.setText("签名");

			Button button = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bt1"));
			button.setText("重签");
			View back =  findViewById(MResource.getIdByName(getApplicationContext(), "id", "back"));
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);  
					finish();				
				}
			});
			
			init_view();
		} catch (Exception e) {
			Log.e("e", e.getMessage());
		}
	}

	private void init_view() {
		mSignView = (Sign_View) findViewById(MResource.getIdByName(getApplicationContext(), "id", "sign_view"));

		findViewById(MResource.getIdByName(getApplicationContext(), "id", "bt1")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mSignView.Clear();
			}
		});

		findViewById(MResource.getIdByName(getApplicationContext(), "id", "bt2")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// isEmpty is tested, not getIsSign, so a tap passes here; Save below refuses it.
				if(mSignView.isEmpty())
				{
					Toast.makeText(Sign_View_Activity.this, "请签名", Toast.LENGTH_SHORT).show();
					return;
				}
				
				try {
				
					File signDir = new File(getFilesDir(), "aztsdk");
					if (!signDir.exists()) { // 判断子目录是否存在
						signDir.mkdirs();
					}
					
					String signPath=new File(signDir, "sign").getPath(); 
					// A bare tap leaves no crop to save: no stale sign.png of an earlier session is handed on.
					if (!mSignView.Save(signPath+".png", signPath+".data")) {
						Toast.makeText(Sign_View_Activity.this, "请签名", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Entries are visited by position through keyAt; the same PNG is encoded and
					// decoded again for each entry.
					for(int i=0;i<PdfList.mArraySingInfo.size();i++)
					{
						ArrayList<SginInfo>list= PdfList.mArraySingInfo.get(PdfList.mArraySingInfo.keyAt(i));
						for(int n=0;n<list.size();n++)
						{
							SginInfo info= list.get(n);
							info.base64 = PdfList.imgToBase64(signPath+".png");
							info.mSignPicBmp = BitmapFactory.decodeFile(signPath+".png");
							info.mSignPath = signPath+".png";
						}
					}
					
					for(int i=0;i<PdfList.mArrayPdf.size();i++)
					{
						PdfList.mArrayPdf.get(i).mSigned = true;
					}

					// The result Intent carries no extras; the outcome lives in the shared PdfList
					// entries and the saved files.
					Intent mIntent = new Intent();
					setResult(RESULT_OK, mIntent);
					
					Sign_View_Activity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Sign_View_Activity.this, "生成签名出错:"+e.toString(),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}
}
