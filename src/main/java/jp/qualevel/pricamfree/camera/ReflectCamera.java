/*
 * Static pass-throughs to the Camera calls that count the device's cameras and open one by index.
 */
package jp.qualevel.pricamfree.camera;

import android.hardware.Camera;

/**
 * 複数カメラ(API 9)の呼び出し
 */
public class ReflectCamera {

	/**
	 * @return 端末のカメラの数
	 */
	public static int getNumberOfCameras(Camera camera) {
		return Camera.getNumberOfCameras();
	}

	/**
	 * @return cameraIdのカメラを開いたもの
	 */
	public static Camera open(Camera camera, int cameraId) {
		// Valid ids run from 0 to getNumberOfCameras() - 1.
		return Camera.open(cameraId);
	}
}
