/*
 * Login screen that signs a user in to the photo server, then either uploads a pending file or
 * opens the server gallery. onCreate binds the views and listeners and loads any saved account
 * from the "pref" preferences into Common. Each onResume either starts LoginAsyncTask with the
 * passed filename or, when offline, shows a dialog. The login button hashes the password, checks
 * it with HTTPnetwork.login in the background, and on success saves the account and calls
 * nextActivity. Every in-app navigation first clears homebutton, because onStop ends the whole
 * process while that flag is still true.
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
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.qualevel.pricamfree.task.LoginAsyncTask;
import jp.qualevel.pricamfree.task.UploadAsyncTask;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.HTTPnetwork;
import jp.qualevel.pricamfree.util.SHA1;

/*
 *  データベース ログイン
 */
public class LoginActivity extends Activity {

    private TextView tasking;
    private Dialog mDialog;
    private EditText idEditText;
    private EditText passEditText;
    private Button passwordHidden;
    private Button mButtonLogin;
    private Button mButtonNewCreate;
    private TextView loginConfirm;
    /**
     * Name of the file to work on, taken from the "key" intent extra in onCreate. It is passed to
     * LoginAsyncTask and UploadAsyncTask and forwarded to NewAccountActivity; it is null when the
     * extra is absent.
     */
    private String filename = " ";
    /**
     * Read from the "gallery_or_upload" extra, which defaults to false. It decides whether a
     * successful login starts an upload or opens the server gallery.
     */
    private boolean galleryORupload = false; // true=upload
    private Context mContext;
    private ConnectivityManager cm;
    private NetworkInfo info;
    private boolean intentflag;
    /**
     * Input type of the password field as first laid out, captured in onCreate so passwordView can
     * OR either password variation onto it.
     */
    private int defaultIType;

    private ImageView loginBackground;
    private ImageView loginBackgroundOver;
    private LinearLayout loginLinear;
    private ImageButton backgallery;

    private final int MENU_HELP = Menu.FIRST;
    private final int MENU_TERMS = Menu.FIRST + 1;

    /**
     * Stays true unless a navigation path clears it through setHomeButton(false). onResume sets it
     * back to true each time the screen returns.
     */
    private boolean homebutton = true;

    private int height = 0;
    private float scale;

    private ImageView loginImage;
    private Handler mHandler = new Handler();
    private Thread animThread;
    private TypedArray anims;
    /**
     * Index of the next frame in anims, shared between successive posts of animRunnable.
     */
    private int countHandler = 0;
    private ImageView imgWorld;
    private Runnable animRunnable;

    /**
     * True while the password is shown as plain text. passwordView flips it on each press.
     */
    private boolean passwordflag = false;

    /**
     * Static, so the flag is shared by every instance of this activity. Once set, the posted frame
     * runnable stops re-posting itself.
     */
    private static boolean stopAnim = false;

    public void setHomeButton(final boolean status) {
        homebutton = status;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        menu.add(0, MENU_HELP, 0, R.string.menu_help)
                .setIcon(android.R.drawable.ic_menu_help);

        // 利用規約
        menu.add(0, MENU_TERMS, 0, R.string.new_account_terms)
                .setIcon(android.R.drawable.ic_menu_info_details);

        // Returning true makes the menu with the two items appear.
        return true;
    }

    // ヘルプ画面へ移行
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
        // ヘルプ画面表示
        case MENU_HELP:
            // Cleared before leaving for the help screen so onStop does not end the process.
            setHomeButton(false);
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            break;
        case MENU_TERMS:
            // Only a dialog is shown here, so the activity is not stopped and homebutton is left
            // alone.
            terms();
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * アプリ利用規約
     */
    private void terms() {
        // 利用規約画面
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.terms,
                (ViewGroup) findViewById(R.id.termsdialog));

