/*
 * Robolectric tests drive the photo editor activity through intents, synthetic touches and dialog
 * clicks, then check colours in the base view's bitmap or in the saved file. Before each test,
 * setUp writes a small two-colour PNG to a temporary file, and every editor is opened on that path
 * through the "key" extra. The helpers turn test steps into events: touch, drag and tap dispatch
 * MotionEvents, click calls performClick, and idle runs the main looper so posted work and dialogs
 * take effect before anything is asserted. Small-screen tests overwrite the static window size
 * before opening the editor, and setUp puts it back to 480x640 for the next test.
 */
package jp.qualevel.pricamfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.qualevel.android.widget.ColorPickerDialog;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.view.BaseView;
import jp.qualevel.pricamfree.view.LonghandView;
import jp.qualevel.pricamfree.view.MyHorizontalScrollView;
import jp.qualevel.pricamfree.view.PasteFrameView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo editor: open, save, pen, stamps, frames, effects, options menu and leaving.
 * A 480-wide screen, so the editing area is 480x640 and screen points are picture points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class EditorTest {
	/**
	 * A fresh folder for each test, removed afterwards, so no test sees a picture written by
	 * another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Path handed to the editor as the "key" extra; read() decodes it again to see what the editor
	 * saved.
	 */
	File picture;

	/** A 120x160 picture: top half red, bottom half green, as the camera would leave it. */
	@Before
	public void setUp() throws Exception {
		// These fields are static and so outlive a test; resetting them here undoes the 320x426
		// values that the small-screen tests set.
		Common.WINDOWSIZE_WIDTH = 480;
		Common.WINDOWSIZE_HEIGHT = 640;
		picture = tmp.newFile("p.png");
		Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		// The clip limits the second fill to rows 80 to 159. After the 4x stretch to 640 the
		// colour boundary lies at y 320, which is why the open test samples y 310 and y 330.
		c.clipRect(0, 80, 120, 160);
		c.drawColor(Color.GREEN);
		write(b);
	}

	void write(Bitmap b) throws Exception {
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// PNG is lossless and ignores the quality argument, so exact colours come back when
			// the file is read.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	Bitmap read() throws Exception {
		try (FileInputStream in = new FileInputStream(picture)) {
			// decodeStream gives null for a file it cannot decode.
			return BitmapFactory.decodeStream(in);
		}
	}

	/** Draws a view as the screen would (the host never calls onDraw by itself). */
	static void draw(View v) {
		// Math.max keeps each side at least 1, because createBitmap rejects a zero width or height
		// for a view that is not laid out yet.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	ProcessActivity open(boolean camera) {
		Intent intent = new Intent().putExtra("key", picture.getPath()).putExtra("camera", camera);
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out before the test touches them.
		return Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
	}

	static Bitmap base(ProcessActivity a) {
		return ((BaseView) a.findViewById(R.id.base)).getBitmap();
	}

	static void idle() {
		// Runs every task queued on the main looper. Clicks and touches often post their effects,
		// so most steps idle before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, float x, float y) {
		// The same time is used for the down time and the event time, with meta state 0.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger put down at the first point, moved through the others and lifted at the last. */
	static void drag(View v, float... xy) {
		touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		// Coordinates come in x,y pairs from index 2. The last pair is sent both as a move and as
		// the lift; with a single pair, only down and up are sent, at the same point.
		for (int i = 2; i < xy.length; i += 2) {
			touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** A tap on a tool button (they act on touch, away from the screen edges). */
	static void tap(ProcessActivity a, int id) {
		View v = a.findViewById(id);
		// Down and up at the same point inside the button, followed by idle so that any dialog the
		// button opens is showing on return.
		touch(v, MotionEvent.ACTION_DOWN, 200, 10);
		touch(v, MotionEvent.ACTION_UP, 200, 10);
		idle();
	}

	static void click(ProcessActivity a, int id) {
		// For controls that react to clicks rather than raw touches.
		a.findViewById(id).performClick();
		idle();
	}

	static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
		PointerProperties[] p = { new PointerProperties(), new PointerProperties() };
		// The first pointer keeps id 0 and the second gets id 1; the caller puts the index of the
		// pointer that goes down or up into the action bits.
		p[1].id = 1;
		PointerCoords[] c = { new PointerCoords(), new PointerCoords() };
		c[0].x = x0; c[0].y = y0; c[1].x = x1; c[1].y = y1;
		long t = SystemClock.uptimeMillis();
		// Pointer count 2, then meta state, button state, x and y precision 1, device id, edge
		// flags, source and flags, all left at zero apart from the precisions.
		return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first search in child order that includes the root itself; returns the first
		// match, or null when none matches.
		if (type.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static int drawable(ProcessActivity a, int id, int x, int y) {
		// Reads a reference pixel from the drawable resource itself, so assertions compare against
		// the stamp or frame image and not against a hard-coded colour.
		return BitmapFactory.decodeResource(a.getResources(), id).getPixel(x, y);
	}

	static boolean visible(ProcessActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// ---- Open

	@Test
	public void openShowsThePictureStretchedTo480x640() {
		ProcessActivity a = open(false);
		Bitmap b = base(a);
		assertEquals(480, b.getWidth());
		assertEquals(640, b.getHeight());
		// 160 rows stretched to 640 is a factor of 4: red ends at y 320, so y 310 is red and y 330
		// is green.
		assertEquals(Color.RED, b.getPixel(240, 310));
		assertEquals(Color.GREEN, b.getPixel(240, 330));
		// The main tool row shows at start; processlinear4, the row shown while an effect, stamp
		// or frame is pending, stays hidden.
		assertTrue(visible(a, R.id.processlinear1));
		assertFalse(visible(a, R.id.processlinear4));
	}

	// ---- Save

	@Test
	public void doneWritesTheEdited480x640PictureAfterTwoSeconds() throws Exception {
		ProcessActivity a = open(false);
		// Item 4 maps (r,g,b) to (255-r, 255-g, 255-b), as the effect test checks. Red becomes
		// cyan and green becomes magenta, the colours the saved file must hold.
		effect(a, 4); // negative
		click(a, R.id.ok2);
		long before = picture.length();
		click(a, R.id.done);
		// Right after done the file is still untouched, because the write has not happened yet.
		assertEquals(before, picture.length());
		// the save runs from a thread that first sleeps 2 s
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			idle();
			if (picture.length() != before
					&& a.getString(R.string.complete_save).equals(ShadowToast.getTextOfLatestToast())) break;
			Thread.sleep(20);
		}
		Bitmap saved = read();
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
		// The file is written at the full 480x640 editing size, not the original 120x160: cyan at
		// the top (was red), magenta at the bottom (was green).
		assertEquals(Color.CYAN, saved.getPixel(240, 100));
		assertEquals(Color.MAGENTA, saved.getPixel(240, 500));
		assertEquals(a.getString(R.string.complete_save), ShadowToast.getTextOfLatestToast());
	}

	// ---- Pen

	@Test
	public void penDrawsWithTheChosenColourAndWidthBackUndoesOkMerges() {
		ProcessActivity a = open(false);
		tap(a, R.id.edit);
		Dialog pen = ShadowDialog.getLatestDialog();
		assertTrue(pen instanceof ColorPickerDialog && pen.isShowing());
		View root = pen.getWindow().getDecorView();
		// Drawing lays out and measures the dialog's views, so the palette touch below lands on a
		// sized view.
		draw(root);
		// the yellow block, fourth in the first row of the palette
		touch(find(root, ColorPickerDialog.ColorPalleteView.class), MotionEvent.ACTION_UP, 164, 20);
		// Progress 12 sets the stroke width: a line centred on y 100 covers y 104 but not y 110.
		find(root, SeekBar.class).setProgress(12);
		// The first Button in the dialog tree closes the picker and shows the pen row,
		// processlinear3.
		find(root, Button.class).performClick();
		assertFalse(pen.isShowing());
		assertTrue(visible(a, R.id.processlinear3));

		LonghandView hand = a.findViewById(R.id.longhand);
		drag(hand, 100, 100, 200, 100, 300, 100, 380, 100);
		// Strokes go into the longhand view's own bitmap until OK. The base picture is untouched
		// at this point.
		assertEquals(Color.YELLOW, hand.getBitmap().getPixel(240, 100));
		assertEquals(Color.YELLOW, hand.getBitmap().getPixel(240, 104));
		assertEquals(Color.RED, hand.getBitmap().getPixel(240, 110));

		// backreturn removes only the last stroke and keeps the pen active.
		click(a, R.id.backreturn); // undo the stroke, the pen stays
		assertEquals(Color.RED, hand.getBitmap().getPixel(240, 100));
		assertTrue(visible(a, R.id.longhand));

		drag(hand, 100, 500, 200, 500, 300, 500, 380, 500);
		click(a, R.id.ok);
		assertFalse(visible(a, R.id.longhand));
		assertTrue(visible(a, R.id.processlinear1));
		// After OK only the second stroke (y 500) reaches the base; the undone stroke at y 100 is
		// absent.
		assertEquals(Color.YELLOW, base(a).getPixel(240, 500));
		assertEquals(Color.RED, base(a).getPixel(240, 100));
	}

	/** On a 320-wide screen (editing area 320x426) strokes are mapped onto the 480x640 picture. */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void onASmallScreenThePenMapsStrokesOntoThePicture() {
		// The sizes must match the 320-wide screen before open, since the editing area follows
		// them.
		Common.WINDOWSIZE_WIDTH = 320;
		Common.WINDOWSIZE_HEIGHT = 426;
		ProcessActivity a = open(false);
		tap(a, R.id.edit);
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		draw(root);
		find(root, SeekBar.class).setProgress(12);
		find(root, Button.class).performClick();
		// Screen points scale by 480/320 = 1.5: y 100 becomes 150, x 60 to 300 becomes 90 to 450,
		// and width 12 becomes 18, so the band spans about y 141 to 159. This is why y 157 is
		// black and y 162, y 138 and x 40 are red.
		drag(a.findViewById(R.id.longhand), 60, 100, 160, 100, 260, 100, 300, 100);
		click(a, R.id.ok);
		Bitmap b = base(a);
		assertEquals(480, b.getWidth());
		assertEquals(Color.BLACK, b.getPixel(240, 150)); // the dialog starts at black
		assertEquals(Color.BLACK, b.getPixel(240, 157)); // 12 on the screen is 18 on the picture
		assertEquals(Color.RED, b.getPixel(240, 162));
		assertEquals(Color.RED, b.getPixel(240, 140 - 2));
		assertEquals(Color.RED, b.getPixel(40, 150));
	}

	// ---- Stamps

	void uploads(int total) {
		// commit writes synchronously, so the count is stored before the editor opens and reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("uploadcount", 0).edit().putInt("total", total).commit();
	}

	static GridView grid(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is still open; the grid is then looked up inside that
		// dialog.
		assertTrue(d.isShowing());
		return d.findViewById(id);
	}

	@Test
	public void theStampGridGrowsWithUploads() {
		// Each pair is an upload total and the number of stamps expected to stay hidden. Only
		// these five totals are checked: 9 hidden at 0 uploads, none hidden at 2000.
		int[][] totalAndHidden = { { 0, 9 }, { 1, 8 }, { 49, 7 }, { 1999, 1 }, { 2000, 0 } };
		int all = RuntimeEnvironment.getApplication().getResources().obtainTypedArray(R.array.images).length();
		// More than 9 stamps exist, so the grid is not empty even at 0 uploads.
		assertTrue(all > 9);
		for (int[] t : totalAndHidden) {
			uploads(t[0]);
			ProcessActivity a = open(false);
			// Only a down event is sent: the stamp grid must open on touch-down alone.
			touch(a.findViewById(R.id.picture), MotionEvent.ACTION_DOWN, 200, 10);
			assertEquals("uploads " + t[0], all - t[1], grid(R.id.gridimage).getAdapter().getCount());
		}
	}

	@Test
	public void aPickedStampMovesTurnsAndScalesThenOkMergesIt() throws Exception {
		uploads(0);
		ProcessActivity a = open(false);
		tap(a, R.id.picture);
		GridView g = grid(R.id.gridimage);
		View cell = g.getChildAt(1);
		// the cell's thumbnail comes from an AsyncTask
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			idle();
			if (((ImageView) cell).getDrawable() != null) break;
			Thread.sleep(20);
		}
		int stamp = drawable(a, R.drawable.lip_02, 10, 10);
		// The second cell's thumbnail must show the lip_02 image, checked at pixel (10, 10).
		assertEquals(stamp, ((android.graphics.drawable.BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap().getPixel(10, 10));
		cell.performClick();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View paste = a.findViewById(R.id.pasteimage);
		assertTrue(paste.getVisibility() == View.VISIBLE && visible(a, R.id.processlinear4));
		draw(paste);
		// the 64 px stamp shows 200 px wide at the centre (240, 320): move it 50 right
		drag(paste, 240, 320, 270, 320, 290, 320);
		draw(paste);
		// its handle sits at the top right corner (390, 220); turn it 45 degrees and pull it out
		drag(paste, 390, 220, 420, 260, 460, 320);
		click(a, R.id.ok2);
		assertTrue(visible(a, R.id.processlinear1));
		assertFalse(paste.getVisibility() == View.VISIBLE);
		Bitmap b = base(a);
		assertEquals(stamp, b.getPixel(290 + 130, 320)); // a tip of the turned square
		assertEquals(stamp, b.getPixel(290, 320 - 130));
		assertEquals(Color.RED, b.getPixel(290 + 80, 320 - 80)); // a corner of the unturned one
		assertEquals(Color.GREEN, b.getPixel(290 - 80, 320 + 80));
		// A corner far from the stamp keeps the picture's own colour.
		assertEquals(Color.RED, b.getPixel(30, 30));
	}

	// ---- Frames

	@Test
	public void theFrameLiesOverThePictureWhichMovesAndZoomsUnderIt() {
		ProcessActivity a = open(false);
		tap(a, R.id.frame);
		GridView g = grid(R.id.gridframe);
		// One grid cell for each entry of the frames array.
		assertEquals(RuntimeEnvironment.getApplication().getResources().obtainTypedArray(R.array.frames).length(),
				g.getAdapter().getCount());
		g.getChildAt(0).performClick();
		idle();
		View frame = a.findViewById(R.id.pasteframe);
		assertTrue(frame.getVisibility() == View.VISIBLE);
		// While a frame is pending, the base view is hidden and the frame view shows the picture.
		assertFalse(visible(a, R.id.base));
		int border = drawable(a, R.drawable.frame_01, 2, 80);
		// move the picture 100 down, then pinch it from 200 px to 140 px: zoom 0.7
		touch(frame, MotionEvent.ACTION_DOWN, 240, 300);
		touch(frame, MotionEvent.ACTION_MOVE, 240, 400);
		// POINTER_DOWN with index 1 in the action bits: the second finger lands 200 px from the
		// first.
		frame.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 400, 340, 400));
		frame.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 170, 400, 310, 400));
		frame.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 170, 400, 310, 400));
		// The single-finger lift ends the gesture after the second finger is up.
		touch(frame, MotionEvent.ACTION_UP, 170, 400);
		click(a, R.id.ok2);
		assertTrue(visible(a, R.id.base));
		Bitmap b = base(a);
		assertEquals(480, b.getWidth());
		// The frame's border pixel shows at the left edge and the bottom middle, so the frame is
		// merged above the picture. The paper colour below fills what the shrunk picture no longer
		// covers.
		assertEquals(border, b.getPixel(20, 320));
		assertEquals(border, b.getPixel(240, 620));
		int paper = 0xFFF2DBE1;
		assertEquals(paper, b.getPixel(64, 300)); // the picture is 336 wide from x 72
		assertEquals(paper, b.getPixel(240, 180)); // and 448 high from y 196
		assertEquals(Color.RED, b.getPixel(240, 210));
		assertEquals(Color.GREEN, b.getPixel(240, 430));
	}

	// ---- Effects

	/** Opens the effect dialog, taps item (unless -1) and presses OK. */
	static void effect(ProcessActivity a, int item) {
		tap(a, R.id.state);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With -1 nothing is tapped, and OK applies whichever item the dialog currently has
		// checked.
		if (item >= 0) shadowOf(d).clickOnItem(item);
		// The effect is applied but stays pending, with processlinear4 shown, until ok2 keeps it
		// or back undoes it.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void eachEffectChangesThePictureAsNamedBackRestoresOkKeeps() throws Exception {
		Bitmap brown = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		// A uniform 150:100:50 colour, so any pixel will do and each tint shows as a change in
		// these ratios.
		brown.eraseColor(Color.rgb(150, 100, 50));
		write(brown);
		ProcessActivity a = open(false);
		int[] white = null;
		for (int i = 0; i < 10; i++) {
			effect(a, i);
			assertTrue(visible(a, R.id.processlinear4));
			int c = base(a).getPixel(200, 300);
			int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
			String name = a.getString(new int[] { R.string.effect_white, R.string.effect_white2,
					R.string.effect_sepia, R.string.effect_mono, R.string.effect_nega, R.string.effect_blue,
					R.string.effect_sharpup, R.string.effect_sharpdown, R.string.effect_red,
					R.string.effect_green }[i]) + " " + r + "," + g + "," + b;
			// Every channel rose above the original value.
			boolean brighter = r > 150 && g > 100 && b > 50;
			boolean ok;
			switch (i) {
			case 0: ok = brighter; white = new int[] { r, g, b }; break;
			case 1: ok = r > white[0] && g > white[1] && b > white[2]; break;
			// Sepia within a tolerance: r:g close to 9:7 and g:b close to 7:4, checked through
			// cross products.
			case 2: ok = r > g && g > b && Math.abs(r * 7 - g * 9) < 10 && Math.abs(g * 4 - b * 7) < 10; break;
			case 3: ok = r == g && g == b; break;
			// Negative: 255-150, 255-100 and 255-50.
			case 4: ok = r == 105 && g == 155 && b == 205; break;
			case 5: ok = brighter && b / 50f > g / 100f && b / 50f > r / 150f; break;
			// Item 6 widens the original red-blue gap of 100; item 7 narrows it while keeping r >
			// g > b.
			case 6: ok = r - b > 100; break;
			case 7: ok = r - b < 100 && r > g && g > b; break;
			case 8: ok = brighter && r / 150f > g / 100f && r / 150f > b / 50f; break;
			default: ok = brighter && g / 100f > r / 150f && g / 100f > b / 50f;
			}
			assertTrue(name, ok);
			click(a, R.id.backreturn2);
			// backreturn2 restores the exact original colour after every one of the ten effects.
			assertEquals(Color.rgb(150, 100, 50), base(a).getPixel(200, 300));
			assertTrue(visible(a, R.id.processlinear1));
		}
		effect(a, 3);
		// Back while an effect is pending discards the effect instead of asking about saving.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Color.rgb(150, 100, 50), base(a).getPixel(200, 300)); // Back too restores
		assertTrue(visible(a, R.id.processlinear1));
		effect(a, 3);
		click(a, R.id.ok2);
		// Mono is kept after ok2 as an even grey of 109.
		assertEquals(Color.rgb(109, 109, 109), base(a).getPixel(200, 300));
		assertTrue(visible(a, R.id.processlinear1));
	}

	/** A cancelled dialog leaves no tapped item for the next OK. */
	@Test
	public void cancellingTheEffectDialogForgetsTheTappedItem() {
		ProcessActivity a = open(false);
		tap(a, R.id.state);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(4);
		// The negative button cancels; had item 4 been applied, red would turn cyan.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Color.RED, base(a).getPixel(240, 100));
		effect(a, -1); // the first item shows as chosen: whiten, which leaves pure red red
		assertEquals(Color.RED, base(a).getPixel(240, 100));
		assertEquals(Color.GREEN, base(a).getPixel(240, 500));
	}

	// ---- Options menu

	@Test
	public void menuHidesAndShowsTheRowsOfTheModeAndClearReloadsTheFile() {
		ProcessActivity a = open(false);
		// The options menu is built by hand, so onPrepareOptionsMenu must run before item 2's
		// title can be read; the title flips between menu_hidden and menu_button_view.
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		assertEquals(a.getString(R.string.menu_hidden), menu.findItem(2).getTitle().toString());
		shadowOf(a).clickMenuItem(2);
		assertFalse(visible(a, R.id.processlinear1));
		assertFalse(visible(a, R.id.processlinear2));
		assertFalse(visible(a, R.id.horizontalscroll));
		a.onPrepareOptionsMenu(menu);
		assertEquals(a.getString(R.string.menu_button_view), menu.findItem(2).getTitle().toString());
		shadowOf(a).clickMenuItem(2);
		assertTrue(visible(a, R.id.processlinear1));
		assertTrue(visible(a, R.id.horizontalscroll));

		effect(a, 4);
		// With an effect pending, item 2 hides and shows processlinear4, the row of that mode,
		// rather than the main rows.
		shadowOf(a).clickMenuItem(2);
		assertFalse(visible(a, R.id.processlinear4));
		shadowOf(a).clickMenuItem(2);
		assertTrue(visible(a, R.id.processlinear4));
		click(a, R.id.ok2);
		tap(a, R.id.edit);
		// Closing the picker leaves the pen row up, with the picker's starting colour.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(a).clickMenuItem(2);
		assertFalse(visible(a, R.id.processlinear3));
		shadowOf(a).clickMenuItem(2);
		assertTrue(visible(a, R.id.processlinear3));

		drag(a.findViewById(R.id.longhand), 100, 500, 300, 500, 380, 500);
		click(a, R.id.ok);
		// The stroke changed y 500, and the negative effect kept by ok2 still shows at y 100.
		assertNotEquals(Color.GREEN, base(a).getPixel(240, 500));
		assertEquals(Color.CYAN, base(a).getPixel(240, 100));
		// Item 1 reloads the unsaved file and stretches it again, which drops both the negative
		// effect and the stroke.
		shadowOf(a).clickMenuItem(1); // clear
		Bitmap b = base(a);
		assertEquals(480, b.getWidth());
		assertEquals(640, b.getHeight());
		assertEquals(Color.RED, b.getPixel(240, 100));
		assertEquals(Color.GREEN, b.getPixel(240, 500));
	}

	// ---- Leave

	@Test
	public void cancelGoesToTheGalleryWithoutSaving() throws Exception {
		// The length is read before open, to show the cancel path never rewrites the file.
		long before = picture.length();
		ProcessActivity a = open(true);
		effect(a, 4);
		click(a, R.id.ok2);
		click(a, R.id.cancel);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
		// Opened with camera true, cancel starts the gallery with extra 0. The second half shows
		// that without the flag the extra is absent.
		assertEquals(0, next.getIntExtra("gallery", -1));
		assertTrue(a.isFinishing());
		assertEquals(before, picture.length());

		a = open(false);
		click(a, R.id.cancel);
		assertFalse(shadowOf(a).getNextStartedActivity().hasExtra("gallery"));
	}

	@Test
	public void backAsksToSaveBeforeLeaving() throws Exception {
		// Order matters: save runs last, so the cancel and no_save rounds still read the original
		// 120x160 file.
		String[] answers = { "cancel", "no_save", "save" };
		for (String answer : answers) {
			ProcessActivity a = open(true);
			effect(a, 4);
			click(a, R.id.ok2);
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.process_end), shadowOf(d).getTitle().toString());
			// Positive saves, neutral leaves without saving, and negative stays in the editor.
			int button = answer.equals("save") ? DialogInterface.BUTTON_POSITIVE
					: answer.equals("no_save") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE;
			assertEquals(a.getString(answer.equals("save") ? R.string.save
					: answer.equals("no_save") ? R.string.no_save : R.string.cancel), d.getButton(button).getText().toString());
			d.getButton(button).performClick();
			idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			Bitmap file = read();
			// Cancel neither starts anything nor finishes the editor, and the file keeps its 120
			// width.
			if (answer.equals("cancel")) {
				assertNull(next);
				assertFalse(a.isFinishing());
				assertEquals(120, file.getWidth());
			} else {
				assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(0, next.getIntExtra("gallery", -1));
				assertTrue(a.isFinishing());
				// no_save keeps the old 120-wide file, red at (60, 40); save wrote the 480-wide
				// negative, cyan at (240, 40).
				assertEquals(answer.equals("save") ? Color.CYAN : Color.RED, file.getPixel(answer.equals("save") ? 240 : 60, 40));
			}
		}
	}

	@Test
	public void cancelLeavesThePictureOnScreenUntilTheHostDestroysTheEditor() {
		// Builds the controller itself, instead of calling open(), so the later lifecycle steps
		// can be driven; no "camera" extra is given.
		org.robolectric.android.controller.ActivityController<ProcessActivity> c = Robolectric
				.buildActivity(ProcessActivity.class, new Intent().putExtra("key", picture.getPath())).setup();
		click(c.get(), R.id.cancel);
		// After cancel the base bitmap can still be read and drawn.
		assertEquals(Color.RED, base(c.get()).getPixel(240, 100));
		draw(c.get().getWindow().getDecorView());
		// The remaining lifecycle runs only now, after the editor has already been asked to
		// finish.
		c.pause().stop().destroy();
	}

	// ---- A small screen and the tool strip

	/** On a 320-wide screen a stamp shows at 2/3 size around its centre, is held there and merges there. */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void onASmallScreenTheStampIsDrawnHeldAndMergedAroundItsCentre() {
		Common.WINDOWSIZE_WIDTH = 320;
		Common.WINDOWSIZE_HEIGHT = 426;
		uploads(0);
		ProcessActivity a = open(false);
		tap(a, R.id.picture);
		grid(R.id.gridimage).getChildAt(1).performClick();
		idle();
		View paste = a.findViewById(R.id.pasteimage);
		int stamp = drawable(a, R.drawable.lip_02, 10, 10);
		// 200 px on the picture, 133 on the screen: x 93 to 226 around (160, 213), the square
		// inside from 101 to 218
		Bitmap shown = EditorPasteAndUploadTest.draw(paste);
		assertEquals(stamp, shown.getPixel(205, 170));
		// Left of the stamp's box nothing is drawn: the pixel is fully transparent 0.
		assertEquals(0, shown.getPixel(80, 170));
		// x 245 lies right of the box's edge at 226, so this drag does not take hold of the stamp.
		drag(paste, 245, 213, 200, 300); // beside the stamp: it stays
		click(a, R.id.ok2);
		Bitmap b = base(a);
		// Merging maps back at 1.5x: the screen centre (160, 213) becomes (240, 320), and x 205
		// becomes about 307, inside the square.
		assertEquals(stamp, b.getPixel(320, 260)); // x 140 to 340 around (240, 320), the square 152 to 327
		assertEquals(Color.RED, b.getPixel(130, 260));
		// No assertion: the touch must only pass without error once the stamp is merged.
		touch(paste, MotionEvent.ACTION_DOWN, 160, 213); // merged: no stamp left to hold
	}

	/** A frame's picture is the same however often the frame view's bitmap is taken. */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void theFramedPictureIsTheSameEachTimeItIsTaken() {
		Common.WINDOWSIZE_WIDTH = 320;
		Common.WINDOWSIZE_HEIGHT = 426;
		ProcessActivity a = open(false);
		tap(a, R.id.frame);
		grid(R.id.gridframe).getChildAt(0).performClick();
		idle();
		PasteFrameView frame = a.findViewById(R.id.pasteframe);
		// Crops the same 280x80 region from two separate getBitmap calls; sameAs compares them
		// pixel by pixel.
		Bitmap first = Bitmap.createBitmap(frame.getBitmap(), 100, 280, 280, 80);
		assertTrue(first.sameAs(Bitmap.createBitmap(frame.getBitmap(), 100, 280, 280, 80)));
	}

	/** A press in the strip's left end scrolls one step every 100 ms to the end of the content. */
	@Test
	public void theToolStripScrollsStepByStepToItsEndAndStillDrawsAfterStop() {
		// A plain activity hosts the strip alone, away from the editor.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MyHorizontalScrollView strip = new MyHorizontalScrollView(host);
		View content = new View(host);
		content.setBackgroundColor(Color.RED);
		// 1100 px of content in a 480 px strip: the largest scroll is 620.
		content.setMinimumWidth(1100);
		strip.addView(content, new ViewGroup.LayoutParams(1100, 60));
		host.setContentView(strip);
		idle();
		assertEquals(480, strip.getWidth());
		strip.scrollTo(500, 0);
		// A press near the left end with small moves, then the lift.
		touch(strip, MotionEvent.ACTION_DOWN, 20, 30);
		touch(strip, MotionEvent.ACTION_MOVE, 22, 30);
		touch(strip, MotionEvent.ACTION_MOVE, 24, 30);
		touch(strip, MotionEvent.ACTION_UP, 24, 30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// One step after 100 ms: 15*480/320 in integer arithmetic is 22, a step scaled by the
		// strip width.
		assertEquals(500 + 15 * 480 / 320, strip.getScrollX());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After 3 s the scroll has stopped at the end, 1100-480, and goes no further.
		assertEquals(1100 - 480, strip.getScrollX());

		strip.stop(); // as the editor does when it closes: no arrows, the content still draws
		assertEquals(Color.RED, EditorPasteAndUploadTest.draw(strip).getPixel(20, 30));
	}

	// ---- Failures

	/** A picked picture without a file path or that can't be read, or a source that answers nothing, pastes nothing. */
	@Test
	public void aPickWithoutAFilePathReturnsToTheToolbar() throws Exception {
		ProcessActivity a = open(false);
		// An empty file: it exists but cannot be decoded as a picture.
		File note = new File(picture.getParentFile(), "note.jpg");
		new FileOutputStream(note).close();
		// Registers the test provider for the "media" authority; the "none" authority used below
		// has no provider.
		Robolectric.setupContentProvider(EditorPasteAndUploadTest.PickedPictures.class, "media");
		// Three picks: no file path, an unknown source, and a path to the empty file.
		String[][] picks = { { null, "content://media/external/images/media/7" }, { null, "content://none/1" },
				{ note.getPath(), "content://media/external/images/media/8" } };
		for (String[] pick : picks) {
			EditorPasteAndUploadTest.PickedPictures.path = pick[0];
			String uri = pick[1];
			tap(a, R.id.picturegallery);
			// Answers the activity the picturegallery tap started, with the chosen uri.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
					android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(uri)));
			idle();
			assertTrue(visible(a, R.id.processlinear1));
			assertFalse(visible(a, R.id.processlinear4));
			assertFalse(visible(a, R.id.overlay));
		}
	}

	/** The file can no longer be written (a folder has taken its place): done, upload and Back say so. */
	@Test
	public void aSaveThatCannotWriteSaysSoAndNeitherUploadsNorLeaves() throws Exception {
		ProcessActivity a = open(false);
		// A folder in the file's place makes writing the picture fail.
		picture.delete();
		picture.mkdir();
		String error = a.getString(R.string.saveerror);
		click(a, R.id.done);
		// Waits while the save_text toast is still the latest one, until the save thread's result
		// toast replaces it.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& a.getString(R.string.save_text).equals(ShadowToast.getTextOfLatestToast()); ) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(error, ShadowToast.getTextOfLatestToast());

		// Clearing the toasts makes sure each later check sees only the toast of its own action.
		ShadowToast.reset();
		EditorPasteAndUploadTest.upload(a);
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Choosing save from the Back dialog: the failed write must show the error and keep the
		// editor open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}
}
