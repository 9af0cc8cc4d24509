package jp.qualevel.pricamfree.textview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.calc.MathCalc;
import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.TextBitmapFactory;

/**
 * One text item drawn as outlined text inside a dashed box, with a rotate handle at its
 * upper-right corner that rotates and resizes it.
 */
public class DraggableBitmap extends View {
	private final float scale=getContext().getResources().getDisplayMetrics().density;

	private int textX,textY;
	private int textEndX,textEndY;
	private int BitmapWidth=480;
	private int BitmapHeight=640;
    // Width of an image in pixels
    private int imageWidth = 0;
    // Height of an image in pixels
    private int imageHeight = 0;
    // Scaling constant (X axis)
    private float scaleNewX = 1.0f;
    // Scaling constant (Y axis)
    private float scaleNewY = 1.0f;
    // The bitmap to draw and move
    private Bitmap bitmap;

	private TextDataManager mTextDataManager;

	// Current touch action
    private int touchAction;

    // The coordinates where the screen was touched
    private PointF touchPoint,touchRotatePoint;//touchPoint中心からの位置
    private String mString;

    // Is an image being dragged?
    private boolean isDragable = false;
	private int priority = -1;
	private Rect[] rect = new Rect[4];
	private Rect src;
	private Rect dst;
	private double rotate=0;

	private boolean zoomMode=false;
	private boolean rotateMode=false;

	private float perZoomImage=(float)1.0;
	private float orgDistance = 0;
	private float newDistance = 0;

	private float perWidth=0;
	private float perHeight=0;

	private float orgTextSize=0;
	private int viewx,viewy;

	private int windowWidth,windowHeight;//ウインドウ

	private Drawable mZoomDrawable;
	private Bitmap zoombmp;
	int width=0, height=0;

	float orgx=0,orgy=0;
	private Paint paint=new Paint();

	private Point preXY=new Point(0,0),touchXY=new Point(0,0);

	/**
	 * Constructor
	 * @param context	The current application context
	 */
	public DraggableBitmap(Context context,int x,int y) {
		super(context);
		paint.setAntiAlias(true);
		this.viewx=x;
		this.viewy=y;
		windowWidth=Common.WINDOWSIZE_WIDTH;
		windowHeight=Common.WINDOWSIZE_HEIGHT;
		perWidth=(float)windowWidth/BitmapWidth;
		perHeight=(float)windowHeight/BitmapHeight;
		mTextDataManager = new TextDataManager(scale);
		zoombmp=BitmapFactory.decodeResource(getResources(),R.drawable.ic_menu_rotate);

		//カーソルをあてる
		setFocusable(true);

		// Places the handle at the right end of the text using length times text size as a width
		// estimate; setBitmap replaces this with the measured width.
		orgx=viewx-(mTextDataManager.getText().length()*mTextDataManager.getTextSize())/2+mTextDataManager.getText().length()*mTextDataManager.getTextSize();
		orgy=viewy-mTextDataManager.getTextSize()/2;


	}
	public Rect[] save(){
		rect[0]=src;
		rect[1]=dst;
		// Packs the centre as left=0, top=viewx, right=0, bottom=viewy, so a reader of this array
		// must take the centre from top and bottom.
		rect[2]=new Rect(0,viewx,0,viewy);
		rect[3]=new Rect(textX,textY,textEndX,textEndY);
		return rect;
	}

	public double getRotate(){
		return rotate;
	}

	public int[] getXY(){
		return new int[]{dst.left,dst.top};
	}

	public void setBitmap(Bitmap bmp,TextDataManager textDataManager){
		if (bmp != null){
			this.bitmap = bmp; // Stores a reference to bitmap in the class
			this.mString=textDataManager.getText();
			imageWidth = (int) ((textDataManager.getText().length()*textDataManager.getTextSize()));
			imageHeight = (int)textDataManager.getTextSize();
			orgTextSize=textDataManager.getTextSize();
			// dst is centred on viewx, viewy; for 4 characters at size 30, imageWidth is 120 and
			// dst runs from viewx-60 to viewx+60.
			dst = new Rect(viewx-(imageWidth/2),viewy-(imageHeight/2),viewx+(imageWidth/2),viewy+(imageHeight/2));
			src = new Rect(0, 0, imageWidth, imageHeight);
			this.mTextDataManager=textDataManager;
			paint.setTextSize(textDataManager.getTextSize());
			orgx=viewx+paint.measureText(textDataManager.getText())/2;
			orgy=viewy-textDataManager.getTextSize()/2;
		}
	}

