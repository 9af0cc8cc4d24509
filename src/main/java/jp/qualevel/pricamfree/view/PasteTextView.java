/*
 * A vertical LinearLayout that holds a DragImageView inside a FrameLayout, passes every touch on
 * the frame to it, and later draws the placed text onto a copy of a base bitmap. On-screen
 * positions are divided by perWidth and perHeight to reach the 480x640 base space of that bitmap.
 * Call setTextDataManager before touches and setBaseBitmap before getBitmap; only the two-argument
 * constructor runs init, which creates dragView.
 */
package jp.qualevel.pricamfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.textview.DragImageView;
import jp.qualevel.pricamfree.textview.GradientOutlineText;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.TextBitmapFactory;

public class PasteTextView extends LinearLayout {

	private FrameLayout editlayout;
	private DragImageView dragView;

	private String mString;
	private Bitmap mBitmap;
	
	private Bitmap mTotalBitmap;
	public Canvas mCanvas;
	private Paint mBitmapPaint;

	/** テキスト色・大きさを管理するクラス */
	public TextDataManager mTextDataManager;

	private static final int WC = FrameLayout.LayoutParams.WRAP_CONTENT;

	private int windowWidth;
	private int windowHeight;
	
	private int BitmapWidth = 480;
	private int BitmapHeight = 640;
	
	public float perWidth = 0f;
	public float perHeight = 0f;
	/**
	 * Static, so every instance shares the starting centre set by the latest init.
	 */
	private static int imageX;
	private static int imageY;

	public boolean saveflag = false;

	/** 選択中のテキスト切り取り範囲 */
	private Rect[] rect = new Rect[2];
	
	
	public PasteTextView(Context context) {
		super(context);

	}

	public PasteTextView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr);
		
	}
	
	public void setTextDataManager(TextDataManager textDataManager) {
		mTextDataManager = textDataManager;
		// Decodes a resource bitmap and hands it, with the text settings, to dragView.
		mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.alpha0);
		dragView.setBitmap(mBitmap, textDataManager);
		dragView.invalidate();

	}

	public TextDataManager getTextDataManager() {
		return mTextDataManager;
	}

	


	public Bitmap getBitmap(){
		// Draws into mTotalBitmap itself, so repeated calls add more text to the same bitmap.
		mCanvas = new Canvas(mTotalBitmap);
		saveflag = true;
		// From the returned rectangles, index 1 is scaled to base space, the top and bottom of
		// index 2 give the rotation centre, and the left and top of index 3 give the text origin.
		rect = dragView.save();
		double rotate = dragView.getRotate();
		rect[1] = new Rect((int)(rect[1].left/perWidth),(int)(rect[1].top/perHeight),(int)(rect[1].right/perWidth),(int)(rect[1].bottom/perHeight));
		// 回転の中心
		int viewx = (int)(rect[2].top/perWidth);
		int viewy = (int)(rect[2].bottom/perHeight);
		
		Paint mpaint = new Paint();
		mpaint.setAntiAlias(true);
		
		float savedTextSize = 0f;
		boolean textSizeFlag = false;
		// Unless the window is 480 wide, the text size is divided by perHeight for drawing and
		// restored afterwards, e.g. 30 at perHeight 1.5 draws at 20.
		if (windowWidth != 480) {
			savedTextSize = mTextDataManager.getTextSize();
			mTextDataManager.setTextSize(mTextDataManager.getTextSize()/perHeight);
			textSizeFlag = true;
		}
		
		int textX =rect[3].left;
		textX = (int)(textX/perWidth);
		int textY = rect[3].top;
		textY = (int)(textY/perHeight);
		mCanvas.rotate((float)rotate, viewx, viewy);
		GradientOutlineText got = TextBitmapFactory.createGradientOutlineText(mTextDataManager);
        got.draw(mCanvas, textX, textY);
        
        dragView.save();
        
        if (textSizeFlag) {
        	mTextDataManager.setTextSize(savedTextSize);
		}
        
        
		return mTotalBitmap;
	}
	
	/**
	 * Recycles any earlier copy first; the new copy is mutable so getBitmap can draw on it.
	 */
	public void setBaseBitmap(Bitmap bmp) {
		
		if (mTotalBitmap != null) {
			mTotalBitmap.recycle();
			mTotalBitmap = null;
		}
		
		mTotalBitmap = bmp.copy(bmp.getConfig(), true);
	}
	
	public void init(Context context, AttributeSet attrs) {

		windowWidth = Common.WINDOWSIZE_WIDTH;
		windowHeight = Common.WINDOWSIZE_HEIGHT;
		
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	    
		imageX = windowWidth/2;
		imageY = windowHeight/2;
		perWidth = (float)windowWidth/BitmapWidth;
		perHeight = (float)windowHeight/BitmapHeight;

		// タッチリスナー
		OnTouchListener moving = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				dragView.onTouch(event);
				return true;
			}
		};
		// The drag view starts at the window centre.
		dragView = new DragImageView(context, imageX, imageY);

		editlayout = new FrameLayout(context, attrs);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		editlayout.addView(dragView, new LinearLayout.LayoutParams(WC, WC));
		this.addView(editlayout, new LinearLayout.LayoutParams(WC, WC));
		
		editlayout.setOnTouchListener(moving);
		
		if (mTotalBitmap != null && mString != null) {
			mCanvas = new Canvas(mTotalBitmap);
			mCanvas.drawBitmap(mTotalBitmap, 0, 0, mBitmapPaint);
		}
		
	}
	
	/**
	 * Recycles the decoded bitmap and releases dragView; an existing mCanvas is replaced by an
	 * unbound Canvas, so it no longer points at mTotalBitmap.
	 */
	public void memoryfree() {

		if (mBitmap != null) {
			mBitmap.recycle();
		}

		dragView.delete();

		if (mCanvas != null) {
			mCanvas = new Canvas();
		}

	}

}
