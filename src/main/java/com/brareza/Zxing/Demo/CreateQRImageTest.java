/*
 * Encodes a string into a 200x200 QR code with ZXing's QRCodeWriter, turns the returned BitMatrix
 * into a black-and-white ARGB pixel array, and shows it as a Bitmap in the ImageView given to the
 * constructor. Each call to createQRImage replaces the view's image.
 */
package com.brareza.Zxing.Demo;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class CreateQRImageTest {
    /** 图像的宽 */
    private int QR_WIDTH = 200;
    /** 图像的高 */
    private int QR_HEIGHT = 200;
    /** 显示图像 */
    private ImageView sweepIV;

    public CreateQRImageTest(ImageView sweepIV) {
        this.sweepIV = sweepIV;
    }

    /**
     * 生成二维码
     *
     * 要转换的地址或字符串,可以是中文<br>
     */
    public void createQRImage(String url) {
        try {
            // 判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1) {
                // Null or empty input returns early and leaves the view's current image unchanged.
                return;
            }
            Hashtable hints = new Hashtable();
            // 设置UTF-8， 防止中文乱码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 生成二维矩阵,编码时指定大小
            BitMatrix matrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // 定义数组长度为矩阵高度*宽度
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 从行开始迭代矩阵
            for (int y = 0; y < QR_HEIGHT; y++) {
                // 迭代列
                for (int x = 0; x < QR_WIDTH; x++) {
                    // 判断矩阵中是否有像素点
                    if (matrix.get(x, y)) {
                        // 设置像素点
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        // Set modules become opaque black and unset ones opaque white; rows are
                        // packed one after another, so x=3, y=2 lands at index 2*200+3=403.
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            // 通过像素数组生成bitmap
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // The stride equals the width because the array rows have no padding.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            sweepIV.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // An encoding failure only logs the stack trace, and the view keeps its previous
            // image.
            e.printStackTrace();
        }
    }
}
