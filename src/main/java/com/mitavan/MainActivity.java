/*
 * On a button tap, launches PdfList for a result, passing a JSON string with an order ID as the
 * "jsondata" extra, and shows the returned "jsondata" string in a toast.
 */
package com.mitavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenmevo.base.PdfList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent(MainActivity.this, PdfList.class);
				JSONObject jsondata = new JSONObject();
				try {
					jsondata.put("OrderID", "2015070895442");
					startIntent.putExtra("jsondata", jsondata.toString());
					// Request code 100 must match the check in onActivityResult.
					MainActivity.this.startActivityForResult(startIntent, 100);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			// Null result data, as when the launched screen finishes without setting a result,
			// shows the error toast; resultCode is not checked.
			if (data != null)
				Toast.makeText(this, data.getStringExtra("jsondata"), Toast.LENGTH_SHORT).show();
			else {
				Toast.makeText(this, "签名异常", Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
