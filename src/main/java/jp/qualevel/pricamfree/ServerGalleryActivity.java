/*
 * Shows a paged grid of nine server photos and lets the user switch between newest, most liked,
 * own-account, per-country and saved-favorite listings. Each tab handler highlights its button,
 * installs a fresh ImageAdapter, sets mode and calls pageChanged. pageChanged replaces the shared
 * static ServerData and starts a ListDataAsyncTask with page, page size, account, sort field and
 * country code. ImageAdapter reads that ServerData for every cell and starts one
 * ImageListAsyncTask per thumbnail. Opening another screen passes mode, page, country and account
 * as extras, which onCreate reads back and onResume turns into a reload. The homebutton flag
 * decides whether onStop only finishes the screen or also ends the process.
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
import android.content.res.TypedArray;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.pricamera.lib.ActionItem;
import jp.qualevel.pricamera.lib.QuickAction;
import jp.qualevel.pricamfree.dao.FavoriteDao;
import jp.qualevel.pricamfree.data.FavoriteData;
import jp.qualevel.pricamfree.data.ServerData;
import jp.qualevel.pricamfree.data.ServerItemListData;
import jp.qualevel.pricamfree.task.ImageListAsyncTask;
import jp.qualevel.pricamfree.task.ListDataAsyncTask;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.ImageCache;
import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;

import mediba.ad.sdk.android.MasAdView;

/**
 * Serves as the click listener for every toolbar and paging button, and as the out-of-memory
 * callback that shows a warning dialog.
 */
