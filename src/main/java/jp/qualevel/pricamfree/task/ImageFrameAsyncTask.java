/*
 * Loads a drawable resource as a bitmap for an ImageView while guarding against putting an old
 * image into a reused view. The background step only passes the resource ID along. Decoding,
 * caching under the ID's decimal string and setting the view all happen in onPostExecute on the UI
 * thread. The view's tag is saved at construction and must still match when the result arrives.
 */
package jp.qualevel.pricamfree.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import jp.qualevel.pricamfree.thumnail.ThumbnailUtils;
import jp.qualevel.pricamfree.util.ImageCache;

public class ImageFrameAsyncTask extends AsyncTask<Integer, Void, Integer> {

    private ImageView imageView;
    private Context mContext;
    private String tag;
    private ThumbnailUtils mThumbnailUtils = new ThumbnailUtils();


    public ImageFrameAsyncTask(ImageView imageView,Context context) {
        this.imageView = imageView;
        this.mContext = context;
        // The tag is saved now so onPostExecute can tell whether the view was reused for another
        // item meanwhile; a view with a null tag makes this line throw.
        tag = imageView.getTag().toString();
    }


    @Override
    protected Integer doInBackground(Integer... mImageID) {

        // No work is done off the UI thread here; the ID is only forwarded to onPostExecute.
        return  mImageID[0];
    }

    @Override
    protected void onPostExecute(Integer mImageID) {

        Bitmap image = ImageCache.getImage(Integer.toString(mImageID));
        
        // On a cache miss the resource is decoded here, on the UI thread; an OutOfMemoryError or
        // NullPointerException leaves image null, nothing is cached, and the view below gets a
        // null bitmap.
        if((image == null)){
	        try{
	        	image = mThumbnailUtils.createOriginalImageThumbnail(mContext.getResources(), mImageID, 1, 1);
	            ImageCache.setImage(Integer.toString(mImageID), image);
	        }catch (OutOfMemoryError e) {
        		/* メモリ不足の場合gcしておく */
        		System.gc();
        	}catch (NullPointerException e) {
        		/* メモリ不足の場合gcしておく */
        		System.gc();
        	}
        }
        
        // String.equals passes only when the view's current tag is a String equal to the saved
        // text.
        if(tag.equals(imageView.getTag())){
        	imageView.setImageBitmap(image);
        }
    }
}
