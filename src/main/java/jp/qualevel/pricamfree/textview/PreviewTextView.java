package jp.qualevel.pricamfree.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.util.TextBitmapFactory;

/**
 * Preview of the text being edited, drawn as TextBitmapFactory.createGradientOutlineText draws
 * it (same colours, outline width, padding and px size), centred in the view.
 * Colours and outline width come from the TextDataManager; text and size from the setters, which
 * setTextDataManager also refreshes from the config.
 */
public class PreviewTextView extends View {

	/** テキスト設定(色・縁取り幅) */
	private TextDataManager mTextDataManager;
	private String mText;
	/** テキストサイズ(px) */
	private float mTextSize;

	public PreviewTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Keeps the config and takes its current text and size. */
	public void setTextDataManager(TextDataManager textDataManager) {
		mTextDataManager = textDataManager;
		mText = textDataManager.getText();
		mTextSize = textDataManager.getTextSize();
	}

	/** In px. */
	public void setTextSize(float size) {
		mTextSize = size;
	}

	public void setText(String text) {
		mText = text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		GradientOutlineText drawText = TextBitmapFactory.createGradientOutlineText(mTextDataManager);
		drawText.setText(mText);
		drawText.setTextSize(mTextSize);
		RectF bounds = drawText.getTextBounds();
		float x = (getWidth() - bounds.width()) / 2;
		float y = (getHeight() - bounds.height()) / 2;
		drawText.draw(canvas, (int)x, (int)y);
	}
}
