/*
 * Logs in with the stored credentials and, when upload is true, decodes a local image and uploads
 * it, then sends the user on. doInBackground runs loginCompleteCheck, which saves credentials to
 * "pref" on success. It then decodes Url[0] and uploads only if login passed and decoding produced
 * a bitmap. onPostExecute either updates the upload counters and opens ServerGalleryActivity, or
 * shows the login form after a failed login. The success path needs the context to be a
 * LoginActivity.
 */
package jp.qualevel.pricamfree.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.qualevel.pricamfree.LoginActivity;
import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.ServerGalleryActivity;
import jp.qualevel.pricamfree.data.UploadData;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.HTTPnetwork;
import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;

public class LoginAsyncTask extends AsyncTask<String, Void, Bitmap> implements OnOutOfMemoryListener{

    private ImageView imageView;
    private Activity mContext;
    private ImageView progress;
    private ImageView imageViewBack;
    private LinearLayout mLogin;
    /**
     * logincheck and updateSuccess are written in doInBackground and read in onPostExecute, which
     * AsyncTask runs afterwards.
     */
    private boolean logincheck = false;
    private boolean upload;
    private boolean updateSuccess = false;
    private AlertDialog mOutOfMemoryAlertDialog;

    public LoginAsyncTask(ImageView imageView,Activity context,ImageView progress,LinearLayout llogin,boolean upload,ImageView back) {

        this.imageView = imageView;
        this.progress = progress;
        this.mContext = context;
        this.mLogin = llogin;
        this.upload = upload;
        this.imageViewBack = back;
		// Created once and reused; onOutOfMemory checks isShowing so repeated reports don't stack
		// dialogs.
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog(context);
    }

    @Override
    protected Bitmap doInBackground(String... Url) {

        // Login runs first even when upload is false, and its network call blocks this background
        // thread.
        logincheck = loginCompleteCheck();
        Bitmap imagedata = null;

        if(upload){
        	try {
				/* メモリ不足の場合gcしておく */
				System.gc();

				FileInputStream f;
				f = new FileInputStream(Url[0]);
				BufferedInputStream buf = new BufferedInputStream(f);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;     
				// decodeStream returns null for data it cannot decode, which later skips the
				// upload.
				imagedata = BitmapFactory.decodeStream(buf,null,options) ;
				f.close();
				buf.close();
				
			} catch (OutOfMemoryError e) {
				/* メモリ不足の場合gcしておく */
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onOutOfMemory();
					}
				});
				e.printStackTrace();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
		}

        // All three must hold: failed login, no upload request or an undecodable file each leave
        // updateSuccess false.
        if(logincheck && upload && imagedata != null){
            updateSuccess = HTTPnetwork.upload(mContext,imagedata);
        }

        return  imagedata;
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        // Paths: login and upload succeed means counters go up and the gallery opens with them;
        // login succeeds but upload fails means a toast, then the block below opens the gallery;
        // login succeeds without upload means the gallery opens plainly; login fails means the
        // login form is shown.
        if(logincheck){
            if(upload){
                if(updateSuccess){
                    SharedPreferences pref = mContext.getSharedPreferences("uploadcount",Activity.MODE_PRIVATE );
                    // Missing counts default to 0; e.g. stored today 2 and total 10 become 3 and
                    // 11, and the same values go into the intent; "date" is read but not
                    // rewritten.
                    UploadData mUploadData = new UploadData(pref.getInt("today",0),pref.getInt("total",0),pref.getLong("date",0));
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("today",mUploadData.getToday()+1);
                    editor.putInt("total",mUploadData.getTotal()+1);
                    editor.commit();
                    ((LoginActivity)mContext).setHomeButton(false);
                    Intent intent = new Intent(mContext,ServerGalleryActivity.class);
                   intent.putExtra("uploadsuccess",true);
                    intent.putExtra("today",mUploadData.getToday()+1);
                    intent.putExtra("total",mUploadData.getTotal()+1);
                    intent.putExtra("date",mUploadData.getDate());
                    mContext.startActivity(intent);
                    mContext.finish();
                }else{
                    Toast.makeText(mContext, R.string.server_upload_failure, Toast.LENGTH_SHORT).show();
                }
            }
            // Also true after a failed upload, so that case leaves this screen too.
            if(!updateSuccess){
                ((LoginActivity)mContext).setHomeButton(false);
                Intent intent = new Intent(mContext,ServerGalleryActivity.class);
                mContext.startActivity(intent);
                mContext.finish();
            }
        }else{
            imageViewBack.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.VISIBLE);
        }

        // With upload false the result is null and the view is only made visible.
        if(result!=null) imageView.setImageBitmap(result);
        imageView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onOutOfMemory() {
        try{
            if(!mOutOfMemoryAlertDialog.isShowing()){

                mOutOfMemoryAlertDialog.show();
                /* メモリ不足の場合gcしておく */
                System.gc();
            }
        }catch(Exception e){

        }
    }
    /**
     * True only when Common's login flag is already set and the server accepts the account and
     * hash; with the flag false, no request is made.
     */
    public boolean loginCompleteCheck(){

        // the stored hash of password + salt, as the login screen sent it
        String shaData = Common.getSHA();
        String accountData = Common.getACCOUNT();
        if (Common.isLOGIN()) {

            if (HTTPnetwork.login(accountData, shaData)) {
                loginSuccessPref(mContext);

                return  true;
            }
        }
        return false;
    }

    private void loginSuccessPref(Context context) {

        // Set first so the flag written below is true.
        Common.setLOGIN(true);

        SharedPreferences pref = context.getSharedPreferences("pref", Activity.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("account", Common.getACCOUNT() );
        editor.remove("password"); // the hash below is what logs in: the password itself is not kept
        editor.putString("sha", Common.getSHA());
        editor.putBoolean("login", Common.isLOGIN());
        editor.commit();

        // commit writes synchronously, so account and sha read back the values just written;
        // "password" was just removed, so getString returns the default and PASSWORD keeps its
        // in-memory value.
        Common.setACCOUNT(pref.getString("account", Common.getACCOUNT()));
        Common.setPASSWORD( pref.getString("password", Common.getPASSWORD()));
        Common.setSHA(pref.getString("sha", Common.getSHA()));
    }

}
