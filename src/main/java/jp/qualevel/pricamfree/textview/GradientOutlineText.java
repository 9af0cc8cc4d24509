package jp.qualevel.pricamfree.textview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * One line of text filled with a top-to-bottom gradient over an outline stroke.
 * The box measured by getTextBounds is padding + text + outline; draw places that box's top-left
 * corner at the given x, y.
 */
public class GradientOutlineText {

	/** テキスト */
	private String mText = "";
	/** テキストサイズ(px) */
	private float mTextSize = 12.0f;
	/** グラデーション開始色・終了色 */
	private int mStartColor = Color.BLACK;
	private int mEndColor = Color.BLACK;
	/** 縁取り色(アルファ0なら縁取りなし) */
	private int mOutlineColor = 0;
	/** 縁取り幅(px) */
	private float mOutlineWidth = 0f;
	private int mPaddingLeft = 0;
	private int mPaddingRight = 0;

	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GradientOutlineText() {
		mFillPaint.setStyle(Paint.Style.FILL);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		mFillPaint.setTextSize(mTextSize);
		mStrokePaint.setTextSize(mTextSize);
	}

	/** null is taken as "". */
	public void setText(String text) {
		mText = (text == null) ? "" : text;
	}

	/** In px, as for Paint.setTextSize. */
	public void setTextSize(float size) {
		mTextSize = Math.max(0f, size);
		mFillPaint.setTextSize(mTextSize);
		mStrokePaint.setTextSize(mTextSize);
	}

	public void setTextGradientColor(int startColor, int endColor) {
		mStartColor = startColor;
		mEndColor = endColor;
	}

	public void setTextOutlineColor(int color) {
		mOutlineColor = color;
	}

	/** In px; negative values count as 0. */
	public void setTextOutlineWidth(float width) {
		mOutlineWidth = Math.max(0f, width);
	}

	public void setPaddingLeft(int padding) {
		mPaddingLeft = padding;
	}

	public void setPaddingRight(int padding) {
		mPaddingRight = padding;
	}

	/**
	 * Size of the drawn box at (0, 0): padding, text and outline, rounded up to whole pixels.
	 * Never smaller than 1x1, so it can size a Bitmap even for "".
	 */
	public RectF getTextBounds() {
		float width = mPaddingLeft + mFillPaint.measureText(mText) + mOutlineWidth + mPaddingRight;
		float height = lineHeight() + mOutlineWidth;
		width = Math.max(1f, (float)Math.ceil(width));
		height = Math.max(1f, (float)Math.ceil(height));
		return new RectF(0f, 0f, width, height);
	}

	/**
	 * Draws with the top-left corner of the getTextBounds box at (x, y).
	 */
	public void draw(Canvas canvas, float x, float y) {
		if (mText.length() == 0) {
			return;
		}
		Paint.FontMetrics fm = mFillPaint.getFontMetrics();
		float half = mOutlineWidth / 2;
		float left = x + mPaddingLeft + half;
		float top = y + half;
		float baseline = top - fm.ascent;

		// 縁取りを先に描き、その上にグラデーションの文字を重ねる
		if (mOutlineWidth > 0 && Color.alpha(mOutlineColor) != 0) {
			mStrokePaint.setColor(mOutlineColor);
			mStrokePaint.setStrokeWidth(mOutlineWidth);
			canvas.drawText(mText, left, baseline, mStrokePaint);
		}

		float bottom = top + lineHeight();
		if (bottom <= top) {
			bottom = top + 1;
		}
		mFillPaint.setShader(new LinearGradient(0, top, 0, bottom,
				mStartColor, mEndColor, Shader.TileMode.CLAMP));
		canvas.drawText(mText, left, baseline, mFillPaint);
		mFillPaint.setShader(null);
	}

	/** Height of one line (ascent to descent) at the current text size. */
	private float lineHeight() {
		Paint.FontMetrics fm = mFillPaint.getFontMetrics();
		return fm.descent - fm.ascent;
	}
}
