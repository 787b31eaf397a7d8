/*
 * Holds one signature's page, index, placement rectangle, name, bitmap, file path and base64 text,
 * with zero or empty defaults.
 */
package com.fenmevo.base;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class SginInfo {	
	  public  int mPage=0;
	  public  int mIndex=0;
	  public RectF mRect=new RectF(0.2f, 0.30f, 0.50499076f, 0.36094365f);
	  public  String mSignName="";
	  public  Bitmap mSignPicBmp=null;
	  public  String mSignPath="";
	  public  String base64="";

}
