/*
 * Lets the user drag and pinch-zoom a background picture behind a fixed frame image, then composes
 * both into a 480x640 bitmap. init takes the window size from Common and derives the
 * window-to-base ratios perWidth and perHeight. onDraw draws the background centred on imageX,
 * imageY at perZoomImage times the window size, with the frame stretched over the whole window.
 * onTouchEvent moves that centre and changes the zoom, and getBitmap redraws the same placement at
 * base scale by dividing window coordinates by the ratios. Each of the three setters resets the
 * centre and zoom.
 */
package jp.qualevel.pricamfree.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.Logger;

public class PasteFrameView extends View{
	
	private Paint mBitmapPaint;
	private Bitmap mBitmap;
	private Bitmap mImageBitmap;
	private Bitmap mBaseBitmap;
	private Canvas mCanvas;
	private float imageX;			// 画像の中心X座標
	private float imageY;			// 画像の中心Y座標
	private PointF touchPoint;		// 画像移動用タッチポイント

	private int windowWidth;        //!< 親Viewの幅
	private int windowHeight;       //!< 親Viewの高さ
	
	/**
	 * Size of the composed output; the window size is mapped onto it through perWidth and
	 * perHeight.
	 */
	private int BitmapWidth = 480;
	private int BitmapHeight = 640;	

	private float perWtoH = 1;	// 幅と高さの割合
	private float perWidth = 0;
	private float perHeight = 0;

	private Drawable mBitmapDrawable;
	private Drawable mImageDrawable;

	private boolean draggable = false;	// 画像選択中かどうか？判定フラグ
	private boolean zoomMode = false;		//!< 画像倍率変更中	

	/**
	 * Zoom factor of the background. It is 1 after any setter and is kept within
	 * minPercent..maxPercent while pinching.
	 */
	private float perZoomImage = 1;
	/**
	 * Finger spread at pinch start, divided by the current zoom so newDistance / orgDistance
	 * carries on from the present zoom instead of jumping back to 1.
	 */
	private float orgDistance = 0;
	private float newDistance = 0;

	private float minPercent = (float) 0.7;
	private float maxPercent = (float) 1.5;

	private AlertDialog	mOutOfMemoryAlertDialog;

	private int ResourceId = 0;

	public PasteFrameView(Context context) {
		super(context);
		init(context);
	}
	
	public PasteFrameView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	/**
	 * Detaches both drawables' callbacks so they stop referring to this view.
	 */
	public void stop() {
		if(mBitmapDrawable != null) {
			mBitmapDrawable.setCallback(null);
		}
		
		if(mImageDrawable != null) {
			mImageDrawable.setCallback(null);
		}
	}
	
	/* *
	 *  Bitmap取得
	 */
	public Bitmap getBitmap() {
		// The same mBaseBitmap object is cleared and redrawn on each call, so an earlier return
		// value is overwritten too.
		mCanvas = new Canvas(mBaseBitmap);
		// 背景色
		mCanvas.drawColor(0xFFF2DBE1);
		
		// 背景画像の配置
		if(mBitmap != null){

			Bitmap scaled = mBitmap;
			try{
				// Rescales the background by zoom times the window-to-base ratio into a copy, so
				// mBitmap stays as set and every call scales the same picture.
				scaled = Bitmap.createScaledBitmap(mBitmap, (int)(mBitmap.getWidth() * perZoomImage * perWidth), (int)(mBitmap.getHeight() * perZoomImage * perHeight), true);

			}catch (OutOfMemoryError e) {
				onOutOfMemory();
			}
			
			mImageDrawable = new BitmapDrawable(scaled);
			// With a 720x960 window, ratios of 1.5, zoom 1 and the centre at 360,480, the bounds
			// come out as 0,0 to 480,640, so the background fills the base exactly.
			mImageDrawable.setBounds((int)((imageX - windowWidth * perZoomImage / 2) / perWidth), (int)((imageY - windowHeight * perZoomImage / 2) / perHeight), (int)((imageX - windowWidth * perZoomImage / 2) / perWidth + mBaseBitmap.getWidth() * perZoomImage), (int)((imageY - windowHeight * perZoomImage / 2) / perHeight + mBaseBitmap.getHeight() * perZoomImage));
			mImageDrawable.draw(mCanvas);
			// scaled is still mBitmap only when scaling ran out of memory; the unscaled original
			// is then drawn and kept.
			if(scaled != mBitmap) {
				scaled.recycle();
			}
		}
		
		if(mImageBitmap != null) {
			// The frame is stretched to exactly 480x640 whatever its aspect ratio.
			float scaleWidth = (float) BitmapWidth / mImageBitmap.getWidth();
			float scaleHeight = (float) BitmapHeight / mImageBitmap.getHeight();
			
			// matrixの設定
			Matrix matrix = new Matrix();
			// 縦幅、横幅の変更
			matrix.postScale(scaleWidth, scaleHeight);
			// リソースからBitmap作成
			mImageBitmap = Bitmap.createBitmap(mImageBitmap, 0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight(), matrix, true);

			
			mImageDrawable = new BitmapDrawable(mImageBitmap);
			mImageDrawable.setBounds(0, 0, BitmapWidth, BitmapHeight);
			mImageDrawable.draw(mCanvas);

			// The frame is released after composing, so a later call or onDraw shows no frame
			// until one is set again.
			if(mImageBitmap != null) {
				mImageBitmap.recycle();
				mImageBitmap = null;
			}
		}
		return mBaseBitmap;
	}
	
