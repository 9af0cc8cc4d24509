/*
 * Shows one server-hosted photo full screen with its owner's nickname, country flag and like
 * count. From here the user can go back to the gallery, delete their own photo, like or report it,
 * or save the owner as a favorite. onCreate reads the extras sent by ServerGalleryActivity, wires
 * the buttons and marks the like and favorite buttons as pressed when matching local database rows
 * exist; onResume then starts the image download and fills in the flag and counts. The delete,
 * like and report server calls run in AsyncTasks whose onPostExecute updates views on the UI
 * thread. Each route back to the gallery clears homebutton first, so onStop does not end the
 * process.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.qualevel.pricamfree.dao.FavoriteDao;
import jp.qualevel.pricamfree.dao.GoodDao;
import jp.qualevel.pricamfree.data.FavoriteData;
import jp.qualevel.pricamfree.data.GoodData;
import jp.qualevel.pricamfree.data.ServerItemListData;
import jp.qualevel.pricamfree.task.ImageListAsyncTask;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.HTTPnetwork;
import jp.qualevel.pricamfree.util.ImageCache;

/**
 * Implements OnFocusChangeListener so the return and delete buttons swap their background when
 * they gain or lose focus.
 */
public class ServerPictureActivity extends Activity implements OnFocusChangeListener
{
	
	/**
	 * Local database access, opened in onCreate. GoodDao keeps the ids of liked photos and
	 * FavoriteDao keeps the owner accounts saved as favorites.
	 */
	private GoodDao mGoodDao;
	private FavoriteDao mFavoriteDao;

	//親画面から渡された値
	private int windowWidth = 0;
	/**
	 * This is not the display height: onCreate sets it to the width times 4/3.
	 */
	private int windowHeight = 0;
	private String photoUrl = "";
	private int photoid = 0;
	/**
	 * Defaults to 1 and is also the fallback for the "gallery" extra. It is sent back unchanged so
	 * the gallery reopens on the same page.
	 */
	private int pageNumber = 1;
	/**
	 * Comes from the "account" extra and is only passed back to the gallery. photoAccount, the
	 * photo owner's account, is the key used for favorites.
	 */
	private String favoriteAccount = "";
	private String photoAccount = "";
	private String countryName = "";
	/**
	 * Starting count from the intent, shown in onResume. like() later replaces the shown text with
	 * the server's count, but this field stays the same.
	 */
	private int like_count = 0;
	/**
	 * Selects which of linear1 and linear2 stays visible, and is passed back to the gallery.
	 */
	private boolean myPhotoFlag = false;
	private int mode = 0;
	/**
	 * Must not be null by the time onResume runs, because country_code_to_index calls equals on
	 * it.
	 */
	private String country_code = "";
	
	/**
	 * True by default and reset to true in each onResume. The back key, the return button and a
	 * finished delete set it to false just before leaving, so the process shutdown in onStop runs
	 * only when the activity stops for another reason.
	 */
	private boolean homebutton = true;
	
	
	//ボタン類
	private ImageButton returngallery;
	private ImageButton deletephoto;
	private ImageButton btn_favorite_register;

	//ビュー
	private TextView nickname;
	private ImageView country;
	private LinearLayout linear1;
	private LinearLayout linear2;
	private TypedArray flags;
	private TextView likeButtonCountMine;
	private TextView likeButtonCount;
	private ImageView photoImage;
	private ImageView waitBar ;
	private ImageView waitBar2 ;
	//reportbutton
	private ImageButton reportbutton;
	//likeButton
	private ImageButton likeButton;
	//ダイアログ
	private Dialog mDialog;
	
	/**
	 * Written by like() on its background thread and read in onPostExecute. It is only assigned
	 * when the server's like count is non-zero.
	 */
	private ServerItemListData mServerItemListData;
	//アニメーション
	private Animation anim;
	
	
	
	/**
	 * Returns {width, width*4/3}; for example, a 720-pixel-wide display gives {720, 960}.
	 */
	public int[] getwindowsize(){
		int[] data = new int[2];
		data[0] = windowWidth;
		data[1] = windowHeight;
		return data;
	}

