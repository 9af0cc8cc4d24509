/*
 * Converts dp to px with the display density, rounded to nearest: 10 dp at density 1.5 gives 15.
 */
package jp.qualevel.pricamfree.util;

import android.content.Context;

/**
 * 画面密度の換算
 */
public class DisplayUtil {
	private float density;

	public DisplayUtil(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public int dipToPixel(float dip) {
		return (int) (dip * density + 0.5);
	}
}
