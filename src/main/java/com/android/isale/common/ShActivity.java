/*
 * Base activity that wires up a shared header bar. It finds the view with id headBar, copies the
 * activity title into its titleText, and either hides backBtn or routes its click to
 * onActionBarBackBtnPressed, which by default does normal back navigation. Because findViewById
 * only sees views that are already inflated, subclasses call a setCommonCustomerActionBar overload
 * after setting their content view.
 */
package com.android.isale.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.isale.R;
import com.valvanex.android.base.BaseActivity;

public class ShActivity extends BaseActivity {
    protected final String TAG = "Common";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the back button by default.
     */
    protected View setCommonCustomerActionBar() {
        return setCommonCustomerActionBar(true);
    }

    /**
     * Returns null when the layout has no headBar view, so callers that style the bar must check
     * for null.
     */
    protected View setCommonCustomerActionBar(boolean needBackBtn) {
        View headBar = findViewById(R.id.headBar);
        if (headBar != null) {
            TextView titleText = (TextView)headBar.findViewById(R.id.titleText);
            if (titleText != null) {
                titleText.setText(this.getTitle());
            }
            View backBtn = headBar.findViewById(R.id.backBtn);
            // The header bar must contain backBtn: unlike titleText, it is used without a null
            // check.
            if(!needBackBtn){
                backBtn.setVisibility(View.GONE);
            }else{
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionBarBackBtnPressed();
                    }
                });
            }
        }
        return headBar;
    }

    protected View setCommonCustomerActionBar(boolean needBackBtn, Object o) {
        View headBar = findViewById(R.id.headBar);
        if (headBar != null) {
            TextView titleText = (TextView)headBar.findViewById(R.id.titleText);
            if (titleText != null) {
                titleText.setText(this.getTitle());
            }
            View backBtn = headBar.findViewById(R.id.backBtn);
            if(!needBackBtn){
                backBtn.setVisibility(View.GONE);
            }else{
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActionBarBackBtnPressed();
                    }
                });
            }
        }
        return headBar;
    }

    /**
     * Subclasses override this to change what the header back button does, without touching the
     * bar setup.
     */
    protected void onActionBarBackBtnPressed(){
        this.onBackPressed();
    }
}
