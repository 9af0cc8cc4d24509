/*
 * Draws a movable speech balloon: a rounded rectangle centred on (imageX, imageY) with a
 * triangular tail, a rotate button on its top-right corner and a handle at the tail's tip, all on
 * a canvas turned by rotate degrees about that centre. onTouchEvent puts each gesture into one of
 * three modes: dragging or pinch-zooming the body, turning and resizing through the rotate button,
 * or moving the tail tip through the handle. Each handler edits the shared centre, scale, angles
 * and tail points, then invalidates. The tail is kept as three points relative to the centre, and
 * dotUpdate re-derives its base whenever a gesture changes the scale. setComment loads the button
 * bitmaps and must run before the buttons appear or the tail handle is dragged; getDrawManager
 * converts the view-space state into image coordinates.
 */
package jp.qualevel.pricamfree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import jp.qualevel.pricamfree.R;
import jp.qualevel.pricamfree.calc.MathCalc;
import jp.qualevel.pricamfree.data.DrawManager;
import jp.qualevel.pricamfree.util.Common;

/**
 * dot表示カスタムView
 */
public class PasteCommentView extends View {

    private Context context;
    private DrawManager mDrawManager;
    private Paint balloonPaint;
    private PointF touchPoint;
    private PointF touchRotatePoint;

    /**
     * View-to-image scaled copy of cornerPoint, rebuilt on every getDrawManager call and handed to
     * the DrawManager.
     */
    private Point[] cornerPointfix;

    /**
     * Tail points as offsets from the balloon centre in the balloon's rotated frame: [0] and [1]
     * are the ends of the tail's base, [2] is its tip.
     */
    private Point[] cornerPoint;
    /**
     * Image size that the view maps onto; perWidth and perHeight are derived from it in init.
     */
    private int BitmapWidth = 480;// cameraSize.x
    private int BitmapHeight = 640;// cameraSize.y
    private int windowWidth;// Canvas の幅
    private int windowHeight;// Canvas の高さ
    private int textX, textY, textEndX, textEndY;
    /**
     * Half the width of the tail's base, 25 at unit scale (100 * 1 * 1 / 4).
     */
    private int balloonX, balloonY;

    private Bitmap zoombmp,corner;//画像回転ボタン
    private Drawable mZoomDrawable, mEdgeDrawable;
    private float imageX, imageY;
    /**
     * perWidth and perHeight are view pixels per image pixel; perZoomImage is the balloon's
     * current scale factor.
     */
    private float perWidth = 0, perHeight = 0, perZoomImage = 1,perEdgeZoomImage = 1;
    /**
     * orgDistance is stored already divided by the scale at the moment of the grab, so newDistance
     * / orgDistance gives an absolute scale that continues from the current one.
     */
    private float orgDistance = 0, newDistance = 0;//タッチ開始時の指と指の距離、現在の距離
    private float minPercent = 0.7f;
    private float maxPercent = 2.0f;
    /**
     * Size of the rotate-button bitmap, cached by onDraw and used for both hit boxes; it stays 0
     * until the first draw with bitmaps loaded.
     */
    private int width = 0, height = 0;
    private boolean zoomMode = false;
    private boolean rotateMode = false; //イメージコントロール状態
    private boolean rotateEdgeMode = false;
    private boolean draggable = false;
    /**
     * Balloon angle in degrees, as passed to Canvas.rotate about the centre.
     */
    private double rotate = 0;

    /**
     * Tail-tip position in view coordinates, before rotation, recomputed on every touch event.
     */
    private float orgEdgex = 0;
    private float orgEdgey = 0;
    /**
     * Angle of the tail's base in degrees, relative to the balloon's own rotation.
     */
    private double rotateEdge = 0;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public PasteCommentView(Context context) {
        super(context);
        this.context = context;
        // 描画内容の初期化
        init();
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public PasteCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // 描画内容の初期化
        init();
    }