        // アラートダイアログ
        // タイトル、ビュー、OKボタンを設定。
        android.app.AlertDialog.Builder ad = new android.app.AlertDialog.Builder(
                this)
                .setTitle(R.string.new_account_terms)
                .setView(layout)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                dialog.cancel();

                            }
                        });
        // The dialog is kept in mDialog, which offlineDialog also writes to.
        mDialog = ad.create();
        // ダイアログを表示。
        mDialog.show();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * スプラッシュスクリーンのアニメーション
     */
    private void startTitleAnimation() {

        anims = getResources().obtainTypedArray(R.array.anims);

        // Init UI objects
        imgWorld = (ImageView) findViewById(R.id.img_world_anim);
        // The worker thread only posts the first runnable. Each frame then runs on the thread that
        // owns mHandler, created with this activity, and re-posts itself every 100 ms until
        // stopAnim is set. Errors in a frame are swallowed.
        animThread = new Thread(new Runnable() {

            @Override
            public void run() {
                animRunnable = new Runnable() {
                    public void run() {
                        try {
                            imgWorld.setImageResource(anims.getResourceId(
                                    countHandler, 0));
                            countHandler++;
                            if (countHandler == anims.length() - 1) {
                                countHandler = 0;
                            }
                            if (!stopAnim) {
                                mHandler.postDelayed(animRunnable, 100);
                            } else {
                                mHandler.removeCallbacks(animRunnable);
                            }
                        } catch (Exception e) {
                        }

                    }
                };
                mHandler.postDelayed(animRunnable, 50);
            }
        });
        animThread.start();
    }

    /**
     * アニメーション停止
     */
    private void stopAnimation() {
        stopAnim = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the frame loop first. When no navigation path cleared homebutton, for example when
        // the user leaves with the Home key, the package is restarted and the VM exits. Any
        // exception during this is ignored.
        stopAnimation();
        if (homebutton) {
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
    public void onPause() {
        super.onPause();
        stopAnim = true;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-armed on every return so a later stop that does not come through an in-app path still
        // ends the process.
        homebutton = true;

        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        info = cm.getActiveNetworkInfo();
        // A login attempt is made only when an active network reports connected. Otherwise the
        // user chooses between Wi-Fi settings and the local gallery.
        if (info != null && info.isConnected()) {
            if (galleryORupload) {
                try {
                    // The status text shows the uploading message only in upload mode. A
                    // NullPointerException here is swallowed.
                    tasking.setText(getResources().getText(
                            R.string.now_uploading));
                } catch (NullPointerException e) {

                }

            }
            intentflag = true;
            // Hands the logo, background and form views, the upload flag and the filename to
            // LoginAsyncTask.
            LoginAsyncTask mLoginAsyncTask = new LoginAsyncTask(loginImage,
                    this, loginBackground, loginLinear, galleryORupload,
                    loginBackgroundOver);
            mLoginAsyncTask.execute(filename);
        } else {
            offlineDialog();
        }

        // Fills the form from the account loaded by loginPref in onCreate, which runs before the
        // first onResume.
        if (Common.getACCOUNT() != "") {
            idEditText.setText(Common.getACCOUNT());
            passEditText.setText(Common.getPASSWORD());
        }
    }

    /**
     * Switches the password field between masked and visible text and changes the button label to
     * match. The cursor is put back at the end of the text after each change.
     */
    private void passwordView() {
        if (passwordflag) {
            passEditText.setInputType(defaultIType
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passEditText.setSelection(passEditText.getText().length());
            passwordHidden.setText(R.string.btn_password_hidden);
            passwordflag = false;
        } else {
            passEditText.setInputType(defaultIType
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passEditText.setSelection(passEditText.getText().length());
            passwordHidden.setText(R.string.btn_password_view);
            passwordflag = true;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        System.gc();
        setContentView(R.layout.login);

        // ディスプレイの縦幅を取得
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // Screen height in pixels and display density are stored in fields when the screen is
        // created.
        height = display.getHeight();

        scale = getResources().getDisplayMetrics().density;
        intentflag = false;

        mContext = getApplicationContext();
        Intent intent = getIntent();
        filename = intent.getStringExtra("key");
        galleryORupload = intent.getBooleanExtra("gallery_or_upload", false);

        idEditText = (EditText) findViewById(R.id.idEdit);
        passEditText = (EditText) findViewById(R.id.passEdit);
        mButtonLogin = (Button) findViewById(R.id.loginButton);
        mButtonNewCreate = (Button) findViewById(R.id.newcreateButton);
        passwordHidden = (Button) findViewById(R.id.passwordHidden);
        loginConfirm = (TextView) findViewById(R.id.loginConfirm);
        loginImage = (ImageView) findViewById(R.id.loginImage);

        loginBackground = (ImageView) findViewById(R.id.loginBackground);
        loginBackgroundOver = (ImageView) findViewById(R.id.loginBackgroundOver);
        // Both views start hidden. LoginAsyncTask receives references to them.
        loginBackgroundOver.setVisibility(View.GONE);
        loginLinear = (LinearLayout) findViewById(R.id.loginFrame);
        loginLinear.setVisibility(View.GONE);

        backgallery = (ImageButton) findViewById(R.id.backgallery);
        tasking = (TextView) findViewById(R.id.loginTask);

        passEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                final InputMethodManager inputMethodManager = (InputMethodManager) LoginActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                // Only the release of Enter is handled: it hides the soft keyboard and consumes
                // the key. Every other key returns false and gets normal handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // エンターキー
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        return true;
                    }
                }

                return false;
            }
        });


        try {
            // Shows the logging-in status message. A NullPointerException is swallowed, as in
            // onResume.
            tasking.setText(getResources().getText(R.string.now_logining));
        } catch (NullPointerException e2) {

        }
        // Read before passwordView ever runs, so the stored type carries no added password
        // variation.
        defaultIType = passEditText.getInputType();

        // アニメーション
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        loginBackground.startAnimation(anim);

        // 記憶したアカウントを読み込む
        loginPref(mContext);

        // Returns to the local gallery and finishes this screen. homebutton is cleared first so
        // the onStop that follows does not end the process.
        backgallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                stopAnimation();
                setHomeButton(false);
                Intent intent = new Intent(LoginActivity.this,
                        GalleryActivity.class);
                startActivity(intent);
                finish();
            }
        });

        passwordHidden.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                passwordView();
            }
        });

        // ログインボタン処理
        mButtonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Starts empty, so if hashing throws, the login request is sent with an empty
                // hash.
                String shaData = "";
                try {
                    // The hash covers the typed password followed by a fixed suffix string. The
                    // same value is later stored as "sha".
                    shaData = SHA1.hexdigest(passEditText.getText().toString()
                            + "YOUR_PASSWORD_SALT");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Field values are copied into finals on the UI thread before the background task
                // starts, so the request uses the text as it was when the button was pressed.
                final String accountData = idEditText.getText().toString();
                final String passwordData = passEditText.getText().toString();
                final String loginSha = shaData;

                // サーバにログインできたかどうかを判定
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(final Void... params) {
                        // Runs off the main thread because it performs the network call. Its
                        // result arrives in onPostExecute on the main thread.
                        return HTTPnetwork.login(accountData, loginSha);
                    }

                    @Override
                    protected void onPostExecute(final Boolean success) {
                        if (success) {
                            loginConfirm
                                    .setText(getResources().getText(
                                            R.string.server_login_success));
                            // Common is filled before loginSuccessPref, because that method reads
                            // the account and hash from Common to write them.
                            Common.setACCOUNT(accountData);
                            Common.setPASSWORD(passwordData);
                            Common.setSHA(loginSha);
                            loginSuccessPref(mContext);
                            nextActivity();
                        } else {
                            loginConfirm
                                    .setText(getResources().getText(
                                            R.string.server_login_failure));
                        }
                    }
                }.execute();
            }
        });

        // アカウントを作る処理
        mButtonNewCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                stopAnimation();
                setHomeButton(false);
                Intent intent = new Intent(LoginActivity.this,
                        NewAccountActivity.class);
                // Both extras are forwarded so the account screen receives the same upload flag
                // and file.
                intent.putExtra("gallery_or_upload", galleryORupload);
                intent.putExtra("key", filename);
                startActivity(intent);
                finish();

            }

        });

    }

    /**
     * ダイアログの表示
     */
    public void offlineDialog() {
        // アラートダイアログを設定。
        AlertDialog.Builder ad = new AlertDialog.Builder(this)
                .setTitle(R.string.error_network_dialog_title)
                .setMessage(R.string.error_network_dialog_msg)
                .setPositiveButton(R.string.error_network_dialog_wifi,
                        new DialogInterface.OnClickListener() {

                            // Opens the system Wi-Fi settings by explicit component name. This
                            // activity is not finished, so onResume checks the network again on
                            // return.
                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                dialog.cancel();
                                stopAnimation();
                                setHomeButton(false);
                                Intent intent = new Intent();
                                intent.setClassName("com.android.settings",
                                        "com.android.settings.wifi.WifiSettings");
                                startActivity(intent);

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            // Cancel gives up on logging in and sends the user to the local
                            // gallery.
                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                dialog.cancel();

                                stopAnimation();
                                setHomeButton(false);
                                Intent intent = new Intent(LoginActivity.this,
                                        GalleryActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

        // ダイアログを表示。
        mDialog = ad.create();
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // The search key is consumed so it does nothing while this dialog is open.
                if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                    return true;
                }

                // Releasing Back behaves like Cancel. Returning false still lets the dialog handle
                // the key itself.
                if (KeyEvent.KEYCODE_BACK == keyCode
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    stopAnimation();
                    setHomeButton(false);
                    Intent intent = new Intent(LoginActivity.this,
                            GalleryActivity.class);
                    startActivity(intent);
                    finish();
                    return false;
                }
                return false;
            }
        });
        mDialog.show();
    }

    /**
     * 保存されたログイン情報の読み込み
     *
     * @param mContext コンテキスト
     */
    private void loginPref(final Context mContext) {
        // Reads the private "pref" file. A missing key gives an empty string or false, so a first
        // run leaves Common holding empty credentials and logged-out.
        SharedPreferences pref = mContext.getSharedPreferences("pref",
                MODE_PRIVATE);

        Common.setACCOUNT(pref.getString("account", ""));
        Common.setPASSWORD(pref.getString("password", ""));
        Common.setSHA(pref.getString("sha", ""));
        Common.setLOGIN(pref.getBoolean("login", false));
    }

    private void loginSuccessPref(final Context mContext) {
        // Set before writing so that isLOGIN stores true under "login".
        Common.setLOGIN(true);
        SharedPreferences pref = mContext.getSharedPreferences("pref",
                MODE_PRIVATE);
        Editor editor = pref.edit();

        editor.putString("account", Common.getACCOUNT());
        editor.remove("password"); // the hash below is what logs in: the password itself is not kept
        editor.putString("sha", Common.getSHA());
        editor.putBoolean("login", Common.isLOGIN());
        // commit writes synchronously, so the values are on disk before Common is read back from
        // them.
        editor.commit();

        Common.setACCOUNT(pref.getString("account", Common.getACCOUNT()));
        // The "password" key was just removed, so getString returns the fallback. The password
        // typed in this session stays in Common even though it is not written to the file.
        Common.setPASSWORD(pref.getString("password", Common.getPASSWORD()));
        Common.setSHA(pref.getString("sha", Common.getSHA()));
    }

    /**
     * 前の画面から渡されたフラグを元に次のActivityを起動
     */
    public void nextActivity() {

        // In upload mode this activity stays open while UploadAsyncTask runs with it as context.
        // homebutton is cleared so a stop during the upload does not end the process.
        if (galleryORupload) {
            setHomeButton(false);
            try {
                tasking.setText(getResources().getText(R.string.now_uploading));
            } catch (NullPointerException e) {

            }
            UploadAsyncTask mUploadAsyncTask = new UploadAsyncTask(this);
            mUploadAsyncTask.execute(filename);
        } else {
            stopAnimation();
            setHomeButton(false);
            // Without an upload, a successful login goes straight to the server gallery and this
            // screen finishes.
            Intent intent = new Intent(this, ServerGalleryActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // キー取得
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        // Back clears homebutton so the stop caused by leaving this way does not end the process.
        // Both branches still use the default key handling.
        case KeyEvent.KEYCODE_BACK: // BACKキー
            setHomeButton(false);
            return super.onKeyDown(keyCode, event);
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

}
