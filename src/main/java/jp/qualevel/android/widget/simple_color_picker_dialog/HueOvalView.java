package jp.qualevel.android.widget.simple_color_picker_dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue ring with a preview of the current colour in its centre.
 *
 * The ring and the centre are circles around the view's centre (getWidth() / 2, getHeight() / 2),
 * with radius R = min(getWidth(), getHeight()) / 2. The ring covers the distances
 * RING_INNER_RATIO * R .. R from the centre; everything nearer than RING_INNER_RATIO * R is the
 * centre (preview) area. Hue is the angle of the touch point measured clockwise from
 * the right (3 o'clock = 0 = red, 6 o'clock = 90, 9 o'clock = 180, 12 o'clock = 270).
 *
 * Touching outside the centre area sets the hue and fires onHueChanged. Pressing inside the centre
 * area and releasing there fires onColorSelected with Color.HSVToColor(alpha, hsv).
 * Nothing but touch fires the listeners.
 */
public class HueOvalView extends View {

	public interface OnHueChangeListener {
		public void onHueChanged(float hue);
	}

	public interface OnColorSelectedListener {
		public void onColorSelected(int color);
	}

	private static final int HSV_INDEX_H = 0;
	private static final int HSV_INDEX_S = 1;
	private static final int HSV_INDEX_V = 2;

	/** inner edge of the ring, as a fraction of the outer radius */
	private static final float RING_INNER_RATIO = 0.6f;
	/** radius of the drawn preview circle, as a fraction of the outer radius */
	private static final float PREVIEW_RATIO = 0.5f;

	/** own copy of hue, saturation and brightness; setHSV copies into it */
	private final float[] mHSV = {0.0f, 1.0f, 1.0f};
	/** colour alpha (0..255) of the preview and of the selected colour */
	private int mAlpha = 0xff;

	private OnHueChangeListener mOnHueChangeListener;
	private OnColorSelectedListener mOnColorSelectedListener;

	/** true while a touch that started in the centre area is in progress */
	private boolean mTrackingCenter = false;
	/** true while that touch is still inside the centre area */
	private boolean mHighlightCenter = false;

	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	/**
	 * @param listener receives hue changes made by touching the ring (may be null)
	 * @param initialColor gives the initial hue, saturation, brightness and alpha
	 */
	public HueOvalView(Context context, OnHueChangeListener listener, int initialColor) {
		super(context);
		mOnHueChangeListener = listener;
		Color.colorToHSV(initialColor, mHSV);
		mAlpha = Color.alpha(initialColor);
		mDensity = context.getResources().getDisplayMetrics().density;

		mRingPaint.setStyle(Paint.Style.STROKE);
		mPreviewPaint.setStyle(Paint.Style.FILL);
		mLinePaint.setStyle(Paint.Style.STROKE);
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mOnColorSelectedListener = listener;
	}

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

	/**
	 * Sets the colour alpha (0..255, clamped) used by the preview and the selected colour.
	 * This is not the view's opacity (View.setAlpha(float)). Fires nothing.
	 */
	public void setAlpha(int alpha) {
		if (alpha < 0) alpha = 0;
		if (alpha > 255) alpha = 255;
		mAlpha = alpha;
		invalidate();
	}

	private float getRadius() {
		return Math.min(getWidth(), getHeight()) / 2.0f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getRadius();
		if (radius <= 0) {
			return;
		}
		float cx = getWidth() / 2.0f;
		float cy = getHeight() / 2.0f;

		// Hue ring at the current saturation and brightness. For fixed s and v the RGB of a hue
		// is linear between multiples of 60 degrees, so seven stops give the exact ring.
		// SweepGradient starts at 3 o'clock and runs clockwise, like the touch angle.
		int[] colors = new int[7];
		float[] hsv = {0.0f, mHSV[HSV_INDEX_S], mHSV[HSV_INDEX_V]};
		for (int i = 0; i < colors.length; i++) {
			hsv[HSV_INDEX_H] = (i * 60) % 360;
			colors[i] = Color.HSVToColor(hsv);
		}
		float ringWidth = radius * (1.0f - RING_INNER_RATIO);
		float ringRadius = radius - ringWidth / 2;
		mRingPaint.setShader(new SweepGradient(cx, cy, colors, null));
		mRingPaint.setStrokeWidth(ringWidth);
		canvas.drawCircle(cx, cy, ringRadius, mRingPaint);

		// marker at the current hue
		double angle = Math.toRadians(mHSV[HSV_INDEX_H]);
		float mx = cx + (float)(ringRadius * Math.cos(angle));
		float my = cy + (float)(ringRadius * Math.sin(angle));
		float markerRadius = ringWidth / 4;
		mLinePaint.setStrokeWidth(3 * mDensity);
		mLinePaint.setColor(Color.BLACK);
		canvas.drawCircle(mx, my, markerRadius, mLinePaint);
		mLinePaint.setStrokeWidth(1 * mDensity);
		mLinePaint.setColor(Color.WHITE);
		canvas.drawCircle(mx, my, markerRadius, mLinePaint);

		// preview of the current colour, alpha included
		float previewRadius = radius * PREVIEW_RATIO;
		mPreviewPaint.setColor(Color.HSVToColor(mAlpha, mHSV));
		canvas.drawCircle(cx, cy, previewRadius, mPreviewPaint);

		// outline of the preview, thicker while the centre is pressed
		mLinePaint.setColor(Color.GRAY);
		mLinePaint.setStrokeWidth((mHighlightCenter ? 4 : 1) * mDensity);
		canvas.drawCircle(cx, cy, previewRadius, mLinePaint);
	}

	/**
	 * ACTION_DOWN outside the centre area, and ACTION_MOVE of such a touch, set the hue from the
	 * angle and fire onHueChanged. ACTION_DOWN inside the centre area starts a selection, and
	 * ACTION_UP inside the centre area completes it and fires onColorSelected; releasing outside
	 * the centre or ACTION_CANCEL drops it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float radius = getRadius();
		if (radius <= 0) {
			return false;
		}
		float dx = event.getX() - getWidth() / 2.0f;
		float dy = event.getY() - getHeight() / 2.0f;
		boolean inCenter = Math.sqrt(dx * dx + dy * dy) < radius * RING_INNER_RATIO;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mTrackingCenter = inCenter;
				if (inCenter) {
					mHighlightCenter = true;
					invalidate();
				} else {
					setHueFromTouch(dx, dy);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mTrackingCenter) {
					if (mHighlightCenter != inCenter) {
						mHighlightCenter = inCenter;
						invalidate();
					}
				} else {
					setHueFromTouch(dx, dy);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (mTrackingCenter) {
					mTrackingCenter = false;
					mHighlightCenter = false;
					invalidate();
					if (inCenter && mOnColorSelectedListener != null) {
						mOnColorSelectedListener.onColorSelected(Color.HSVToColor(mAlpha, mHSV));
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (mTrackingCenter) {
					mTrackingCenter = false;
					mHighlightCenter = false;
					invalidate();
				}
				break;
		}
		return true;
	}

	private void setHueFromTouch(float dx, float dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		float hue = (float)Math.toDegrees(Math.atan2(dy, dx));
		if (hue < 0) {
			hue += 360.0f;
		}
		if (hue >= 360.0f) {
			hue = 0.0f;
		}
		mHSV[HSV_INDEX_H] = hue;
		invalidate();
		if (mOnHueChangeListener != null) {
			mOnHueChangeListener.onHueChanged(hue);
		}
	}
}
