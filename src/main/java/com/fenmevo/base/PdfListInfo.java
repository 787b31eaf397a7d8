/*
 * Plain record for one PDF entry: name, path, signed and print flags, and id.
 */
package com.fenmevo.base;

public class PdfListInfo {	
	  public String mName;
	  public String mPath;
	  public boolean    mSigned=false;
	  public boolean    mNeedPrint=false;

	   public  String mId="";


}
