// Stand-in for the vendor's WLT photo decoder (a native library): writes a 102x126 24-bit BMP whose
// pixels follow the project's shared WLT rule (pixel k from the top-left, row-major, is gray
// enc[k % enc.length]), the same rule as the native dewlt-jni stand-in.
package cn.com.shptbm.idcr;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class DecodeWlt {
    public int Wlt2Bmp(String wltPath, String bmpPath) {
        try {
            byte[] enc = Files.readAllBytes(new File(wltPath).toPath());
            if (enc.length == 0) {
                return -1;
            }
            ByteBuffer bmp = ByteBuffer.allocate(54 + 308 * 126).order(ByteOrder.LITTLE_ENDIAN);
            bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
            bmp.putInt(40).putInt(102).putInt(126).putShort((short) 1).putShort((short) 24)
                    .putInt(0).putInt(308 * 126).putInt(0).putInt(0).putInt(0).putInt(0);
            for (int row = 125; row >= 0; row--) {
                for (int x = 0; x < 102; x++) {
                    byte g = enc[(row * 102 + x) % enc.length];
                    bmp.put(g).put(g).put(g);
                }
                bmp.put((byte) 0).put((byte) 0);
            }
            try (FileOutputStream out = new FileOutputStream(bmpPath)) {
                out.write(bmp.array());
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }
}
