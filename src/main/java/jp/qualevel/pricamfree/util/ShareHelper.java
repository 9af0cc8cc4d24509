/*
 * Saves a bitmap as an image file on external storage and hands it to other apps through an
 * ACTION_SEND intent. shareImage gets the path from getShareFilePath, compresses the image with
 * bitmapToByteArray, writes the bytes, and then starts the intent with the MIME type from
 * getContentType. The context given to the constructor supplies both the package name used for the
 * folder and the startActivity call. Any exception along the way reaches the caller only as a
 * ShareFailedException that carries the original message and stack trace.
 */
package jp.qualevel.pricamfree.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 写メ画像保存・共有ヘルパー
 */
public class ShareHelper {

	/** コンテクスト */
	private Context mContext;
	
	/**
	 * コンストラクタ
	 * @param context コンテクスト
	 */
	public ShareHelper(Context context) {
		mContext = context;
	}

	/**
	 * 画像をSDカードに保存し、他のアプリと共有します.
	 * @param filename ファイル名
	 * @param bmp 画像
	 * @param quality 画像のクォリティ
	 * @param format 画像フォーマット
	 * @throws ShareFailedException
	 */
	public void shareImage(String filename, Bitmap bmp, int quality, CompressFormat format)
			throws ShareFailedException {
		BufferedOutputStream out = null;
		byte[] data = null;
		
		try {
			String path = getShareFilePath(filename);
			
			// 指定されたファイル名でSDカードに保存する
			File file = new File(path);
			// mkdirs creates every missing folder of the path and simply returns false when they
			// already exist; the file stream below cannot be opened without them.
			file.getParentFile().mkdirs();	// 末尾のファイル名を除外、親ディレクトリが存在しない場合のみディレクトリを作成する
			if (file.exists()) file.delete();	// すでにファイルが存在する場合はファイルを削除する
			
			out = new BufferedOutputStream(new FileOutputStream(path));	// ファイル出力ストリームを生成
			// If compression fails the helper returns null, data.length then throws, and the catch
			// below reports it as a ShareFailedException.
			data = bitmapToByteArray(bmp, format, quality);	// bitmapをbyte[]に変換
			out.write(data, 0, data.length);	// ファイルに書き込む
			out.flush();
			out.close();
			// Nulling the stream after the explicit close keeps the finally block from closing it
			// a second time.
			out = null;
			data = null;
			
			if (!file.exists()) {
				// ファイルが見つからない場合、Intentを起動しない
				throw new FileNotFoundException("save file not found");
			}
			
			// 保存した画像を他のアプリに出力（共有）する
			Uri uri = Uri.fromFile(file);
			Intent i = new Intent(Intent.ACTION_SEND)
					.setType(getContentType(format))
					.putExtra(Intent.EXTRA_STREAM, uri);
			
			mContext.startActivity(i);
			
		} catch (Exception ex) {
			// Wrapping keeps the message and the stack trace of the original exception, but the
			// original exception itself is not attached as the cause.
			ShareFailedException se = new ShareFailedException(ex.getMessage());
			se.setStackTrace(ex.getStackTrace());
			throw se;
		} finally {
			if (data != null) {
				data = null;
			}
			if (out != null) {
				try { out.close(); } catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * 画像保存パスを取得します.
	 * @param filename ファイル名
	 * @return 画像保存パス
	 */
	private String getShareFilePath(String filename) {
		// Example: root R, package name P and filename f.png give R/P/f.png; the filename may
		// include subfolders, since mkdirs creates every parent.
		final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		return rootDir + "/" + mContext.getPackageName() + "/" + filename;
	}
	
	/**
	 * bitmapをbyte[]に変換します.
	 * @param bmp 変換するbitmap
	 * @param format パラメータ
	 * @param quality パラメータ
	 * @return 変換したbyte[]
	 */
	private byte[] bitmapToByteArray(Bitmap bmp, CompressFormat format, int quality) {
		byte[] data = null;
		
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			// compress writes the encoded image into the in-memory stream; quality is passed
			// through unchanged, and PNG ignores it.
			bmp.compress(format, quality, out);
			out.flush();
			data = out.toByteArray();
			out.close();
			out = null;
		} catch (Exception ex) {
			// Any exception yields null instead of propagating, so the caller receives a null
			// array.
			data = null;
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception ex) {}
			}
		}
		
		return data;
	}
	
	/**
	 * bitmapに対応したContent-typeを返します.
	 * @param format bitmapのformat
	 * @return Content-type
	 */
	private String getContentType(CompressFormat format) {
		// Only JPEG and PNG map to a MIME type; any other format leaves the result null.
		String ret = null;
		if (format == CompressFormat.JPEG) {
			ret = "image/jpeg";
		} else if (format == CompressFormat.PNG) {
			ret = "image/png";
		}
		return ret;
	}
}
