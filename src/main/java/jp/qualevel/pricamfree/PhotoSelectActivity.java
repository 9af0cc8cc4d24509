/*
 * Previews the photo at the path from the "key" extra and lets the user keep or discard it.
 * Keeping it sends the same path to ProcessActivity with the "camera" extra set. Discarding it, by
 * the cancel button or by confirming the back-key dialog, deletes the file and reopens
 * PriCameraActivity. Each of these paths clears homebutton before leaving, because onStop
 * otherwise ends the whole process.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

public class PhotoSelectActivity extends Activity implements View.OnClickListener {
	public static ImageView selectimage;
	/**
	 * Index 0 is the OK button and index 1 the cancel button; onClick tells them apart by
	 * comparing against these entries.
	 */
	public static Button[] selectButton = new Button[2];
	private String path;
	/**
	 * Set only by the dialog's yes button and cleared in onResume.
	 */
	boolean finishflag = false;
	private boolean homebutton = true;

	@Override
	public void onResume() {
		super.onResume();

		homebutton = true;

		finishflag = false;
	}

	@Override // アプリ終了時またはホームボタン時
	public void onStop() {
		super.onStop();
		//ホームボタン時
		if (homebutton) {
			try {
				// プロセスのリスタート
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				am.restartPackage(getPackageName());
				// プロセスの終了
				System.exit(0);
				// プロセス終了まで待つ
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoselect);
		selectButton[0] = (Button) findViewById(R.id.selectok);
		selectButton[0].setOnClickListener(this);
		selectButton[1] = (Button) findViewById(R.id.selectcancel);
		selectButton[1].setOnClickListener(this);
		selectimage = (ImageView) findViewById(R.id.selectimage);
		Intent intent = this.getIntent();
		//Activityから画像のpathを引き継いで
		path = intent.getStringExtra("key");
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.postRotate(-90.0f);
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// A path that cannot be read gives no bitmap, and no picture is shown.
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
		}
		// A null bitmap leaves the image view empty.
		selectimage.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View view) {
		if (view == selectButton[0]) {
			//ホームボタン回避
			homebutton = false;
			Intent intent = new Intent(this, ProcessActivity.class);
			//編集エンジンに向けてpathを引き継ぐ
			intent.putExtra("key", path);
			intent.putExtra("camera", true);
			startActivity(intent);
			finish();

		} else if (view == selectButton[1]) {
			File file = new File(path);
			// The file is deleted whether or not the delete succeeds, and the camera screen is
			// opened again.
			file.delete();
			homebutton = false;
			Intent intent = new Intent(this, PriCameraActivity.class);
			startActivity(intent);
			finish();
		}

	}

	//戻るキーで写真削除を確認
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// show() returns at once; the yes and no answers are handled later in the listeners.
			new AlertDialog.Builder(this)
					.setTitle(R.string.photo_delete)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									finishflag = true;
									File file = new File(path);
									file.delete();
									homebutton = false;
									Intent intent = new Intent(PhotoSelectActivity.this, PriCameraActivity.class);
									startActivity(intent);
									finish();
								}
							})
					.setNeutralButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
					.show();
			// The flag is read right after show(), before this dialog is answered, so only a yes
			// given earlier passes the key on; otherwise false is returned without calling the
			// default handler.
			if (finishflag) {
				homebutton = false;
				return super.onKeyDown(keyCode, event);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
