/*
 * Splash screen that fades and grows a logo on a SurfaceView, then opens SelectActivity.
 * CustomView starts its own drawing thread in its constructor. Each loop pass builds a scaled,
 * semi-transparent copy of the logo, advances a four-step state machine in mStep, draws on the
 * surface and paces itself with FPSManager. The loop ends after the fade-out finishes or after 30
 * seconds. surfaceDestroyed stops the loop and waits for the thread to exit before releasing the
 * logo.
 */
package jp.qualevel.pricamfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

/**
 * 起動時のロゴ表示画面
 *
 */
public class MainActivity extends Activity {
	private CustomView mView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトル非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // フルスクリーン

		// The view is built with the application context, so CustomView reaches this activity
		// through MainActivity.this when it starts the next screen.
		mView = new CustomView(this.getApplicationContext()); // 自作のカスタムViewをセットする
		setContentView(mView); // Contentにセット
	}

	/**
	 * 独自のView
	 *
	 */
	class CustomView extends SurfaceView implements SurfaceHolder.Callback,
			java.lang.Runnable {

		/**
		 * Volatile because the UI thread clears it in surfaceDestroyed while the drawing thread
		 * polls it.
		 */
		private volatile boolean mLoop = false;
		private Thread mThread;
		private Bitmap mLogo;
		/**
		 * Animation state: 0 grows and fades in, 1 holds, 2 fades out, 3 waits briefly before the
		 * loop ends.
		 */
		private int mStep = 0;
		private Context mContext;

		private static final long LOOP_TIMEOUT = 30000L;

		class DispLogo {
			public Bitmap bitmap;
			public int x;
			public int y;
			public Paint paint;
		};

		private DispLogo mDispLogo;

		public CustomView(final Context context) {
			super(context);
			this.mContext = context;
			getHolder().addCallback(this);
			setFocusable(true);
			requestFocus();

			mLogo = BitmapFactory.decodeResource(getResources(),
					R.drawable.atlas);

			mLoop = true;
			mThread = new Thread(this);
			// Drawing starts before the surface may exist. Until then lockCanvas returns null and
			// drawCanvas skips the frame.
			mThread.start();
		}

		/**
		 * Activityを開始
		 */
		private void startNextActivity() {
			Intent intent = new Intent(mContext, SelectActivity.class);
			MainActivity.this.startActivity(intent);
			MainActivity.this.finish();
		}

		/**
		 * 処理終了
		 */
		public void stop() {
			mLoop = false;
			mThread = null;
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, final int format, final int w,
				final int h) {

		}

		@Override
		public void surfaceCreated(final SurfaceHolder holder) {
			final Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.WHITE);
			holder.unlockCanvasAndPost(canvas);

		}

		@Override
		public void surfaceDestroyed(final SurfaceHolder holder) {
			mLoop = false;
			// 描画スレッドの終了を待ってからロゴを解放する
			try {
				// Waiting for the thread keeps run from scaling mLogo after it is set to null
				// below.
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
			mLogo = null;
		}

		private Display getDefaultDisplay() {

			WindowManager windowManager = MainActivity.this.getWindowManager();
			return windowManager.getDefaultDisplay();

		}

		@Override
		public void run() {
			// 処理開始時刻を記録

			long startTime = System.currentTimeMillis();

			Display display = getDefaultDisplay();
			int centerX = display.getWidth() / 2;
			int centerY = display.getHeight() / 2;

			int alpha = 0;
			// Starting from 0.28 and adding 0.02 per frame, the scale exceeds 0.68 after about 20
			// frames and is clamped to exactly 0.68. Alpha reaches 255 after 17 steps of 15, so
			// step 1 begins once both reach their targets.
			double scale = 0.28;
			double target_scale = 0.68;
			int wait = 30;
			FPSManager fpsManager = new FPSManager();

			while (mLoop) {

				// LOOP_TIMEOUT が経過したらループを終了
				if (System.currentTimeMillis() - startTime > LOOP_TIMEOUT) {
					mLoop = false;
					break;
				}

				fpsManager.startFrame(System.currentTimeMillis());


				mDispLogo = new DispLogo();
				int scaleWidth = (int) (display.getWidth() * scale);
				// The height keeps the logo's aspect ratio. For example, a 1080-pixel-wide display
				// at scale 0.28 gives a width of 302; a 400×200 logo then becomes 151 pixels high.
				int scaleHeight = mLogo.getHeight() * scaleWidth / mLogo.getWidth();
				mDispLogo.bitmap = Bitmap.createScaledBitmap(mLogo,
						scaleWidth, scaleHeight, true);
				mDispLogo.x = centerX - (scaleWidth / 2);
				mDispLogo.y = centerY - (scaleHeight / 2);
				mDispLogo.paint = new Paint();
				mDispLogo.paint.setAntiAlias(true);
				mDispLogo.paint.setAlpha(alpha);
				switch (mStep) {
				case 0:
					scale += 0.02;
					if (scale > target_scale) {
						scale = target_scale;
					}
					alpha += 15;
					if (alpha > 255) {
						alpha = 255;
					}
					if (alpha == 255 && scale == target_scale) {
						mStep = 1;
					}
					break;
				case 1:
					// The hold lasts 31 frames, counting 30 down to -1.
					wait--;
					if (wait < 0) {
						mStep = 2;
					}
					break;
				case 2:
					// Fading from 255 by 20 per frame reaches 15 after 12 frames and is clamped
					// from -5 to 0 on the 13th.
					alpha -= 20;
					if (alpha < 0) {
						alpha = 0;
					}
					if (alpha == 0) {
						mStep = 3;
						wait = 10;
					}
					break;
				case 3:
					// Wait is reset to 10, so it becomes 0 and then -10: two more blank frames
					// before the loop ends.
					wait -= 10;
					if (wait < 0) {
						mLoop = false;
					}
					break;
				default:
					break;
				}
				drawCanvas();

				mDispLogo = null;

				fpsManager.sleep();
			}

			// Runs on the drawing thread once the loop exits, whether the animation finished, the
			// timeout hit or the surface was destroyed.
			startNextActivity();

		}

		private void drawCanvas() {
			SurfaceHolder holder = getHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();

				if (canvas == null) {
					return;
				}

				synchronized (holder) {
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(mDispLogo.bitmap, mDispLogo.x,
							mDispLogo.y, mDispLogo.paint);
				}
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

	}

	/**
	 * Paces a loop to fixed 16 ms frame slots measured from an anchor time. The anchor is reset
	 * every 60 frames, so timing drift cannot build up beyond one group of 60 frames.
	 */
	public class FPSManager {

		private long startMillisec = 0;

		private long beforeMillisec;

		private long afterMillisec;

		private int fpsCounter = 0;

		private int frameDuration = 16;

		public static final int FPS = 60;

		public FPSManager() {

		}


		public void startFrame(final long millis) {

			beforeMillisec = millis;

			if (fpsCounter == 0) {
				startMillisec = beforeMillisec;
			}

			// The end of the current slot is the anchor plus (counter + 1) × 16 ms. For example,
			// frame 2 after an anchor of 1000 ends at 1048.
			afterMillisec = startMillisec + (fpsCounter + 1) * frameDuration;

		}

		/**
		 * Polls in 1 ms sleeps until checkArrival reports that the slot has ended, so a frame that
		 * runs late returns without sleeping.
		 */
		public void sleep() {
			boolean slept = false;
			while (!slept) {
				if (checkArrival(System.currentTimeMillis())) {
					slept = true;
				} else {
					try {
						Thread.sleep(1);
					} catch (Exception e) {
					}
				}
			}
		}
        public boolean checkArrival(final long millis) {
            boolean isArrived = false;
            if (millis < afterMillisec) {
                isArrived = false;
            } else {
                isArrived = true;
                // The counter moves forward only when a slot is reached. Returning to 0 at 60
                // makes startFrame take a new anchor.
                fpsCounter++;
                if (fpsCounter == FPS) {
                    fpsCounter = 0;
                }
            }
            return isArrived;
        }
    }
}
