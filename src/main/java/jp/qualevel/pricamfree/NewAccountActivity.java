/*
 * Registers a new server account. onCreate reads the image path and the gallery-or-upload flag
 * from the intent and starts NewAccountAsyncTask with the views it updates while the background
 * spins. The register button requires the terms box and non-empty fields, hashes the password with
 * a fixed salt, and sends account, nickname, hash and country code to HTTPnetwork.newaccount on a
 * background thread. On a zero result the credentials go into Common and the "pref" preferences,
 * and nextActivity may start an upload before opening ServerGalleryActivity. As in the other
 * screens, onStop ends the process unless navigation cleared homebutton.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.qualevel.pricamfree.data.ErrorData;
import jp.qualevel.pricamfree.task.NewAccountAsyncTask;
import jp.qualevel.pricamfree.task.UploadAsyncTask;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.HTTPnetwork;
import jp.qualevel.pricamfree.util.SHA1;

public class NewAccountActivity extends Activity {
	private EditText idEditText;
	private EditText nameEditText;
	private EditText passEditText;
	/**
	 * Application context set in onCreate; used for error messages and for the network call made
	 * off the main thread.
	 */
	private static Context mContext;
	/**
	 * Image path from the "key" extra; passed to NewAccountAsyncTask and, when uploading, to
	 * UploadAsyncTask.
	 */
	private static String filename = " ";
	private Bitmap bitmap = null;
	/**
	 * Input type of the password field as loaded from the layout; passwordView ORs a visible or
	 * hidden password variation onto it.
	 */
	private int defaultIType;
	private Spinner countrySpinner;
	/**
	 * Country code sent on registration; it is the first code until the spinner reports a
	 * selection.
	 */
	private String countryData = "";
	/**
	 * True when this screen was reached from the upload flow; it shows the upload checkbox and
	 * lets nextActivity start an upload.
	 */
	private boolean galleryORupload = false;
	private boolean homebutton = true;
	private ImageView accountImage;
	private TextView accountConfirm;
	private LinearLayout loginLinear;
	private LinearLayout uploadimageLinear;
	private ImageView accountBackground;
	private ImageView accountBackgroundOver;
	private Button mButtonNewAccount;
	private Dialog mDialog;
	private Button terms;
	private CheckBox uploadImageCheckBox;
	private CheckBox agreeTerms;
	private ImageButton gallery;
	private Button passwordHidden;
	/**
	 * True while the password is shown in plain text.
	 */
	private boolean passwordflag = false;

	@Override
	public void onResume() {
		super.onResume();
		//ホームボタン回避
		homebutton = true;
	}

	@Override // アプリ終了時またはホームボタン（メモリ不足）時
	public void onStop() {
		super.onStop();
		//ホームボタンやメモリ不足時
		if (homebutton) {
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

	// アカウントとパスワードのデフォルトエラーを表示
	private void setInitError() {
		// Both fields start with their "missing" messages, so empty input is flagged before any
		// attempt.
		idEditText.setError(getResources().getString(R.string.new_account_error_1001));
		passEditText.setError(getResources().getString(R.string.new_account_error_2001));
	}

	// アカウントとパスワードのエラー表示
	private void setError(int error) {
		// Error codes pick the field: 1000–1999 mark the account field and 2000–2999 the password
		// field, e.g. 2001 goes to the password; any other code sets no field error, and the
		// caller only shows it in accountConfirm.
		if (error >= 1000 && error < 2000) {
			idEditText.setError(ErrorData.getErrorMSG(mContext, error));
		}
		else if (error >= 2000 && error < 3000) {
			passEditText.setError(ErrorData.getErrorMSG(mContext, error));
		}
	}

	//パスワード表示
	private void passwordView(){
		if (passwordflag) {//見せる→隠す
			// Changing the input type can move the cursor, so it is put back at the end; the
			// 200-character limit is set again with the new type.
			passEditText.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			//カーソルを末尾に
			passEditText.setSelection(passEditText.getText().length());
			passEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
			passwordHidden.setText(R.string.btn_password_hidden);
			//フラグ切り替え
			passwordflag = false;
		} else { // 隠す→見せる
			passEditText.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			passEditText.setSelection(passEditText.getText().length());
			passEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
			passwordHidden.setText(R.string.btn_password_view);
			passwordflag = true;
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newaccount);
		passwordflag = false;
		mContext = getApplicationContext();
		//Intentから値を受け取る
		Intent intent = getIntent();
		filename = intent.getStringExtra("key");
		galleryORupload = intent.getBooleanExtra("gallery_or_upload", false);
		gallery = (ImageButton) findViewById(R.id.gallery);
		idEditText = (EditText) findViewById(R.id.idEdit);
		nameEditText = (EditText) findViewById(R.id.nicknameEdit);
		passEditText = (EditText) findViewById(R.id.passEdit);
		mButtonNewAccount = (Button) findViewById(R.id.newcreateButton);
		passwordHidden = (Button) findViewById(R.id.passwordHidden);
		accountConfirm = (TextView) findViewById(R.id.accountConfirm);
		accountImage = (ImageView) findViewById(R.id.accountImage);
		accountBackground = (ImageView) findViewById(R.id.accountBackground);
		accountBackgroundOver = (ImageView) findViewById(R.id.accountBackgroundOver);
		loginLinear = (LinearLayout) findViewById(R.id.accountFrame);
		uploadimageLinear = (LinearLayout) findViewById(R.id.uploadimageLinear);
		uploadImageCheckBox = (CheckBox) findViewById(R.id.uploadImage);
		agreeTerms = (CheckBox) findViewById(R.id.agreeTerms);
		countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		terms = (Button) findViewById(R.id.terms);
		loginLinear.setVisibility(View.GONE);
		accountBackgroundOver.setVisibility(View.GONE);
		//国のアレイ
		final String[] countryCodes = getResources().getStringArray(R.array.country_code);
		countryData = countryCodes[0];
		// Saved before any toggle, so each switch starts from the layout's type and not from an
		// earlier variation.
		defaultIType = passEditText.getInputType();

		// Coming from the gallery there is no picture to upload, so the upload option is hidden.
		if (!galleryORupload) {  //ギャラリーからきたらfalse
			uploadimageLinear.setVisibility(View.GONE);
		}

		//エラー表示を初期化
		setInitError();
		//クルクル
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		accountBackground.startAnimation(anim);
		// 非同期
		NewAccountAsyncTask mNewAccountAsyncTask = new NewAccountAsyncTask(accountImage, this, accountBackground, loginLinear, galleryORupload, accountBackgroundOver);
		// The task runs with the image path and gets the views it updates when it finishes.
		mNewAccountAsyncTask.execute(filename);

		//Spinnerのリスナー
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes country_code directly, so the spinner entries must be in
				// the same order as that array.
				countryData = countryCodes[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		//ギャラリーに飛ぶ
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//ホームボタン回避
				homebutton = false;
				Intent intent = new Intent(NewAccountActivity.this, GalleryActivity.class);
				startActivity(intent);
				finish();
			}
		});

		//パスワードを表示
		passwordHidden.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordView();
			}
		});

		//利用規約ボタン
		terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//LayoutInflater
				LayoutInflater inflater = LayoutInflater.from(NewAccountActivity.this);
				// Inflated fresh on each press, and a new dialog is built and kept in mDialog.
				final View layout = inflater.inflate(R.layout.terms, (ViewGroup) findViewById(R.id.termsdialog));

				//アラートダイアログビルダーの生成  
				AlertDialog.Builder ad = new AlertDialog.Builder(NewAccountActivity.this).setTitle(R.string.new_account_terms).setView(layout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				// 表示
				mDialog = ad.create();
				mDialog.show();
			}
		});

		//新規登録ボタン
		mButtonNewAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shaData = "";
				// Without agreement to the terms, only a reminder dialog opens and nothing is
				// sent.
				if (!agreeTerms.isChecked()) {
					AlertDialog.Builder ad = new AlertDialog.Builder(NewAccountActivity.this).setTitle(R.string.new_account_terms_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					mDialog = ad.create();
					mDialog.show();
				} else {
					try {
						//入力されたパスワードと共有するソルトを混ぜハッシュ値を生成
						shaData = SHA1.hexdigest(passEditText.getText().toString() + "YOUR_PASSWORD_SALT");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (idEditText.getText().toString().equals("")) {// アカウントがない
						setError(1001);
						accountConfirm.setText(ErrorData.getErrorMSG(mContext, 1001));
					} else if (passEditText.getText().toString().equals("")) {// パスワードがない
						setError(2001);
						accountConfirm.setText(ErrorData.getErrorMSG(mContext, 2001));
					} else {
						// Field values are captured at click time, so edits made while the request
						// runs do not change what is stored on success.
						final String accountData = idEditText.getText().toString();
						final String nameData = nameEditText.getText().toString();
						final String passwordData = passEditText.getText().toString();
						final String registerSha = shaData;
						final String registerCountry = countryData;

						//通信-アカウント登録
						new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... params) {
								// Returns 0 on success, otherwise an error code that setError and
								// ErrorData turn into messages.
								return HTTPnetwork.newaccount(mContext, accountData, nameData, registerSha, registerCountry);
							}

							@Override
							protected void onPostExecute(Integer result) {
								if (result == 0) {
									Toast.makeText(NewAccountActivity.this, R.string.new_account_success, Toast.LENGTH_SHORT).show();
									accountConfirm.setText(getString(R.string.new_account_success).toString());

									// Common gets the plain password for this process, while
									// loginSuccessPref stores only the hash on disk.
									Common.setACCOUNT(accountData);
									Common.setPASSWORD(passwordData);
									Common.setSHA(registerSha);

									loginSuccessPref(mContext);

									nextActivity(null);
								} else {
									setError(result);
									accountConfirm.setText(ErrorData.getErrorMSG(mContext, result));
								}
							}
						}.execute();
					}
				}
			}
		});
	}

	public void nextActivity(Bitmap bmp) {
		//ホームボタン回避
		homebutton = false;
		Intent intent;
		// Both branches open ServerGalleryActivity; only the upload flow with the checkbox ticked
		// starts UploadAsyncTask with the image path first.
		if (galleryORupload) {
			if (uploadImageCheckBox.isChecked()) {
				UploadAsyncTask mUploadAsyncTask = new UploadAsyncTask(this);
				mUploadAsyncTask.execute(filename);
			}
			intent = new Intent(this, ServerGalleryActivity.class);
		} else {
			intent = new Intent(this, ServerGalleryActivity.class);
		}
		startActivity(intent);
		finish();
	}

	private static void loginSuccessPref(Context mContext) {
		Common.setLOGIN(true);
		SharedPreferences pref = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString("account", Common.getACCOUNT());
		e.remove("password"); // the hash below is what logs in: the password itself is not kept
		e.putString("sha", Common.getSHA());
		e.putBoolean("login", Common.isLOGIN());
		// commit writes synchronously, so the reads below already see the stored account and hash.
		e.commit();

		// 復元
		Common.setACCOUNT(pref.getString("account", Common.getACCOUNT()));
		// The "password" key was just removed, so this returns its default, the password already
		// in Common; it stays in memory only.
		Common.setPASSWORD(pref.getString("password", Common.getPASSWORD()));
		Common.setSHA(pref.getString("sha", Common.getSHA()));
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
