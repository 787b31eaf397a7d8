/*
 * Shows a test screen with a map button and an address label, both found by id once the layout is
 * set. The button's listener and onActivityResult have empty bodies, and updateUI is the only
 * method that writes the label.
 */
package com.android.isale.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.isale.R;
import com.android.isale.common.ShActivity;

public class TestActivity extends ShActivity {

    private Button openmap;
    private TextView tvaddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls, which search this layout and would return null
        // without it.
        setContentView(R.layout.activity_test);
        openmap = (Button) findViewById(R.id.openmap);
        tvaddress = (TextView) findViewById(R.id.tvaddress);

        openmap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    private void updateUI(String provice, String city, String street) {
        // Joins the parts with colons, e.g. "A", "B", "C" gives "A:B:C"; a null part shows as
        // "null".
        String address = provice + ":" + city + ":" + street;
        tvaddress.setText(address);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
