/*
 * Holds the placement of one drawing to be composited: a mode given at construction, a rotation
 * angle with its pivot, an edge box, a size, a resource id and corner points. Every field but mode
 * has a plain getter and setter with no checks, and set(other) overwrites all fields, mode
 * included, from another instance.
 */
package jp.qualevel.pricamfree.data;

/**
 * 元画像(480x640)に合成する1つの描画(スタンプ、写真、吹き出し)の位置と向き
 */
public class DrawManager {
	/** ProcessActivityのSTATE_*の値 */
	private int mode;
	private double rotate;
	private float rotateX;
	private float rotateY;
	private float left;
	private float top;
	private float right;
	private float bottom;
	private int width;
	private int height;
	private int resourceId;
	private android.graphics.Point[] cornerPoint;

	/**
	 * Every other field starts at its Java default: 0, or null for the corner array.
	 */
	public DrawManager(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	/** 引数のすべての値を写す */
	public void set(DrawManager other) {
		mode = other.mode;
		rotate = other.rotate;
		rotateX = other.rotateX;
		rotateY = other.rotateY;
		left = other.left;
		top = other.top;
		right = other.right;
		bottom = other.bottom;
		width = other.width;
		height = other.height;
		resourceId = other.resourceId;
		// The corner array is shared, not copied, so later changes to its elements show through
		// both instances.
		cornerPoint = other.cornerPoint;
	}

	public double getRotate() {
		return rotate;
	}

	public void setRotate(double rotate) {
		this.rotate = rotate;
	}

	public float getRotateX() {
		return rotateX;
	}

	public void setRotateX(float rotateX) {
		this.rotateX = rotateX;
	}

	public float getRotateY() {
		return rotateY;
	}

	public void setRotateY(float rotateY) {
		this.rotateY = rotateY;
	}

	public float getLeft() {
		return left;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public float getTop() {
		return top;
	}

	public void setTop(float top) {
		this.top = top;
	}

	public float getRight() {
		return right;
	}

	public void setRight(float right) {
		this.right = right;
	}

	public float getBottom() {
		return bottom;
	}

	public void setBottom(float bottom) {
		this.bottom = bottom;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public android.graphics.Point[] getCornerPoint() {
		return cornerPoint;
	}

	public void setCornerPoint(android.graphics.Point[] cornerPoint) {
		this.cornerPoint = cornerPoint;
	}
}