    /**
     * DrawManagerを開放
     */
    public void delDrawManager() {
        // Every other method that reads mDrawManager dereferences it, so init or setComment must
        // run again before this view is drawn, touched or queried.
        if (mDrawManager != null) {
            mDrawManager.setCornerPoint(null);
            mDrawManager = null;
        }
    }

    /**
     * DrawManagerを取得
     *
     * @return DrawManager
     */
    public DrawManager getDrawManager() {
        // 3つの座標をCameraSizeからSetParameterSizeへ変換
        mDrawManager.setRotate(rotate);
        // The centre is divided by the view-to-image ratios; for example a 960-pixel-wide window
        // gives perWidth 2, so imageX 480 is stored as 240.
        mDrawManager.setRotateX(imageX / perWidth);
        mDrawManager.setRotateY(imageY / perHeight);

        // Left and top truncate the view-space edge before dividing, while right and bottom
        // truncate after dividing.
        mDrawManager.setLeft((int) (imageX - mDrawManager.getWidth() * perZoomImage / 2) / perWidth);
        mDrawManager.setTop((int) (imageY - mDrawManager.getHeight() * perZoomImage / 2) / perHeight);
        mDrawManager.setRight((int) ((imageX + mDrawManager.getWidth() * perZoomImage / 2) / perWidth));
        mDrawManager.setBottom((int) ((imageY + mDrawManager.getHeight() * perZoomImage / 2) / perHeight));

        // The corner points stay relative to the centre; only their scale changes to image pixels.
        cornerPointfix = new Point[3];
        cornerPointfix[0] = new Point((int) (cornerPoint[0].x / perWidth), (int) (cornerPoint[0].y / perHeight));
        cornerPointfix[1] = new Point((int) (cornerPoint[1].x / perWidth), (int) (cornerPoint[1].y / perHeight));
        cornerPointfix[2] = new Point((int) (cornerPoint[2].x / perWidth), (int) (cornerPoint[2].y / perHeight));
        mDrawManager.setCornerPoint(cornerPointfix);

        // Requires mDrawManager to be non-null, i.e. no delDrawManager call since the last init.
        return mDrawManager;
    }

    /**
     * 画筆を取得
     *
     * @return 画筆
     */
    public Paint getPaint() {
        return balloonPaint;
    }

    /**
     * 画筆を設定
     *
     * @param paint 画筆
     */
    public void setPaint(Paint paint) {
        // Replaced by a fresh light-grey paint whenever init runs.
        this.balloonPaint = paint;
    }