	/*
	 * Bitmapのセット
	 * */
 	public void setBitmap(Bitmap bmp) {
 		
 		try{
			// A mutable copy is stored, so the caller keeps ownership of bmp. On out-of-memory the
			// previous bitmap and placement stay unchanged; else the previous copy is recycled.
			Bitmap old = mBitmap;
			mBitmap = bmp.copy(bmp.getConfig(), true);
			if(old != null) old.recycle();
		}catch (OutOfMemoryError e) {
			onOutOfMemory();
			return;
		}
 		
 		// Reached only when the copy succeeded.
 		imageX = windowWidth / 2;
 		imageY = windowHeight / 2;
 		perZoomImage = 1;
 	}
	
 	public void setImageResourceId(int ResourceId) {
 		
 		// If decoding runs out of memory, mImageBitmap stays null and no frame is drawn.
 		this.ResourceId = ResourceId;
 		
 		imageX = windowWidth / 2;
 		imageY = windowHeight / 2;
 		perZoomImage = 1;
 		
 		// The previous frame is recycled before a new one is decoded.
 		if(mImageBitmap != null) {
			mImageBitmap.recycle();
			mImageBitmap = null;
		}
 		
 		try{
 			// オプションを指定
 			BitmapFactory.Options options = new BitmapFactory.Options();
 			// ARGB_8888 keeps the frame's alpha channel when it is drawn over the background.
 			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
 			
 			mImageBitmap = BitmapFactory.decodeResource(getResources(), ResourceId, options);
 		}catch (OutOfMemoryError e) {
			onOutOfMemory();
		}
		
 	}
 	
	/*
	 * Bitmapのセット
	 * */
 	public void setImageBitmap(Bitmap bmp) {
 		
 		if(mImageBitmap != null) {
			mImageBitmap.recycle();
			mImageBitmap = null;
		}
 		
 		imageX = windowWidth / 2;
 		imageY = windowHeight / 2;
 		perZoomImage = 1;
 		
 		// A null bmp leaves the frame cleared.
 		if(bmp != null)
 		mImageBitmap = bmp.copy(bmp.getConfig(), true);
 	}
 	
/*
 * 初期化
 * */
	public void init(Context context) {
		
		// The context is cast to Activity, so the view must be built with an Activity context, or
		// the cast throws.
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog((Activity)context);
		
		windowWidth = Common.WINDOWSIZE_WIDTH;
		windowHeight = Common.WINDOWSIZE_HEIGHT;
		
		// For example, a 720x960 window gives perWidth = 720/480 = 1.5 and perHeight = 960/640 =
		// 1.5.
		perWidth = (float) windowWidth / BitmapWidth;
		perHeight = (float) windowHeight / BitmapHeight;
		
		imageX = windowWidth / 2;
		imageY = windowHeight / 2;
		
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		
		//デフォルトの大きさ
		try{
			mBaseBitmap = Bitmap.createBitmap(BitmapWidth, BitmapHeight, Bitmap.Config.ARGB_8888);
			// Create Bitmap
		}catch (OutOfMemoryError e) {
			// On failure mBaseBitmap stays null.
			onOutOfMemory();
			System.gc();
		}
	}
	
	public void onOutOfMemory()
	{
		try
		{
			// Any exception while showing the dialog is logged and not rethrown.
			if(!mOutOfMemoryAlertDialog.isShowing())
			{
				mOutOfMemoryAlertDialog.show();
			}
		}
		catch (Exception e)
		{
			Logger.e("onOutOfMemory: " + e.getMessage());
		}
	}

