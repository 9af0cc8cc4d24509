/*
 * Wraps each call to a photo web API as one blocking static method. Each network method builds a
 * fresh DefaultHttpClient, sends its fields as a URL-encoded query string or form, and treats any
 * HTTP status of 400 or more as failure. A successful body is read line by line into one string,
 * parsed with org.json, and turned into a boolean, an int, an error code or the ServerData and
 * ServerItemListData holders. upload and postLike take no credentials and read them from the
 * shared Common.ACCOUNT and Common.SHA fields, so those must be set before either is called. Most
 * failures come back as the return value instead of being thrown, and the two image paths send
 * OutOfMemoryError to onOutOfMemory, which shows a dialog on the UI thread.
 */
package jp.qualevel.pricamfree.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.data.ServerData;
import jp.qualevel.pricamfree.data.ServerItemListData;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.iharder.Base64;

/**
 * Holds no state; every method is static and creates its own client, so no connection or cookie
 * carries over from one request to the next.
 */
public class HTTPnetwork {
    /**
     * Downloads the bytes at sUrl and decodes them. Returns null for a status of 400 or above, for
     * any exception, or for bytes that cannot be decoded; activity is used only to host the
     * out-of-memory dialog.
     */
    static public Bitmap getBitmap(String sUrl,final Activity activity){
        Logger.e("net:getBitmap");
        Bitmap result = null;
        byte[] byteData = null;
        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        try {
            HttpGet objGet = new HttpGet(sUrl);
            objResponse = objHttp.execute(objGet);

            //OK?
            int status = objResponse.getStatusLine().getStatusCode();
            // A 404 returns null here, while a 2xx or 3xx status falls through to read the body.
            if (status >= 400){
                return result;
            }
            // The whole body is buffered in memory before decoding, so a large image can raise
            // OutOfMemoryError at this point.
            byteData = EntityUtils.toByteArray(objResponse.getEntity()); //レスポンスを取得
            
            Logger.e("取得");
        } catch(OutOfMemoryError e){
            // After this dialog, byteData is still null, so the decode step is skipped and null is
            // returned.
            onOutOfMemory(activity);
        } catch (Exception e){
        }
        // Decoding sits in its own try, so running out of memory while decoding is reported apart
        // from running out while downloading.
        try {
            if (null != byteData) {
                // decodeByteArray returns null for bytes it cannot decode, so a body that is not
                // an image also ends as null.
                result = BitmapFactory.decodeByteArray(byteData, 0, byteData.length, new BitmapFactory.Options());
            }
        } catch(OutOfMemoryError e){
            onOutOfMemory(activity);
        }
        return result;
    }


