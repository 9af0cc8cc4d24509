/*
 * Freehand drawing surface that records finger strokes into a bitmap, which is created blank at
 * 480x640 when none has been set, while showing them live on screen. Every touch feeds two paths:
 * mPath in bitmap coordinates (screen position divided by perWidth and perHeight) and mDrawPath in
 * screen coordinates. On release, mPath is committed into the bitmap through mCanvas and saved
 * with a copy of its paint in mPathList and mPaintList, which share indices, while mDrawPath is
 * discarded. onDraw stretches the bitmap over the window and draws the live path on top. cacheLoad
 * undoes the last stroke by restoring mBitmap, the clean copy taken in setBitmap, and replaying
 * the remaining strokes.
 */
package jp.qualevel.pricamfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import jp.qualevel.pricamfree.util.Common;

/**
 * 筆絵ビュークラス
 */
public class LonghandView extends SurfaceView implements SurfaceHolder.Callback {

	/** 画像の幅 */
	private int BitmapWidth = 480;
	/** 画像の高さ */
	private int BitmapHeight = 640;
	
	/** パスのスクリーンサイズと画像サイズの倍率X */
	private float perWidth = 0;
	/** パスのスクリーンサイズと画像サイズの倍率Y */
	private float perHeight = 0;
	
	/** SurfaceHolder */
	private SurfaceHolder holder;

	/** ウィンドウ幅 */
	private int windowWidth;
	/** ウィンドウ高さ */
	private int windowHeight;
	/** 背景bitmap */
	private Bitmap bitmap;// 写真データ
	/** canvas */
	private Canvas mCanvas;
	/** path */
	private Path mPath;
	/** DrawPath */
	private Path mDrawPath;
	/** paint */
	private Paint mPaint;
	/** DrawPaint */
	private Paint mDrawPaint;

	/** 背景画像 */
	private Drawable mBitmapDrawable;

	/** mPathList */
	private List<Path> mPathList = new ArrayList<Path>();
	/** mPaintList */
	private List<Paint> mPaintList = new ArrayList<Paint>();
	/** bitmapコピー */
	private Bitmap mBitmap;// 取り消し用写真データ

	/** tolerance */
	private static final float TOUCH_TOLERANCE = 4;
	/** x */
	private float mX, mY;
	/** 描画x */
	private float mDX, mDY;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public LonghandView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 */
	public LonghandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 写真データを取得します
	 * 
	 * @return Bitmap
	 */
	public Bitmap getBitmap() {

		return bitmap;
	}

