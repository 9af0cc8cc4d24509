/*
 * Fetches a bitmap by URL through the shared ImageCache and shows it in a list or gallery cell,
 * then removes the loading indicators. doInBackground checks the cache and calls HTTPnetwork on a
 * miss, storing whatever it returns. onPostExecute sets the image only if the view's tag still
 * matches the one saved at construction. It hides the spinners and shows the view either way. When
 * gallery_or_picture is true, the context must be a ServerGalleryActivity.
 */
package jp.qualevel.pricamfree.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.ServerGalleryActivity;
import jp.qualevel.pricamfree.util.HTTPnetwork;
import jp.qualevel.pricamfree.util.ImageCache;

public class ImageListAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private Activity mContext;
    private ImageView progress;
    private ImageView progress2;
    private Animation anim; 
    private boolean gallery_or_picture = false;
    private String tag;

    public ImageListAsyncTask(ImageView imageView,Activity context,ImageView progress,ImageView progress2,Animation anim,boolean gallery_or_picture) {

        this.imageView = imageView;
        this.progress = progress;
        this.progress2 = progress2;
        this.mContext = context;
        this.anim = anim;
        this.gallery_or_picture = gallery_or_picture;
        // Saved so a late result can be told apart from one meant for a reused view.
        tag = imageView.getTag().toString();
    }

    @Override
    protected Bitmap doInBackground(String... Url) {

        Bitmap image = ImageCache.getImage(Url[0]);

        if(image == null){
            image = HTTPnetwork.getBitmap(Url[0],mContext);
            // The fetch result is handed to the cache whether or not a bitmap came back.
            ImageCache.setImage(Url[0], image);
        }

        return  image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        if(tag.equals(imageView.getTag())){
            // A null result, such as a failed download, shows the no_image drawable instead.
            if(result!=null)imageView.setImageBitmap(result);
            else imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.no_image));
        }
        // These steps run even on a tag mismatch, so this cell's spinner always stops; progress2
        // is optional and may be null.
        anim.cancel();
        progress.setVisibility(View.GONE);
        if(progress2!=null) { progress2.clearAnimation(); progress2.setVisibility(View.GONE); }
        imageView.setVisibility(View.VISIBLE);
        // The cast throws ClassCastException if the context is any other activity.
        if(gallery_or_picture) ((ServerGalleryActivity)mContext).buttonAlpha();
    }
}
