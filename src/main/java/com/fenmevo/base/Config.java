/*
 * Holds process-wide static settings for signing: a default signature rectangle and page, a
 * timeout value, a debug flag, a config string and a label. It also has two file helpers: one
 * copies a file byte for byte, and one runs the package manager's install command on an APK and
 * returns what it printed. The static fields are public and mutable, so a change made by one class
 * is seen by every later reader.
 */
package com.fenmevo.base;

import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Config {
	public static  RectF mRect;
	public static  int mSignPage;
	public static int TimeOut=60; 
 
	/**
	 * Used only by the static block. The rectangle runs from left to left+widthdef and from top to
	 * top+heightdef, which is 0.2 to 0.60499076 across and 0.30 to 0.410943645 down.
	 */
	static float left=0.2f;
	static float top=0.30f;
	
	static   float widthdef=0.40499076f;
	static  float heightdef=0.110943645f;
	 
	static	 {	
			mRect=new RectF( left,top,left+widthdef,top+heightdef);
		
	}
	public static boolean mPDFSHOW=false;

	public static String mSignText="签字";
	
    public static String mConfigJson="";
    
    public static boolean mDebug=true;
    
    //复制：
    public static void copyFile(String sourceFile,String targetFile) {
        try {
            File file=new File(sourceFile);
            // Copies only when the source exists, so a missing source does nothing. It reads
            // 1444-byte chunks and prints the running total after each one, for example 1444, 2888
            // and so on.
            if(file.exists()){
                InputStream oIn;
                OutputStream oOut;
                oIn = new FileInputStream(sourceFile);
                oOut = new FileOutputStream(targetFile);
                byte[] buf = new byte[1444];
                int len;
                int total=0;
                while((len = oIn.read(buf))!=-1){
                    total=total+len;
                    System.out.println(total);
                    oOut.write(buf,0,len);


                }
                oIn.close();
                oOut.close();
            }


        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }
    }
    /**
     * Runs pm install -r, which replaces an installed package, on the given file. It returns the
     * error output, a newline, then the standard output as one string, or an empty string when the
     * process cannot be started.
     */
    static String UpdateApk(String file)
    {

        String cmd[] = { "pm", "install", "-r", file };
        Process process = null;
        InputStream errIs = null;
        InputStream inputStream = null;
        String result = "";
        try
        {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            int read = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            process = processBuilder.start();
            errIs = process.getErrorStream();

            // The error stream is read to its end before the standard output is read.
            while ((read = errIs.read()) != -1)
            {
                baos.write(read);
            }

            // The newline separates the error text from the normal output in the result.
            baos.write('\n');
            inputStream = process.getInputStream();
            while ((read = inputStream.read()) != -1)
            {
                baos.write(read);
            }

            byte[] data = baos.toByteArray();
            result = new String(data);

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (errIs != null)
                {
                    errIs.close();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The process is destroyed in finally, after both streams are closed, so it is
            // released even when reading fails.
            if (process != null)
            {
                process.destroy();
            }
        }

        return result;
    }
}
