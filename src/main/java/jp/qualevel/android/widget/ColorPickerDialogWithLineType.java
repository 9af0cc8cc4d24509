/*
 * A line-style picker dialog whose whole layout is built in code: a preview curve, a two-row
 * palette, hue, saturation and value strips, width and alpha seek bars, and LineType and OK
 * buttons. All the inner views share the outer fields mColor, mH, mS, mV, mStrokeWidth,
 * mStrokeAlpha and isBlackBack. They read these fields in onDraw and write them from touches or
 * seek bar changes. Strip drags go through setColorPreView, which rebuilds mColor from HSV and
 * redraws the dependent views. OK packs colour, alpha and width into a new Paint for the
 * registered listener, then dismisses.
 */
package jp.qualevel.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

public class ColorPickerDialogWithLineType extends Dialog {
	private Context mContext;
	private TextView mTextTitle,mTextWidth,mTextAlpha;
	private SeekBar mStrokeWidthSeekBar,mAlphaSeekBar;
	private OnSelectColorListener mListener;
	private Paint mSelectPaint;
	/**
	 * These heights go straight into setMeasuredDimension, so they are raw pixels.
	 */
	public final int HEIGHT_OF_COLORPREVIEW = 70;
	public final int HEIGHT_OF_COLORVIEW = 40;
	public final int HEIGHT_OF_COLORVIEW_SV = 20;
	/**
	 * Seek bar maximum: the width listener maps progress 0..13 to widths 1..14.
	 */
	public final int MAXIMUM_WIDTH = 13;
	/**
	 * Seek bar maximum: the alpha listener maps progress 0..255 to alpha 31..255.
	 */
	public final int MAXIMUM_ALPHA = 255;
	
	public final float COLOR_SCALE = 1.0f;
	private ColorPreView mPreview;
	private ColorView mColorView;
	private ColorViewS mColorViewS;
	private ColorViewV mColorViewV;
	private TableLayout mTableTop;
	private LinearLayout mPallet, mButtonGuide;
	private Button mButtonLineType, mButtonOK;

	/**
	 * The defaults match the seek bars' starting positions: alpha progress 255 gives 255, and
	 * width progress 3 gives 4.
	 */
	private int mColor = Color.BLACK;
	private int mStrokeWidth = 4;
	private int mStrokeAlpha = 255;

	
	/**
	 * 色相・彩度・明度
	 */
	private float mH = 0, mS = 1, mV =1;

	/**
	 * Set only when the white swatch is picked, so that a white curve shows against a black
	 * preview background.
	 */
	private boolean isBlackBack = false;
	/**
	 * A single instance is reused for every row: full width, natural height.
	 */
	private LinearLayout.LayoutParams defParamsFW = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	public ColorPickerDialogWithLineType(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mTextTitle = new TextView(mContext);
		mTextTitle.setText("ColorPalleteWithLineType");
		mPreview = new ColorPreView(mContext);
		mColorView = new ColorView(mContext);
		mColorViewS = new ColorViewS(mContext);
		mColorViewV = new ColorViewV(mContext);
		mTextWidth = new TextView(mContext);
		mTextWidth.setText("太さ:" + mStrokeWidth);
		mTextWidth.setPadding(20, 10, 20, 0);
		mTextAlpha = new TextView(mContext);
		mTextAlpha.setText("透明度:" + mStrokeAlpha);
		mTextAlpha.setPadding(20, 10, 20, 0);
		initStrokeAlphaSeekBar();
		initStrokeWidthSeekBar();
		initButton();
		initPallete();
		mTableTop = new TableLayout(mContext);
	
		mTableTop.addView(mTextTitle, defParamsFW);
		mTableTop.addView(mPreview, defParamsFW);
		mTableTop.addView(mPallet, defParamsFW);
		mTableTop.addView(mColorView, defParamsFW);
		mTableTop.addView(mColorViewS, defParamsFW);
		mTableTop.addView(mColorViewV, defParamsFW);
		mTableTop.addView(mTextWidth, defParamsFW);
		mTableTop.addView(mStrokeWidthSeekBar, defParamsFW);
		mTableTop.addView(mTextAlpha, defParamsFW);
		mTableTop.addView(mAlphaSeekBar, defParamsFW);
		mTableTop.addView(mButtonGuide);
		setContentView(mTableTop);
	}

	

