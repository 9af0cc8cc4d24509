/*
 * Shows one photo at a time from the shared image path list in FileListData and lets the user page
 * through it with back/next buttons or a horizontal swipe; both wrap around at either end.
 * Navigation changes position, setfile turns it into a three-slot File array (current, following,
 * preceding), and that array goes to the PhotoImage view. The view calls back through onNext to
 * refetch the array. The activity also opens the process screen, the upload flow (limited by a
 * daily count in SharedPreferences) and the gallery. The homebutton flag, cleared before each
 * in-app navigation, decides whether onStop ends the whole process.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.qualevel.pricamfree.data.FileListData;
import jp.qualevel.pricamfree.data.UploadData;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;
import jp.qualevel.pricamfree.util.ShareFailedException;
import jp.qualevel.pricamfree.util.ShareHelper;
import jp.qualevel.pricamfree.view.PhotoImage;

public class PictureActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, OnOutOfMemoryListener {
	private ImageButton back, next, process, share, shareWEB, returngallery;
	private LinearLayout linear1, linear2;
	private PhotoImage photoImage;
	private TextView photonumber;
	/**
	 * Index into imgList of the photo on show; the photonumber label shows it one-based.
	 */
	private int position = 0;
	/**
	 * Wrapped neighbour index that setfile uses only at the two ends of a list of three or more.
	 */
	private int position_second = 0;
	/**
	 * Half the display width, the drag distance a swipe must exceed to change photo.
	 */
	private int width;
	private List<String> imgList = new ArrayList<String>();
	private float lastTouchX;
	private float currentX;
	private static boolean moveImageflag = false;
	private boolean menuflag = false, shareflag = false;
	/**
	 * Latest horizontal drag offset in pixels; onResume passes it back to the view, and touch-up
	 * resets it to 0.
	 */
	private float distance = 0;
	private AlertDialog mOutOfMemoryAlertDialog;
	/**
	 * Static so PhotoImage-side code can read it through getheight without holding this activity.
	 */
	private static int heightdef = 0;

	private int windowWidth = 0;
	private int windowHeight = 0;
	/**
	 * Always three slots: current, following, preceding; unused slots are set to null when the
	 * list has fewer than three paths.
	 */
	private File[] file = { new File(""), new File(""), new File("") };

	private final int MENU_TOGGLE_BUTTONS = 2;

	private Dialog mDialog;
	/**
	 * True means leaving the screen was not caused by this activity's own navigation, so onStop
	 * restarts the package and exits.
	 */
	private boolean homebutton = true;

	/**
	 * Returns a fresh two-element array {width, height} built from the sizes computed in onCreate.
	 */
	public int[] getwindowsize() {
		return new int[] { windowWidth, windowHeight };
	}

	/**
	 * Rebuilds the slots from the current position before returning, so the caller always gets
	 * files that match position.
	 */
	public File[] getPhotoFile() {
		setfile();
		return file;
	}

	/**
	 * Vertical margin computed in onCreate; 0 until an onCreate has run.
	 */
	public static int getheight() {
		return heightdef;
	}

	/**
	 * Fills the three slots around position, wrapping at the ends. With 5 paths and position 0 the
	 * slots hold indices 0, 1, 4; at position 4 they hold 4, 0, 3; at position 2 they hold 2, 3,
	 * 1.
	 */
	public void setfile() {
		if (imgList.size() == 0) {
			for (int i = 0; i < 3; i++) {
				file[i] = null;
			}
		} else if (imgList.size() == 1) {
			file[0] = new File(imgList.get(position));
			for (int i = 1; i < 3; i++) {
				file[i] = null;
			}
		} else if (imgList.size() == 2) {
			file[0] = new File(imgList.get(position));
			// With exactly two paths the other photo is both neighbours, so it goes only in slot
			// 1; position 1 gives slots 1, 0.
			if (position == 0) {
				file[1] = new File(imgList.get(position + 1));
			} else {
				file[1] = new File(imgList.get(position - 1));
			}
			for (int i = 2; i < 3; i++) {
				file[i] = null;
			}
		} else {
			if (position == 0) {
				position_second = imgList.size() - 1;
				file[0] = new File(imgList.get(position));
				file[1] = new File(imgList.get(position + 1));
				file[2] = new File(imgList.get(position_second));
			} else if (position == imgList.size() - 1) {
				position_second = 0;
				file[0] = new File(imgList.get(position));
				file[1] = new File(imgList.get(position_second));
				file[2] = new File(imgList.get(position - 1));
			} else {
				file[0] = new File(imgList.get(position));
				file[1] = new File(imgList.get(position + 1));
				file[2] = new File(imgList.get(position - 1));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the view's own work before the activity is torn down.
		photoImage.stop();
		super.onDestroy();
		System.gc();
		this.finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every preparation so its single item's label follows menuflag.
		super.onCreateOptionsMenu(menu);
		menu.clear();
		if (menuflag == false) {
			menu.add(0, MENU_TOGGLE_BUTTONS, 0, R.string.menu_hidden).setIcon(
					android.R.drawable.ic_menu_agenda);
		} else {
			menu.add(0, MENU_TOGGLE_BUTTONS, 0, R.string.menu_button_view).setIcon(
					android.R.drawable.ic_menu_agenda);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The MENU_TOGGLE_BUTTONS item toggles both button bars between GONE and VISIBLE, flipping
		// menuflag so the next menu shows the opposite label.
		switch (item.getItemId()) {
		case MENU_TOGGLE_BUTTONS:
			if (menuflag == false) {
				linear1.setVisibility(View.GONE);
				linear2.setVisibility(View.GONE);
				menuflag = true;
			} else {
				linear1.setVisibility(View.VISIBLE);
				linear2.setVisibility(View.VISIBLE);
				menuflag = false;
			}
			break;
		}
		return true;
	}

	public void onStop() {
		super.onStop();
		System.gc();
		// Runs when the screen is left other than through onClick, onKeyDown or uploadImage, which
		// clear homebutton first; it kills and exits the app's process.
		if (homebutton) {
			try {
				ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
				System.exit(0);
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
		// shareflag is only ever set to false in this class, so the activity always finishes once
		// it stops.
		if (shareflag == false) {
			this.finish();
		}
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reloads the path list, which may have changed while away, rebuilds the slots and restores
	 * the last drag offset before re-dimming the buttons; homebutton is set back to true so a
	 * later Home press is caught.
	 */
	public void onResume() {
		super.onResume();
		homebutton = true;
		// No views when inflating the layout ran out of memory in onCreate.
		if (photoImage == null) {
			return;
		}
		imgList = FileListData.getImgList();
		System.gc();
		setfile();
		photoImage.setImageData(file);
		photoImage.setDistance(distance);
		buttonAlpha();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuflag = false;
		shareflag = false;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Example: a 480-pixel-wide display gives a 240-pixel swipe threshold.
		width = display.getWidth() / 2;
		windowWidth = display.getWidth();
		// Height is width times 4/3, a 3:4 frame: 480 wide gives 640.
		windowHeight = (int) (display.getWidth() * 1.3333334f);
		// Half the leftover display height; an 800-pixel display with a 640 frame gives 80.
		heightdef = (display.getHeight() - windowHeight) / 2;

		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);

		try {
			// Inflating the layout can run out of memory; the alert is then shown and the rest of
			// setup is skipped.
			setContentView(R.layout.picture);
		} catch (OutOfMemoryError e) {
			onOutOfMemory();
			return;
		}
		// Starting index comes from the "keyInt" extra, 0 when absent.
		position = getIntent().getIntExtra("keyInt", 0);
		imgList = FileListData.getImgList();

		back = (ImageButton) findViewById(R.id.back);
		next = (ImageButton) findViewById(R.id.next);
		process = (ImageButton) findViewById(R.id.process);
		share = (ImageButton) findViewById(R.id.share);
		shareWEB = (ImageButton) findViewById(R.id.shareWEB);
		returngallery = (ImageButton) findViewById(R.id.returngallery);
		photonumber = (TextView) findViewById(R.id.photonumber);
		linear1 = (LinearLayout) findViewById(R.id.picturelinear1);
		linear2 = (LinearLayout) findViewById(R.id.topmenulinear);
		photoImage = (PhotoImage) findViewById(R.id.photoimage);

		photoImage.setOnTouchListener(this);
		// When the view asks for the next images it receives a freshly built slot array via
		// getPhotoFile.
		photoImage.setOnNextListener(new PhotoImage.OnNextListener() {

			public void onNext() {
				photoImage.setImageData(getPhotoFile());
			}
		});

		back.setOnClickListener(this);
		next.setOnClickListener(this);
		process.setOnClickListener(this);
		share.setOnClickListener(this);
		shareWEB.setOnClickListener(this);
		returngallery.setOnClickListener(this);
		linear1.setVisibility(View.VISIBLE);
		linear2.setVisibility(View.VISIBLE);

		photonumber.setText((position + 1) + "/" + imgList.size());

		System.gc();
	}

	/**
	 * With zero or one photo the back and next buttons are drawn faint (alpha 64 of 255),
	 * otherwise opaque.
	 */
	private void buttonAlpha() {
		if (imgList.size() <= 1) {
			back.setAlpha(64);
			next.setAlpha(64);
		} else {
			back.setAlpha(255);
			next.setAlpha(255);
		}
	}

	/**
	 * Back and next step position with wrap-around, e.g. back from 0 in a list of 5 goes to 4,
	 * then rebuild the slots, update the label and redraw.
	 */
	public void onClick(View v) {
		if (v == back) {
			if (position > 0) {
				position--;
			} else {
				position = imgList.size() - 1;
			}
			setfile();
			photoImage.setImageData(file);
			photonumber.setText((position + 1) + "/" + imgList.size());
			photoImage.invalidate();
		} else if (v == next) {
			if (position < imgList.size() - 1) {
				position++;
			} else {
				position = 0;
			}
			setfile();
			photoImage.setImageData(file);
			photonumber.setText((position + 1) + "/" + imgList.size());
			photoImage.invalidate();
		} else if (v == process && !photoImage.controlflag) {
			homebutton = false;
			Intent intent = new Intent(getApplicationContext(),
					ProcessActivity.class);
			intent.putExtra("key", imgList.get(position));
			startActivity(intent);
			this.finish();
		} else if (v == share) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.freetosharedialog,
					(ViewGroup) findViewById(R.id.freetoshare));
			AlertDialog.Builder ad = new AlertDialog.Builder(this)
					.setTitle(R.string.freesharetitle)
					.setView(layout)
					.setPositiveButton(R.string.freesharemarket,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									homebutton = false;
									Uri uri = Uri
											.parse("https://market.android.com/details?id=jp.qualevel.pricam");
									Intent i = new Intent(Intent.ACTION_VIEW,
											uri);
									startActivity(i);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			mDialog = ad.create();
			mDialog.show();
		} else if (v == shareWEB) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this)
					.setTitle(R.string.server_upload_dialog_title)
					.setMessage(R.string.server_upload_dialog_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							dialog.cancel();
							uploadImage();
						}
					})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int position) {
									dialog.cancel();
								}
							});

			mDialog = ad.create();
			mDialog.show();
		} else if (v == returngallery) {
			// Clears homebutton so the onStop that follows this navigation does not exit the
			// process.
			homebutton = false;
			Intent intent = new Intent(getApplicationContext(),
					GalleryActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	/**
	 * Down records the start x, move streams the offset to the view, and up decides both the page
	 * change and the two values passed to setAnimTouchUp; the touch is always consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v == photoImage) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				if (moveImageflag == false) {
					moveImageflag = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				distance = event.getX() - lastTouchX;
				photoImage.setDistance(distance);
				break;
			case MotionEvent.ACTION_UP:
				currentX = event.getX();
				boolean nextPage = false;
				int right_or_left = 1;
				// With width 240: a drag of +300 goes to the previous photo with (1, false), -300
				// to the next photo with (-1, true), +100 keeps position with (-1, false), -100
				// keeps position with (1, true).
				if (width < (currentX - lastTouchX)) {
					if (position > 0) {
						position--;
					} else {
						position = imgList.size() - 1;
					}
					right_or_left = 1;
					nextPage = false;
				} else if (-width > (currentX - lastTouchX)) {
					if (position < imgList.size() - 1) {
						position++;
					} else {
						position = 0;
					}
					right_or_left = -1;
					nextPage = true;
				} else if (width > (currentX - lastTouchX)
						&& (currentX - lastTouchX) >= 0) {
					right_or_left = -1;
					nextPage = false;
				} else if (-width < (currentX - lastTouchX)
						&& (currentX - lastTouchX) <= 0) {
					right_or_left = 1;
					nextPage = true;
				}
				// The label is set even when position did not change.
				photonumber.setText((position + 1) + "/" + imgList.size());
				photoImage.setAnimTouchUp(right_or_left, nextPage);
				distance = 0;
				moveImageflag = false;
				break;
			}
		}
		return true;
	}

	/**
	 * Allows at most 10 uploads per calendar day, tracked under "today", "total" and "date" in the
	 * "uploadcount" preferences.
	 */
	private void uploadImage() {
		SharedPreferences pref = getSharedPreferences("uploadcount",
				Context.MODE_PRIVATE);
		Calendar calendar = Calendar.getInstance();

		// Missing keys read as 0, so on first use the stored date is 0 and the reset below always
		// runs.
		UploadData mUploadData = new UploadData(pref.getInt("today", 0),
				pref.getInt("total", 0),
				pref.getLong("date", 0));

		// Reset today's count once the stored date (yyyymmdd) is in the past
		if (mUploadData.getDate() < calendar.get(Calendar.YEAR) * 10000
				+ (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH)) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("today", 0);
			ed.putLong("date", calendar
					.get(Calendar.YEAR)
					* 10000
					+ (calendar.get(Calendar.MONTH) + 1)
					* 100
					+ calendar.get(Calendar.DAY_OF_MONTH));
			ed.commit();
			// Re-reads the values just committed so the limit check sees today's count as 0.
			mUploadData = new UploadData(pref.getInt("today", 0),
					pref.getInt("total", 0),
					pref.getLong("date", 0));
		}
		// At 10 or more the user only gets an alert; below that the current path is handed to
		// LoginActivity with "gallery_or_upload" set to true and this screen finishes.
		if (mUploadData.getToday() >= 10) {

			AlertDialog.Builder ad = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_upload_limit)
					.setMessage(R.string.dialog_upload_limit_msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							dialog.cancel();
						}
					});

			mDialog = ad.create();
			mDialog.show();
		} else {
			System.gc();
			homebutton = false;
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			intent.putExtra("key", imgList.get(position));
			intent.putExtra("gallery_or_upload", true);
			startActivity(intent);
			this.finish();
		}
	}

	private void showShareConfirmDialog() {
		View view = getLayoutInflater()
				.inflate(R.layout.share_dialog, null);
		final RadioGroup radioGroup = (RadioGroup) view
				.findViewById(R.id.size_radio_group);
		String radioText1 = "480 x 640";
		String radioText2 = "240 x 320";
		String radioText3 = "160 x 213";
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			radioText1 += " \n(スマートフォン推奨)";
			radioText2 += " \n(iモードなどの携帯電話推奨)";
		}
		RadioButton r1 = (RadioButton) view.findViewById(R.id.radio_size01);
		r1.setText(radioText1);
		RadioButton r2 = (RadioButton) view.findViewById(R.id.radio_size02);
		r2.setText(radioText2);
		RadioButton r3 = (RadioButton) view.findViewById(R.id.radio_size03);
		r3.setText(radioText3);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_share_confirm);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int w = 480, h = 640;
				switch (radioGroup.getCheckedRadioButtonId()) {
				case R.id.radio_size01:
					w = 480;
					h = 640;
					break;
				case R.id.radio_size02:
					w = 240;
					h = 320;
					break;
				case R.id.radio_size03:
					w = 160;
					h = 213;
					break;
				}
				sharePhoto(w, h);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	private void sharePhoto(int imageWidth, int imageHeight) {
		Bitmap tmpBmp = null;
		Bitmap bmp = null;
		try {
			tmpBmp = BitmapFactory.decodeFile(imgList.get(position));
			if (tmpBmp.getWidth() == imageWidth
					&& tmpBmp.getHeight() == imageHeight) {
				bmp = tmpBmp;
			} else {
				bmp = Bitmap.createScaledBitmap(tmpBmp, imageWidth, imageHeight,
						true);
				tmpBmp.recycle();
			}

			ShareHelper shareHelper = new ShareHelper(this);
			shareHelper.shareImage("PriCamera.jpg", bmp, 100,
					Bitmap.CompressFormat.JPEG);
			bmp.recycle();
			tmpBmp.recycle();
			System.gc();
		} catch (OutOfMemoryError e) {
			if (bmp != null) {
				bmp.recycle();
			}
			if (tmpBmp != null) {
				tmpBmp.recycle();
			}
		} catch (ShareFailedException e) {
			if (bmp != null) {
				bmp.recycle();
			}
			tmpBmp.recycle();
			Toast.makeText(getApplicationContext(), R.string.error_share,
					Toast.LENGTH_SHORT).show();
			StackTraceElement elems[] = e.getStackTrace();
			for (StackTraceElement element : elems) {
			}
		}
	}

	/**
	 * Back opens the gallery and finishes, clearing homebutton first so onStop does not exit the
	 * process; Menu and every other key get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				return super.onKeyDown(keyCode, event);
			} else {
				homebutton = false;
				Intent intent = new Intent(getApplicationContext(),
						GalleryActivity.class);
				startActivity(intent);
				this.finish();
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onOutOfMemory() {
		try {
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
				System.gc();
			}
		} catch (Exception e) {
			// ignore
		}
	}
}
