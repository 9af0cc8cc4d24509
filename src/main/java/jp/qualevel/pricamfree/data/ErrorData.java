/*
 * Maps a numeric error code to a message string from the app's resources, using eight known codes
 * and one fallback message.
 */
package jp.qualevel.pricamfree.data;

import android.content.Context;

import jp.qualevel.pricamfree.R;

public class ErrorData {
	/**
	 * This static field is shared by all callers, and each call overwrites it before returning it.
	 */
	private static String errorMSG = "";
	public static String getErrorMSG(Context context,int errorCode) {
		switch (errorCode) {
		case 1001:
			errorMSG = context.getString(R.string.new_account_error_1001).toString();
			break;
		case 1002:
			errorMSG = context.getString(R.string.new_account_error_1002).toString();
			break;
		case 1003:
			errorMSG = context.getString(R.string.new_account_error_1003).toString();
			break;
		case 2001:
			errorMSG = context.getString(R.string.new_account_error_2001).toString();
			break;
		case 2002:
			errorMSG = context.getString(R.string.new_account_error_2002).toString();
			break;
		case 3001:
			errorMSG = context.getString(R.string.new_account_error_3001).toString();
			break;
		case 3002:
			errorMSG = context.getString(R.string.new_account_error_3002).toString();
			break;
		case 3003:
			errorMSG = context.getString(R.string.new_account_error_3003).toString();
			break;
		// Any code not listed above, such as 0 or 4001, gets the 9999 message.
		default:
			errorMSG = context.getString(R.string.new_account_error_9999).toString();
			break;
		}
		return errorMSG;
	}
}
