/*
 * Runs ID-card text recognition on an image file through one of two native engines, chosen on each
 * call by the string that ist_jni.whoami() returns. The getFrontInfo methods first make sure two
 * config files exist in an istOcrSdk folder on external storage, copying them from app assets when
 * either is missing. setParam then pushes engine settings that differ by that same string. For the
 * CB case, myXz may rotate and downscale the image in place before ist_jni reads it; otherwise
 * ist_img reads it. Recognised text comes back GBK-decoded with spaces stripped; otherwise the
 * result is null or an error string.
 */
package com.valratra.pub;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privevel.img.ist_img;
import com.privevel.jni.ist_jni;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class IDCardImage {
	private static final String TAG = "IDCardImage";
	/**
	 * Both paths are fixed when the instance is built, from the external storage root. Note that
	 * the asset idcard.dat is written here as idc.dat.
	 */
	private String FILE_IDC_DAT = Environment.getExternalStorageDirectory().getPath()+"/istOcrSdk/idc.dat";
	private String FILE_XML_DAT = Environment.getExternalStorageDirectory().getPath()+"/istOcrSdk/istfc.xml";
	
	/**
	 * Built on the first getInstance call and reused by every later one; the private constructor
	 * keeps this the only instance.
	 */
	private static IDCardImage mIDCardImage = null;

	private IDCardImage() {
	}
	
	public static IDCardImage getInstance() {
		if(mIDCardImage == null) {
			mIDCardImage = new IDCardImage();
		}
		return mIDCardImage;
	}

	public void SetIdCardFyj(int val)
	{
		ist_jni.setIdCardFyj(val);
	}
		
	/**
	 * Opens and closes each file only to test that it exists and is readable. Any exception, such
	 * as a missing file, gives false, so true needs both files to open.
	 */
	public boolean hasIdcardCfg()	{
		try {
			InputStream fis = new FileInputStream(FILE_IDC_DAT);
			fis.close();
			fis = null;
			
			fis = new FileInputStream(FILE_XML_DAT);
			fis.close();
			fis = null;
			
			return true;
		}catch(Exception e)	{
		}
		return false;
	}
	
	public int CopyIdcardCfg(InputStream ins)	{
		try	{
			FileOutputStream fos = new FileOutputStream(FILE_IDC_DAT);
			// Sizes one buffer from available(), does a single read, then writes the whole buffer.
			// Any exception gives -1, and the caller keeps ownership of ins and closes it.
			int all = ins.available();
			byte[] buff = new byte[all];
			int retlen = ins.read(buff);
			fos.write(buff);
			fos.close();
			return 0;
		}catch(Exception e)	{
		}
		return -1;
	}
	
	public int CopyIdcardCfg_xml(InputStream ins)	{
		try	{
			// Same copy as CopyIdcardCfg, but the target is the istfc.xml path.
			FileOutputStream fos = new FileOutputStream(FILE_XML_DAT);
			int all = ins.available();
			byte[] buff = new byte[all];
			int retlen = ins.read(buff);
			fos.write(buff);
			fos.close();
			return 0;
		}catch(Exception e)	{
		}
		return -1;
	}
	
	/**
	 * This copies both assets whenever either target is missing. It returns false when opening or
	 * closing an asset throws or a copy fails.
	 */
	public boolean CheckCfg(ContextWrapper ctx)	{
		try	{
			mkSdkDir();
			// Because the constructor is private, im is this same object.
			IDCardImage im = IDCardImage.getInstance();
			if(!im.hasIdcardCfg())	{
				// The .dat asset is copied first; if its copy fails, the method returns before the
				// xml asset is opened.
				InputStream in = ctx.getResources().getAssets().open("IDCard/idcard.dat");
				int ret = im.CopyIdcardCfg(in);
				in.close();
				if(ret != 0) return false;
				Log.d(TAG, "CopyIdcardCfg succ!");
				in = ctx.getResources().getAssets().open("IDCard/istfc.xml");
				ret = im.CopyIdcardCfg_xml(in);
				in.close();
				if(ret != 0) return false;
				Log.d(TAG, "CopyIdcardCfg xml succ!");
			}else{
				Log.d(TAG, "CopyIdcardCfg exist!");
			}
		}catch(Exception e)	{
			return false;
		}
		return true;
	}
	
	/**
	 * Same steps as CheckCfg, but the copy results are ignored. It returns false only when the
	 * directory step or an asset open or close throws, and both getFrontInfo methods ignore that
	 * return value.
	 */
	private boolean CheckCfgPrivate(Context ctx)	{
		try	{
			mkSdkDir();
			IDCardImage im = IDCardImage.getInstance();
			if(!im.hasIdcardCfg())	{
				InputStream in = ctx.getResources().getAssets().open("IDCard/idcard.dat");
				im.CopyIdcardCfg(in);
				in.close();
				Log.d(TAG, "CopyIdcardCfg succ!");
				in = ctx.getResources().getAssets().open("IDCard/istfc.xml");
				im.CopyIdcardCfg_xml(in);
				in.close();
				Log.d(TAG, "CopyIdcardCfg xml succ!");
			}else{
				Log.d(TAG, "CopyIdcardCfg exist!");
			}
		}catch(Exception e)	{
			return false;
		}
		return true;
	}

	/**
	 * Unlike getFrontInfo, any case other than CB must pass the BoxManager Bluetooth check before
	 * recognition. If whoami throws, the method returns null at once.
	 */
	public String getFrontInfo_old(Context context, String imgPath) {
		CheckCfgPrivate(context);
		
		String ret = null;
		String cpu = null;
		try {
			cpu = ist_jni.whoami();
			// The GZ case returns this fixed comma-separated string without running any
			// recognition.
			if("GZ".equalsIgnoreCase(cpu))	{
				return "李华,男,1980-01-01,汉族,示例市示例区示例路1号,000000198001010000";
			}
		}catch(Exception e)	{
			e.printStackTrace();
			return ret;
		}
		if(!"CB".equalsIgnoreCase(cpu))	{
			try {
				// A false result returns "-9". An exception from the check itself is swallowed,
				// and recognition goes ahead.
				if(!BoxManager.getInstance().doBluetoothLogic()) {
					Log.d(TAG, "没蓝牙连接");
					return "-9";
				}
			}catch(Exception e)	{
			}
		}
		try {
			setParam(context);
			if("CB".equalsIgnoreCase(cpu))	{
				myXz(context, imgPath);
				int val = ist_jni.doOcr(imgPath);
				if(val==0){
					try{
						ret = new String(ist_jni.getOcrTxt1(), "GBK");
						ret = ret.replaceAll(" ", "");
					}catch(Exception e)	{
						Log.d(TAG, "", e);
					}
				}
			}else{
				int val = ist_img.doOcr(imgPath);
				if(val==0){
					try{
						ret = new String(ist_img.getOcrTxt1(), "GBK");
						ret = ret.replaceAll(" ", "");
					}catch(Exception e)	{
						Log.d(TAG, "", e);
					}
				}
			}
			// The Bluetooth close is reached only when nothing earlier in this try threw.
			if(!("CB".equalsIgnoreCase(cpu)))
				BoxManager.getInstance().doBluetoothLogicClose();
		}catch(Exception e)	{
		    e.printStackTrace();
		}
		return ret;
	}
	
	private String getImei(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
	
	/**
	 * Must run before the copies, because FileOutputStream does not create missing parent folders.
	 */
	private void mkSdkDir()	{
        File pf = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
                + File.separator + "istOcrSdk");
        if(!pf.exists())    {
            pf.mkdirs();
        }
	}
	
	/**
	 * This method has no Bluetooth step. In the CB case, doOcrNew is passed side code 0, the
	 * storage root and the context. A result of -2000 becomes an error string, and any other
	 * nonzero result leaves null.
	 */
	public String getFrontInfo(Context context, String imgPath) {
		CheckCfgPrivate(context);
		
		String ret = null;
		String cpu = null;
		try {
			cpu = ist_jni.whoami();
			if("GZ".equalsIgnoreCase(cpu))	{
				return "李华,男,1980-01-01,汉族,示例市示例区示例路1号,000000198001010000";
			}
			setParam(context);
			if("CB".equalsIgnoreCase(cpu))	{
				
				final File file = new File(imgPath);
				// File.length() is 0 for a missing file, so the length test alone already catches
				// that case. An empty file gives the CODE=-11 error.
				if (file.length()==0 || !file.exists()) {
					Log.d(TAG, "ERR:file not exists!");
					return "ERROR: CODE=-11 .file not exists: "+imgPath;
				}
				String path = Environment.getExternalStorageDirectory().getPath();
				// Only a root of exactly "/mnt" is changed, to "/mnt/sdcard"; any other root is
				// passed on as it is.
				if ("/mnt".equals(path)) {
					path = path + "/sdcard";
				}
				Log.d(TAG,"ExternalStorageDirectory="+Environment.getExternalStorageDirectory().getPath() + " ,path="+ path);
				int val = ist_jni.doOcrNew(imgPath, 0, path, context);
				Log.d(TAG, "识别结果: "+  "ocrret="+val);
				if(val==0){
					try{
						ret = new String(ist_jni.getOcrTxt1(), "GBK");
						ret = ret.replaceAll(" ", "");
					}catch(Exception e)	{
						Log.d(TAG, "", e);
					}
				}else if(val==-2000){
					// For example, -2000 yields "ERROR: CODE=-2000 fuyinjian".
					ret = "ERROR: CODE="+val+" fuyinjian";
				}
			}else{
				int val = ist_img.doOcr(imgPath);
				if(val==0){
					try{
						ret = new String(ist_img.getOcrTxt1(), "GBK");
						ret = ret.replaceAll(" ", "");
					}catch(Exception e)	{
						Log.d(TAG, "", e);
					}
				}
			}
		}catch(Exception e)	{
		    e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Always uses ist_jni, whatever whoami returns, and skips the config check. The order matters:
	 * setParam runs first, then myXz rewrites the image file, then testCV writes preview images,
	 * and only then does doOcrNew read the file with side code 1. A throw at any step returns
	 * null.
	 */
	public String getBackInfo(Context context, String imgPath) {
		String ret = null;

		try {
			String cpu = ist_jni.whoami();
			setParam(context);
			myXz(context, imgPath);
			testCV(imgPath);
			int val = ist_jni.doOcrNew(imgPath, 1, Environment.getExternalStorageDirectory().getPath(), context);
			if(val==0){
				try{
					ret = new String(ist_jni.getOcrTxt1(), "GBK");
					ret = ret.replaceAll(" ", "");
				}catch(Exception e)	{
					Log.d(TAG, "", e);
				}
			}
		}catch(Exception e)	{
		    e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * CB sets nothing, and CH sets an output folder and one level value. Any other value,
	 * including null, fails both equalsIgnoreCase tests and gets the fixed set below.
	 */
	private void setParam(Context context)	{
		String cpu = ist_jni.whoami();
		if("CB".equalsIgnoreCase(cpu))	{
			return;
		}else if("CH".equalsIgnoreCase(cpu))	{
			try {
				File dir = Environment.getExternalStorageDirectory();
				StringBuilder path = new StringBuilder(dir.getAbsolutePath())
				.append(File.separator).append("ist").append(File.separator)
				.append("tmp");
				
				String tmpDir = path.toString();
				File file = new File(tmpDir);
				// The folder is created before its path is handed to the engine. Any failure is
				// printed and swallowed.
				if(!file.exists()) {
					file.mkdirs();
				}
				ist_img.setOcr("jpgpath", tmpDir);
				ist_img.setOcr("ld", "50");
			}catch(Exception e)	{
				e.printStackTrace();
			}
		}else{
			ist_img.setOcr("initld", "0");
			ist_img.setOcr("angle", "0");
			ist_img.setOcr("leftld", "50");
			ist_img.setOcr("leftdbd", "0.8");
			ist_img.setOcr("x1", "560");
			ist_img.setOcr("y1", "20");
			ist_img.setOcr("x2", "630");
			ist_img.setOcr("y2", "80");
			ist_img.setOcr("x3", "540");
			ist_img.setOcr("y3", "390");
			ist_img.setOcr("x4", "620");
			ist_img.setOcr("y4", "460");
			ist_img.setOcr("topedge", "-5");
			ist_img.setOcr("dbd", "1.1");
			ist_img.setOcr("dbdfz", "0");
			ist_img.setOcr("pixdbd", "1.5");
			ist_img.setOcr("pixld", "30");
			ist_img.setOcr("pixcnt", "10");
			ist_img.setOcr("pixdx", "100");
			ist_img.setOcr("pixdy", "30");
			ist_img.setOcr("pixdx", "240");
			ist_img.setOcr("pixdy", "100");
			ist_img.setOcr("pixdx", "165");
			ist_img.setOcr("pixdy", "300");
			ist_img.setOcr("pixdx", "240");
			ist_img.setOcr("pixdy", "380");
			ist_img.setOcr("pixdx", "190");
			ist_img.setOcr("pixdy", "300");
			ist_img.setOcr("pixdx", "599");
			ist_img.setOcr("pixdy", "380");
			ist_img.setOcr("pixdx", "450");
			ist_img.setOcr("pixdy", "300");
			ist_img.setOcr("pixdx", "599");
			ist_img.setOcr("pixdy", "380");
			ist_img.setOcr("pixdx", "100");
			ist_img.setOcr("pixdy", "185");
			ist_img.setOcr("pixdx", "170");
			ist_img.setOcr("pixdy", "300");
			
			ist_img.setOcr("jpgpath", "/sdcard");
			ist_img.setOcr("2jpg", "2x.jpg");
			ist_img.setOcr("1jpg", "1x.jpg");
		}
	}
	
	/**
	 * Does nothing when dstfile already exists and is non-empty. Otherwise it streams the asset
	 * across in 1 KB chunks. Copy errors are printed, not thrown, and both streams are closed in
	 * finally.
	 */
	private void checkFile(Context context, String file, String dstfile) throws Exception	{
		File f = new File(dstfile);
		if(f.exists() && f.length()!=0) return;

		InputStream in = null;
		FileOutputStream fout = null;
		try {
			in = context.getAssets().open(file);
			fout = new FileOutputStream(f);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = in.read(buff, 0, buff.length)) != -1) {
				fout.write(buff, 0, len);
			}
		}catch(Exception e)	{
			e.printStackTrace();
		}finally	{
			try{
				if (fout != null) {
					fout.close();
				}
				if(in != null)	{
					in.close();
				}
			}catch(IOException e)	{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the assets in array order into one file, so {"a","b"} gives the bytes of a, then the
	 * bytes of b. It is skipped when the target already exists and is non-empty, and IOExceptions
	 * reach the caller.
	 */
	public static void mergeFile(Context ctx, String[] files, String mergeFile) throws IOException	{
		File f = new File(mergeFile);
		if(f.exists() && f.length()!=0) return;

		FileOutputStream fout = new FileOutputStream(mergeFile);
		byte[] buff = new byte[1024];
		int len = 0;
		for(int i=0; i<files.length; i++)	{
			InputStream in = ctx.getAssets().open(files[i]);
			while((len=in.read(buff))!=-1)	{
				fout.write(buff, 0, len);
			}
			fout.flush();
			in.close(); in = null;
		}
		fout.close(); fout = null;
	}
	
	// 从位图获取矩形部分
	// srcFile: 原文件, dstFile: 输出文件，xper,yper,wper,hper: 左上角与宽高占全位图比例0->100,quality:图片质量0->100
    public static int getBmpSubRect(String srcFile, String dstFile, float xper,float yper,float wper,float hper,int quality) {
    	final Bitmap bmp = BitmapFactory.decodeFile(srcFile);
    	if (bmp == null) {
    		return -1;
    	}
    	// The percentages scale the bitmap size. For a 1000x600 bitmap with xper=10, yper=20,
    	// wper=50 and hper=50, this cuts a 500x300 area at (100,120). A rectangle past the edges
    	// makes createBitmap throw, and that exception is not caught here.
    	final Bitmap sub_bmp = Bitmap.createBitmap(bmp,
    			(int) (xper * bmp.getWidth() / 100), (int) (yper * bmp.getHeight() / 100),
    			(int) (wper * bmp.getWidth() / 100), (int) (hper * bmp.getHeight() / 100));
    	if (sub_bmp != null) {
    		try {
				saveMyBitmap(sub_bmp, dstFile, quality);
			} catch (Exception e) {
				e.printStackTrace();
				return -2;
			}
    	} else {
    		return -3;
    	}
    	return 0;
    }
 
 
    /**
     * A failed createNewFile or open is thrown to the caller. The bitmap is saved as JPEG at the
     * given quality, and flush or close errors are only printed.
     */
    public static void saveMyBitmap(Bitmap mBitmap, String destFile, int quality) throws IOException {
         final File f = new File(destFile);
         f.createNewFile();
         
         FileOutputStream fOut = null;
         try {
                  fOut = new FileOutputStream(f);
         } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  throw e;
         }
         mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
         try {
                  fOut.flush();
         } catch (IOException e) {
                  e.printStackTrace();
         }
         try {
                 fOut.close();
         } catch (IOException e) {
                  e.printStackTrace();
         }
    }
	
	public static String getIdCardPhotoDir()
	{
		return ist_jni.getIdCardPhotoDir();
	}
	
	public static int base64TojpgFile(String base64_str, String jpgpath)
	{
		return -1; //not implement!!!
	}

	public static String jpgFileToBase64(String fpath)
	{
		return ""; //not implement!!!
	}

	
	/**
	 * Passes sdk_sn to ist_img and returns its result code unchanged.
	 */
	public static int setTo(String sdk_sn)
	{
		return ist_img.setTo(sdk_sn);
	}
	
	/**
	 * Rewrites the image file in place as JPEG at quality 100 so that neither side goes past 1216
	 * the way the engine reads it. A portrait image is rotated to landscape, while a landscape
	 * image only has its height capped. Write failures are swallowed, so the file may stay
	 * unchanged.
	 */
	private void myXz(Context ctx, String imgPath)	{
		Bitmap bmp = null;
		final int WIDTH = 1216;
		bmp = BitmapFactory.decodeFile(imgPath);
		// An undecodable file leaves bmp null, so this line throws. Every caller wraps the call
		// in a catch.
		Log.d(TAG,"camera ok. orientation=="+ctx.getResources().getConfiguration().orientation +",ROW="+bmp.getHeight()+",COL="+bmp.getWidth());
		if(bmp.getHeight()>bmp.getWidth())	{
			//横屏时ROW<COL,竖屏时ROW>COL.
			if(bmp.getWidth()>WIDTH)	{
				// Keeps the aspect ratio with integer division. For example, 3000 wide by 4000
				// high becomes 1216x1621, and after the 270-degree rotation it is 1621 wide by
				// 1216 high.
				bmp = Bitmap.createScaledBitmap(bmp, WIDTH, WIDTH*bmp.getHeight()/bmp.getWidth(), true);
			}
			Matrix m = new Matrix();
			m.reset();
			m.postRotate(270);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			
			try	{
		        File img = new File(imgPath);
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(img));
		        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		        bos.flush();
		        bos.close();
			}catch(Exception e)	{
			}
		}else if(bmp.getHeight() > WIDTH)	{
			// A 4000x3000 landscape image becomes 1621x1216; one of 1216 high or less is left as
			// it is.
			bmp = Bitmap.createScaledBitmap(bmp, WIDTH*bmp.getWidth()/bmp.getHeight(), WIDTH, true);
			try	{
		        File img = new File(imgPath);
		        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(img));
		        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		        bos.flush();
		        bos.close();
			}catch(Exception e)	{
			}
		}
		Log.d(TAG,"camera over.ROW="+bmp.getHeight()+",COL="+bmp.getWidth());	
	}
	
	/**
	 * Writes three grayscale previews to the storage root: a 400-wide resize, its 3x3
	 * morphological gradient over two iterations, and that gradient thresholded at 40. For a
	 * 1621x1216 input, the height is 400*1216/1621 = 300. An unreadable file gives an empty Mat
	 * with zero columns, so the division throws ArithmeticException.
	 */
	private static void testCV(String file) {
		Mat orgMat = org.opencv.highgui.Highgui.imread(file, Highgui.CV_LOAD_IMAGE_GRAYSCALE);
		int width = 400;
		int height = width * orgMat.rows() / orgMat.cols();
		{
			Mat dstMat = new Mat(height, width, orgMat.type());
			Size dsize = dstMat.size();
			Imgproc.resize(orgMat, dstMat, dsize, 0, 0, Imgproc.INTER_AREA);
			org.opencv.highgui.Highgui.imwrite(Environment.getExternalStorageDirectory().getPath() + "/sx.jpg", dstMat);
			Log.d(TAG, "matSx over");

			Mat dstMat2 = new Mat(height, width, orgMat.type());
			Imgproc.morphologyEx(dstMat, dstMat2, Imgproc.MORPH_GRADIENT, new Mat(3, 3, CvType.CV_8U), new Point(-1,-1), 2);
			org.opencv.highgui.Highgui.imwrite(Environment.getExternalStorageDirectory().getPath()+"/binary_b.jpg", dstMat2);
			Log.d(TAG, "matClose over");

			Mat dstMat3 = new Mat(height, width, orgMat.type());
			Imgproc.threshold(dstMat2, dstMat3, 40, 255, Imgproc.THRESH_BINARY);
			org.opencv.highgui.Highgui.imwrite(Environment.getExternalStorageDirectory().getPath()+"/binary.jpg", dstMat3);
			Log.d(TAG, "matHold over");
		}
	}
	
	static public void testFindCicle(String file) {
		Mat orgMat = org.opencv.highgui.Highgui.imread(file, Highgui.CV_LOAD_IMAGE_GRAYSCALE);
		{
			Mat cic = new Mat();
			// Uses the Hough gradient method with accumulator ratio 1 and a 200-pixel minimum
			// distance between centres. Each found circle is an x, y, radius triple, and only the
			// first is logged.
			Imgproc.HoughCircles(orgMat, cic, Imgproc.CV_HOUGH_GRADIENT, 1, 200);
			Log.d(TAG, "cic rows="+ cic.rows()+",cols="+cic.cols());
			if(cic.rows()>0)	{
				float[] val = new float[3];				
				cic.get(0, 0, val);
				Log.d(TAG, "cic x="+ val[0]+",y="+val[1]+",R="+val[2]);
			}
		}
	}
}
