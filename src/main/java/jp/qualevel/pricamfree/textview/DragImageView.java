/*
 * A focusable view that hands saving, rotation, position, bitmap registration, drawing and input
 * to a ControlPriority built from the given coordinates, while keeping its own list of added
 * bitmaps. Each input handler calls invalidate afterwards, so the view redraws once the controller
 * has handled the event.
 */
package jp.qualevel.pricamfree.textview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.qualevel.pricamfree.data.TextDataManager;

public class DragImageView extends View {

	private ControlPriority cp;
	private ArrayList<Bitmap> mBitmap = new ArrayList<Bitmap>();

	public DragImageView(Context context,int x,int y) {
		super(context);
		//カーソルをあてる
		setFocusable(true);
		cp=new ControlPriority(context,x,y);
	}
	public Rect[] save(){
		return cp.save();
	}

	public double getRotate(){
		return cp.getRotate();
	}

	public void delete(){
		cp.delBitmapView();
		mBitmap.clear();
	}

	public void setBitmap(Bitmap bmp,TextDataManager textDataManager){
		mBitmap.add(bmp);
		cp.add(bmp,textDataManager);
		// initPriority is called after each add.
		cp.initPriority();
	}

	public int[] getXY(){
		return cp.getXY();
	}

	@Override
	public void onDraw(Canvas canvas) {
		cp.drawBitmaps(canvas);//最下層から描画していく
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so a second finger pressing down matches
		// ACTION_POINTER_DOWN. Any other action, such as ACTION_POINTER_UP or ACTION_CANCEL, only
		// triggers a redraw.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				cp.callClickEvent(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				cp.callMoveEvent(event);
				break;
		}
		invalidate();
		// Returning true consumes the whole gesture, so the later MOVE and UP events keep arriving
		// here.
		return true;
	}

	public void onTouch(MotionEvent event){
		cp.callTouchEvent(event);
		invalidate();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		cp.callTouchEvent(event);
		invalidate();
		return true;
	}

}
