/*
 * A view that shows one pasted bitmap centred at (imageX, imageY) and lets the user drag it, pinch
 * it to zoom, or drag a handle at its top-right corner to rotate and scale it, then writes the
 * result into a DrawManager. Sizes live in a 480x640 base space, and perWidth and perHeight scale
 * them to the screen, so the on-screen width is bitmap width × perZoomImage × perWidth.
 * onTouchEvent chooses handle mode (rotateMode) or drag mode (draggable), and the helper methods
 * change position, rotate and perZoomImage before each redraw. onDraw and onTouchEvent read
 * mImageBitmap, so setImageBitmap must come first; getDrawManager recycles and clears that bitmap.
 */
package jp.qualevel.pricamfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.calc.MathCalc;
import jp.qualevel.pricamfree.data.DrawManager;
import jp.qualevel.pricamfree.util.Common;

public class PastePhotoView extends View{

	private Bitmap mImageBitmap;
	private Drawable mImageDrawable;
	private Drawable mZoomDrawable;
	
	private Bitmap zoombmp;
	private int windowWidth;
	private int windowHeight;
	private Paint mBitmapPaint;
	
	
	private DrawManager mDrawManager;
	

	
	/**
	 * Base coordinate size; perWidth and perHeight are the window size divided by these values,
	 * e.g. a 720-wide window gives perWidth 1.5.
	 */
	private int BitmapWidth = 480;
	private int BitmapHeight = 640;
	
	private float perWidth = 0f;
	private float perHeight = 0f;
	
	private PointF touchPoint;
	
	
	private float imageX;
	private float imageY;
	/**
	 * Zoom applied to the bitmap's own pixels; multiplied by perWidth or perHeight it gives the
	 * on-screen size.
	 */
	private float perZoomImage = 1f;
	private float orgDistance = 0;
	private float newDistance = 0;

	/**
	 * Limits for the handle drag only; setImageBitmap resets them, while pinch zoom clamps to a
	 * fixed 0.7 to 2.0.
	 */
	private float minPercent = 0.4f;
	private float maxPercent = 2.0f;
	private int width = 0;
	private int height = 0;
	private boolean zoomMode = false;
	private boolean rotateMode = false;
	
	/**
	 * Degrees around (imageX, imageY), in the same sense as Canvas.rotate.
	 */
	private double rotate = 0.0;
	
	private boolean draggable = false; 
	
	int count = 0;
	
	public PastePhotoView(Context context) {
		super(context);
		init();
	}
		
	public PastePhotoView(Context context,AttributeSet attr) {
		super(context,attr);
		init();
	}
	
	/**
	 * Recycles the bitmap and detaches both drawables from this view as their callback.
	 */
	public void stop() {
		
		// ビットマップを破棄する
		if( mImageBitmap != null ){
			mImageBitmap.recycle();
		}

		// 変数を初期化
		
		if( mImageDrawable != null ){
			mImageDrawable.setCallback(null);
		}
		if (mZoomDrawable != null) {
			mZoomDrawable.setCallback(null);
		}
		
		
	}
	
	public void delDrawManager(){
		
		if (mDrawManager != null) {
			mDrawManager.setCornerPoint(null);
			mDrawManager = null;
		}
		

	}
	
	/**
	 * Converts the screen-space centre and zoom back into base coordinates by dividing by perWidth
	 * and perHeight.
	 */
	public DrawManager getDrawManager(){
		
		mDrawManager.setRotate(rotate);
		mDrawManager.setRotateX(imageX/perWidth);
		mDrawManager.setRotateY(imageY/perHeight);
		// Left and top edges are the centre minus half the zoomed on-screen size, then scaled to
		// base coordinates.
		mDrawManager.setLeft((imageX - (mImageBitmap.getWidth()*perZoomImage*perWidth)/2)/perWidth);
		mDrawManager.setTop((imageY - (mImageBitmap.getHeight()*perZoomImage*perHeight)/2)/perHeight);
		// Width and height in base units skip perWidth because zoom acts on bitmap pixels, e.g. a
		// 100-pixel bitmap at zoom 2.0 gives 200.
		mDrawManager.setWidth((int)(mImageBitmap.getWidth()*perZoomImage));
		mDrawManager.setHeight((int)(mImageBitmap.getHeight()*perZoomImage));
		
		
		
		
		// From here until the next setImageBitmap, onDraw and onTouchEvent have no bitmap to read.
		mImageBitmap.recycle();
		mImageBitmap = null;
		
		return mDrawManager;
	}
	

