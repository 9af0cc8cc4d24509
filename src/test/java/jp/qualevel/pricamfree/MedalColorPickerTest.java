/*
 * Opens ColorPickerDialogWithLineType from a bare activity and records every Paint handed to its
 * listener. It finds the dialog's parts by walking the window's view tree: the SeekBars in tree
 * order, first as width and then as alpha, and the preview, palette and three strips by class
 * simple name. Tests tap or drag those views with synthetic MotionEvents, press the button
 * labelled OK, and check the colour, alpha and stroke width of the last Paint received. Some tests
 * show the dialog again for a second half, so what the first half set can carry over.
 */
package jp.qualevel.pricamfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import jp.qualevel.android.widget.ColorPickerDialogWithLineType;
import jp.qualevel.android.widget.ColorPickerLineSelectDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The line-type colour picker (jp.qualevel.android.widget), opened by a caller as no screen does. */
@RunWith(RobolectricTestRunner.class)
public class MedalColorPickerTest {

	private ColorPickerDialogWithLineType dialog;
	/**
	 * Every Paint the listener receives, in order. ok() reads the last one.
	 */
	private final List<Paint> picked = new ArrayList<>();
	private View preview, palette, hue, sat, val;
	private SeekBar width, alpha;

	@Before
	public void openPicker() {
		// A bare activity, used only to give the dialog its context and window.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		dialog = new ColorPickerDialogWithLineType(caller);
		dialog.setOnSelectColorListenerWL(picked::add);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		draw(); // the host draws the shown window before the user can touch it
		List<View> all = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), all);
		List<SeekBar> bars = new ArrayList<>();
		for (View v : all) {
			String name = v.getClass().getSimpleName();
			if (v instanceof SeekBar) bars.add((SeekBar) v);
			else if (name.equals("ColorPreView")) preview = v;
			else if (name.equals("ColorPalleteView")) palette = v;
			else if (name.equals("ColorView")) hue = v;
			else if (name.equals("ColorViewS")) sat = v;
			else if (name.equals("ColorViewV")) val = v;
		}
		// Relies on the width bar coming before the alpha bar in the view tree.
		width = bars.get(0);
		alpha = bars.get(1);
	}

	private Bitmap draw() {
		View root = dialog.getWindow().getDecorView();
		// The bitmap takes the size the decor view was laid out to.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	private static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same, with no meta state.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void drag(View v, float x) {
		// Touches are made at the view's vertical middle, so only x matters.
		touch(v, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f);
		// The move between down and up is what changes a strip's value. A tap alone leaves the
		// colour as it was.
		touch(v, MotionEvent.ACTION_MOVE, x, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, x, v.getHeight() / 2f);
	}

	private Button button(View root, String text) {
		List<View> all = new ArrayList<>();
		collect(root, all);
		for (View v : all) {
			// strip drops spaces around a label before it is compared.
			if (v instanceof Button && ((Button) v).getText().toString().strip().equals(text)) return (Button) v;
		}
		throw new AssertionError("no button " + text);
	}

	private Paint ok() {
		button(dialog.getWindow().getDecorView(), "OK").performClick();
		// OK also closes the dialog, which is why tests show it again.
		assertFalse(dialog.isShowing());
		return picked.get(picked.size() - 1);
	}

	private static void assertColor(int expected, int actual) {
		// Each channel may differ by 1 to allow for rounding in the HSV conversion. Alpha is not
		// compared here.
		assertEquals(Color.red(expected), Color.red(actual), 1);
		assertEquals(Color.green(expected), Color.green(actual), 1);
		assertEquals(Color.blue(expected), Color.blue(actual), 1);
	}

	@Test
	public void okHandsListenerPaintWithPickedColourWidthAndAlpha() {
		tap(palette, 90 + 15, 15); // third block of row 1: red
		width.setProgress(5);
		alpha.setProgress(200);
		Paint p = ok();
		// OR-ing in full alpha compares the RGB part only, since the Paint colour carries the
		// chosen alpha.
		assertEquals(Color.RED, p.getColor() | 0xFF000000);
		assertEquals(200, p.getAlpha());
		// The expected stroke width is the progress plus one: 5 gives 6.
		assertEquals(6f, p.getStrokeWidth(), 0f);
		assertEquals(1, picked.size());

		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		// One third of the hue strip is expected to give 120 of 360 degrees. Half of the
		// saturation strip gives 0.5 and three quarters of the value strip gives 0.75.
		drag(hue, hue.getWidth() / 3f);
		drag(sat, sat.getWidth() / 2f);
		drag(val, val.getWidth() * 3 / 4f);
		Paint q = ok();
		assertColor(Color.HSVToColor(new float[] { 120, 0.5f, 0.75f }), q.getColor());
		// Alpha and width set in the first half carry over, since they were not changed.
		assertEquals(200, q.getAlpha());
		assertEquals(6f, q.getStrokeWidth(), 0f);
		// Each OK hands over a new Paint object.
		assertTrue(q != p);
	}

	@Test
	public void lineTypeOpensThreeTypesAndOkOrCancelClosesIt() {
		button(dialog.getWindow().getDecorView(), "LineType").performClick();
		Dialog lines = ShadowDialog.getLatestDialog();
		assertTrue(lines instanceof ColorPickerLineSelectDialog);
		assertTrue(lines.isShowing());
		List<View> all = new ArrayList<>();
		collect(lines.getWindow().getDecorView(), all);
		List<String> types = new ArrayList<>();
		RadioGroup group = null;
		for (View v : all) {
			if (v instanceof RadioButton) types.add(((RadioButton) v).getText().toString());
			if (v instanceof RadioGroup) group = (RadioGroup) v;
		}
		// The line-type dialog lists exactly three radio buttons, in this order.
		assertEquals(List.of("線種：1", "線種：2", "線種：3"), types);
		assertNotNull(group);
		// OK and Cancel each close only the line-type dialog and leave the picker showing.
		button(lines.getWindow().getDecorView(), "OK").performClick();
		assertFalse(lines.isShowing());
		assertTrue(dialog.isShowing());

		button(dialog.getWindow().getDecorView(), "LineType").performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		button(again.getWindow().getDecorView(), "Cancel").performClick();
		assertFalse(again.isShowing());
		assertTrue(dialog.isShowing());
	}

	private int backdrop() {
		Bitmap b = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(b));
		// Pixel (1, 1) is read as the backdrop the preview draws behind the colour.
		return b.getPixel(1, 1);
	}

	@Test
	public void paletteRowsGapsStripTapsAndTheLowEndsOfWidthAndAlpha() {
		tap(palette, 15, 40 + 15); // first block of row 2: cyan
		// x 37 lies between the block tapped at 15 and the one at 60, so nothing is picked.
		tap(palette, 37, 15); // the gap between black and white picks nothing
		tap(hue, hue.getWidth() / 3f, 10); // a tap without a drag leaves the colour
		width.setProgress(0);
		alpha.setProgress(0);
		// A cyan colour keeps a white backdrop.
		assertEquals(Color.WHITE, backdrop());
		Paint p = ok();
		assertEquals(Color.CYAN, p.getColor() | 0xFF000000);
		assertEquals(1f, p.getStrokeWidth(), 0f);
		// With alpha progress 0 the expected alpha is 31. Below, progress 30 is expected to give
		// 61.
		assertEquals(31, p.getAlpha());

		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		tap(palette, 45 + 15, 15); // white: the preview turns its backdrop black
		alpha.setProgress(30);
		assertEquals(Color.BLACK, backdrop());
		Paint q = ok();
		assertEquals(Color.WHITE, q.getColor() | 0xFF000000);
		assertEquals(61, q.getAlpha());
	}

	@Test
	public void theStripsStartFromTheColourPickedInThePalette() {
		tap(palette, 225 + 15, 15); // last block of row 1: green
		// Green has hue 120 and saturation 1. Dragging the value strip to its middle keeps those
		// and sets value 0.5.
		drag(val, val.getWidth() / 2f);
		assertColor(Color.HSVToColor(new float[] { 120, 1, 0.5f }), ok().getColor());
	}
}
