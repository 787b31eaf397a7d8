/*
 * Downloads a URL into updata.apk at the root of external storage while moving a ProgressDialog
 * toward 100. It returns the saved file, or null when external storage is not mounted.
 */
package com.fenmevo.base;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {
    /**
     * 获取File
     * @param path
     * @param pd
     * @return
     * @throws Exception
     */
    public static File getFileFromServer(String path,ProgressDialog pd,String msize) throws Exception{
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            URL url = new URL(path);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            pd.setMax(100);
            InputStream is = conn.getInputStream();

            final File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len ;
            int total=0;

            while((len =bis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                total+= len;
                // msize is the expected size in bytes as a decimal string. Progress is bytes read
                // times 100 divided by that size, so 512000 bytes out of 1024000 gives 50.
                pd.setProgress((int)((double)total * 100 / Double.parseDouble(msize)));

            }
            fos.close();
            bis.close();
            is.close();
            return file;
        }
        else{
            return null;
        }
    }
}