	public void onResume() {
		Log.d("atlas", "呼ばれてるよー");
		
	}

	/**
	 * The listener receives the Paint only when OK is pressed; with no listener set, OK just
	 * dismisses.
	 */
	public void setOnSelectColorListenerWL(
			OnSelectColorListener listener) {
		mListener = listener;
	}

	/**
	 * カラーパレットを作成する
	 */

	public void initPallete(){
		// The click listener keeps mColor and mH, mS and mV in step, so a later strip drag adjusts
		// the picked colour instead of jumping back to the old HSV.
		ColorPalleteView paletteView = new ColorPalleteView(mContext);
		paletteView.setColorPalleteViewOnClickListener(new ColorPalleteViewOnClickListener() {
			@Override
			public void onClick(int color) {
				// A palette pick also sets mH, mS and mV, so the strips and the next drag start
				// from the picked colour.
				mColor = color;
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				mH = hsv[0]; mS = hsv[1]; mV = hsv[2];
				mColorViewS.postInvalidate();
				mColorViewV.postInvalidate();
				
				// Exact match on opaque white; strip drags never change isBlackBack, so the
				// background stays as the last palette pick left it.
				if(color == Color.WHITE){
					isBlackBack = true;
				}else{
				isBlackBack = false;
				}
				mPreview.postInvalidate();
			}
		});
		mPallet = new LinearLayout(mContext);
		mPallet.setGravity(Gravity.CENTER);
		mPallet.setPadding(0, 10, 0, 10);
		mPallet.addView(paletteView);
		
		
	}
	
