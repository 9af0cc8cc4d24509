/*
 * Lets the user place a resource image on screen by dragging it, pinch-zooming it, or dragging a
 * corner icon that rotates and scales it in one gesture, then reports the placement in a 480x640
 * reference space. setImageResourceId loads the image and icon and resets scale and angle.
 * onTouchEvent picks a mode from where the finger lands, and the touch helpers update the shared
 * centre, scale and angle fields that onDraw paints from. getDrawManager turns the final placement
 * into DrawManager values and frees the bitmap, after which the view draws nothing and ignores
 * touches until another image is set.
 */
package jp.qualevel.pricamfree.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
import jp.qualevel.pricamfree.util.Logger;

public class PasteImage extends View {
	//背景Bitmap
	private Bitmap mImageBitmap;
	private Drawable mImageDrawable;
	private Drawable mZoomDrawable; 
	
	//回転矢印ビットマップ
	private Bitmap zoombmp;
	//画像の横幅
	private int BitmapWidth = 480;
	//画像の高さ
	private int BitmapHeight = 640;
	//画面の横幅
	private int windowWidth;
	//画面の高さ
	private int windowHeight;
	//画像X座標
	private float imageX;
	//画像Y座標
	private float imageY;
	//横比率
	private float perWidth = 0;
	//縦比率
	private float perHeight = 0;
	//画像の拡大比率
	private float perZoomImage = 1;
	//距離
	private float orgDistance = 0;
	/**
	 * orgDistance is the finger distance at gesture start divided by the scale then in effect, so
	 * newDistance / orgDistance carries on from the current scale instead of jumping back to 1.
	 */
	private float newDistance = 0;
	//Image最小比率
	private float minPercent= 0.4f;
	//Image最大比率
	private float maxPercent= 2;
	
	/**
	 * Rotate icon size, cached by onDraw for the hit test in onTouchEvent; both stay 0 until the
	 * first draw, so the icon cannot be hit before then.
	 */
	private int width = 0;
	private int height = 0;
	
	//回転モード
	private PointF touchPoint;
	/**
	 * Offset of the first grab on the icon from the image centre, kept so later grabs measure the
	 * angle from the same reference.
	 */
	private PointF touchRotatePoint;
	private boolean zoomMode = false;
	private boolean rotateMode = false;
	private boolean draggable = false;
	/**
	 * Degrees, applied by canvas.rotate about (imageX, imageY) and reported unchanged by
	 * getDrawManager.
	 */
	private double rotate = 0;
	//Activity
	private Context context;
	//DrawManager
	private DrawManager mDrawManager;
	//リソースID
	private int ResourceId = 0;
	//OutOfMemoryError
	private AlertDialog mOutOfMemoryAlertDialog;
	
