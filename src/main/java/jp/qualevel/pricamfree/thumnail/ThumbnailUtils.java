/*
 * Builds reduced bitmaps for the list. createImageThumbnail first decodes only a file's size, then
 * picks the largest power-of-two sample that still keeps the picture at least 512 on its long side
 * and 384 on its short side, and decodes with it. createOriginalImageThumbnail decodes a resource
 * using the larger of its two samples.
 */
package jp.qualevel.pricamfree.thumnail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 一覧に表示する縮小画像を作る
 */
public class ThumbnailUtils {
	/** MINI_KIND(MediaStore.Images.Thumbnails)の長辺と短辺 */
	private static final int MINI_LONG = 512;
	private static final int MINI_SHORT = 384;

	/**
	 * 画像ファイルの縮小画像
	 * @param kind MediaStore.Images.Thumbnails.MINI_KIND
	 * @return 読めないときはnull
	 */
	public Bitmap createImageThumbnail(String filePath, int kind) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// Decoding only the bounds gives no size for a missing or undecodable file, so that case
		// returns null before any pixels are read.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int longSide = Math.max(options.outWidth, options.outHeight);
		int shortSide = Math.min(options.outWidth, options.outHeight);
		int sample = 1;
		// For example, a 3000x2000 file doubles to sample 2 and then 4, giving 750x500, and stops
		// there because at sample 8 the long side would be 375, under 512.
		while (longSide / (sample * 2) >= MINI_LONG && shortSide / (sample * 2) >= MINI_SHORT) {
			sample *= 2;
		}
		// New options turn inJustDecodeBounds off again, so this decode returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * リソース画像の縮小画像
	 * @param sampleX 横の間引き(1で等倍)
	 * @param sampleY 縦の間引き(1で等倍)
	 */
	public Bitmap createOriginalImageThumbnail(Resources res, int resId, int sampleX, int sampleY) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(sampleX, sampleY);
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
