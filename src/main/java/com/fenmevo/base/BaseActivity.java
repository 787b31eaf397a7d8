/*
 * Gives subclasses a short toast helper, delayed posting on a handler, a loading overlay and typed
 * read/write helpers over one private SharedPreferences file. onCreate inflates the overlay before
 * the superclass runs. SetLoding attaches the overlay on its first call and shows it with a
 * message, and SetLodingHid hides it again. Every getter and setter opens the same file name, so a
 * value written by PutPreferences is read back by the matching getter with the same key.
 */
package com.fenmevo.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class  BaseActivity extends Activity {

	/**
	 * Name of the one preferences file used by all getters and setters; values stored under
	 * another name are not seen by these methods.
	 */
	private final String SHARE_NAME="AZT_DATA";
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * Runnables passed to Delayed run on that thread.
	 */
	private Handler mHandler = new Handler() {
    };
	public void ToastMsg(String msg)
    {
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    	
    }
    public void Delayed(Runnable r,long t)
    {
    	mHandler.postDelayed(r,t); 
    }
    
    private View mLoading;
	private TextView mLodingtext;
	
	/**
	 * Looks up the layout and text view ids by name through MResource; if anything fails the
	 * exception is only printed and the fields keep their earlier values.
	 */
	private void init() {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			mLoading=inflater.inflate(MResource.getIdByName(getApplicationContext(), "layout", "azt_loading"),null);
			mLodingtext=(TextView) mLoading.findViewById(MResource.getIdByName(getApplicationContext(), "id", "mLodingtext"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean mFirst=false;
	public void SetLoding(String msg)
	{
		try {
			// Hides the soft keyboard first; with no focused view getCurrentFocus returns null,
			// and the empty catch lets the overlay still be shown.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);        
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
		// The overlay is attached only once, because adding a view that already has a parent
		// throws; later calls just change the text and visibility.
		if(!mFirst)
		{
			RelativeLayout.LayoutParams params=new RelativeLayout. LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout. CENTER_IN_PARENT);
			this.addContentView(mLoading, params);
			mLoading.setVisibility(View.GONE);
			mFirst=true;
		}
		mLodingtext.setText(msg);
		mLoading.setVisibility(View.VISIBLE);
	}
	/**
	 * Only hides the overlay and keeps it attached, so the next SetLoding just makes it visible
	 * again.
	 */
	public void SetLodingHid()
	{
		mLoading.setVisibility(View.GONE);
	}

	 @Override
	protected void onCreate(Bundle savedInstanceState) {
			// init runs before super.onCreate, so the overlay is ready before any subclass code
			// that follows its super call can call SetLoding.
			init();
		super.onCreate(savedInstanceState);
	}
	
	 public String getPreferencesString(String key, String v)
	{
		SharedPreferences sp = this.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, v);
	}
	 public int getPreferencesint(String key, int v)
	{
		SharedPreferences sp = this.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(key, v);
	}
	 public Boolean getPreferencesBoolean(String key, Boolean v)
	{
		SharedPreferences sp = this.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, v);
	}
	/**
	 * commit writes the change to disk before it returns, so a getter called afterwards sees the
	 * new value.
	 */
	public void PutPreferences(String key,String v)
	{
		SharedPreferences sp = this.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		Editor editor=sp.edit();
		editor.putString(key, v);
		editor.commit();
	}
	public void PutPreferences(String key,int v)
	{
		SharedPreferences sp = this.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		Editor editor=sp.edit();
		editor.putInt(key, v);
		editor.commit();
	}
	public void PutPreferences(String key,boolean v)
	{
		SharedPreferences sp = this.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		Editor editor=sp.edit();
		editor.putBoolean(key, v);
		editor.commit();
	}
}
