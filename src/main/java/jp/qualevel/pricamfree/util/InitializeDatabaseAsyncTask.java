/*
 * Opens the database once on a background thread so that DataBaseOpenHelper creates its tables.
 * Back on the main thread, it stores success or failure as Common's database-initialized flag and
 * then calls the optional listener.
 */
package jp.qualevel.pricamfree.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * データベースを作成し、作成済みを記録する
 */
public class InitializeDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {

	public interface OnCompleteListener {
		void onComplete();
	}

	private Context mContext;
	private OnCompleteListener mListener;

	public InitializeDatabaseAsyncTask(Context context) {
		mContext = context;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Opening and closing at once only forces the database to be created; any exception
			// becomes false, and false is what gets stored as the flag.
			new DataBaseOpenHelper(mContext).getWritableDatabase().close();
			return true;
		} catch (Exception e) {
			Logger.e(getClass() + "#doInBackground, error=" + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Common.setDatabaseInitialized(mContext, result);
		if (mListener != null) {
			mListener.onComplete();
		}
	}
}
