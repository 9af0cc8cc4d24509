package jp.qualevel.pricamfree.util;

import android.util.Log;

/**
 * ログ用クラス
 */
public class Logger {
	/**
	 * ログ
	 * @param mes
	 */
	public static void d(String mes){
		// All app logs use the tag "Atlas".
		Log.d("Atlas", mes);
	}
	
	/**
	 * エラーログ
	 * @param mes
	 */
	public static void e(String mes){
		Log.e("Atlas", mes);
	}
	
	/**
	 * 情報ログ
	 * @param mes
	 */
	public static void i(String mes){
		Log.i("Atlas", mes);
	}
}
