/*
 * Shows a grid of nine medals earned from the user's total upload count, which is read from the
 * "uploadcount" preferences. onCreate counts the thresholds passed with medalManage, which also
 * writes how many more uploads reach the next medal. onResume binds the adapter, and each cell
 * then gets its image on the main thread after a delay that grows with its position. Pausing or
 * stopping finishes the screen, and onStop ends the whole process unless a button or the back key
 * cleared homebutton first.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;

public class MedalGalleryActivity extends Activity implements OnOutOfMemoryListener {
	private Handler mHandler;
	private Runnable runnable;
	private TypedArray medals;
	private GridView g;
	private ImageAdapter imageadapter;
	private int userTotalUpload;
	/**
	 * Number of upload thresholds passed, from 0 to 9; grid cells whose index is below it show
	 * their own medal.
	 */
	private int getMedal = 0;
	private int width;
	private int height;
	private int heightWindow;
	/**
	 * Delay step in milliseconds: the cell at position n is filled after 300 * (n + 1) ms, so
	 * position 0 appears at 300 ms and position 8 at 2700 ms.
	 */
	private long displayCount = 300;
	private TextView gallerynumberview;
	/**
	 * Page offset used in cell tags; nothing in this class changes it from 0, so each tag equals
	 * its position.
	 */
	private static int gallerynumber = 0;
	private ImageButton galleryButton;
	private ImageButton shareWeb;
	/**
	 * While true, onStop treats leaving as a home press or memory loss and ends the process;
	 * navigation buttons and the back key set it false first.
	 */
	private boolean homebutton = true;
	private AlertDialog mOutOfMemoryAlertDialog;

	@Override
	public void onResume() {
		super.onResume();
		// ホームボタン（メモリ不足）にカウント
		homebutton = true;
		g = (GridView) findViewById(R.id.gridview);
		g.setVerticalSpacing(5);

		// Setting the adapter again rebuilds every cell, so each one starts its delayed medal load
		// anew.
		imageadapter.notifyDataSetChanged();
		g.setAdapter(imageadapter);

		// メモリ解放
		System.gc();
	}

	// onPause時
	@Override
	protected void onPause() {
		super.onPause();
		System.gc(); // メモリ解放
		// Pausing finishes this screen, so coming back to it starts a new instance through
		// onCreate.
		onDestroy();
		finish();
	}

	// アプリ終了時またはホームボタン（メモリ不足）時
	@Override
	protected void onStop() {
		super.onStop();
		System.gc(); // メモリ解放
		onDestroy();
		finish();
		//ホームボタンやメモリ不足時
		if (homebutton) {
			// Any exception from the system call is swallowed, leaving the activity simply
			// finished.
			try {
				// プロセスのリスタート
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
				// プロセスの終了
				System.exit(0);
				// プロセス終了まで待つ
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which comes later here; Android
		// throws if the order is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		// Cell size from the screen width: a 1080 px wide display gives 337 px wide and (int)
		// 370.7 = 370 px tall cells.
		width = (int) (d.getWidth() / 3.2F);
		height = (int) (width * 1.1);
		heightWindow = d.getHeight();
		imageadapter = new ImageAdapter(this);
		//プリファレンス（合計数）
		SharedPreferences Prefs = getSharedPreferences("uploadcount", MODE_PRIVATE);
		// Defaults to 0 when nothing was stored yet, so a new user has no medals.
		userTotalUpload = Prefs.getInt("total", 0);

		setContentView(R.layout.medalgallery);
		medals = getResources().obtainTypedArray(R.array.medals);
		// Must be looked up before medalManage runs, because medalManage writes the hint text into
		// this view.
		gallerynumberview = (TextView) findViewById(R.id.hintnumber);//枚数
		getMedal = medalManage(userTotalUpload);
		galleryButton = (ImageButton) findViewById(R.id.book);
		shareWeb = (ImageButton) findViewById(R.id.shareWEB);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//ホームボタン回避
				homebutton = false;
				Intent intent = new Intent(MedalGalleryActivity.this, GalleryActivity.class);
				startActivity(intent);
				finish();
				System.gc();
			}
		});
		shareWeb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// メモリ解放
				System.gc();
				//ホームボタン回避
				homebutton = false;
				Intent intent = new Intent(MedalGalleryActivity.this, LoginActivity.class);
				intent.putExtra("gallery_or_upload", false);
				startActivity(intent);
				finish();
			}
		});
		// Built once here so onOutOfMemory only has to show it.
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);
		System.gc();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public class ImageAdapter extends BaseAdapter {//通常画像処理
		private Context mContext;

		public ImageAdapter(Context c) {//ベース
			mContext = c;
			// The handler is bound to the thread that builds the adapter (onCreate, the main
			// thread), so runnables posted from worker threads touch views there.
			mHandler = new Handler();
			System.gc();
		}

		@Override
		public int getCount() {
			// Fixed at nine cells, one for each threshold in medalManage.
			return 9;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setBackgroundResource(R.drawable.medal_back);
				imageView.setLayoutParams(new GridView.LayoutParams(width, height));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setPadding(7, 7, 7, 7);
			} else {
				imageView = (ImageView) convertView;
			}

			// With gallerynumber at 0 the tag is just the position, e.g. "4" for the fifth cell.
			final String tag = Integer.toString(gallerynumber * 9 + position);
			imageView.setTag(tag);
			final ImageView view = imageView;

			//メダルアイコン表示
			runnable = new Runnable() {
				public void run() {
					try {
						mHandler.postDelayed(new Runnable() {
							public void run() {
								// Always true with nine cells; otherwise the job would re-post
								// itself every 300 ms.
								if (9 > position) {
									try {
										if (position < getMedal) {
											// A recycled view may have been re-tagged for another
											// position before the delay ends; the check stops it
											// from getting this cell's medal.
											if (tag.equals(view.getTag())) {

												view.setImageResource(medals.getResourceId(position, 0));
											}
										} else {
											// Medals not yet earned show the last entry of the
											// medals array.
											view.setImageResource(medals.getResourceId(medals.length() - 1, 0));
										}
										System.gc();
									} catch (OutOfMemoryError e) {
										onOutOfMemory();
									}
								} else {
									mHandler.postDelayed(this, 300);
								}
							}
						}, displayCount * (position + 1));
					} catch (Exception e) {
					}
				}
			};
			Thread t = new Thread(runnable);
			t.start();

			return imageView;
		}
	}

	@Override
	public void onOutOfMemory() {
		try {
			// Several cells can fail in a row; the check keeps the dialog from being shown again
			// while it is open.
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
				System.gc();
			}
		} catch (Exception e) {
		}
	}

	//メダルのマネージャー
	private int medalManage(int userTotalUpload) {
		int getMedalCount = 0;
		int medalNumbers[] = { 1, 10, 50, 100, 250, 500, 1000, 1500, 2000 };
		// Counts thresholds in order and stops at the first one not reached: a total of 60 passes
		// 1, 10 and 50, giving 3, and 0 uploads give 0.
		for (int i = 0; i < medalNumbers.length; i++) {
			if (userTotalUpload >= medalNumbers[i]) {
				getMedalCount++;
			} else {
				break;
			}

		}
		// 全メダル獲得時は次のメダルまでの枚数がない
		if (getMedalCount < medalNumbers.length) {
			// With a total of 60, the next threshold is 100, so 40 more uploads are needed.
			int necessaryCount = medalNumbers[getMedalCount] - userTotalUpload;
			// Only the exact Japan locale gets the Japanese prefix; every other locale gets the
			// hint, the count and " images.".
			if (Locale.JAPAN.equals(Locale.getDefault())) {
				gallerynumberview.setText("あと" +
								(medalNumbers[getMedalCount] - userTotalUpload) + getResources().getString(R.string.activity_title_medalcollection_hint).toString());
			}
			else{
				gallerynumberview.setText(getResources().getString(R.string.activity_title_medalcollection_hint).toString() +" "+ necessaryCount +" images.");
			}
		}
		return getMedalCount;
	}

	//戻るキーはホームボタン扱いしない
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving by the back key must not end the process in onStop.
			homebutton = false;
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
