package jp.qualevel.android.widget.simple_color_picker_dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar showing one HSV component (saturation or brightness) from 0 (left edge) to 1
 * (right edge) at the current values of the other two. Touching or dragging sets the component
 * from the x position (x / getWidth(), clamped to 0..1), redraws the bar and reports the new value
 * through onBarChanged. Nothing but touch reports.
 */
abstract class HSVBarView extends View {

	static final int HSV_INDEX_H = 0;
	static final int HSV_INDEX_S = 1;
	static final int HSV_INDEX_V = 2;

	/** number of strips the gradient is drawn with */
	private static final int DIV = 100;

	/** own copy of hue, saturation and brightness; setHSV copies into it */
	private final float[] mHSV = {0.0f, 1.0f, 1.0f};

	/** the component this bar shows and sets */
	private final int mIndex;

	private final Paint mPaint = new Paint();
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final float mDensity;

	HSVBarView(Context context, int index) {
		super(context);
		mIndex = index;
		mDensity = context.getResources().getDisplayMetrics().density;
		mMarkerPaint.setStyle(Paint.Style.STROKE);
	}

	/** called with the new value after a touch set it */
	abstract void onBarChanged(float value);

	/**
	 * Copies hue, saturation and brightness (slots 0, 1, 2) from the given array. The caller
	 * invalidates afterwards. Fires nothing.
	 */
	public void setHSV(float[] hsv) {
		if (hsv == null || hsv.length < 3) {
			return;
		}
		mHSV[HSV_INDEX_H] = hsv[HSV_INDEX_H];
		mHSV[HSV_INDEX_S] = hsv[HSV_INDEX_S];
		mHSV[HSV_INDEX_V] = hsv[HSV_INDEX_V];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}

		// DIV strips from 0 to 1; the strips are positioned by accumulated floats so
		// they cover the full width.
		float scaleWidth = width / (float)DIV;
		float[] hsv = mHSV.clone();
		mRect.set(0, 0, 0, height);
		for (int i = 0; i < DIV; i++) {
			hsv[mIndex] = 1.0f * i / (DIV - 1);
			mPaint.setColor(Color.HSVToColor(hsv));
			mRect.left = mRect.right;
			mRect.right += scaleWidth;
			canvas.drawRect(mRect, mPaint);
		}

		// marker at the current value
		float x = clamp(mHSV[mIndex]) * width;
		drawMarker(canvas, x, width, height);
	}

	private void drawMarker(Canvas canvas, float x, int width, int height) {
		float outer = 3 * mDensity;
		float inner = 1 * mDensity;
		x = Math.max(outer / 2, Math.min(width - outer / 2, x));
		mMarkerPaint.setColor(Color.BLACK);
		mMarkerPaint.setStrokeWidth(outer);
		canvas.drawLine(x, 0, x, height, mMarkerPaint);
		mMarkerPaint.setColor(Color.WHITE);
		mMarkerPaint.setStrokeWidth(inner);
		canvas.drawLine(x, 0, x, height, mMarkerPaint);
	}

	/**
	 * ACTION_DOWN and ACTION_MOVE set the component to x / getWidth() (clamped to 0..1) and report
	 * it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int width = getWidth();
		if (width <= 0) {
			return false;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float value = clamp(event.getX() / width);
				mHSV[mIndex] = value;
				invalidate();
				onBarChanged(value);
				break;
		}
		return true;
	}

	private static float clamp(float f) {
		if (f < 0.0f) return 0.0f;
		if (f > 1.0f) return 1.0f;
		return f;
	}
}
