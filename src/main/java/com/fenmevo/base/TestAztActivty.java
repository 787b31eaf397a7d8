/*
 * Small test screen that builds a JSON payload (order ID, server address and a fixed app id) and
 * starts PdfList with it. It then shows the "jsondata" string that PdfList returns in a toast, or
 * an error toast when no result intent comes back.
 */
package com.fenmevo.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.isale.R;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class TestAztActivty extends Activity {
    FinalBitmap finalbmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.testazt);
        final EditText et_order= (EditText)findViewById(R.id.et_order);
        final EditText et_ip= (EditText)findViewById(R.id.et_ip);
        et_order.setText("TESTAPP1585546710377");
        // The server field defaults to the "azt.server" system property, with a fixed fallback
        // address when the property is unset.
        et_ip.setText(System.getProperty("azt.server", "192.168.0.131:7116"));
        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TestAztActivty.this, PdfList.class);
                JSONObject json =new JSONObject();
                try {
                    json.put("OrderID", et_order.getText().toString());
                    json.put("aztServerPath",et_ip.getText().toString());
                    json.put("appId","kd");
                    // The server address is sent twice: inside the JSON as aztServerPath and as
                    // the separate "IP" extra.
                    intent.putExtra("jsondata",json.toString());
                    intent.putExtra("IP",et_ip.getText().toString());
                    // Request code 100 is the one onActivityResult checks for this launch.
                    startActivityForResult(intent, 100);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode==100){
            // A null intent, such as when PdfList finishes without setting result data, shows the
            // error toast instead of the result.
            if(intent!=null){
                Toast.makeText(TestAztActivty.this, intent.getStringExtra("jsondata"), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(TestAztActivty.this, "签名异常", Toast.LENGTH_SHORT).show();
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
