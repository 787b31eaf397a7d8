/*
 * A signature pad: each touch goes to PenDraw's down, move or up call with mSCBitmap, is appended
 * as a point to the text record mResultSign, and grows the bounding box left_top/right_bottom.
 * onSizeChanged must run before any touch or Clear, since it creates mSCBitmap and initialises the
 * pen. onDraw stretches mSCBitmap over the view, but only once a touch has set mHaveData. Clear
 * resets the pen, box and record and can tile a watermark; the two Save overloads write a PNG plus
 * the record, one cropped to the box and one scaled into a given size.
 */
package com.evnelia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

public class Sign_View extends View implements Runnable {

	/**
	 * Point record written by Save: the constructors start it with a header such as
	 * "6,0,0,0,255,0,0,0,0,1024|" for penwidth 6, onSizeChanged replaces it with "[" when it
	 * creates the bitmap, and each point adds "x,y,pressure,millis,action|" with action 0 for
	 * down, 1 for move and 2 for up.
	 */
	private String mResultSign = "";
	private int mScreenWidth,mScreenHeight;
	private float mTextSize = 40;
	private int mTextColor = 0;
	private OnClickListener mOnClick = null;

	private String UnderText = "";
	public Bitmap mDestBitmap = null, mDestBitmap2=null;
	public Bitmap mSCBitmap=null;
	private boolean m_isTouchDown = false;
	/**
	 * The box starts inverted, (9999,9999) to (0,0), so the first point sets both corners; the
	 * crop in Save and isEmpty both read it.
	 */
	private Point left_top = new Point(9999, 9999);
	private Point right_bottom = new Point(0, 0);
	private int penwidth = 6;

	private boolean mHaveData=false;
	private Boolean mCanDraw= false;
	private boolean isHasSign=false;
	
	/**
	 * right_bottom only grows, so this stays true until a point with x or y above 0 is recorded; a
	 * lone tap already makes it false.
	 */
	public boolean isEmpty(){
		return right_bottom.x==0&&right_bottom.y==0;
	}

	public Sign_View(Context context) {
		super(context);
		mResultSign = penwidth+ ",0,0,0,255,0,0,0,0,1024"+"|";
	}

	public Sign_View(Context context, AttributeSet attrs) {
		super(context, attrs);
		mResultSign = penwidth+ ",0,0,0,255,0,0,0,0,1024"+"|";
	}

	public void setmOnClick(OnClickListener up){
		mOnClick = up;	
	}
	
	public void setmTextSize(float mTextSize) {
		this.mTextSize = mTextSize;
	}

	public void setmTextColor(int mTextColor) {
		this.mTextColor = mTextColor;
	}

	public void setUnderText(String text){
		UnderText = text;
	}
	
	public Boolean getmCanDraw() {
		return mCanDraw;
	}
	
	public void setmCanDraw(Boolean mCanDraw) {
		this.mCanDraw = mCanDraw;
	}
	public boolean getIsSign() {
		return isHasSign;
	}
	public void setIsSign(boolean isSign) {
		isHasSign = isSign;
	}
	
	/**
	 * After this, onDraw draws nothing until onSizeChanged finds mSCBitmap null and creates a new
	 * one.
	 */
	public void recycle(){
		if (mDestBitmap != null) {
			mDestBitmap.recycle();
			mDestBitmap = null;
		}
		if (mDestBitmap2!=null) {
			mDestBitmap2.recycle();
			mDestBitmap2=null;
		}
		if(mSCBitmap!=null){
			mSCBitmap.recycle();
			mSCBitmap=null;
		}
	}
	
	/**
	 * Ends a stroke: clears m_isTouchDown, grows the box, calls PenDraw.FigerUp and records action
	 * 2, returning PenDraw's result.
	 */
	public int NativeFingerUp(int x, int y, int pressure) {
		m_isTouchDown = false;
		if (x < left_top.x)
			left_top.x = x;
		if (y < left_top.y)
			left_top.y = y;
		if (x > right_bottom.x)
			right_bottom.x = x;
		if (y > right_bottom.y)
			right_bottom.y = y;
		int ret=PenDraw.FigerUp(mSCBitmap, x, y, pressure);
		mResultSign+=(float)x+","+(float)y+","+pressure+","+System.currentTimeMillis()+","+2+"|";
		Log.d("Sign", "x"+x+"y"+y);
		postInvalidate();
		return ret;
	}

	public int NativeFingerMove(int x, int y, int pressure) {
		// During a move the box grows only while a down is active, but the point is forwarded and
		// recorded either way.
		if (m_isTouchDown) {
			if (x < left_top.x)
				left_top.x = x;
			if (y < left_top.y)
				left_top.y = y;
			if (x > right_bottom.x)
				right_bottom.x = x;
			if (y > right_bottom.y)
				right_bottom.y = y;
		}
		int ret=PenDraw.FigerMove(mSCBitmap, x, y, pressure);
		mResultSign+=(float)x+","+(float)y+","+pressure+","+System.currentTimeMillis()+","+1+"|";
		postInvalidate();
		return ret;
	}
	
