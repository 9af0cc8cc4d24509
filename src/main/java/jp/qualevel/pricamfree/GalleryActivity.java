/*
 * Lists the image files of a PriCamera folder on external storage as a grid paged nine at a time,
 * with left and right page buttons, a multi-select delete mode, sharing of a tapped image and
 * moves to the camera, help, login and picture screens. onCreate sizes the cells from the display,
 * binds the views and calls filelistInit, which creates the folder with a .nomedia file if needed
 * and, when an image file is present, reloads imgList through FileListData and rebinds the
 * ImageAdapter. The adapter reads the shared fields gallerynumber, listmax, imgList and deletelst
 * to map each cell to a file, and it sets next_back_flag once the last cell of a page is bound,
 * which is what allows the next page turn. The flags shareflag and deleteflag decide what a cell
 * tap does, and homebutton decides whether onStop ends the process.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.pricamfree.data.FileListData;
import jp.qualevel.pricamfree.task.ImageViewAsyncTask;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.ImageCache;
import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;

import mediba.ad.sdk.android.MasAdView;

/******************************************************************************
 * GalleryActivityクラス
 ***********************************************************************/
public class GalleryActivity extends Activity implements OnClickListener, Runnable, OnOutOfMemoryListener {

	private TextView nullphoto;
	private ImageButton galleryleft, galleryright;
	private TextView gallerynumberview;
	private LinearLayout deletelayout;
	private Button deletebutton, deletecancel;
	private ImageButton cameraButton, shareWeb;
	private GridView gridView;
	private File subDir;
	private ImageAdapter imageadapter;
	private ProgressBar progressbar;
	/**
	 * Cell width in pixels, the display width divided by 3.5; on a 480 pixel wide display this is
	 * 137, and height becomes 182 (137 * 1.33).
	 */
	private int width;
	private int height;
	/**
	 * Full display height, used with height to spread three rows of cells vertically.
	 */
	private int heightWindow;
	private String dirList = new String();
	private List<String> imgList = new ArrayList<String>();
	private boolean shareflag = false;
	private boolean deleteflag = false;
	/**
	 * One selection flag per entry of imgList across all pages, indexed like imgList; it is
	 * reallocated all false each time the list is reloaded.
	 */
	private boolean[] deletelst;
	private Dialog mDialog;
	private ProgressDialog waitDialog;
	private Thread thread;
	private final int MENU_HELP = 1;
	private final int MENU_DELETE = 2;
	private final int REQUEST_CODE = 1;
	/**
	 * Zero-based index of the page being shown; listmax is the number of pages, so valid values
	 * run from 0 to listmax - 1.
	 */
	private int gallerynumber = 0;
	private int listmax = 0;
	private Handler mHandler2 = new Handler();
	private Runnable runnable;
	private final int REPEAT_INTERVAL = 2000;
	private Handler deleteHandler = new Handler();
	private Runnable runnableDel;
	/**
	 * While true, getView clears cells instead of starting image loads; onDestroy sets it and
	 * onResume clears it.
	 */
	private boolean releaseflag = false;
	/**
	 * While true, onStop restarts the package and exits; every in-app move to another screen sets
	 * it false first, and onResume sets it back to true.
	 */
	private boolean homebutton = true;
	private boolean fromServer = false;
	private AlertDialog mOutOfMemoryAlertDialog;
	private Thread runningThread;
	/**
	 * Blocks page turns until the adapter has bound the last cell of the current page.
	 */
	private boolean next_back_flag = false;