	public void setImageBitmap(Bitmap bmp){
		init();

		// init() first resets the centre, the scaling and the DrawManager; the bitmap is then
		// copied as mutable, so the caller keeps its own.
		mImageBitmap=bmp.copy(bmp.getConfig(), true);
		
		rotate = 0.0;

		
		// Narrow bitmaps start zoomed to 200 bitmap pixels wide, e.g. width 100 gives perZoomImage
		// 2.0 and handle limits 1.4 to 4.0.
		if (mImageBitmap.getWidth() < 200) {
			perZoomImage = 200f / mImageBitmap.getWidth();
			minPercent = 0.7f * perZoomImage;
			maxPercent = 2.0f * perZoomImage;
		}else {
			perZoomImage = 1f;
			minPercent = 0.7f;
			maxPercent = 2.0f;
		}
		this.invalidate();

		
	}

	/**
	 * 各パラメータ初期化
	 */
	public void init(){
		
		
		this.windowWidth = Common.WINDOWSIZE_WIDTH;
		this.windowHeight = Common.WINDOWSIZE_HEIGHT;
		
		perWidth = (float)windowWidth/BitmapWidth;
		perHeight = (float)windowHeight/BitmapHeight;
		
		imageX = windowWidth/2;
		imageY = windowHeight/2;
		
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	    mBitmapPaint.setAntiAlias(true);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// Rotate-handle icon; its size also sets the handle's hit box in onTouchEvent.
		zoombmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_menu_rotate,
                options);
		touchPoint = new PointF(0,0);
		
		rotate = 0.0;
		
		mDrawManager = new DrawManager(3);
		
		
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		
		// The canvas turns around the image centre, so the image and the handle drawn before
		// restore() both rotate with it.
		int rotateX = (int)imageX;
		int rotateY = (int)imageY;
		canvas.save();
		canvas.rotate((float)rotate, rotateX, rotateY);
		
		mImageDrawable = new BitmapDrawable(mImageBitmap);
		// The bounds are the zoomed on-screen size centred on (imageX, imageY), e.g. a 100x100
		// bitmap at zoom 1, per 1.5 and centre (360,480) spans 285..435 by 405..555.
		mImageDrawable.setBounds((int)(imageX - (mImageBitmap.getWidth()*perZoomImage*perWidth)/2),(int)(imageY - (mImageBitmap.getHeight()*perZoomImage*perHeight)/2),
									(int)(imageX - (mImageBitmap.getWidth()*perZoomImage*perWidth)/2+(mImageBitmap.getWidth()*perZoomImage*perWidth)),
									(int)(imageY - (mImageBitmap.getHeight()*perZoomImage*perHeight)/2+(mImageBitmap.getHeight()*perZoomImage*perHeight)));
	    
		mImageDrawable.draw(canvas);
		
		canvas.rotate(0);
		
		// onTouchEvent reuses these for the handle hit box, so before the first draw they are 0.
		width = zoombmp.getWidth();
		height = zoombmp.getHeight();

		
		mZoomDrawable = new BitmapDrawable(zoombmp);
		// Centres the handle on the image's top-right corner: x is the right edge minus half the
		// icon width, and y is the top edge minus half the icon height.
		int x = (int)(imageX - (mImageBitmap.getWidth()*perZoomImage*perWidth)/2+(mImageBitmap.getWidth()*perZoomImage*perWidth)-zoombmp.getWidth()/2);
		int y = (int)(imageY - (mImageBitmap.getHeight()*perZoomImage*perHeight+zoombmp.getHeight())/2);
		mZoomDrawable.setBounds(x,y,x+zoombmp.getWidth(), y+zoombmp.getHeight());
		mZoomDrawable.draw(canvas);
		
		canvas.restore();
		
