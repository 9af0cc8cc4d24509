/*
 * When upload is true, decodes the image file at Url[0] in the background and scales it to
 * 480x640. On the UI thread it then shows the back image and login layout and puts the decoded
 * image into the ImageView. No network call is made here. With upload false, the views are only
 * made visible and the ImageView keeps its current content.
 */
package jp.qualevel.pricamfree.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NewAccountAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private Activity mContext;
    private ImageView progress;
    private ImageView imageViewBack;
    private LinearLayout mLogin;
    private boolean upload;
    private boolean updateSuccess = false;

    public NewAccountAsyncTask(ImageView imageView,Activity context,ImageView progress,LinearLayout llogin,boolean upload,ImageView back) {

        this.imageView = imageView;
        this.progress = progress;
        this.mContext = context;
        this.mLogin = llogin;
        this.upload = upload;
        this.imageViewBack = back;

    }

    @Override
    protected Bitmap doInBackground(String... Url) {

        Bitmap imagedata = null;
        if(upload){
            FileInputStream f;
            try {
                /* メモリ不足の場合gcしておく */
                System.gc();

                f = new FileInputStream(Url[0]);
                BufferedInputStream buf = new BufferedInputStream(f);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;     
                imagedata = BitmapFactory.decodeStream(buf,null,options) ;
                // The size is fixed, ignoring aspect ratio: 1200x1600 shrinks evenly to 480x640,
                // while 1600x1200 is stretched to the same size.
                if (imagedata != null) imagedata = Bitmap.createScaledBitmap(imagedata, 480, 640, true);
                f.close();
                buf.close();
            } catch (FileNotFoundException e) {
                // File errors are only logged, leaving imagedata null.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return  imagedata;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs in every case, so the form always appears once this task ends.
        imageViewBack.setVisibility(View.VISIBLE);
        mLogin.setVisibility(View.VISIBLE);
        if(result!=null) imageView.setImageBitmap(result);
        imageView.setVisibility(View.VISIBLE);
    }
}
