/*
 * Start menu that routes to the camera, gallery, friends login and medal gallery screens. onCreate
 * starts database setup when it is needed, records screen size and density in Common, and inflates
 * the layout; if inflation runs out of memory, it shows an alert instead. The camera button counts
 * the entries in the PriCamera folder on external storage, and past 27 it offers a store page
 * instead of opening the camera. Each in-app launch clears homebutton, so onStop ends the process
 * only when the app is left some other way, and the back key also ends it.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;

import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.DataBaseOpenHelper;
import jp.qualevel.pricamfree.util.InitializeDatabaseAsyncTask;
import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;

/**
 * PriCamera メニュー選択画面クラス
 * 
 */

public class SelectActivity extends Activity implements OnOutOfMemoryListener {

	/**
	 * Indexed 0 camera, 1 gallery, 2 friends and 3 medal, in the order they are bound in onCreate.
	 */
	private ImageButton[] selectButton = new ImageButton[4]; // 各画面へ遷移するボタン
	private File subDir;
	/**
	 * Real display height in pixels, which onWindowFocusChanged uses to pick the panel height.
	 */
	private int height;
	/**
	 * Display density factor that turns the dp heights in onWindowFocusChanged into pixels.
	 */
	private float scale;

	private LinearLayout linear;

	private final int MENU_HELP = Menu.FIRST;

	private Dialog mDialog;
	private final int MENU_APP = Menu.FIRST + 1;
	private AlertDialog mOutOfMemoryAlertDialog;
	/**
	 * Cleared before each launch from this screen and reset in onResume; while it is true, onStop
	 * ends the process.
	 */
	private boolean homebutton = true;

	@Override
	public void onResume() {
		super.onResume();
		
		homebutton = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Reached when the screen was left without going to another of the app's screens, for
		// example by Home; exceptions are ignored.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// グループIDはMenu.NONE(もしくは0)で。
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_APP, Menu.NONE, R.string.menu_other_apps)
				.setIcon(android.R.drawable.ic_menu_info_details);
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

		case MENU_APP:
			// Other apps opens an external viewer for Common's link; clearing homebutton keeps
			// onStop from ending the process.
			homebutton = false;
			Uri uri = Uri.parse(Common.getAtlasAppsUrl());
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			break;