	/**
	 * Updates the current drawing location of the bitmap
	 * @param x	The X location (left) of the bitmap
	 * @param y	The Y location (top) of the bitmap
	 */
	public void move(int x, int y) {
		dst.left = x;
		dst.top = y;
		dst.right = imageWidth+x;
		dst.bottom = imageHeight+y;
		invalidate(); // Force a redraw
	}

	/**
	 * Returns the width of the image
	 * @return imageWidth	The width of the image in pixels
	 */
	public int getImageWidth(){
		return imageWidth;
	}
	/**
	 * Returns the height of the image
	 * @return imageHeight	The height of the image in pixels
	 */
	public int getImageHeight(){
		return imageHeight;
	}


	/**
	 * Zooms the image by updating the current stored height and width of the bitmap
	 */
	public void scale(){
		// Only right and bottom move: the scaled size is added to the current left and top.
		dst.right = dst.left + (int) (src.right * scaleNewX);
		dst.bottom = dst.top + (int) (src.bottom * scaleNewY);
		imageWidth = dst.width();
		imageHeight = dst.height();


        invalidate();
	}
	/**
	 * Overrided method called when draw is needed
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// The text size is recomputed from the original size on every draw, so zoom never
		// compounds across frames.
		mTextDataManager.setTextSize(orgTextSize*perZoomImage);
		if((bitmap != null)&&(mString!=null)) {
			int rotateX=viewx;
			int rotateY=viewy;

			this.paint.setTextSize(mTextDataManager.getTextSize());
			textX=(int) (viewx-this.paint.measureText(mTextDataManager.getText())/2);
			textY=(int) (viewy-mTextDataManager.getTextSize()/2);
			textEndX=(int) (viewx+this.paint.measureText(mTextDataManager.getText())/2);
			textEndY=(int) (viewy+mTextDataManager.getTextSize()/2);
			// The canvas is rotated about the text centre before the box, text and handle are
			// drawn, so all three turn together.
			canvas.rotate((float) rotate,rotateX,rotateY);
			Paint paint=new Paint();
			paint.setColor(Color.WHITE);
			paint.setPathEffect(new DashPathEffect(new float[] {3,2}, 0));
			// The dashed box reaches 5 pixels past the text's right and bottom edges.
			canvas.drawLine(textX, textY,textEndX+5, textY, paint);
			canvas.drawLine(textX, textY,textX, textEndY+5, paint);
			canvas.drawLine((textEndX+5), textY,(textEndX+5), textEndY+5, paint);
			canvas.drawLine(textX, textEndY+5,(textEndX+5), textEndY+5, paint);
			/* 縁取り */
			GradientOutlineText got = TextBitmapFactory.createGradientOutlineText(
					mTextDataManager);			
			got.draw(canvas, textX, textY);
			if(zoombmp!=null){
				width=zoombmp.getWidth();
				height=zoombmp.getHeight();
				mZoomDrawable=new BitmapDrawable(zoombmp);
				mZoomDrawable.setBounds((int)(orgx-width/2)
						, (int)(orgy-height/2)
						, (int)(orgx+width/2),
						(int)(orgy+height/2)
				);
				mZoomDrawable.draw(canvas);
			}
		}
	}

	/**
	 * Class called when onTouch Event happens
	 * @param event 	The event that occurred
	 * @return boolean	A boolean if the event was handled
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int touchX, touchY;
		// The handle centre is recomputed from the current size so hit testing matches what onDraw
		// last placed.
		paint.setTextSize(mTextDataManager.getTextSize());
		orgx=viewx+paint.measureText(mTextDataManager.getText())/2;
		orgy=viewy-mTextDataManager.getTextSize()/2;

		float[] xy={orgx-width/2,orgy-height/2};
		float[] xyrb={orgx+width/2,orgy+height/2};
		float[] xyrt={orgx+width/2,orgy-height/2};
		float[] xylb={orgx-width/2,orgy+height/2};
		float[] imageXY={viewx,viewy};
		// When rotated, the handle's four corners are rotated about the centre and hit testing
		// uses their axis-aligned bounding box, which is larger than the turned handle.
		if(rotate!=0){
			float[] dxy=MathCalc.RotateCoordinates(xy, imageXY, rotate);
			float[] dxyrb=MathCalc.RotateCoordinates(xyrb, imageXY, rotate);
			float[] dxyrt=MathCalc.RotateCoordinates(xyrt, imageXY, rotate);
			float[] dxylb=MathCalc.RotateCoordinates(xylb, imageXY, rotate);
			float[] maxminX={dxy[0],dxyrb[0],dxyrt[0],dxylb[0]};
			float[] maxminY={dxy[1],dxyrb[1],dxyrt[1],dxylb[1]};
			Arrays.sort(maxminX);
			Arrays.sort(maxminY);
			if(event.getX()>=maxminX[0]&&event.getX()<=maxminX[3]){
				if(event.getY()>=maxminY[0]&&event.getY()<=maxminY[3]){
					switch (event.getAction()&MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_DOWN:
						rotateMode=true;
						// The rotate start point is rebuilt from the offset saved at the unrotated
						// touch-down, so it follows the centre if the text has moved.
						touchPoint.x=viewx+touchRotatePoint.x;
						touchPoint.y=viewy+touchRotatePoint.y;
						break;
					default:
						break;
					}
				}
			}
		}else{
			if(event.getX()>=xy[0]&&event.getX()<=(int)(xy[0]+width)){
				if(event.getY()>=xy[1]&&event.getY()<=(int)(xy[1]+height)){
					switch (event.getAction()&MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_DOWN:
						rotateMode=true;
						touchPoint=new PointF(event.getX(),event.getY());
						touchRotatePoint=new PointF(event.getX()-viewx,event.getY()-viewy);
						// Dividing by the current zoom makes later distance ratios yield an
						// absolute zoom, not one relative to the present size.
						if(perZoomImage==1.0){
							orgDistance=getDistanceRotate(event);
						}else{
							orgDistance=getDistanceRotate(event)/perZoomImage;
						}
						break;
					default:
						break;

					}

				}

			}
		}

		// Dragging and pinching only apply after a touch-down landed on the text and not on the
		// handle.
		if((!rotateMode)&&isDragable){
			switch (event.getAction()&MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_DOWN:
				touchPoint=new PointF(event.getX(),event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				touchImageUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				touchImageMove(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(perZoomImage==1.0){
					orgDistance=getDistance(event);
				}else{
					orgDistance=getDistance(event)/perZoomImage;
				}

				touchImageZoom(event);
				break;

			}
		}else if(rotateMode){
			switch (event.getAction()&MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_UP:
				touchRotateUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				touchRotateMove(event);
				break;
			}
		}
		// Only a primary ACTION_UP clears rotate mode here; a pointer-up leaves it set.
		if(event.getAction()==MotionEvent.ACTION_UP){
			rotateMode=false;
		}


		invalidate();

		touchAction = event.getAction(); // Stores the action that was performed

		touchX = (int) event.getX();
		touchY = (int) event.getY();
		// Hit testing uses the text bounds from the last onDraw, so a touch before the first draw
		// cannot select the item.
		if(isTouchImage(touchX,touchY)&&(!rotateMode)){
			if (touchAction == MotionEvent.ACTION_DOWN) {
				touchPoint = new PointF(event.getX(),event.getY()); // Sets the touch point to current event
				preXY.set(touchX, touchY);
				isDragable = true;
			} else if (touchAction == MotionEvent.ACTION_UP) {
				isDragable=false;
			}
			return true;
		}
		return handled;
	}

	private void touchImageMove(MotionEvent event) {
		if(!zoomMode){
			float x = event.getX();
			float y = event.getY();
			int newX,newY;
			touchXY.set((int)x,(int) y);
			newX=dst.left+(touchXY.x-preXY.x);
			newY=dst.top+(touchXY.y-preXY.y);
			// The left edge is clamped between minus half the measured text width and the window
			// width minus a quarter of it, so part of the text always stays on screen.
			if((dst.left+(touchXY.x-preXY.x))<-paint.measureText(mTextDataManager.getText())/2){
				newX=(int) (-paint.measureText(mTextDataManager.getText())/2);
			}else if((dst.left+(touchXY.x-preXY.x))>(windowWidth-paint.measureText(mTextDataManager.getText())/4)){
				newX=(int) (windowWidth-paint.measureText(mTextDataManager.getText())/4);
			}else{
				newX=dst.left+(touchXY.x-preXY.x);
			}
			// The top is clamped between minus half the text size and the window height minus half
			// the text size.
			if((dst.top+(touchXY.y-preXY.y))<-mTextDataManager.getTextSize()/2){
				newY=(int) (-mTextDataManager.getTextSize()/2);
			}else if((dst.top+(touchXY.y-preXY.y))>(windowHeight-mTextDataManager.getTextSize()/2)){
				newY=(int) (windowHeight-mTextDataManager.getTextSize()/2);
			}else{
				newY=dst.top+(touchXY.y-preXY.y);
			}
			move(
					newX,
					newY
					);
			// The centre is taken from dst after the move, which keeps the drawn text attached
			// to dst while dragging (the bitmap is only the transparent placeholder, not the
			// text's size).
			viewx=dst.left+(dst.width()/2);
			viewy=dst.top+(dst.height()/2);
			// Movement is measured from the previous move event, not from touch-down, so each step
			// adds only its own delta.
			preXY.set(touchXY.x, touchXY.y);
		}else{
			newDistance=getDistance(event);
			perZoomImage=newDistance/orgDistance;
			// Zoom is limited so the resulting text size stays between 20 and 100; with an
			// original size of 40, the factor is held between 0.5 and 2.5.
			if((orgTextSize*perZoomImage)<=20){
				perZoomImage=20/orgTextSize;
			}else if((orgTextSize*perZoomImage)>=100){
				perZoomImage=100/orgTextSize;
			}
			invalidate();
		}
	}


	private void touchImageZoom(MotionEvent event) {
		this.zoomMode=true;
	}
	private void touchImageUp(MotionEvent event){
		this.zoomMode=false;

	}




	/**
	 * Needs at least two pointers; it is only reached after a pointer-down set zoom mode.
	 */
	private float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}




	private void touchRotateMove(MotionEvent event) {
		// The angle comes from the distance between the touch and the line from the centre through
		// the start point, divided by the touch's distance from the centre.
		double r = MathCalc.point_to_line(viewx, viewy, touchPoint.x, touchPoint.y, event.getX(), event.getY(),false);

		float x = viewx - event.getX();
		float y = viewy - event.getY();
		float xx = viewx-touchPoint.x;
		float yy = viewy-touchPoint.y;

		//　内積
		float DotProduct = x*xx+y*yy;

		double p = FloatMath.sqrt(x * x + y * y);

		// asin only covers -90 to 90 degrees, so a negative dot product (touch past the
		// perpendicular) is mirrored into the far half-turn below.
		rotate=( -Math.asin(r/p )*180)/(Math.PI);

		if(DotProduct<0){
			if(rotate<0){
				rotate=(-180)-rotate;
			}else{
				rotate=180-rotate;
			}
		}


		newDistance=getDistanceRotate(event);
		// Dragging the handle scales too: the zoom is the ratio of the centre distance now to the
		// one at touch-down, within the same 20 to 100 text size limits.
		perZoomImage=newDistance/orgDistance;
		if((orgTextSize*perZoomImage)<=20){
			perZoomImage=20/orgTextSize;
		}else if((orgTextSize*perZoomImage)>=100){
			perZoomImage=100/orgTextSize;
		}

		invalidate();
	}

	private float getDistanceRotate(MotionEvent event) {
		float x = viewx-event.getX();
		float y = viewy-event.getY();
		return (FloatMath.sqrt(x * x + y * y));

	}
	private void touchRotateUp(MotionEvent event) {
		this.rotateMode=false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}

	/**
	 * 画像の上をタッチしているか判断
	 * @param x	クリックや画面タッチのイベント座標(x軸)
	 * @param y クリックや画面タッチのイベント座標(y軸)
	 */
	private boolean isTouchImage(int x, int y) {

		// The touch is rotated back by -rotate so it can be compared with the unrotated text
		// bounds, allowing 3 extra pixels on the right and bottom.
		float[] xy=MathCalc.RotateCoordinates(new float[]{x,y},new float[]{viewx,viewy}, -rotate);
		if(xy[0]-textX>=0){
			if(xy[0]<textEndX+3){
				if(xy[1]-textY>=0){
					if(xy[1]<textEndY+3){
						return true;
					}
				}
			}
		}
		return false;  // Returns false if the touch event did not occur on the image

	}
	public void setPriority(int i){
		this.priority = i;  // The selected priority is now stored in priority
	}
	public int getPriority(){
		return this.priority; // Returns the priority field for this image
	}
	/**
	 * Lowers the priority by one with no lower limit, so values can go below zero.
	 */
	public void downPriority(){
		this.priority = this.priority-1; //this image is now a layer lower
	}
	public void setScale(float scaleX, float scaleY){
		this.scaleNewX = scaleX;
		this.scaleNewY = scaleY;
		scale();
	}
}