	public int NativeFingerDown(int x, int y, int pressure) {
		m_isTouchDown=true;
		if (x < left_top.x)
			left_top.x = x;
		if (y < left_top.y)
			left_top.y = y;
		if (x > right_bottom.x)
			right_bottom.x = x;
		if (y > right_bottom.y)
			right_bottom.y = y;
		int ret = PenDraw.FigerDown(mSCBitmap, x, y, pressure);
		mResultSign+=(float)x+","+(float)y+","+pressure+","+System.currentTimeMillis()+","+0+"|";
		postInvalidate();
		return ret;
	}	

	@SuppressLint("DrawAllocation")
	public void Clear() {
		mHaveData=false;
		// Same pen set-up as onSizeChanged; mSCBitmap must already exist, as getWidth below also
		// needs it.
		PenDraw.InitPen(mSCBitmap, 6, penwidth, 0, 0, 0, 255, 0, 0, 0, 0);
		left_top = new Point(9999, 9999);
		right_bottom = new Point(0, 0);
		if (mDestBitmap != null){
			mDestBitmap.recycle();
			mDestBitmap = null;
		}
		
		if (mDestBitmap2!=null){
			mDestBitmap2.recycle();
			mDestBitmap2=null;
		}
		mResultSign = penwidth+ ",0,0,0,255,0,0,0,0,1024"+"|";
		int mWidth = mSCBitmap.getWidth();
		int mHeight = mSCBitmap.getHeight();
		String text = UnderText;
		// Watermark in rotated space: for a 300x400 bitmap, diagonal is 500 and diagonal_side 480,
		// so rows start at y=-40 and columns at x=-100, each stepping by the text size plus 50,
		// covering the bitmap after the 45 degree turn. mHaveData is false here, so onDraw shows
		// the text only after the next touch.
		if (!text.equals("")) {
			// tile the under-text diagonally across the whole bitmap
			Canvas 	mCanvas = new Canvas(mSCBitmap);
			mCanvas.rotate(45f, mWidth / 2f, mHeight / 2f);
			Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			mPaint.setShadowLayer(1.0f, 0, 1, Color.WHITE);
			Rect bound = new Rect();
			mPaint.getTextBounds(text, 0, text.length(), bound);
			double diagonal = Math.sqrt(mWidth * mWidth + mHeight * mHeight);
			double diagonal_side=mWidth * mHeight / diagonal * 2;
			float fromY = (float) (-(diagonal_side - mHeight) / 2f);
			float fromX = (float) (-(diagonal - mWidth) / 2f);
			PointF p = new PointF(fromX, fromY);
			while (p.y < fromY + diagonal_side) {
				// y advances before the first row is drawn, so the first baseline sits one step
				// below fromY.
				p.y += bound.height() + 50;
				p.x = fromX;
				while (p.x < fromX + diagonal) {
					mCanvas.drawText(text, p.x, p.y, mPaint);
					p.x += bound.width() + 50;
				}
			}
		}
		postInvalidate();
	}
	