		default:
			break;
		}

		return true;
	}

	@Override
	// Activity生成時
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// スーパー関数へ
		initDatabase();
		/* AlertDialog作成 (リソースにアクセスする)*/
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);
		scale = getResources().getDisplayMetrics().density;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The size stored in Common uses the display width plus a 4:3 height derived from it, not
		// the real height; for example, 480 wide is stored as 480 x 640.
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		
		// 共通処理：スクリーンサイズの取得
		jp.qualevel.pricamfree.util.Common.setWINDOWSIZE_WIDTH_AND_HEIGHT(
				getApplicationContext(), d.getWidth(), (int) ((d.getWidth()) * 4.0f / 3.0f));

		jp.qualevel.pricamfree.util.Common.setSCALE(this.getApplicationContext());
		
		// The real height is kept separately for the panel sizing in onWindowFocusChanged.
		height = d.getHeight();
		
		// If inflation runs out of memory, the alert is shown and onCreate returns before any
		// button is bound.
		try {
			setContentView(R.layout.select);
		}catch(OutOfMemoryError e) {
			onOutOfMemory();
			
			return;
		}
		selectButton[0] = (ImageButton) findViewById(R.id.camerabutton);
		selectButton[1] = (ImageButton) findViewById(R.id.gallerybutton);
		selectButton[2] = (ImageButton) findViewById(R.id.friendsbutton);
		selectButton[3] = (ImageButton) findViewById(R.id.medalbutton);

		selectButton[0].setOnClickListener(new OnClickListener() {
			// クリックされたとき

			public void onClick(View view) {
				// The folder is re-read on every tap; list() returns null when the folder is
				// missing or not a directory, and that case opens the camera directly.
				dirList = Environment.getExternalStorageDirectory().getPath()
						+ "/PriCamera/";
				subDir = new File(dirList);
				String[] subFileName = subDir.list();
				if (null != subFileName) {
					// More than 27 entries, so 28 or more, replaces the camera with a dialog
					// offering the store page; 27 or fewer opens the camera.
					if (subFileName.length > 27) {
						LayoutInflater inflater = LayoutInflater
								.from(SelectActivity.this);
						View layout = inflater.inflate(
								R.layout.freetosharecameradialog,
								(ViewGroup) findViewById(R.id.freetosharecamera));
						AlertDialog.Builder ad = new AlertDialog.Builder(
								SelectActivity.this)
								.setTitle(R.string.freesharecameratitle)
								.setView(layout)
								.setPositiveButton(
										R.string.freesharemarket,
										// マーケットのページを開く
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int id) {
												homebutton = false;
												Uri uri = Uri
														.parse("https://market.android.com/details?id=jp.qualevel.pricam");
												Intent i = new Intent(
														Intent.ACTION_VIEW,
														uri);
												startActivity(i);
											}
										})
								.setNegativeButton(R.string.cancel,
										// 「cancel」が選択された時の処理
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						mDialog = ad.create();
						mDialog.show();
						// Search, menu and back are consumed, so those keys cannot close the
						// dialog; its two buttons still can.
						mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (KeyEvent.KEYCODE_SEARCH == keyCode
										|| KeyEvent.KEYCODE_MENU == keyCode
										|| KeyEvent.KEYCODE_BACK == keyCode) {
									return true;
								}
								return false;
							}

						});
					} else {

						homebutton = false;
						Intent intent = new Intent(getApplicationContext(),
								PriCameraActivity.class);
						startActivity(intent);
					}
				} else {

					homebutton = false;
					Intent intent = new Intent(getApplicationContext(),
							PriCameraActivity.class);
					startActivity(intent);
				}
			}

		});

		selectButton[1].setOnClickListener(new OnClickListener() {
			// クリックされたとき

			public void onClick(View view) {

				homebutton = false;
				// Asks the media scanner to scan the picture folder.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory()
								+ "/PriCamera/")));
				Intent intent = new Intent(getApplicationContext(),
						GalleryActivity.class);
				startActivity(intent);
			}

		});

		selectButton[2].setOnClickListener(new OnClickListener() {
			// クリックされたとき

			public void onClick(View view) {
				System.gc();
				homebutton = false;
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				intent.putExtra("gallery_or_upload", false);
				startActivity(intent);
			}

		});

		selectButton[3].setOnClickListener(new OnClickListener() {
			// クリックされたとき

			public void onClick(View view) {

				System.gc();
				homebutton = false;

				Intent intent = new Intent(getApplicationContext(),
						MedalGalleryActivity.class);
				startActivity(intent);
			}

		});
	}

	/**
	 * Path of the PriCamera folder, rebuilt on each camera tap.
	 */
	private String dirList = new String();

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		linear = (LinearLayout) findViewById(R.id.select2);
		// No layout when inflating it ran out of memory in onCreate.
		if (linear == null) {
			return;
		}

		// Panel height by real display height: up to 480 px gives 143 dp, exactly 854 gives 185
		// dp, and 960 or more gives 240 dp; any other height, such as 800, keeps the layout's own
		// size. Example: 854 at density 1.5 gives (int) 277.5 = 277 px.
		if (height <= 480) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					linear.getWidth(), (int) (143 * scale));
			linear.setLayoutParams(params);

		} else if (height == 854) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					linear.getWidth(), (int) (185 * scale));
			linear.setLayoutParams(params);

		} else if (height >= 960) {

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					linear.getWidth(), (int) (240 * scale));
			linear.setLayoutParams(params);

		}

	}

	/**
	 * Starts InitializeDatabaseAsyncTask when the database file is absent or Common does not mark
	 * it initialized; its completion listener does nothing.
	 */
	private void initDatabase() {
		DataBaseOpenHelper databaseHelper = new DataBaseOpenHelper(this);

		if (!databaseHelper.isDataBaseExists() || !Common.isDatabaseInitialized(this)) {
			InitializeDatabaseAsyncTask task = new InitializeDatabaseAsyncTask(
					this);
			task.setOnCompleteListener(new InitializeDatabaseAsyncTask.OnCompleteListener() {

				@Override
				public void onComplete() {

				}
			});
			task.execute();
		}
	}

	/**
	 * キーダウン時のイベント処理です。
	 * 
	 * 内容 戻るキーが押された時、アプリを終了します。
	 * 最後に元のイベント処理を起動して処理を返します。
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		
		/* 戻るキーかメニューキーが押された時の処理 */
		if(keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			/* メニューキーが押された時の処理 */
			if(keyCode == KeyEvent.KEYCODE_MENU) {
				ret = super.onKeyDown(keyCode, event);
			}
			/* 戻るキーのイベント処理 */
			else {
				// アプリ終了
				moveTaskToBack(true);
				finish();
				
				// After the task is sent back and the screen finished, the app's process is ended
				// outright; any exception is ignored.
				try {
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					am.restartPackage(getPackageName());
					System.exit(0);
					Thread.sleep(2000); // 2秒待つ
				} catch (Exception e) {
				}
				
				homebutton = false;
				ret = super.onKeyDown(keyCode, event);
			}
		}
		else {
			/* その他のキーが押された時の処理 */
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	@Override
	public void onOutOfMemory() {
		// The alert is shown only when it is not already up, then garbage collection is requested;
		// any failure is swallowed.
		try {
			/* OutOfMemoryAlertDialogを表示中ではなかったら */
			if (mOutOfMemoryAlertDialog.isShowing() == false) {
				/* OutOfMemoryAlertDialogを表示 */
				mOutOfMemoryAlertDialog.show();

				System.gc();
			}
		} catch (Exception e) {
		}
	}
}
