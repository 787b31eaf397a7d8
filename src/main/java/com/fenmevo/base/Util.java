/*
 * Static helpers for an Android app: downloading a URL to a file, appending timestamped lines to a
 * log file, reading files into memory and optionally XOR-transforming them with SEED before
 * hashing, Base64-encoding or decoding them into bitmaps, and simple image work such as rotating
 * and downscaling, drawing a page-number tip and tinting a picture red. The xor method changes its
 * array in place and undoes itself when run again with the same key, so readSdcardFileEx,
 * getMd5OfFileEx, getBitmapEx and EnCodeEncryptedFile2Base64 all pass file bytes through it to get
 * plain content. Shared state is a set of mutable public static fields plus constant paths.
 * Failures are mostly printed or logged and turned into null, an empty string or false rather than
 * thrown.
 */
package com.fenmevo.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {
	
	
	static boolean retry = true;

	/**
	 * Built once when the class loads, from the external storage root.
	 */
	public static final String TmpFile = Environment.getExternalStorageDirectory() + "/AZTData";
	/**
	 * Key for every xor call in this class; files written with one key cannot be read back with
	 * another.
	 */
	public static final String SEED = "XOR_KEY_PLACEHOLDER";

	/**
	 * logf appends here; if the folder is missing, FileWriter throws, and logf only prints the
	 * stack trace.
	 */
	public static final String LogFile = "/mnt/sdcard/AppLog/log.log";

	public static int pStrokeWidth = 2;
	public static int pColor = Color.RED;
	public static float pTextSize = 15;
	public static int pTextColor = Color.BLACK;

	public static int stamppage = 0;
	/**
	 * One shared mutable instance, so changing its x or y changes it for every reader.
	 */
	public static PointF stamp_pos = new PointF(0.6f, 0.8f);

	
	//下载文件，返回状态信息
	public static String DownLoadFile(String downloadUrl,String writeFile){
		InputStream input = null;
		FileOutputStream write = null;
		// Starts as the error text, so a non-200 status returns it unchanged; only a full copy
		// sets "OK".
		String ret = new String("下载出错:"+downloadUrl);
		try {
			HttpGet request = new HttpGet(downloadUrl);  
			HttpClient client = new DefaultHttpClient();
			// Sets only the socket read timeout of 10 seconds; no connect timeout is set here.
			client.getParams().setParameter("http.socket.timeout", 10*1000);
			HttpResponse resp = client.execute(request);
			if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				HttpEntity entity = resp.getEntity();
				input = entity.getContent();
				byte[] buffer = new byte[1024];
				int len = 0;
				write = new FileOutputStream(writeFile);
				// Copies in 1 KB chunks until read returns 0 or -1.
				while ((len=input.read(buffer))>0) {
					write.write(buffer, 0, len);
				}
				input.close();
				write.close();
				ret =  "OK";			

				
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("err", "Download eception:" + e);
			logf("Download eception: %s", "" + e.getMessage());
			// Callers tell success from failure only by comparing the result with "OK"; failures
			// carry the exception text.
			ret = ret+" "+e;
		}
		return ret;
		
	}
	public static boolean WriteLog(String log,String path)
	{
		FileOutputStream fout;
		try {
			// Overwrites rather than appends; any exception, including a missing folder, becomes
			// false.
			fout = new FileOutputStream(path);
			fout.write(log.getBytes());
			fout.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	public static Bitmap Fomat_Bitmap_Real(Bitmap raw_bitmap)
	{
		//竖屏照片，先旋转270°
		if (raw_bitmap.getWidth()<raw_bitmap.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postScale(1, 1);
		    matrix.postRotate(270, 0, 0);
		    raw_bitmap = Bitmap.createBitmap(raw_bitmap, 0, 0, raw_bitmap.getWidth(), raw_bitmap.getHeight(), matrix, true); 
		}
		//最高为640，按比例调整宽
		int dst_width = 640;
		if (raw_bitmap.getHeight()<=dst_width) {
			return raw_bitmap;
		}else {
			Matrix matrix = new Matrix();
			float ratio = (float)raw_bitmap.getWidth()/raw_bitmap.getHeight();
			// Scales the height to 640 and the width by the same ratio, truncated: a 1920x1080
			// image gives ratio 1.777…, width (int)1137.7 = 1137, and a 1137x640 result; a
			// 1080x1920 portrait is first rotated to 1920x1080.
			matrix.setScale((float)(int)(ratio*dst_width)/raw_bitmap.getWidth(), dst_width/(float)raw_bitmap.getHeight());
		    return Bitmap.createBitmap(raw_bitmap, 0, 0, raw_bitmap.getWidth(), raw_bitmap.getHeight(), matrix, true); 
		}
		
	}

	public static String EnCodeEncryptedFile2Base64(String path) {
		InputStream inputStream = null;
		String encodeString = "";
		try {
			inputStream = new FileInputStream(path);
			// The buffer is sized from available() and filled by one read; xor then changes it in
			// place before encoding; an IOException gives "".
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			xor(buffer, SEED);
			encodeString = Base64.encodeToString(buffer, Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encodeString;
	}

	public static String EnCodeFile2Base64(String path) {
		InputStream inputStream = null;
		String encodeString = "";
		try {
			inputStream = new FileInputStream(path);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			encodeString = Base64.encodeToString(buffer, Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encodeString;
	}

	/** 判断是否为合法的手机号 */
	public static boolean isRegularPhoneNumber(String number) {
		// Only the length is checked, so any 11 characters pass; a null argument throws
		// NullPointerException.
		if (number.length() == 11) {
			return true;
		} else {
			return false;
		}
	}

	/** 判断是否为合法的邮箱 */
	public static boolean isRegularMail(String mail) {
		Pattern pattern = Pattern
				.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
		return pattern.matcher(mail).matches();
	}

	/** 递归删除文件夹中的文件 **/
	public static void DeleteFile(File file) {
		// Files are deleted and directories walked recursively, but directories themselves stay in
		// place.
		if (!file.exists())
			return;
		if (file.isFile()) {
			file.delete();
			return;
		} else if (file.isDirectory()) {
			File[] innerFiles = file.listFiles();
			if (innerFiles != null && innerFiles.length != 0) {
				for (File innerFile : innerFiles) {
					DeleteFile(innerFile); //回调本函数，进入递归
				}
			}
		}
	}

	public static void logf(String format, String... strArr) {
		// String.format runs only when arguments are given, so a bare '%' in a message with no
		// arguments is written as is.
		if (strArr.length > 0)
			format = String.format(format, (Object[]) strArr);
		// Turns newlines into tabs so that each entry stays on one line of the log.
		format = format.replace("\n", "\t");
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
				Locale.ENGLISH).format(new Date()) + " "
				+ format + "\n";
		try {
			// Opened in append mode on every call and closed at once.
			FileWriter writer = new FileWriter(LogFile, true);
			writer.write(line);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getNameFromPath(String _path) {
		// Trims first, so "/a/b.jpg " gives "b.jpg".
		String path = _path.trim();
		File file = new File(path);
		return file.getName();
	}

	public static String getBase64OfBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		String retValue = "";
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try {
			// PNG is lossless, so the 100 quality value has no effect; Base64.DEFAULT also wraps
			// the output with line breaks.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, ba);
			byte[] byteArray = ba.toByteArray();
			ba.close();
			retValue = Base64.encodeToString(byteArray, Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retValue;
	}

	public static String getMd5OfEncryptedFile(File file) {
		try {
			return getMd5OfFileEx(file, true);
		} finally {
			
		}
	}

	/**
	 * Reads the whole file through readFile, un-XORs it when isEncrypted is set, and returns null
	 * on any failure.
	 */
	public static String getMd5OfFileEx(File file, boolean  isEncrypted) {
		String md5 = null;
		try {
			byte[] data = readFile(file);
			if (isEncrypted) {
				data = xor(data, SEED);
			}
			MessageDigest messageDigest;
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(data);
			BigInteger digest = new BigInteger(1, messageDigest.digest());
			// BigInteger with signum 1 keeps the digest non-negative, and %032x zero-pads it, so
			// the hash is always 32 hex characters.
			md5 = String.format("%032x", digest);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("nan", "获取md5失败:" + file.getAbsolutePath() + " " + e.toString());
		}
		return md5;
	}

	public static String getStringFromInputStream(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line = null;
		StringBuilder builder = new StringBuilder();
		try {
			// readLine strips line endings, so "a\nb" comes back as "ab"; the platform default
			// charset is used, and the stream is left open.
			line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	public static byte[] readSdcardFileEx(String filePath,boolean isEncrypted) {
		InputStream inputStream = null;
		byte[] buffer = null;
		try {
			inputStream = new FileInputStream(filePath);
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			if (isEncrypted) {
				buffer = xor(buffer, SEED);
			}
		} catch (Exception e) {			
			e.printStackTrace();
			Log.e("nan", e.toString());
			// Any failure, including a missing file, gives null rather than an empty array.
			return null;
		}
		return buffer;
	}

	

	/** 异或加解密，加密解密采用同一算法，只要重复执行两次 */
	public static byte[] xor(byte[] plaintext, final String key) {
		// getBytes uses the platform default charset, and the key repeats: with a 3-byte key, byte
		// 5 uses keyBits[2].
		final byte[] keyBits = key.getBytes();
		final int bitslen = keyBits.length;
		int inx = 0;

		for (int i = 0; i < plaintext.length; i++) {
			inx = i % bitslen;
			plaintext[i] ^= (keyBits[inx]);
		}
		return plaintext;
	}

	public static Bitmap getEncryptedBitmap(File file) {
		return getScaledEncryptedBitmap(file, 0, 0);
	}

	public static Bitmap getScaledEncryptedBitmap(File file, int width,
			int height) {
		return getBitmapEx(file, width, height, true);
	}

	public static Bitmap getBitmapEx(File file, int width, int height,
			boolean isEncrypted) {
		Bitmap retBitmap = null;
		if (file == null)
			return retBitmap;

		// The buffer is sized from File.length(), and the file is read with one call before the
		// optional xor.
		byte[] bytes = new byte[(int) file.length()];
		try {
			BufferedInputStream inputStream = new BufferedInputStream(
					new FileInputStream(file));
			inputStream.read(bytes, 0, bytes.length);
			inputStream.close();
			if (isEncrypted) {
				bytes = xor(bytes, SEED);
			}
			// Both sizes 0 means a full-size decode; otherwise the image is sampled down.
			// decodeByteArray returns null for data it cannot decode.
			if (width == 0 && height == 0) {
				retBitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = getImageScale(bytes,
						width, height);
				retBitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length, options);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retBitmap;
	}

	/**
	 * 图片大小调整，返回调整比例
	 * */
	private static int getImageScale(byte[] bytes, int width, int height) {
		int scale = 1;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		// Doubles the sample size while either requested side is still reached: a 1600x1200 image
		// with width 400 and height 0 goes 1, 2, 4, 8 and stops at 8, giving 200 pixels wide,
		// below the request. A requested side of 0 or less is ignored.
		while ((width > 0 && options.outWidth / scale >= width)
				|| (height > 0 && options.outHeight / scale >= height)) {
			scale *= 2;
		}
		return scale;
	}

	/**
	 * Read file.
	 */
	public static byte[] readFile(File f) throws IOException {
		RandomAccessFile file = new RandomAccessFile(f, "r");
		try {
			long longlength = file.length();
			int length = (int) longlength;
			// The int cast loses bits only for files of 2 GB or more, so a mismatch means too
			// large; readFully throws if the file gets shorter.
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			byte[] data = new byte[length];
			file.readFully(data);
			return data;
		} finally {
			file.close();
		}
	}

	public static boolean isNetConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networkInfo = connectivityManager
					.getAllNetworkInfo();
			if (networkInfo != null) {
				// Returns true as soon as any network reports it is connected.
				for (NetworkInfo info : networkInfo) {
					if (info.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static Bitmap getPdfTipBitmap(int page, int totalPage,
			int tipWidth, int tipHeight) {
		Bitmap retBitmap = null;
		// The canvas is a fixed 300x50 whatever tip size is passed in.
		int width = 300;
		int height = 50;
		retBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DEV_KERN_TEXT_FLAG);
		paint.setTextSize(30);
		Canvas canvas = new Canvas(retBitmap);
		String info = String.format("%d/%d", page, totalPage);
		paint.setColor(Color.argb(192, 0, 0, 0));
		// Text such as "3/10" is drawn twice: a dark copy 4 px down and right as a shadow, then
		// the white copy on top.
		canvas.drawText(info, 10, 30, paint);
		paint.setColor(Color.argb(192, 255, 255, 255));
		canvas.drawText(info, 6, 26, paint);
		return retBitmap;

	}

	public static void copyToSDCard(Context context, String assetFileName,
			File targetFile) {
		try {
			InputStream inputStream = context.getAssets().open(assetFileName);
			FileOutputStream outputStream = new FileOutputStream(targetFile);
			byte[] bytes = new byte[1024];
			int readLength = -1;
			// Copies the asset in 1 KB chunks until end of stream; errors are only logged.
			while ((readLength = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, readLength);
			}
			outputStream.flush();
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			Log.e("nan", "copyToSDCard failed:" + e.toString());
			e.printStackTrace();
		}
	}

	public static void saveBase64ToFile(String base64Image,
			File targetFile) throws IOException {
		// A bad Base64 string throws IllegalArgumentException, and write errors pass to the caller
		// as IOException.
		byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
		FileOutputStream outputStream = new FileOutputStream(targetFile);
		outputStream.write(bytes);
		outputStream.close();
	}

	public static boolean CompressPic(Context context, String srcPath,
			String dstPath) {
		File file = new File(srcPath);
		int file_size = (int) file.length();
		// File.length() also gives 0 for a missing file, so both cases return false before any
		// reading.
		if (file_size == 0)
			return false;
		byte[] bytes = new byte[file_size];

		try {
			BufferedInputStream buf = new BufferedInputStream(
					new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length);
			// The decoded picture goes through TakePicture.addWaterMark before it is encoded.
			bitmap = TakePicture.addWaterMark(context, bitmap);
			FileOutputStream fos = new FileOutputStream(dstPath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 新建一个内存输出流
			// JPEG quality 10 trades image detail for a much smaller file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos); // 将压缩的文件存入到输出流中
			byte[] jpeg = baos.toByteArray();
			baos.close();
			
			fos.write(jpeg);

			fos.flush();
			fos.close();

			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	public static Bitmap ModifyFingerPic(Bitmap bitmap) {
		// 获得Bitmap的高和宽
		int bh = bitmap.getHeight();
		int bw = bitmap.getWidth();
		int color, gray, red, green, blue;
		Bitmap bitmap_out = Bitmap
				.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < bitmap_out.getWidth(); i++) {
			for (int j = 0; j < bitmap_out.getHeight(); j++) {
				color = bitmap.getPixel(i, j);
				red = Color.red(color);
				green = Color.green(color);
				blue = Color.blue(color);
				// The gray level is the plain mean of the three channels; gray above 150 becomes
				// 255, so alpha 0 makes light pixels clear. A pixel (30,60,90) has gray 60 and
				// becomes red with alpha 195.
				gray = (red + green + blue) / 3;
				if (gray > 150)
					gray = 255;

				bitmap_out.setPixel(i, j, Color.argb(255 - gray, 255, 0, 0)); // 拷贝像素到临时Bitmap
			}
		}
		return bitmap_out;
	}

	public static void confirmNetwork(final Activity activity) {
	}
	
	public static boolean isNeedUpdate(Context context,String newVersion){
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String lastverName = pi.versionName;
			int oldcode = pi.versionCode;  //旧版本号
			String packageName = pi.packageName;
			// Version names are split on dots and compared part by part.
			String oldverName[] = lastverName.split("\\."); //旧包版本号数组
			String newverName[] = newVersion.split("\\.");  //新包版本号数组
			
			for (int i = 0; i < oldverName.length ; i ++) {
				// If the new version has fewer parts and all earlier parts are equal, it is not
				// treated as newer.
				if ((newverName.length-1)<i) { // 检查数组是否合法
					return false;
				}
				// Parts that are both all digits compare as numbers, so 1.9 to 1.10 compares 9
				// with 10 and returns true; other parts compare as text.
				int result = oldverName[i].matches("\\d+") && newverName[i].matches("\\d+")
						? new BigInteger(oldverName[i]).compareTo(new BigInteger(newverName[i]))
						: oldverName[i].compareTo(newverName[i]);
				if (result<0) { 	//版本不同，则结束比较
					return true;
				}else if (result>0) {
					return false;
				}
			}
			return newverName.length > oldverName.length; // e.g. 1.9 -> 1.9.1

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
	/** 
	 * 异步消息框
	 */
	public static class ToastMessageTask extends AsyncTask<String, String, String> {
		/**
		 * The background step returns at once, so execute() only shows the toast in onPostExecute
		 * on the main thread; lengthtype is passed as the Toast duration.
		 */
		Context context;
		String toastMessage;
		int lengthtype;

		ToastMessageTask(Context context, String toastMessage, int lengthtype) {
			this.context = context;
			this.toastMessage = toastMessage;
			this.lengthtype = lengthtype;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(context, toastMessage, lengthtype).show();
		}

		@Override
		protected String doInBackground(String... params) {
			return "";
		}

	}

}
