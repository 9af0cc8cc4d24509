/*
 * A View that shows the current photo between its previous and next neighbours, shifted sideways
 * by a horizontal offset so the user can swipe between pages. init fixes the drawing area from
 * shared size constants and a top offset taken from PictureActivity. setImageData decodes up to
 * three files: the current one at full size, the neighbours at half size. setDistance moves the
 * strip during a drag, and setAnimTouchUp slides it on handler-posted frames to a page edge, then
 * resets the offset and calls the OnNextListener. If a decode runs out of memory, an alert dialog
 * is shown and only the current page is kept.
 */
package jp.qualevel.pricamfree.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import jp.qualevel.pricamfree.util.OnOutOfMemoryListener;
import jp.qualevel.pricamfree.util.Logger;

public class PhotoImage extends View implements OnOutOfMemoryListener {

	/**
	 * The current page and its back and next neighbours; onDraw places back one view width left of
	 * the offset and next one view width right.
	 */
	private Drawable mBitmapDrawable, mBitmapDrawable_back, mBitmapDrawable_next;

	/**
	 * All three are fixed in init, and heightdef is the top edge used for every page bound.
	 */
	private int windowWidth = 0, windowHeight = 0, heightdef = 0;
	/**
	 * Horizontal offset in pixels: 0 means the current page fills the view, positive values shift
	 * pages right and expose the back page on the left.
	 */
	private float distance = 0;

	private AlertDialog mOutOfMemoryAlertDialog;

	private OnNextListener mListener;

	private Handler handler = new Handler();
	private Runnable runnable;

	/**
	 * True while animation frames are running and set false on the frame that ends the slide.
	 */
	public boolean controlflag = false;

	public interface OnNextListener {
		public void onNext();
	}

	public PhotoImage(Context context) {
		super(context);
		setFocusable(true);
		init(context);
	}

