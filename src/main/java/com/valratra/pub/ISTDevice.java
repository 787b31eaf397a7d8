/*
 * Lazily created singleton that passes whoami through to the native layer and reports the fixed
 * device-info string "01".
 */
package com.valratra.pub;

import com.privevel.jni.ist_jni;

public class ISTDevice {
	private static ISTDevice mDevice = null;
	private ISTDevice(){
		
	}
	
	public static ISTDevice getInstance(){
		if(mDevice==null)
			mDevice = new ISTDevice();
		return mDevice;
	}
	
	public String whoami(){
		return ist_jni.whoami();
	}
	
	public String getDeviceInfo(){
		return "01";
	}
}