	public PasteImage(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PasteImage(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		init();
		
	}
	
	/**
	 * Clears callbacks on the drawables built by the last onDraw; the bitmaps themselves are
	 * released only by memoryfree, cancel or getDrawManager.
	 */
	public void stop() {
		
		if (mImageDrawable != null) {
			mImageDrawable.setCallback(null);
		}

		if (mZoomDrawable != null) {
			mZoomDrawable.setCallback(null);
		}		
	}

	/**
	 * After this, getDrawManager needs init or setImageResourceId to create a new DrawManager
	 * first.
	 */
	public void delDrawManager() {
		if(mDrawManager != null) {
			mDrawManager.setCornerPoint(null);
			mDrawManager = null;
		}
	}
	
	/**
	 * Divides screen positions by perWidth/perHeight to get reference units; e.g. perWidth 2, a
	 * 100px-wide bitmap at scale 2 centred at imageX 480 gives left (480 - 200) / 2 = 140 and
	 * width 200. The bitmap must be loaded and is recycled here, so call once per loaded image.
	 */
	public DrawManager getDrawManager() {
		mDrawManager.setRotate(rotate);
		mDrawManager.setRotateX(imageX / perWidth);
		mDrawManager.setRotateY(imageY / perHeight);
		mDrawManager.setLeft((imageX - 
				(mImageBitmap.getWidth() * perZoomImage * perWidth)/ 2) / perWidth);
		mDrawManager.setTop((imageY - 
				(mImageBitmap.getHeight() * perZoomImage * perHeight) / 2) / perHeight);
		mDrawManager.setWidth((int)(mImageBitmap.getWidth() * perZoomImage));
		mDrawManager.setHeight((int)(mImageBitmap.getHeight() * perZoomImage));
		mDrawManager.setResourceId(ResourceId);	
		mImageBitmap.recycle();
		mImageBitmap = null;
		return mDrawManager;
	}	
	
	
	public void setImageResourceId(int ResourceId) {
		this.ResourceId = ResourceId;
		init();
		
		try {
			// アルファ付き
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;		
			mImageBitmap = BitmapFactory.decodeResource(this.getResources(), 
					ResourceId, options);
			zoombmp = BitmapFactory.decodeResource(getResources(), 
					R.drawable.ic_menu_rotate);
		}
		catch(OutOfMemoryError	e)		{
			// Returns before the scale reset, leaving whichever bitmaps had decoded.
			onOutOfMemory();
			return ;
		}

		perZoomImage = 1;
		rotate = 0;		
		// Small images start enlarged to 200px wide, with bounds relative to that; a 100px-wide
		// bitmap gets scale 2, min 1.4 and max 4.
		if(mImageBitmap.getWidth() < 200) {
			perZoomImage = 200f / mImageBitmap.getWidth();
			minPercent= 0.7f * perZoomImage;
			maxPercent= 2 * perZoomImage;						
		}
		else {
			perZoomImage = 1;
			minPercent= 0.7f;
			maxPercent= 2;			
		}
	}
	
    /**
     * Runs from both constructors and from setImageResourceId, so each new image starts centred
     * with a fresh DrawManager; perWidth is window width over 480, e.g. 720 / 480 = 1.5.
     */
    public void init() {
    	// The context is cast, so this view must be created with an Activity.
    	mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog((Activity) context);
        windowWidth = Common.WINDOWSIZE_WIDTH;
        windowHeight= Common.WINDOWSIZE_HEIGHT;
        perWidth = (float)windowWidth / BitmapWidth;
        perHeight = (float)windowHeight / BitmapHeight;
        imageX = windowWidth / 2;
        imageY = windowHeight / 2;
		mDrawManager = new DrawManager(2);    
    }
    
	public void onOutOfMemory() {
		try {
			if(!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
			}
		}
		catch(Exception e) {
			Logger.e("onOutOfMemory: " + e.getMessage());
		}
	}    
    
	@Override
	protected void onDraw(Canvas canvas) {
		int rotateX = (int)imageX;
		int rotateY = (int)imageY;
		
		// The canvas is rotated before the image, frame and icon are drawn, so all three turn
		// together about the image centre.
		canvas.rotate((float)rotate, rotateX, rotateY);
		
		if (mImageBitmap != null) {
			mImageDrawable = new BitmapDrawable(mImageBitmap);		
			mImageDrawable.setBounds(
				((int) (imageX - (mImageBitmap.getWidth() * perZoomImage * perWidth)/ 2)), 
				((int) (imageY - (mImageBitmap.getHeight()* perZoomImage * perHeight) / 2)), 
				((int) (imageX - (mImageBitmap.getWidth() * perZoomImage * perWidth)/ 2 + (mImageBitmap.getWidth() * perZoomImage) * perWidth)), 
				((int) (imageY - (mImageBitmap.getHeight() * perZoomImage * perHeight) / 2 + (mImageBitmap.getHeight() * perZoomImage) * perHeight)));				
			mImageDrawable.draw(canvas);	        
		}

		if (mImageBitmap == null) {
			return;
		}

		// Here bottom holds the frame's right x and right holds its bottom y.
		int left = ((int) (imageX - (mImageBitmap.getWidth() * perZoomImage * perWidth)/ 2)); 
		int top = ((int) (imageY - (mImageBitmap.getHeight()* perZoomImage * perHeight) / 2));
		int bottom = ((int) (imageX - (mImageBitmap.getWidth() * perZoomImage * perWidth)/ 2 + (mImageBitmap.getWidth() * perZoomImage) * perWidth));
		int right = ((int) (imageY - (mImageBitmap.getHeight() * perZoomImage * perHeight) / 2 + (mImageBitmap.getHeight() * perZoomImage) * perHeight));
		
	    Paint paint = new Paint();
	    paint.setColor(Color.WHITE);
		paint.setPathEffect(new DashPathEffect(new float[]{3, 2},0)); 
		
		// The dashed frame is drawn 2px outside the image bounds.
		canvas.drawLine(left - 2, top  - 2, bottom + 2, top  - 2, paint);	    
		canvas.drawLine(left - 2, top- 2, left- 2, right + 2, paint);
		canvas.drawLine(bottom + 2, top  - 2, bottom + 2, right + 2, paint);
		canvas.drawLine(left - 2, right + 2, bottom + 2, right + 2, paint);

		canvas.rotate(0);
		if (mImageBitmap != null && zoombmp != null) {
			width = zoombmp.getWidth();
			height = zoombmp.getHeight();
			mZoomDrawable = new BitmapDrawable(zoombmp);			
			// The icon is centred on the top-right corner: x is the right edge minus half the icon
			// width, y is the top edge minus half the icon height.
			int x = ((int) (imageX - (mImageBitmap.getWidth() * perZoomImage * perWidth)/ 2 + (mImageBitmap.getWidth() * perZoomImage) * perWidth - zoombmp.getWidth() / 2));
			int y = ((int) (imageY - ((mImageBitmap.getHeight()* perZoomImage * perHeight)  + zoombmp.getHeight()) / 2));
			mZoomDrawable.setBounds(x, y,  zoombmp.getWidth() + x, zoombmp.getHeight() + y);					
			mZoomDrawable.draw(canvas);	        
		}
		    
	    Paint paintZoomRect = new Paint();
	    paintZoomRect.setColor(Color.GREEN);
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No image: before one is set, or after cancel, memoryfree or getDrawManager.
		if (mImageBitmap == null) {
			return true;
		}
	
		// Unrotated top-right corner of the image, the point the rotate icon is centred on.
		float orgx = ((imageX - (mImageBitmap.getWidth() * perZoomImage * perWidth)/ 2 + (mImageBitmap.getWidth() * perZoomImage) * perWidth));
		float orgy = ((imageY - ((mImageBitmap.getHeight()* perZoomImage * perHeight)/ 2)));

		float[] xy = new float[]{orgx - width / 2, orgy - height / 2};
		float[] xyrb = new float[]{orgx + width / 2, orgy + height / 2};
		float[] xyrt = new float[]{orgx + width / 2, orgy - height / 2};
		float[] xylb = new float[]{orgx - width / 2, orgy + height / 2};
		float[] imageXY = new float[]{imageX, imageY};

		float[] dxy = null;
		float[] dxyrb = null;
		float[] dxyrt = null;
		float[] dxylb = null;

		// 四隅の座標を計算
		if(rotate != 0) {
			dxy = MathCalc.RotateCoordinates(xy, imageXY, rotate);
			dxyrb = MathCalc.RotateCoordinates(xyrb, imageXY, rotate);
			dxyrt = MathCalc.RotateCoordinates(xyrt, imageXY, rotate);
			dxylb = MathCalc.RotateCoordinates(xylb, imageXY, rotate);

			float[] maxminX = new float[]{dxy[0], dxyrb[0], dxyrt[0], dxylb[0]};
			float[] maxminY = new float[]{dxy[1], dxyrb[1], dxyrt[1], dxylb[1]};

			Arrays.sort(maxminX);
			Arrays.sort(maxminY);
			if((event.getX() >= maxminX[0]  && event.getX() <= maxminX[3])
				&& (event.getY() >= maxminY[0] && event.getY() <= maxminY[3])) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					rotateMode = true;
					// Rebuilds the grab point from the first grab offset so the angle keeps its
					// reference; this relies on the earlier unrotated grab having created both
					// points.
					touchPoint.x = imageX + touchRotatePoint.x;
					touchPoint.y = imageY + touchRotatePoint.y;
					// Dividing by the current scale makes the distance ratio in touchRotateMove
					// start from that scale.
					if(perZoomImage == 1) {
						orgDistance = getDistanceRotate(event);
					}
					else {
						orgDistance = getDistanceRotate(event) / perZoomImage;
					}
					break;
				}
			}
		}
		else {
			if((event.getX() >= xy[0] && event.getX() <= (int)(xy[0] + width))
				&& (event.getY() >= xy[1] && event.getY() <= (int)(xy[1] + height))) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					rotateMode = true;
					touchPoint = new PointF(event.getX(), event.getY());
					touchRotatePoint = new PointF(event.getX() - imageX, event.getY() - imageY);
					if(perZoomImage == 1) {
						orgDistance = getDistanceRotate(event);
					}
					else {
						orgDistance = getDistanceRotate(event) / perZoomImage;
					}
					break;
				}
			}
		}

		// The finger is rotated by -rotate about the centre, so the image-bounds test works in the
		// image's own unrotated frame.
		if(rotateMode == false) {
			float[] flagxy = MathCalc.RotateCoordinates(new float[]{event.getX(), event.getY()},
					new float[]{imageX, imageY}, -rotate);

			if(draggable == false
				&& (flagxy[0] >= imageX - (mImageBitmap.getWidth()* perZoomImage * perWidth) / 2 && 
					flagxy[0] <= imageX + (mImageBitmap.getWidth()* perZoomImage * perWidth) / 2 &&
					flagxy[1] >= imageY - (mImageBitmap.getHeight()* perZoomImage * perHeight) / 2 && 
					flagxy[1] <= imageY + (mImageBitmap.getHeight()* perZoomImage * perHeight) / 2)) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						touchPoint = new PointF(event.getX(), event.getY());
						draggable = true;
						break;
				}
			}
			else {
				// Once dragging, every event lands here wherever the finger is, because the branch
				// above needs draggable to be false.
				if(draggable) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// A second finger switches the drag into pinch zoom, measured from the current
					// scale.
					case MotionEvent.ACTION_POINTER_DOWN:
						if(perZoomImage == 1) {
							orgDistance = getDistance(event);
						}
						else {
							orgDistance = getDistance(event) / perZoomImage;
						}
						touchImageZoom(event);
						break;	
					// Lifting any finger ends both drag and zoom; later moves are ignored until a
					// new ACTION_DOWN.
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
						touchImageUp(event);
						draggable = false;		
						break;
					case MotionEvent.ACTION_MOVE:
						touchImageMove(event);
						break;
					}
				}
			}
		}
		else {
			// The ACTION_DOWN that just set rotateMode also reaches here and is ignored.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					touchRotateUp(event);
					break;
				case MotionEvent.ACTION_MOVE:
					touchRotateMove(event);
					break;
			}
		}

		if(event.getAction() == MotionEvent.ACTION_UP) {
			rotateMode = false;
		}
		
		invalidate();
		return true;
	}
	
	private void touchImageMove(MotionEvent event) {
		if (zoomMode == false) {
			final float x = event.getX();
			final float y = event.getY();
			
			float orgX = imageX + (x - touchPoint.x);
			float orgY = imageY + (y - touchPoint.y);
			// The centre is kept within the view; a clamped axis snaps to the edge while
			// touchPoint still advances to the finger.
			if(orgX < 0) {
				imageX = 0;
			}
			else if(orgX > getWidth()) {
				imageX = getWidth();
			}
			else {
				imageX += x - touchPoint.x;
			}
			
			if(orgY < 0) {
				imageY = 0;
			}
			else if(orgY > getHeight()) {
				imageY = getHeight();
			}
			else {
				imageY += y - touchPoint.y;
			}
			touchPoint.set(x, y);		
		}
		else {
			// Scale is the two-finger distance over orgDistance; e.g. orgDistance 100 with fingers
			// 250 apart gives 2.5, clamped to maxPercent.
			newDistance = getDistance(event);
			perZoomImage = newDistance / orgDistance;
			if(perZoomImage <= minPercent) {
				perZoomImage = minPercent;
			}
			else if(perZoomImage >= maxPercent) {
				perZoomImage = maxPercent;
			}	
			
			invalidate();
		}					
	}
	
	private void touchImageZoom(MotionEvent event) {
		zoomMode = true;
	}
	
	private void touchImageUp(MotionEvent event) {
		zoomMode = false;
	}
	
   /**
    * Reads pointers 0 and 1, so it is only reached while two fingers are down.
    */
   private float getDistance(MotionEvent event) {
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return FloatMath.sqrt( x * x + y * y );
   }
   private float getDistanceRotate(MotionEvent event) {
      float x = imageX - event.getX();
      float y = imageY - event.getY();
      return FloatMath.sqrt( x * x + y * y );
   }
 
   private void touchRotateMove(MotionEvent event) {
		// The angle is asin(r / p) in degrees, negated, where p is the finger's distance from the
		// centre.
		double r = MathCalc.point_to_line(imageX, imageY, 
				touchPoint.x, touchPoint.y, event.getX(), event.getY(), false);
		float x = imageX - event.getX();
		float y = imageY - event.getY();
		float xx = imageX - touchPoint.x;
		float yy = imageY - touchPoint.y;
		float DotProduct = x * xx + y * yy;
		double p = FloatMath.sqrt(x * x + y * y);
		rotate = -(Math.asin(r / p) * 180) / Math.PI;
		
		// asin only covers -90 to 90 degrees, so a negative dot product between the grab and
		// current vectors marks the obtuse case; e.g. asin of 30 gives -30, which becomes -180 +
		// 30 = -150.
		if(DotProduct < 0) {
			if(rotate < 0) {
				rotate = -180 - rotate; 
			}
			else {
				rotate = 180 - rotate;
			}																
		}

		// Scale follows distance from the centre; moving the finger to twice its starting distance
		// doubles the scale, within the min/max bounds.
		newDistance = getDistanceRotate(event);
		perZoomImage = newDistance / orgDistance;
		
		if(perZoomImage <= minPercent) {
			perZoomImage = minPercent;
		}
		else if(perZoomImage >= maxPercent) {
			perZoomImage = maxPercent;
		}		
		invalidate(); 
   }
	private void touchRotateUp(MotionEvent event) {
		rotateMode = false;
	}
    
    public void cacheLoad() {
    	invalidate();
    }
    
    /**
     * Leaves the view blank, and touches are ignored until another image is set.
     */
    public void cancel() {
    	if(mImageBitmap != null) {
    		mImageBitmap.recycle();
			mImageBitmap = null;
    	}
    	invalidate();
    }
    
    /**
     * Frees both bitmaps without redrawing; the next onDraw only applies the rotation and returns.
     */
    public void memoryfree() {
    	if(mImageBitmap != null) {
    		mImageBitmap.recycle();
			mImageBitmap = null;
    	}
    	if(zoombmp != null) {
    		zoombmp.recycle();
			zoombmp = null;
    	}
    }
}
