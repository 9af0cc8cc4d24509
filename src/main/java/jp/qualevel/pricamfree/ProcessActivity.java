/*
 * Runs the photo editing screen. It loads the image file named by the "key" extra, scales it to
 * 480×640 and shows it in a BaseView. The user can then layer freehand drawing, stamps, a gallery
 * photo, text, speech-bubble comments, frames or a colour effect on top, each in its own overlay
 * view. Each tool sets STATE_MODE and swaps the toolbar rows; the ok buttons merge the active
 * overlay into the BaseView bitmap and return to STATE_NORMAL, while back and cancel discard it.
 * Saving writes the BaseView bitmap as PNG back to the same file, either directly or after a
 * two-second wait routed through the Handler, and every OutOfMemoryError goes to onOutOfMemory.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import jp.qualevel.android.widget.ColorPickerDialog;
import jp.qualevel.pricamera.lib.ActionItem;
import jp.qualevel.pricamera.lib.QuickAction;
import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.data.UploadData;
import jp.qualevel.pricamfree.effect.BitmapEffect;
import jp.qualevel.pricamfree.task.ImageFrameAsyncTask;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;
import jp.qualevel.pricamfree.view.BaseView;
import jp.qualevel.pricamfree.view.LonghandView;
import jp.qualevel.pricamfree.view.MyHorizontalScrollView;
import jp.qualevel.pricamfree.view.PasteCommentView;
import jp.qualevel.pricamfree.view.PasteFrameView;
import jp.qualevel.pricamfree.view.PasteImage;
import jp.qualevel.pricamfree.view.PastePhotoView;
import jp.qualevel.pricamfree.view.PasteTextView;
import jp.qualevel.pricamfree.widget.SimpleColorPickerCommentDialog;

/*
 * 画像編集画面
 */

