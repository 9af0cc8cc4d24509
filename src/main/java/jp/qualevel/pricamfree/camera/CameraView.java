/*
 * Runs the camera preview on this surface, draws a countdown over it, then takes a JPEG, rotates
 * it and writes it to two folders on external storage. The surface callbacks open, configure and
 * release the Camera. A touch on the bottom button, or a call to camerabutton, starts the
 * countdown Timer and posts shutterTask after PriCameraActivity.shutter ms. shutterTask calls
 * mButton, which starts autofocus; the focus callback takes the picture, and mPictureListener
 * saves it, adds it to MediaStore and restarts the preview. readyToShoot and shutterable are
 * shared by these callbacks and block a second capture until the first has ended.
 */
package jp.qualevel.pricamfree.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.qualevel.pricamfree.PriCameraActivity;
import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.util.Common;

public class CameraView extends SurfaceView implements 
	SurfaceHolder.Callback, Camera.PictureCallback{
	
	private Camera camera;
	private SurfaceHolder holder;
	private ContentResolver contentResolver;
	private static final Uri
		IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	
	/**
	 * These three sizes are static, so every CameraView shares the sizes chosen last.
	 */
	private static Camera.Size size;
	private static Camera.Size candidateSize;
	private static Camera.Size picturesize;

	private Context context;
	
	private Boolean readyToShoot = true;
	
	/**
	 * onDraw paints this text, and " " shows nothing. CountDown compares it with != by reference.
	 * That matches here because every value assigned to it is a string literal, and equal literals
	 * are the same interned object.
	 */
	private String countDown = " ";
	Timer mTimer = null;
	Handler mHandler = new Handler();
	double mLaptime = 3.0;
	
	int iOrientation;
	BitmapFactory.Options opts;
	Camera.Size mPictureSize;
	Camera.Size mPreviewSize;
	List<Camera.Size> mSupportedPictureSizes;
	List<Camera.Size> mSupportedPreviewSizes;

	private boolean shutterable = false;
	private final Handler handler = new Handler();
	
	private Paint mPaint;
	/**
	 * Static and reset to false by init, so onDraw takes the rotated branch.
	 */
	private static boolean portraitflag = true;
	
	/**
	 * False while the camera opened by Camera.open() or by index 0 is in use, true after
	 * InnerCameraSetting opens index 1. It also picks the +90 or -90 rotation for the saved
	 * picture.
	 */
	private boolean Innerflag = false;
	
	private AlertDialog mOutOfMemoryAlertDialog;
	
	public CameraView (Context c) {
		super(c);
		context = c;
		init();
	}
	
	public CameraView(Context c,AttributeSet attrs){
		super(c,attrs);
		context = c;
		init();
	}

	/**
	 * Every 100 ms the timer posts a tick to the UI thread, and each tick subtracts 0.1 from
	 * mLaptime, which starts again from 3.0 on each countdown. The result is rounded to one
	 * decimal place so that drift in the double does not move the thresholds. The text shows
	 * "3", "2", "1" and is then cleared below 0.3, where the timer is cancelled.
	 */
	private void CountDown(){
		mLaptime = 3.0;
		// Holds the Timer in use right now, so a tick cancels its own Timer even if a later touch
		// replaces mTimer.
		final Timer timer = mTimer;
		mTimer.schedule( new TimerTask()
		{
			public void run()
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mLaptime -= 0.1;
	                    BigDecimal bigdecimal = new BigDecimal(mLaptime);
	                    bigdecimal = bigdecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
	                    float outputValue = bigdecimal.floatValue();
						// Trace: tick 1 gives 2.9 and shows "3", tick 11 gives 1.9 and shows "2",
						// and tick 21 gives 0.9 and shows "1". Tick 28 gives 0.2, which clears the
						// text and cancels the timer about 2.8 s after the start.
						if(outputValue < 0.3){
							countDown = " ";
							timer.cancel();
						}else if(outputValue < 1.0){
							if(countDown != " ")countDown = "1";
						}else if(outputValue < 2.0){
							if(countDown != "1")countDown = "2";
						}else if(outputValue < 3.0){
							if(countDown != "2")countDown = "3";
						}
						// The tick runs on mHandler's thread, so invalidate can ask for onDraw
						// directly.
						invalidate();
					}
				});
			}
		},100, 100);
	}
	
	public boolean isReadyToShoot(){
		return readyToShoot;
	}

	private void init(){
		portraitflag = false;
		mLaptime = 3.0;
		countDown = " ";
		mPaint = new Paint();
		mPaint.setColor(Color.rgb(0xff, 0xd7, 0x00));
		mPaint.setTextSize(76);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(4);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setWillNotDraw(false);
		// Casts the context, so the view must be created with an Activity; onPictureTaken also
		// casts it to PriCameraActivity.
		mOutOfMemoryAlertDialog = Common.createOutOfMemoryAlertDialog((Activity) context);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If opening fails, the stack trace is printed and camera stays null, and surfaceChanged
		// then tries to open it again.
		try{
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Switches between camera index 1 and index 0. camera must not be null here, because it is
	 * stopped and released before the other index is opened. Calling surfaceChanged with 480x640
	 * then picks the sizes again and starts the new preview.
	 */
	public void InnerCameraSetting(){
		if(Innerflag == false){
			camera.stopPreview();
			camera.release();
			camera = null;
			camera = ReflectCamera.open(camera,1);
			try {
				camera.setPreviewDisplay(holder);
				surfaceChanged(holder, 0, 480, 640);
			} catch (IOException e) {
				e.printStackTrace();
			}
		    Innerflag = true;
		}else{
			camera.stopPreview();
			camera.release();
			camera = null;
			camera = ReflectCamera.open(camera,0);
			try {
				camera.setPreviewDisplay(holder);
				surfaceChanged(holder, 0, 480, 640);
			} catch (IOException e) {
				e.printStackTrace();
			}
		    Innerflag = false;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Camera.Parameters params;
		if ( camera != null ){
			params = camera.getParameters();
		}else{
			try{
				camera = Camera.open();
				camera.setPreviewDisplay(holder);
				// This nested call sets up and starts the camera just opened. When it returns,
				// this call reads the parameters again and runs the same setup.
				surfaceChanged(holder, 0, 480, 640);
			}catch(Exception e){
				e.printStackTrace();
			}
			// If opening the camera failed above, camera is still null and there is no preview.
			if (camera == null) {
				return;
			}
			params = camera.getParameters();
		}	
	    List<Camera.Size> previewSizes = Reflect.getSupportedPreviewSizes(params);
	    if (previewSizes != null && previewSizes.size() > 0)
	    {
	        // The first listed size is the default, and the loop swaps in 640x480 when the camera
	        // lists it. For example, [1280x720, 640x480] gives 640x480, while [1280x720, 320x240]
	        // keeps 1280x720.
	        size = previewSizes.get(0);
	        for(int i = 0; i < previewSizes.size(); i++){
	        	candidateSize = previewSizes.get(i);
	        	if(candidateSize.width == 640 && candidateSize.height == 480){
	        		size = candidateSize;
	        	}
	        }
	        params.setPreviewSize(size.width, size.height);
	    }
	    final List<Camera.Size> picturesizes = params.getSupportedPictureSizes();
	    // Needs at least two sizes. The default is the second-to-last entry, so [2048x1536,
	    // 1280x960, 320x240] gives 1280x960 unless 640x480 is listed. With zero or one size, the
	    // picture size is left as it was.
	    if(picturesizes!=null && picturesizes.size()>1){
	    	picturesize=picturesizes.get(picturesizes.size()-2);
	    	for(int i = 0;i < picturesizes.size();i++){//解像度を640*480にセット
	    		candidateSize = picturesizes.get(i);
	    		if(candidateSize.width == 640 && candidateSize.height == 480){
	    			picturesize = candidateSize;
	    		}
	    	}
			params.setPictureSize(picturesize.width, picturesize.height);
	    }
	    // パラメータを設定する
	    params.set("orientation", "landscape");
		// The parameters take effect only here, so they must be set before startPreview.
		camera.setParameters(params);
		camera.startPreview();
	}
	
	/**
	 * YUV420SPをARGBにデコードする
	 */
	public final static void decodeYUV420SP(final int[] rgb, final byte[] yuv420sp,
			final int width, final int height) {

		// Expects a Y plane of width*height bytes followed by interleaved V,U pairs, one pair for
		// each 2x2 block. yuv420sp therefore needs frameSize*3/2 bytes, and rgb needs frameSize
		// entries.
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			// Two image rows share one chroma row. For width 640, rows 0 and 1 read from
			// frameSize, and rows 2 and 3 read from frameSize+640.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0) {
					y = 0;
				}
				// V comes before U in each pair. An even column reads the pair, and the odd column
				// after it reuses that pair.
				if ((i & 1) == 0) { //偶数の時
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				final int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				if (r < 0) {
					r = 0; //クランプ処理
				} else if (r > kMaxChannelValue) {
					r = kMaxChannelValue;
				}

				if (g < 0) {
					g = 0;
				} else if (g > kMaxChannelValue) {
					g = kMaxChannelValue;
				}

				if (b < 0) {
					b = 0;
				} else if (b > kMaxChannelValue) {
					b = kMaxChannelValue;
				}
				// Each channel is clamped to 18 bits, and its bits 10–17 become the output byte,
				// giving value>>10 in the range 0..255. Example: y=219 with u=v=0 gives
				// 1192*219=261048 and 261048>>10=254 for all three channels, with alpha always
				// opaque.
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00)
						| ((b >> 10) & 0xff);
			}
		}
	}
	
	private static final int kMaxChannelValue = 262143; //18bit
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// No camera to release when opening it failed.
		if (camera == null) {
			return;
		}
		// Setting camera to null makes a later surfaceChanged open the camera again.
		camera.stopPreview();
		camera.setPreviewCallback( null );
		camera.release();
		camera = null;
	}
	
	public Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	private Camera.AutoFocusCallback mAutoFocusListener = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean focused, Camera camera) {
			// Takes the picture whether or not focus succeeded, with no raw callback, and sends
			// the JPEG to mPictureListener.
			camera.takePicture(mShutterListener, null, mPictureListener);
		}
	};
	
	/**
	 * readyToShoot and shutterable stop a second capture while one is running. Both are reset only in the
	 * picture callback.
	 */
	public void mButton(){
		if (camera != null && readyToShoot) {
			readyToShoot = false;
			if (!shutterable) {
				camera.autoFocus(mAutoFocusListener);
				shutterable = true;
			}
		}
		// Makes the button opaque again after the touch dimmed it, even when the shot is refused.
		PriCameraActivity.bottomButton.setAlpha(0xff);
	}
	
	private final Runnable shutterTask = new Runnable(){
	     public void run(){
	    	 mButton();
	     }
	};	
	
	public OnTouchListener mButtonListener = new OnTouchListener(){
        public boolean onTouch(View v, MotionEvent ev){
		// Dims the button on every event it gets. Returning true consumes the touch, so the view
		// keeps getting the events that follow.
		if( v == PriCameraActivity.bottomButton ){
			PriCameraActivity.bottomButton.setAlpha(128);
        }
        // Only the finger going down starts a countdown, on a new daemon Timer, and a shot.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        	mTimer = new Timer(true);
        	CountDown();
        	// The shot waits PriCameraActivity.shutter ms and does not depend on the countdown,
        	// which always runs about 2.8 s.
        	handler.postDelayed(shutterTask, PriCameraActivity.shutter);
        }
		return true;
        }
    };

    /**
     * The same start as a touch, without dimming, and it also stores the orientation.
     */
    public void camerabutton(int orientation){
			iOrientation = orientation;
			mTimer = new Timer(true);
			CountDown();
			handler.postDelayed(shutterTask, PriCameraActivity.shutter);
    }
    
	private boolean sdcardWriteReady(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public Camera.PictureCallback mPictureListener=new Camera.PictureCallback(){
	
	public void onPictureTaken(byte[] data,Camera camera){
		if(data != null){
			if(!sdcardWriteReady()){
				Toast.makeText(context,R.string.nonsdcard,Toast.LENGTH_SHORT).show();
				readyToShoot = true;
				shutterable = false;
				// Taking a picture stops the preview, so each exit resets the flags and restarts
				// it.
				camera.startPreview();
				return;
			}
			((PriCameraActivity)context).waitDialog.show();
			File file =new File(Environment.getExternalStorageDirectory().getPath()+"/PriCameraPhoto/");
			if(!file.exists()){
				file.mkdir();
			}
			File fileapp =new File(Environment.getExternalStorageDirectory().getPath()+"/PriCamera/");
			if(!fileapp.exists()){
				// The .nomedia file is written only when the PriCamera folder is newly made, and
				// it is opened in append mode.
				fileapp.mkdir();
		        final String MEDIA_FILE_PATH =
		                Environment.getExternalStorageDirectory().getPath()
		                + "/" + "PriCamera" + "/" + ".nomedia";

		        BufferedWriter bw;
		        final String write_str = "This file prevents Android from showing "
		                               + "these in the gallery"
		                               + "\n";
		        try {
					bw = new BufferedWriter(new OutputStreamWriter(
					        new FileOutputStream(MEDIA_FILE_PATH, true), "UTF-8"));

			        // ファイルに書き出す
			        bw.write(write_str);

			        //閉じる
			        bw.close();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			String time = System.currentTimeMillis() + "";
			String timename = "PriCamera"+time+".jpg";
			String imgpath = Environment.getExternalStorageDirectory().getPath()+"/PriCameraPhoto/"+timename;
			String timenameapp = "PriCamera"+time+".jpg";
			String imgpathapp = Environment.getExternalStorageDirectory().getPath()+"/PriCamera/"+timenameapp;
			try{
				FileOutputStream fo = new FileOutputStream(imgpath);
				FileOutputStream foapp = new FileOutputStream(imgpathapp);
				Matrix m = new Matrix();
				// The decoded JPEG is rotated +90 for index 0 and -90 for index 1, then encoded
				// once at quality 100. The same bytes go to both files.
				if(!Innerflag)m.postRotate(90);
				else m.postRotate(-90);
				Bitmap bmp = BitmapFactory.decodeByteArray(data,0,data.length);
				bmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),m,true);
				// The activity gets the PriCamera path before either file is written.
				PriCameraActivity.setpath(imgpathapp);
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
				foapp.write(os.toByteArray());
				foapp.close();
				fo.write(os.toByteArray());
				fo.close();
				// Only the PriCameraPhoto copy is added to MediaStore; DATE_TAKEN gets the
				// millisecond string used in the file name.
				ContentValues values = new ContentValues(7);
				contentResolver = context.getContentResolver();
				values.put("mime_type","image/jpeg");
				values.put("_data",imgpath);
				values.put("_data",imgpath);
				values.put(MediaStore.Images.Media.TITLE,timename);
				values.put(MediaStore.Images.Media.DISPLAY_NAME,timename);
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,time);
				values.put(MediaStore.Images.ImageColumns.ORIENTATION,0);
				((PriCameraActivity) context).end();
				try{
					// If the insert fails, a toast is shown, but both files stay written and end()
					// has already run.
					contentResolver.insert(IMAGE_URI, values);
				}catch (Exception e) {
					Toast.makeText(context,R.string.restart,Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} catch (OutOfMemoryError e) {
				onOutOfMemory();
			}catch(Exception e){
				Toast.makeText(context,R.string.saveerror,Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			
			readyToShoot = true;
			camera.startPreview();
		}else{
			Toast.makeText(context,R.string.nondata,Toast.LENGTH_SHORT).show();
			readyToShoot = true;
			camera.startPreview();
		}
		
		// Reached on every path except the missing-storage exit, which clears the flag itself.
		shutterable = false;
		
	}
	};
	
	/**
	 * The class's own callback is empty; takePicture is always given mPictureListener instead.
	 */
	@Override
	public void onPictureTaken(byte[] data,Camera camera){
	}

	/**
	 * In portrait the text is drawn near the top-right corner. Otherwise the canvas turns -90
	 * degrees and (-size, size) lands near the top-left corner, with the text running upward.
	 */
	protected void onDraw(Canvas canvas){
		if(portraitflag){
			float size = mPaint.getTextSize();
			canvas.drawText(countDown,getWidth()-size,size,mPaint);
		}else{
			canvas.rotate(-90);
			float size = mPaint.getTextSize();
			canvas.drawText(countDown,-size,size,mPaint);
		}
	}
	
	public void onOutOfMemory() {
		try {
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
			}
		} catch (Exception e) {
            //ダイアログを表示できない場合は無視する
        }
    }
    
}
