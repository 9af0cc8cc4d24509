/*
 * Builds a thumbnail for a file path in the background, caches it by path, and on completion puts
 * it into an ImageView and hides the progress bar. The result is applied only if the view's tag
 * still equals the value saved in the constructor, so a view reused for another path keeps its
 * newer image. The context argument is not stored.
 */
package jp.qualevel.pricamfree.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.qualevel.pricamfree.thumnail.ThumbnailUtils;
import jp.qualevel.pricamfree.util.ImageCache;

public class ImageViewAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    private ProgressBar progressbar;
    private String tag;
    private ThumbnailUtils mThumbnailUtils = new ThumbnailUtils();

    public ImageViewAsyncTask(ImageView imageView,ProgressBar progressbar,Context context) {
    	super();
        this.imageView = imageView;
        this.progressbar = progressbar;
        this.tag = imageView.getTag().toString();
    }

    @Override
    protected Bitmap doInBackground(String... imagePath) {

        Bitmap image = ImageCache.getImage(imagePath[0]);
        // On a miss the thumbnail is built with argument 1. Out-of-memory or a
        // NullPointerException yields null and skips the cache write.
        if(image == null){
	        try{
	        	image = mThumbnailUtils.createImageThumbnail(imagePath[0], 1);
	        	ImageCache.setImage(imagePath[0], image);
	        }catch (OutOfMemoryError e) {
        		/* メモリ不足の場合gcしておく */
        		System.gc();
        		image = null;
        	}catch (NullPointerException e) {
        		/* メモリ不足の場合gcしておく */
        		System.gc();
        		image = null;
        	}
        }
        
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
    	
        // On a mismatch the progress bar stays visible for the task that now owns the view.
        if(tag.equals(imageView.getTag())){
            imageView.setImageBitmap(result);
            progressbar.setVisibility(View.GONE);
        }
    }  
}
