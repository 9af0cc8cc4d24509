package jp.qualevel.pricamfree.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.util.TextColorSet;

/**
 * Preview of the text being edited, drawn as TextBitmapFactory.createGradientOutlineText draws
 * it (same colours, outline width, padding and px size), centred in the view.
 * Colours and outline width come from the TextDataManager; text and size from the setters, which
 * setTextDataManager also refreshes from the config.
 */
public class PreviewTextView extends View {

	/** テキスト設定(色・縁取り幅) */
	private TextDataManager mTextDataManager;
	private String mText = "";
	/** テキストサイズ(px) */
	private float mTextSize;

	public PreviewTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextDataManager = new TextDataManager(getResources().getDisplayMetrics().density);
		mTextSize = mTextDataManager.getTextSize();
	}

	/** Keeps the config and takes its current text and size. */
	public void setTextDataManager(TextDataManager textDataManager) {
		if (textDataManager == null) {
			return;
		}
		mTextDataManager = textDataManager;
		mText = (textDataManager.getText() == null) ? "" : textDataManager.getText();
		mTextSize = textDataManager.getTextSize();
		requestLayout();
	}

	/** In px. */
	public void setTextSize(float size) {
		mTextSize = size;
		requestLayout();
	}

	public void setText(String text) {
		mText = (text == null) ? "" : text;
		requestLayout();
	}

	private GradientOutlineText createText() {
		// TextBitmapFactory.createGradientOutlineText と同じ設定
		TextColorSet colors = mTextDataManager.getTextColorSet();
		GradientOutlineText drawText = new GradientOutlineText();
		drawText.setText(mText);
		drawText.setTextSize(mTextSize);
		drawText.setTextGradientColor(colors.getGradientStartColor(), colors.getGradientEndColor());
		drawText.setTextOutlineColor(colors.getOutlineColor());
		drawText.setTextOutlineWidth(mTextDataManager.getTextOutlineWidth());
		drawText.setPaddingLeft(5);
		drawText.setPaddingRight(5);
		return drawText;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content fits the text; fixed and match_parent sizes are kept
		RectF bounds = createText().getTextBounds();
		int w = (int)bounds.width() + getPaddingLeft() + getPaddingRight();
		int h = (int)bounds.height() + getPaddingTop() + getPaddingBottom();
		w = Math.max(w, getSuggestedMinimumWidth());
		h = Math.max(h, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		GradientOutlineText drawText = createText();
		RectF bounds = drawText.getTextBounds();
		float x = (getWidth() - bounds.width()) / 2;
		float y = (getHeight() - bounds.height()) / 2;
		drawText.draw(canvas, (int)x, (int)y);
	}
}
