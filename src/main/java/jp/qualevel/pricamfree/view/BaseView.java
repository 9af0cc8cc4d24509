/*
 * Custom view that holds an editable copy of a photo and composites overlays into it. setBitmap
 * copies the photo and opens mCanvas on the copy; addDraw paints a stamp or a second photo, and
 * addDrawComment paints a speech balloon, each rotated about a point given by the DrawManager.
 * onDraw stretches the edited bitmap over the fixed window size from Common, so overlays are
 * placed in bitmap coordinates, not view coordinates. mDrawManager starts as DrawManager(0) from
 * init and is updated through set on every add call. memoryfree recycles the bitmap and drops the
 * canvas and the drawable callbacks.
 */
package jp.qualevel.pricamfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import jp.qualevel.pricamfree.data.DrawManager;
import jp.qualevel.pricamfree.util.Common;

/**
 * 画像描写クラス
 */
public class BaseView extends View {

	/**
	 * DrawManagerを破棄します
	 */
	public void delDrawManager() {
		// addDraw and addDrawComment both call mDrawManager.set, so they need a non-null manager,
		// which init creates.
		if (mDrawManager != null) {
			mDrawManager.setCornerPoint(null);
			mDrawManager = null;
		}
	}

	/** 写真データ */
	private Bitmap bitmap;

	/**
	 * 写真データを取得します
	 * @return Bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * 写真データを設定します
	 * @param bitmap Bitmap
	 */
	public void setBitmap(Bitmap bitmap) {
		// copy with isMutable true gives a bitmap that a Canvas can draw into, while the caller's
		// bitmap is left as it was.
		this.bitmap = bitmap.copy(bitmap.getConfig(),true);
		// Every later overlay is drawn into the copy through this canvas, so setBitmap must be
		// called before addDraw or addDrawComment.
		mCanvas = new Canvas(this.bitmap);
		mCanvas.drawBitmap(this.bitmap, 0, 0, mBitmapPaint);
		invalidate();
	}
	
	/** ウィンドウ幅 */
	private int windowWidth;
	/** ウィンドウ高さ */
	private int windowHeight;
	
	/** canvas */
	private Canvas mCanvas;		// bitmapが保持されているので、removeが必要
	/** paint */
	private Paint mBitmapPaint;
	/** 背景画像 */
	private Drawable mBitmapDrawable;
	/** Drawerable */
	private Drawable mImageDrawable;
	/** DrawManager */
	private DrawManager mDrawManager;
	
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public BaseView(Context context) {
		super(context);
		init();
		// setWillNotDraw(false) ensures onDraw is called for this view.
		setWillNotDraw(false);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 */
	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setWillNotDraw(false);
	}

