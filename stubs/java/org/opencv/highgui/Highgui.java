// Stand-in: the OpenCV 2.4 class Highgui, which OpenCV 4 (org.openpnp:opencv) no longer has. Image
// reading and writing hand on to Imgcodecs; only the members the project uses are here.
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {
    public static final int CV_LOAD_IMAGE_GRAYSCALE = Imgcodecs.IMREAD_GRAYSCALE;
    public static final int CV_IMWRITE_JPEG_QUALITY = Imgcodecs.IMWRITE_JPEG_QUALITY;

    public static Mat imread(String filename, int flags) {
        return Imgcodecs.imread(filename, flags);
    }

    public static boolean imwrite(String filename, Mat img) {
        return Imgcodecs.imwrite(filename, img);
    }

    public static boolean imwrite(String filename, Mat img, MatOfInt params) {
        return Imgcodecs.imwrite(filename, img, params);
    }
}
