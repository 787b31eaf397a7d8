/*
 * Lets the user pick a machine type from a radio group and saves it through HcUtils. onCreate
 * reads the saved value to pre-check the matching button, each check change overwrites the
 * in-memory machine with one of the six constants, and the back key saves it.
 */
package com.android.isale;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RadioGroup;

import com.android.isale.common.ShActivity;
import com.valvanex.android.util.HcUtils;

public class MachineListActivity extends ShActivity {
    /**
     * These strings are the saved values themselves, so changing one makes earlier saved values
     * match no button.
     */
    public static final String JL = "精纶";//精纶
    public static final String INWS = "因纳伟盛";//因纳伟盛
    public static final String NFC = "NFC";//NFC
    public static final String XT = "信通";//信通
    public static final String SR = "森锐";//森锐
    public static final String KR = "卡尔";//卡尔

    private String machine;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_list);
        super.setCommonCustomerActionBar();
        machine = HcUtils.getMachine();
        RadioGroup rg = (RadioGroup)findViewById(R.id.listview);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's checked id rather than checkedId; an id not listed leaves
                // machine unchanged.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.jl:
                        machine = JL;
                        break;
                    case R.id.inws:
                        machine = INWS;
                        break;
                    case R.id.nfc:
                        machine = NFC;
                        break;
                    case R.id.xt:
                        machine = XT;
                        break;
                    case R.id.sr:
                        machine = SR;
                        break;
                    case R.id.kr:
                        machine = KR;
                        break;
                }
            }
        });

        // The listener is already attached, so rg.check fires it and reassigns the same value; a
        // saved value matching no constant leaves every button unchecked.
        if(!TextUtils.isEmpty(machine)) {
            if(JL.equals(machine)) {
                rg.check(R.id.jl);
            }else if(INWS.equals(machine)) {
                rg.check(R.id.inws);
            }else if(NFC.equals(machine)) {
                rg.check(R.id.nfc);
            }else if(XT.equals(machine)) {
                rg.check(R.id.xt);
            }else if(SR.equals(machine)) {
                rg.check(R.id.sr);
            }else if(KR.equals(machine)) {
                rg.check(R.id.kr);
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Saves even when nothing changed; if nothing was saved or picked, the value read from
        // HcUtils is written back as it was.
        HcUtils.saveMachine(machine);
        finish();
    }
}