	/**
	 * メンバ変数を初期化します.
	 */
	public void init() {
		//ウィンドウ幅と高さをセットする
		windowWidth = Common.WINDOWSIZE_WIDTH;
		windowHeight = Common.WINDOWSIZE_HEIGHT;
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setAntiAlias(true);
		mBitmapDrawable = new BitmapDrawable(bitmap);
		setFocusable(true);
		requestFocus();
		mDrawManager = new DrawManager(0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		//カメライメージを設定する
		mBitmapDrawable = new BitmapDrawable(bitmap);
		// The bounds are the window size, not the bitmap size, so a 480x640 bitmap on a 720x960
		// window is scaled by 1.5 on both axes.
		mBitmapDrawable.setBounds(0, 0,
				windowWidth, windowHeight);
		mBitmapDrawable.draw(canvas);
	}

	/**
	 * 画像の描写
	 * @param drawManager
	 * @param dbitmap
	 */
	public void addDraw(DrawManager drawManager, Bitmap dbitmap) {
		// The manager is updated first for every mode, but only modes 2 and 3 draw anything below.
		mDrawManager.set(drawManager);
		//モード変更
		if(drawManager.getMode() == 2){
			//スタンプ
			Bitmap icon  =  BitmapFactory.decodeResource(getResources(),
					drawManager.getResourceId());
			// The stamp is scaled to the manager's width and height before drawing, so it fills
			// the bounds set below pixel for pixel.
			icon  =  Bitmap.createScaledBitmap(icon, drawManager.getWidth(), drawManager.getHeight(), true);
			// Rotating the canvas about (rotateX, rotateY) before drawing turns the overlay around
			// that point; the opposite rotation afterwards returns the canvas to its unrotated
			// state for the next overlay.
			mCanvas.rotate((float) drawManager.getRotate(), drawManager.getRotateX(), drawManager.getRotateY());
			mImageDrawable = new BitmapDrawable(icon);
			// Left and top are truncated to int, e.g. left 10.8 with width 50 gives a horizontal
			// span from 10 to 60.
			mImageDrawable.setBounds((int)drawManager.getLeft(), (int) drawManager.getTop(),
					(int)drawManager.getLeft()+drawManager.getWidth(),
					(int)drawManager.getTop()+drawManager.getHeight());
			mImageDrawable.draw(mCanvas);
			mCanvas.rotate(0);
			mCanvas.rotate((float) -drawManager.getRotate(), drawManager.getRotateX(), drawManager.getRotateY());
			invalidate();
		}
		if(drawManager.getMode() == 3){
			//写真
			Bitmap icon = dbitmap.copy(dbitmap.getConfig(),true);
			// Mode 3 follows the same steps as the stamp, but it scales a copy of dbitmap instead
			// of a decoded resource.
			icon  =  Bitmap.createScaledBitmap(icon, drawManager.getWidth(), drawManager.getHeight(), true);
			mCanvas.rotate((float) drawManager.getRotate(), drawManager.getRotateX(), drawManager.getRotateY());
			mImageDrawable = new BitmapDrawable(icon);
			mImageDrawable.setBounds((int)drawManager.getLeft(), (int) drawManager.getTop(),
					(int)drawManager.getLeft()+drawManager.getWidth(),
					(int)drawManager.getTop()+drawManager.getHeight());
			mImageDrawable.draw(mCanvas);
			mCanvas.rotate(0);
			mCanvas.rotate((float) -drawManager.getRotate(), drawManager.getRotateX(), drawManager.getRotateY());
			invalidate();
		}
	}
	
	/**
	 * テキストの描写
	 * @param drawManager
	 * @param balloonPaint
	 */
	public void addDrawComment(DrawManager drawManager, Paint balloonPaint) {
		mDrawManager.set(drawManager);
		// Only mode 7 draws here; any other mode only updates mDrawManager.
		if(drawManager.getMode() == 7){
			//テキストボックス
			mCanvas.rotate((float) drawManager.getRotate(), drawManager.getRotateX(), drawManager.getRotateY());
			//吹き出しの描画
			Point point = new Point();
			// The balloon tail is anchored at the rotation point, so it turns together with the
			// box.
			point.x = (int) drawManager.getRotateX();
			point.y = (int) drawManager.getRotateY();
			// The tail takes only the color of balloonPaint; it draws with the ShapeDrawable's own
			// paint, not with the other settings of balloonPaint.
			drawShape(mCanvas , point, drawManager.getCornerPoint(), balloonPaint.getColor());
			//吹き出しの中の四角形の描画
			RectF r = new RectF( 
		             drawManager.getLeft() - 5, //left
		             drawManager.getTop() - 5, //top
		             drawManager.getRight(), //right
		             drawManager.getBottom()); //bottom
		         // 角丸長方形を描画
		    mCanvas.drawRoundRect(r, 5, 5, balloonPaint);
			// Undoing the rotation leaves later overlays on the same canvas unrotated.
			mCanvas.rotate((float) -drawManager.getRotate(), drawManager.getRotateX(), drawManager.getRotateY());
			mCanvas.rotate(0);
		}	
	}
	
	
    /**
     * 吹き出しの三角形の描画
     * @param canvas
     * @param point
     * @param cornerPoint
     * @param color
     */
    private void drawShape(Canvas canvas , Point point, Point[] cornerPoint, int color) {
		// widthWork and heightWork become the PathShape reference size: the x distance from corner
		// 0 to corner 1 and the y distance from corner 0 to corner 2. Example: corners (0,0),
		// (30,0), (15,-20) give 30 and -20.
		float widthWork = 0;
		float heightWork = 0;
		Path path = new Path();
		// An array with fewer than three points leaves the missing distances at 0, which the
		// checks below replace.
		for(int cornerCnt =0; cornerCnt<cornerPoint.length; cornerCnt++){
			int x = cornerPoint[cornerCnt].x;
		    int y = cornerPoint[cornerCnt].y;
		    if(cornerCnt == 0){
		    	path.moveTo(x, y);
		    }else{
		    	path.lineTo(x, y);
		    }
		    if(cornerCnt == 1){
		    	widthWork = ((float)x - cornerPoint[0].x);
		    }
		    if(cornerCnt == 2){
		    	heightWork = ((float)y - cornerPoint[0].y);
		    }
		}

		// A distance with magnitude under 1 is forced to 2 or -2 so the PathShape never gets a
		// zero reference size; since the corners are ints, this only turns 0 into 2.
		if(widthWork >= 0 && widthWork < 1){
			widthWork = 2;
		}else if(widthWork <= 0 && widthWork > -1){
			widthWork = -2;
		}
		if(heightWork >= 0 && heightWork < 1){
			heightWork = 2;
		}else if(heightWork <= 0 && heightWork > -1){
			heightWork = -2;
		}
		ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path, Math
		    .abs(widthWork), Math.abs(heightWork)));
		shapeDrawable.getPaint().setColor(color);
		// All four branches give right = point.x + |widthWork| and bottom = point.y +
		// |heightWork|. The bounds therefore equal the reference size, so the path is drawn at
		// scale 1 and shifted by point. For the example above, point (100,200) gives bounds
		// (100,200) to (130,220).
		if (heightWork < 0) {
			if (widthWork < 0) {
				shapeDrawable.setBounds(point.x, point.y, point.x
				    -(int) widthWork, point.y
				    -(int) heightWork);
			} else {
				shapeDrawable.setBounds(point.x, point.y, point.x
				    + (int) widthWork, point.y
				    -(int) heightWork);
			}
		} else {
			if (widthWork < 0) {
				shapeDrawable.setBounds(point.x, point.y, point.x
				    -(int) widthWork, point.y
				    + (int) heightWork);
			} else {
				shapeDrawable.setBounds(point.x, point.y, point.x
				    + (int) widthWork, point.y
				    + (int) heightWork);
			}
		}
		shapeDrawable.draw(canvas);
    }
    
    
	/**
	 * メモリ開放
	 */
	public void memoryfree(){
		// mCanvas is dropped as well, so setBitmap has to run again before any further add call.
		if(bitmap!=null){
			bitmap.recycle();
			bitmap = null;
		}
		mCanvas=null;
		
		if(mImageDrawable!=null){
			mImageDrawable.setCallback (null);
		}
		if(mBitmapDrawable!=null){
			mBitmapDrawable.setCallback (null);
		}
		
		System.gc();
	}
}
