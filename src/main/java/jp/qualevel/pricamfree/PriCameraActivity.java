/*
 * Full-screen camera screen that takes one shot through CameraView and then opens
 * PhotoSelectActivity. A tap on the preview or on the shutter image starts the shot, and a polling
 * Runnable waits for end() to clear the wait dialog before passing on the path stored through
 * setpath. shootingflag is static, so it is shared across instances, and it blocks further shots
 * until onResume clears it. homebutton is set false before each in-app navigation and reset in
 * onResume, so onStop ends the whole process when the screen is left any other way. In serverMode,
 * the back key returns to ServerGalleryActivity.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Timer;

import jp.qualevel.pricamfree.camera.CameraView;
import jp.qualevel.pricamfree.camera.ReflectCamera;

/**
 * PriCamera Camera画面表示クラス
 * 
 */

public class PriCameraActivity extends Activity implements OnTouchListener,
		OnClickListener {

	private static CameraView cameraView;// View定義
	static FrameLayout frameLayout;// レイアウトの管理

	static BitmapDrawable bmp3;// BitmapDrawable定義
	static Bitmap bitmap3;// Bitmap定義
	static Bitmap bitmap3_press;// Bitmap定義
	public static ImageView bottomButton; //撮影ボタン
	private ImageButton CameraInnerButton;

	private Camera camera;// カメラクラス定義

	/**
	 * Base delay in milliseconds; the photo-select task is first scheduled at shutter+3000, which
	 * is 6000 ms with this default.
	 */
	public static long shutter = 3000;// ハンドラ待機用のタイマー
	int count=0;
	int numsound=0;
	/**
	 * Set through setpath and handed to PhotoSelectActivity as the "key" extra.
	 */
	private static String path = null;// 保存用ファイルパス
	/**
	 * Static, so it outlives instances; it is set when a shot starts and cleared only in onResume,
	 * so repeated taps during a capture do nothing.
	 */
	private static boolean shootingflag = false;// 連写禁止用フラグ
	int iOrientation = 1;// 縦横を蓄える変数他

	/* オプションメニュー項目ID */
	private static final int MENU_HELP = Menu.FIRST;

	public SharedPreferences sharedpreferences;// 共有クラス

	public ProgressDialog waitDialog;
	Handler mHandler = new Handler();
	Timer mTimer = new Timer();
	Configuration config;

	public static void setpath(String picturepath) {
		path = picturepath;
	}

	public static String getpath() {
		return path;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// グループIDはMenu.NONE(もしくは0)で。
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// メニュー選択されたときの処理
		switch (item.getItemId()) {

		case MENU_HELP:// ヘルプ画面へ
			homebutton = false;
			Intent intent;
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * True while leaving this screen would mean leaving the app; each in-app navigation clears it
	 * so onStop keeps the process, and onResume sets it again.
	 */
	private boolean homebutton = true;

	@Override
	public void onStop() {
		super.onStop();
		System.gc();
		// Ends the app's process when the screen was left without in-app navigation, for example
		// by the Home key; any exception is ignored.
		if (homebutton) {
			try {
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
				System.exit(0);
				Thread.sleep(2000); // 2秒待つ
			} catch (Exception e) {
			}
		}
	}

	private final Handler handler = new Handler();
	/**
	 * Set when a shot is scheduled; openPhotoSelectTask keeps rescheduling itself while this stays
	 * true and clears it once it has launched the next screen.
	 */
	private boolean handlerflag = false;

	@Override
	// Activity読込時
	public void onCreate(Bundle savedInstanceState) {
		sharedpreferences = getSharedPreferences("preference", MODE_PRIVATE);
		config = getResources().getConfiguration();
		iOrientation = getResources().getConfiguration().orientation;

		// The title has to be removed before setContentView, which runs later in setUpLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		Intent callerIntent = getIntent();
		serverMode = callerIntent.getBooleanExtra("serverMode", false);
		WindowManager w = getWindowManager();
		w.getDefaultDisplay();

		setUpLayout();

	}

	private void setUpLayout() {

		setContentView(R.layout.pricamera);

		bottomButton = (ImageView) findViewById(R.id.shutter);
		cameraView = (CameraView) findViewById(R.id.cameraview);

		cameraView.setOnClickListener(new OnClickListener() {
			// クリックされたとき

			public void onClick(View view) {
				shutterClick();
			}

		});

		bottomButton.setOnClickListener(new OnClickListener() {
			// クリックされたとき
			public void onClick(View view) {
				shutterClick();
			}
		});

		CameraInnerButton = (ImageButton) findViewById(R.id.innerbutton);
		CameraInnerButton.setOnClickListener(new OnClickListener() {
			// クリックされたとき

			public void onClick(View view) {
				cameraView.InnerCameraSetting();
			}

		});
		CameraInnerButton.setVisibility(View.GONE);
		// The front/rear toggle stays hidden unless the parsed SDK level is Gingerbread or later
		// and ReflectCamera reports two or more cameras.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
			if (ReflectCamera.getNumberOfCameras(camera) >= 2) {
				CameraInnerButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// タッチされたとき
	public boolean onTouch(View v, MotionEvent event) {
		// 撮影ボタンを押したとき
		if (v == bottomButton || v == cameraView) {
			// 押したときにボタンの画像を変える
			if (event.getAction() == MotionEvent.ACTION_DOWN) {


					if (!shootingflag)
						bottomButton.setImageBitmap(bitmap3_press);

				// Orientation is read at the moment of the press, so the shot uses the current
				// rotation.
				iOrientation = getResources().getConfiguration().orientation;

				// 撮影
				if (cameraView.isReadyToShoot() && !shootingflag) {
					shootingflag = true;
					cameraView.camerabutton(iOrientation);
					setWait();
				}
			}
			// On release, the normal image comes back, the button is hidden and the photo-select
			// task is scheduled shutter+3000 ms later.
			if (event.getAction() == MotionEvent.ACTION_UP) {

				bottomButton.setImageBitmap(bitmap3);
				bottomButton.setVisibility(View.GONE);
				handlerflag = true;
				handler.postDelayed(openPhotoSelectTask, shutter+3000);
			}
		}
		// Any release on a watched view sets the shutter image back to full opacity.
		if (event.getAction() == MotionEvent.ACTION_UP)
			bottomButton.setAlpha(0xff);

		return true;
	}

	/**
	 * Click path shared by the preview and the shutter image. It starts a shot only when
	 * CameraView is ready and none is running, then hides the button and schedules
	 * openPhotoSelectTask. The pressed image is set even when the camera is not ready.
	 */
	private void shutterClick() {
		// 押したときにボタンの画像を変える
		if (!shootingflag)
			bottomButton.setImageBitmap(bitmap3_press);

		iOrientation = getResources().getConfiguration().orientation;

		// 撮影
		if (cameraView.isReadyToShoot() && !shootingflag) {
			shootingflag = true;
			cameraView.camerabutton(iOrientation);
			setWait();

			bottomButton.setVisibility(View.GONE);
			handlerflag = true;

			handler.postDelayed(openPhotoSelectTask, shutter+3000);
		}

	}
	/**
	 * Creates the progress dialog, whose non-null reference tells openPhotoSelectTask that the
	 * picture is still being made; end() clears it. Afterwards the UI thread pauses for 100 ms.
	 */
	public void setWait() {
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getText(R.string.now_creating));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		try {
			Thread.sleep(100); // 0.1秒待つ
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Runs on the main thread through handler and polls every 100 ms until waitDialog is null,
	 * then launches PhotoSelectActivity with the saved path and finishes this screen. Example:
	 * with shutter 3000, the first check is at 6000 ms; if end() runs at 6250 ms, the launch
	 * happens on the check at 6300 ms.
	 */
	private final Runnable openPhotoSelectTask = new Runnable() {
		public void run() {

			if (waitDialog == null && handlerflag) {
				homebutton = false;
				Intent intent = new Intent(PriCameraActivity.this,
						PhotoSelectActivity.class);
				// PhotoSelectActivityの画像パス設定
				intent.putExtra("key", PriCameraActivity.getpath());
				startActivity(intent);
				finish();
				handlerflag = false;
			}
			if (handlerflag)
				handler.postDelayed(this, 100);
		}
	};

	public void onResume() {
		super.onResume();

		homebutton = true;
		System.gc();
		// The button is shown again and shooting re-enabled, since a shot hid the button and set
		// shootingflag.
		bottomButton.setVisibility(View.VISIBLE);

		shootingflag = false;

	}

	/**
	 * Requires setWait to have run first, because waitDialog is dereferenced; the null it leaves
	 * is what lets openPhotoSelectTask proceed.
	 */
	public void end() {
		waitDialog.dismiss();
		waitDialog = null;
	}

	public void onClick(View v) {
		// クリックされたと時にインカメとリアを切り替える
		if (v == CameraInnerButton)
			cameraView.InnerCameraSetting();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	private boolean serverMode = false;

	/**
	 * キーダウン時のイベント処理です。
	 * 
	 * 内容 戻るキーが押された時、サーバーモードならサーバーギャラリー画面を起動します。
	 * 最後に元のイベント処理を起動して処理を返します。
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;

		/* 戻るキーかメニューキーが押された時の処理 */
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			/* メニューキーが押された時の処理 */
			if (keyCode == KeyEvent.KEYCODE_MENU) {
			
				ret = super.onKeyDown(keyCode, event);
			}
			/* 戻るキーのイベント処理 */
			else {
				// In server mode, back opens the server gallery and finishes this screen.
				// homebutton is cleared in both cases, so onStop does not end the process on the
				// way out.
				if (serverMode) {
					homebutton = false;
					Intent intent = new Intent(PriCameraActivity.this,
							ServerGalleryActivity.class);
					startActivity(intent);
					finish();
				}
				homebutton = false;
				ret = super.onKeyDown(keyCode, event);
			}
		} else {

			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