public class ProcessActivity extends Activity implements OnClickListener, OnTouchListener, Runnable,
		 OnOutOfMemoryListener {
	/**
	 * Static, so the hidden-toolbar state is shared by every instance of this screen. onCreate
	 * resets it to false, and onPrepareOptionsMenu reads it to pick the label of the hide/show
	 * item.
	 */
	private static boolean menuflag = false; 
	
	private TextDataManager mTextDataManager;
	/**
	 * Stamp and frame resource arrays, both obtained in onCreate. The adapters read resource ids
	 * from them by grid position.
	 */
	private TypedArray images;
	private TypedArray frames;
	private LonghandView longhandView;
	private PasteImage pasteimage;
	private ProgressDialog waitDialog;
	private Thread thread;
	private PasteFrameView pasteframe;
	private PastePhotoView overlay;
	private PasteTextView textoverlay;
	private PasteCommentView pastecomment;
	private BaseView baseView;

	private ImageButton 
			cancel,
			effect, 
			done, 
			edit,
			comment, 
			image, 
			gallery,
			frame, 
			back_return,
			ok, 
			color, 
			back_return2, 
			ok2,
			serverupload = null;

	boolean result;
	private int windowWidth = 0;
	private int windowHeight = 0;

	private AlertDialog.Builder ad; // 画像スタンプ選択ダイアログ
	private AlertDialog.Builder adframe; // フレーム選択ダイアログ

	private FrameAdapter frameadapter; // フレームアダプター
	private ImageAdapter imageadapter; // 画像スタンプ選択アダプター

	private GridView gimage; // 画像スタンプをグリットまたは表示
	private GridView gframe; // フレーム選択をグリットで表示
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private LinearLayout linear4;
	private MyHorizontalScrollView horizontalScroll;

	private Dialog mImageDialog; // 画像スタンプを表示するダイアログ
	private Dialog mFrameDialog; // 画像フレームを表示するダイアログ
	private Dialog mDialog;
	private SimpleColorPickerCommentDialog mSimpleColorPickerCommentDialog;

	/**
	 * Copy of the edited bitmap, refreshed on load, on menu clear and after each delayed save.
	 * memoryfree recycles it.
	 */
	private Bitmap mPreBitmap;
	/**
	 * Gallery photo decoded by fileconvert. It is recycled as soon as it has been merged into the
	 * base on ok.
	 */
	private Bitmap photoBitmap;
	/**
	 * Snapshot of the base bitmap taken just before an effect is applied, so processCancel(false)
	 * can put the unaffected image back.
	 */
	private Bitmap preEffectBitmap;

	private BitmapEffect mBitmapEffect;
	private ActionItem textItem;
	private ActionItem bubbleItem;
	private QuickAction qa;
	private ColorPickerDialog penColorDialog;
	private int mColor;
	/**
	 * Index checked in the effect list. It is reset to 0 after applying or cancelling, matching
	 * the first item that the next dialog preselects.
	 */
	private int selectEffect = 0;
	private AlertDialog mOutOfMemoryAlertDialog;
	/**
	 * Set while a save started from the done button is pending, so repeated taps do not start a
	 * second wait thread. The Handler clears it when the save finishes.
	 */
	private boolean saveflag = false;

	// ImageViewのモード
	private int STATE_MODE = 0;
	/**
	 * Values of STATE_MODE. Each one names the overlay that the ok, back, menu and back-key
	 * handlers act on.
	 */
	private final int STATE_NORMAL = 0;
	private final int STATE_LONGHAND = 1;
	private final int STATE_IMAGE = 2;
	private final int STATE_PHOTO = 3;
	private final int STATE_TEXT = 4;
	private final int STATE_EFFECT = 5;
	private final int STATE_FRAME = 6;
	private final int STATE_COMMENT = 7;

	// 解放済みフラグ
	private boolean releaseflag = false;

	public final int WINDOWSIZE_WIDTH = 0;
	public final int WINDOWSIZE_HEIGHT = 1;

	// 画像フィルのファイル名を保持
	private String filename = " ";
	// 保存ハンドラー
	private Handler handler;

	/**
	 * Request codes matched in onActivityResult: 1 for the gallery image pick, 2 for the text
	 * input screen.
	 */
	private final int REQUEST_CODE = 1;
	private final int REQUEST_CODE_INPUT_TEXT = 2;
	private boolean getCameraIntentFlag = false;

	private int imageStampTotal = 0; // 画像スタンプの総アイテム数

	/**
	 * True unless this screen is being left for one of its own follow-up screens. Every path here
	 * that starts another activity sets it to false first, onResume sets it back to true, and
	 * onStop ends the process while it is true.
	 */
	private boolean homebutton = true;
	
	/**
	 * Builds the Handler on the thread that constructs the activity. run() posts an empty message
	 * after its wait. handleMessage then writes the file, refreshes mPreBitmap from the saved
	 * bitmap, closes the spinner opened by setWait and clears saveflag so the done button works
	 * again.
	 */
	public ProcessActivity() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				boolean saved = save();
				System.gc();
				// 編集画像保持される
				mPreBitmap = baseView.getBitmap().copy(baseView.getBitmap().getConfig(), true);
				waitDialog.dismiss();
				waitDialog = null;
				saveflag = false;
				Toast.makeText(getApplicationContext(), saved ? R.string.complete_save : R.string.saveerror, Toast.LENGTH_SHORT).show();
			};
		};
	}

	public String getfilename() {
		return filename;
	}
	
	/**
	 * When homebutton is still true, the screen was stopped without going through its own
	 * navigation. In that case it asks ActivityManager to restart the package and ends the process
	 * with System.exit(0).
	 */
	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
		if( homebutton == true ) {
	
			try {
	            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	            am.restartPackage(getPackageName());
	            System.exit(0);
	            Thread.sleep( 2000 );
	        } catch (Exception e) {
	            // error
	        }
		}
	}

	/**
	 * Tears the screen down: drops every button background and image, stops the scroll view and
	 * the overlay views, and frees their draw managers. releaseflag is set before the adapters are
	 * re-attached, so the grids rebuild with empty images instead of starting new thumbnail loads.
	 * The quick-action icons are cleared and memoryfree recycles the held bitmaps before
	 * super.onDestroy runs.
	 */
	@Override
	protected void onDestroy() {
	
		cancel.setBackgroundDrawable(null);
		effect.setBackgroundDrawable(null);
		done.setBackgroundDrawable(null);
		edit.setBackgroundDrawable(null);
		comment.setBackgroundDrawable(null);
		image.setBackgroundDrawable(null);
		gallery.setBackgroundDrawable(null);
		frame.setBackgroundDrawable(null);
		back_return.setBackgroundDrawable(null);
		ok.setBackgroundDrawable(null);
		color.setBackgroundDrawable(null);
		back_return2.setBackgroundDrawable(null);
		ok2.setBackgroundDrawable(null);
		serverupload.setBackgroundDrawable(null);
		horizontalScroll.setBackgroundDrawable(null);
		horizontalScroll.stop();
		cancel.setImageDrawable(null);
		effect.setImageDrawable(null);
		done.setImageDrawable(null);
		edit.setImageDrawable(null);
		comment.setImageDrawable(null);
		image.setImageDrawable(null);
		gallery.setImageDrawable(null);
		frame.setImageDrawable(null);
		back_return.setImageDrawable(null);
		ok.setImageDrawable(null);
		color.setImageDrawable(null);
		back_return2.setImageDrawable(null);
		ok2.setImageDrawable(null);
		serverupload.setImageDrawable(null);
		baseView.delDrawManager();
		pastecomment.delDrawManager();
		pasteimage.delDrawManager();
		overlay.delDrawManager();
		textoverlay.memoryfree();
		baseView.memoryfree();
		longhandView.stop();
		pastecomment.stop();
		pasteframe.stop();
		pasteimage.stop();
		overlay.stop();
		releaseflag = true;

		if (gimage != null && imageadapter != null) {
			gimage.setAdapter(imageadapter);
		}
		
		if (gframe != null && frameadapter != null) {
			gframe.setAdapter(frameadapter);
		}

		if (textItem != null) {
			textItem.setIcon(null);
		}
		if (bubbleItem != null) {
			bubbleItem.setIcon(null);
		}
	
		memoryfree();
	
		super.onDestroy();
		System.gc();
		finish();
	}

	/**
	 * OptionsMenuの初期化
	 * 
	 */

	private final int MENU_CLEAR = Menu.FIRST;
	private final int MENU_TOGGLE_BUTTONS = Menu.FIRST + 1;

	/**
	 * Rebuilds the menu every time it opens so the hide/show item carries the label for the
	 * current menuflag. Both branches add the same two ids; only that first label differs.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.clear();
		if (!menuflag) {
			menu.add(0, MENU_TOGGLE_BUTTONS, 0, R.string.menu_hidden)
					.setIcon(android.R.drawable.ic_menu_agenda);

			menu.add(0, MENU_CLEAR, 0, R.string.clear).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
		} else {
			menu.add(0, MENU_TOGGLE_BUTTONS, 0, R.string.menu_button_view)
					.setIcon(android.R.drawable.ic_menu_agenda);

			menu.add(0, MENU_CLEAR, 0, R.string.clear).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
		}
		return true;
	}

	/**
	 * OptionsMenuItemCLICK
	 * 
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// MENU_CLEAR leaves any active tool and reloads the image from filename, discarding every
		// edit merged since the last save. MENU_TOGGLE_BUTTONS hides or shows the toolbar rows that belong
		// to the current mode.
		switch (item.getItemId()) {
		case MENU_CLEAR:
			// With true, freehand paths are cleared without the cache check and the effect
			// snapshot is not restored, since the base bitmap is replaced from the file right
			// after.
			processCancel(true);
			// 編集画像の取得
			FileInputStream clearfile;
			try {
				clearfile = new FileInputStream(filename);
				BufferedInputStream buf = null;
				buf = new BufferedInputStream(clearfile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
				// Stretched to 480×640 as on opening, so a file not yet saved here reloads at the
				// editing size.
				bitmap = Bitmap.createScaledBitmap(bitmap, 480, 640, true);
				// 編集画像保持される
				mPreBitmap = bitmap.copy(bitmap.getConfig(), true);

				baseView.setBitmap(mPreBitmap);

				clearfile.close();
				buf.close();

			} catch (OutOfMemoryError e) {
				onOutOfMemory();
			} catch (FileNotFoundException e) {
				// ファイルが見つからない場合
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case MENU_TOGGLE_BUTTONS:
			// Normal mode toggles the two main rows and the scroll strip. Freehand mode toggles
			// its own row linear3, and every other mode toggles the ok/back row linear4. menuflag
			// flips on each press.
			if (STATE_MODE == STATE_NORMAL) {
				if (!menuflag) {
					linear1.setVisibility(View.GONE);
					linear2.setVisibility(View.GONE);
					horizontalScroll.setVisibility(View.GONE);
					menuflag = true;
				} else {
					linear1.setVisibility(View.VISIBLE);
					linear2.setVisibility(View.VISIBLE);
					horizontalScroll.setVisibility(View.VISIBLE);
					menuflag = false;
				}

			} else if (STATE_MODE == STATE_LONGHAND) {
				if (!menuflag) {
					linear3.setVisibility(View.GONE);
					menuflag = true;
				} else {
					linear3.setVisibility(View.VISIBLE);
					menuflag = false;
				}
			} else {
				if (!menuflag) {
					linear4.setVisibility(View.GONE);
					menuflag = true;
				} else {
					linear4.setVisibility(View.VISIBLE);
					menuflag = false;
				}

			}
			break;
		}
		return true;
	}

	public void onPause() {
		super.onPause();
		System.gc();
	}

	/**
	 * Re-arms homebutton after returning from a screen this activity started, so a later stop
	 * without navigation ends the process again.
	 */
	public void onResume() {
		super.onResume();
		homebutton = true;
		System.gc();
	}

	/**
	 * Called when the activity is first created.
	 */

	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen in a fixed order: stamp and frame arrays, the stamp limit, the
		// full-screen window, the layout, buttons and views, the decoded image, then the dialogs.
		// The layout inflation and the decode both catch OutOfMemoryError and return early, which
		// leaves the later fields, such as the dialogs and quick-action items, unset.
		super.onCreate(savedInstanceState);
		// アイテムスタンプ配列の作成
		images = getResources().obtainTypedArray(R.array.images);

		// フレーム配列の作成
		frames = getResources().obtainTypedArray(R.array.frames);
		
		// 画像スタンプの総アイテムを設定
		imageStampTotal = images.length();
		
		// 投稿数の読み込み
       	SharedPreferences pref = getApplicationContext().getSharedPreferences("uploadcount",Activity.MODE_PRIVATE);

   		// Users with fewer uploads are offered fewer stamps: the count read here decides how many
   		// entries are cut from the end of the stamp list. That is 9 below 1 upload, falling to 1
   		// below 2000 uploads, and none from 2000 on. For example, 30 uploads falls in the under-50
   		// band, so with 40 stamps only the first 33 appear, because ImageAdapter.getCount returns
   		// imageStampTotal.
   		int userTotalUpload = pref.getInt("total", 0);
  		if(userTotalUpload < 1 ) { // サーバー投稿数に応じて選択ステッカーを制限する
   			imageStampTotal = imageStampTotal - 9;
   		} else if(userTotalUpload < 10 ) {
   			imageStampTotal = imageStampTotal - 8;
   		} else if(userTotalUpload < 50) {
   			imageStampTotal = imageStampTotal - 7;
   		} else if(userTotalUpload < 100) {
   			imageStampTotal = imageStampTotal - 6;
   		} else if(userTotalUpload < 250) {
   			imageStampTotal = imageStampTotal - 5;
   		} else if(userTotalUpload < 500) {
   			imageStampTotal = imageStampTotal - 4;
   		} else if(userTotalUpload < 1000 ) {
   			imageStampTotal = imageStampTotal - 3;
   		} else if(userTotalUpload < 1500 ) {
   			imageStampTotal = imageStampTotal - 2;
   		} else if(userTotalUpload < 2000 ) {
   			imageStampTotal = imageStampTotal - 1;
   		}
   		
		STATE_MODE = STATE_NORMAL;
		menuflag = false;
		mBitmapEffect = new BitmapEffect();
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);
		releaseflag = false;
		// Window features must be requested before setContentView, so this stays ahead of the
		// layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		windowWidth = d.getWidth();
		// The height is the width times about 4/3; a 480-pixel-wide display gives 640.
		windowHeight = (int) (d.getWidth() * 1.333333333333f);
		
		try {
			setContentView(R.layout.process);
		} catch (OutOfMemoryError e) {
			onOutOfMemory();
			return;
		}

		FrameLayout frameTotal = (FrameLayout) findViewById(R.id.frame1);
		// The frame that holds the canvas is sized to the width by width*1.33, so 480 wide gives
		// 638 high.
		LinearLayout.LayoutParams frameparams = new LinearLayout.LayoutParams(
				windowWidth, (int) (windowWidth * 1.33));
		frameTotal.setLayoutParams(frameparams);

		penColorDialog = new ColorPickerDialog(this);
		penColorDialog.setOnSelectColorListener(new OnSelectColorListener());

		cancel = (ImageButton) findViewById(R.id.cancel);
		effect = (ImageButton) findViewById(R.id.state);
		done = (ImageButton) findViewById(R.id.done);
		edit = (ImageButton) findViewById(R.id.edit);
		comment = (ImageButton) findViewById(R.id.comment);
		image = (ImageButton) findViewById(R.id.picture);
		gallery = (ImageButton) findViewById(R.id.picturegallery);
		frame = (ImageButton) findViewById(R.id.frame);
		back_return = (ImageButton) findViewById(R.id.backreturn);
		ok = (ImageButton) findViewById(R.id.ok);
		color = (ImageButton) findViewById(R.id.color);
		back_return2 = (ImageButton) findViewById(R.id.backreturn2);
		ok2 = (ImageButton) findViewById(R.id.ok2);
		serverupload = (ImageButton) findViewById(R.id.serverupload);

		// Buttons that open a tool use touch listeners, so onTouch can filter by screen position
		// and show the pressed background. The remaining buttons use plain clicks.
		cancel.setOnClickListener(this);
		effect.setOnTouchListener(this);
		done.setOnClickListener(this);
		edit.setOnTouchListener(this);
		comment.setOnTouchListener(this);
		image.setOnTouchListener(this);
		gallery.setOnTouchListener(this);
		frame.setOnTouchListener(this);
		back_return.setOnClickListener(this);
		ok.setOnClickListener(this);
		color.setOnClickListener(this);
		back_return2.setOnClickListener(this);
		ok2.setOnClickListener(this);
		serverupload.setOnClickListener(this);
		
		baseView = (BaseView) findViewById(R.id.base);

		longhandView = (LonghandView) findViewById(R.id.longhand);
		overlay = (PastePhotoView) findViewById(R.id.overlay);
		textoverlay = (PasteTextView) findViewById(R.id.textoverlay);
		pasteimage = (PasteImage) findViewById(R.id.pasteimage);
		pasteframe = (PasteFrameView) findViewById(R.id.pasteframe);
		pastecomment = (PasteCommentView)findViewById(R.id.pastecomment);
		linear1 = (LinearLayout) findViewById(R.id.processlinear1);
		linear2 = (LinearLayout) findViewById(R.id.processlinear2);
		horizontalScroll = (MyHorizontalScrollView) findViewById(R.id.horizontalscroll);
		linear3 = (LinearLayout) findViewById(R.id.processlinear3);
		linear4 = (LinearLayout) findViewById(R.id.processlinear4);

		baseView.setVisibility(View.VISIBLE);
		linear1.setVisibility(View.VISIBLE);
		linear2.setVisibility(View.VISIBLE);
		horizontalScroll.setVisibility(View.VISIBLE);
		linear3.setVisibility(View.GONE);
		linear4.setVisibility(View.GONE);
		// Starts with only the base view and the main toolbar visible; every overlay view is
		// hidden.
		viewHidden();

		Intent intent = getIntent();
		// Path of the image being edited; save and the menu clear both use this same path.
		// getCameraIntentFlag makes the return to GalleryActivity carry "gallery"=0.
		filename = intent.getStringExtra("key");
		getCameraIntentFlag = intent.getBooleanExtra("camera", false);

		// 編集画像の取得
		FileInputStream f;
		try {
			System.gc();
			f = new FileInputStream(filename);
			BufferedInputStream buf = null;
			buf = new BufferedInputStream(f);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeStream(buf, null, options);
			// Every source image is stretched to exactly 480×640, whatever its aspect ratio.
			bitmap = Bitmap.createScaledBitmap( bitmap, 480, 640, true); // 画像を(480×640)に変形
			// 編集画像保持される
			mPreBitmap = bitmap.copy(bitmap.getConfig(), true);
			
			System.gc();
			// baseView gets its own copy, so it and mPreBitmap are separate bitmaps. The decoded
			// original is recycled once both copies exist.
			baseView.setBitmap(bitmap.copy(bitmap.getConfig(), true));
			System.gc();
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			f.close();
			buf.close();
		} catch (OutOfMemoryError e) {
			onOutOfMemory();
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mColor = Color.BLUE;
		mSimpleColorPickerCommentDialog = new SimpleColorPickerCommentDialog(this, mColor);
		// Picking a bubble colour enters comment mode, gives the colour to the comment view as a
		// fill Paint and redraws it.
		mSimpleColorPickerCommentDialog.setOnColorChangedListener(new SimpleColorPickerCommentDialog.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				mColor = color;
				commentPaste();
				updateSelectColorImage(mColor);
				pastecomment.invalidate();
			}
		});
		// The adapters, grids and dialogs are built once here. ImageProcess and FrameProcess reuse
		// them on each button press.
		imageadapter = new ImageAdapter(getApplicationContext());
		frameadapter = new FrameAdapter(getApplicationContext());

		// 画像スタンプ用ダイアログ
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext()
								);
		View layout = inflater.inflate(R.layout.selectimagedialog,
				(ViewGroup) findViewById(R.id.layout_rootimage));

		gimage = (GridView) layout.findViewById(R.id.gridimage);
		gimage.setBackgroundResource(R.drawable.back_pattern_03);
		gimage.setAdapter(imageadapter);
		ad = new AlertDialog.Builder(this).setTitle(R.string.select_imege)
				.setView(layout);

		// フレーム選択用ダイアログ
		LayoutInflater inflater2 = LayoutInflater
				.from(getApplicationContext()
								);
		View layout2 = inflater2.inflate(R.layout.selectframedialog,
				(ViewGroup) findViewById(R.id.layout_root));

		gframe = (GridView) layout2.findViewById(R.id.gridframe);
		gframe.setBackgroundResource(R.drawable.back_pattern_03);
		gframe.setAdapter(frameadapter);
		adframe = new AlertDialog.Builder(this).setTitle(R.string.select_frame)
				.setView(layout2);

		mImageDialog = ad.create();
		mFrameDialog = adframe.create();

		/** アクションメニュー */
		textItem = new ActionItem();
		// The two quick-action entries shown by the comment button. textItem starts InputTextActivity
		// with the current text settings, which are null before the first text edit, and expects
		// them back under "drawTextConfig". bubbleItem opens the bubble colour picker.
		textItem.setTitle(getText(R.string.text).toString());
		textItem.setIcon(getResources().getDrawable(R.drawable.text));
		textItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				homebutton = false;
				Intent intent = new Intent(getApplicationContext(), InputTextActivity.class);
                intent.putExtra("drawTextConfig", mTextDataManager);
                startActivityForResult(intent, REQUEST_CODE_INPUT_TEXT);
			};
		});
		bubbleItem = new ActionItem();
		bubbleItem.setTitle(getText(R.string.pop).toString());
		bubbleItem.setIcon(getResources().getDrawable(R.drawable.ic_comment));
		bubbleItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSimpleColorPickerCommentDialog.show();
			}

		});
		
		color.setVisibility(View.GONE);

		Toast.makeText(getApplicationContext(), R.string.save_text,Toast.LENGTH_SHORT).show();
	}

	/**
	 * On displays at least 540 pixels wide, the six tool buttons get equal widths: the display
	 * width minus 104 dp, divided by three. At 720 pixels and density 2.0 that is (720 − 208) / 3
	 * = 170 pixels each.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (windowWidth >= 540) {
			final float scale = this.getResources().getDisplayMetrics().density;
			int cwidth = (int) ((windowWidth - (13 * 8) * scale) / 3f);
			edit.getLayoutParams().width = cwidth;
			comment.getLayoutParams().width = cwidth;
			image.getLayoutParams().width = cwidth;
			gallery.getLayoutParams().width = cwidth;
			frame.getLayoutParams().width = cwidth;
			effect.getLayoutParams().width = cwidth;
		}
	}

	/**
	 * Wraps the chosen colour in an anti-aliased fill Paint, which the ok handler later passes to
	 * baseView.addDrawComment.
	 */
	private void updateSelectColorImage(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		pastecomment.setPaint(paint);
	}

	
	/**
	 * Enters comment mode: hides every toolbar except the ok/back row, asks the comment view to
	 * start a bubble and closes the quick-action popup. qa is created by the comment button's
	 * touch, which is the only way to reach the colour picker that calls this.
	 */
	private void commentPaste() {
		STATE_MODE = STATE_COMMENT;
		linear1.setVisibility(View.GONE);
		linear2.setVisibility(View.GONE);
		horizontalScroll.setVisibility(View.GONE);
		linear3.setVisibility(View.GONE);
		linear4.setVisibility(View.VISIBLE);
		pastecomment.setComment();
		pastecomment.setVisibility(View.VISIBLE);
		qa.dismiss();
	}

	/**
	 * サーバアップロードダイアログ
	 * 
	 */
	private void serverUpload() {
		// Asks for confirmation, then saves the current edit to filename before checking the daily
		// limit, so any upload uses the file as it is now.
		new AlertDialog.Builder(this)
				.setTitle(R.string.server_upload_dialog_title)
				.setMessage(R.string.server_dialog_title_message)

				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
			                 
								
			                 // 本日の許容枚数を超えているか判定 => 超えていたらアップロード許可しない
				           	 // null値を与えない為に引数には適当な値を与える
				           	 // A file that could not be written is not uploaded.
				           	 if (!save()) {
				           		 Toast.makeText(getApplicationContext(), R.string.saveerror, Toast.LENGTH_SHORT).show();
				           		 return;
				           	 }
				           	 // 以下の判定の際にプリファレンスが必要なので先に生成
				           	 SharedPreferences pref = getApplicationContext().getSharedPreferences("uploadcount",Activity.MODE_PRIVATE);
				           	 // 保存日付が今日(yyyyMMdd)より前なら本日の投稿数をリセットする
				           	 Calendar calendar = Calendar.getInstance();
				           	 // "date" holds a day as year*10000 + month*100 + day, so any later
				           	 // day is a larger number; Calendar.MONTH starts at zero, hence the
				           	 // +1. A stored day earlier than today resets "today" to 0, and the
				           	 // counts are read again.
				           	 UploadData mUploadData = new UploadData(pref.getInt("today", 0), pref.getInt("total", 0), pref.getLong("date", 0));
				           	 if(mUploadData.getDate() < ( ( calendar.get(Calendar.YEAR)*10000)  + ((calendar.get(Calendar.MONTH) + 1) * 100)  + (calendar.get(Calendar.DATE)) ) ) {
				           		SharedPreferences.Editor editor = pref.edit();
				     			editor.putInt("today", 0);
				     			editor.putLong("date", ( ( calendar.get(Calendar.YEAR)*10000)  + ((calendar.get(Calendar.MONTH) + 1) * 100)  + (calendar.get(Calendar.DATE)) ) );
				     			editor.commit();
				     			mUploadData = new UploadData(pref.getInt("today", 0), pref.getInt("total", 0), pref.getLong("date", 0));
				           	 }
				           	 // Fewer than 10 uploads today continues to LoginActivity with the
				           	 // file path and closes this screen. Otherwise a limit dialog appears
				           	 // and nothing is uploaded. This method only reads the counts and
				           	 // never raises them.
				           	 if(mUploadData.getToday() < 10 ) {
				           		System.gc();
								homebutton = false;
								Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
								intent.putExtra("key", filename);
								intent.putExtra("gallery_or_upload", true);
								startActivity(intent);
								finish();
				           	 } else { // 本日の許容枚数を超えているので、アップロード許可しない
				           		 AlertDialog.Builder ad = new AlertDialog.Builder(ProcessActivity.this)
								.setTitle(R.string.dialog_upload_limit)
								.setMessage(R.string.dialog_upload_limit_msg)
								.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int position) {
												dialog.cancel();
											}
										});
				           		 mDialog = ad.create();
								 mDialog.show();
				           	 }
							}
						})

				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						}).show();
				
	}
	
	/**
	 * For the gallery pick, STATE_MODE was already set to STATE_PHOTO in onTouch before the picker
	 * opened. Here the photo is decoded into the overlay and only the ok/back row is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			fileconvert(data);
			if (STATE_MODE == STATE_PHOTO) {
				linear1.setVisibility(View.GONE);
				linear2.setVisibility(View.GONE);
				horizontalScroll.setVisibility(View.GONE);
				linear3.setVisibility(View.GONE);
				linear4.setVisibility(View.VISIBLE);
			}
		}

		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_INPUT_TEXT) {
			STATE_MODE = STATE_TEXT;
	        qa.dismiss();
	        if (data != null) {
	            try {
	                // Missing extras return before the toolbars switch. A missing config shows an
	                // error toast but still goes on with the previous mTextDataManager.
	                if (data.getExtras() == null) return;
	                TextDataManager config = (TextDataManager) data.getExtras().get("drawTextConfig");
	                if (config == null) throw new Exception("DrawTextConfig is null");
	                mTextDataManager = config;
	            }
	            catch (Exception e) {
		        	Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
	                e.getStackTrace();
	            }
	           
	            linear1.setVisibility(View.GONE);
				linear2.setVisibility(View.GONE);
				horizontalScroll.setVisibility(View.GONE);
				linear3.setVisibility(View.GONE);
				linear4.setVisibility(View.VISIBLE);
	            textSettingDone(mTextDataManager);
			}
		}
		
	}

	/**
	 * ファイルをBitmapに変換
	 * 
	 */

	private void fileconvert(Intent data) {
		// アクセスに使ったContentResolver
		ContentResolver cr = getContentResolver();
		// 取得するカラムの指定
		String[] columns = { MediaStore.Images.Media.DATA };
		// クエリを発行して結果を表すCursorを取得
		Cursor c = cr.query(data.getData(), columns, null, null, null);
		// Resolves the picked content Uri to a file path through the MediaStore DATA column. It
		// reads only the image bounds first, then decodes with a sample size chosen so the longer
		// side shrinks to about 200 pixels or less. A source with no row or no file path there, or
		// a file that can't be decoded, gives nothing to paste, and the screen leaves photo mode.
		if (c == null || !c.moveToFirst() || c.getString(0) == null) {
			if (c != null) {
				c.close();
			}
			back_return_mode();
			return;
		}
		File picturefile = new File(c.getString(0));
		try {
			// 高速に処理するためにBitmapを直接生成しない
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturefile.getPath(), options);
			int scaleW, scaleH;
			// アスペクト比に応じて編集画像の出力サイズを変更
			if (options.outWidth > options.outHeight) {
				// Example with a 3000×2000 landscape image: scaleW = 3000/200 + 1 = 16. The short
				// side's target is 200*2000/3000 = 133, so scaleH = 2000/133 + 1 = 16. Sampling by
				// 16 gives about 187×125.
				scaleW = (options.outWidth / 200) + 1;
				scaleH = (options.outHeight / (200 * options.outHeight / options.outWidth)) + 1;
			} else {
				scaleW = (options.outWidth / (200 * options.outWidth / options.outHeight)) + 1;
				scaleH = (options.outHeight / 200) + 1;
			}
			// The larger factor wins, so both sides fit within their target.
			int scale = Math.max(scaleW, scaleH);
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			photoBitmap = BitmapFactory.decodeFile(picturefile.getPath(), options);
			if (photoBitmap == null) {
				c.close();
				back_return_mode();
				return;
			}
			
			System.gc();
			overlay.setImageBitmap(photoBitmap);
			overlay.setVisibility(View.VISIBLE);

		} catch (OutOfMemoryError e) {
			onOutOfMemory();
			return;
		}
		c.close();
	}


	/**
	 * cancel returns to GalleryActivity without saving and done starts the delayed save. ok and
	 * ok2 merge the active overlay into baseView by mode and restore the main toolbar. The back
	 * buttons discard through processCancel(false), and color opens the pen colour picker.
	 */
	public void onClick(View v) {
		if (v == cancel) {
			homebutton = false;
			Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
			if(getCameraIntentFlag == true ) {
				intent.putExtra("gallery", 0);
				getCameraIntentFlag = false;
			}
			startActivity(intent);
			memoryfree();
			finish();
		} else if (v == done) {
			// Only the first tap starts a save; saveflag stays set until the Handler has written
			// the file.
			if (saveflag == false) {
				saveflag = true;
				setWait();
			}
		} else if (v==serverupload) {
			serverUpload();
		} else if (v == back_return || v == back_return2) {
			processCancel(false);

		} else if (v == ok || v == ok2) {
			// ImageViewモード別
			if (STATE_MODE == STATE_LONGHAND) {
				// Freehand: baseView takes a copy of the drawing view's bitmap before that view
				// frees its memory.
				baseView.setBitmap(longhandView.getBitmap().copy(baseView.getBitmap().getConfig(), true));
				longhandView.memoryfree();
				System.gc();
			} else if (STATE_MODE == STATE_PHOTO) {
				try {
					System.gc();
					// Photo: the overlay's draw manager and the photo go to baseView.addDraw.
					// photoBitmap is recycled right after, so fileconvert decodes a fresh one for
					// the next photo.
					baseView.addDraw(overlay.getDrawManager(), photoBitmap);
					photoBitmap.recycle();
					System.gc();
				} catch (OutOfMemoryError e) {
					onOutOfMemory();
				}
				overlay.memoryfree();
				System.gc();
			} else if (STATE_MODE == STATE_TEXT) {
				// Text: the text view is first given the current base bitmap, then its rendered
				// bitmap is copied back into baseView.
				textoverlay.setBaseBitmap(baseView.getBitmap());
				System.gc();
				baseView.setBitmap(textoverlay.getBitmap().copy(baseView.getBitmap().getConfig(), true));
				textoverlay.memoryfree();
				System.gc();
			} else if (STATE_MODE == STATE_IMAGE) {
				// Stamp: only the stamp view's draw manager is passed; the bitmap argument is
				// null.
				baseView.addDraw(pasteimage.getDrawManager(), null);
				pasteimage.memoryfree();
				System.gc();
			} else if (STATE_MODE == STATE_FRAME) {
				// Frame: the frame view's composed bitmap replaces the base.
				baseView.setBitmap(pasteframe.getBitmap().copy(baseView.getBitmap().getConfig(), true));
				pasteframe.memoryfree();
				System.gc();
			} else if (STATE_MODE == STATE_EFFECT) {

			} else if (STATE_MODE == STATE_COMMENT) {
				// Comment: the bubble is drawn with the chosen Paint. Effect mode has nothing to
				// merge, since the effect was applied against baseView when it was chosen.
				baseView.addDrawComment(pastecomment.getDrawManager(), pastecomment.getPaint());
				pastecomment.memoryfree();
				System.gc();
			}
			// Returning to normal takes the same steps as back_return_mode.
			STATE_MODE = STATE_NORMAL;
			baseView.setVisibility(View.VISIBLE);
			viewHidden();
			linear1.setVisibility(View.VISIBLE);
			linear2.setVisibility(View.VISIBLE);
			horizontalScroll.setVisibility(View.VISIBLE);
			linear3.setVisibility(View.GONE);
			linear4.setVisibility(View.GONE);
		} else if (v == color) {
			penColorDialog.show();
		}
	}

	/**
	 * Tool buttons act on ACTION_DOWN rather than on release. Touches whose raw X lies within 50
	 * pixels of either screen edge are consumed and ignored; on a 480-wide display only 50 < x <
	 * 430 counts. Every event is consumed, and any ACTION_UP resets all six tool buttons to the
	 * normal background.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		if (v == edit) {
			if (event.getRawX() > 50 && event.getRawX() < (windowWidth - 50)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					edit.setBackgroundResource(R.drawable.btn_pressed);
					STATE_MODE = STATE_LONGHAND;
					// Freehand: the drawing view is initialised, given the current base bitmap and
					// shown with its own row, and the pen colour picker opens at once.
					longhandView.init(getApplicationContext());
					linear1.setVisibility(View.GONE);
					linear2.setVisibility(View.GONE);
					horizontalScroll.setVisibility(View.GONE);
					linear3.setVisibility(View.VISIBLE);
					linear4.setVisibility(View.GONE);
					longhandView.setVisibility(View.VISIBLE);
					longhandView.setBitmap(baseView.getBitmap());
					penColorDialog.show();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					edit.setBackgroundResource(R.drawable.btn_pressed);
				
				}
			} else {
				return true;
			}
		} else if ( v == comment ) {
			if(event.getRawX() > 50 && event.getRawX() < (windowWidth-50) ) {
				if (event.getAction() == MotionEvent.ACTION_DOWN ) {
					// A new QuickAction anchored to the button is built on each press, holding the
					// bubble and text items. commentPaste and onActivityResult dismiss this latest
					// one.
					qa = new QuickAction(v);
					qa.addActionItem(bubbleItem);
					qa.addActionItem(textItem);
					qa.setAnimStyle(5);
					qa.show();
					comment.setBackgroundResource(R.drawable.btn_pressed);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					comment.setBackgroundResource(R.drawable.btn_pressed);
				}
			} else {
				return true;
			}
		}  else if (v == gallery) {
			if (event.getRawX() > 50 && event.getRawX() < (windowWidth - 50)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					gallery.setBackgroundResource(R.drawable.btn_pressed);
					// The mode is set before the picker opens; onActivityResult finishes the photo
					// step when a result comes back.
					STATE_MODE = STATE_PHOTO;
					homebutton = false;
					Intent intent = new Intent();
					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, REQUEST_CODE);
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					gallery.setBackgroundResource(R.drawable.btn_pressed);
				}
			} else {
				return true;
			}
		} else if (v == image) {
			if (event.getRawX() > 50 && event.getRawX() < (windowWidth - 50)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					image.setBackgroundResource(R.drawable.btn_pressed);
					System.gc();
					// prepareImageDialog shows a spinner and then the stamp grid dialog.
					prepareImageDialog();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					image.setBackgroundResource(R.drawable.btn_pressed);
				}
			} else {
				return true;
			}

		} else if (v == frame) {
			if (event.getRawX() > 50 && event.getRawX() < (windowWidth - 50)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					frame.setBackgroundResource(R.drawable.btn_pressed);
					System.gc();
					prepareFrameDialog();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					frame.setBackgroundResource(R.drawable.btn_pressed);
				}
			} else {
				return true;
			}
		} else if (v == effect) {
			if (event.getRawX() > 50 && event.getRawX() < (windowWidth - 50)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					effect.setBackgroundResource(R.drawable.btn_pressed);
					// The position of each label here is the index that BitmapEffect.setEffect
					// receives.
					final CharSequence[] items = { getText(R.string.effect_white),
							getText(R.string.effect_white2),
							getText(R.string.effect_sepia), getText(R.string.effect_mono),
							getText(R.string.effect_nega), getText(R.string.effect_blue),
							getText(R.string.effect_sharpup),
							getText(R.string.effect_sharpdown),
							getText(R.string.effect_red), getText(R.string.effect_green) };
					new AlertDialog.Builder(this)
							.setTitle(R.string.effect)
							.setSingleChoiceItems(items, 0,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int item) {
											selectEffect = item;
										}
									})
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											try {
												System.gc();
												// The snapshot for cancel is taken first. If copying
												// runs out of memory, the handler returns and the
												// effect is not applied.
												preEffectBitmap = baseView.getBitmap().copy(baseView.getBitmap().getConfig(), true);
												System.gc();
												
											} catch (OutOfMemoryError e) {
												onOutOfMemory();
												return;
											}
											mBitmapEffect.setEffect(baseView.getBitmap(), baseView, selectEffect);
											selectEffect = 0;
											STATE_MODE = STATE_EFFECT;
											linear1.setVisibility(View.GONE);
											linear2.setVisibility(View.GONE);
											horizontalScroll.setVisibility(View.GONE);
											linear3.setVisibility(View.GONE);
											linear4.setVisibility(View.VISIBLE);
											dialog.cancel();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									})
							// Cancelling (the cancel button or Back) forgets the tapped item, so
							// the next OK applies the first item that the dialog shows as chosen.
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											selectEffect = 0;
										}
									}).show();

				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					effect.setBackgroundResource(R.drawable.btn_pressed);
					
				}
			} else {
				return true;
			}
		}

		// Runs for every touched view, so a release anywhere clears the pressed look left by
		// ACTION_DOWN or ACTION_MOVE.
		if (event.getAction() == MotionEvent.ACTION_UP) {
				effect.setBackgroundResource(R.drawable.btn_normal);
				edit.setBackgroundResource(R.drawable.btn_normal);
				comment.setBackgroundResource(R.drawable.btn_normal);
				image.setBackgroundResource(R.drawable.btn_normal);
				gallery.setBackgroundResource(R.drawable.btn_normal);
				frame.setBackgroundResource(R.drawable.btn_normal);
		}
		return true;
	}

	private void textSettingDone(TextDataManager mTextDataManager) {
		textoverlay.setTextDataManager(mTextDataManager);
		textoverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns to normal mode without merging. The overlays are only hidden, not freed, and the
	 * main toolbar comes back.
	 */
	private void back_return_mode() {
		STATE_MODE = STATE_NORMAL;
		baseView.setVisibility(View.VISIBLE);
		viewHidden();
		linear1.setVisibility(View.VISIBLE);
		linear2.setVisibility(View.VISIBLE);
		horizontalScroll.setVisibility(View.VISIBLE);
		linear3.setVisibility(View.GONE);
		linear4.setVisibility(View.GONE);
	}

	/**
	 * セーブ
	 * 
	 */

	public boolean save() {
		// Overwrites filename with the base bitmap as PNG, where the quality argument has no
		// effect. Returns false when the file could not be written.
		try {
			FileOutputStream out = new FileOutputStream(filename);
			baseView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);

			out.flush();
			out.close();

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The menu key falls through to the default handling. Back in a tool mode leaves that tool:
	 * effect mode restores the snapshot, and the other modes just hide their overlay. Back in
	 * normal mode asks whether to save before returning to GalleryActivity, and both back cases
	 * return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				result = super.onKeyDown(keyCode, event);
			} else if (STATE_MODE != STATE_NORMAL) {
				if (STATE_MODE == STATE_EFFECT) {
					processCancel(false);
				} else {
					back_return_mode();
				}
				return false;
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.process_end)
						.setPositiveButton(R.string.save,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										if (STATE_MODE == STATE_LONGHAND) {
											baseView.setBitmap(longhandView.getBitmap());
										} else if (STATE_MODE == STATE_PHOTO) {
											try {
												System.gc();
												baseView.addDraw(overlay.getDrawManager(), photoBitmap);
												photoBitmap.recycle();
												System.gc();
											} catch (OutOfMemoryError e) {
												onOutOfMemory();
												return;
											}
										} else if (STATE_MODE == STATE_TEXT) {
			
										} else if (STATE_MODE == STATE_IMAGE) {
											baseView.addDraw(pasteimage.getDrawManager(), null);
										} else if (STATE_MODE == STATE_FRAME) {
											baseView.setBitmap(pasteframe.getBitmap());
										} else if (STATE_MODE == STATE_EFFECT) {

										} else if (STATE_MODE == STATE_COMMENT) {
											baseView.addDrawComment(pastecomment.getDrawManager(), pastecomment.getPaint());
											pastecomment.memoryfree();
											System.gc();
										}
										// After any merge, the file is written and the screen
										// navigates like the cancel button, carrying "gallery"=0
										// when opened from the camera. The held bitmaps are
										// recycled before finishing. A file that could not be
										// written keeps the screen open.
										if (!save()) {
											Toast.makeText(getApplicationContext(), R.string.saveerror, Toast.LENGTH_SHORT).show();
											return;
										}
										homebutton = false;
										Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
										if(getCameraIntentFlag == true ) {
											intent.putExtra("gallery", 0);
											getCameraIntentFlag = false;
										}
										startActivity(intent);
										memoryfree();
										finish();
									}
								})
						.setNeutralButton(R.string.no_save,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Leaves without writing, so the file keeps its last saved
										// state.
										homebutton = false;
										Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
										if(getCameraIntentFlag == true ) {
											intent.putExtra("gallery", 0);
											getCameraIntentFlag = false;
										}
										startActivity(intent);
										memoryfree();
										finish();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).show();
				return false;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// 画像ビューの非表示
	private void viewHidden() {
		// Hides every overlay view; callers then show the one view the next mode needs.
		overlay.setVisibility(View.GONE);
		textoverlay.setVisibility(View.GONE);
		longhandView.setVisibility(View.GONE);
		pasteimage.setVisibility(View.GONE);
		pasteframe.setVisibility(View.GONE);
		pastecomment.setVisibility(View.GONE);
	
	}

	/**
	 * menu is true only when called from MENU_CLEAR. In freehand mode with menu false, the mode
	 * ends only when longhandView.cacheLoad() returns true; otherwise the user stays in freehand.
	 * In effect mode with menu false, the pre-effect snapshot preEffectBitmap goes back into baseView.
	 */
	private void processCancel(boolean menu) {
		if (STATE_MODE == STATE_LONGHAND) {
			if (menu == false) {
				if (longhandView.cacheLoad()) {
					longhandView.PathClear();
					back_return_mode();
				}
			} else {
				longhandView.PathClear();
				back_return_mode();
			}
		} else if (STATE_MODE == STATE_PHOTO) {
			back_return_mode();
		} else if (STATE_MODE == STATE_TEXT) {
			back_return_mode();
		} else if (STATE_MODE == STATE_IMAGE) {
			back_return_mode();
		} else if (STATE_MODE == STATE_FRAME) {
			// The frame view's image is cleared before the mode is left.
			pasteframe.setImageBitmap(null);
			back_return_mode();
		} else if (STATE_MODE == STATE_EFFECT) {
			if (!menu) {
				try {
					System.gc();
					baseView.setBitmap(preEffectBitmap);
					System.gc();
				} catch (OutOfMemoryError e) {
					onOutOfMemory();
					return;
				}
			}
			back_return_mode();
		} else if (STATE_MODE == STATE_COMMENT) {
			back_return_mode();
		}
	}

	/**
	 * Grid adapter for the stamp dialog. Its count is imageStampTotal, so the upload-based limit
	 * trims the end of the list. Cells are 80×80, and thumbnails load through ImageFrameAsyncTask
	 * unless releaseflag is set. Clicking a stamp closes the dialog, loads that resource into
	 * pasteimage and enters STATE_IMAGE.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return imageStampTotal;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ImageView imageView;

			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(80, 80));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(3, 3, 3, 3);
			} else {
				imageView = (ImageView) convertView;

			}
	
			if (position < imageStampTotal) {
			
				// With 33 visible stamps, positions 28 to 32 use CENTER_INSIDE instead of the crop
				// set on creation.
				if (position >= getCount() - 5) {
					// 末尾5件のImageViewの倍率を処理
					imageView.setLayoutParams(new GridView.LayoutParams(80, 80));
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				} else {
					// 通常のImageViewの倍率を処理
					imageView.setLayoutParams(new GridView.LayoutParams(80, 80));
				}

				// The tag records the resource id, as a string, of the item this cell is showing.
				imageView.setTag(Integer.toString(images.getResourceId(position, 0)));

				if (releaseflag != true) {
					ImageFrameAsyncTask mImageFrameAsyncTask = new ImageFrameAsyncTask(imageView, mContext);
					mImageFrameAsyncTask.execute(images.getResourceId(position, 0));
				} else {
					imageView.setImageDrawable(null);
				}

				System.gc();
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mImageDialog.cancel();
						System.gc();
						try {
							// Loading the stamp image can run out of memory; in that case the mode
							// and toolbars stay unchanged.
							pasteimage.setImageResourceId(images.getResourceId(position, 0));
						} catch (OutOfMemoryError e) {
							onOutOfMemory();
							return;
						}
						pasteimage.invalidate();
						STATE_MODE = STATE_IMAGE;
						linear1.setVisibility(View.GONE);
						linear2.setVisibility(View.GONE);
						horizontalScroll.setVisibility(View.GONE);
						linear3.setVisibility(View.GONE);
						linear4.setVisibility(View.VISIBLE);
						pasteimage.setVisibility(View.VISIBLE);
					}
				});
			}

			return imageView;
		}
	}

	/**
	 * Grid adapter for the frame dialog, listing every frame in 80×106 cells. Once releaseflag is
	 * set, cells are cleared instead of loaded.
	 */
	public class FrameAdapter extends BaseAdapter {
		private Context mContext;

		public FrameAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return frames.length();
		}

		public Object getItem(int position) {
			
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ImageView imageView;

		
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(80, 106));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(3, 3, 3, 3);
			} else {
				imageView = (ImageView) convertView;
			}

			if (releaseflag != true) {
				imageView.setTag(Integer.toString(frames.getResourceId(position, 0)));
				if (releaseflag != true) {
					ImageFrameAsyncTask mImageFrameAsyncTask = new ImageFrameAsyncTask(imageView, mContext);
					mImageFrameAsyncTask.execute(frames.getResourceId(position, 0));
				} else {
					imageView.setImageDrawable(null);
				}
			} else {
				imageView.setImageDrawable(null);
			}

			imageView.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Choosing a frame hides baseView and shows pasteframe instead. pasteframe
					// gets the base bitmap first and then the frame resource, and the screen
					// enters STATE_FRAME.
					mFrameDialog.cancel();
					STATE_MODE = STATE_FRAME;
					baseView.setVisibility(View.GONE);
					linear1.setVisibility(View.GONE);
					linear2.setVisibility(View.GONE);
					horizontalScroll.setVisibility(View.GONE);
					linear3.setVisibility(View.GONE);
					linear4.setVisibility(View.VISIBLE);
					pasteframe.setVisibility(View.VISIBLE);
					pasteframe.setBitmap(baseView.getBitmap());
					System.gc();
					try {
						pasteframe.setImageResourceId(frames.getResourceId(position, 0));
					} catch (OutOfMemoryError e) {
						onOutOfMemory();
						return;
					}
					pasteframe.invalidate();
				}
			});

			return imageView;
		}
	}

	/**
	 * Shows the shared out-of-memory alert only when it is not already showing. Any failure while
	 * showing it is swallowed.
	 */
	@Override
	public void onOutOfMemory() {
		try {
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
				System.gc();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 保存待機ダイアログの表示
	 * 
	 */

	private void setWait() {
		// Shows the saving spinner and starts a thread running this activity's run(). The Handler
		// later dismisses whatever waitDialog holds at that moment.
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getText(R.string.now_saving));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (waitDialog != null) {
			waitDialog.show();
		}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 保存処理の実行スレッド
	 * 
	 */

	public void run() {
		// Waits two seconds off the UI thread, then posts to the Handler, which does the actual
		// save on its own thread.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * スタンプ選択時の待機ダイアログ表示
	 * 
	 */

	private void prepareImageDialog() {
		// The spinner is shown here, and ImageProcess closes it in the same call right after
		// showing the stamp dialog.
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getText(R.string.prepare_image));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		ImageProcess();
	}

	/**
	 * フレーム選択時の待機ダイアログ表示
	 * 
	 */

	private void prepareFrameDialog() {
		// Same sequence as prepareImageDialog, but for the frame dialog.
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(getText(R.string.prepare_frame));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		FrameProcess();
	}

	/**
	 * 画像スタンプダイアログの表示
	 * 
	 */

	private void ImageProcess() {
		mImageDialog.show();
		waitDialog.dismiss();
		waitDialog = null;
	}

	/**
	 * 画像フレームダイアログの表示
	 * 
	 */

	private void FrameProcess() {
		mFrameDialog.show();
		waitDialog.dismiss();
		waitDialog = null;
	}

	/**
	 * ColorPickerのOnSelectColor処理
	 * 
	 */

	class OnSelectColorListener implements ColorPickerDialog.OnSelectColorListener {
		/**
		 * Applies the picked pen colour and stroke width to the freehand view.
		 */
		public void onSelectColor(Paint paint) {
			longhandView.setColor(paint.getColor());
			longhandView.setStrokeWidth(paint.getStrokeWidth());
		}
	}

	/**
	 * Recycles the three bitmaps this activity holds. The isRecycled checks make repeated calls,
	 * such as onDestroy after a back-key exit, do nothing more.
	 */
	public void memoryfree() {
		if (mPreBitmap != null && mPreBitmap.isRecycled() != true) {
			mPreBitmap.recycle();
		}
		if (preEffectBitmap != null && preEffectBitmap.isRecycled() != true) {
			preEffectBitmap.recycle();
		}
		if (photoBitmap != null && photoBitmap.isRecycled() != true) {
			photoBitmap.recycle();
		}
	}
}
