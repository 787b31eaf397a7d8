/*
 * Wraps a native recognition library for document images and adds OpenCV helpers for circle
 * detection and image files. Before a parse, the image must exist and be non-empty, the two config
 * files are copied from app assets to a folder on external storage if needed, and the EXIF
 * rotation is read; the native parse then runs, and the getters read values back from the native
 * side. A static camera-direction flag set by setCameraDir makes the next rotation read return 90
 * and then clears itself. The static circle helpers each run a Hough circle transform, pick
 * circles by position or radius, and return them through one-element float arrays.
 */
package com.valratra.pub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.privevel.jni.ist_jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class OcrMoudle {
	private static OcrMoudle mOcrMoudle = null;
	/**
	 * Both paths are built from the external storage root when the single instance is created, and
	 * every copy and existence check uses them.
	 */
	private String FILE_IDC_DAT = Environment.getExternalStorageDirectory().getPath()+"/istOcrSdk/idc.dat";
	private String FILE_XML_DAT = Environment.getExternalStorageDirectory().getPath()+"/istOcrSdk/istfc.xml";
	private static String TAG="OcrMoudle";
	/**
	 * Static and shared by all callers; any value above zero is consumed by the next
	 * readPictureDegree call, and zero or negative values have no effect.
	 */
	private static int nCameraDir = 0;
	private OcrMoudle(){
		
	}
	/**
	 * Creates the instance lazily on the first call and returns that same object afterwards.
	 */
	public static OcrMoudle getInstance(){
		if(mOcrMoudle==null){
			mOcrMoudle = new OcrMoudle();
		}
		return mOcrMoudle;
	}
	// Copies the recognition config files from assets when they are not on external storage yet.
	private boolean CheckCfgPrivate(Context con) {		
		InputStream is=null;
		try{
		// Creates the istOcrSdk folder so the FileOutputStreams below can open their targets.
		new File(FILE_IDC_DAT).getParentFile().mkdirs();
		// Both files are copied again when either one is missing. Any exception, including a
		// missing asset, and a failed copy give false.
		if (!hasIdcardCfg()) {
			is= con.getResources().getAssets().open("IDCard/idcard.dat");
			int ret = CopyIdcardCfg(is);
			is.close();
			if (ret != 0) return false;
			Log.d(TAG,"CopyIdcardCfg succ!");
			is= con.getResources().getAssets().open("IDCard/istfc.xml");
			ret = CopyIdcardCfg_xml(is);
			is.close();
			if (ret != 0) return false;
			Log.d(TAG,"CopyIdcardCfg xml succ!");
		}else{
			Log.d(TAG,"CopyIdcardCfg exist!");
		}
		}
		catch(Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Gives true only when both files can be opened for reading; a missing or unreadable file
	 * gives false.
	 */
	public boolean hasIdcardCfg() {
		InputStream is = null;
		try {
			is = new FileInputStream(FILE_IDC_DAT);
			is.close();
			is = new FileInputStream(FILE_XML_DAT);
			is.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Overwrites the target file with what is read from the stream; returns 0 on success and -1 on
	 * any exception.
	 */
	public int CopyIdcardCfg(InputStream is) {
		FileOutputStream os;
		try {
			os = new FileOutputStream(FILE_IDC_DAT);

			int lenghth = is.available();
			byte[] buffer = new byte[lenghth];
			is.read(buffer);
			os.write(buffer);
			os.close();
		} catch (Exception e) {
			return -1;
		}

		return 0;
	}
	public int CopyIdcardCfg_xml(InputStream is) {
		FileOutputStream os;

		try {
			os = new FileOutputStream(FILE_XML_DAT);

			int lenghth = is.available();
			byte[] buffer = new byte[lenghth];
			is.read(buffer);
			os.write(buffer);
			os.close();
		} catch (Exception e) {
			return -1;
		}

		return 0;
	}
	public int parseImageA4(Context con,String sFile,int nResX){
    	
        	String sSrcPath=Environment.getExternalStorageDirectory().getPath(); 
        	
    
        	File testFile = new File(sFile);
        	// The string comparison is true when the file does not exist, so a missing file or a
        	// zero-length file both take this branch.
        	if ((testFile.length() == 0) || (!testFile.exists()+"")
    				.equals("true")) {
    			Log.d(TAG, "ERR:file not exists! " + sFile);
    			// Return codes: -11 for a missing or empty image, -1 when the config files cannot
    			// be set up, otherwise the native result.
    			return -11;
    		}
        	if(!CheckCfgPrivate(con)){
        		return -1;
        	}
        	int jd=readPictureDegree(sFile);
    		Log.d(TAG,"file jd="+jd);
        	// The EXIF rotation (0, 90, 180 or 270) and the storage root are passed along with the
        	// image path.
        	return ist_jni.parseImageA4(sFile, nResX, sSrcPath,con,jd);

    }
	public String parseYz(Context con,String sFile){
    	
    	String sSrcPath=Environment.getExternalStorageDirectory().getPath(); 
		
	
    	File testFile = new File(sFile);
    	if ((testFile.length() == 0) || (!testFile.exists()+"")
				.equals("true")) {
			Log.d(TAG, "ERR:file not exists! " + sFile);
			return "ERR:file not exists! "+sFile;
		}
    	if(!CheckCfgPrivate(con)){
    		return "ERR:cfg file error!";
    	}
    	// Calling this also consumes the one-shot camera-direction flag, even though the degree is
    	// not passed on.
    	int jd=readPictureDegree(sFile);
		Log.d(TAG,"file jd="+jd);

    	ist_jni.parseYz(sFile, sSrcPath,con);
    	// The native parse return value is not checked; the company string read afterwards is the
    	// result.
    	return ist_jni.getCompany();
}
	public String getErrStr(){
		try {
			byte[] p=ist_jni.getErrStr();
			// The native bytes are decoded as GBK; a null array or a decoding failure falls
			// through to the empty string.
			return new String(p,"GBK");
		} catch (Exception e1) {
		}
		return "";
	}
	public String getBusinessInfo(){
		byte[] p=ist_jni.getBusinessInfo();
		if(p == null){
			return "";
		}
		try {
			return new String(p,"GBK");
		} catch (Exception e1) {
		}
		return "";
	}
	public int getBusinessId(){
		return ist_jni.getBusinessId();
	}
	public String getTitle(){
		String title=ist_jni.getTitle();
		if(title == null){
			return "";
		}
		// For "A,B" this returns "A". A title made only of commas splits into an empty array and
		// is returned unchanged.
		String[] parts=title.split(",");
		if(parts.length<1){
			return title;
		}
		Log.d(TAG,title);
		
		return parts[0];
	}
	public String getCompany(){
		return  ist_jni.getCompany();
	}
	public String getNumber(){
		return ist_jni.getNumber();
	}
	public boolean signed(){
		return ist_jni.signed();
	}
	public boolean businessIsOk(int jgdm, int cz, int dz, int xb, int shehui, int check, int bg){
		return ist_jni.businessIsOk(jgdm, cz, dz, xb, shehui, check, bg);
	}
	public int sldORxy(){
		return ist_jni.sldORxy();
	}
	
	public int getLicenseType(){
		return ist_jni.getLicenseType();
	}
	public String getLicenseId(){
		return ist_jni.getLicenseId();
	}
	
	public String getLicenseName(){
		return ist_jni.getLicenseName();
	}
	public String getLicenseCode(){
		return ist_jni.getLicenseCode();
	}
	// Finds up to two circles; the one with the larger x ends up in fx/fy/fR.
	public static void getMatCircle(Mat mat,float[] fx,float[] fy,float[] fR,float[] fx2,float[] fy2,float[] fR2){
		Mat mCircle=new Mat();
		// HoughCircles returns one row with one column per circle, each holding x, y and radius as
		// three floats.
		Imgproc.HoughCircles(mat, mCircle, Imgproc.CV_HOUGH_GRADIENT, 1, 50);
		Log.d(TAG,"cic rows="+mCircle.rows()+",cols="+mCircle.cols());
		if(mCircle.rows() <= 0){
			return;
		}
		
		float[] pData = new float[3];
		mCircle.get(0,0,pData);
		float x=pData[0];
		float y=pData[1];
		float R=pData[2];
		Log.d(TAG,"cic x="+x+",y="+y+",R="+R);
		// Centres are rounded to whole pixels, but the radius keeps its fraction.
		fx[0]=Math.round(x);
		fy[0]=Math.round(y);
		fR[0]=R;
		// With one circle the second set is zeroed; with none, all outputs keep their previous
		// values.
		if(mCircle.cols() <= 1){
			fx2[0]=0;
			fy2[0]=0;
			fR2[0]=0;
			return;
		}
		mCircle.get(0,1,pData);
		 x=pData[0];
		 y=pData[1];
		 R=pData[2];
		Log.d(TAG,"cic x2="+x+",y2="+y+",R2="+R);
		fx2[0]=Math.round(x);
		fy2[0]=Math.round(y);
		fR2[0]=R;
		
		if(fx2[0]>fx[0]){
			float  t=fx[0];
			fx[0]=fx2[0];
			fx2[0]=t;
			
			t=fy[0];
			fy[0]=fy2[0];
			fy2[0]=t;
			
			t=fR[0];
			fR[0]=fR2[0];
			fR2[0]=t;
		}
	}
	public static int getMatCircleCnt(Mat mat, float[] fx, float[] fy, float[] fR){
		Log.d(TAG,"mat r="+mat.rows()+",c="+mat.cols());
		Mat mCircle=new Mat();
		Imgproc.HoughCircles(mat, mCircle, Imgproc.CV_HOUGH_GRADIENT, 1, 50);
		Log.d(TAG,"cic rows="+mCircle.rows()+",cols="+mCircle.cols());
		// Writes outputs and returns 1 only when it picks a circle; a lone circle is logged but
		// gives 0.
		if(mCircle.rows() == 0){
			return 0;
		}
		if(mCircle.cols() == 1){
			float[] pData = new float[3];
			mCircle.get(0,0,pData);
			float x=pData[0];
			float y=pData[1];
			float R=pData[2];
			Log.d(TAG,"x="+x+",y="+y+",r="+R);
			return 0;
		}else if(mCircle.cols() == 2){
			float[] pData = new float[3];
			mCircle.get(0,0,pData);
			float x=pData[0];
			float y=pData[1];
			float R=pData[2];
			float[] pData2 = new float[3];
			mCircle.get(0,1,pData2);
			float x2=pData2[0];
			float y2=pData2[1];
			float r2=pData2[2];
			// Circles at x=100, R=30 and x=200, R=40 are 100 apart, not below 70, so they count as
			// separate and the left one is returned with 1; overlapping pairs fall through to 0.
			if(Math.abs(x-x2)<R+r2){
				
			}
			else{
				if(x<x2){
					fx[0]=x;
					fy[0]=y;
					fR[0]=R;
				}
				else{
					fx[0]=x2;
					fy[0]=y2;
					fR[0]=r2;
				}
				return 1;				
			}
		}
		else{
			float[] pData = new float[3];
			// The sentinel 100000 is larger than any expected x, so the first circle always
			// replaces it and the leftmost circle wins.
			float x=100000;
			int j=0;
			for(int i=0;i<mCircle.cols();i++){
				mCircle.get(0,i,pData);
				if(x>pData[0]){
					x=pData[0];
					j=i;
				}
			}
			mCircle.get(0,j,pData);
			fx[0]=pData[0];
			fy[0]=pData[1];
			fR[0]=pData[2];
			return 1;
		}
		return 0;
	}
	public static int getMatCircleCntSc(Mat mat, float[] fx, float[] fy, float[] fR){
		Log.d(TAG,"sc mat r="+mat.rows()+",c="+mat.cols());
		Mat mCircle=new Mat();
		Imgproc.HoughCircles(mat, mCircle, Imgproc.CV_HOUGH_GRADIENT, 1, 50);
		Log.d(TAG,"cic rows="+mCircle.rows()+",cols="+mCircle.cols());
		if(mCircle.rows() == 0){
			return 0;
		}
		if(mCircle.cols() == 1){
			float[] pData = new float[3];
			mCircle.get(0,0,pData);
			float x=pData[0];
			float y=pData[1];
			float R=pData[2];
			Log.d(TAG,"x="+x+",y="+y+",r="+R);
			fx[0]=x;
			fy[0]=y;
			fR[0]=R;
			return 1;
		}else if(mCircle.cols() == 2){
			float[] pData = new float[3];
			mCircle.get(0,0,pData);
			float x=pData[0];
			float y=pData[1];
			float R=pData[2];
			float[] pData2 = new float[3];
			mCircle.get(0,1,pData2);
			float x2=pData2[0];
			float y2=pData2[1];
			float r2=pData2[2];
			// This is the reverse of getMatCircleCnt: an overlapping pair gives the left circle,
			// while a separated pair such as x=100, R=30 and x=200, R=40 gives 0.
			if(Math.abs(x-x2)<R+r2){
				if(x<x2){
					fx[0]=x;
					fy[0]=y;
					fR[0]=R;
				}
				else{
					fx[0]=x2;
					fy[0]=y2;
					fR[0]=r2;
				}	
				return 1;			
			}
		}
		else{
			float[] pData = new float[3];
			float x=100000;
			int j=0;
			for(int i=0;i<mCircle.cols();i++){
				mCircle.get(0,i,pData);
				if(x>pData[0]){
					x=pData[0];
					j=i;
				}
			}
			mCircle.get(0,j,pData);
			fx[0]=pData[0];
			fy[0]=pData[1];
			fR[0]=pData[2];
			return 1;
		}
		return 0;
	}
	public static int getMatCircleSi(Mat mat, float[] fx, float[] fy, float[] fR){
		Log.d(TAG,"mat r="+mat.rows()+",c="+mat.cols());
		Mat mCircle=new Mat();
		Imgproc.HoughCircles(mat, mCircle, Imgproc.CV_HOUGH_GRADIENT, 1, 50);
		Log.d(TAG,"cic rows="+mCircle.rows()+",cols="+mCircle.cols());
		if(mCircle.rows() == 0){
			return 0;
		}
		// Only a single circle is written out; the return value is 0 in every case.
		if(mCircle.cols() == 1){
			float[] pData = new float[3];
			mCircle.get(0,0,pData);
			float x=pData[0];
			float y=pData[1];
			float R=pData[2];
			Log.d(TAG,"x="+x+",y="+y+",r="+R);
			fx[0]=x;
			fy[0]=y;
			fR[0]=R;
		}	
		return 0;
	}
	// Picks the circle with the largest radius.
	public static int getMatCircleJgdm(Mat mat, float[] fx, float[] fy, float[] fR){
		Mat mCircle=new Mat();
		Imgproc.HoughCircles(mat, mCircle, Imgproc.CV_HOUGH_GRADIENT, 1, 50);
		Log.d(TAG,"cic rows="+mCircle.rows()+",cols="+mCircle.cols());
		if(mCircle.rows() == 0){
			return 0;
		}
		if(mCircle.cols() == 1){
			float[] pData = new float[3];
			mCircle.get(0,0,pData);
			fx[0]=pData[0];
			fy[0]=pData[1];
			fR[0]=pData[2];
			return 1;				
		}
		float[] pData = new float[3];
		float x=0;
		int j=0;
		for(int i=0;i<mCircle.cols();i++){
			mCircle.get(0,i,pData);
			// The strict comparison keeps the first of several circles with equal radius.
			if(x<pData[2]){
				x=pData[2];
				j=i;
			}
		}
		mCircle.get(0,j,pData);
		fx[0]=pData[0];
		fy[0]=pData[1];
		fR[0]=pData[2];
		return 1;

	}
	public static int readPictureDegree(String path) {
		// A camera direction set via setCameraDir forces 90 degrees once.
		if(nCameraDir>0){
			nCameraDir=0;
			return 90;
		}
		int degree = 0;
        try {
                ExifInterface exifInterface = new ExifInterface(path);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                // Any other orientation, including the flipped EXIF values, and any read failure
                // give 0.
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
        } catch (IOException e) {
                e.printStackTrace();
        }
        return degree;
	}
    public void setCameraDir(int dir) {
    	nCameraDir=dir;
    }
    public static Bitmap rotate(Bitmap bitmap, int degree) {  
        // A zero degree or a null bitmap returns the input unchanged.
        if (degree == 0) return bitmap; 
        else if (bitmap == null || degree == 0) {  
            return bitmap;  
        }  
        Matrix m = new Matrix();  
        
        m.setRotate(degree, bitmap.getWidth(), bitmap.getHeight());  
        Bitmap returnBm;
        try{
        	returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 
 		               bitmap.getHeight(), m, true);  
     // After a successful rotation the input bitmap is recycled, so callers must use only the
     // returned bitmap; on OutOfMemoryError the original is returned and left intact.
     if (bitmap != returnBm) {  
             bitmap.recycle();  
             bitmap = returnBm;  
         } 
        } 
        catch(OutOfMemoryError ex){} 
        return bitmap;  
    } 
 	public void saveBitmap(String bitName,Bitmap mBitmap){
 		Log.e(TAG,"保存图片");
 		File f = new File(bitName);
 		// An existing file is deleted first, so the new PNG replaces it; write errors are printed,
 		// not thrown.
 		if(f.exists()){
 			f.delete();
 		}
 	try {
 		FileOutputStream out = new FileOutputStream(f);
 		// The quality argument is ignored for PNG because the format is lossless.
 		mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
 		out.flush();
 		out.close();
 			        Log.i(TAG,"已经保存");
 			 	} catch (FileNotFoundException e) {
 			 		e.printStackTrace();
 			 	} catch (IOException e) {
 			 		e.printStackTrace();
 		 		}
 	  }
 	// Writes a JPEG scaled to 2/3 of the original size with the given quality.
 	public void saveJpg(String picPath,String newPath,int nZoom) {
 		Log.d(TAG,"saveJpg..1");
 		// Flag 1 loads the image as three-channel colour; nZoom is used as the JPEG quality from 0
 		// to 100.
 		Mat mGray = Highgui.imread(picPath, 1);
 		MatOfInt mi = new MatOfInt(Highgui.CV_IMWRITE_JPEG_QUALITY, nZoom);
 		Mat mZoom =  new Mat(mGray.rows() * 2/3, mGray.cols() * 2/3,mGray.type());
 		// Multiplication happens before division in integers, so a 1000-pixel width becomes 666.
 		Imgproc.resize(mGray,mZoom, new Size(mGray.cols()* 2/3, mGray.rows()* 2/3));
 		Highgui.imwrite(newPath, mZoom,mi);
 		Log.d(TAG,"saveJpg..2");
 	}
 	public void testBlur(String picPath,String newPath) {
 		Log.d(TAG,"testBlur..1");
 		// The median aperture of 11 must stay odd.
 		Mat mGray = Highgui.imread(picPath, Highgui.CV_LOAD_IMAGE_GRAYSCALE);
 		Mat mZoom =  new Mat(mGray.size(),mGray.type());
 		Imgproc.medianBlur(mGray,mZoom,11);
 		Highgui.imwrite(newPath, mZoom);
 		Log.d(TAG,"testBlur..2");
 	}
 }
