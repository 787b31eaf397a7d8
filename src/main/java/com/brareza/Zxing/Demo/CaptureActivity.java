/*
 * decodeSingle asks for one result, so barcodeResult is expected once per launch, while onResume
 * and onPause start and stop the camera preview with the activity. On a result, scanning is paused
 * and RESULT_OK with the text is recorded. The code then tries ACTION_VIEW for a link and
 * finishes, or falls back to a non-cancelable dialog whose button finishes.
 */
package com.brareza.Zxing.Demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.isale.R;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * 扫一扫：用摄像头扫描二维码（zxing-android-embedded），读到 http(s) 链接时打开它，
 * 其它内容以对话框显示；结果也以 SCAN_RESULT 返回给调用方。
 */
public class CaptureActivity extends Activity implements BarcodeCallback {

	public static final String SCAN_RESULT = "SCAN_RESULT";

	private DecoratedBarcodeView barcodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
		barcodeView.setStatusText("将二维码放入框内，即可自动扫描");
		barcodeView.decodeSingle(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		barcodeView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		barcodeView.pause();
	}

	@Override
	public void barcodeResult(BarcodeResult result) {
		// Stops the camera before the link opens or while the dialog waits.
		barcodeView.pause();
		String text = result.getText();
		// Set before either branch, so the caller gets the scanned text whichever way the activity
		// finishes.
		setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
		if (text.startsWith("http://") || text.startsWith("https://")) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
				finish();
				return;
			} catch (ActivityNotFoundException e) {
				// 没有可打开链接的应用时按文本显示
			}
		}
		// setCancelable(false) makes the button the only way out, so finish always follows the
		// dialog.
		new AlertDialog.Builder(this).setTitle("扫描结果").setMessage(text)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	@Override
	public void possibleResultPoints(List<ResultPoint> resultPoints) {
	}
}
