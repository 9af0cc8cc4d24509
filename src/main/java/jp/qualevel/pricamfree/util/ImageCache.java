/*
 * Process-wide map from key to bitmap, and its three methods lock on the class. Nothing is evicted
 * before clearCache, and putting the same key twice keeps the last bitmap.
 */
package jp.qualevel.pricamfree.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 読み込んだ画像のキャッシュ(プロセス共通)
 */
public class ImageCache {
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String key) {
		return cache.get(key);
	}

	public static synchronized void setImage(String key, Bitmap image) {
		cache.put(key, image);
	}

	public static synchronized void clearCache() {
		cache.clear();
	}
}