	public PhotoImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		init(context);
	}

	public void stop() {
		if (mBitmapDrawable != null) {
			mBitmapDrawable.setCallback(null);
		}
		if (mBitmapDrawable_back != null) {
			mBitmapDrawable_back.setCallback(null);
		}
		if (mBitmapDrawable_next != null) {
			mBitmapDrawable_next.setCallback(null);
		}
	}

	public void setOnNextListener(OnNextListener listener) {
		mListener = listener;
	}

	/**
	 * The context is cast to Activity to build the dialog, so this view must be created with an
	 * Activity.
	 */
	private void init(Context context) {
		int[] sizes = {
				jp.qualevel.pricamfree.util.Common.WINDOWSIZE_WIDTH,
				jp.qualevel.pricamfree.util.Common.WINDOWSIZE_HEIGHT };
		heightdef = jp.qualevel.pricamfree.PictureActivity.getheight();

		windowWidth = sizes[0];
		windowHeight = sizes[1];

		System.gc();

		mOutOfMemoryAlertDialog = jp.qualevel.pricamfree.util.Common
				.createOutOfMemoryAlertDialog((Activity) context);
	}

	/**
	 * Null entries are checked in order and the first null decides. For example, {a, b, null}
	 * gives current a, with next and back both decoded from b.
	 */
	public void setImageData(File[] files) {

		BitmapFactory.Options options_max = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel; inSampleSize 2 halves each side, so a neighbour holds
		// a quarter of the pixels of the current page.
		options_max.inPreferredConfig = Bitmap.Config.RGB_565;
		BitmapFactory.Options options_half = new BitmapFactory.Options();
		options_half.inPreferredConfig = Bitmap.Config.RGB_565;
		options_half.inSampleSize = 2;

		try {
			System.gc();

			if (files[0] == null) {
				mBitmapDrawable = null;
				mBitmapDrawable_next = null;
				mBitmapDrawable_back = null;
			} else if (files[1] == null) {
				mBitmapDrawable = new BitmapDrawable(BitmapFactory.decodeFile(
						files[0].getPath(), options_max));
				mBitmapDrawable_next = null;
				mBitmapDrawable_back = null;
			} else if (files[2] == null) {
				mBitmapDrawable = new BitmapDrawable(BitmapFactory.decodeFile(
						files[0].getPath(), options_max));
				mBitmapDrawable_next = new BitmapDrawable(BitmapFactory.decodeFile(
						files[1].getPath(), options_half));
				mBitmapDrawable_back = new BitmapDrawable(BitmapFactory.decodeFile(
						files[1].getPath(), options_half));
			} else {
				mBitmapDrawable = new BitmapDrawable(BitmapFactory.decodeFile(
						files[0].getPath(), options_max));
				mBitmapDrawable_next = new BitmapDrawable(BitmapFactory.decodeFile(
						files[1].getPath(), options_half));
				mBitmapDrawable_back = new BitmapDrawable(BitmapFactory.decodeFile(
						files[2].getPath(), options_half));
			}

			System.gc();
		} catch (OutOfMemoryError e) {
			onOutOfMemory();
			// A failed decode may have replaced only some pages: the neighbours are dropped so
			// onDraw shows the current page alone.
			mBitmapDrawable_next = null;
			mBitmapDrawable_back = null;

			System.gc();
		}
	}

	public void setDistance(float distance) {
		this.distance = distance;
		invalidate();
	}

	/**
	 * The sign of plus picks the direction. Each 20 ms frame moves 20 * windowWidth / 480 pixels
	 * in int arithmetic, so a width of 720 moves 30 pixels per frame.
	 */
	public void setAnimTouchUp(int plus, boolean next) {
		final int direction = (plus > 0) ? 1 : -1;
		final boolean next_b = next;
		// Slides the pages every frame until they pass the end position,
		// then resets and notifies the listener.
		final Runnable animation = new Runnable() {
			@Override
			public void run() {
				boolean animendflag = false;
				controlflag = true;
				distance += direction * 20 * windowWidth / 480;
				// Without next, the slide ends once distance leaves [-5, windowWidth + 5]; with
				// next, it ends once distance leaves [-windowWidth - 5, 5].
				if (!next_b
						&& (distance < -5 || distance > windowWidth + 5)) {
					distance = 0;
					invalidate();
					animendflag = true;
				} else if (next_b
						&& (distance < 0 - windowWidth - 5 || distance > 5)) {
					distance = 0;
					invalidate();
					animendflag = true;
				}
				invalidate();
				// The following frame is queued before the end check, and removeCallbacks on the
				// final frame withdraws it, which is what stops the loop.
				handler.postDelayed(runnable, 20);
				if (!next_b) {
					if (animendflag) {
						distance = 0;
						invalidate();
						mListener.onNext();
						controlflag = false;
						handler.removeCallbacks(runnable);
						System.gc();
					}
				} else {
					if (animendflag) {
						distance = 0;
						invalidate();
						mListener.onNext();
						controlflag = false;
						handler.removeCallbacks(runnable);
						System.gc();
					}
				}

			}
		};
		runnable = animation;
		handler.postDelayed(animation, 40);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no neighbours the current page ignores distance and stays put; otherwise
		// setImageData has set both neighbours together.
		if (mBitmapDrawable != null && mBitmapDrawable_next == null
				&& mBitmapDrawable_back == null) {
			mBitmapDrawable.setBounds(0, heightdef, windowWidth, windowHeight
					+ heightdef);
			mBitmapDrawable.draw(canvas);
		} else if (mBitmapDrawable != null) {
			// With windowWidth 480 and distance 100: current spans 100..580, back -380..100, next
			// 580..1060.
			mBitmapDrawable.setBounds((int) distance, heightdef,
					(int) (distance + windowWidth), windowHeight + heightdef);
			mBitmapDrawable_back.setBounds((int) distance - windowWidth,
					heightdef, (int) distance, windowHeight + heightdef);
			mBitmapDrawable_next.setBounds((int) distance + windowWidth,
					heightdef, (int) distance + windowWidth * 2, windowHeight
							+ heightdef);
			mBitmapDrawable.draw(canvas);
			mBitmapDrawable_back.draw(canvas);
			mBitmapDrawable_next.draw(canvas);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see jp.qualevel.pricamfree.util.OnOutOfMemoryListener#onOutOfMemory()
	 */
	@Override
	public void onOutOfMemory() {
		try {
			// The dialog is shown only if it is not already visible, so repeated failures do not
			// stack dialogs; any exception from showing it is logged.
			if (!mOutOfMemoryAlertDialog.isShowing()) {
				mOutOfMemoryAlertDialog.show();
				System.gc();
			}
		} catch (Exception e) {
			Logger.e("onOutOfMemory: " + e.getMessage());
		}
	}
}
