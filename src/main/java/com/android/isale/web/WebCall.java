/*
 * Reads an image file from a path given by page JavaScript and returns its bytes as Base64 text.
 * base64File is the method exposed to the JavaScript bridge and delegates to GetImageStr.
 * GetImageStr first sends large files through compressFile, so the page gets a copy bounded by the
 * screen size instead of the full file.
 */
package com.android.isale.web;

import android.app.Activity;
import android.util.Base64;
import android.view.Display;
import android.webkit.JavascriptInterface;

import com.valvanex.android.util.ImageCompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebCall {
   private Activity activity ;
    public WebCall(Activity activity) {
        this.activity = activity ;
    }
    @JavascriptInterface
    public String base64File(String filePath) {
        return GetImageStr(filePath);
    }
    public String GetImageStr(String imgFile) // 将图片文件转化为字节数组字符串，并对其进行Base64编码处理

    {
        // A null path, a missing path or a directory all return null rather than throwing.
        if(imgFile == null){
            return null ;
        }
        InputStream in = null;
        byte[] data = null;
        File file = new File(imgFile);
        if (file.exists() && file.isFile()) {
            File decodeFile = null ;
            // The threshold is 1024*1024 = 1,048,576 bytes. A file of exactly that size is
            // compressed; one byte smaller is read as is.
            if(file.length() >= (1024 *1024) ){
                decodeFile = compressFile(file.getAbsolutePath());
            }else {
                decodeFile = file ;
            }
            // 读取图片字节数组
            try {
                in = new FileInputStream(decodeFile);
                data = new byte[in.available()];
                in.read(data);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The DEFAULT flag wraps the output with line breaks, so callers receive multi-line
            // Base64.
            return Base64.encodeToString(data,Base64.DEFAULT); // 返回Base64编码过的字节数组字符串
        }

        return null;
    }

    private File compressFile(String filePath) {
        ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();

        File tempFile = null ;
        try {
            activity.getExternalCacheDir();
            tempFile = File.createTempFile("temp",".jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageCompress imageCompress = new ImageCompress();
        options.sourceFilePath = filePath ;

        Display ds = activity.getWindowManager().getDefaultDisplay();
        // The bounds are the current display size in pixels, so the result depends on the device
        // and its orientation.
        options.maxWidth = ds.getWidth() ;
        options.maxHeight = ds.getHeight() ;

        options.destFile = tempFile ;
        imageCompress.compressFromUri(activity, options);

        // Returns whatever options.destFile holds after compression.
        return options.destFile ;
    }
}
