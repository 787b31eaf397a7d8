/*
 * Checks both WLT photo decoders on one fixed 1024-byte input: the Bitmap from Utils.decodeWlt and
 * the BMP bytes written by iDRBtDev.dewlt.
 */
package com.pelderex.utils;

import android.graphics.Bitmap;

import com.Evtator.iDRBtLib.iDRBtDev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class UtilsTest {
    private final byte[] wlt = new byte[1024];

    {
        // Bytes follow i*13 truncated to 8 bits, so wlt[563] is 7319 & 0xFF = 151.
        for (int i = 0; i < wlt.length; i++) wlt[i] = (byte) (i * 13);
    }

    @Test
    public void decodesWltPhoto() {
        Bitmap photo = Utils.decodeWlt(wlt);
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        // pixel k from the top-left is gray wlt[k % wlt.length]
        int k = 125 * 102 + 101;
        // For (101, 125), k = 12851 and 12851 % 1024 = 563, so the pixel must be opaque gray 151.
        assertEquals(0xFF000000 | (wlt[k % 1024] & 0xFF) * 0x010101, photo.getPixel(101, 125));
    }

    @Test
    public void dewltWritesBmpBottomUp() {
        byte[] bmp = new byte[308 * 126 + 54];
        assertEquals(1, iDRBtDev.dewlt(wlt, bmp));
        assertEquals('B', bmp[0]);
        // Each row takes 102*3 = 306 bytes padded to 308, so 308*126 + 54 = 38862, stored
        // little-endian at offset 2.
        assertEquals(38862, (bmp[2] & 0xFF) | (bmp[3] & 0xFF) << 8);
        // the first stored row is the bottom row; its first pixel is k = 125 * 102
        assertEquals(wlt[(125 * 102) % 1024], bmp[54]);
        // Byte 306 of the first stored row is row padding and stays zero.
        assertEquals(0, bmp[54 + 306]);
    }
}
