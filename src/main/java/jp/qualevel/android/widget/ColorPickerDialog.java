/*
 * Shows a dialog for picking a stroke colour, width and alpha, and hands them to a listener as one
 * Paint when OK is pressed. The inner views all read and write the outer fields mColor, mH/mS/mV,
 * mStrokeWidth and mStrokeAlpha. A touch or seek-bar change updates those fields and invalidates
 * the preview, whose onDraw then reads them back. onCreate reads isS, isV, MAXIMUM_WIDTH and the
 * stroke width only once, so the setters for them must run before the dialog is first shown.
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;

public class ColorPickerDialog extends Dialog {
	public static final String TAG = "ColorPickerDialog";

	private LinearLayout mPallet;
	private TextView mTextTitle;
	private TextView mTextWidth,mTextAlpha;
	private SeekBar mStrokeWidthSeekBar,mAlphaSeekBar;
	private Button mButtonOK;
	private LinearLayout mButtonGuide;
	private TableLayout mTableTop;

	private ColorPreView mPreview;
	private Context mContext;
	/**
	 * Heights in dp, converted with dp2px at measure time. onCreate adds 10 to HEIGHT_OF_COLORVIEW
	 * for each hidden saturation or value bar, so with both hidden the hue bar is 40 + 10 + 10 =
	 * 60 dp tall.
	 */
	private int HEIGHT_OF_COLORPREVIEW = 70;
	private int HEIGHT_OF_COLORVIEW = 40;
	private int HEIGHT_OF_COLORVIEW_SV = 20;
	public int MAXIMUM_WIDTH = 20;
	public final int MAXIMUM_ALPHA = 255;
	public final float COLOR_SCALE = 1.0f;
	private int mColor = 0xFF000000;
	private int mStrokeWidth = 4;
	private int mStrokeAlpha = 255;
	private float mH = 0.0f;
	private float mS = 1.0f;
	private float mV = 1.0f;
	private Paint mSelectPaint;
	/**
	 * isS and isV decide whether the saturation and value bars are added. They are read only in
	 * onCreate.
	 */
	private boolean isS,isV;
	private int dp10,dp5,dp20;
	/**
	 * Set only by a palette tap, true exactly when white was tapped. HSV bar touches leave it as
	 * it is.
	 */
	private boolean isBlackBack = false;

	private OnSelectColorListener mListener;

	private LinearLayout.LayoutParams defParamsFW = new LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);
	private ColorView mColorView;
	private ColorViewS mColorViewS;
	private ColorViewV mColorViewV;

	public ColorPickerDialog(Context context) {

		super(context);
		mContext = context;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The dp sizes are computed first because the init methods below use them for padding and
		// margins.
		dp20 = dp2px(20);
		dp10 = dp2px(10);
		dp5 = dp2px(5);

		mTextTitle = new TextView(mContext);
		mTextTitle.setText("ColorPallete");

		// The preview must exist before the seek-bar listeners are attached, because those
		// listeners call into it.
		mPreview = new ColorPreView(mContext);
		mColorView = new ColorView(mContext);
		mColorViewS = new ColorViewS(mContext);
		mColorViewV = new ColorViewV(mContext);

		mTextWidth = new TextView(mContext);
		mTextWidth.setText("太さ:" + mStrokeWidth);
		mTextWidth.setPadding(dp20, dp5, dp20, 0);

		mTextAlpha = new TextView(mContext);
		mTextAlpha.setText("透明度:" + mStrokeAlpha);
		mTextAlpha.setPadding(dp20, dp5, dp20, 0);

		initStrokeAlphaSeekBar();
		initStrokeWidthSeekBar();

		initButtonOK();

		initPallete();

		mTableTop = new TableLayout(mContext);
		mTableTop.addView(mTextTitle, defParamsFW);
		mTableTop.addView(mPreview, defParamsFW);
		mTableTop.addView(mPallet, defParamsFW);
		mTableTop.addView(mColorView, defParamsFW);

		// Without the bars, their space goes to the hue bar. ColorView.onMeasure reads
		// HEIGHT_OF_COLORVIEW later, so the increase takes effect.
		if(isS == true){
			mTableTop.addView(mColorViewS, defParamsFW);
		}else{
			HEIGHT_OF_COLORVIEW += 10;
		}

		if(isV == true){
			mTableTop.addView(mColorViewV, defParamsFW);
		}else{
			HEIGHT_OF_COLORVIEW += 10;
		}

		mTableTop.addView(mTextWidth, defParamsFW);
		mTableTop.addView(mStrokeWidthSeekBar, defParamsFW);

		mTableTop.addView(mTextAlpha, defParamsFW);
		mTableTop.addView(mAlphaSeekBar, defParamsFW);

		mTableTop.addView(mButtonGuide);

		setContentView(mTableTop);

	}

	public void setOnSelectColorListener(OnSelectColorListener listener) {
		mListener = listener;
	}

	/**
	 * dp→pxへ変換
	 * @param dpVal
	 * @return px
	 */
	public int dp2px(float dpVal) {
		// Rounds half up. For example, 20 dp at density 1.5 gives 20 * 1.5 + 0.5 = 30.5, truncated
		// to 30 px.
		float scale = mContext.getResources().getDisplayMetrics().density;
		return (int)(dpVal * scale + 0.5f);
	}

	public void initPallete() {
		ColorPalleteView paletteView = new ColorPalleteView(mContext);

		paletteView.setColorPalleteViewOnClickListener(new ColorPalleteViewOnClickListener() {
			// A palette colour replaces mColor directly and leaves mH, mS and mV as they were. The
			// next bar touch rebuilds mColor from HSV and overrides this pick.
			@Override public void onClick(int color) {
				mColor = color;

				if(color == Color.WHITE){
					isBlackBack = true;
				}else{
					isBlackBack = false;
				}

				// White would not show on the preview's white background, so this flag switches
				// the preview to black.
				mPreview.postInvalidate();
			}
		});

		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPallet = new LinearLayout(mContext);
		mPallet.setGravity(Gravity.CENTER);
		mPallet.setPadding(0, dp10, 0, dp10);
		mPallet.addView(paletteView, params);
	}

	public void initButtonOK() {
		mButtonOK = new Button(mContext);
		mButtonOK.setText("OK");
		mButtonOK.setTextSize(16);
		mButtonOK.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// The Paint is built only when a listener is registered, but the dialog is
				// dismissed in every case. setAlpha comes after setColor, so the slider alpha
				// replaces the colour's own alpha byte.
				if (mListener != null) {
					mSelectPaint = new Paint();
					mSelectPaint.setColor(mColor);
					mSelectPaint.setAlpha(mStrokeAlpha);
					mSelectPaint.setStrokeWidth(mStrokeWidth);
					mListener.onSelectColor(mSelectPaint);
				}
				ColorPickerDialog.this.dismiss();
			}
		});

		mButtonGuide = new LinearLayout(mContext);

		LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(dp2px(110), LayoutParams.WRAP_CONTENT);
		paramsButton.setMargins(0, dp10, 0, dp10);
		mButtonGuide.addView(mButtonOK, paramsButton);

		mButtonGuide.setGravity(Gravity.CENTER);
	}

	public void initStrokeAlphaSeekBar() {
		mAlphaSeekBar = new SeekBar(mContext);
		mAlphaSeekBar.setMax(MAXIMUM_ALPHA);
		// The bar always starts at full alpha, even if setmStrokeAlpha was given a lower value.
		mAlphaSeekBar.setProgress(MAXIMUM_ALPHA);
		mAlphaSeekBar.setPadding(dp20, 0, dp20, 10);

		mAlphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

				mStrokeAlpha = progress;

				// Low positions are raised rather than clamped. Progress 0 gives alpha 31 and
				// progress 30 gives 61, while 31 stays 31, so the shown alpha never falls below
				// 31.
				if(mStrokeAlpha <= 30){
					mStrokeAlpha = mStrokeAlpha + 31;
				}

				mPreview.setStrokeAlpha(mStrokeAlpha);
				mPreview.invalidate();
				mTextAlpha.setText("透明度:" + mStrokeAlpha);
				mTextAlpha.postInvalidate();

			}

			@Override public void onStartTrackingTouch(SeekBar seekbar) {

			}

			@Override public void onStopTrackingTouch(SeekBar seekbar) {

			}
		});

	}

	public void initStrokeWidthSeekBar() {
		mStrokeWidthSeekBar = new SeekBar(mContext);
		// The maximum is read here once, so setMAXIMUM_WIDTH affects the bar only if it is called
		// before onCreate.
		mStrokeWidthSeekBar.setMax(MAXIMUM_WIDTH);
		mStrokeWidthSeekBar.setProgress(mStrokeWidth);
		mStrokeWidthSeekBar.setPadding(dp20, 0, dp20, 0);

		mStrokeWidthSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// Limits the width to the range 1 to max. Progress 0 becomes width 1, so the
				// preview and the returned Paint never get width 0.
				if (progress > seekbar.getMax()) {
					mStrokeWidth = seekbar.getMax();
				} else if (progress < 1) {
					mStrokeWidth = 1;
				} else {
					mStrokeWidth = progress;
				}
				mPreview.setStrokeWidth(mStrokeWidth);
				mPreview.invalidate();
				mTextWidth.setText("太さ:" + mStrokeWidth);
				mTextWidth.postInvalidate();
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setColorPreView() {
		// Rebuilds the colour from the current hue, saturation and value. The S and V bars are
		// redrawn as well because their gradients are drawn from mH, mS and mV.
		mColor = Color.HSVToColor(new float[] { mH, mS, mV });
		mColorViewS.invalidate();
		mColorViewV.invalidate();
		mPreview.invalidate();
	}


		/*****************************************
	 * interface
	 *****************************************/

	public interface OnSelectColorListener {
		void onSelectColor(Paint paint);
	}

	/**
	 * Hue bar: one 1-px vertical line per pixel column, sweeping hue across the full width.
	 */
	public class ColorView extends View {
		int height, width, color;
		Paint paint = new Paint();

		public ColorView(Context context) {
			super(context);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			width = MeasureSpec.getSize(widthMeasureSpec);
			height = dp2px(HEIGHT_OF_COLORVIEW);
			setMeasuredDimension(width, height);

		}

		@Override public void onDraw(Canvas canvas) {
			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.STROKE);

			for (int i = 0; i < width; i++) {
				// i * 360 / width is integer arithmetic, so the hue is truncated. With width 720,
				// column 3 gives 1080 / 720 = 1.
				color = Color.HSVToColor(new float[] { i * 360 / width, 1, 1 });
				paint.setColor(color);
				canvas.drawLine(0 + i, 0.0f, 0 + i, height, paint);
			}
		}

		@Override public boolean onTouchEvent(MotionEvent event) {

			// タッチ位置を色相(0〜360)に変換
			float hue = event.getX() * 360 / getWidth();
			// Both down and move update the hue, so a single tap is enough to choose one.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mH = hue;
					setColorPreView();
					break;

				case MotionEvent.ACTION_MOVE:
					mH = hue;
					setColorPreView();
					break;
			}
			return true;
		}
	}

	/**
	 * Saturation bar at the current hue and value, drawn as 100 strips.
	 */
	public class ColorViewS extends View {
		int height;
		Paint paint = new Paint();

		public ColorViewS(Context context) {
			super(context);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);

			height = dp2px(HEIGHT_OF_COLORVIEW_SV);

			setMeasuredDimension(width, height);
		}

		@Override public void onDraw(Canvas canvas) {

			int width = getWidth();
			int height = getHeight();

			float div = 100;
			// Each strip is width / 100 px wide. Strip i uses saturation i / 100, so the drawn
			// range runs from 0 up to 0.99.
			float scale_width = width / div;

			// The rect starts with zero width at the left edge. Each pass moves left to the
			// previous right edge and widens it by one strip.
			RectF rect = new RectF(0, 0, 0, height);
			for (int i = 0; i < div; i++) {
				int color = Color.HSVToColor(new float[] { mH, 1.0f * i / 100, mV });
				Log.d(TAG, "color " + 1.0f * i / 100);
				paint.setColor(color);

				rect.left = rect.right;
				rect.right += scale_width;
				canvas.drawRect(rect, paint);
			}

		}

		@Override public boolean onTouchEvent(MotionEvent event) {

			float saturation = event.getX() * 1.0f / getWidth();

			switch (event.getAction()) {
				// Only move events change saturation, so a tap without dragging leaves mS
				// unchanged. x / width maps the left edge to 0 and the right edge to 1.
				case MotionEvent.ACTION_MOVE:
					mS = saturation;
					setColorPreView();
					break;
			}
			return true;
		}
	}

	/**
	 * Value bar: the same strip layout as the saturation bar, but it varies value at the current
	 * hue and saturation. It keeps its own height and paint fields.
	 */
	public class ColorViewV extends ColorViewS {
		int height;
		Paint paint = new Paint();

		public ColorViewV(Context context) {
			super(context);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			height = dp2px(HEIGHT_OF_COLORVIEW_SV);

			setMeasuredDimension(width, height);
		}

		@Override public void onDraw(Canvas canvas) {

			int width = getWidth();
			int height = getHeight();

			float div = 100;
			float scale_width = width / div;

			RectF rect = new RectF(0, 0, 0, height);

			for (int i = 0; i < div; i++) {
				// Strip i uses value i / 100, so the left end draws black whatever the hue.
				int color = Color.HSVToColor(new float[] { mH, mS, 1.0f * i / 100 });
				paint.setColor(color);

				rect.left = rect.right;
				rect.right += scale_width;
				canvas.drawRect(rect, paint);
			}

		}

		@Override public boolean onTouchEvent(MotionEvent event) {

			float value = event.getX() * 1.0f / getWidth();

			switch (event.getAction()) {
				// As on the saturation bar, only drags set mV, taken as the fraction x / width.
				case MotionEvent.ACTION_MOVE:
					mV = value;
					setColorPreView();
					break;
			}
			return true;
		}
	}

	public class ColorPreView extends View {

		Paint mPaint;
		int width, height;

		public ColorPreView(Context context) {

			super(context);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			width = MeasureSpec.getSize(widthMeasureSpec);
			height = dp2px(HEIGHT_OF_COLORPREVIEW);
			setMeasuredDimension(width, height);

		}

		/**
		 * Draws a sample stroke using the colour, alpha and width that OK will return.
		 */
		@Override public void onDraw(Canvas canvas) {

			// 白が選ばれた場合は背景を黒にする
			if (isBlackBack) {
				canvas.drawColor(Color.BLACK);
			} else {
				canvas.drawColor(Color.WHITE);
			}

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mColor);
			mPaint.setAlpha(mStrokeAlpha);
			mPaint.setStrokeWidth(mStrokeWidth);
			mPaint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			// The curve starts 20 dp from the left at mid-height. rCubicTo takes offsets from that
			// point, so the end lies width − 40 dp further right, 20 dp short of the right edge.
			path.moveTo(dp2px(20), getHeight() / 2);
			path.rCubicTo(width / 2, dp2px(-40), dp2px(150), dp2px(40), width - dp2px(40), 0);
			canvas.drawPath(path, mPaint);

		}

		/**
		 * These setters write the dialog's own fields, which onDraw reads back. Values below 1 are
		 * raised to 1.
		 */
		public void setStrokeWidth(int strokeWidth) {
			if (strokeWidth < 1) {
				strokeWidth = 1;
			}
			mStrokeWidth = strokeWidth;
			// mPaint is assigned only inside onDraw.
			mPaint.setStrokeWidth(mStrokeWidth);
		}

		public void setStrokeAlpha(int strokeAlpha) {
			if (strokeAlpha < 1) {
				strokeAlpha = 1;
			}

			mStrokeAlpha = strokeAlpha;
		}
	}

	interface ColorPalleteViewOnClickListener {

		void onClick(int color);
	}

	/**
	 * A square palette swatch of BLOCK_SIZE dp, placed at x, y in the palette view's pixel
	 * coordinates.
	 */
	class Block {
		private final static int BLOCK_SIZE = 40;
		private int color;
		public int x, y;
		private Paint mPaint;

		public Block(int color) {
			this.color = color;
			mPaint = new Paint();
			mPaint.setColor(color);
		}

		public int getWidth() {
			// Converted on each call, so the size follows the current display density.
			return dp2px(BLOCK_SIZE);
		}

		public int getHeight() {
			return dp2px(BLOCK_SIZE);
		}

		public int getColor() {
			return color;
		}

		public void draw(Canvas canvas) {
			canvas.drawRect(x, y, x + getWidth(), y + getHeight(), mPaint);
		}

		/**
		 * Both bounds are strict, so a touch exactly on a swatch edge, or in the gap between
		 * swatches, is not a hit.
		 */
		public boolean isHit(Point touchPoint) {
			if ((x < touchPoint.x) && (touchPoint.x < x + getWidth())) {
				if ((y < touchPoint.y) && (touchPoint.y < y + getHeight())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Two rows of six fixed swatches. Lifting a finger on a swatch reports its colour to the
	 * listener.
	 */
	public class ColorPalleteView extends View {

		Paint paint = new Paint();
		int width = dp2px(30);
		int height = dp2px(85);
		int SPACE = dp2px(8);
		int LINE2_TOP_MARGIN = dp2px(10);

		private ColorPalleteViewOnClickListener mListener;

		/**
		 * Each row has one block per entry of its colour array, and the constructor relies on the
		 * two having equal length.
		 */
		private Block[] blockLine1 = new Block[6];
		private Block[] blockLine2 = new Block[6];

		private int[] colorLine1 = {
				0xff000000,
				0xffffffff,
				0xffff0000,
				0xffffff00,
				0xff0000ff,
				0xff00ff00 };
		private int[] colorLine2 = {
				0xfff08e8e,
				0xff884411,
				0xff7b8613,
				0xff168357,
				0xff155584,
				0xff88117f };

		public ColorPalleteView(Context context) {
			super(context);
			setFocusable(true);
			setClickable(true);

			// 色付きのブロックを作成
			for (int i = 0; i < blockLine1.length; i++) {
				blockLine1[i] = new Block(colorLine1[i]);
				blockLine1[i].y = 0;
				if (i == 0) {
					blockLine1[i].x = SPACE * i;
				} else {
					// Each block starts SPACE after the end of the previous one. At density 1 the
					// x positions are 0, 48, 96, 144, 192 and 240.
					blockLine1[i].x = (blockLine1[i - 1].x + blockLine1[i - 1].getWidth()) + SPACE;
				}
			}

			for (int i = 0; i < blockLine2.length; i++) {
				blockLine2[i] = new Block(colorLine2[i]);
				blockLine2[i].y = blockLine1[0].y + blockLine1[0].getHeight() + LINE2_TOP_MARGIN;
				if (i == 0) {
					blockLine2[i].x = SPACE * i;
				} else {
					blockLine2[i].x = (blockLine2[i - 1].x + blockLine2[i - 1].getWidth()) + SPACE;
				}
			}

			// The view size comes from the block layout, replacing the initial 30dp × 85dp values.
			// The height ends where row 2 ends, below the LINE2_TOP_MARGIN gap.
			width = blockLine1[5].x + blockLine1[0].getWidth();
			// At density 1 this gives a width of 240 + 40 = 280 and a height of 40 + 10 + 40 = 90.
			height = blockLine1[0].getHeight() + LINE2_TOP_MARGIN + blockLine1[0].getHeight();
		}

		public void setColorPalleteViewOnClickListener(ColorPalleteViewOnClickListener l) {
			mListener = l;
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Ignores the parent's constraints and always takes the size computed in the
			// constructor.
			setMeasuredDimension(width, height);
		}

		@Override public boolean onTouchEvent(MotionEvent event) {

			// イベントから座標値を取得し、座標を表すPointオブジェクトを作成
			float x = event.getX();
			float y = event.getY();
			boolean evReturn = false;

			switch (event.getAction()) {
				// Only the up event selects a swatch. Row 1 is checked before row 2, and the first
				// hit returns at once.
				case MotionEvent.ACTION_UP:
					Point point = new Point((int) x, (int) y);

					for (int i = 0; i < blockLine1.length; i++) {
						if (blockLine1[i].isHit(point)) {

							if (mListener != null) {
								mListener.onClick(blockLine1[i].getColor());
							}

							evReturn = true;
							return evReturn;
						}
					}

					for (int i = 0; i < blockLine2.length; i++) {
						if (blockLine2[i].isHit(point)) {
							if (mListener != null) {
								mListener.onClick(blockLine2[i].getColor());
							}

							evReturn = true;
							return evReturn;
						}
					}

					// A release outside every swatch is still consumed, but it reports nothing.
					evReturn = true;
					break;
				default:
					// Other actions go to View's default handling. Because the view is clickable,
					// that consumes the down event, so the later up event still arrives here.
					evReturn = super.onTouchEvent(event);
					break;
			}
			return evReturn;
		}

		@Override public void onDraw(Canvas canvas) {

			int i;
			for (i = 0; i < blockLine1.length; i++) {
				blockLine1[i].draw(canvas);
			}

			for (i = 0; i < blockLine2.length; i++) {
				blockLine2[i].draw(canvas);
			}
		}
	}

	public int getMAXIMUM_WIDTH() {
		return MAXIMUM_WIDTH;
	}

	/**
	 * Affects the width seek bar only if it is called before onCreate. It also sets the upper
	 * limit that setmStrokeWidth applies.
	 */
	public void setMAXIMUM_WIDTH(int maximumWidth) {
		MAXIMUM_WIDTH = maximumWidth;
	}

	public int getmStrokeWidth() {
		return mStrokeWidth;
	}

	/**
	 * Limits the value to the range 1 to MAXIMUM_WIDTH. Called before onCreate, it sets where the
	 * width bar starts; afterwards it changes only the field.
	 */
	public void setmStrokeWidth(int mStrokeWidth) {

		if (mStrokeWidth > MAXIMUM_WIDTH) {
			this.mStrokeWidth = MAXIMUM_WIDTH;
		} else if (mStrokeWidth < 1) {
			this.mStrokeWidth = 1;
		} else {
			this.mStrokeWidth = mStrokeWidth;
		}
	}

	public int getmStrokeAlpha() {
		return mStrokeAlpha;
	}

	/**
	 * Only the top is limited, so 300 becomes 255 while zero or negative values are stored as
	 * given.
	 */
	public void setmStrokeAlpha(int mStrokeAlpha) {

		if (mStrokeAlpha >= MAXIMUM_ALPHA) {
			this.mStrokeAlpha = MAXIMUM_ALPHA;
		} else {
			this.mStrokeAlpha = mStrokeAlpha;
		}
	}

	public float getmH() {
		return mH;
	}

	/**
	 * Writes only the field. mColor is recomputed from mH, mS and mV on the next hue, saturation
	 * or value bar touch.
	 */
	public void setmH(float mH) {
		this.mH = mH;
	}

	public float getmS() {
		return mS;
	}

	public void setmS(float mS) {
		this.mS = mS;
	}

	public float getmV() {
		return mV;
	}

	public void setmV(float mV) {
		this.mV = mV;
	}


	public void setS(boolean isS) {
		this.isS = isS;
	}

	/**
	 * Without an argument this flips the flag, so two calls restore the original setting. It must
	 * run before onCreate to change the layout.
	 */
	public void setS() {
		if(this.isS == false){
			this.isS = true;
		}else{
			this.isS = false;
		}
	}

	public void setV(boolean isV) {
		this.isV = isV;
	}

	/**
	 * Flips the value-bar flag in the same way as setS().
	 */
	public void setV() {
		if(this.isV == false){
			this.isV = true;
		}else{
			this.isV = false;
		}
	}

}
