package jp.qualevel.pricamfree.textview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.qualevel.pricamfree.data.TextDataManager;

/**
 * Stack of DraggableBitmap items kept in priority order, lowest first. The top item (highest
 * priority) is the selected one: it receives move events and answers save, getRotate and getXY.
 */
public class ControlPriority {

	private Context mContext;
	/** 新しいテキストの初期位置(中心) */
	private int mX, mY;
	/** 優先度の低い順 */
	private ArrayList<DraggableBitmap> mItems = new ArrayList<DraggableBitmap>();

	private static final Comparator<DraggableBitmap> BY_PRIORITY = new Comparator<DraggableBitmap>() {
		@Override
		public int compare(DraggableBitmap a, DraggableBitmap b) {
			return a.getPriority() < b.getPriority() ? -1 : (a.getPriority() == b.getPriority() ? 0 : 1);
		}
	};

	public ControlPriority(Context context, int x, int y) {
		mContext = context;
		mX = x;
		mY = y;
	}

	/** Rect[4] of the selected item (see DraggableBitmap.save), or null when there is none. */
	public Rect[] save() {
		DraggableBitmap top = getSelected();
		return top == null ? null : top.save();
	}

	/** Rotation of the selected item in degrees, 0 when there is none. */
	public double getRotate() {
		DraggableBitmap top = getSelected();
		return top == null ? 0 : top.getRotate();
	}

	/** {left, top} of the selected item, or null when there is none. */
	public int[] getXY() {
		DraggableBitmap top = getSelected();
		return top == null ? null : top.getXY();
	}

	/** Removes every item. */
	public void delBitmapView() {
		mItems.clear();
	}

	/** Adds a new item centred on the start position, on top of the others. */
	public void add(Bitmap bmp, TextDataManager textDataManager) {
		DraggableBitmap item = new DraggableBitmap(mContext, mX, mY);
		item.setBitmap(bmp, textDataManager);
		item.setPriority(topPriority() + 1);
		mItems.add(item);
	}

	/** Renumbers the priorities 0..n-1 keeping the current order. */
	public void initPriority() {
		Collections.sort(mItems, BY_PRIORITY);
		for (int i = 0; i < mItems.size(); i++) {
			mItems.get(i).setPriority(i);
		}
	}

	/** Draws every item, lowest priority first. */
	public void drawBitmaps(Canvas canvas) {
		for (DraggableBitmap item : mItems) {
			// DraggableBitmap.onDraw rotates the canvas and does not undo it
			int count = canvas.save();
			item.onDraw(canvas);
			canvas.restoreToCount(count);
		}
	}

	/**
	 * Offers the event to the items from the top down; the first one that handles it is brought
	 * to the top and becomes the selected item. If none handles it the selection is unchanged.
	 */
	public void callClickEvent(MotionEvent event) {
		for (int i = mItems.size() - 1; i >= 0; i--) {
			DraggableBitmap item = mItems.get(i);
			if (item.onTouchEvent(event)) {
				bringToTop(item);
				return;
			}
		}
	}

	/** Forwards the event to the selected item. */
	public void callMoveEvent(MotionEvent event) {
		DraggableBitmap top = getSelected();
		if (top != null) {
			top.onTouchEvent(event);
		}
	}

	/** Forwards the event to the selected item, as callMoveEvent does. */
	public void callTouchEvent(MotionEvent event) {
		callMoveEvent(event);
	}

	private DraggableBitmap getSelected() {
		return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
	}

	private int topPriority() {
		int max = -1;
		for (DraggableBitmap item : mItems) {
			max = Math.max(max, item.getPriority());
		}
		return max;
	}

	/** Items above the given one move down one step; it takes the top place. */
	private void bringToTop(DraggableBitmap item) {
		int p = item.getPriority();
		int top = topPriority();
		if (p == top) {
			return;
		}
		for (DraggableBitmap other : mItems) {
			if (other != item && other.getPriority() > p) {
				other.downPriority();
			}
		}
		item.setPriority(top);
		Collections.sort(mItems, BY_PRIORITY);
	}
}
