/*
 * Draws arrow buttons over both ends of a horizontal scroller, and scrolls it in timed steps while
 * a finger touches either edge strip. Touch events set a signed step and pressed flags, then start
 * a single Handler-driven loop that moves the position and redraws. onDraw picks normal or pressed
 * images from those flags and from the distance to each end. init scales the button images once at
 * construction, and stop hides the arrows.
 */
package jp.qualevel.pricamfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

import jp.qualevel.pricamfree.R;

public class MyHorizontalScrollView extends HorizontalScrollView {
	private Bitmap normalBitmap_right;
	private Bitmap pressBitmap_right;
	private Bitmap normalBitmap_left;
	private Bitmap pressBitmap_left;
	
	protected final int borderWidth = 4;
	private int scrollwidth = 0;
	private int scrollX = 0;	
	private Runnable scrollRunnable;
	int width = 0;
	/**
	 * Field initializers run after the superclass constructor, so getContext() already works here;
	 * sideWidth is the touch strip width and sideWidthPaint the drawn button width, e.g. 104 and
	 * 88 px at density 2.
	 */
	final float scale = getContext().getResources().getDisplayMetrics().density;
	int sideWidth = (int)(52 * scale);
	int sideWidthPaint = (int)(44 * scale);
	private int height = 0;
	private boolean leftflag = false;
	private boolean rightflag = false;
	private boolean free = false;
	/**
	 * Created with the view, so the scroll loop runs on the looper of the thread that constructs
	 * it.
	 */
	private Handler mHandler = new Handler();
	
