/*
 * Drives the app's entry screens under Robolectric: the splash handing over to the menu, and the
 * splash's drawing thread stopping when its surface goes. It also covers the menu's buttons and
 * options menu, the store dialog once the picture folder is full, and the database made on first
 * start. Started activities are read back from the shadow's queue of intents rather than actually
 * launched. Background work is awaited by idling the main looper while polling.
 */
package jp.qualevel.pricamfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.DataBaseOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

	private SelectActivity startMenu() {
		// setup() runs create, start and resume and lays out the views, so buttons can be clicked
		// straight away.
		return Robolectric.buildActivity(SelectActivity.class).setup().get();
	}

	private Intent click(SelectActivity menu, int buttonId) {
		menu.findViewById(buttonId).performClick();
		// Returns null when the click started nothing, which the store test relies on to see that
		// the camera was not opened.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void splashHandsOverToTheMenu() throws Exception {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls the shadow for up to 1200 × 50 ms, because the hand-over comes from the splash's
		// own thread rather than from the looper.
		Intent next = Start.waitForStartedActivity(splash);
		assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashLeftMidAnimation_itsSurfaceGoesOnlyAfterTheDrawingThreadEnds() throws Exception {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The splash's content is its drawing SurfaceView, found as the first child of the content
		// frame.
		SurfaceView view = (SurfaceView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Before leaving, the drawing thread must be alive, seen as a thread whose stack includes
		// CustomView.run.
		assertTrue(splashThreadRunning());
		// The fake holder never destroys a surface on its own, so the test calls each registered
		// callback directly.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder); // as when the user leaves the splash
		}
		// There is no wait before this check: surfaceDestroyed itself must have ended the thread
		// before it returns.
		assertFalse(splashThreadRunning()); // it drew with the logo that surfaceDestroyed releases
	}

	private static boolean splashThreadRunning() {
		// Scans the stacks of all live threads for a frame in MainActivity.CustomView.run. A
		// thread that has ended no longer appears in this map.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(MainActivity.CustomView.class.getName())
						&& frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		SelectActivity menu = startMenu();
		assertEquals(PriCameraActivity.class.getName(),
				click(menu, R.id.camerabutton).getComponent().getClassName());
		assertEquals(GalleryActivity.class.getName(),
				click(menu, R.id.gallerybutton).getComponent().getClassName());
		Intent friends = click(menu, R.id.friendsbutton);
		assertEquals(LoginActivity.class.getName(), friends.getComponent().getClassName());
		// The default of true means this fails unless the login screen is told, with false, which
		// mode to open in.
		assertFalse(friends.getBooleanExtra("gallery_or_upload", true));
		assertEquals(MedalGalleryActivity.class.getName(),
				click(menu, R.id.medalbutton).getComponent().getClassName());
	}

	@Test
	public void overTwentySevenPicturesTheCameraLeadsToTheStore() {
		// The menu decides from the entries in this PriCamera folder. With 27 of them the camera
		// button still opens the camera.
		File dir = new File(Environment.getExternalStorageDirectory(), "PriCamera");
		dir.mkdirs();
		for (int i = 0; i < 27; i++) {
			new File(dir, "PriCamera" + i + ".jpg").mkdir();
		}
		SelectActivity menu = startMenu();
		assertEquals(PriCameraActivity.class.getName(),
				click(menu, R.id.camerabutton).getComponent().getClassName());

		// A 28th entry makes the same button show a dialog and start nothing.
		new File(dir, "PriCamera27.jpg").mkdir();
		assertEquals(null, click(menu, R.id.camerabutton));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.freesharecameratitle),
				shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button posted to the main looper before the started intent is
		// read.
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://market.android.com/details?id=jp.qualevel.pricam", store.getDataString());
	}

	@Test
	public void optionsMenuOpensHelpAndOtherApps() {
		SelectActivity menu = startMenu();
		// Menu.FIRST is the help item and Menu.FIRST + 1 the other-apps item, as the two intents
		// read below show.
		shadowOf(menu).clickMenuItem(android.view.Menu.FIRST);
		Intent help = shadowOf(menu).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		List<TextView> texts = new ArrayList<TextView>();
		android.view.View content = helpScreen.findViewById(android.R.id.content);
		// A depth-first walk in layout order, so texts.get(0) is the first TextView on the help
		// screen, which must show R.string.hello.
		collectTexts(content, texts);
		assertEquals(helpScreen.getString(R.string.hello), texts.get(0).getText().toString());

		shadowOf(menu).clickMenuItem(android.view.Menu.FIRST + 1);
		Intent apps = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, apps.getAction());
		assertEquals(Common.getAtlasAppsUrl(), apps.getDataString());
	}

	/**
	 * Preorder walk: a TextView is collected, a ViewGroup is descended child by child, and any
	 * other view is ignored.
	 */
	private static void collectTexts(android.view.View view, List<TextView> texts) {
		if (view instanceof TextView) {
			texts.add((TextView) view);
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	@Test
	public void firstStartCreatesTheDatabase() throws Exception {
		SelectActivity menu = startMenu();
		// the database is made on a background thread, which then posts to the main looper
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			shadowOf(getMainLooper()).idle();
			if (Common.isDatabaseInitialized(menu)) break;
			Thread.sleep(20);
		}
		assertTrue(new DataBaseOpenHelper(menu).isDataBaseExists());
		assertTrue(Common.isDatabaseInitialized(menu));
		SQLiteDatabase db = new DataBaseOpenHelper(menu).getReadableDatabase();
		// The count is 2 only if the favorite and good tables are both present.
		Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name in (?, ?)",
				new String[] { "favorite", "good" });
		assertEquals(2, tables.getCount());
		tables.close();
		db.close();
	}
}
