/*
 * Uploads a local image behind a modal progress dialog, then always moves on to
 * ServerGalleryActivity. onPreExecute shows an indeterminate dialog. doInBackground decodes
 * Url[0], scales it to 480x640 and uploads a mutable copy through HTTPnetwork. onPostExecute, on
 * the UI thread, raises the stored upload counters and passes them to the gallery on success, or
 * starts the gallery plainly with a failure toast. It then finishes this activity and dismisses
 * the dialog.
 */
package jp.qualevel.pricamfree.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.ServerGalleryActivity;
import jp.qualevel.pricamfree.data.UploadData;
import jp.qualevel.pricamfree.util.HTTPnetwork;

public class UploadAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private ProgressDialog mProgressDialog;
    private Activity mContext;
    private boolean updateSuccess = false;
    /**
     * Holds the decoded and scaled image; the task's return value is always null, and the outcome
     * travels through updateSuccess.
     */
    private Bitmap bitmap = null;

    public UploadAsyncTask(Activity context) {

        this.mContext = context;
    }


    @Override
    protected void onPreExecute() {

        // Built here because onPreExecute runs on the UI thread before doInBackground starts.
        mProgressDialog = new ProgressDialog(
                mContext
        );
        mProgressDialog.setTitle(R.string.now_uploading);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    @Override
    protected Bitmap doInBackground(String... Url) {

        FileInputStream f;
        try {
			/* メモリ不足の場合gcしておく */
			System.gc();
			
            f = new FileInputStream(Url[0]);
            BufferedInputStream buf = new BufferedInputStream(f);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;     
            bitmap = BitmapFactory.decodeStream(buf,null,options) ;
            // Scaled to exactly 480 wide and 640 tall whatever the source aspect ratio; e.g.
            // 1600x1200 is stretched.
            if (bitmap != null) bitmap = Bitmap.createScaledBitmap(bitmap, 480, 640, true);
            f.close();
            buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Nothing to upload when the image could not be read
        if (bitmap != null) {
            // copy with true yields a mutable bitmap; the upload gets that copy, not the scaled
            // bitmap itself.
            Bitmap bmp = bitmap.copy(bitmap.getConfig(), true);
            updateSuccess = HTTPnetwork.upload(mContext,bmp);
        }

        return  null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        if(updateSuccess){
            SharedPreferences pref = mContext.getSharedPreferences("uploadcount",Activity.MODE_PRIVATE );
            // Counts default to 0; stored today 4 and total 20 are written back as 5 and 21 and
            // passed in the intent, while "date" is passed through unchanged.
            UploadData mUploadData = new UploadData(pref.getInt("today",0),pref.getInt("total",0),pref.getLong("date",0));
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("today",mUploadData.getToday()+1);
            editor.putInt("total",mUploadData.getTotal()+1);
            editor.commit();
            Intent intent = new Intent(mContext,ServerGalleryActivity.class);
    		intent.putExtra("uploadsuccess",true);
            intent.putExtra("today",mUploadData.getToday()+1);
            intent.putExtra("total",mUploadData.getTotal()+1);
            intent.putExtra("date",mUploadData.getDate());
            mContext.startActivity(intent);
            mContext.finish();

        }else{
            // A failed read also lands here, since updateSuccess stays false when no bitmap was
            // decoded.
            Intent intent = new Intent(mContext,ServerGalleryActivity.class);
            mContext.startActivity(intent);
            mContext.finish();
            Toast.makeText(mContext, R.string.server_upload_failure, Toast.LENGTH_SHORT).show();
        }
        // Dismissed after finish() has been requested; the null check covers a task whose
        // onPreExecute did not run.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }
}