	public MyHorizontalScrollView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}
	
	public void stop(){
		// Only this sets free and nothing here clears it, so afterwards onDraw skips all arrow
		// drawing.
		free = true;
		this.invalidate();
	}
	
	/**
	 * 左右のarrowを装飾・background画像を大きさに介入
	 * @param context
	 */
	private void init(Context context) {
		//画像読み込み
		normalBitmap_right = BitmapFactory.decodeResource(getResources(),R.drawable.btn_arrow_right);
		pressBitmap_right = BitmapFactory.decodeResource(getResources(),R.drawable.btn_arrow_right_pressed);
		normalBitmap_left = BitmapFactory.decodeResource(getResources(),R.drawable.btn_arrow_left);
		pressBitmap_left = BitmapFactory.decodeResource(getResources(),R.drawable.btn_arrow_left_pressed);
		
		
		//端末のスクリーン情報取得
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen height in pixels, read once and compared in onDraw.
		height = display.getHeight();
		
		// Stretches each image to sideWidthPaint wide while keeping its height, e.g. a 60 px image
		// at density 2 gets a factor of 88/60 ≈ 1.47.
		float scaleWidth = ((float)sideWidthPaint / normalBitmap_right.getWidth());
		float scaleHeight = 1;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth,scaleHeight);
		normalBitmap_right = Bitmap.createBitmap(normalBitmap_right,0,0,normalBitmap_right.getWidth(),normalBitmap_right.getHeight(),matrix,true);
		pressBitmap_right = Bitmap.createBitmap(pressBitmap_right,0,0,pressBitmap_right.getWidth(),pressBitmap_right.getHeight(),matrix,true);
		normalBitmap_left = Bitmap.createBitmap(normalBitmap_left,0,0,normalBitmap_left.getWidth(),normalBitmap_left.getHeight(),matrix,true);
		pressBitmap_left = Bitmap.createBitmap(pressBitmap_left,0,0,pressBitmap_left.getWidth(),pressBitmap_left.getHeight(),matrix,true);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The canvas uses content coordinates, so adding offset keeps the buttons fixed on screen.
		int offset = computeHorizontalScrollOffset();
		int scrollRange = computeHorizontalScrollRange();
		this.width = getWidth();
		// Pixels left beyond the visible right edge, e.g. range 1000, width 480, offset 100 gives
		// 420.
		int toend = (scrollRange - (width + offset));
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(borderWidth);
		int bmpheight= 0;
		Bitmap arrowBitmap;
		if (!free){
			// Only on a 960 px tall screen are the buttons moved down by a quarter of their
			// height; otherwise they sit at the top.
			if(height == 960){
					bmpheight = normalBitmap_right.getHeight()/4;
			}
			// Shown once more than 40 px are scrolled from the start; e.g. width 480, offset 100
			// and an 88 px image put it at x 487, 5 px inside the right edge.
			if(40 < offset){
				arrowBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.icon_arrow_right);
				int bitmapPos = (width+offset)-(normalBitmap_right.getWidth())-5;
				if(rightflag == false){
					canvas.drawBitmap(normalBitmap_right,bitmapPos, bmpheight, null);
				}
				else{
					canvas.drawBitmap(pressBitmap_right,bitmapPos,bmpheight,null);
				}
				// The icon sits a fifth of the button width, less 3 px, in from the button's left
				// side.
				canvas.drawBitmap(arrowBitmap,(bitmapPos + (sideWidthPaint/5)-3), bmpheight, null);
			} 
			// Shown while more than 40 px remain beyond the visible right edge.
			if( 40 < toend){
				arrowBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.icon_arrow_left);
				int bitmapPos = offset+5;
				if (leftflag == false){
					canvas.drawBitmap(normalBitmap_left,bitmapPos,bmpheight,null);
				}
				else{
					canvas.drawBitmap(pressBitmap_left,bitmapPos,bmpheight,null);
				}
				canvas.drawBitmap(arrowBitmap,(bitmapPos + (sideWidthPaint/5)-3),bmpheight,null);
			 }
		}
	}
	private void scrollAnimation() {
		// Steps the scroll position every 100ms until it leaves the range; one loop at a time
		if (scrollRunnable != null) return;
		scrollRunnable = new Runnable() {
	        public void run() {
	            try {
	            	scrollX += scrollwidth;
	         		scrollTo(scrollX, 0);
	         		mHandler.postDelayed(scrollRunnable, 100);
	            	invalidate();
	            	Log.v("scrollX", Integer.toString(scrollX));
	               // The loop stops only once scrollX passes -10 or the end of the scroll range;
	               // scrollTo clamps the actual position, but scrollX itself keeps growing.
	               if (scrollX < -10 || scrollX > computeHorizontalScrollRange() - width) {
	            	   mHandler.removeCallbacks(scrollRunnable);
	            	   scrollRunnable = null;
	            	   Log.e("aaaa", "aaaaaa");
	                }
	            } catch (Exception e) {
	            	
	            }
	        }
	     };
	     // The first step comes after 50 ms, later ones every 100 ms.
	     mHandler.postDelayed(scrollRunnable,50);
	}  

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		computeHorizontalScrollOffset();
		// Resyncs the loop's counter with the real, clamped position on each event.
		scrollX = getScrollX();
		this.width = getWidth();
		if(ev.getX() < sideWidth){
			// The step scales with view width at 15 px per 320 px, e.g. 30 px per tick at width
			// 640; it is positive here, so the view scrolls toward the end.
			scrollwidth = (int) (15*width/(float)320);
			// Every event in a strip, including each MOVE, sets the step; only the first one
			// starts the scroll loop.
			scrollAnimation();
			if((ev.getAction() == MotionEvent.ACTION_DOWN) ||(ev.getAction() == MotionEvent.ACTION_MOVE)){
				leftflag = true;
			}
		} 
		else if (ev.getX() > (width-sideWidth)){
			scrollwidth = -(int)(15*width/(float)320);
			scrollAnimation();
			if((ev.getAction() == MotionEvent.ACTION_DOWN) ||(ev.getAction() == MotionEvent.ACTION_MOVE)){
				rightflag = true;
			}
		}
		// Releasing anywhere clears both pressed images.
		if(ev.getAction() == MotionEvent.ACTION_UP){
			leftflag = false;
			rightflag = false;
		}
		invalidate();
		// Consuming every event without calling the superclass means the base class's own drag
		// scrolling never runs.
		return true;
	}
}