	/**
	 * Always finishes the activity. If homebutton is still true, it also restarts the package and
	 * exits the process, so coming back later starts fresh.
	 */
	@Override
	protected void onStop(){
		    super.onStop();
		    System.gc();
		    finish();
		    if(homebutton){
				try{
					ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
	             	am.restartPackage(getPackageName());
					System.exit(0);
					Thread.sleep(2000); 
				}catch(Exception e){}
			}
       }
       
       
	@Override
	public void onResume(){
		super.onResume();
		homebutton = true;
		try{
			// The task is given the image view, both wait bars and the spinner animation so it can
			// replace the wait state set up at the end of onCreate. It is started again on every
			// resume because onPause clears ImageCache.
			ImageListAsyncTask task = new ImageListAsyncTask(photoImage,this,waitBar,waitBar2,anim,false);
			task.execute(photoUrl);
		}catch(Exception e){
			// Runs only if creating or starting the task throws. In that case the spinners are
			// hidden and the "no image" text is shown instead.
			TextView text = (TextView)findViewById(R.id.noImage);
			text.setVisibility(View.VISIBLE);
			waitBar.setVisibility(View.GONE);
			waitBar2.setVisibility(View.GONE);
			photoImage.setVisibility(View.VISIBLE);
		}
		
		System.gc();
		
		// Used here only to compute the fallback value passed to getResourceId.
		String[] country_codes = getResources().getStringArray(R.array.country_code);
		flags = getResources().obtainTypedArray(R.array.country_flags);
		// An unknown or unmatched country code maps to index 0 through country_code_to_index, so
		// the first flag in the array is shown. The second argument is only the value returned
		// when that slot holds no resource.
		country.setImageResource(flags.getResourceId((country_code_to_index(country_code)), (country_codes.length - 1)));
		// The TypedArray is obtained again on each resume and recycled once its single resource id
		// has been read.
		flags.recycle();
		
		// Both count views get the same text, so the one the current layout shows is up to date.
		likeButtonCount.setText("Good:"+like_count);
		likeButtonCountMine.setText("Good:"+like_count);
		System.gc();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //スクリーンサイズを取得
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        windowWidth = d.getWidth();
        // Derived 4:3 height: 480 * 1.3333334 is 640.00003, which the cast truncates to 640.
        windowHeight = (int) (d.getWidth() * 1.3333334f);
        
        //DBオープン
    	mGoodDao = new GoodDao(this);
    	mFavoriteDao = new FavoriteDao(this);
		
		// The layout must be set before any findViewById call below; otherwise those calls find no
		// views.
		setContentView(R.layout.serverphotodetail);
		
		
		Intent intent = getIntent();
		
		//親画面から渡された値を取得
		photoUrl			= intent.getStringExtra("photourl");
		photoid		 		= intent.getIntExtra("photoid", 0);
		myPhotoFlag 		= intent.getBooleanExtra("myPhotoFlag", false);
		mode 				= intent.getIntExtra("mode", 0);
		country_code		= intent.getStringExtra("country_code");
		favoriteAccount 	= intent.getStringExtra("account");
		// Keeps the field's default of 1 when the extra is absent.
		pageNumber 			= intent.getIntExtra("gallery",pageNumber);
		photoAccount 		= intent.getStringExtra("photo_account");
		like_count			= intent.getIntExtra("like_count", 0);

		
		//ナンバー表示
		nickname= (TextView) this.findViewById(R.id.photonumber);
		// A missing nickname extra concatenates as the text "null Photo".
		nickname.setText(intent.getStringExtra("nickname")+" Photo");
		
		//国
		country = (ImageView) this.findViewById(R.id.countryImage);
		
		//ログイン別の表示制御
		linear1  = (LinearLayout) findViewById(R.id.picturelinear1);
		linear2  = (LinearLayout) findViewById(R.id.picturelinear2);
		
		// Own photos hide linear1 and other users' photos hide linear2, so only one of the two
		// button rows is shown.
		if(myPhotoFlag){
			linear1.setVisibility(View.GONE);
		}else{
			linear2.setVisibility(View.GONE);
		}
		
		photoImage = (ImageView) this.findViewById(R.id.serverPhotoImage);
		waitBar = (ImageView) this.findViewById(R.id.WaitBar);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        waitBar.startAnimation(anim);
        waitBar2 = (ImageView) this.findViewById(R.id.WaitBar2);
        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.rotate2);
        waitBar2.startAnimation(anim2);
        
		//ギャラリーに戻る
		returngallery = (ImageButton) this.findViewById(R.id.returngallery);
		// Only the return and delete buttons get the focus listener, so only they change
		// background on focus.
		returngallery.setOnFocusChangeListener(this);
		returngallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Cleared before finish() so the onStop that follows does not exit the process.
				homebutton = false;
				
