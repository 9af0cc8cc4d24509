/*
 * Robolectric tests that drive the camera screen (PriCameraActivity and its CameraView) and the
 * review screen (PhotoSelectActivity) through clicks, touches and key events. The camera is
 * ShadowCameraStandIn, which serves the JPEG whose path is set in a system property and records
 * every Camera opened. Each test clears that record and that property first. The helpers mount or
 * remove external storage, create the preview surface by calling the holder's callbacks, and
 * advance the main looper's clock so the timed save and the screen change run. The countdown
 * itself is followed by polling CameraView's private fields in real time.
 */
package jp.qualevel.pricamfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.qualevel.pricamfree.camera.CameraView;
import jp.qualevel.pricamfree.camera.ShadowCameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The camera screen and the review screen, driven as a user does, on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// The list of opened cameras is static and outlives a test, so it is emptied here; last()
		// and the opened count then see only this test's cameras.
		ShadowCameraStandIn.clearOpened();
		// Without the property the camera yields no picture, which
		// cameraGivingNoPictureToastsNondata and the touch test rely on.
		System.clearProperty(ShadowCameraStandIn.PICTURE_PROPERTY);
	}

	@After
	public void tearDown() {
		// The property is JVM-wide, so it is cleared again and no later test class inherits a
		// picture path.
		System.clearProperty(ShadowCameraStandIn.PICTURE_PROPERTY);
	}

	// ---- camera screen: taking a picture ----

	@Test
	public void shutterCountsDownThenSavesUprightPictureAndOpensReview() throws Exception {
		// The sensor picture is 80x60 landscape, and the saved file must come out 60x80 portrait.
		aimAtLandscapePicture();
		mountStorage(true);
		PriCameraActivity camera = openCamera(new Intent());
		CameraView preview = camera.findViewById(R.id.cameraview);
		View shutter = camera.findViewById(R.id.shutter);

		// Pressing the shutter hides it for as long as the count runs.
		shutter.performClick();
		assertEquals(View.GONE, shutter.getVisibility());
		// the countdown ticks on its own timer; the user sees it drawn on the preview
		boolean[] drawn = {false};
		// The count shows 3, 2 and 1 and then a blank; the blank also erases the digit, which is
		// why zero gold pixels are expected afterwards.
		assertEquals(Arrays.asList("3", "2", "1", " "), watchCountdown(preview, drawn));
		assertTrue("the count is drawn on the preview", drawn[0]);
		assertEquals(0, countdownPixels(preview));

		File ext = Environment.getExternalStorageDirectory();
		// Looper time is separate from the real-time countdown: at 2.9 s of looper time no folder
		// exists yet, and the next 100 ms reaches the 3 s point at which the picture is saved.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse("no picture before 3 s", new File(ext, "PriCamera").exists());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

		// The pattern accepts only PriCamera, then digits, then .jpg, so exactly one shot must be
		// saved; the .nomedia file is checked on its own.
		File[] saved = new File(ext, "PriCamera").listFiles((d, n) -> n.matches("PriCamera\\d+\\.jpg"));
		assertEquals(1, saved.length);
		assertTrue(new File(ext, "PriCamera/.nomedia").isFile());
		// A byte-identical copy must sit in PriCameraPhoto under the same file name.
		File copy = new File(ext, "PriCameraPhoto/" + saved[0].getName());
		assertArrayEquals(Files.readAllBytes(saved[0].toPath()), Files.readAllBytes(copy.toPath()));
		assertUpright(BitmapFactory.decodeFile(saved[0].getPath()), true);

		// Three more seconds of looper time let the camera start the review with the saved path in
		// extra key and finish itself.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent review = shadowOf(camera).getNextStartedActivity();
		assertEquals(PhotoSelectActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(saved[0].getPath(), review.getStringExtra("key"));
		assertTrue(camera.isFinishing());

		// Opening the review with that same intent checks that the bitmap shown on screen is
		// upright as well.
		PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, review).setup().get();
		ImageView onScreen = select.findViewById(R.id.selectimage);
		assertUpright(((BitmapDrawable) onScreen.getDrawable()).getBitmap(), true);
	}

	@Test
	public void previewTapWithoutStorageToastsAndWritesNothing() {
		aimAtLandscapePicture();
		mountStorage(false);
		PriCameraActivity camera = openCamera(new Intent());

		// A tap on the preview itself, not the shutter, starts a shot; seven seconds cover the
		// countdown and the attempt to save.
		camera.findViewById(R.id.cameraview).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));

		// With storage removed the only result is the nonsdcard toast: neither folder is made and
		// no screen starts.
		assertEquals(camera.getString(R.string.nonsdcard), ShadowToast.getTextOfLatestToast());
		File ext = Environment.getExternalStorageDirectory();
		assertFalse(new File(ext, "PriCamera").exists());
		assertFalse(new File(ext, "PriCameraPhoto").exists());
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	@Test
	public void cameraGivingNoPictureToastsNondata() {
		// aimAtLandscapePicture is not called here, so the camera returns no picture.
		mountStorage(true);
		PriCameraActivity camera = openCamera(new Intent());

		camera.findViewById(R.id.shutter).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

		// The nondata toast shows, nothing is written, and the last camera opened is previewing
		// again, ready for another shot.
		assertEquals(camera.getString(R.string.nondata), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "PriCamera").exists());
		assertTrue("preview runs again", stand(last()).isPreviewing());
	}

	@Test
	public void switchButtonOpensTheOtherCameraAndItsPictureTurnsTheOtherWay() {
		aimAtLandscapePicture();
		mountStorage(true);
		PriCameraActivity camera = openCamera(new Intent());
		// innerbutton switches between camera ids 0 and 1; each switch releases the current camera
		// before a new one opens and previews.
		View switcher = camera.findViewById(R.id.innerbutton);
		assertEquals(View.VISIBLE, switcher.getVisibility());
		Camera back = last();
		assertEquals(0, stand(back).getCameraId());
		assertTrue(stand(back).isPreviewing());

		switcher.performClick();
		Camera front = last();
		assertTrue(stand(back).isReleased());
		assertEquals(1, stand(front).getCameraId());
		assertTrue(stand(front).isPreviewing());

		switcher.performClick();
		Camera back2 = last();
		assertTrue(stand(front).isReleased());
		assertEquals(0, stand(back2).getCameraId());
		assertTrue(stand(back2).isPreviewing());
		// Three opens in all, back then front then back again, because a released camera is never
		// reused.
		assertEquals(3, ShadowCameraStandIn.getOpened().size());

		// the front camera's picture is turned the other way to come out upright
		switcher.performClick();
		// A third click selects camera 1 again, and its shot is turned the opposite way, so
		// assertUpright expects red at the bottom.
		camera.findViewById(R.id.shutter).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "PriCamera")
				.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, saved.length);
		assertUpright(BitmapFactory.decodeFile(saved[0].getPath()), false);
	}

	@Test
	public void eachTouchOfTheViewCountsDownOnceFromThreeThenStops() throws Exception {
		PriCameraActivity camera = openCamera(new Intent()); // a camera giving no picture
		CameraView preview = camera.findViewById(R.id.cameraview);
		View shutter = camera.findViewById(R.id.shutter);
		// Two rounds check that each down, move and up sequence starts exactly one countdown and
		// one shot, not one per event.
		for (int shot = 1; shot <= 2; shot++) {
			// a tap sends down, move and up
			long start = System.currentTimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
				// The events go straight to the view's mButtonListener with the shutter as their
				// source, all at (5, 5).
				preview.mButtonListener.onTouch(shutter, MotionEvent.obtain(0, 0, action, 5, 5, 0));
			}
			assertEquals(Arrays.asList("3", "2", "1", " "), watchCountdown(preview, new boolean[1]));
			// The countdown runs on real time, so three steps must take at least 2.5 s of wall
			// clock.
			assertTrue("counted in seconds", System.currentTimeMillis() - start >= 2500);
			// the count has stopped
			Thread.sleep(150);
			shadowOf(getMainLooper()).idle();
			// mLaptime is read twice, 300 ms apart, and must be equal, which shows the timer no
			// longer updates it.
			double left = lapTime(preview);
			Thread.sleep(300);
			shadowOf(getMainLooper()).idle();
			assertEquals(left, lapTime(preview), 0);
			// one shot
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
			// Each shot yields one nondata toast, so the toast count equals the round number; an
			// extra countdown or shot would raise it.
			assertEquals(shot, ShadowToast.shownToastCount());
		}
	}

	@Test
	public void aShotWithoutStorageLeavesTheCameraReadyForTheNext() {
		aimAtLandscapePicture();
		mountStorage(false);
		PriCameraActivity camera = openCamera(new Intent());
		CameraView preview = camera.findViewById(R.id.cameraview);
		// what the shutter does, twice
		camera.setWait();
		// camerabutton(1) is called twice with no setWait between the calls, so the first failed
		// shot must leave the view able to shoot again.
		preview.camerabutton(1);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(camera.getString(R.string.nonsdcard), ShadowToast.getTextOfLatestToast());
		// Mounting storage between the two shots lets the second one save exactly one JPEG.
		mountStorage(true);
		preview.camerabutton(1);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "PriCamera")
				.listFiles((d, n) -> n.endsWith(".jpg")).length);
	}

	// ---- camera screen: navigation ----

	@Test
	public void backGoesToWebGalleryOnlyWhenOpenedFromIt() {
		// The serverMode extra marks a camera opened from the web gallery; back then starts
		// ServerGalleryActivity and finishes the camera.
		PriCameraActivity fromWeb = openCamera(new Intent().putExtra("serverMode", true));
		pressBack(fromWeb);
		Intent next = shadowOf(fromWeb).getNextStartedActivity();
		assertEquals(ServerGalleryActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(fromWeb.isFinishing());

		PriCameraActivity fromMenu = openCamera(new Intent());
		pressBack(fromMenu);
		// Without that extra, back only finishes the camera and starts nothing.
		assertNull(shadowOf(fromMenu).getNextStartedActivity());
		assertTrue(fromMenu.isFinishing());
	}

	@Test
	public void helpMenuOpensHelp() {
		PriCameraActivity camera = openCamera(new Intent());
		Menu menu = new RoboMenu(camera); // the menu key: Android asks the screen for its items
		// onCreateOptionsMenu must return true for the menu to appear, and help must be its first
		// item.
		assertTrue(camera.onCreateOptionsMenu(menu));
		assertEquals(camera.getString(R.string.menu_help), menu.getItem(0).getTitle().toString());

		assertTrue(shadowOf(camera).clickMenuItem(menu.getItem(0).getItemId()));
		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
	}

	// ---- review screen ----

	@Test
	public void keepOpensEditorWithThePicture() throws Exception {
		// The review only needs a readable path in extra key, and 60x80 matches a picture already
		// stood upright.
		File photo = jpeg(tmp.newFile("PriCamera1.jpg"), 60, 80);
		PhotoSelectActivity select = openReview(photo);

		select.findViewById(R.id.selectok).performClick();

		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(ProcessActivity.class.getName(), next.getComponent().getClassName());
		// Keep forwards the same path together with camera=true to ProcessActivity and leaves the
		// file in place.
		assertEquals(photo.getPath(), next.getStringExtra("key"));
		assertTrue(next.getBooleanExtra("camera", false));
		assertTrue(photo.exists());
		assertTrue(select.isFinishing());
	}

	@Test
	public void discardDeletesThePictureAndReopensCamera() throws Exception {
		File photo = jpeg(tmp.newFile("PriCamera2.jpg"), 60, 80);
		PhotoSelectActivity select = openReview(photo);

		select.findViewById(R.id.selectcancel).performClick();

		// Discard deletes the file before it reopens the camera.
		assertFalse(photo.exists());
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(PriCameraActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(select.isFinishing());
	}

	@Test
	public void backOnReviewAsksBeforeDeleting() throws Exception {
		File photo = jpeg(tmp.newFile("PriCamera3.jpg"), 60, 80);
		PhotoSelectActivity select = openReview(photo);

		pressBack(select);
		// Back does not act at once: a photo_delete dialog asks first, with No as its neutral
		// button and Yes as its positive button.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(select.getString(R.string.photo_delete), shadowOf(ask).getTitle().toString());
		assertEquals(select.getString(R.string.no), ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling lets the dismissal run before isShowing is checked.
		shadowOf(getMainLooper()).idle();
		assertFalse(ask.isShowing());
		// No keeps the photo, keeps the review open and starts nothing.
		assertTrue(photo.exists());
		assertFalse(select.isFinishing());
		assertNull(shadowOf(select).getNextStartedActivity());

		pressBack(select);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(select.getString(R.string.yes), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Yes behaves like discard: the file is deleted, the camera is reopened and the review
		// finishes.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(photo.exists());
		Intent next = shadowOf(select).getNextStartedActivity();
		assertEquals(PriCameraActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(select.isFinishing());
	}

	@Test
	public void reviewOfAPictureThatCannotBeReadShowsNothingAndDiscardStillWorks() {
		// The file is never created, so decoding gives nothing; the view still holds a
		// BitmapDrawable whose bitmap is null, and discard still reopens the camera.
		PhotoSelectActivity select = openReview(new File(tmp.getRoot(), "PriCamera4.jpg"));
		assertNull(((BitmapDrawable) ((ImageView) select.findViewById(R.id.selectimage)).getDrawable()).getBitmap());
		select.findViewById(R.id.selectcancel).performClick();
		assertEquals(PriCameraActivity.class.getName(),
				shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	/** A landscape picture as the sensor gives it: left half red, right half blue. */
	private void aimAtLandscapePicture() {
		// Checked file errors are rethrown as RuntimeException.
		try {
			File file = jpeg(tmp.newFile("sensor.jpg"), 80, 60);
			// ShadowCameraStandIn reads the picture it returns from this path.
			System.setProperty(ShadowCameraStandIn.PICTURE_PROPERTY, file.getPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static File jpeg(File file, int w, int h) throws Exception {
		// Blue fills everything, then a clip to the left half paints red, so 80x60 gives a red
		// left 40 columns and a blue right 40.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLUE);
		c.clipRect(0, 0, w / 2, h);
		c.drawColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 95 blurs colours slightly, which is why the checks use thresholds
			// and sample away from the red-blue edge.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** The landscape picture stood up: portrait, the red half on top (back camera) or below (front). */
	private static void assertUpright(Bitmap b, boolean redOnTop) {
		// A quarter turn of the 80x60 sensor picture gives 60x80.
		assertEquals(60, b.getWidth());
		assertEquals(80, b.getHeight());
		// Samples at x 30, y 10 and y 70, well inside each half and away from the edge at y 40.
		int top = b.getPixel(30, 10), bottom = b.getPixel(30, 70);
		int red = redOnTop ? top : bottom, blue = redOnTop ? bottom : top;
		// Red means a red channel above 200 and blue below 60, and blue the other way round, which
		// leaves room for JPEG error.
		assertTrue(Color.red(red) > 200 && Color.blue(red) < 60);
		assertTrue(Color.blue(blue) > 200 && Color.red(blue) < 60);
	}

	private static void mountStorage(boolean mounted) {
		// The no-storage tests use MEDIA_REMOVED and the others MEDIA_MOUNTED.
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	/** Opens the camera screen; the host creates the preview surface. */
	private static PriCameraActivity openCamera(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), PriCameraActivity.class);
		// setup runs create, start and resume and makes the window visible; idling then runs the
		// work they posted.
		PriCameraActivity camera = Robolectric.buildActivity(PriCameraActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		CameraView preview = camera.findViewById(R.id.cameraview);
		// Robolectric makes no real surface, so each registered callback is given surfaceCreated
		// and then surfaceChanged at the view's size; the list is copied first in case a callback
		// adds or removes callbacks while it runs.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
		}
		return camera;
	}

	private static PhotoSelectActivity openReview(File photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoSelectActivity.class)
				.putExtra("key", photo.getPath());
		return Robolectric.buildActivity(PhotoSelectActivity.class, intent).setup().get();
	}

	private static void pressBack(Activity activity) {
		// Both down and up are sent, as a real key press does, so handlers that act on either one
		// see it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(getMainLooper()).idle();
	}

	private static Camera last() {
		List<Camera> opened = ShadowCameraStandIn.getOpened();
		// Fails the test with an assertion, rather than an index error, when no camera was opened.
		assertTrue(opened.size() > 0);
		return opened.get(opened.size() - 1);
	}

	private static ShadowCameraStandIn stand(Camera camera) {
		// Shadow.extract returns the shadow attached to that Camera, which reports its id, whether
		// it is previewing and whether it was released.
		return Shadow.extract(camera);
	}

	/** The digit the preview is counting down (the view keeps it in a field). */
	private static String countDown(CameraView preview) throws Exception {
		// countDown is private in CameraView and is read by reflection, so this string must match
		// the field's name.
		Field f = CameraView.class.getDeclaredField("countDown");
		f.setAccessible(true);
		return (String) f.get(preview);
	}

	/** The seconds left on the preview's countdown (the view keeps them in a field). */
	/** The counts the preview shows until it has shown "1" and cleared; drawn[0] is set when the "3" is drawn. */
	private static List<String> watchCountdown(CameraView preview, boolean[] drawn) throws Exception {
		List<String> shown = new ArrayList<>();
		// Polls every 20 ms of real time, idling the looper on each pass, for at most 20 s.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
			String count = countDown(preview);
			// Records each change of the count; blanks before the first digit are skipped, so the
			// list starts at 3.
			if (shown.isEmpty() ? !count.equals(" ") : !shown.get(shown.size() - 1).equals(count)) {
				shown.add(count);
			}
			// Polls that show 3 keep checking for gold pixels until one finds them drawn.
			if (count.equals("3") && !drawn[0]) {
				drawn[0] = countdownPixels(preview) > 0;
			}
			// Stops at the blank after 1: polls showing blank, 3, 3, 2, 1, 1, blank give [3, 2, 1,
			// blank].
			if (count.equals(" ") && shown.contains("1")) {
				break;
			}
		}
		return shown;
	}

	private static double lapTime(CameraView preview) throws Exception {
		// mLaptime is likewise private and read as a double by reflection.
		Field f = CameraView.class.getDeclaredField("mLaptime");
		f.setAccessible(true);
		return f.getDouble(preview);
	}

	/** Pixels of the countdown's gold colour when the preview is drawn. */
	private static int countdownPixels(View preview) {
		// Draws the view into an offscreen bitmap of its own size.
		Bitmap b = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(b));
		int n = 0;
		// Sampling every second pixel each way, a quarter of all pixels, is enough to tell whether
		// any gold is drawn.
		for (int y = 0; y < b.getHeight(); y += 2) {
			for (int x = 0; x < b.getWidth(); x += 2) {
				int p = b.getPixel(x, y);
				// Gold here means red above 200, green above 150 and blue below 80.
				if (Color.red(p) > 200 && Color.green(p) > 150 && Color.blue(p) < 80) {
					n++;
				}
			}
		}
		return n;
	}
}
