/*
 * Stands in for the phone's camera device (android.hardware.Camera), which the host lacks.
 * A Robolectric shadow, registered with {@code shadows=} in robolectric.properties.
 * The phone has two cameras: id 0 faces back, id 1 faces front; open(), open(0) and open(1) work.
 * autoFocus answers at once (focused), posted to the main looper as the device posts its callback,
 * so the caller's code after autoFocus runs first. takePicture hands the JPEG callback the bytes of
 * the picture file named by the system property {@code camera.picture} (null, as from a camera that
 * delivered nothing, when the property is unset). A released camera throws when used, as the
 * device does. Cameras opened since {@link #clearOpened()} are listed by {@link #getOpened()}.
 */
package jp.qualevel.pricamfree.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraStandIn extends ShadowCamera {

	public static final String PICTURE_PROPERTY = "camera.picture";
	private static final List<Camera> opened = new ArrayList<>();

	@RealObject
	private Camera camera;
	private int cameraId;

	@Implementation
	protected static int getNumberOfCameras() {
		return 2;
	}

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (cameraId < 0 || cameraId >= 2) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		Camera camera = ShadowCamera.open(cameraId);
		((ShadowCameraStandIn) Shadow.extract(camera)).cameraId = cameraId;
		synchronized (opened) {
			opened.add(camera);
		}
		return camera;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		checkOpen();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, camera));
		}
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		checkOpen();
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(picture(), camera);
		}
	}

	@Implementation
	protected void startPreview() {
		checkOpen();
		super.startPreview();
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		checkOpen();
		return super.getParameters();
	}

	/** The id this camera was opened with: 0 back, 1 front. */
	public int getCameraId() {
		return cameraId;
	}

	/** The cameras opened since the last {@link #clearOpened()}, oldest first. */
	public static List<Camera> getOpened() {
		synchronized (opened) {
			return new ArrayList<>(opened);
		}
	}

	public static void clearOpened() {
		synchronized (opened) {
			opened.clear();
		}
	}

	private void checkOpen() {
		if (isReleased()) {
			throw new RuntimeException("Camera is being used after Camera.release() was called");
		}
	}

	private static byte[] picture() {
		String file = System.getProperty(PICTURE_PROPERTY);
		if (file == null) {
			return null;
		}
		try {
			return Files.readAllBytes(Paths.get(file));
		} catch (IOException e) {
			throw new RuntimeException("camera.picture unreadable: " + file, e);
		}
	}
}
