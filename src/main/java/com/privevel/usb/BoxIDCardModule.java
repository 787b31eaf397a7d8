/*
 * Reads an identity card through a USB reader and returns its fields as a JSON string. The read
 * method first copies a license file and a base data file from the app's assets into a wltlib
 * folder on external storage, because the photo decoder is initialised from that folder. It then
 * opens the reader, decodes each text field from UTF-16LE bytes, maps the nation code to a name,
 * and asks the decoder to turn the photo bytes into a bitmap. A finally block closes the reader on
 * every path, and one shared instance is kept in a static field.
 */
package com.privevel.usb;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class BoxIDCardModule {

    private static final String TAG = "IDCardModule";

    /**
     * Created on the first getInstance call and reused afterwards; the class holds no other state.
     */
    private static BoxIDCardModule mIDCardModule;

    public static BoxIDCardModule getInstance() {
        if (null == mIDCardModule) {
            mIDCardModule = new BoxIDCardModule();
        }
        return mIDCardModule;
    }

    private BoxIDCardModule() {

    }

    /**
     * The result key holds the negative open code when the reader fails, "0" once the photo
     * decoder initialises, and "-1" otherwise. Text fields can be present even when result is
     * "-1", because they are added before the decoder is initialised.
     */
    public String read(Context context) throws Exception {
        int ret = 0;
        JSONObject json = new JSONObject();
        // This default stands for every path that never sets result, such as a failed wltInit.
        json.put("result", "-1");
        try {
            File file = Environment.getExternalStorageDirectory();
            String fileStr = file.getAbsolutePath() + File.separator + "wltlib";
            File dirFile = new File(fileStr);
            // mkdir creates only the final wltlib level, so the external storage root must already
            // exist.
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            String picName = "zp.bmp";//生成的照片名字
            String wltName = "base.dat";
            // Each copy happens only when the destination is missing, so a file already on disk is
            // kept as is even if the asset changes.
            checkFile(context, "IDCard/license.lic", fileStr + File.separator + "license.lic");
            checkFile(context, "IDCard/" + wltName, fileStr + File.separator + wltName);
            // 打开读卡
            ret = istusb.ysbIdCardOpen();
            // The negative code is stored as a number, unlike the string values used elsewhere;
            // the finally block still closes the reader.
            if (ret < 0) {
                Log.d(TAG, "read result:" + ret);
                json.put("result", ret);
                return json.toString();
            }

            // Each field arrives as little-endian UTF-16 bytes without a byte-order mark. trim
            // drops leading and trailing characters up to U+0020, which includes any space or NUL
            // padding.
            json.put("name", new String(istusb.getIdName(), "UnicodeLittleUnmarked").trim());
            // Code "1" maps to male; every other value, including an empty field, maps to female.
            if ("1".equals(new String(istusb.getIdSex(), "UnicodeLittleUnmarked").trim())) {
                json.put("sex", "男");
            } else {
                json.put("sex", "女");
            }
            // Integer.valueOf throws NumberFormatException on a blank or non-numeric code. The
            // catch then sets result to "-1" and keeps the name and sex already added.
            json.put("nation", decodeNation(Integer.valueOf(new String(istusb.getIdNation(), "UnicodeLittleUnmarked").trim())));
            json.put("birth", new String(istusb.getIdBirth(), "UnicodeLittleUnmarked").trim());
            json.put("address", new String(istusb.getIdAddr(), "UnicodeLittleUnmarked").trim());
            json.put("idcard_number", new String(istusb.getIdNbr(), "UnicodeLittleUnmarked").trim());
            json.put("issue", new String(istusb.getIdGA(), "UnicodeLittleUnmarked").trim());
            json.put("start_date", new String(istusb.getIdStart(), "UnicodeLittleUnmarked").trim());
            json.put("end_date", new String(istusb.getIdEnd(), "UnicodeLittleUnmarked").trim());
            json.put("new_address", new String(istusb.getIdNewAddr(), "UnicodeLittleUnmarked").trim());
            byte[] photo = istusb.getIdPhoto();
            // Initialises the decoder from the folder holding the copied license and base files; 0
            // means success.
            ret = IDCReaderSDK.wltInit(dirFile.toString());
            if (ret == 0) {
                Log.i(TAG, "Main wltInit success");
                // photo_path below is built from the folder and picName, not returned by the
                // decoder, so it relies on the bitmap being written there under that name.
                ret = IDCReaderSDK.wltGetBMP(photo, istusb.getIdLicData()); //将头像解码生成.bmp文件
                Log.i(TAG, "wltGetBMP ret = " + ret);
                if (ret == 1) {
                    json.put("photo_path", fileStr + File.separator + picName);
                    json.put("result", "0");       // 读卡成功
                } else {
                    // A failed bitmap decode still reports "0" with all the text fields, only
                    // without photo_path.
                    json.put("result", "0");
                }
            } else {
                Log.d(TAG, "wlt init error ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            json.put("result", "-1"); // 通用错误
        } finally {
            // Runs on every exit above, including the early return after a failed open and the
            // catch path.
            istusb.ysbIdCardClose();
        }
        return json.toString();
    }

    /**
     * Copies an asset to path in 1 KB chunks, only when path does not exist yet. Errors are
     * printed and swallowed, so read continues even if a copy fails. The finally block closes any
     * stream an exception left open.
     */
    private void checkFile(Context context, String fileName, String path) throws Exception {
        InputStream is = null;
        FileOutputStream fos = null;
        int len = -1;
        byte[] buf = new byte[1024];
        try {
            File file = new File(path);
            if (!file.exists()) {
                is = context.getAssets().open(fileName);
                fos = new FileOutputStream(file);
                while ((len = is.read(buf, 0, buf.length)) != -1) {
                    fos.write(buf, 0, len);
                }
                // Closing the streams and setting them to null here keeps the finally block from
                // closing them a second time.
                fos.close();
                fos = null;
                is.close();
                is = null;
            }
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Codes 1 to 56, 97 and 98 map to names. Any other code, including 0 or a negative number,
     * returns the fallback message instead of throwing.
     */
    private String decodeNation(int nation) {
        String nationStr = "";
        switch (nation) {
            case 1:
                nationStr = "汉";
                break;
            case 2:
                nationStr = "蒙古";
                break;
            case 3:
                nationStr = "回";
                break;
            case 4:
                nationStr = "藏";
                break;
            case 5:
                nationStr = "维吾尔";
                break;
            case 6:
                nationStr = "苗";
                break;
            case 7:
                nationStr = "彝";
                break;
            case 8:
                nationStr = "壮";
                break;
            case 9:
                nationStr = "布依";
                break;
            case 10:
                nationStr = "朝鲜";
                break;
            case 11:
                nationStr = "满";
                break;
            case 12:
                nationStr = "侗";
                break;
            case 13:
                nationStr = "瑶";
                break;
            case 14:
                nationStr = "白";
                break;
            case 15:
                nationStr = "土家";
                break;
            case 16:
                nationStr = "哈尼";
                break;
            case 17:
                nationStr = "哈萨克";
                break;
            case 18:
                nationStr = "傣";
                break;
            case 19:
                nationStr = "黎";
                break;
            case 20:
                nationStr = "傈僳";
                break;
            case 21:
                nationStr = "佤";
                break;
            case 22:
                nationStr = "畲";
                break;
            case 23:
                nationStr = "高山";
                break;
            case 24:
                nationStr = "拉祜";
                break;
            case 25:
                nationStr = "水";
                break;
            case 26:
                nationStr = "东乡";
                break;
            case 27:
                nationStr = "纳西";
                break;
            case 28:
                nationStr = "景颇";
                break;
            case 29:
                nationStr = "柯尔克孜";
                break;
            case 30:
                nationStr = "土";
                break;
            case 31:
                nationStr = "达斡尔";
                break;
            case 32:
                nationStr = "仫佬";
                break;
            case 33:
                nationStr = "羌";
                break;
            case 34:
                nationStr = "布朗";
                break;
            case 35:
                nationStr = "撒拉";
                break;
            case 36:
                nationStr = "毛南";
                break;
            case 37:
                nationStr = "仡佬";
                break;
            case 38:
                nationStr = "锡伯";
                break;
            case 39:
                nationStr = "阿昌";
                break;
            case 40:
                nationStr = "普米";
                break;
            case 41:
                nationStr = "塔吉克";
                break;
            case 42:
                nationStr = "怒";
                break;
            case 43:
                nationStr = "乌孜别克";
                break;
            case 44:
                nationStr = "俄罗斯";
                break;
            case 45:
                nationStr = "鄂温克";
                break;
            case 46:
                nationStr = "德昂";
                break;
            case 47:
                nationStr = "保安";
                break;
            case 48:
                nationStr = "裕固";
                break;
            case 49:
                nationStr = "京";
                break;
            case 50:
                nationStr = "塔塔尔";
                break;
            case 51:
                nationStr = "独龙";
                break;
            case 52:
                nationStr = "鄂伦春";
                break;
            case 53:
                nationStr = "赫哲";
                break;
            case 54:
                nationStr = "门巴";
                break;
            case 55:
                nationStr = "珞巴";
                break;
            case 56:
                nationStr = "基诺";
                break;
            case 97:
                nationStr = "其他";
                break;
            case 98:
                nationStr = "外国血统中国人士";
                break;
            default:
                nationStr = "不认识参数！请联系我们！";
                break;

        }
        return nationStr;
    }
}
