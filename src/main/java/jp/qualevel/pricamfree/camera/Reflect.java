/*
 * Looks up Camera.Parameters methods once by reflection when the class loads, and calls the two
 * size getters through them. If a lookup or access fails, callers get null. The four setters
 * ignore their arguments, so calling them changes nothing on the camera.
 */
package jp.qualevel.pricamfree.camera;

import android.hardware.Camera;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflectクラス
 */
public class Reflect {

    /**
     * initCompatibility()
     * 初期設定
     */
	static
	{
        // Runs once when the class loads, so the Method fields are set before any getter runs.
        initCompatibility();
    };
    
	//getSupportedPreviewSizes
	private static Method Parameters_getSupportedPreviewSizes;
	//getSupportedPictureSizes
	private static Method Parameters_getSupportedPictureSizes;
	
	//setFocusMode
	private static Method Parameters_setFocusMode;
	//setColorEffect
	private static Method Parameters_setColorEffect;
	//setSceneMode
	private static Method Parameters_setSceneMode;
	//setWhiteBalance
	private static Method Parameters_setWhiteBalance;
	
	/**
	 * All lookups share one try block, so the first missing method stops the rest. For example, if
	 * setColorEffect is absent, it and the two setters after it stay null, but the size getters
	 * were already found.
	 */
	private static void initCompatibility() {
		try {
			Parameters_getSupportedPreviewSizes =
				Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
			Parameters_getSupportedPictureSizes =
				Camera.Parameters.class.getMethod("getSupportedPictureSizes");
			Parameters_setFocusMode =
				Camera.Parameters.class.getMethod("setFocusMode",new Class[] { String.class });
			Parameters_setColorEffect =
				Camera.Parameters.class.getMethod("setColorEffect",new Class[] { String.class });
			Parameters_setSceneMode =
				Camera.Parameters.class.getMethod("setSceneMode",new Class[] { String.class });
			Parameters_setWhiteBalance =
				Camera.Parameters.class.getMethod("setWhiteBalance",new Class[] { String.class });
		} catch (NoSuchMethodException nsme) {
			// Silently do nothing
		}
	}

	/**
	 * Returns null when the lookup failed or access was denied. An exception thrown by the called
	 * method is rethrown as is when it is a RuntimeException or Error, and wrapped in a
	 * RuntimeException otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters p) {
		List<Camera.Size> sizes = null;
		try {
			sizes = (Parameters_getSupportedPreviewSizes != null)
					? (List<Camera.Size>) Parameters_getSupportedPreviewSizes.invoke(p)
					: null;
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
		}
		return sizes;
	}
	
	/**
	 * Works like getSupportedPreviewSizes. CameraView calls params.getSupportedPictureSizes
	 * directly instead of this method.
	 */
	@SuppressWarnings("unchecked")
	public static List<Camera.Size> getSupportedPictureSizes(Camera.Parameters p) {
		List<Camera.Size> sizes = null;
		try {
			sizes = (Parameters_getSupportedPictureSizes != null)
					? (List<Camera.Size>) Parameters_getSupportedPictureSizes.invoke(p)
					: null;
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(ite);
			}
		} catch (IllegalAccessException ie) {
		}
		return sizes;
	}
	
	// 以下の設定メソッドは何もしない
	public static void setFocusMode(Camera.Parameters p,String value) {
	}

	public static void setColorEffect(Camera.Parameters p,String value) {
	}
	
	public static void setSceneMode(Camera.Parameters p,String value) {
	}
	
	public static void setWhiteBalance(Camera.Parameters p,String value) {
	}
}
