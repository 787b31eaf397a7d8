/*
 * Declares the native drawing calls, whose bodies come from the "Draw" library loaded when the
 * class is first used; each stroke call takes the target bitmap, integer coordinates and a
 * pressure value.
 */
package com.evnelia;

import android.graphics.Bitmap;

public class PenDraw {

	static { System.loadLibrary("Draw");}

	public static native int InitPen(Bitmap pDstBitmap,int iwidth, int iheight, int red, int green, int blue, int alpha,
                                     int pointsize,int leftTopX, int rightTopY, int rightBottomX);
	public static native int SetMode(int Mode, int pointsize);
	public static native int FigerDown(Bitmap pDstBitmap, int x, int y, int pressure);
	public static native int FigerMove(Bitmap pDstBitmap, int x, int y, int pressure);
	public static native int FigerUp(Bitmap pDstBitmap, int x, int y, int pressure);	

}