		    	Intent intent = new Intent(ServerPictureActivity.this, ServerGalleryActivity.class);
		    	intent.putExtra("myPhotoFlag",myPhotoFlag);
		    	intent.putExtra("mode",mode);
				intent.putExtra("country_code", country_code);
				intent.putExtra("gallery", pageNumber);
				intent.putExtra("account", favoriteAccount);
				startActivity(intent);
		    	finish();
			}
		});
		
		//削除ボタン
		deletephoto = (ImageButton) findViewById(R.id.deletephoto);
		deletephoto.setOnFocusChangeListener(this);
		deletephoto.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				delete();
			}});
		
		//likeCount表示
		likeButtonCountMine = (TextView) findViewById(R.id.likeButtonCountMine);
		likeButtonCount = (TextView) findViewById(R.id.likeButtonCount);
		
		
		//報告ボタン
		reportbutton = (ImageButton) findViewById(R.id.reportbutton);
		reportbutton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				report();
			}
			
		});
		
		
		//likeボタン
		likeButton = (ImageButton) findViewById(R.id.likeButton);
		likeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				like();
			}
		});
		
		// A non-empty result means a like for this photo id is already stored locally, so the like
		// button starts out pressed.
		if(mGoodDao.search("good_photoid",Integer.toString(photoid), "desc", 1, 1).size() != 0 ){
			likeButton.setBackgroundResource(R.drawable.btn_pressed);
		}
		

		btn_favorite_register = (ImageButton) this.findViewById(R.id.btn_favorite_register);
		btn_favorite_register.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				favorite();
			}
		});
		// Favorites are keyed by the owner's account rather than the photo, so every photo by a
		// saved owner shows this button as pressed.
		if(mFavoriteDao.search("account",photoAccount, "desc", 1, 1).size() != 0 ){
			btn_favorite_register.setBackgroundResource(R.drawable.btn_pressed);
		}
		
			// The image stays hidden behind the wait bar until the task started in onResume
			// delivers it. The tag records which URL this view is waiting for.
			waitBar.setVisibility(View.VISIBLE);
			photoImage.setVisibility(View.GONE);
			photoImage.setTag(photoUrl);
			
	}
	
	/**
	 * Asks for confirmation, then sends the delete with the photo id, account and SHA value on a
	 * background thread. The return value is not checked: once the request returns, the screen
	 * always goes back to the gallery.
	 */
	private void delete(){
		new AlertDialog.Builder(this)
	      .setTitle(R.string.msg_server_delete_title)
	      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	        	  
	        	dialog.cancel();
	        	new AsyncTask<Void, Void, Void>() {
	        		@Override
	        		protected Void doInBackground(Void... params) {
	        			HTTPnetwork.delete(Integer.toString(photoid),Common.getACCOUNT(),Common.getSHA());
	        			return null;
	        		}

	        		@Override
	        		protected void onPostExecute(Void result) {
	        			homebutton = false;
	        			Intent intent = new Intent(ServerPictureActivity.this, ServerGalleryActivity.class);
	        			// Forces the gallery to reopen in own-photo mode, whatever myPhotoFlag
	        			// held before.
	        			intent.putExtra("myPhotoFlag",true);
	        			intent.putExtra("mode",mode);
	        			intent.putExtra("country_code", country_code);
	        			intent.putExtra("gallery", pageNumber);
	        			intent.putExtra("account", favoriteAccount);
	        			startActivity(intent);

	        			finish();
	        		}
	        	}.execute();
	        }
	    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) { 
	        	dialog.cancel();
	        }
	    }).show();
	}
        	
        	
        /**
         * postLike returns a count, and 0 is treated as "already liked": it shows the dialog with
         * the already-liked title. A non-zero count makes the task fetch the photo data again so
         * the displayed count comes from the server rather than a local increment.
         */
        private void like(){
        	new AsyncTask<Void, Void, Integer>() {
        		@Override
        		protected Integer doInBackground(Void... params) {
        			int count = 0;
        			count = HTTPnetwork.postLike(Integer.toString(photoid));
        			if(count != 0){
        				// The new object is replaced at once by the result of photoData.
        				mServerItemListData = new ServerItemListData();
        				mServerItemListData = HTTPnetwork.photoData(Integer.toString(photoid));
        			}
        			return count;
        		}

        		@Override
        		protected void onPostExecute(Integer count) {
        			if(count != 0){

        				likeButtonCount.setText("Good:"+mServerItemListData.getLike_count());
        				likeButtonCountMine.setText("Good:"+mServerItemListData.getLike_count());


        				//もう一度いってがきたらLikeデータをDBに登録
        				GoodData mGoodData = new GoodData();
        				mGoodData.setGood_photoid(photoid);
        				// The button turns pressed only when the local save succeeds. onCreate's
        				// later check reads this same record.
        				if(mGoodDao.save(mGoodData)){
        					likeButton.setBackgroundResource(R.drawable.btn_pressed);
        				}

        			}else{

        				AlertDialog.Builder ad = new AlertDialog.Builder(ServerPictureActivity.this)
        				.setTitle(R.string.dialog_like_already_title)
        				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int position) {
        						dialog.cancel();
        					}
        				});
        				mDialog = ad.create();
        				mDialog.show();
        			}
        		}
        	}.execute();
        }
        
        /**
         * Inflates the report layout into the dialog. On "yes", it sends the account and photo id
         * on a background thread and shows a success or error toast depending on the boolean the
         * server call returns.
         */
        private void report(){
        	
        	LayoutInflater inflater = LayoutInflater.from(this);
        	View layout = inflater.inflate(R.layout.server_report_dialog, (ViewGroup) findViewById(R.id.reportdialog));
        	
        	AlertDialog.Builder ad = new AlertDialog.Builder(this)
        		.setTitle(R.string.dialog_report_title)
        		.setView(layout)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int position) {
	                                    dialog.cancel();
	                                    
	                                    new AsyncTask<Void, Void, Boolean>() {
	                                    	@Override
	                                    	protected Boolean doInBackground(Void... params) {
	                                    		return HTTPnetwork.report(Common.getACCOUNT(),Integer.toString(photoid));
	                                    	}

	                                    	@Override
	                                    	protected void onPostExecute(Boolean flag) {
	                                    		if(flag == true){
	                                    			Toast.makeText(ServerPictureActivity.this, R.string.dialog_report_toast, Toast.LENGTH_SHORT).show();
	                                    		}else{
	                                    			Toast.makeText(ServerPictureActivity.this, R.string.dialog_report_toast_error, Toast.LENGTH_SHORT).show();
	                                    		}
	                                    	}
	                                    }.execute();
	                                    
	                                                    
	                                                }
	                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                                                public void onClick(DialogInterface dialog, int position) {
	                                                    dialog.cancel();
	                                                }
	                        });
	            mDialog = ad.create();
	            mDialog.show();
        	
        	
        }
        
        /**
         * Runs synchronously against the local database on the UI thread, with no server call. A
         * new owner account is saved together with the photo id and country code; an account that
         * is already saved brings up the dialog with the already-liked title instead.
         */
        private void favorite(){
        	
        	FavoriteData mFavoriteData = new FavoriteData();
			String account = photoAccount;
			
			if(mFavoriteDao.search("account",account, "desc", 1, 1).size() == 0 ){
				 mFavoriteData.setAccount(photoAccount);
				 mFavoriteData.setGood_photoid(photoid);
				 mFavoriteData.setCountry_code(country_code);
				 
				// The pressed look and the success toast appear only when save returns true.
				if(mFavoriteDao.save(mFavoriteData)){
					btn_favorite_register.setBackgroundResource(R.drawable.btn_pressed);
					Toast.makeText(this, R.string.btn_server_favorite_success, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, R.string.btn_server_favorite_failed, Toast.LENGTH_SHORT).show();
				}
			}else{
				
				AlertDialog.Builder ad = new AlertDialog.Builder(this)
	    		.setTitle(R.string.dialog_like_already_title)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int position) {
	                	dialog.cancel();
	                                                }
	                        });
	            mDialog = ad.create();
	            mDialog.show();
				
			}
        	
        	
        }
        
        /**
         * プッシュボタン割り込み
         */
        
     
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            //ボタンが押したときにこのメソッドが呼ばれる
            //keyCodeには 押されたボタンコードが入ります
            switch(keyCode){
            // The menu key gets the default handling.
            case KeyEvent.KEYCODE_MENU:
                    return super.onKeyDown(keyCode, event);
            // Sends the same extras as the return button, clears homebutton and finishes. The
            // method returns the opposite of what the default handler returns.
            case KeyEvent.KEYCODE_BACK:
            		homebutton = false;
			    	Intent intent = new Intent(this, ServerGalleryActivity.class);
			    	intent.putExtra("myPhotoFlag",myPhotoFlag);
			    	intent.putExtra("mode",mode);
					intent.putExtra("country_code", country_code);
					intent.putExtra("gallery", pageNumber);
					intent.putExtra("account", favoriteAccount);
			    	startActivity(intent);
					finish();
                    return !super.onKeyDown(keyCode, event);

            }
            return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the shared image cache each time the screen leaves the foreground, which is why
	 * onResume loads the photo again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ImageCache.clearCache();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Pressed background while the view has focus, normal background otherwise.
		if (hasFocus) {
			v.setBackgroundResource(R.drawable.btn_pressed);// 背景
		} else {
			v.setBackgroundResource(R.drawable.btn_normal);
		}
	}
	
	/**
	 * Linear search that returns the index of the first matching code. For example, a code equal
	 * to the third array entry gives 2, and no match gives 0. A null code throws at equals.
	 */
	private int country_code_to_index(String country_code){
		int country_index = 0;
		String[] country_codes = getResources().getStringArray(R.array.country_code);
		for(int i =0;i < country_codes.length;i++){
			if(country_code.equals(country_codes[i])){
			country_index = i;
				break;
			}
		}
		
		return country_index; 
	}
}