	/**
	 * 写真データを設定します
	 * 
	 * @param bmp
	 *            Bitmap
	 */
	public void setBitmap(Bitmap bmp) {
		try{
			// A blank 480x640 bitmap is made only when none exists yet, and the copy below
			// replaces it.
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(BitmapWidth, BitmapHeight,
						Bitmap.Config.ARGB_8888);
			}
			//キャッシュクリア
			mCanvas = new Canvas(bitmap);
			// Clearing the stroke history ties undo to the newly set photo.
			if (mPathList != null) {
				mPathList.clear();
				mPathList = new ArrayList<Path>();
			}
			if (mPaintList != null) {
				mPaintList.clear();
				mPaintList = new ArrayList<Paint>();
			}
			//キャッシュ生成
			Bitmap copy = bmp.copy(bmp.getConfig(),true);
			// Two mutable copies are made: bitmap receives new strokes, while mBitmap stays clean
			// as the base that cacheLoad redraws from.
			mBitmap = bmp.copy(bmp.getConfig(),true);
			bitmap = copy;
		}catch (OutOfMemoryError error) {
			// On OutOfMemoryError the method returns with the history already cleared and with
			// bitmap and mCanvas still on the previous or blank image.
			return;
		}
		mCanvas = new Canvas(bitmap);
	}

	/**
	 * 初期化します
	 * 
	 * @param context
	 */
	public void init(Context context) {
		//描写を有効にする
		setWillNotDraw(false);
		//ウィンドウ幅と高さをセットする
		windowWidth = Common.WINDOWSIZE_WIDTH;
		windowHeight = Common.WINDOWSIZE_HEIGHT;
		// Scale from bitmap to screen: a 720x1280 window gives perWidth 1.5 and perHeight 2.0, so
		// a touch at (300, 400) maps to (200, 200) in the bitmap.
		perWidth = (float)windowWidth / BitmapWidth;
		perHeight = (float)windowHeight / BitmapHeight;
		
		if (mPath != null) {
			mPath.reset();
			mPath = null;
		}
		if (mDrawPath != null) {
			mDrawPath.reset();
			mDrawPath = null;
		}
		mPath = new Path();
		mDrawPath = new Path();
		//描写用のpathセット
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLUE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(4);
		mPaint.setAntiAlias(true);
		//画面描写用のpathセット
		mDrawPaint = new Paint();
		mDrawPaint.setAntiAlias(true);
		mDrawPaint.setDither(true);
		mDrawPaint.setColor(Color.BLUE);
		mDrawPaint.setStyle(Paint.Style.STROKE);
		mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
		mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
		// The on-screen width is the bitmap width of 4 times perWidth times 1.1; with perWidth 1.5
		// that is 6.6 px.
		mDrawPaint.setStrokeWidth(perWidth * 4 * 1.1f);
		mDrawPaint.setAntiAlias(true);

		holder = getHolder();
		// Registers surfaceCreated, which makes a blank bitmap if none has been set yet.
		holder.addCallback(this);

		setFocusable(true);

		requestFocus();
		invalidate();
	}

	public void setColor(int color) {
		// Only the current paints change; strokes already in mPaintList keep their copied colors
		// when undo replays them.
		mPaint.setColor(color);
		mDrawPaint.setColor(color);
	}

	public void setStrokeWidth(float strokeWidth) {
		// The width is taken in screen pixels. On a 480-wide window both paints get it as given;
		// otherwise the bitmap paint gets it divided by perWidth, e.g. 6 on a 720-wide window
		// becomes 4 in the bitmap and stays 6 on screen.
		if (windowWidth == 480) {
			mPaint.setStrokeWidth(strokeWidth);
		} else {
			mPaint.setStrokeWidth(strokeWidth/perWidth);
		}
		if (windowWidth == 480) {
			mDrawPaint.setStrokeWidth(strokeWidth);
		} else {
			mDrawPaint.setStrokeWidth(strokeWidth);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// setBitmap may already have supplied the bitmap; only a missing one is replaced by a
		// blank 480x640 bitmap.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(BitmapWidth, BitmapHeight,
					Bitmap.Config.ARGB_8888);
		}
		mCanvas = new Canvas(bitmap);
		getHolder().addCallback(this);

		invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	protected void onDraw(Canvas canvas) {
		//カメライメージを設定する
		mBitmapDrawable = new BitmapDrawable(bitmap);
		mBitmapDrawable.setBounds(0, 0,
				windowWidth, windowHeight);
		mBitmapDrawable.draw(canvas);
		//描画のpath
		canvas.drawPath(mDrawPath, mDrawPaint);
	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);

		mX = x;
		mY = y;
	}

	private void touch_Drawstart(float x, float y) {
		mDrawPath.reset();
		mDrawPath.moveTo(x, y);

		mDX = x;
		mDY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// Moves under TOUCH_TOLERANCE on both axes are ignored. Otherwise a quadratic segment is
		// added with the previous point as control and the midpoint to the new point as end, which
		// smooths the line. This tolerance is in bitmap units, so at perWidth 1.5 it spans 6
		// screen pixels in x.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touch_Drawmove(float x, float y) {
		float dx = Math.abs(x - mDX);
		float dy = Math.abs(y - mDY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mDrawPath.quadTo(mDX, mDY, (x + mDX) / 2, (y + mDY) / 2);
			mDX = x;
			mDY = y;
		}
	}

	private void touch_up() {
		// The final lineTo reaches the last accepted point, because the midpoint curves stop short
		// of it.
		mPath.lineTo(mX, mY);
		// New Path and Paint objects take copies, so resetting mPath and later setColor or
		// setStrokeWidth calls leave the history unchanged.
		mPathList.add(new Path());
		mPathList.get(mPathList.size() - 1).addPath(mPath);

		mPaintList.add(new Paint());
		mPaintList.get(mPaintList.size() - 1).set(mPaint);

		// The stroke enters the bitmap only here, on release; until then it is visible only
		// through mDrawPath.
		mCanvas.drawPath(mPath, mPaint);
		mPath.reset();
	}

	private void touch_Drawup() {
		mDrawPath.lineTo(mDX, mDY);
		// The live path is emptied once the stroke is in the bitmap.
		mDrawPath.reset();
	}

	public boolean onTouchEvent(MotionEvent event) {
		float Dx = event.getX();
		float Dy = event.getY();
		// The raw event coordinates drive the screen path, and the divided ones drive the bitmap
		// path.
		float x = event.getX() / perWidth;
		float y = event.getY() / perHeight;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			touch_Drawstart(Dx, Dy);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			touch_Drawmove(Dx, Dy);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			touch_Drawup();
			invalidate();
			break;
		}
		// Returning true keeps the view receiving the MOVE and UP events of the gesture.
		return true;
	}

	/**
	 * 元に戻す
	 */
	public boolean cacheLoad() {
		// Returns false when a stroke was undone and true when there was nothing to undo. The
		// bitmap is rebuilt from the clean copy mBitmap plus the remaining strokes, each drawn
		// with its own saved paint.
		if (mPathList.size() != 0) {
			if (mPathList.size() > 0) {
				mPathList.remove(mPathList.size() - 1);
			}
			if (mPaintList.size() > 0) {
				mPaintList.remove(mPaintList.size() - 1);
			}
			mCanvas.drawBitmap(mBitmap, 0, 0, null);
			for (int i = 0; i < mPathList.size(); i++) {
				Path path = mPathList.get(i);
				Paint paint = mPaintList.get(i);
				mCanvas.drawPath(path, paint);
			}
			invalidate();
			return false;
		} else {

			return true;
		}
	}

	/**
	 * キャンバスパスの全消去
	 */
	public void PathClear() {
		// Only the undo history is emptied: strokes already drawn into the bitmap stay, and a
		// later cacheLoad returns true without changing the image.
		mPathList.clear();
		// パスとペイントは同じ添字で対応している
		mPaintList.clear();
		invalidate();
	}

	/**
	 * メモリ開放
	 */
	public void memoryfree() {
		//メモリ開放
		if (bitmap != null) {
			// After recycling, setBitmap or surfaceCreated has to provide a new bitmap before
			// drawing or touch input resumes.
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	/**
	 * クリア
	 */
	public void stop() {
		if(mBitmapDrawable!=null){
			mBitmapDrawable.setCallback (null);
		}
	}
}
