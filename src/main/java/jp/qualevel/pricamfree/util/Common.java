/*
 * Holds process-wide static state that the screens share: the account, password, hash and login
 * flag, the on-screen size of the editing area and the display density. It also builds the
 * out-of-memory dialog, keeps a persistent flag in SharedPreferences saying whether the database
 * was created, and formats a timestamp. The static fields last only as long as the process, so
 * reading one before its setter runs gives null, false or zero. The database flag is the one value
 * that outlives the process.
 */
package jp.qualevel.pricamfree.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.qualevel.pricamfree.R;

/**
 * アプリ共通の値と処理
 */
public class Common {
	/** SharedPreferences that keep the state of the database */
	private static final String PREF_DATABASE = "database";
	/**
	 * isDatabaseInitialized reads this key with a default of false, so a fresh install reports the
	 * database as not yet created.
	 */
	private static final String KEY_DATABASE_INITIALIZED = "initialized";

	public static String ACCOUNT;
	public static String SHA;
	private static String PASSWORD;
	private static boolean LOGIN;

	/** 編集領域の画面上のサイズ(px) */
	public static int WINDOWSIZE_WIDTH;
	public static int WINDOWSIZE_HEIGHT;
	private static float SCALE;

	public static String getACCOUNT() {
		return ACCOUNT;
	}

	public static void setACCOUNT(String account) {
		ACCOUNT = account;
	}

	public static String getPASSWORD() {
		return PASSWORD;
	}

	public static void setPASSWORD(String password) {
		PASSWORD = password;
	}

	public static String getSHA() {
		return SHA;
	}

	public static void setSHA(String sha) {
		SHA = sha;
	}

	public static boolean isLOGIN() {
		return LOGIN;
	}

	public static void setLOGIN(boolean login) {
		LOGIN = login;
	}

	public static void setWINDOWSIZE_WIDTH_AND_HEIGHT(Context context, int width, int height) {
		WINDOWSIZE_WIDTH = width;
		WINDOWSIZE_HEIGHT = height;
	}

	public static void setSCALE(Context context) {
		// Density is the dp-to-px factor, for example 1.5 on an hdpi screen.
		SCALE = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * メモリ不足を知らせるダイアログを作る(表示はしない)
	 */
	public static AlertDialog createOutOfMemoryAlertDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error_memory);
		builder.setMessage(R.string.error_out_of_memory);
		builder.setPositiveButton(R.string.back_previous_activity, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Closes only this activity, which returns the user to the previous screen.
				activity.finish();
			}
		});
		builder.setNegativeButton(R.string.finish_application, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Leaves the whole app: moves the task to the back, finishes this activity, calls
				// restartPackage for this package, and then ends the process with System.exit.
				dialog.dismiss();
				activity.moveTaskToBack(true);
				activity.finish();
				ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(activity.getPackageName());
				System.exit(0);
			}
		});
		return builder.create();
	}

	/** 他のアプリ一覧のURL */
	public static String getAtlasAppsUrl() {
		return "https://market.android.com/search?q=pub:Atlas";
	}

	public static boolean isDatabaseInitialized(Context context) {
		// The flag lives in a private preferences file, so it survives restarts until
		// setDatabaseInitialized changes it or the app data is cleared.
		return context.getSharedPreferences(PREF_DATABASE, Context.MODE_PRIVATE)
				.getBoolean(KEY_DATABASE_INITIALIZED, false);
	}

	public static void setDatabaseInitialized(Context context, boolean initialized) {
		// commit writes synchronously, so the value is stored by the time this method returns.
		context.getSharedPreferences(PREF_DATABASE, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_DATABASE_INITIALIZED, initialized).commit();
	}

	/** 現在日時の文字列 */
	public static String getSystemDate() {
		// Locale.US keeps the digits ASCII on any device language, and the time is that of the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