	/**
	 * The menu is rebuilt each time it opens, so the delete item appears only while imgList holds
	 * at least one image.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.clear();
		if (imgList.size() != 0) {
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
		}
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case MENU_HELP: {
			homebutton = false;
			intent = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(intent);
			onDestroy();
			break;
		}
		// Enters delete mode: from now on a cell tap toggles its deletelst entry instead of
		// opening the picture, until Back, cancel or a finished delete clears deleteflag.
		case MENU_DELETE: {
			deleteflag = true;
			gallerynumberview.setText(getText(R.string.delete_text));
			deletelayout.setVisibility(View.VISIBLE);
			break;
		}
		}
		return true;
	}

	/**
	 * Looks up the file path of the returned image through the MediaStore DATA column, decodes it
	 * and writes a 480x640 portrait copy into the PriCamera folder, named by the current time in
	 * milliseconds, then reloads the list and the grid.
	 */
	private void fileconvert(Intent data) {
		System.gc();
		ContentResolver contentResolver = getContentResolver();
		String[] columns = { MediaStore.Images.Media.DATA };
		Cursor cursor = contentResolver.query(data.getData(), columns, null, null, null);
		// A source with no row or no file path in the DATA column gives nothing to convert.
		if (cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		File file = new File(cursor.getString(0));
		try {

			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// A file that cannot be decoded is skipped.
			if (bitmap == null) {
				cursor.close();
				return;
			}
			String time = System.currentTimeMillis() + "";
			String fileName =time+ ".jpg";
			String filepath = Environment.getExternalStorageDirectory().getPath() + "/PriCamera/" + fileName;
			Matrix matrix = new Matrix();
			// Wider-than-tall sources are scaled to 640x480 and then drawn through a matrix that
			// turns them 90 degrees and fits the turned picture to 480x640; square or taller
			// sources go straight to 480x640.
			if (bitmap.getWidth() > bitmap.getHeight()) {
				matrix.postRotate(90);
				bitmap = Bitmap.createScaledBitmap(bitmap, 640, 480, true);
				float resizeScaleWidth = (float) 480 / (float) bitmap.getHeight();
				float resizeScaleHeight = (float) 640 / (float) bitmap.getWidth();
				matrix.postScale(resizeScaleWidth, resizeScaleHeight);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} else {
				bitmap = Bitmap.createScaledBitmap(bitmap, 480, 640, true);
			}
			FileOutputStream out = new FileOutputStream(filepath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			filelistupdate();
			thumbnailchange();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		cursor.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the image pick returns, the grid spacing is recomputed as (heightWindow - 3 rows *
		// height) / 15; with heightWindow 800 and height 182 that is (800 - 546) / 15 = 16 pixels.
		switch (requestCode) {
		case REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				this.fileconvert(data);
				gridView.setVerticalSpacing(((heightWindow - this.height * 3) / 15));
				this.imageadapter.notifyDataSetChanged();
				gridView.setAdapter(this.imageadapter);
				System.gc();
			}
		}
	}

	/**
	 * Alpha 64 dims a page button and 255 shows it fully: with nine or fewer images there is only
	 * one page, so both are dim; the first page dims only left and the last page dims only right.
	 */
	private void buttonAlpha() {
		if (imgList.size() <= 9) {
			galleryleft.setAlpha(64);
			galleryright.setAlpha(64);
		} else if (gallerynumber == 0) {
			galleryleft.setAlpha(64);
			galleryright.setAlpha(255);
		} else if (gallerynumber == listmax - 1) {
			galleryleft.setAlpha(255);
			galleryright.setAlpha(64);
		} else {
			galleryleft.setAlpha(255);
			galleryright.setAlpha(255);
		}
	}

	/**
	 * Dims both page buttons while a page is loading, matching next_back_flag being false.
	 */
	private void buttonHidden() {
		galleryleft.setAlpha(64);
		galleryright.setAlpha(64);
	}

	/**
	 * Drops drawables and pending callbacks, sets releaseflag so the adapter rebinding clears
	 * cells instead of starting loads, clears ImageCache and finishes; the click handlers also
	 * call it directly right after starting the next screen.
	 */
	@Override
	protected void onDestroy() {
		gallerynumberview.setText("");
		progressbar.setBackgroundDrawable(null);
		progressbar.removeCallbacks(null);
		galleryleft.setBackgroundDrawable(null);
		galleryleft.setImageDrawable(null);
		galleryright.setBackgroundDrawable(null);
		galleryright.setImageDrawable(null);
		shareWeb.setBackgroundDrawable(null);
		shareWeb.setImageDrawable(null);
		cameraButton.setBackgroundDrawable(null);
		cameraButton.setImageDrawable(null);
		deletebutton.setBackgroundDrawable(null);
		deletebutton.removeCallbacks(null);
		deletecancel.setBackgroundDrawable(null);
		deletecancel.removeCallbacks(null);
		mHandler2.removeCallbacks(runnable);
		releaseflag = true;
		gridView.setAdapter(imageadapter);
		deleteHandler.removeCallbacks(runnableDel);
		if (runningThread != null) {
			runningThread.stop();
			runningThread = null;
		}
		ImageCache.clearCache();
		super.onDestroy();
		System.gc();
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Reached only when the activity stops without an in-app move having cleared homebutton,
		// for example through the Home key; then the package is restarted and the process exits.
		if (homebutton) {
			try {
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
				System.exit(0);
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		homebutton = true;
		releaseflag  = false;
	}
	
	/**
	 * Rebuilds the folder path each time, so it always reads the current external storage root.
	 */
	private void filelistInit() {
		dirList = "";
		dirList = Environment.getExternalStorageDirectory().getPath() + "/PriCamera/";
		subDir = new File(dirList);
		// A new folder gets a .nomedia file, written in append mode, so the system media scanner
		// skips the pictures.
		if (!subDir.exists()) {
			subDir.mkdir();
			String fileNoView = Environment.getExternalStorageDirectory().getPath()
					+ "/PriCamera/"
					+ ".nomedia";

			BufferedWriter bw;
			try {
				bw = new BufferedWriter(new OutputStreamWriter(
					      new FileOutputStream(fileNoView, true), "UTF-8"));
					String write_str = "This file prevents Android from showing these in the gallery\n";
					bw.write(write_str);
					bw.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
		// Only names ending in jpg, JPG, JPEG, PNG or png count; the first match triggers a full
		// reload through filelistupdate and returns, so the loop never runs past it.
		// Unmounted or unreadable storage lists as null and shows the empty-folder text.
		if (subDir.listFiles() != null && subDir.listFiles().length != 0) {
			for (int i = 0; i < subDir.listFiles().length; i++){
				if (
						subDir.listFiles()[i].getName().endsWith("jpg")
						||
						subDir.listFiles()[i].getName().endsWith("JPG")
						||
						subDir.listFiles()[i].getName().endsWith("JPEG")
						||
						subDir.listFiles()[i].getName().endsWith("PNG")
						||
						subDir.listFiles()[i].getName().endsWith("png")
					){
					nullphoto.setVisibility(View.GONE);
					filelistupdate();
					thumbnailchange();
					return;
				}
			}
			// The folder holds files but none with an image suffix, so the list is emptied and the
			// empty-folder text shown.
			nullphoto.setVisibility(View.VISIBLE);
			imgList.clear();
		} else {
			nullphoto.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * FileListData builds the list from subDir; the old contents are cleared on both sides first
	 * so nothing carries over from the last load.
	 */
	private void filelistupdate() {
		imgList.clear();
		FileListData.fileListDelete();
		FileListData.fileListUpdate(subDir);
		imgList = FileListData.getImgList();
		deletelst = new boolean[imgList.size()];
		for (int l = 0; l < imgList.size(); l++) {
			deletelst[l] = false;
		}
		if (imgList.size() != 0) {
			progressbar.setVisibility(View.VISIBLE);
		}
		// Page count is the ceiling of size / 9: 20 images give 2, plus 1 for the remainder, so 3
		// pages.
		listmax = imgList.size() / 9;
		if (imgList.size() % 9 != 0) {
			listmax++;
		}
		// A delete can remove pages, and the "gallery" extra can name a page past the end; the
		// view then steps back to the last page: with 19 images on page index 2, deleting ten
		// leaves 9, listmax becomes 1, and the view goes to index 0.
		if (gallerynumber >= listmax) {
			gallerynumber = listmax - 1;
		}
		// The title shows the page number one-based, so index 0 reads as page 1.
		gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(gallerynumber + 1));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		width = (int) (display.getWidth() / 3.5F);
		height = (int) (width * 1.33);
		heightWindow = display.getHeight();
		imageadapter = new ImageAdapter(getApplicationContext());
		Intent intent = getIntent();
		// A caller can open the gallery on a given page through the "gallery" extra; without it
		// the field keeps its start value of 0.
		gallerynumber = intent.getIntExtra("gallery", gallerynumber);
		fromServer = intent.getBooleanExtra("fromServer", false);
		// When opened with the "fromServer" extra set, the main thread pauses 800 ms before
		// building the layout.
		if (fromServer) {
			try {
				Thread.sleep(800);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		try {
			setContentView(R.layout.gallery);
		} catch (OutOfMemoryError e) {
			onOutOfMemory();
			return;
		}
        // Adds an ad view, with test mode off, into the bottom_ad layout.
        MasAdView masAdView = new MasAdView(this);
        masAdView.testMode(false);
        LinearLayout bottomAdLayout = (LinearLayout) findViewById(R.id.bottom_ad);
        bottomAdLayout.addView(masAdView);
		galleryleft = (ImageButton) findViewById(R.id.galleryleft);
		galleryright = (ImageButton) findViewById(R.id.galleryright);
		gallerynumberview = (TextView) findViewById(R.id.gallerynumber);
		deletelayout = (LinearLayout) findViewById(R.id.deletelayout);
		deletebutton = (Button) findViewById(R.id.deletebutton);
		deletecancel = (Button) findViewById(R.id.deletecancel);
		nullphoto = (TextView) findViewById(R.id.textNullPhoto);
		cameraButton = (ImageButton) findViewById(R.id.camera2);
		shareWeb = (ImageButton) findViewById(R.id.shareWEB);
		gridView = (GridView) findViewById(R.id.gridview);
		// Same spacing formula as after an image pick, so three rows of cells fill the display
		// height.
		gridView.setVerticalSpacing(((heightWindow - this.height * 3) / 15));

		galleryleft.setOnClickListener(this);
		galleryright.setOnClickListener(this);
		deletebutton.setOnClickListener(this);
		deletecancel.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		shareWeb.setOnClickListener(this);
		progressbar = (ProgressBar) findViewById(R.id.galleryprogress);
		progressbar.setVisibility(View.GONE);
		deletelayout.setVisibility(View.GONE);
		nullphoto.setVisibility(View.GONE);
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);
		System.gc();
		imgList.clear();
		// Page buttons start dimmed; they brighten only after the adapter binds the last cell of
		// the first page.
		buttonHidden();
		filelistInit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		// Back first leaves share or delete mode and returns without calling super, so the
		// activity stays open; only a plain Back clears homebutton and lets the default handling
		// close it.
		case KeyEvent.KEYCODE_BACK:
			if (shareflag) {
				shareflag = false;
				gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(gallerynumber + 1));
				return false;

			} else if (deleteflag) {
				deleteflag = false;
				gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(gallerynumber + 1));
				deletelayout.setVisibility(View.GONE);
				return false;
			} else {
				homebutton = false;
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		// A page turn is accepted only while next_back_flag is set and the target page is in
		// range; clearing the flag and dimming the buttons holds off further turns until the new
		// page's last cell is bound.
		if (v == galleryleft) {
			if (gallerynumber > 0 && next_back_flag) {
				gallerynumber--;
				gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(gallerynumber + 1));
				progressbar.setVisibility(View.VISIBLE);
				thumbnailchange();
				next_back_flag = false;
				buttonHidden();
			}

		} else if (v == galleryright) {
			if (gallerynumber < listmax - 1 && next_back_flag) {
				gallerynumber++;
				gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(gallerynumber + 1));
				progressbar.setVisibility(View.VISIBLE);
				thumbnailchange();
				next_back_flag = false;
				buttonHidden();
			}

		} else if (v == deletebutton) {
			// Scans for the first selected image; finding one shows the confirm dialog and breaks,
			// while reaching the last index with none selected shows the no-photo notice; with an
			// empty list neither dialog appears.
			int l = 0;
			while (l < imgList.size()) {
				if (deletelst[l]) {
					new AlertDialog.Builder(this).setTitle(R.string.msg_delete_confirm)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Deletes every selected file, shows a two-second wait dialog,
									// and after REPEAT_INTERVAL (2000 ms) runs deleting to reload
									// the grid.
									for (int l = 0; l < imgList.size(); l++) {
										if (deletelst[l]) {
											File file = new File(imgList.get(l));
											file.delete();

										}
									}
									setWait();
									deletelayout.setVisibility(View.GONE);
									runnableDel = new Runnable() {
										@Override
										public void run() {
											deleting();
											deleteHandler.removeCallbacks(runnableDel);
										}
									};
									deleteHandler.postDelayed(runnableDel, REPEAT_INTERVAL);

								}
							}).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Declining leaves delete mode and reloads the list, which resets
							// every selection to false.
							deleteflag = false;

							filelistInit();
							gallerynumberview.setText(getText(R.string.gallery) + "-"
									+ Integer.toString(gallerynumber + 1));
							deletelayout.setVisibility(View.GONE);
							imageadapter.notifyDataSetChanged();
							gridView.setAdapter(imageadapter);
							System.gc();
						}
					}).show();
					break;
				}

				if (l == imgList.size() - 1) {
					new AlertDialog.Builder(this).setTitle(R.string.no_photo)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							}).show();
				}
				l++;
			}
		} else if (v == deletecancel) {
			deleteflag = false;
			filelistInit();
			gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(gallerynumber + 1));
			deletelayout.setVisibility(View.GONE);
			imageadapter.notifyDataSetChanged();
			gridView.setAdapter(imageadapter);
			System.gc();

		} else if (v == cameraButton) {
			// Counts every entry in the folder, the .nomedia file included; more than 27 entries
			// shows the store dialog instead of opening the camera.
			dirList = Environment.getExternalStorageDirectory().getPath() + "/PriCamera/";
			subDir = new File(dirList);
			String[] subFileName = subDir.list();
			if (subFileName != null) {
				if (
						subFileName.length > 27
						) {
					LayoutInflater inflater = LayoutInflater.from(this);
					final View layout = inflater.inflate(R.layout.freetosharecameradialog,
							(ViewGroup) findViewById(R.id.freetosharecamera));
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setTitle(R.string.freesharecameratitle).setView(layout)
							.setPositiveButton(R.string.freesharemarket, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									homebutton = false;
									Uri uri = Uri.parse("https://market.android.com/details?id=jp.qualevel.pricam");
									Intent i = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(i);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();

								}
							});
					mDialog = builder.create();
					mDialog.show();
					// The dialog swallows the search, menu and Back keys, so only its two buttons
					// close it.
					mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_MENU == keyCode
									|| KeyEvent.KEYCODE_BACK == keyCode) {
								return true;
							}
							return false;
						}
					});

				} else {
					homebutton = false;
					Intent intent = new Intent(getApplicationContext(), PriCameraActivity.class);
                    startActivity(intent);
					finish();
					onDestroy();
					System.gc();
				
				}
			} else {
				homebutton = false;
				Intent intent = new Intent(getApplicationContext(), PriCameraActivity.class);
                startActivity(intent);
				finish();
				onDestroy();
				System.gc();
				
			}
		}  else if (v == shareWeb) {
			System.gc();
			homebutton = false;
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			// Opens the login screen with gallery_or_upload set to false.
			intent.putExtra("gallery_or_upload", false);

            startActivity(intent);
			finish();
			onDestroy();
		}
	}

	/**
	 * Runs on the main thread after the files were removed: reloads the list, leaves delete mode
	 * and rebinds the grid so the page shows the remaining images.
	 */
	private void deleting() {
		filelistInit();
		deleteflag = false;
		gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(gallerynumber + 1));
		imageadapter.notifyDataSetChanged();
		gridView.setAdapter(imageadapter);
		System.gc();
	}

	/**
	 * Supplies the cells of the current page only; the absolute image index of a cell is
	 * gallerynumber * 9 + position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			System.gc();
		}

		/**
		 * The last page holds the remainder: with 20 images, page index 2 has 20 % 9 = 2 cells; an
		 * empty list gives 0 and every other page 9.
		 */
		public int getCount() {
			if (gallerynumber == listmax - 1 && imgList.size() % 9 != 0) {
				return (imgList.size() % 9);
			} else if (imgList.size() == 0) {
				return 0;
			} else {
				return 9;
			}
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImageView imageView;

			// Page index 1 and position 4 give image index 13; the tag is replaced with the file
			// path before any load starts.
			final String indexTag = Integer.toString(gallerynumber * 9 + position);
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(3, 3, 3, 3);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setTag(indexTag);
			final int imageIndex = position + gallerynumber * 9;
			// Binds a file only when the index is inside imgList, which matters on a partly filled
			// last page.
			if (gallerynumber != listmax - 1 || imgList.size() - 1 >= imageIndex) {

				File f = null;
				if (imgList != null && imageIndex < imgList.size()) {
					f = new File(imgList.get(imageIndex));
				}
				imageView.setTag(f.getPath());
				if (!releaseflag) {
					ImageViewAsyncTask mImageViewAsyncTask = new ImageViewAsyncTask(imageView, progressbar, mContext);
					mImageViewAsyncTask.execute(f.getPath());
				} else {
					imageView.setImageDrawable(null);
					imageView.removeCallbacks(null);
				}
				// Binding the last cell of the page re-enables paging: position size % 9 - 1 on a
				// partial last page, position 8 on a full page.
				if (gallerynumber == listmax - 1 && imgList.size() % 9 != 0) {
					if (position == imgList.size() % 9 - 1) {
						next_back_flag = true;
						buttonAlpha();
					}
				} else if (imgList.size() == 0) {
					next_back_flag = false;
					buttonHidden();
				} else if (gallerynumber <= listmax - 1 && position == 8) {
					next_back_flag = true;
					buttonAlpha();
				}

				final ImageView clickedView = imageView;
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// A tap outside both modes opens the single picture view with the absolute
						// image index in "keyInt".
						if (!shareflag && !deleteflag) {
							clickedView.setAlpha(255);
							homebutton = false;
							Intent intent = new Intent(getApplicationContext(), PictureActivity.class);
							intent.putExtra("keyInt", position + gallerynumber * 9);
                            startActivity(intent);
							finish();
							onDestroy();
							System.gc();
						} else if (deleteflag) {
							if (!deletelst[position + gallerynumber * 9]) {
								clickedView.setAlpha(64);
								deletelst[position + gallerynumber * 9] = true;
							} else {
								clickedView.setAlpha(255);
								deletelst[position + gallerynumber * 9] = false;
							}
						} else {
							// In share mode the file is sent through a chooser as an image stream;
							// if no app can take it the tap does nothing.
							final String fileFullPath = imgList.get(position + gallerynumber * 9);
							Uri uri = Uri.fromFile(new File(fileFullPath));
							homebutton = false;
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("image/*");
							intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
							try {
								startActivity(Intent.createChooser(intent, null));
							} catch (ActivityNotFoundException e) {
							}
						}

					}
				});
			}
			return imageView;
		}
	}

	/**
	 * Shows the deleting spinner and starts this activity's run on a background thread, which
	 * closes it after two seconds.
	 */
	private void setWait() {
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getString(R.string.now_deleting));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The message goes to handler, which runs on the main thread, since the dialog may only be
		// dismissed there.
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			waitDialog.dismiss();
			waitDialog = null;
			handler.removeCallbacks(null);
		}
	};

	/**
	 * Setting the adapter again, not only notifying, makes the grid rebuild every cell, so each
	 * one starts a fresh load for the current page.
	 */
	private void thumbnailchange() {
		System.gc();
		imageadapter.notifyDataSetChanged();
		gridView.setAdapter(imageadapter);
		System.gc();
	}

	/**
	 * Shows the shared out-of-memory alert at most once at a time; any exception while showing it
	 * is ignored.
	 */
	public void onOutOfMemory() {
		try {
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
				System.gc();

			}
		} catch (Exception e) {

		}
	}
}