	public void initButton(){
		
		/** 線種設定ダイヤログボタン創造 **/
		mButtonLineType = new Button(mContext);
		mButtonLineType.setText("LineType");
		// Each click creates and shows a new ColorPickerLineSelectDialog.
		mButtonLineType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 選択ダイヤログ創造
				ColorPickerLineSelectDialog lineSelectDialog = new ColorPickerLineSelectDialog(
						mContext);
				lineSelectDialog.show();
			}
		});
		
		mButtonGuide = new LinearLayout(mContext);
		// Both buttons get a fixed width of 100 px.
		LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(100,LinearLayout.LayoutParams.WRAP_CONTENT);
		mButtonOK = new Button(mContext);
		mButtonOK.setText("OK");
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setAlpha comes after setColor, so it replaces the colour's own alpha byte. For
				// example, a swatch at 0xFF alpha with the slider at 128 yields a Paint alpha of
				// 128.
				if(mListener != null){
					mSelectPaint = new Paint();
					mSelectPaint.setColor(mColor);
					mSelectPaint.setAlpha(mStrokeAlpha);
					mSelectPaint.setStrokeWidth(mStrokeWidth);
				mListener.onSelectColor(mSelectPaint);
				}
				dismiss();
			}
		});

				
		mButtonGuide.setGravity(Gravity.CENTER);
		mButtonGuide.addView(mButtonLineType,paramsButton);
		mButtonGuide.addView(mButtonOK,paramsButton);
	}


	/**
	 * 線の透明度調整シークバー
	 */
	public void initStrokeAlphaSeekBar() {
		mAlphaSeekBar = new SeekBar(mContext);
		mAlphaSeekBar.setMax(MAXIMUM_ALPHA);
		// The initial progress is set before the listener is attached, so no callback runs during
		// setup and the fields keep their defaults.
		mAlphaSeekBar.setProgress(MAXIMUM_ALPHA);
		mAlphaSeekBar.setPadding(20, 0, 20, 10);
		mAlphaSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean flag) {
						// Progress 0..30 becomes 31..61, so alpha never drops below 31. For
						// example, progress 10 gives 41, and 200 stays 200.
						mStrokeAlpha = progress;
						if (progress <=30){
							mStrokeAlpha = mStrokeAlpha + 31;
						}
						mPreview.setStrokeAlpha(mStrokeAlpha);
						mPreview.invalidate();
						mTextAlpha.setText("透明度:" + mStrokeAlpha);
						mTextAlpha.postInvalidate();
					}
				});

	}
	/**
	 * 線の太さ調整シークバー
	 */
	public void initStrokeWidthSeekBar() {
		mStrokeWidthSeekBar = new SeekBar(mContext);
		mStrokeWidthSeekBar.setMax(MAXIMUM_WIDTH);
		// Progress 3 maps to width 4 in the listener, the starting mStrokeWidth.
		mStrokeWidthSeekBar.setProgress(3);
		mStrokeWidthSeekBar.setPadding(20, 0, 20, 0);
		mStrokeWidthSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean flag) {
						// Progress 0 gives width 1, and any other progress gives progress+1. For
						// example, 3 gives 4 and 13 gives 14.
						mStrokeWidth = progress;
						if (progress !=0 )
							mStrokeWidth = mStrokeWidth + 1;
						if (mStrokeWidth < 1 )
							mStrokeWidth = 1;
						mPreview.setStrokeWidth(mStrokeWidth);
						mPreview.invalidate();
						mTextWidth.setText("太さ:" + mStrokeWidth);
						mTextWidth.postInvalidate();
						
					}
				});

	}

	/**
	 * 色選択時にColorPrevieを設定し直す
	 */
	public void setColorPreView() {
		// The S and V strips are redrawn because their gradients are built from mH, mS and mV. The
		// hue strip is not, because its gradient is fixed.
		mColor = Color.HSVToColor(new float[] { mH, mS, mV });
		mColorViewS.postInvalidate();
		mColorViewV.postInvalidate();
		mPreview.postInvalidate();
	}
	/**
	 * 色選択時に色の値を設定する
	 */
	public class ColorView extends View {
		Paint paint = new Paint();
		/**
		 * The width measured in onMeasure is used by onDraw to spread 0..360 degrees across the
		 * strip, and by onTouchEvent to map x back to a hue.
		 */
		int width, color;
		int height = HEIGHT_OF_COLORVIEW;

		public ColorView(Context context) {
			super(context);
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.STROKE);
			// One 1-pixel vertical line per column. The hue i*360/width uses integer division, so
			// with width 720, column 361 gives 180 rather than 180.5.
			for (int i = 0; i < width; i++) {
				int x = i;
				color = Color.HSVToColor(new float[] { i * 360 / width, 1,
						1 });
				paint.setColor(color);
				canvas.drawLine(0 + x, 0, 0 + x, HEIGHT_OF_COLORVIEW, paint);
			}
		}

		/**
		 * Touch x uses the same scale as the drawing, so the hue under the finger is the one that
		 * is selected.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			// タッチ位置を描画と同じ色相の範囲に換算する
			float hue = event.getX() * 360 / width;

			// Only ACTION_MOVE updates the hue, so a tap without movement changes nothing.
			// Returning true for ACTION_DOWN is what keeps the move events coming.
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mH = hue;
				setColorPreView();
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Saturationについて色選択
	 * 
	 */
	public class ColorViewS extends View {

		Paint paint = new Paint();
		int height = HEIGHT_OF_COLORVIEW_SV;

		public ColorViewS(Context context) {
			super(context);
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		public void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			// Draws 100 bands, each width/100 wide, with band i at saturation i/100. For example,
			// a 400 px strip gives 4 px bands, and the last band is at 0.99.
			float div = 100;
			int color;
			float scale_width = width / div;
			RectF rect = new RectF(0, 0, 0, height);
			for (int i = 0; i < div; i++) {
				color = Color.HSVToColor(new float[] { mH, (1.0f * i / 100),
						mV });
				Log.d("atlas", "color " + (1.0f * i / 100));
				paint.setColor(color);
				// Each band starts where the previous one ended, beginning from the zero-width
				// rect at x = 0.
				rect.left = rect.right;
				rect.right += scale_width;
				canvas.drawRect(rect, paint);
			}
		}

		public boolean onTouchEvent(MotionEvent event) {
			// The touch x divided by the view width gives the saturation, on the same 0..1 scale
			// as the bands.
			float saturation = (1.0f * event.getX() / getWidth());

			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
                mS = saturation;
				setColorPreView();
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * Valueについて色選択
	 * 
	 */
	public class ColorViewV extends ColorViewS {

		Paint paint = new Paint();
		int height = HEIGHT_OF_COLORVIEW_SV;

		public ColorViewV(Context context) {
			super(context);
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, height);

		}

		@Override
		public void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			float div = 100;
			int color;
			float scale_width = width / div;
			RectF rect = new RectF(0, 0, 0, height);
			// Same 100-band layout as the saturation strip, with band i at value i/100. Band 0 is
			// always black.
			for (int i = 0; i < div; i++) {
				color = Color.HSVToColor(new float[] { mH, mS,
						1.0f * i / 100 });
				paint.setColor(color);
				rect.left = rect.right;
				rect.right += scale_width;
				canvas.drawRect(rect, paint);
			}
		}

		public boolean onTouchEvent(MotionEvent event) {
			// Touch x over width becomes the value, which leaves hue and saturation unchanged.
			float value = (1.0f * event.getX() / getWidth());

			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mV = value;
				setColorPreView();
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * 色プレビュー
	 * 
	 */

	public class ColorPreView extends View {

		/**
		 * Recreated on every draw from the shared fields, so the curve always reflects the current
		 * colour, alpha and width.
		 */
		Paint mPaint;
		int width;
		int height = HEIGHT_OF_COLORPREVIEW;

		public ColorPreView(Context context) {
			super(context);
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		public void onDraw(Canvas canvas) {
			
			if(isBlackBack){
			canvas.drawColor(Color.BLACK);
			}else{
			canvas.drawColor(Color.WHITE);
			}
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mColor);
			// Alpha is applied after the colour, so the slider overrides the colour's own alpha.
			mPaint.setAlpha(mStrokeAlpha);
			mPaint.setStrokeWidth(mStrokeWidth);
			mPaint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			// The curve starts 20 px in at mid-height. Its offsets are relative, so with width 400
			// and height 70 it runs from (20,35) to (380,35), with control points at (220,-5) and
			// (170,75).
			path.moveTo(20, getHeight() / 2);
			// ベジェ曲線を書く
			path.rCubicTo(width /2, -40, (250 - 100), 40,
				width - 40, 0);
			canvas.drawPath(path, mPaint);

		}

		/**
		 * Widths below 1 are raised to 1. The method writes the dialog's mStrokeWidth as well as
		 * the current mPaint, so OK uses the same value.
		 */
		public void setStrokeWidth(int strokeWidth) {
			if (strokeWidth < 1){
				strokeWidth = 1;
			}
			mStrokeWidth = strokeWidth;
			mPaint.setStrokeWidth(mStrokeWidth);
		}
		
		/**
		 * Alphas below 1 are raised to 1. The value is stored in the dialog's mStrokeAlpha, which
		 * both onDraw and OK read.
		 */
		public void setStrokeAlpha(int strokeAlpha){
			if(strokeAlpha < 1){
				strokeAlpha = 1;
			}
			mStrokeAlpha = strokeAlpha;
		}
	}

	/**
	 * 色の設定をする
	 * 
	 */
	public class ColorPalleteView extends View {

		Paint paint = new Paint();
		/**
		 * The constructor overwrites width and height with the size computed from the block
		 * layout.
		 */
		int width = 30, height = 85, SPACE = 15, LINE2_TOP_MARGIN = 10;
		private ColorPalleteViewOnClickListener mListener;
		private Block[] blockLine1 = new Block[6];
		private Block[] blockLine2 = new Block[6];
		private int[] colorLine1 = { Color.BLACK, Color.WHITE, Color.RED,
				Color.YELLOW, Color.BLUE, Color.GREEN };
		private int[] colorLine2 = {Color.CYAN, Color.MAGENTA, Color.YELLOW, 0xFFFCD20A, 0xFFC04838, 0xFF5E9A6F};

		public void setColorPalleteViewOnClickListener(ColorPalleteViewOnClickListener listener) {
			mListener = listener;
		}

		public ColorPalleteView(Context context) {
			super(context);
			setFocusable(true);
			setClickable(true);
			int i;
			// Blocks are 30 px wide with 15 px gaps, so row x positions are 0, 45, 90, 135, 180
			// and 225.
			for(i=0;i<blockLine1.length;i++){
				blockLine1[i] = new Block(colorLine1[i]);
				blockLine1[i].y = 0;
				if(i == 0)
					blockLine1[i].x = 0 + SPACE * i;
				else{
					int rightX = blockLine1[i-1].x+blockLine1[i-1].getWidth();
					blockLine1[i].x = rightX + SPACE;
				}
					
			}
			for(i=0;i<blockLine2.length;i++){
				blockLine2[i] = new Block(colorLine2[i]);
				// Row 2 sits 10 px below row 1, at y = 0 + 30 + 10 = 40.
				blockLine2[i].y = blockLine1[0].y + blockLine1[0].getHeight() + LINE2_TOP_MARGIN;
				if(i == 0)
					blockLine2[i].x = 0 + SPACE * i;
				else{
					int rightX = blockLine2[i-1].x+blockLine2[i-1].getWidth();
					blockLine2[i].x = rightX + SPACE;
				}
					
			}
			// Width = 225 + 30 = 255 and height = 30 + 15 + 30 = 75, which covers row 2's bottom
			// edge at 70.
			width = blockLine1[5].x + blockLine1[0].getWidth();
			height = blockLine1[0].getHeight() + SPACE + blockLine1[0].getHeight();
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The view always takes its computed size, regardless of the parent's measure spec.
			setMeasuredDimension(width, height);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// Only ACTION_UP selects. Other actions go to View.onTouchEvent, which consumes
			// ACTION_DOWN because the view is clickable, and that is what lets ACTION_UP arrive
			// here. Row 1 is checked first, and the first hit wins.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				Point point = new Point((int)x,(int)y);
				for(int i=0;i<blockLine1.length;i++){
					if(blockLine1[i].isHit(point)){
						if(mListener != null){
							mListener.onClick(blockLine1[i].getColor());
						}
						return true;
					}
				}
				for(int i=0;i<blockLine2.length;i++){
					if(blockLine2[i].isHit(point)){
						if(mListener != null){
							mListener.onClick(blockLine2[i].getColor());
						}
						return true;
					}
				}
				return true;
			default:
				return super.onTouchEvent(event);
			}

		}

		@Override
		public void onDraw(Canvas canvas) {
			for(int i=0;i<blockLine1.length;i++){
				blockLine1[i].draw(canvas);
			}
			for(int i=0;i<blockLine2.length;i++){
				blockLine2[i].draw(canvas);
			}
		}
	}


	
	/**
	 * Receives the colour of the swatch that was tapped.
	 */
	interface ColorPalleteViewOnClickListener{
		public void onClick (int color);
	}
	
	/**
	 * A fixed 30x30 swatch. The palette sets x and y after construction.
	 */
	class Block {
		private int color;
		public int x;
		public int y;
		private static final int WIDTH = 30;
		private static final int HEIGHT = 30;
		private Paint mPaint;

		public Block(int color) {
			this.color = color;
			mPaint = new Paint();
			mPaint.setColor(color);
		}

		public int getWidth() {
			return WIDTH;
		}

		public int getHeight() {
			return HEIGHT;
		}
		
		public int getColor(){
			return this.color;
		}

		public void draw(Canvas canvas) {
			canvas.drawRect(x, y, x + WIDTH, y + HEIGHT, mPaint);
		}

		/**
		 * Strict bounds, so edge pixels miss. For a block at x = 0, touches at x = 1..29 hit,
		 * while x = 0 and x = 30 do not.
		 */
		public boolean isHit(Point touchPoint) {
			return x < touchPoint.x && touchPoint.x < x + WIDTH && y < touchPoint.y
					&& touchPoint.y < y + HEIGHT;
		}
	}

	/**
	 * 選択結果のPaintオブジェクトを受け取る
	 * 
	 */
	public interface OnSelectColorListener {
		/**
		 * Called only from OK, with a newly built Paint each time.
		 */
		void onSelectColor(Paint p);
	}
	

}