    /**
     * Loads both button bitmaps, then resets scale and both angles before init rebuilds the
     * centre, DrawManager and tail.
     */
    public void setComment() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 halves the memory per pixel compared with ARGB_8888 and drops the alpha channel.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        zoombmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_rotate, opt);
        corner = BitmapFactory.decodeResource(getResources(), R.drawable.corner, opt);

        // These resets must come before init, because init derives balloonX and balloonY from the
        // two scale factors.
        perZoomImage = 1;
        perEdgeZoomImage = 1;
        rotate = 0;
        rotateEdge = 0;

        // 描画内容の初期化
        init();
    }

    /**
     * Detaches the two drawables created by the most recent onDraw.
     */
    public void stop() {
        if (mEdgeDrawable != null) {
            mEdgeDrawable.setCallback(null);
        }
        if (mZoomDrawable != null) {
            mZoomDrawable.setCallback(null);
        }
    }

    /**
     * 描画内容の初期化
     */
    public void init() {
        // 幅・高さを設定
        windowWidth = Common.WINDOWSIZE_WIDTH;
        windowHeight = Common.WINDOWSIZE_HEIGHT;
        // For example a 960 by 1280 window over the 480 by 640 image gives perWidth = perHeight =
        // 2.
        perWidth = (float) windowWidth / BitmapWidth;
        perHeight = (float) windowHeight / BitmapHeight;
        // Integer division, so an odd window size puts the centre half a pixel left or up.
        imageX = windowWidth / 2;
        imageY = windowHeight / 2;
        // 描画情報の生成
        mDrawManager = new DrawManager(7);
        // 吹き出しのサイズ設定
        mDrawManager.setWidth(200);
        // Balloon size at unit scale; every drawn and hit-tested extent multiplies these by
        // perZoomImage.
        mDrawManager.setHeight(100);

        // ペイントを設定
        balloonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        balloonPaint.setColor(Color.LTGRAY);
        // 吹き出しの幅設定
        balloonX = (int) (100f * perEdgeZoomImage * perZoomImage / 4);
        balloonY = (int) (100f * perEdgeZoomImage * perZoomImage / 4);

        // init does not reset rotate, so only setComment starts a new balloon unrotated.
        cornerPoint = new Point[3];
        cornerPoint[0] = new Point(-balloonX, 0);
        cornerPoint[1] = new Point(balloonX, 0);
        cornerPoint[2] = new Point(balloonX * 4, balloonY * 4);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Every later draw happens in this rotated frame, so the tail offsets and buttons turn
        // with the balloon.
        int rotateX = (int) (imageX);
        int rotateY = (int) (imageY);
        canvas.rotate((float) rotate, rotateX, rotateY);
        // 四角の場合
        textX = (int) (imageX - mDrawManager.getWidth() * perZoomImage / 2);
        textY = (int) (imageY - mDrawManager.getHeight() * perZoomImage / 2);
        textEndX = (int) (imageX + mDrawManager.getWidth() * perZoomImage / 2);
        textEndY = (int) (imageY + mDrawManager.getHeight() * perZoomImage / 2);
        Point zeroPoint = new Point((int) (imageX), (int) (imageY));
        // The tail is drawn first so the balloon body paints over its base, leaving only the part
        // beyond the rectangle visible.
        drawShape(canvas, zeroPoint, cornerPoint, balloonPaint.getColor());
        // The left and top edges are pushed out by 5 pixels; right and bottom are not.
        RectF balloon = new RectF(textX - 5, textY - 5, textEndX, textEndY);
        canvas.drawRoundRect(balloon, 5, 5, balloonPaint);


        //回転ボタン・角ボタンの描画
        canvas.rotate(0);//直す

        // Both bitmaps are null until setComment and again after memoryfree, and the buttons are
        // skipped in that state.
        if (zoombmp != null && corner != null) {

            // Cached for onTouchEvent, which sizes both hit boxes from these values.
            width = zoombmp.getWidth();
            height = zoombmp.getHeight();

            // A new drawable is built on every frame; stop only detaches the latest pair.
            mZoomDrawable = new BitmapDrawable(zoombmp);
            // Simplifies to imageX + w*zoom/2 - bitmapWidth/2, so the bitmap is centred on the
            // balloon's top-right corner; with w 200, zoom 1 and a 48-pixel bitmap, x = imageX +
            // 76.
            int x = (int) (imageX - mDrawManager.getWidth() * perZoomImage / 2 + mDrawManager.getWidth() * perZoomImage - zoombmp.getWidth() / 2);//x
            int y = (int) (imageY - (mDrawManager.getHeight() * perZoomImage + zoombmp.getHeight()) / 2);//y
            mZoomDrawable.setBounds(x, y, x + zoombmp.getWidth(), y + zoombmp.getHeight());

            mZoomDrawable.draw(canvas);

            //corner
            mEdgeDrawable = new BitmapDrawable(corner);
            // Centres the handle bitmap on the tail tip, imageX + cornerPoint[2].
            int x2 = (int) (imageX + cornerPoint[2].x - corner.getWidth() / 2);//x
            int y2 = (int) (imageY + cornerPoint[2].y - corner.getHeight() / 2);//y
            mEdgeDrawable.setBounds(x2, y2, x2 + corner.getWidth(), y2 + corner.getHeight());

            mEdgeDrawable.draw(canvas);
        }
    }

    /**
     * Returns true for every event so that the moves and ups of any gesture started here keep
     * arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Top-right corner of the unrotated balloon, the centre of the rotate button.
        float orgx = imageX - mDrawManager.getWidth() * perZoomImage / 2 + mDrawManager.getWidth() * perZoomImage;//rotate
        float orgy = imageY - mDrawManager.getHeight() * perZoomImage / 2;

        // Corners of a button-sized square around the rotate button.
        float[] xy = {orgx - width / 2, orgy - height / 2};
        float[] xyrb = {orgx + width / 2, orgy + height / 2};
        float[] xyrt = {orgx + width / 2, orgy - height / 2};
        float[] xylb = {orgx - width / 2, orgy + height / 2};
        // Pivot for all rotations of hit boxes and touch points.
        float[] imageXY = {imageX, imageY};


        // Same square test for the tail handle, also sized from the rotate button's cached width
        // and height.
        orgEdgex = imageX + cornerPoint[2].x;
        orgEdgey = imageY + cornerPoint[2].y;
        float[] Edgexy = {orgEdgex - width / 2, orgEdgey - height / 2};
        float[] Edgexyrb = {orgEdgex + width / 2, orgEdgey + height / 2};
        float[] Edgexyrt = {orgEdgex + width / 2, orgEdgey - height / 2};
        float[] Edgexylb = {orgEdgex - width / 2, orgEdgey + height / 2};

        // When the balloon is turned, each button square is rotated about the centre and replaced
        // by the axis-aligned box around its four corners, which is looser than the square itself.
        if (rotate != 0) {
            float[] dxy = MathCalc.RotateCoordinates(xy, imageXY, rotate);
            float[] dxyrb = MathCalc.RotateCoordinates(xyrb, imageXY, rotate);
            float[] dxyrt = MathCalc.RotateCoordinates(xyrt, imageXY, rotate);
            float[] dxylb = MathCalc.RotateCoordinates(xylb, imageXY, rotate);

            // After sorting, index 0 holds the minimum and index 3 the maximum of each axis.
            float[] maxminX = {dxy[0], dxyrb[0], dxyrt[0], dxylb[0]};
            float[] maxminY = {dxy[1], dxyrb[1], dxyrt[1], dxylb[1]};

            Arrays.sort(maxminX);
            Arrays.sort(maxminY);

            float[] Edgedxy = MathCalc.RotateCoordinates(Edgexy, imageXY, rotate);
            float[] Edgedxyrb = MathCalc.RotateCoordinates(Edgexyrb, imageXY, rotate);
            float[] Edgedxyrt = MathCalc.RotateCoordinates(Edgexyrt, imageXY, rotate);
            float[] Edgedxylb = MathCalc.RotateCoordinates(Edgexylb, imageXY, rotate);

            float[] EdgemaxminX = {Edgedxy[0], Edgedxyrb[0], Edgedxyrt[0], Edgedxylb[0]};
            float[] EdgemaxminY = {Edgedxy[1], Edgedxyrb[1], Edgedxyrt[1], Edgedxylb[1]};

            Arrays.sort(EdgemaxminX);
            Arrays.sort(EdgemaxminY);

            if (event.getX() >= maxminX[0] && event.getX() <= maxminX[3] && event.getY() >= maxminY[0] && event.getY() <= maxminY[3]) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        rotateMode = true;
                        // touchRotatePoint holds the grab offset from the first unrotated press;
                        // adding it to the current centre re-anchors it after the balloon has
                        // moved. Both points exist by now, since rotate only becomes non-zero
                        // after such a press.
                        touchPoint.x = imageX + touchRotatePoint.x;
                        touchPoint.y = imageY + touchRotatePoint.y;
                        // Dividing by the current scale makes later distance ratios continue from
                        // it: at scale 1.5 with the finger 150 pixels out, orgDistance is 100, so
                        // moving to 180 pixels gives scale 1.8.
                        if (perZoomImage == 1) {
                            orgDistance = getDistanceRotate(event);
                        } else {
                            orgDistance = getDistanceRotate(event) / perZoomImage;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Also checked when the rotate button was hit; on overlap, both modes are set and the
            // rotate branch below takes precedence.
            if (event.getX() >= EdgemaxminX[0] && event.getX() <= EdgemaxminX[3] && event.getY() >= EdgemaxminY[0] && event.getY() <= EdgemaxminY[3]) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        rotateEdgeMode = true;
                        touchPoint.x = imageX + touchRotatePoint.x;
                        touchPoint.y = imageY + touchRotatePoint.y;
                        if (perEdgeZoomImage == 1) {
                            orgDistance = getDistanceRotate(event);
                        } else {
                            orgDistance = getDistanceRotate(event) / perEdgeZoomImage;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else { //回転なし

            // Without rotation the plain button square is tested; the int casts truncate the right
            // and bottom edges.
            if (event.getX() >= xy[0] && event.getX() <= (int) (xy[0] + width) && event.getY() >= xy[1] && event.getY() <= (int) (xy[1] + height)) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        rotateMode = true;
                        // Fresh points are created here, which the rotated branch relies on later.
                        touchPoint = new PointF(event.getX(), event.getY());
                        // Offset of the grab from the centre, kept so the rotation reference can
                        // be rebuilt after the balloon moves.
                        touchRotatePoint = new PointF(event.getX() - imageX, event.getY() - imageY);

                        if (perZoomImage == 1) {
                            orgDistance = getDistanceRotate(event);
                        } else {
                            orgDistance = getDistanceRotate(event) / perZoomImage;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Same start for the tail handle, entering rotateEdgeMode instead.
            if (event.getX() >= Edgexy[0] && event.getX() <= (int) (Edgexy[0] + width) && event.getY() >= Edgexy[1] && event.getY() <= (int) (Edgexy[1] + height)) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        rotateEdgeMode = true;
                        touchPoint = new PointF(event.getX(), event.getY());
                        touchRotatePoint = new PointF(event.getX() - imageX, event.getY() - imageY);
                        if (perEdgeZoomImage == 1) {
                            orgDistance = getDistanceRotate(event);
                        } else {
                            orgDistance = getDistanceRotate(event) / perEdgeZoomImage;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Only when no button gesture is active can the body be grabbed or dragged.
        if (!rotateMode && !rotateEdgeMode) {
            float[] flagxy = {event.getX(), event.getY()};
            // Turns the touch back by -rotate about the centre so it can be tested against the
            // unrotated rectangle.
            flagxy = MathCalc.RotateCoordinates(flagxy, imageXY, -rotate);
            //指の判定
            if (!draggable && flagxy[0] >= imageX - mDrawManager.getWidth() * perZoomImage / 2
                    && flagxy[0] <= imageX + mDrawManager.getWidth() * perZoomImage / 2//x
                    && flagxy[1] >= imageY - mDrawManager.getHeight() * perZoomImage / 2
                    && flagxy[1] <= imageY + mDrawManager.getHeight() * perZoomImage / 2) {//y
                // Only ACTION_DOWN starts a drag; once draggable is set, this test is skipped and
                // the branch below handles every event wherever the finger is.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoint = new PointF(event.getX(), event.getY());
                        draggable = true;
                        break;

                    default:
                        break;
                }
            } else if (draggable) {

                // Handle drag events.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // A second finger switches the drag into a pinch; orgDistance is scaled by the
                    // current zoom so the pinch continues from it.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        //画像２点押し
                        if (perZoomImage == 1) {
                            orgDistance = getDistance(event);
                        } else {
                            orgDistance = getDistance(event) / perZoomImage;
                        }
                        touchImageZoom(event);
                        break;

                    // Moves the centre, or rescales when zoomMode is set.
                    case MotionEvent.ACTION_MOVE:
                        touchImageMove(event);
                        break;

                    // Lifting either finger ends the whole gesture, so the remaining finger does
                    // nothing until a new ACTION_DOWN.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        touchImageUp(event);
                        draggable = false;
                        break;

                }
            }
        } else if (rotateMode) {
            // Handle rotate events.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Moves turn and rescale the balloon around its centre.
                case MotionEvent.ACTION_MOVE:
                    touchRotateMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                    touchRotateUp(event);
                    break;
            }
        } else if (rotateEdgeMode) {
            // Handle rotate events.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Moves reposition the tail tip and turn its base.
                case MotionEvent.ACTION_MOVE:
                    touchEdgeRotateMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                    touchEdgeRotateUp(event);
                    break;
            }
        }
        // Compares the unmasked action, so only the last finger lifting clears rotateMode here;
        // rotateEdgeMode is cleared only in touchEdgeRotateUp.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //離したら
            rotateMode = false;
        }

        invalidate();
        return true;
    }

    //移動
    private void touchImageMove(MotionEvent event) {
        // touchPoint holds the previous finger position, so each move adds only the change since
        // the last event.
        if (!zoomMode) {
            float x = event.getX();
            float y = event.getY();

            //はみ出し判定
            float orgX = imageX + (x - touchPoint.x);
            float orgY = imageY + (y - touchPoint.y);
            // The centre is clamped to the view bounds, 0..getWidth() and 0..getHeight(), so the
            // balloon can hang half outside but its centre cannot leave.
            if (orgX < 0) {
                imageX = 0;
            } else if (orgX > getWidth()) {
                imageX = getWidth();
            } else {
                imageX += x - touchPoint.x;
            }
            if (orgY < 0) {
                imageY = 0;
            } else if (orgY > getHeight()) {
                imageY = getHeight();
            } else {
                imageY += y - touchPoint.y;
            }

            // Updated even when clamped, so a finger that pulls past the edge and returns moves
            // the balloon right away.
            touchPoint.set(x, y);
        } else {
            // Calculate the distance between the two fingers.
            newDistance = getDistance(event);
            // Example: fingers 100 apart at scale 1 give orgDistance 100; spreading them to 250
            // gives 2.5, clamped to 2.0 below.
            perZoomImage = newDistance / orgDistance;

            // Zoom limited to the range minPercent..maxPercent.
            if (perZoomImage <= minPercent) {
                perZoomImage = minPercent;
            } else if (perZoomImage >= maxPercent) {
                perZoomImage = maxPercent;
            }

            // At the clamped scale 2.0 this is 100 * 1 * 2 / 4 = 50, doubling the tail's base
            // width.
            balloonX = (int) (100f * perEdgeZoomImage * perZoomImage / 4);
            balloonY = (int) (100f * perEdgeZoomImage * perZoomImage / 4);

            // The tail base is rebuilt from the new balloonX; the tip keeps its offset.
            dotUpdate();
            invalidate();

        }
    }

    //ズーム
    private void touchImageZoom(MotionEvent event) {
        //ズームモード開始
        zoomMode = true;
    }

    //２点押し終了
    private void touchImageUp(MotionEvent event) {
        //ズームモード終了
        zoomMode = false;
    }

    /**
     * ２つの指がタッチされた場合の２点の距離
     *
     * @param event
     * @return float 距離
     */
    private float getDistance(MotionEvent event) {

        // Uses pointers 0 and 1, so it needs at least two fingers down; callers reach it only
        // after ACTION_POINTER_DOWN.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Distance from the balloon centre to the first pointer, used as the radius for button
     * gestures.
     */
    private float getDistanceRotate(MotionEvent event) {
        float x = imageX - event.getX();
        float y = imageY - event.getY();
        return FloatMath.sqrt(x * x + y * y);
    }

    private void touchRotateMove(MotionEvent event) {

        // The sine of the turn is taken as r over the finger's distance p from the centre; the
        // line runs from the centre through the grab point.
        double r = MathCalc.point_to_line(imageX, imageY, touchPoint.x, touchPoint.y,
                event.getX(), event.getY(), false);

        float x = imageX - event.getX();
        float y = imageY - event.getY();
        float xx = imageX - touchPoint.x;
        float yy = imageY - touchPoint.y;
        // The dot product of the centre-to-finger vectors now and at the grab is negative once the
        // finger has passed 90 degrees from where it started.
        float DotProduct = x * xx + y * yy;
        double p = FloatMath.sqrt(x * x + y * y);
        // asin only covers -90..90, and the sign is flipped for the canvas; rotate is an absolute
        // angle from the grab direction, not an increment.
        rotate = -(Math.asin(r / p) * 180 / Math.PI);
        // Reflects past 90 degrees: an angle of -30 becomes -150, and 30 becomes 150.
        if (DotProduct < 0) {
            //90度以内方向が違う
            if (rotate < 0) {
                rotate = -180 - rotate;
            } else {
                rotate = 180 - rotate;
            }
        }

        // The same drag also resizes: distance from the centre over orgDistance, clamped to
        // 0.7..2.0.
        newDistance = getDistanceRotate(event);
        perZoomImage = newDistance / orgDistance;

        // Zoom limited to the range minPercent..maxPercent.
        if (perZoomImage <= minPercent) {
            perZoomImage = minPercent;
        } else if (perZoomImage >= maxPercent) {
            perZoomImage = maxPercent;
        }

        // Recomputed so the tail's base follows the new scale.
        balloonX = (int) (100f * perEdgeZoomImage * perZoomImage / 4);
        balloonY = (int) (100f * perEdgeZoomImage * perZoomImage / 4);

        dotUpdate();
        invalidate();
    }

    /**
     * Clears the rotate mode on the up event routed here.
     */
    private void touchRotateUp(MotionEvent event) {
        rotateMode = false;
    }


    /**
     * Moves the tail tip to the finger and turns the tail's base to face it.
     */
    private void touchEdgeRotateMove(MotionEvent event) {

        // Touch point and pivot as arrays for MathCalc.
        float[] imageXY = {imageX, imageY};
        float[] touchXY = {event.getX(), event.getY()};
        // Touch point turned back into the balloon's frame, where cornerPoint lives.
        float[] Edge = MathCalc.RotateCoordinates(touchXY, imageXY, -rotate);//rotateから計算

        // Reference pointing up; b points from the finger to the centre.
        float[] a = {0, -100};//回転前
        float[] b = {imageXY[0] - touchXY[0], imageXY[1] - touchXY[1]};//現在

        // The angle comes from r over the finger's distance p, measured against the vertical line
        // through the centre.
        double r = MathCalc.point_to_line(imageX, imageY, imageX, imageY + 100,
                event.getX(), event.getY(), false);
        double p = FloatMath.sqrt(b[0] * b[0] + b[1] * b[1]);
        rotateEdge = Math.asin(r / p) * 180 / Math.PI;
        // Works out to -100 * (imageY - touchY), so it is negative when the finger is above the
        // centre, and the angle is then reflected past 90 degrees.
        float DotProduct = a[0] * b[0] + a[1] * b[1];

        if (DotProduct < 0) {
            //90度以内方向が違う
            if (rotateEdge < 0) {
                rotateEdge = -180 - rotateEdge;
            } else {
                rotateEdge = 180 - rotateEdge;
            }
            Log.e("DotProduct", Double.toString(rotateEdge));
        }

        // A finger to the right of the centre flips the angle's sign.
        if (b[0] < 0) {
            rotateEdge = -rotateEdge;
        }
        // Kept relative to the balloon's own rotation, the frame the tail is drawn in.
        rotateEdge -= rotate;

        // Stores the tip as an offset from the centre, shifted by half the rotate-button bitmap;
        // zoombmp must be loaded, so setComment has to have run.
        cornerPoint[2].x = (int) (Edge[0] - imageX - zoombmp.getWidth() / 2);
        cornerPoint[2].y = (int) (Edge[1] - imageY - zoombmp.getHeight() / 2);

        // The base ends are ±balloonX on the x axis, rotated about the origin by rotateEdge.
        float[] corner0 = MathCalc.RotateCoordinates(new float[]{-balloonX, 0}, new float[]{0, 0}, rotateEdge);
        float[] corner1 = MathCalc.RotateCoordinates(new float[]{balloonX, 0}, new float[]{0, 0}, rotateEdge);
        cornerPoint[0].x = (int) corner0[0];
        cornerPoint[0].y = (int) corner0[1];
        cornerPoint[1].x = (int) corner1[0];
        cornerPoint[1].y = (int) corner1[1];

        invalidate();
    }

    private void dotUpdate() {
        // rotateEdge is already relative to the balloon, so the base keeps the angle set while
        // dragging the corner.
        float[] corner0 = MathCalc.RotateCoordinates(new float[]{-balloonX, 0}, new float[]{0, 0}, rotateEdge);
        float[] corner1 = MathCalc.RotateCoordinates(new float[]{balloonX, 0}, new float[]{0, 0}, rotateEdge);
        cornerPoint[0].x = (int) corner0[0];
        cornerPoint[0].y = (int) corner0[1];
        cornerPoint[1].x = (int) corner1[0];
        cornerPoint[1].y = (int) corner1[1];
    }

    /**
     * Clears the tail mode on the up event routed here.
     */
    private void touchEdgeRotateUp(MotionEvent event) {
        rotateEdgeMode = false;
    }

    /**
     * メモリ解放
     */
    public void memoryfree() {
        // After recycling, onDraw skips both buttons until setComment loads them again.
        if (zoombmp != null) {
            zoombmp.recycle();
            zoombmp = null;
        }

        if (corner != null) {
            corner.recycle();
            corner = null;
        }
    }

    /**
     * Canva に Figure を描画する
     *
     * @param canvas    Figure を描画する Canva オブジェクト
     * @param pointRect 描画の基準座標
     * @param points    三角形の頂点座標
     * @param color     描画色
     */
    private void drawShape(Canvas canvas, Point pointRect, Point[] points, int color) {

        // px ends as the base's x extent, points[1].x - points[0].x, and py as the tip's y offset
        // from points[0]; both set the PathShape's standard size.
        float px = 0;
        float py = 0;

        // Path を生成する
        Path path = new Path();
        // Points are offsets, so the path is built around the origin and placed by the bounds
        // below.
        for (int i = 0; i < points.length; i++) {
            int x = points[i].x;
            int y = points[i].y;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            // For the default tail (-25,0), (25,0), (100,100), px is 50 and py is 100.
            if (i == 1) {
                px = x - points[0].x;
            }
            if (i == 2) {
                py = y - points[0].y;
            }
        }
        // The values come from ints, so these ranges only match zero; replacing zero by ±2 keeps
        // the PathShape's standard size non-zero, so its scale stays finite.
        if (px >= 0 && px < 1) {
            px = 2;
        } else if (px <= 0 && px > -1) {
            px = -2;
        }
        if (py >= 0 && py < 1) {
            py = 2;
        } else if (py <= 0 && py > -1) {
            py = -2;
        }
        // Path から ShapeDrawable を生成する
        ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path, Math.abs(px), Math.abs(py)));

        // 描画色を設定する
        Paint paint = shapeDrawable.getPaint();
        // The tail uses the color passed in, the balloon paint's color in onDraw.
        paint.setColor(color);

        // 描画範囲を設定する
        int left = pointRect.x;
        // All four branches give width |px| and height |py|, equal to the standard size, so
        // PathShape scales by 1 and the path is only moved to pointRect.
        int top = pointRect.y;
        // The sign tests only choose between adding or subtracting the negative value; they do not
        // change the bounds' position.
        if (py < 0) {
            //上へ
            if (px < 0) {
                //左へ
                shapeDrawable.setBounds(left, top, left - (int) px, top - (int) py);
            } else {
                // Example: the default tail at centre (240,320) gets bounds (240,320)-(290,420).
                shapeDrawable.setBounds(left, top, left + (int) px, top - (int) py);
            }
        } else {
            //下へ
            if (px < 0) {
                //左へ
                shapeDrawable.setBounds(left, top, left - (int) px, top + (int) py);
            } else {
                // For a tail pointing down and right, both extents add directly.
                shapeDrawable.setBounds(left, top, left + (int) px, top + (int) py);
            }
        }
        // Canvas に ShapeDrawable を描画する
        shapeDrawable.draw(canvas);
    }

}