public class ServerGalleryActivity extends Activity implements OnClickListener,
		OnOutOfMemoryListener {
	/**
	 * Static so setServerData can replace it from outside an instance. pageChanged swaps in a new
	 * empty ServerData before each request, so anything reading it must cope with items that are
	 * not there yet.
	 */
	private static ServerData mServerData;
	private ImageAdapter imageadapter;
	/**
	 * g and the two arrow buttons are static, so they hold the views of whichever instance
	 * assigned them last; onResume and onCreate reassign them.
	 */
	private static GridView g;
	private ImageView countryImage;
	private static ImageButton galleryleft;
	private static ImageButton galleryright;
	private static int pagemax = 0;
	/**
	 * While true, a thumbnail whose download cannot start keeps its spinning wait bar instead of
	 * showing the fallback image right away.
	 */
	private static boolean dealWait = false;
	private boolean shareflag = false;
	private boolean deleteflag = false;
	private int pageNumber = 1;
	/**
	 * Set to 9 in onCreate and by every tab click, matching the nine cells ImageAdapter always
	 * reports.
	 */
	private int per_page = 1;
	private int width;
	private int height;
	private TextView gallerynumberview;
	private ProgressBar progressbar;
	private TextView gallerytitleview;
	private Button server_gallery_new;
	private Button server_gallery_popular;
	private Button btn_server_favorite;
	private ImageButton camerabutton;
	private Button server_gallery_account;
	private Button server_gallery_country;
	private ImageButton gallerybutton;
	private Dialog mDialog;
	private Dialog mDialogAccountDelete;
	private Dialog mDialogAccountList;
	private Dialog mAttentionDialog;
	private TypedArray flags;
	private Dialog mDialogCountryList;
	private String[] country_names;
	private String[] country_codes;
	private AlertDialog mOutOfMemoryAlertDialog;
	private QuickAction qa;
	private ActionItem item1;
	private ActionItem item2;

	/**
	 * Listing modes kept in mode, sent in the "mode" extra and compared in pageChanged to pick the
	 * request parameters.
	 */
	public final int SERVER_GALLERY_POPULAR = 0;
	public final int SERVER_GALLERY_NEW = 1;
	public final int SERVER_GALLERY_CAMERA = 2;
	public final int SERVER_GALLERY_ACCOUNT = 3;
	public final int SERVER_GALLERY_COUNTRY_NEW = 4;
	public final int SERVER_GALLERY_COUNTRY_POPULAR = 5;
	public final int SERVER_GALLERY_FAVORITE = 6;
	private int mode = SERVER_GALLERY_POPULAR;
	/**
	 * Read from the "myPhotoFlag" extra; when true, onResume reopens the own-account listing
	 * whatever mode holds.
	 */
	private boolean photoflag = false;
	/**
	 * Upload results read from extras in onCreate and shown once by uploadDialog; date packs three
	 * numeric fields as decimal digits.
	 */
	private boolean uploadsuccess = false;
	private int today = 0;
	private int total = 0;
	private long date = 0;
	private int heightWindow;
	private int widthWindow;
	/**
	 * Current country filter; the favorite listing reuses it for the chosen favorite's country
	 * code.
	 */
	private String country_code = "";
	private String favoriteAccount = "";
	private final int COUNTRY_NEW = 0;
	private final int COUNTRY_POPULAR = 1;
	private List<FavoriteData> mList = new ArrayList<FavoriteData>();
	/**
	 * Set in onStop so that cells drawn afterwards clear their image instead of starting
	 * downloads; onCreate resets it to false.
	 */
	private boolean releaseflag = false;
	/**
	 * True means leaving this screen counts as leaving the app, and onStop then ends the process.
	 * Every in-app navigation clears it first, and onResume sets it back to true.
	 */
	private boolean homebutton = true;
	private String dirList = new String();
	private File subDir;
	private final int MENU_HELP = 1;
	private final int MENU_TERMS = 2;
	private final int MENU_LOGOUT = 3;

	/**
	 * Static setters let code outside an instance update the shared page count, listing data and
	 * wait flag.
	 */
	public static void setPagemax(int mpagemax) {
		ServerGalleryActivity.pagemax = mpagemax;
	}

	public static void setServerData(ServerData mServerdata) {
		ServerGalleryActivity.mServerData = mServerdata;
	}

	public static void setDealWait(boolean mdealWait) {
		ServerGalleryActivity.dealWait = mdealWait;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Three menu ids handled by onOptionsItemSelected: help screen, terms dialog and logout.
		menu.add(0, MENU_HELP, 0, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, MENU_TERMS, 0, R.string.new_account_terms).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_LOGOUT, 0, R.string.btn_server_logout).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops cached thumbnails whenever the screen leaves the foreground; onStop clears the
		// cache again.
		ImageCache.clearCache();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case MENU_HELP:
			// Cleared so the stop caused by the help screen covering this one does not end the
			// process.
			homebutton = false;
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		case MENU_TERMS:
			terms();
			break;
		case MENU_LOGOUT:
			logout();
			break;
		}
		return true;
	}

	private void terms() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflates the terms layout into a dialog with one OK button that cancels it. The dialog
		// is kept in mDialog, the same field uploadDialog uses.
		View layout = inflater.inflate(R.layout.terms, (ViewGroup) findViewById(R.id.termsdialog));
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle(R.string.new_account_terms).setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						dialog.cancel();
					}
				});
		mDialog = ad.create();
		mDialog.show();
	}

	private void logout() {
		SharedPreferences pref = this.getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// ログイン状態を解除する
		editor.putBoolean("login", false);
		editor.commit();
		// Calls the lifecycle methods directly after the login flag is committed. homebutton is
		// still true at this point, so onStop takes its branch that restarts the package and exits
		// the process.
		this.onPause();
		this.onStop();
		this.onDestroy();
		this.finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On displays wider than 480 pixels the five tab buttons each get one fifth of the width
		// and keep their laid-out height. For example, 720 pixels gives 144 per button. The height
		// is read here because the buttons have been measured once the window has focus.
		if (widthWindow > 480) {
			LinearLayout.LayoutParams params = null;
			params = new LinearLayout.LayoutParams(widthWindow / 5, server_gallery_new.getHeight());
			server_gallery_new.setLayoutParams(params);
			server_gallery_popular.setLayoutParams(params);
			btn_server_favorite.setLayoutParams(params);
			server_gallery_account.setLayoutParams(params);
			server_gallery_country.setLayoutParams(params);
		}
	}

	private boolean next_back_flag = true;

	/**
	 * Dims an arrow (alpha 64) when there is no page in that direction and shows it fully (255)
	 * otherwise. With 3 total pages, page 1 dims left, page 3 dims right and page 2 lights both. A
	 * single page dims both arrows.
	 */
	public void buttonAlpha() {
		if (pageNumber == 1 && mServerData.getTotal_pages() > 1) {
			galleryleft.setAlpha(64);
			galleryright.setAlpha(255);
		} else if (pageNumber == mServerData.getTotal_pages() && mServerData.getTotal_pages() > 1) {
			galleryleft.setAlpha(255);
			galleryright.setAlpha(64);
		} else if (mServerData.getTotal_pages() > 1) {
			galleryleft.setAlpha(255);
			galleryright.setAlpha(255);
		} else {
			galleryleft.setAlpha(64);
			galleryright.setAlpha(64);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ImageCache.clearCache();
		// Stops ImageAdapter from starting downloads for any cell drawn after this point.
		releaseflag = true;
		System.gc();
		// The screen always finishes when stopped, so getting back to it needs a new Intent
		// carrying the extras onCreate reads.
		this.finish();
		// homebutton is still true only when no in-app navigation came before the stop. In that
		// case the package is restarted and the process exits; any exception there is ignored.
		if (homebutton == true) {
			try {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
				System.exit(0);
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		homebutton = true;
		// Re-reads the grid into the static g. The row spacing leaves room for three rows of cell
		// height: on a 480 by 800 display, width is 160, height is 212 and the spacing is (800 -
		// 636) / 8 = 20 pixels.
		g = (GridView) findViewById(R.id.gridview);
		g.setVerticalSpacing((heightWindow - (height * 3)) / 8);
		// Shows the upload result once; uploadDialog clears the flag afterwards.
		if (uploadsuccess) {
			uploadDialog();
		}
		// serverXxx() only reloads when the mode differs, so set a different mode first
		if (photoflag) {
			// photoflag takes priority over mode, so coming back from one's own photo reopens the
			// account listing.
			mode = SERVER_GALLERY_NEW;
			serverAccount();
		} else if (mode == SERVER_GALLERY_NEW) {
			mode = SERVER_GALLERY_POPULAR;
			serverNew();
		} else if (mode == SERVER_GALLERY_POPULAR) {
			mode = SERVER_GALLERY_NEW;
			serverPopular();
		} else if (mode == SERVER_GALLERY_COUNTRY_NEW) {
			mode = SERVER_GALLERY_NEW;
			countryImage.setImageResource(flags.getResourceId(country_code_to_index(country_code), country_codes.length - 1));
			countryImage.setVisibility(View.VISIBLE);
			serverCountryNew(country_code);
		} else if (mode == SERVER_GALLERY_COUNTRY_POPULAR) {
			// Restores the flag next to the header, which onCreate hides. country_code must be
			// non-null here because country_code_to_index calls equals on it.
			mode = SERVER_GALLERY_NEW;
			countryImage.setImageResource(flags.getResourceId(country_code_to_index(country_code), country_codes.length - 1));
			countryImage.setVisibility(View.VISIBLE);
			serverCountryPopular(country_code);
		} else if (mode == SERVER_GALLERY_FAVORITE) {
			mode = SERVER_GALLERY_NEW;
			countryImage.setImageResource(flags.getResourceId(country_code_to_index(country_code), country_codes.length - 1));
			countryImage.setVisibility(View.VISIBLE);
			serverFavorite(country_code, favoriteAccount);
		}
		buttonAlpha();
	}

	private void uploadDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.upload_dialog, (ViewGroup) findViewById(R.id.uploaddialog));
		TextView uploadcount = (TextView) layout.findViewById(R.id.uploadcount);
		// Splits date into three fields. date / 10000 keeps the digits above the last four, date %
		// 10000 / 100 takes the next two, and the final % 100 takes the last two. They are printed
		// with slashes, followed by today's and the total upload counts.
		uploadcount.setText(" Today:" + date / 10000 + "/" + date % 10000 / 100 + "/" + (date % 10000) % 100 + "\n TodayPhoto:"
				+ today + "\n TotalPhoto:" + total);
		TextView overcount = (TextView) layout.findViewById(R.id.overcount);
		ImageView overimage = (ImageView) layout.findViewById(R.id.overimage);
		ImageView overimageEmblem = (ImageView) layout.findViewById(R.id.overimageEmblem);
		// Only the medal totals (1, 10, 50, 100, 250, 500, 1000, 1500, 2000) enter this block. Each
		// shows the item-earned text with its own decoration and medal image; other totals keep the
		// layout's defaults.
		if (total == 1 || total == 10 || total == 50 || total == 100 || total == 250 || total == 500
				|| total == 1000 || total == 1500 || total == 2000) {
			overcount.setText(getResources().getString(
					R.string.dialog_get_item));
			if (total == 1) {
				overimage.setImageResource(R.drawable.decoration_01);
				overimageEmblem.setImageResource(R.drawable.medal_01);
			} else if (total == 10) {
				overimage.setImageResource(R.drawable.decoration_02);
				overimageEmblem.setImageResource(R.drawable.medal_10);
			} else if (total == 50) {
				overimage.setImageResource(R.drawable.decoration_03);
				overimageEmblem.setImageResource(R.drawable.medal_50);
			} else if (total == 100) {
				overimage.setImageResource(R.drawable.decoration_04);
				overimageEmblem.setImageResource(R.drawable.medal_100);
			} else if (total == 250) {
				overimage.setImageResource(R.drawable.decoration_05);
				overimageEmblem.setImageResource(R.drawable.medal_250);
			} else if (total == 500) {
				overimage.setImageResource(R.drawable.decoration_06);
				overimageEmblem.setImageResource(R.drawable.medal_500);
			} else if (total == 1000) {
				overimage.setImageResource(R.drawable.decoration_07);
				overimageEmblem.setImageResource(R.drawable.medal_1000);
			} else if (total == 1500) {
				overimage.setImageResource(R.drawable.decoration_08);
				overimageEmblem.setImageResource(R.drawable.medal_1500);
			} else if (total == 2000) {
				overimage.setImageResource(R.drawable.decoration_09);
				overimageEmblem.setImageResource(R.drawable.medal_2000);
			}
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle(R.string.server_upload_success).setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						dialog.cancel();
					}
				});
		// Shares mDialog with the terms dialog, so the field holds whichever of the two was opened
		// last.
		mDialog = ad.create();
		mDialog.show();
		// Cleared so that later onResume calls do not show the dialog again.
		uploadsuccess = false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which follows below.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 画面サイズ
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		// Cell size is one third of the screen width, with height 1.33 times that. A
		// 480-pixel-wide screen gives 160 by 212, truncated to int.
		width = d.getWidth() / 3;
		height = (int) (width * 1.33);
		heightWindow = d.getHeight();
		widthWindow = d.getWidth();
		// Defaults that the extras read below override when present.
		mode = SERVER_GALLERY_NEW;
		pageNumber = 1;
		per_page = 9;
		// flags, country_names and country_codes are indexed together, so position i in each array
		// must describe the same country.
		flags = getResources().obtainTypedArray(R.array.country_flags);
		country_names = getResources().getStringArray(R.array.country_name);
		country_codes = getResources().getStringArray(R.array.country_code);
		setContentView(R.layout.servergallery);

		MasAdView mad = new MasAdView(this);
		// マスダミーモード
		mad.testMode(false);

		LinearLayout lmad = (LinearLayout) findViewById(R.id.bottom_ad);
		// The ad view is appended to the bottom bar layout.
		lmad.addView(mad);

		// クライアント呼び出し元取得
		Intent intent = getIntent();

		// These keys match the extras ImageAdapter sends when it opens a photo, so they carry the
		// listing state back in.
		pageNumber = intent.getIntExtra("gallery", pageNumber);
		photoflag = intent.getBooleanExtra("myPhotoFlag", false);
		mode = intent.getIntExtra("mode", mode);
		// getStringExtra yields null when the extra is absent, and the country lookups need a
		// non-null code.
		country_code = intent.getStringExtra("country_code");
		favoriteAccount = intent.getStringExtra("account");

		galleryleft = (ImageButton) findViewById(R.id.galleryleft);
		galleryright = (ImageButton) findViewById(R.id.galleryright);
		btn_server_favorite = (Button) findViewById(R.id.btn_server_favorite);
		gallerynumberview = (TextView) findViewById(R.id.gallerynumber);
		gallerytitleview = (TextView) findViewById(R.id.gallerytitle);
		server_gallery_new = (Button) findViewById(R.id.server_gallery_new);
		server_gallery_popular = (Button) findViewById(R.id.server_gallery_popular);
		camerabutton = (ImageButton) findViewById(R.id.shootbutton);
		server_gallery_account = (Button) findViewById(R.id.server_gallery_account);
		server_gallery_country = (Button) findViewById(R.id.server_gallery_country);
		gallerybutton = (ImageButton) findViewById(R.id.gallerybutton);
		// The header shows the gallery label and page number until a listing call replaces it.
		gallerynumberview.setText(getText(R.string.gallery) + "-" + Integer.toString(pageNumber));

		nullphoto = (TextView) findViewById(R.id.textNullPhoto);
		countryImage = (ImageView) findViewById(R.id.countryImage);

		galleryleft.setOnClickListener(this);
		galleryright.setOnClickListener(this);
		gallerybutton.setOnClickListener(this);
		server_gallery_new.setOnClickListener(this);
		server_gallery_popular.setOnClickListener(this);
		camerabutton.setOnClickListener(this);
		server_gallery_account.setOnClickListener(this);
		server_gallery_country.setOnClickListener(this);
		btn_server_favorite.setOnClickListener(this);

		// Initial highlight only; whichever loader onResume calls sets the highlight again.
		server_gallery_popular.setBackgroundResource(R.drawable.btn_long_pressed);

		progressbar = (ProgressBar) findViewById(R.id.galleryprogress);
		progressbar.setVisibility(View.GONE);
		nullphoto.setVisibility(View.GONE);
		countryImage.setVisibility(View.GONE);

		// Built once here and shown by onOutOfMemory.
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(this);
		System.gc();

		// Upload results for the dialog that onResume shows when uploadsuccess is true.
		uploadsuccess = intent.getBooleanExtra("uploadsuccess", false);
		today = intent.getIntExtra("today", 0);
		total = intent.getIntExtra("total", 0);
		date = intent.getLongExtra("date", 0);
		releaseflag = false;

		// setup the item which will be added to
		// the action quick action view
		item1 = new ActionItem();

		// item1 and item2 are built once and reused by every QuickAction the country button
		// creates. Each opens the country list with new or popular ordering.
		item1.setTitle(getText(R.string.btn_server_new).toString());
		item1.setIcon(getResources().getDrawable(R.drawable.server_menu_new));
		item1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				country(COUNTRY_NEW);
			}
		});

		item2 = new ActionItem();

		item2.setTitle(getText(R.string.btn_server_popular).toString());
		item2.setIcon(getResources().getDrawable(R.drawable.server_menu_popular));
		item2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				country(COUNTRY_POPULAR);
			}
		});
	}

	/**
	 * 
	 * 国選択
	 * 
	 */
	private void country(final int new_or_popular) {
		// Builds a dialog listing country_names. Choosing a row maps its position to
		// country_codes, shows that flag, loads the chosen ordering for the country, then closes
		// both the dialog and the quick action.
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.countrylistdialog, (ViewGroup) findViewById(R.id.countrylistlayout));
		ListView mListView = (ListView) layout.findViewById(R.id.countrylist);

		List<String> CountryList = new ArrayList<String>();

		for (int i = 0; i < country_names.length; i++) {
			CountryList.add(country_names[i]);
		}
		CountryAdapter mCountryAdapter = new CountryAdapter(this, R.layout.countrylistdialog, CountryList);
		mListView.setAdapter(mCountryAdapter);

		// アイテムがクリックされたときの処理
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes country_codes directly, which relies on the two arrays
				// being in the same order.
				country_code = country_codes[position];
				countryImage.setImageResource(flags.getResourceId(country_code_to_index(country_code), country_codes.length - 1));
				countryImage.setVisibility(View.VISIBLE);
				// The country button already reset pageNumber to 1 before this list opened, so the
				// first page loads.
				if (new_or_popular == COUNTRY_NEW) {
					serverCountryNew(country_code);
				}
				if (new_or_popular == COUNTRY_POPULAR) {
					serverCountryPopular(country_code);
				}
				if (mDialogCountryList != null) {
					mDialogCountryList.dismiss();
				}
				if (qa != null) {
					qa.dismiss();
				}
			}
		});

		AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle(R.string.dialog_select_country_title)
				.setView(layout).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						dialog.cancel();
					}
				});
		mDialogCountryList = ad.create();
		mDialogCountryList.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean return_value = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first leaves share or delete mode and restores the page header; only when
			// neither mode is active does it leave the screen.
			if (this.shareflag) {
				shareflag = false;
				gallerynumberview.setVisibility(View.VISIBLE);
				gallerytitleview.setText("");
			} else if (this.deleteflag) {
				deleteflag = false;
				gallerynumberview.setVisibility(View.VISIBLE);
				gallerytitleview.setText("");
			} else {
				// Marks the exit as in-app so onStop finishes the screen without ending the
				// process.
				homebutton = false;
				return_value = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			return_value = super.onKeyDown(keyCode, event);
			break;
		}
		return return_value;
	}

	private TextView nullphoto;

	public void onClick(View v) {
		if (v == galleryleft) {
			// The left arrow acts only above page 1 and the right arrow only below the server's
			// total page count; both also require next_back_flag.
			if (pageNumber > 1 && next_back_flag) {
				pageNumber--;
				gallerynumberview.setText(getText(R.string.friends_gallery) + "-" + Integer.toString(pageNumber));
				// The country modes send country_code with a page request, and favourites also page
				// through the chosen favourite's account. The four-argument form used for the other
				// modes sends an empty country and Common.getACCOUNT() as the account.
				if (mode == SERVER_GALLERY_COUNTRY_NEW || mode == SERVER_GALLERY_COUNTRY_POPULAR) {
					pageChanged(pageNumber, per_page, mode, Common.getACCOUNT(), country_code);
				} else if (mode == SERVER_GALLERY_FAVORITE) {
					pageChanged(pageNumber, per_page, mode, favoriteAccount, country_code);
				} else {
					pageChanged(pageNumber, per_page, mode, Common.getACCOUNT());
				}
				buttonAlpha();
			}
		} else if (v == galleryright) {
			if (pageNumber < mServerData.getTotal_pages() && next_back_flag) {
				pageNumber++;
				gallerynumberview.setText(getText(R.string.friends_gallery) + "-" + Integer.toString(pageNumber));
				if (mode == SERVER_GALLERY_COUNTRY_NEW || mode == SERVER_GALLERY_COUNTRY_POPULAR) {
					pageChanged(pageNumber, per_page, mode, Common.getACCOUNT(), country_code);
				} else if (mode == SERVER_GALLERY_FAVORITE) {
					pageChanged(pageNumber, per_page, mode, favoriteAccount, country_code);
				} else {
					pageChanged(pageNumber, per_page, mode, Common.getACCOUNT());
				}
				buttonAlpha();
			}
		} else if (v == btn_server_favorite) {
			// Each tab starts again at page 1 with 9 items and hides the country flag before
			// loading.
			pageNumber = 1;
			per_page = 9;
			countryImage.setVisibility(View.GONE);
			favoriteList();
		} else if (v == server_gallery_new) {
			pageNumber = 1;
			per_page = 9;
			countryImage.setVisibility(View.GONE);
			serverNew();
		} else if (v == server_gallery_popular) {
			pageNumber = 1;
			per_page = 9;
			countryImage.setVisibility(View.GONE);
			serverPopular();
		} else if (v == camerabutton) {
			// Counts the entries in the PriCamera folder on external storage. list() returns null
			// when the folder is missing or unreadable, and that case goes straight to the camera.
			dirList = Environment.getExternalStorageDirectory().getPath() + "/PriCamera/";
			subDir = new File(dirList);
			String subFileName[] = subDir.list();
			if (subFileName != null) {
				// With more than 27 entries, a dialog opens instead of the camera. Its positive
				// button opens a store page and its negative button cancels.
				if (subFileName.length > 27) {
					LayoutInflater inflater = LayoutInflater.from(this);
					View layout = inflater.inflate(R.layout.freetosharecameradialog,
							(ViewGroup) findViewById(R.id.freetosharecamera));
					AlertDialog.Builder ad = new AlertDialog.Builder(ServerGalleryActivity.this)
							.setTitle(R.string.freesharecameratitle).setView(layout)
							.setPositiveButton(R.string.freesharemarket, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Uri uri = Uri.parse("https://market.android.com/details?id=jp.qualevel.pricam");
									Intent i = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(i);
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					mAttentionDialog = ad.create();
					mAttentionDialog.show();
					// Consumes the search, menu and back keys, so the dialog can only be closed
					// through its buttons.
					mAttentionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_MENU == keyCode
									|| KeyEvent.KEYCODE_BACK == keyCode) {
								return true;
							} else {
								return false;
							}
						}
					});
				} else {
					// Opens the camera in server mode and finishes this screen. homebutton is
					// cleared first so onStop does not end the process.
					homebutton = false;
					Intent intent = new Intent(this, PriCameraActivity.class);
					intent.putExtra("serverMode", true);
					startActivity(intent);
					finish();
				}
			} else {
				homebutton = false;
				Intent intent = new Intent(this, PriCameraActivity.class);
				intent.putExtra("serverMode", true);
				startActivity(intent);
				finish();
			}
		} else if (v == server_gallery_account) {
			pageNumber = 1;
			per_page = 9;
			countryImage.setVisibility(View.GONE);
			serverAccount();
		} else if (v == gallerybutton) {
			// Opens the local gallery, marked as coming from the server screen, under the same
			// homebutton rule.
			homebutton = false;
			Intent intent = new Intent(this, GalleryActivity.class);
			intent.putExtra("fromServer", true);
			startActivity(intent);
			finish();
		} else if (v == server_gallery_country) {
			pageNumber = 1;
			per_page = 9;
			// Builds a new QuickAction anchored at the country button with the shared new and
			// popular items; the listing itself loads only after a country is chosen.
			qa = new QuickAction(v);
			qa.addActionItem(item1);
			qa.addActionItem(item2);
			// set the animation type
			qa.setAnimStyle(5);
			qa.show();
		}
	}

	/**
	 * お気に入りリストダイアログ
	 */
	private void favoriteList() {
		// Reads every favorite each time the dialog opens, which also makes it the refresh step
		// after a delete.
		FavoriteDao mFavoriteDao = new FavoriteDao(ServerGalleryActivity.this);
		mList = mFavoriteDao.findAll();
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.favoritelistdialog, (ViewGroup) findViewById(R.id.favoritelistlayout));
		ListView mListView = (ListView) layout.findViewById(R.id.favoritelist);
		TextView noListTextView = (TextView) layout.findViewById(R.id.nolist);

		FavoriteAdapter mFavoriteAdapter = new FavoriteAdapter(this, R.layout.favoritelistdialog, mList);
		mListView.setAdapter(mFavoriteAdapter);

		// アイテムがクリックされたときの処理
		mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// タップしたお気に入りを取得
				FavoriteData mFavoriteData = new FavoriteData();
				// mList is the list the adapter shows, so position maps straight to the tapped
				// favorite.
				mFavoriteData = mList.get(position);
				favoriteAccount = mFavoriteData.getAccount();
				// 国コードから国リストの位置を見つける
				String country_codes[] = getResources().getStringArray(R.array.country_code);
				int i = 0;
				int country_index = 0;
				// A favorite whose code is not in country_codes falls back to index 0, the first
				// country.
				while (i < country_codes.length) {
					if (mFavoriteData.getCountry_code().equals(country_codes[i])) {
						country_index = i;
						break;
					}
					i++;
				}
				country_code = country_codes[country_index];
				serverFavorite(country_code, favoriteAccount);
				if (mDialogAccountList != null) {
					mDialogAccountList.dismiss();
				}
			}
		});
		// An empty favorites list shows the nolist text in place of the list.
		if (mList.size() == 0) {
			noListTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			noListTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle(R.string.btn_server_favorite).setView(layout)
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						dialog.cancel();
					}
				});
		mDialogAccountList = ad.create();
		mDialogAccountList.show();
	}

	private void pageChanged(int pageNumber, int per_page, int mode, String account) {
		// Sends an empty country code, so only the country-specific modes filter by country.
		pageChanged(pageNumber, per_page, mode, account, "");
	}

	private void pageChanged(int pageNumber, int per_page, int mode, String account, String country_code) {
		// Replaced before the task starts, so getView and buttonAlpha read this new object from
		// here on.
		mServerData = new ServerData();
		String modeHTTP;
		// Every mode builds the same six-element request: page, page size, account filter, sort
		// field, "desc", country code. For example, popular page 2 gives {"2", "9", "",
		// "like_count", "desc", ""}. Each branch then labels the header with the page.
		if (mode == SERVER_GALLERY_NEW) {
			modeHTTP = "created_at";
			String[] params = { Integer.toString(pageNumber), Integer.toString(per_page),
					"", modeHTTP, "desc", "" };
			// The task receives the grid and the current imageadapter, so each loader must install
			// its new adapter before calling here.
			ListDataAsyncTask mListDataAsyncTask = new ListDataAsyncTask(g, imageadapter);
			mListDataAsyncTask.execute(params);
			gallerynumberview.setText(getText(R.string.friends_gallery) + "-" + Integer.toString(pageNumber));
		} else if (mode == SERVER_GALLERY_POPULAR) {
			modeHTTP = "like_count";
			String[] params = { Integer.toString(pageNumber), Integer.toString(per_page),
					"", modeHTTP, "desc", "" };
			ListDataAsyncTask mListDataAsyncTask = new ListDataAsyncTask(g, imageadapter);
			mListDataAsyncTask.execute(params);
			gallerynumberview.setText(getText(R.string.friends_gallery) + "-" + Integer.toString(pageNumber));
		} else if (mode == SERVER_GALLERY_ACCOUNT) {
			// Account mode filters by the account passed in and labels the header with
			// Common.getACCOUNT().
			modeHTTP = "created_at";
			String[] params = { Integer.toString(pageNumber), Integer.toString(per_page),
					account, modeHTTP, "desc", "" };
			ListDataAsyncTask mListDataAsyncTask = new ListDataAsyncTask(g, imageadapter);
			mListDataAsyncTask.execute(params);
			gallerynumberview.setText(Common.getACCOUNT() + "-" + Integer.toString(pageNumber));
		} else if (mode == SERVER_GALLERY_COUNTRY_NEW) {
			modeHTTP = "created_at";
			String[] params = { Integer.toString(pageNumber), Integer.toString(per_page),
					"", modeHTTP, "desc", country_code };
			ListDataAsyncTask mListDataAsyncTask = new ListDataAsyncTask(g, imageadapter);
			mListDataAsyncTask.execute(params);
			// The header name comes from the country's index; an unknown code shows the first
			// country's name.
			String country_name = country_names[country_code_to_index(country_code)];
			gallerynumberview.setText(country_name + "-" + Integer.toString(pageNumber));
		} else if (mode == SERVER_GALLERY_COUNTRY_POPULAR) {
			modeHTTP = "like_count";
			String[] params = { Integer.toString(pageNumber), Integer.toString(per_page),
					"", modeHTTP, "desc", country_code };
			ListDataAsyncTask mListDataAsyncTask = new ListDataAsyncTask(g, imageadapter);
			mListDataAsyncTask.execute(params);
			String country_name = country_names[country_code_to_index(country_code)];
			gallerynumberview.setText(country_name + "-" + Integer.toString(pageNumber));
		} else if (mode == SERVER_GALLERY_FAVORITE) {
			// Favorite mode filters by both the favorite's account and its country, newest first,
			// and labels the header with that account.
			modeHTTP = "created_at";
			String[] params = { Integer.toString(pageNumber), Integer.toString(per_page),
					account, modeHTTP, "desc", country_code };
			ListDataAsyncTask mListDataAsyncTask = new ListDataAsyncTask(g, imageadapter);
			mListDataAsyncTask.execute(params);
			gallerynumberview.setText(account + "-" + Integer.toString(pageNumber));
		}
	}

	private void serverNew() {
		// Highlights its own button and reloads only when switching from another mode. Repeating
		// the tap issues no request, which is why onResume first sets a different mode.
		server_gallery_new.setBackgroundResource(R.drawable.btn_long_pressed);
		server_gallery_popular.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_account.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_country.setBackgroundResource(R.drawable.button_state_square);
		btn_server_favorite.setBackgroundResource(R.drawable.button_state_square);
		if (mode != SERVER_GALLERY_NEW) {
			imageadapter = new ImageAdapter(this);
			mode = SERVER_GALLERY_NEW;
			pageChanged(pageNumber, per_page, mode, Common.getACCOUNT());
		}
	}

	private void serverPopular() {
		server_gallery_new.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_popular.setBackgroundResource(R.drawable.btn_long_pressed);
		server_gallery_account.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_country.setBackgroundResource(R.drawable.button_state_square);
		btn_server_favorite.setBackgroundResource(R.drawable.button_state_square);
		if (mode != SERVER_GALLERY_POPULAR) {
			imageadapter = new ImageAdapter(this);
			mode = SERVER_GALLERY_POPULAR;
			pageChanged(pageNumber, per_page, mode, Common.getACCOUNT());
		}
	}

	private void serverAccount() {
		server_gallery_new.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_popular.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_account.setBackgroundResource(R.drawable.btn_long_pressed);
		server_gallery_country.setBackgroundResource(R.drawable.button_state_square);
		btn_server_favorite.setBackgroundResource(R.drawable.button_state_square);
		if (mode != SERVER_GALLERY_ACCOUNT) {
			imageadapter = new ImageAdapter(this);
			mode = SERVER_GALLERY_ACCOUNT;
			pageChanged(pageNumber, per_page, mode, Common.getACCOUNT());
		}
	}

	private void serverCountryNew(String country_code) {
		server_gallery_country.setBackgroundResource(R.drawable.btn_long_pressed);
		server_gallery_new.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_popular.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_account.setBackgroundResource(R.drawable.button_state_square);
		btn_server_favorite.setBackgroundResource(R.drawable.button_state_square);
		// Country and favorite loaders always reload, because the same mode can be reused with a
		// different country or account.
		imageadapter = new ImageAdapter(this);
		mode = SERVER_GALLERY_COUNTRY_NEW;
		pageChanged(pageNumber, per_page, mode, Common.getACCOUNT(), country_code);
	}

	private void serverCountryPopular(String country_code) {
		server_gallery_country.setBackgroundResource(R.drawable.btn_long_pressed);
		server_gallery_new.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_popular.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_account.setBackgroundResource(R.drawable.button_state_square);
		btn_server_favorite.setBackgroundResource(R.drawable.button_state_square);
		imageadapter = new ImageAdapter(this);
		mode = SERVER_GALLERY_COUNTRY_POPULAR;
		pageChanged(pageNumber, per_page, mode, Common.getACCOUNT(), country_code);
	}

	private void serverFavorite(String country_code, String favoriteAccount) {
		server_gallery_country.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_new.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_popular.setBackgroundResource(R.drawable.button_state_square);
		server_gallery_account.setBackgroundResource(R.drawable.button_state_square);
		btn_server_favorite.setBackgroundResource(R.drawable.btn_long_pressed);
		imageadapter = new ImageAdapter(this);
		mode = SERVER_GALLERY_FAVORITE;
		pageChanged(pageNumber, per_page, mode, favoriteAccount, country_code);
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;

		public ImageAdapter(Context c) {
			// One adapter is created per listing switch, so its cells always read the shared
			// static mServerData rather than a copy.
			mContext = c;
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			System.gc();
		}

		public int getCount() {
			// Fixed at 9, the page size every request uses, regardless of how many items arrived.
			return 9;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when the grid supplies one, inflating a cell only the first time.
			if (v == null) {
				v = inflater.inflate(R.layout.imageshowlayout, null);
			}
			ImageView imageView = (ImageView) v.findViewById(R.id.ImageThumb);
			ImageView waitBar = (ImageView) v.findViewById(R.id.WaitBar);
			Animation anim = AnimationUtils.loadAnimation(ServerGalleryActivity.this, R.anim.rotate);
			waitBar.startAnimation(anim);
			TextView like_count = (TextView) v.findViewById(R.id.like_count);
			// Fixed thumbnail sizes: 108 by 144 for window heights from 800 to 1279, and 180 by
			// 240 from 1280 up. Shorter screens keep the size set in the layout.
			if (heightWindow >= 800 && heightWindow < 1280) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(108, 144);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ScaleType.CENTER_CROP);
			} else if (heightWindow >= 1280) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(180, 240);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ScaleType.CENTER_CROP);
			}
			waitBar.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			// The position tag is set before the view is handed to the download task.
			imageView.setTag(Integer.toString(position));
			// After onStop has set releaseflag, cells start no download and their image is
			// cleared.
			if (!releaseflag) {
				try {
					ImageListAsyncTask task = new ImageListAsyncTask(imageView, ServerGalleryActivity.this, waitBar, null,
							anim, true);

					task.execute(mServerData.getItems().get(position).getThumbnailUrl());
				} catch (Exception e) {
					imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image));
					if (!dealWait) {
						waitBar.setVisibility(View.GONE);
					}
					if (!dealWait) {
						imageView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				imageView.setImageDrawable(null);
			}
			// The like count is written only for positions within the loaded items.
			if (mServerData.getItems().size() > position) {
				like_count.setText("Good:" + mServerData.getItems().get(position).getLike_count());
			}
			// The item is taken now, so a tap opens the photo this cell was drawn for even after
			// the listing has been replaced; a cell with no item keeps no click handler.
			imageView.setOnClickListener(null);
			try {
				final ServerItemListData item = mServerData.getItems().get(position);
				if (item != null) {

					imageView.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							// Marks the move as in-app so onStop does not end the process.
							homebutton = false;
							Intent intent = new Intent(getApplicationContext(), ServerPictureActivity.class);
							intent.putExtra("photourl", item.getPhotoUrl());
							intent.putExtra("photoid", item.getId());
							intent.putExtra("nickname", item.getUser_name());
							// These extras mirror what onCreate reads, so coming back restores
							// mode, page and favorite account. myPhotoFlag is true only in account
							// mode, and country_code is the photo's own country, not the current
							// filter.
							intent.putExtra("myPhotoFlag", mode == SERVER_GALLERY_ACCOUNT);
							intent.putExtra("mode", mode);
							intent.putExtra("country_code", item.getCountry_code());
							intent.putExtra("gallery", pageNumber);
							intent.putExtra("account", favoriteAccount);
							intent.putExtra("photo_account", item.getUser_account());
							intent.putExtra("like_count", item.getLike_count());
							startActivity(intent);
							finish();
						}
					});
				}
			} catch (Exception e) {
			}
			return v;
		}
	}

	/**
	 * お気に入りリストを表示
	 */
	class FavoriteAdapter extends ArrayAdapter<FavoriteData> {
		private Context mContext;
		private List<FavoriteData> items;
		private LayoutInflater inflater;

		/**
		 * Rows show each favorite's account name, a thumbnail, a country flag and a delete
		 * control.
		 */
		public FavoriteAdapter(Context context, int layout, List<FavoriteData> items) {
			super(context, layout, items);
			mContext = context;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.accountlistview, null);
			}
			// items is the same list as mList, so a position here matches the one the dialog's
			// click handler uses.
			final FavoriteData favorite = items.get(position);

			TextView AccountName = (TextView) view.findViewById(R.id.accountText);
			AccountName.setText(favorite.getAccount());
			ImageView image = (ImageView) view.findViewById(R.id.accountPhoto);
			ImageView imageFlag = (ImageView) view.findViewById(R.id.nationalFlag);
			ImageView waitBar = (ImageView) view.findViewById(R.id.waitImage);
			ImageView delete = (ImageView) view.findViewById(R.id.deleteFavorite);
			Animation anim = AnimationUtils.loadAnimation(ServerGalleryActivity.this, R.anim.rotate);
			waitBar.startAnimation(anim);
			waitBar.setVisibility(View.VISIBLE);
			image.setVisibility(View.GONE);
			image.setTag(Integer.toString(position));
			String tag = image.getTag().toString();
			if (tag.equals(image.getTag())) {
				try {
					ImageListAsyncTask task = new ImageListAsyncTask(image, ServerGalleryActivity.this, waitBar, null, anim,
							true);
					// The thumbnail address is built from the favorite's account and its
					// good_photoid.
					task.execute("http://photos.example/thumbnail/" + favorite.getAccount() + "/" + favorite.getGood_photoid()
							+ ".png");
				} catch (Exception e) {
					image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image));
					waitBar.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
				}
			}
			imageFlag.setTag(Integer.toString(position));
			String tagflag = imageFlag.getTag().toString();
			if (tagflag.equals(imageFlag.getTag())) {
				// The flag comes from the favorite's country code; an unknown code falls to the
				// first flag.
				int index = country_code_to_index(favorite.getCountry_code());
				imageFlag.setImageResource(flags.getResourceId(index, country_names.length - 1));
			}
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks for confirmation. Yes deletes the favorite by id, closes the list and
					// reopens it through favoriteList so the row disappears; No only closes the
					// prompt.
					AlertDialog.Builder ad = new AlertDialog.Builder(ServerGalleryActivity.this)
							.setTitle(R.string.btn_server_favorite)
							.setMessage(
									favorite.getAccount()
											+ " : "
											+ getResources().getString(
													R.string.dialog_favorite_delete_msg))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int position) {
									FavoriteDao mFavoriteDao = new FavoriteDao(ServerGalleryActivity.this);
									mFavoriteDao.deleteById(favorite.getId());
									dialog.cancel();
									if (mDialogAccountList != null) {
										mDialogAccountList.dismiss();
									}
									favoriteList();
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int position) {
									dialog.cancel();
								}
							});
					mDialogAccountDelete = ad.create();
					mDialogAccountDelete.show();
				}
			});
			return view;
		}
	}

	class CountryAdapter extends ArrayAdapter<String> {
		private Context mContext;
		private List<String> items;
		private LayoutInflater inflater;

		public CountryAdapter(Context context, int layout, List<String> items) {
			super(context, layout, items);
			mContext = context;
			// Rows are country names paired with flags, one row per country_names entry.
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {

				view = inflater.inflate(R.layout.countrylistview, null);

			}

			TextView accountName = (TextView) view.findViewById(R.id.accountText);
			accountName.setText(items.get(position));
			ImageView imageFlag = (ImageView) view.findViewById(R.id.nationalFlag);
			imageFlag.setTag(Integer.toString(position));
			String tagflag = imageFlag.getTag().toString();
			if (tagflag.equals(imageFlag.getTag())) {
				// The position indexes flags directly, assuming the flag array has the same order
				// as country_name.
				imageFlag.setImageResource(flags.getResourceId(position, items.size() - 1));
			}

			return view;

		}

	}

	@Override
	public void onOutOfMemory() {
		try {
			// Shows the shared out-of-memory dialog only when it is not already showing, so
			// repeated callbacks do not stack dialogs. Errors are ignored.
			if (mOutOfMemoryAlertDialog.isShowing() == false) {
				mOutOfMemoryAlertDialog.show();
				System.gc();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * 国コードから国リストの位置を見つける
	 * 
	 */
	private int country_code_to_index(String country_code) {
		// Linear search through the country_code resource array. It returns the first matching
		// index, or 0 when nothing matches. country_code must be non-null because equals is called
		// on it.
		String country_codes[] = getResources().getStringArray(R.array.country_code);
		int i = 0;
		int country_index = 0;
		while (i < country_codes.length) {
			if (country_code.equals(country_codes[i])) {
				country_index = i;
				break;
			}
			i++;
		}
		return country_index;
	}
}
