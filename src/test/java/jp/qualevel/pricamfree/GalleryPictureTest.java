/*
 * Drives the picture viewer under Robolectric. Each test writes coloured pictures with
 * GalleryTest's helpers, rebuilds the file list and opens PictureActivity at the list index given
 * in the "keyInt" extra. What the viewer shows is checked in two ways: by drawing the photo view
 * into a bitmap and sampling pixels, and by reading the "k/n" counter text. Swipes are sent as raw
 * touch events, then two seconds of looper time let the slide animation finish before the checks.
 * Upload tests seed the "uploadcount" preferences before the viewer opens and read them back
 * afterwards.
 */
package jp.qualevel.pricamfree;

import static jp.qualevel.pricamfree.GalleryTest.COLOURS;
import static jp.qualevel.pricamfree.GalleryTest.STORE;
import static jp.qualevel.pricamfree.GalleryTest.click;
import static jp.qualevel.pricamfree.GalleryTest.dialog;
import static jp.qualevel.pricamfree.GalleryTest.menu;
import static jp.qualevel.pricamfree.GalleryTest.press;
import static jp.qualevel.pricamfree.GalleryTest.started;
import static jp.qualevel.pricamfree.GalleryTest.string;
import static jp.qualevel.pricamfree.GalleryTest.text;
import static jp.qualevel.pricamfree.GalleryTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import jp.qualevel.pricamfree.data.FileListData;
import jp.qualevel.pricamfree.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The picture viewer (PictureActivity with PhotoImage) on the gallery's list of pictures. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPictureTest {
	/**
	 * The PriCamera folder under the shadowed external storage, set again in setUp before each
	 * test.
	 */
	File dir;
	/**
	 * Paths in writing order (oldest first) from the latest view call; colour and assertShows
	 * index into it.
	 */
	List<String> paths;

	@Before
	public void setUp() {
		// Storage is marked mounted before its directory is read, so the app treats it as usable
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "PriCamera");
		// the size the menu screen stores for the 320 px wide display
		Common.setWINDOWSIZE_WIDTH_AND_HEIGHT(RuntimeEnvironment.getApplication(), 320, 426);
	}

	/** n pictures listed as the gallery lists them (newest first), the viewer opened at index keyInt. */
	PictureActivity view(int n, int keyInt) throws Exception {
		paths = GalleryTest.pictures(dir, n);
		// Clearing before refilling makes the list hold only what is in the folder just written,
		// not entries from an earlier call.
		FileListData.fileListDelete();
		FileListData.fileListUpdate(dir);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class).putExtra("keyInt", keyInt);
		// setup() runs the activity through create, start and resume; the idle that follows runs
		// work those steps posted to the main looper.
		PictureActivity p = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
		GalleryTest.idle();
		return p;
	}

	/** Colour of list entry k (the list is newest first). */
	int colour(int k) {
		// Picture i is written with COLOURS[i % 6], and the list is reversed. With 3 pictures,
		// entry 0 is picture 2 (BLUE) and entry 2 is picture 0 (RED).
		return COLOURS[(paths.size() - 1 - k) % COLOURS.length];
	}

	/** Colour the viewer shows at x (middle height). */
	static int shown(PictureActivity p, int x) {
		// The canvas is the 320 px display width, and row 240 is its middle height. A pixel there
		// shows which picture is drawn at that x.
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		p.findViewById(R.id.photoimage).draw(new Canvas(screen));
		return screen.getPixel(x, 240);
	}

	static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Every event uses y = 240 and meta state 0, so only the x position and the action differ
		// between calls.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, 240, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drag of dx pixels on the picture, then the slide animation to its end. */
	static void swipe(PictureActivity p, float dx) {
		View v = p.findViewById(R.id.photoimage);
		// A left drag starts near the right edge and a right drag near the left edge, so the
		// finger stays on screen. For example, -200 from 300 ends at 100, and +200 from 20 ends at
		// 220.
		float from = dx < 0 ? 300 : 20;
		touch(v, MotionEvent.ACTION_DOWN, from);
		// Two moves, halfway and then full, give the view a drag in progress rather than a single
		// jump.
		touch(v, MotionEvent.ACTION_MOVE, from + dx / 2);
		touch(v, MotionEvent.ACTION_MOVE, from + dx);
		touch(v, MotionEvent.ACTION_UP, from + dx);
		// idleFor advances the paused looper's clock by two seconds, so any slide or spring-back
		// animation has finished before the pixels are sampled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	void assertShows(PictureActivity p, int k) {
		// The counter is one-based: entry k of n reads "k+1/n", for example "2/3" for entry 1 of
		// 3.
		assertEquals((k + 1) + "/" + paths.size(), text(p, R.id.photonumber));
		assertEquals(colour(k), shown(p, 160));
		// nothing of a neighbour slid in at the edges
		assertEquals(colour(k), shown(p, 5));
		assertEquals(colour(k), shown(p, 315));
	}

	static int alpha(PictureActivity p, int id) {
		return ((ImageButton) p.findViewById(id)).getImageAlpha();
	}

	@Test
	public void buttonsAndSwipesMoveToTheNeighboursWrappingRound() throws Exception {
		PictureActivity p = view(3, 0);
		assertShows(p, 0);
		// Full alpha (255) marks the arrow as active; the dimmed state is 64.
		assertEquals(255, alpha(p, R.id.back));
		click(p, R.id.next);
		assertShows(p, 1);
		click(p, R.id.next);
		// From entry 1, two more clicks wrap past the last entry back to 0. Back from entry 0 then
		// wraps to entry 2.
		click(p, R.id.next);
		assertShows(p, 0);
		click(p, R.id.back);
		assertShows(p, 2);

		// A left swipe goes to the next entry (2 wraps to 0), and a right swipe goes to the
		// previous one (0 wraps to 2, then 2 goes to 1).
		swipe(p, -200);
		assertShows(p, 0);
		swipe(p, 200);
		assertShows(p, 2);
		swipe(p, 200);
		assertShows(p, 1);
		// shorter than half the screen: the picture springs back
		swipe(p, 120);
		assertShows(p, 1);
		swipe(p, -120);
		assertShows(p, 1);
	}

	@Test
	public void menuHidesAndShowsTheButtonBars() throws Exception {
		PictureActivity p = view(1, 0);
		// The first menu item toggles the button bars. Its title reads menu_hidden while the bars
		// show, and menu_button_view once they are hidden.
		MenuItem item = menu(p).getItem(0);
		assertEquals(string(R.string.menu_hidden), item.getTitle().toString());
		p.onOptionsItemSelected(item);
		assertEquals(View.GONE, p.findViewById(R.id.topmenulinear).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.picturelinear1).getVisibility());
		item = menu(p).getItem(0);
		assertEquals(string(R.string.menu_button_view), item.getTitle().toString());
		p.onOptionsItemSelected(item);
		assertEquals(View.VISIBLE, p.findViewById(R.id.topmenulinear).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.picturelinear1).getVisibility());
	}

	@Test
	public void twoPicturesAreEachOthersNeighbourOnBothSides() throws Exception {
		// Starting on entry 1 of 2, both a right swipe and a next click reach entry 0, so each
		// neighbour is the other picture.
		PictureActivity p = view(2, 1);
		assertShows(p, 1);
		swipe(p, 200);
		assertShows(p, 0);
		swipe(p, 200);
		assertShows(p, 1);
		click(p, R.id.next);
		assertShows(p, 0);
	}

	@Test
	public void aSinglePictureDimsBackAndNextAndStays() throws Exception {
		PictureActivity p = view(1, 0);
		// With one picture both arrows are dimmed to 64, and neither clicks nor swipes change the
		// shown entry.
		assertEquals(64, alpha(p, R.id.back));
		assertEquals(64, alpha(p, R.id.next));
		click(p, R.id.next);
		assertShows(p, 0);
		swipe(p, -200);
		assertShows(p, 0);
	}

	@Test
	public void editShareReturnAndBack() throws Exception {
		PictureActivity p = view(3, 1);
		click(p, R.id.process);
		Intent edit = started(p, ProcessActivity.class);
		// The "key" extra carries the path of the shown entry. With 3 pictures, list entry 1 and
		// written picture 1 are the same file.
		assertEquals(paths.get(1), edit.getStringExtra("key"));
		assertTrue(p.isFinishing());

		// The viewer is opened again because the previous one is already finishing.
		p = view(3, 1);
		click(p, R.id.share);
		AlertDialog d = dialog();
		assertEquals(string(R.string.freesharetitle), title(d));
		// The positive button of the free-version dialog opens the store page with ACTION_VIEW,
		// and the viewer stays open.
		press(d, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
		assertFalse(p.isFinishing());

		click(p, R.id.returngallery);
		started(p, GalleryActivity.class);
		assertTrue(p.isFinishing());

		p = view(3, 1);
		// The back key returns to the gallery and finishes the viewer, as the return button does.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		started(p, GalleryActivity.class);
		assertTrue(p.isFinishing());
	}

	static long today() {
		Calendar c = Calendar.getInstance();
		// Packs the current date as yyyymmdd. Calendar.MONTH is zero-based, hence the +1: day 5 of
		// month index 2 in year Y gives Y*10000 + 305.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	static void uploads(int today, long date) {
		// commit() writes synchronously, so the values are in place before the viewer is built and
		// reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("uploadcount", Context.MODE_PRIVATE).edit()
				.putInt("today", today).putLong("date", date).commit();
	}

	@Test
	public void uploadAsksThenLogsInWhileUnderTenToday() throws Exception {
		// Nine uploads today is below the limit of ten, so the flow should reach the login screen.
		uploads(9, today());
		PictureActivity p = view(3, 2);
		click(p, R.id.shareWEB);
		assertEquals(string(R.string.server_upload_dialog_title), title(dialog()));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(p).getNextStartedActivity());

		click(p, R.id.shareWEB);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent login = started(p, LoginActivity.class);
		// Index 2 of 3 is the oldest entry, which is paths.get(0); the extra flags the login as an
		// upload.
		assertEquals(paths.get(0), login.getStringExtra("key"));
		assertTrue(login.getBooleanExtra("gallery_or_upload", false));
	}

	@Test
	public void theTenthUploadOfTheDayIsTheLastButANewDayStartsAgain() throws Exception {
		// With ten uploads recorded for today, confirming shows the limit dialog, starts nothing
		// and keeps the viewer open.
		uploads(10, today());
		PictureActivity p = view(1, 0);
		click(p, R.id.shareWEB);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.dialog_upload_limit), title(dialog()));
		assertNull(shadowOf(p).getNextStartedActivity());
		assertFalse(p.isFinishing());

		// A stored date other than today lets the upload go ahead, and the count saved afterwards
		// is 0.
		uploads(10, today() - 1);
		click(p, R.id.shareWEB);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		started(p, LoginActivity.class);
		assertEquals(0, p.getSharedPreferences("uploadcount", Context.MODE_PRIVATE).getInt("today", -1));
	}
}
