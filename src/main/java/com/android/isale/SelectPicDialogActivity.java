/*
 * A dialog that offers taking a photo, picking one from the gallery, or cancelling. When either
 * request returns a Bitmap under "data", the bitmap goes to ShowImageActivity and this dialog
 * finishes. Any touch the buttons don't consume also closes it.
 */
package com.android.isale;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.android.isale.common.ShActivity;
import com.leaf.library.util.IntentUtil;

/**
 *    选择图片对话框界面
 */
public class SelectPicDialogActivity extends ShActivity implements View.OnClickListener {
	
	/**
	 *	选择摄像头 
	 */
	private static final int REQUEST_CAMERA = 1;
	
	/**
	 * 选择相册
	 */
	private static final int REQUEST_GALLERY = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pic_dialog);
		// Each of the three buttons routes to onClick, which switches on its id.
		findViewById(R.id.takePicBtn).setOnClickListener(this);
		findViewById(R.id.selectlocalPicBtn).setOnClickListener(this);
		findViewById(R.id.cancleBtn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.takePicBtn:
				showCamera();
				break;
			
			case R.id.selectlocalPicBtn:
				doPickPhotoFromGallery();
				break;
				
			case R.id.cancleBtn:
				this.finish();
				break;
			default:
				break;
		}
		
	}
	
	
	/**
	 * Finishes on any touch not taken by a button, such as a tap outside the options, and returns
	 * true to consume it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return true;
	}
	
	
	/**
	 * 	显示图片
	 * @param bitmap
	 */
	private void showImage(Bitmap bitmap) {
		// The bitmap travels as a Parcelable extra that ShowImageActivity reads back under
		// "SELECT_IMAGE".
		Intent intent = new Intent();
		intent.setClass(this, ShowImageActivity.class);
		intent.putExtra("SELECT_IMAGE", bitmap);
		this.startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_CAMERA == requestCode || REQUEST_GALLERY == requestCode){
			// Only results with a "data" Bitmap extra are shown. A pick that returns just a URI is
			// ignored.
			if( resultCode == RESULT_OK && data != null && data.hasExtra("data") ){ 
				Bundle extras = data.getExtras();
				Bitmap bitmap = (Bitmap) extras.get("data"); 
				showImage(bitmap);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showCamera(){
		try{
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE"); 
			startActivityForResult(intent, REQUEST_CAMERA);
		}catch(Exception e){
			Log.v("Common", e.getMessage());
		}
		
	}

	
	private void doPickPhotoFromGallery(){
		try {
			Intent intent = IntentUtil.getPhotoPickIntent();
			startActivityForResult(intent, REQUEST_GALLERY);
		} catch (ActivityNotFoundException e) {
			// Raised when no app can handle the pick intent; the user is told no photos were
			// found.
			Toast.makeText(this, "未能找到照片", Toast.LENGTH_LONG).show();
		}
	}
	
	
	
}