	// 描画
	protected void onDraw(Canvas canvas) {
		// 背景画像の配置
		mBitmapDrawable = new BitmapDrawable(mBitmap);
		// The rectangle is the window size times the zoom, centred on imageX, imageY. At zoom 1.5
		// in a 720-wide window it is 1080 wide and starts at 360 - 540 = -180.
		mBitmapDrawable.setBounds((int)(imageX - windowWidth * perZoomImage / 2), (int)(imageY - windowHeight * perZoomImage / 2), (int)(imageX - windowWidth * perZoomImage / 2 + windowWidth * perZoomImage), (int)(imageY - windowHeight * perZoomImage / 2 + windowHeight * perZoomImage));
		mBitmapDrawable.draw(canvas);

		if(mImageBitmap != null) {
			mImageDrawable = new BitmapDrawable(mImageBitmap);
			// Drawn after the background, so the frame lies on top.
			mImageDrawable.setBounds(0, 0, windowWidth, windowHeight);
			mImageDrawable.draw(canvas);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		float flagxy[] = new float[]{event.getX(), event.getY()};

		// 画像をつかんでいるかの判定
		if(!draggable && flagxy[0] >= imageX - windowWidth * perZoomImage / 2 && flagxy[0] <= imageX + windowWidth * perZoomImage / 2 && flagxy[1] >= imageY - windowHeight * perZoomImage / 2 && flagxy[1] <= imageY + windowHeight * perZoomImage / 2) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					touchPoint = new PointF(event.getX(), event.getY());				
					draggable = true;
					break;
			}
		}
		// その他の判定（画像をつかんでいる最中）
		else if(draggable){
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:		// 移動
				touchImageMove(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:	// ピンチ開始
				// At zoom 1.2 with fingers 300 apart, orgDistance is 250, so the same spread keeps
				// the zoom at 1.2.
				if(perZoomImage == 1) orgDistance = getDistance(event);
				else orgDistance = getDistance(event) / perZoomImage;
				touchImageZoom(event);
				break;
			case MotionEvent.ACTION_UP:
			// Lifting either the last finger or the second one ends both drag and zoom. Later
			// moves are ignored until a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:		// ピンチ終了
				touchImageUp(event);
				draggable = false;
				break;
			}
		}
		invalidate(); // 再描画
		return true;
	}	
	
	private void touchImageMove(MotionEvent event) {
		if(!zoomMode) {
			float x = event.getX();
			float y = event.getY();
			float orgX = imageX + (x - touchPoint.x);
			float orgY = imageY + (y - touchPoint.y);

			// The centre is clamped to the view's bounds so the picture cannot be dragged off.
			// Otherwise it moves by the finger delta: touchPoint.x 100, x 130 and imageX 360 give
			// 390.
			if(orgX < 0) imageX = 0;
			else if(orgX > getWidth()) imageX = getWidth();
			else imageX += x - touchPoint.x;
			
			if(orgY < 0) imageY = 0;
			else if(orgY > getHeight()) imageY = getHeight();
			else imageY += y - touchPoint.y;
			
			// The next move is measured from this event.
			touchPoint.set(x, y);
		}
		else
		{
			newDistance = getDistance(event);
			// The zoom is the current spread over orgDistance, then clamped to 0.7..1.5.
			perZoomImage = newDistance / orgDistance;
			if(perZoomImage <= minPercent)
				perZoomImage = minPercent;
			else if(perZoomImage >= maxPercent)
				perZoomImage = maxPercent;
			invalidate();	
		}
	}
	
	private void touchImageZoom(MotionEvent event) {
		zoomMode = true;
	}
	
	private void touchImageUp(MotionEvent event) {
		zoomMode = false;
	}	
	
	private float getDistance(MotionEvent event) {
	    // Uses pointers 0 and 1, which exist from ACTION_POINTER_DOWN until zoomMode ends.
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}	
	
	public void cacheLoad(){
		// Draws onto the canvas made by the latest getBitmap call, so getBitmap must have run and
		// mBitmap must be set.
		mCanvas.drawBitmap(mBitmap, 0, 0, null);
		invalidate();
	}

	public void cancel() {
		// 解放
		if(mImageBitmap != null) {
			mImageBitmap.recycle();
			mImageBitmap = null;
		}
	}
	
	
	public void memoryfree() {
		// Releases both bitmaps held by the view.
		if(mImageBitmap != null) {
			mImageBitmap.recycle();
			mImageBitmap = null;
		}
		
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
