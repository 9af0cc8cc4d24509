/*
 * Loads one page of server list data and refreshes the grid. onPreExecute raises the wait flag and
 * installs an empty ServerData. doInBackground calls HTTPnetwork.list with the first six
 * parameters and stores the page count and data in ServerGalleryActivity's static state.
 * onPostExecute clears the flag and reattaches the adapter. Callers must pass at least six
 * strings.
 */
package jp.qualevel.pricamfree.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.GridView;

import jp.qualevel.pricamfree.ServerGalleryActivity;
import jp.qualevel.pricamfree.data.ServerData;
import jp.qualevel.pricamfree.util.HTTPnetwork;

public class ListDataAsyncTask extends AsyncTask<String, Void, String> {

    private ProgressDialog mProgressDialog;
    private GridView g;
    private ServerGalleryActivity.ImageAdapter imageadapter;


    public ListDataAsyncTask(GridView g,ServerGalleryActivity.ImageAdapter imageadapter) {
    	super();
        this.g = g;
        this.imageadapter = imageadapter;
    }


    @Override
    protected void onPreExecute() {


        ServerGalleryActivity.setDealWait(true);
      // Blank data is published after the first redraw, so that redraw may still show the previous
      // page.
      ServerData mServerData  = new ServerData();
        imageadapter.notifyDataSetChanged();
        g.setAdapter(imageadapter);
        ServerGalleryActivity.setServerData( mServerData);
    }

    @Override
    protected String doInBackground(String... httpdata) {
        ServerData mServerData = new ServerData();
        mServerData     = HTTPnetwork.list(httpdata[0], httpdata[1], httpdata[2], httpdata[3], httpdata[4], httpdata[5]);
        // A null result from list() would throw here before any data is stored.
        ServerGalleryActivity.setPagemax(mServerData.getTotal_pages());
        ServerGalleryActivity.setServerData(mServerData);
        return  null;
    }

    @Override
    protected void onPostExecute(String result) {

        /*get reload*/
        ServerGalleryActivity.setDealWait(false);
        // Notifying and setting the adapter again rebuilds the grid from the data stored in
        // doInBackground.
        imageadapter.notifyDataSetChanged();
        g.setAdapter(imageadapter);
    }
}