		Paint p = new Paint();
		p.setColor(Color.GREEN);
		
		

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// (orgx, orgy) is the unrotated top-right corner, where the handle sits; the four arrays
		// are the handle's corners.
		float orgx = imageX - (mImageBitmap.getWidth()*perZoomImage*perWidth)/2+(mImageBitmap.getWidth()*perZoomImage*perWidth);
		float orgy = imageY - (mImageBitmap.getHeight()*perZoomImage*perHeight)/2;
		float[] xy = {orgx - width/2,orgy - height/2};
		float[] xyrb = {orgx + width/2,orgy+height/2};
		float[] xyrt = {orgx + width/2, orgy-height/2};
		float[] xylb = {orgx - width/2, orgy+height/2};
		float[] imageXY = {imageX, imageY};
		
		
		// The handle's corners are turned about the centre, and the hit test uses their bounding
		// box; after sorting, index 0 is the minimum and index 3 the maximum.
		if (rotate != 0.0) {
//			回転しているときは修正を加える（回転したあとの座標を導く）
			float[] dxy,dxyrb,dxyrt,dxylb,maxminX,maxminY;
			
			dxy = MathCalc.RotateCoordinates(xy, imageXY, rotate);
			dxyrb = MathCalc.RotateCoordinates(xyrb, imageXY, rotate);
			dxyrt = MathCalc.RotateCoordinates(xyrt, imageXY, rotate);
			dxylb = MathCalc.RotateCoordinates(xylb, imageXY, rotate);
			
			maxminX = new float[4];
			maxminX[0] = dxy[0];
			maxminX[1] = dxyrb[0];
			maxminX[2] = dxyrt[0];
			maxminX[3] = dxylb[0];
			maxminY = new float[4];
			maxminY[0] = dxy[1];
			maxminY[1] = dxyrb[1];
			maxminY[2] = dxyrt[1];
			maxminY[3] = dxylb[1];
			
			Arrays.sort(maxminX);
			Arrays.sort(maxminY);
			
			if (event.getX() >= maxminX[0] && event.getX() <= maxminX[3]) {
				if (event.getY() >= maxminY[0] && event.getY() <= maxminY[3]) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						rotateMode = true;
						// Rebuilds the press point from the offset that the last unrotated handle
						// press stored in touchRotatePoint, measured from the current centre.
						touchPoint.x = imageX + touchRotatePoint.x;
						touchPoint.y = imageY + touchRotatePoint.y;
						if (perZoomImage == 1.0f) {
							// Dividing by the current zoom lets touchRotateMove continue from it:
							// at zoom 1.5 a press 150 px from the centre gives 100, so an unmoved
							// finger keeps 1.5.
							orgDistance = getDistanceRotate(event);
						} else {
							orgDistance = getDistanceRotate(event)/perZoomImage;
						}
						break;
					}
				}
			}
			
		} else {
//		回転していないときの座標との確認
			if (event.getX() >= xy[0] && event.getX() <= (int)(xy[0] + width)) {
				if (event.getY() >= xy[1] && event.getY() <= (int)(xy[1] + height)) {
			
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						rotateMode = true;
						touchPoint = new PointF(event.getX(),event.getY());
						touchRotatePoint = new PointF(event.getX() - imageX,event.getY() - imageY);
						if (perZoomImage == 1.0f) {
							orgDistance = getDistanceRotate(event);
						} else {
							orgDistance = getDistanceRotate(event)/perZoomImage;
						}
						break;
					}
				}
			}
		
		}
		
		if (!rotateMode) {
			
			// The touch is turned back by -rotate into the image's unrotated frame, so a plain
			// rectangle test decides whether it hit the image.
			float[] flagxy = MathCalc.RotateCoordinates(new float[]{event.getX(),event.getY()}, new float[]{imageX,imageY}, -rotate);
			// A press inside starts a drag; once draggable is set, the else-if branch takes every
			// later event, even ones outside the image.
			if (!draggable && flagxy[0] >= imageX - (mImageBitmap.getWidth()*perZoomImage*perWidth)/2 && flagxy[0] <= imageX + (mImageBitmap.getWidth()*perZoomImage*perWidth)/2) {
				if (flagxy[1] >= imageY - (mImageBitmap.getHeight()*perZoomImage*perHeight)/2 && flagxy[1] <= imageY + (mImageBitmap.getHeight()*perZoomImage*perHeight)/2) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						touchPoint = new PointF(event.getX(),event.getY());
						draggable = true;
						break;
					}
				}
			}else if (draggable) {
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) { 
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP: 
					touchImageUp(event); 
					draggable = false;
					break; 
				case MotionEvent.ACTION_MOVE:
					touchImageMove(event);
					break;
				// A second finger records the spread divided by the current zoom, so the pinch
				// continues from the present size, and moves then switch to zooming.
				case MotionEvent.ACTION_POINTER_DOWN:
					if (perZoomImage == 1.0f) {
						orgDistance = getDistance(event);
					} else {
						orgDistance = getDistance(event)/perZoomImage;
					}
					touchImageZoom(event);
					break;
				}
			}
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) { 
			case MotionEvent.ACTION_UP:
				touchRotateUp(event); 
				
				break; 
			case MotionEvent.ACTION_MOVE:
				touchRotateMove(event);
				break;
			}
		}
		
		// Only a plain ACTION_UP leaves handle mode; a pointer lifting does not.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			rotateMode = false;
		}
		
		this.invalidate();
		return true;
		
	}
	
	private PointF touchRotatePoint;
	/**
	 * Moves the centre by the finger's change and clamps it to the view, e.g. imageX 10 with a
	 * change of -30 gives 0; in zoom mode it sets zoom as the ratio of the spread to orgDistance,
	 * clamped to 0.7..2.0.
	 */
	private void touchImageMove(MotionEvent event){
		if (!zoomMode) {
			float x = event.getX();
			float y = event.getY();
			
			float orgX = imageX + (x - touchPoint.x);
			float orgY = imageY + (y - touchPoint.y);
			
			
			if (orgX < 0) {
				imageX = 0;
			} else if (orgX > this.getWidth()){
				imageX = this.getWidth();
			} else {
				imageX += (x - touchPoint.x);
			}
			if (orgY < 0) {
				imageY = 0;
			} else if (orgY > this.getHeight()) {
				imageY = this.getHeight();
			}else {
				imageY += (y - touchPoint.y);
			}
			
			
			touchPoint.set(x, y);
		} else {
			newDistance = getDistance(event);
			perZoomImage = newDistance/orgDistance;
			if (perZoomImage <= 0.7f) {
				perZoomImage = 0.7f;
			} else if (perZoomImage >= 2.0f) {
				perZoomImage = 2.0f;
			}
			this.invalidate();
		}
	}
	
	private void touchImageZoom(MotionEvent event){
		zoomMode = true;
	}
	
	private void touchImageUp(MotionEvent event){
		zoomMode = false;
	}
	
	/**
	 * Spread between pointers 0 and 1, so the event must carry two pointers.
	 */
	private float getDistance(MotionEvent event) {
		
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
		}
	
	/**
	 * Distance from the image centre to the first pointer; it drives both handle scaling and the
	 * starting distance.
	 */
	private float getDistanceRotate(MotionEvent event) {
		float x = imageX - event.getX();
		float y = imageY - event.getY();
		return FloatMath.sqrt(x*x+y*y);
	}

	
	private void touchRotateMove(MotionEvent event){
		// r comes from MathCalc.point_to_line using the centre, the press point and the current
		// finger; r divided by the finger's distance p goes to asin, giving -90..90 degrees, then
		// negated.
		double r = MathCalc.point_to_line(imageX, imageY, touchPoint.x, touchPoint.y, event.getX(), event.getY(), false);
		
		float x = imageX - event.getX();
		float y = imageY - event.getY();
		float xx = imageX - touchPoint.x;
		float yy = imageY - touchPoint.y;
		float DotProduct = x*xx + y*yy;
		
		
		double p = FloatMath.sqrt(
				x*x + y*y);
		
		
		rotate  = -Math.asin(r/p) * 180.0/Math.PI;
		
		// A negative dot product means the finger is more than 90 degrees from the press
		// direction, so the angle is reflected to the far side, e.g. -30 becomes -150.
		if (DotProduct < 0) {
			if (rotate < 0.0) {
				rotate = -180.0 - rotate;
			} else {
				rotate = +180.0 - rotate;
			}
		}
		
		
		// The same centre distance scales the image, clamped to the limits from setImageBitmap.
		newDistance = getDistanceRotate(event);
		perZoomImage = newDistance/orgDistance;
		if (perZoomImage <= minPercent) {
			perZoomImage = minPercent;
		}else if (perZoomImage >= maxPercent){
			perZoomImage = maxPercent;
		}

		
		this.invalidate();
	}
	
	private void touchRotateUp(MotionEvent event){
		rotateMode = false;
	}
	
	/**
	 * Recycles the bitmap; the field still points at it.
	 */
	public void memoryfree(){
		if (mImageBitmap != null) {
			mImageBitmap.recycle();
		}
	}
	
	
}