	/**
	 * Fits the whole mSCBitmap into the top-left of a new w x h bitmap, keeping its aspect ratio;
	 * for example, 800x400 into 300x100 gives xto=300 and yto=150, which exceeds 100, so xto
	 * becomes 200 and yto 100. The rest stays transparent. Writes the record without box
	 * coordinates; any exception gives false.
	 */
	public Boolean Save(String filename,String txtname,int w,int h) {
		try{
		Bitmap bit=mSCBitmap;
		Bitmap scaled=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(scaled);
		Rect srcRect;
		RectF dstRect;
		float x=bit.getWidth(),y=bit.getHeight(),xto=0,yto=0;
		if(x>y){
			xto=w;
			yto=(y/x)*xto;
			if(yto>h){
				xto=(xto/yto)*h;
				yto=h;
			}
		}
		else{
			yto=h;
			xto=(x/y)*yto;
			if (xto>w){
				yto=(yto/xto)*w;
				xto=w;
			}			
		}
		srcRect = new Rect(0,0,bit.getWidth(),bit.getHeight());
		dstRect= new RectF(0,0,xto,yto);
		canvas.drawBitmap(bit, srcRect, dstRect, new Paint());
		FileOutputStream out = new FileOutputStream(filename);
		scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.flush();
		out.close();	
		FileOutputStream txtOut = new FileOutputStream(txtname);
		txtOut.write(mResultSign.getBytes());
		txtOut.flush();
		txtOut.close();
		scaled.recycle();
		}catch(Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Clamps the box to the bitmap, then crops to it. With no touch, or with all points sharing
	 * one x or one y, the crop width or height is 0 or negative, so createBitmap throws and the
	 * method returns false; the activity depends on that.
	 */
	public Boolean Save(String filename,String txtname) {
		try {
			if (left_top.x > mSCBitmap.getWidth())
				left_top.x = mSCBitmap.getWidth();
			if (right_bottom.x > mSCBitmap.getWidth())
				right_bottom.x = mSCBitmap.getWidth();
			if (left_top.x < 0)
				left_top.x = 0;
			if (right_bottom.x < 0)
				right_bottom.x = 0;
			if (left_top.y > mSCBitmap.getHeight())
				left_top.y = mSCBitmap.getHeight();
			if (right_bottom.y > mSCBitmap.getHeight())
				right_bottom.y = mSCBitmap.getHeight();
			if (left_top.y < 0)
				left_top.y = 0;
			if (right_bottom.y < 0)
				right_bottom.y = 0;

			if (mDestBitmap != null) {
				if (mDestBitmap.isRecycled()) {
					mDestBitmap.recycle();
					mDestBitmap = null;
				}
			}

			mDestBitmap2 = Bitmap.createBitmap(mSCBitmap, 0, 0,
					mSCBitmap.getWidth(), mSCBitmap.getHeight());
			mDestBitmap = Bitmap.createBitmap(mSCBitmap, left_top.x, left_top.y,
					right_bottom.x - left_top.x, right_bottom.y - left_top.y);

			FileOutputStream out = new FileOutputStream(filename);
			mDestBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			out.flush();
			out.close();
			// Appends the box as "left,top,right,bottom" with no trailing "|"; each successful
			// call appends it again.
			mResultSign +=left_top.x+","+left_top.y+","+right_bottom.x+","+right_bottom.y;
			FileOutputStream txtOut = new FileOutputStream(txtname);
			txtOut.write(mResultSign.getBytes());
			txtOut.flush();
			txtOut.close();
		} catch (Exception e) {
			return false;
		}

		return true;

	}
	
	
	/**
	 * Pressure is scaled by 1000 and truncated, so 0.5 becomes 500. getAction is compared
	 * unmasked, so pointer down and up actions carry extra bits and match no case, yet still set
	 * mHaveData. Returning true keeps the rest of the gesture coming here. isHasSign is set only
	 * on a move, so a tap alone leaves it false.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		PointF mfirstPoint = new PointF();
		mHaveData = true;
		mfirstPoint.x = event.getX();
		mfirstPoint.y = event.getY();
		
		float fpressure = event.getPressure() * 1000;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			NativeFingerDown((int) event.getX(), (int) event.getY(),
					(int) fpressure);
			break;

		case MotionEvent.ACTION_MOVE:
			NativeFingerMove((int) event.getX(), (int) event.getY(),
					(int) fpressure);
			isHasSign = true;
			break;

		case MotionEvent.ACTION_UP:
			NativeFingerUp((int) event.getX(), (int) event.getY(),
					(int) fpressure);
			break;
		}
		return true;
	}


	/**
	 * The bitmap is rebuilt only when both width and height change; if just one changes, the old
	 * bitmap is kept and onDraw stretches it. A rebuild resets mResultSign to "[" but leaves the
	 * box as it was.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		Log.d("SizeChange", "w"+w+"h"+h);
		if (mSCBitmap!= null) {
			if(w!=mSCBitmap.getWidth() && h!=mSCBitmap.getHeight()){
				mSCBitmap.recycle();
				mSCBitmap=null;
			}
		}
		if(mSCBitmap==null){
			mResultSign = "[";
			mSCBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			PenDraw.InitPen(mSCBitmap, 6, penwidth, 0, 0, 0, 255, 0, 0, 0, 0);
			PenDraw.SetMode(1, 1024);
		}		
	
		Log.e("SignViewSize", w + "//////" + h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Stretches mSCBitmap to the whole canvas, so touch coordinates match bitmap pixels only while
	 * both have the same size.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// 画笔
		super.onDraw(canvas);
		Paint mpaint = null;
		if (mSCBitmap != null) {
			mpaint = new Paint();
			mpaint.setStyle(Paint.Style.STROKE);
			mpaint.setColor(Color.BLACK);
			mpaint.setStrokeWidth(2);
			Rect srcRect;
			RectF dstRect;
			if(mHaveData){
				srcRect = new Rect(0,0,mSCBitmap.getWidth(),mSCBitmap.getHeight());
				dstRect= new RectF(0,0,canvas.getWidth(),canvas.getHeight());
				canvas.drawBitmap(mSCBitmap, srcRect, dstRect, new Paint());
			}
		}
	}

	/**
	 * Redraw loop for a thread given this Runnable: it invalidates every 100 ms, and the catch
	 * restores the interrupt flag so the loop condition then ends it.
	 */
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			postInvalidate();
		}
	}

	public void setReSign(boolean isHasSign) {
		this.isHasSign = isHasSign;
	}

	public void setScreenData(int iScreenWidth, int iScreenHeight, int iDensity) {
		Log.d("TAG", iScreenWidth+"");
	}
}
