/*
 * Renders the text settings held by a TextDataManager as gradient-filled, outlined text. Both
 * methods configure a GradientOutlineText the same way: text, size, gradient start and end colors
 * and outline color from the TextColorSet, outline width, and 5 px left and right padding. Each
 * then sizes an ARGB_8888 bitmap to the measured bounds and draws the text at the origin.
 * createBitmap returns that bitmap, while createGradientOutlineText returns the configured text
 * object instead. Because the setup is repeated, a styling change has to be made in both methods.
 */
package jp.qualevel.pricamfree.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.textview.GradientOutlineText;

/**
 * 文字bitmap生成クラス
 */
public class TextBitmapFactory {
	/**
	 * Bitmapを生成する
	 * @param config 写メデータマネージャ
	 * @return Bitmap
	 */
	public static Bitmap createBitmap(TextDataManager config){
		// 色クラスを取得
		TextColorSet textColorSet = config.getTextColorSet();
		
		// 文字描画クラスを生成
		GradientOutlineText drawText = new GradientOutlineText();
		drawText.setText(config.getText());
		drawText.setTextSize(config.getTextSize());
		drawText.setTextGradientColor(textColorSet.getGradientStartColor(), textColorSet.getGradientEndColor());
		drawText.setTextOutlineColor(textColorSet.getOutlineColor());
		drawText.setTextOutlineWidth(config.getTextOutlineWidth());
		drawText.setPaddingLeft(5);
		drawText.setPaddingRight(5);
		// Bounds are read after every style setter has run; the int casts below truncate them,
		// e.g. 120.7 becomes 120, and a side under 1 becomes 0, which Bitmap.createBitmap rejects
		// with IllegalArgumentException.
		RectF bounds = drawText.getTextBounds();
		
		// bitmapの生成
		Bitmap bmp = Bitmap.createBitmap(
			(int)bounds.width(), 
			(int)bounds.height(), 
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawText.draw(canvas, 0, 0);

		return bmp;
	}

	/**
	 * GradientOutlineTextを生成する
	 * @param config 写メデータマネージャ
	 * @return GradientOutlineText
	 */
	public static GradientOutlineText createGradientOutlineText(TextDataManager config) {
		// 色クラスを取得
		TextColorSet textColorSet = config.getTextColorSet();

		// 文字描画クラスを生成
		GradientOutlineText drawText = new GradientOutlineText();
		drawText.setText(config.getText());
		drawText.setTextSize(config.getTextSize());
		drawText.setTextGradientColor(textColorSet.getGradientStartColor(), textColorSet.getGradientEndColor());
		drawText.setTextOutlineColor(textColorSet.getOutlineColor());
		drawText.setTextOutlineWidth(config.getTextOutlineWidth());
		drawText.setPaddingLeft(5);
		drawText.setPaddingRight(5);
		RectF bounds = drawText.getTextBounds();

		// bitmapの生成
		Bitmap bmp = Bitmap.createBitmap(
				(int)bounds.width(),
				(int)bounds.height(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The returned object keeps all the settings above, so a caller can draw it again on its
		// own canvas.
		drawText.draw(canvas, 0, 0);

		return drawText;
	}

}