    //通報送信
    //戻り値 成否
    static public boolean report(String account, String photoId){
    	Logger.e("net:Report");
        // photoId is appended to the path as passed, with no encoding, unlike the query value
        // below.
        String sUrl = "http://photo-api.example/api/report/" + photoId;
        Logger.e("ReportsUrl:"+ sUrl);

        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        JSONObject jsonData = null;
        String confirm = "";
        InputStream objStream;
        boolean confirmResult = false;

        try {
            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>();
            objValuePairs.add(new BasicNameValuePair("account", account));
            // URLEncodedUtils percent-encodes the value, so an account "a b" is sent as
            // account=a+b.
            String query = URLEncodedUtils.format(objValuePairs, "UTF-8");
            HttpGet objGet = new HttpGet(sUrl + "?" + query);
            objResponse = objHttp.execute(objGet);
            if (objResponse.getStatusLine().getStatusCode() < 400){
                objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                // readLine drops line breaks, so a body spread over several lines is joined with
                // no separators before parsing; the reader uses the default charset.
                while ((sLine = objBuf.readLine()) != null){
                    objJson.append(sLine);
                }
                  
                String sReturn = objJson.toString();
                Logger.e("json:"+ sReturn);
                try {
                    jsonData = new JSONObject(sReturn);
                    // A JSONException leaves confirm empty, which ends in a false result rather
                    // than an error.
                    confirm = jsonData.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
            	return false;
            }
            
	        if ("true".equals(confirm)){
	            confirmResult = true;
	        }
	        // The stream is closed only on the path that opened and read it.
	        objStream.close();
        } catch (IOException e) {
            return false;
        }
        return confirmResult;
    }

    //アカウント作成
    //戻り値 エラーコード
    static public int newaccount(Context _context, String _id, String _nickname, String _password, String country_code){
    	Logger.e("net:newaccount");
        String sUrl = "http://photo-api.example/api/register_account";

        // 9999 is returned whenever no code could be read: a 4xx or 5xx status, an IOException, or
        // a body whose status or error_code fails to parse.
        int ErrorCode = 9999;
        String confirm = "";
        boolean confirmResult = false;
        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        InputStream objStream;
        JSONObject jsonData = null;

        try {
            HttpPost objPost = new HttpPost(sUrl);
            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>();
            objValuePairs.add(new BasicNameValuePair("account", _id));
            objValuePairs.add(new BasicNameValuePair("name", _nickname));
            objValuePairs.add(new BasicNameValuePair("password", _password));
            objValuePairs.add(new BasicNameValuePair("country_code", country_code));
            // UTF-8 form encoding keeps non-ASCII nicknames intact on the wire.
            objPost.setEntity(new UrlEncodedFormEntity(objValuePairs, "UTF-8"));

            objResponse = objHttp.execute(objPost);
            if (objResponse.getStatusLine().getStatusCode() < 400){
                objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                while ((sLine = objBuf.readLine()) != null){
                    objJson.append(sLine);
                }
                  
                String sReturn = objJson.toString();
                try {
                    jsonData = new JSONObject(sReturn);
                    confirm = jsonData.getString("status");
                    // If status parsed but error_code is missing, confirm is already set, so a
                    // status of "true" still gives 0 below.
                    ErrorCode = jsonData.getInt("error_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.e("error");
                return ErrorCode;
            }
            Logger.e("jsonData:"+ jsonData);
            if ("true".equals(confirm)){
                confirmResult = true;
            }
            objStream.close();
            // Success overrides any error_code the server sent: status "true" with error_code 5
            // returns 0, while status "false" with error_code 5 returns 5.
            if (confirmResult == true){
                ErrorCode =0;
            }

            
        } catch (IOException e) {
            return ErrorCode;
        }
        return ErrorCode;
    }

    //削除
    //戻り値 成否
    static public boolean delete(String _photoid, String strId, String passwordSHA1){
    	// Asks the server to delete photo _photoid, with account and password sent as POST form
    	// fields. Returns true only for a JSON status of "true", and false for a 4xx or 5xx status
    	// or an IOException.
    	Logger.e("net:delete");
        // _photoid goes into the path unencoded, just as passed.
        String sUrl = "http://photo-api.example/api/delete/"+ _photoid;

        String confirm = "";
        boolean confirmResult = false;

        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        InputStream objStream;
        JSONObject jsonData = null;
        
        try {
        	HttpPost objPost = new HttpPost(sUrl);
            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>();
            objValuePairs.add(new BasicNameValuePair("account", strId));
            objValuePairs.add(new BasicNameValuePair("password", passwordSHA1));
            objPost.setEntity(new UrlEncodedFormEntity(objValuePairs, "UTF-8"));

            objResponse = objHttp.execute(objPost);
            if (objResponse.getStatusLine().getStatusCode() < 400){
              objStream = objResponse.getEntity().getContent();
              InputStreamReader objReader = new InputStreamReader(objStream);
              BufferedReader objBuf = new BufferedReader(objReader);
              StringBuilder objJson = new StringBuilder();
              String sLine;
              while ((sLine = objBuf.readLine()) != null){
                objJson.append(sLine);
              }
                
              String sReturn = objJson.toString();
              try {
                jsonData = new JSONObject(sReturn);
                confirm = jsonData.getString("status");
                
            
              } catch (JSONException e) {
                e.printStackTrace();
              }
            } else {
              Logger.e("error");
              return false;
            }
            Logger.e("jsonData:"+ jsonData);
            if ("true".equals(confirm)){
                confirmResult = true;
            }
            objStream.close();

            
        } catch (IOException e) {
            return false;
        }
        return confirmResult;
    }

    //ログイン
    //戻り値 成否
    static public boolean login(String strId, String passwordSHA1){
    	// Checks credentials with a GET whose query carries both values, as in
    	// ?account=x&password=y. Returns true only for a JSON status of "true".
    	Logger.e("net:login");
        String sUrl = "http://photo-api.example/api/login";

        String confirm = "";
        boolean confirmResult = false;

        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        InputStream objStream;
        JSONObject jsonData = null;
        
        try {
            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>();
            objValuePairs.add(new BasicNameValuePair("account", strId));
            objValuePairs.add(new BasicNameValuePair("password", passwordSHA1));
            String query = URLEncodedUtils.format(objValuePairs, "UTF-8");
            HttpGet objGet = new HttpGet(sUrl + "?" + query);

            objResponse = objHttp.execute(objGet);
            if (objResponse.getStatusLine().getStatusCode() < 400){
                objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                while ((sLine = objBuf.readLine()) != null){
                    objJson.append(sLine);
                }
                  
                String sReturn = objJson.toString();
                try {
                    jsonData = new JSONObject(sReturn);
                    confirm = jsonData.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return false;
            }
            Logger.e("jsonData:"+ jsonData);
            Logger.e("confirm:"+ confirm);
            if ("true".equals(confirm)){
                confirmResult = true;
            }
            objStream.close();
            
        } catch (IOException e) {
            return false;
        }
        return confirmResult;
    }

    
    //アップロード
    //戻り値 成否
    static public boolean upload(final Activity activity, Bitmap bmp){
    	// Uploads bmp as a Base64 JPEG, together with Common.ACCOUNT and Common.SHA, and returns
    	// true only for a JSON status of "true". The bitmap is recycled on each path that returns,
    	// so callers must not draw or reuse it afterwards.
    	Logger.e("net:upload");
        String sUrl = "http://photo-api.example/api/upload";

        String confirm = "";
        boolean confirmResult = false;

        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        InputStream objStream;
        JSONObject jsonData = null;
        String photo;
        
        try {
            //画像をBASE64に変換
            //Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 gives the largest byte array, and the Base64 string is about a third
            // larger again; a 300 KB JPEG becomes roughly 400 KB of text. Both copies are in
            // memory at once, which is why OutOfMemoryError is caught below.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            byte[] data = bos.toByteArray();
            photo = Base64.encodeBytes(data);
            bos.close();
            
            HttpPost objPost = new HttpPost(sUrl);
            // These params belong to this client, so timeouts set on them further down still apply
            // to the execute call.
            HttpParams httpParamsObj = objHttp.getParams();  
            
	            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>();
	            objValuePairs.add(new BasicNameValuePair("account", Common.ACCOUNT));
	            objValuePairs.add(new BasicNameValuePair("password", Common.SHA));
	            objValuePairs.add(new BasicNameValuePair("photo", photo));
	            // Form encoding percent-escapes the Base64 characters +, / and =, so the request
	            // body grows beyond the encoded string.
	            objPost.setEntity(new UrlEncodedFormEntity(objValuePairs, "UTF-8"));
            
            //タイムアウトを設定
            int timeoutConnection = 5000;
            // Allows 5000 ms to connect and 10000 ms of socket inactivity. A timeout throws an
            // IOException, which the generic catch turns into a false result.
            HttpConnectionParams.setConnectionTimeout(httpParamsObj, timeoutConnection);  
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParamsObj, timeoutSocket);  
            
            objResponse = objHttp.execute(objPost);
            if (objResponse.getStatusLine().getStatusCode() < 400){
                objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                while ((sLine = objBuf.readLine()) != null){
                    objJson.append(sLine);
                }
                  
                String sReturn = objJson.toString();
                try {
                    jsonData = new JSONObject(sReturn);
                    confirm = jsonData.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Recycled here as well, because this return skips the cleanup at the end of the
                // method.
                if (!bmp.isRecycled()){
                	bmp.recycle();
                }
                return false;
            }
            Logger.e("jsonData:"+ jsonData.toString());
            Logger.e("confirm:"+ confirm);
            if ("true".equals(confirm)){
                confirmResult = true;
            }
            objStream.close();
        } catch(OutOfMemoryError e){
        	// Only the dialog is shown here; control then goes on to the recycle step below and
        	// returns whatever confirmResult holds.
        	onOutOfMemory(activity);
		} catch (Exception e) {
		}
        if (!bmp.isRecycled()){
        	bmp.recycle();
        }
        
        return confirmResult;
    }
    
    
    //画像情報を取得
    //戻り値 画像情報
    static public ServerItemListData photoData(String photoId){
    	// Fetches the detail record for photoId and copies its item object into a
    	// ServerItemListData. The returned holder is never null, and its status flag is set only
    	// when the request got a status below 400 and the body parsed as JSON.
    	Logger.e("net:photoData");
        String sUrl = "http://photo-api.example/api/detail/"+ photoId;

        ServerItemListData mServerItemListData = new ServerItemListData();

        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        InputStream objStream;
        JSONObject jsonData = null;
        String items;
        JSONObject jsonObjData;
        
        try {
			HttpGet objGet = new HttpGet(sUrl);
			objResponse = objHttp.execute(objGet);
			if (objResponse.getStatusLine().getStatusCode() < 400){
			    objStream = objResponse.getEntity().getContent();
			    InputStreamReader objReader = new InputStreamReader(objStream);
			    BufferedReader objBuf = new BufferedReader(objReader);
			    StringBuilder objJson = new StringBuilder();
			    String sLine;
			    while ((sLine = objBuf.readLine()) != null){
			        objJson.append(sLine);
			    }
			          
			    String sReturn = objJson.toString();
			    try {
			        jsonData = new JSONObject(sReturn);
			        // The item field is taken as text and parsed again as its own object, so the
			        // fields below come from that nested object, not from the top level.
			        items = jsonData.getString("item").toString();
			        jsonObjData = new JSONObject(items);
			          
			        // A fresh holder replaces the default one. If a later field is missing, the
			        // fields set before it stay, and the rest keep the holder's defaults.
			        mServerItemListData = new ServerItemListData();
			        mServerItemListData.setId(jsonObjData.getInt("id"));
			        mServerItemListData.setUser_account(jsonObjData.getString("user_account"));
			        mServerItemListData.setUser_name(jsonObjData.getString("user_name"));
			        mServerItemListData.setLike_count(jsonObjData.getInt("like_count"));
			        mServerItemListData.setThumbnailUrl(jsonObjData.getString("thumbnail_url"));
			        mServerItemListData.setPhotoUrl(jsonObjData.getString("photo_url"));
			        mServerItemListData.setCountry_code(jsonObjData.getString("country_code"));
			        
			    } catch (JSONException e) {
			        Logger.e("JSONException");
			    	e.printStackTrace();
			    }
			} else {
			    // Returned without setStatus(true), which marks the request as failed.
			    return mServerItemListData;
			}
			// If the body was not JSON at all, jsonData is still null here, and the outer catch
			// returns the holder without status. A missing field after a good parse still reaches
			// setStatus(true).
			Logger.e("jsonData:"+ jsonData.toString());
			objStream.close();
			
		} catch (Exception e) {
			return mServerItemListData;
		}
    	    
    	mServerItemListData.setStatus(true);    
        return mServerItemListData;
    }
    
    
    //一覧を取得
    //戻り値 ServerData
    static public ServerData list(String page, String per_page, String account, String sort_item, String sort_order){
    	// An empty country_code makes the longer overload leave that parameter out of the query.
    	return list(page, per_page, account, sort_item, sort_order, "");
    }
    static public ServerData list(String page, String per_page, String account, String sort_item, String sort_order, String country_code){
    	// Fetches one page of items, with paging and sort settings as query parameters, and fills
    	// a ServerData with the page counters and one ServerItemListData per JSON item.
    	// setServerstatus(true) marks a request that completed.
    	Logger.e("net:list");
        String sUrl = "http://photo-api.example/api/list";

        ServerData mServerData = new ServerData();
        List<ServerItemListData> mServerItemList = new ArrayList<ServerItemListData>();
        ServerItemListData mServerItemListData;

        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        InputStream objStream;
        JSONObject jsonData = null;
        JSONArray jsonArrayDataItems;
        
        List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>();
        objValuePairs.add(new BasicNameValuePair("page", page));
        objValuePairs.add(new BasicNameValuePair("per_page", per_page));
        objValuePairs.add(new BasicNameValuePair("account", account));
        objValuePairs.add(new BasicNameValuePair("sort_item", sort_item));
        objValuePairs.add(new BasicNameValuePair("sort_order", sort_order));
        // country_code must not be null here. With page "2" and per_page "20" the query starts
        // page=2&per_page=20, and a non-empty country value adds &country_code=value after
        // sort_order.
        if (!country_code.equals(""))objValuePairs.add(new BasicNameValuePair("country_code", country_code));
        String query = URLEncodedUtils.format(objValuePairs, "UTF-8");
        
        try {
			HttpGet objGet = new HttpGet(sUrl + "?" + query);
			Logger.e("url:"+ objGet.getURI());
			objResponse = objHttp.execute(objGet);
			if (objResponse.getStatusLine().getStatusCode() < 400){
			    objStream = objResponse.getEntity().getContent();
			    InputStreamReader objReader = new InputStreamReader(objStream);
			    BufferedReader objBuf = new BufferedReader(objReader);
			    StringBuilder objJson = new StringBuilder();
			    String sLine;
			    while ((sLine = objBuf.readLine()) != null){
			        objJson.append(sLine);
			    }
			          
			    String sReturn = objJson.toString();
			    try {
			        jsonData = new JSONObject(sReturn);
			        
			        mServerData.setCurrent(jsonData.getInt("current_page"));
			        mServerData.setTotal_pages(jsonData.getInt("total_pages"));
			        mServerData.setTotal_entries(jsonData.getInt("total_entries"));
			        jsonArrayDataItems = jsonData.getJSONArray("items");
			        int itemsLength = jsonArrayDataItems.length();
			        // Items are gathered in a local list and attached only after the loop. If one
			        // item lacks a field, the ServerData keeps its page counters but never has
			        // items set.
			        for (int i=0;i<itemsLength;i++){
			        	mServerItemListData = new ServerItemListData();
			        	mServerItemListData.setId(jsonArrayDataItems.getJSONObject(i).getInt("id"));
			        	mServerItemListData.setUser_account(jsonArrayDataItems.getJSONObject(i).getString("user_account"));
			        	mServerItemListData.setUser_name(jsonArrayDataItems.getJSONObject(i).getString("user_name"));
			        	mServerItemListData.setLike_count(jsonArrayDataItems.getJSONObject(i).getInt("like_count"));
			        	mServerItemListData.setThumbnailUrl(jsonArrayDataItems.getJSONObject(i).getString("thumbnail_url"));
			        	mServerItemListData.setPhotoUrl(jsonArrayDataItems.getJSONObject(i).getString("photo_url"));
			        	mServerItemListData.setCountry_code(jsonArrayDataItems.getJSONObject(i).getString("country_code"));
			        	mServerItemList.add(mServerItemListData);       	
			        }
			        mServerData.setItems(mServerItemList);
			          
			        
			    } catch (JSONException e) {
			        Logger.e("JSONException");
			    	e.printStackTrace();
			    } catch (Exception e) {
			    	// Any error other than a JSONException while reading the JSON returns early,
			    	// without setServerstatus(true).
			    	return mServerData;
				}
			} else {
			    return mServerData;
			}
			Logger.e("jsonData:"+ jsonData.toString());
			objStream.close();
			
		} catch (Exception e) {
			return mServerData;
		}
    	    
			// Reached after a status below 400 even when a JSONException was caught above. The
			// flag therefore means the request completed, not that every field was read.
			mServerData.setServerstatus(true);
        return mServerData;
    }
    
    //いいね！
    //戻り値 いいね数
    static public int postLike(String photoId){
    	// Likes photoId using the stored Common credentials and returns the count field from the
    	// reply. A failed request, a status of 400 or more, or a parse error returns 0, the same
    	// value a reply with count 0 gives.
    	Logger.e("net:like");
        String sUrl = "http://photo-api.example/api/like/" + photoId;

        String confirm = "";
        int likeCount = 0;

        HttpResponse objResponse;
        HttpClient objHttp = new DefaultHttpClient();
        InputStream objStream;
        JSONObject jsonData = null;
        
        try {
            HttpPost objPost = new HttpPost(sUrl);
            List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>();
            objValuePairs.add(new BasicNameValuePair("account", Common.ACCOUNT));
            objValuePairs.add(new BasicNameValuePair("password", Common.SHA));
            objPost.setEntity(new UrlEncodedFormEntity(objValuePairs, "UTF-8"));
            
            Logger.e(Common.ACCOUNT);

            objResponse = objHttp.execute(objPost);
            if (objResponse.getStatusLine().getStatusCode() < 400){
                objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream);
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                while ((sLine = objBuf.readLine()) != null){
                    objJson.append(sLine);
                }
                  
                String sReturn = objJson.toString();
                try {
                    jsonData = new JSONObject(sReturn);
                    // status is read only for the log below. If it is missing, the exception skips
                    // the count line and 0 is returned.
                    confirm = jsonData.getString("status");
                    likeCount = jsonData.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return likeCount;
            }
            Logger.e("jsonData:"+ jsonData.toString());
            Logger.e("confirm:"+ confirm);
            
            objStream.close();
            
        } catch (Exception e) {
        }
        return likeCount;
    }


    static public void onOutOfMemory(final Activity activity){
        // Builds a two-button memory error dialog for activity and shows it through runOnUiThread,
        // so a caller on any thread can use it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.error_memory);
        builder.setMessage(R.string.error_out_of_memory);
        
        builder.setPositiveButton(R.string.back_previous_activity, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
                // The back-to-previous button closes only this activity.
                activity.finish();
            }
        });

        builder.setNegativeButton(R.string.finish_application, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
                // The quit button moves the task to the background, finishes the activity, asks
                // ActivityManager to restart the package and then ends the process with
                // System.exit(0).
                activity.moveTaskToBack(true);
                activity.finish();

                try {
                    ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(activity.getPackageName());
                    System.exit(0);
                    Thread.sleep(2000);

                } catch (Exception e) {
                }
            }
        });

        // The builder is filled on the caller's thread, but show must run on the UI thread, so it
        // is posted there. Any exception from show is swallowed.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try {
                    builder.show();
                    // System.gc only requests a collection; the runtime may ignore it.
                    System.gc();
                } catch (Exception e){
                }
            }
        });
    }
}
