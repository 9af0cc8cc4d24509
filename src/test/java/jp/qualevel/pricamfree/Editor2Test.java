package jp.qualevel.pricamfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import jp.qualevel.android.widget.SimpleColorPickerDialog;
import jp.qualevel.android.widget.simple_color_picker_dialog.HueOvalView;
import jp.qualevel.android.widget.simple_color_picker_dialog.SaturationBarView;
import jp.qualevel.android.widget.simple_color_picker_dialog.ValueBarView;
import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The photo editor, part 2: second photo, text, speech bubble and upload.
 * A 480-wide screen, so the editing area is 480x640 and screen points are picture points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Editor2Test {

	@Before
	public void setUp() {
		Common.WINDOWSIZE_WIDTH = 480;
		Common.WINDOWSIZE_HEIGHT = 640;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T v = find(g.getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Pixels of the bitmap that are not the given colour. */
	static int countNot(Bitmap b, int color) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) != color) {
					n++;
				}
			}
		}
		return n;
	}

	/** The swatch a colour button shows: the colour at its centre. */
	static int swatch(ImageButton b) {
		Bitmap bmp = ((BitmapDrawable) b.getDrawable()).getBitmap();
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	/** 4-bit channels: the swatch bitmap is ARGB_4444. */
	static void assertSwatch(int expected, ImageButton b) {
		int c = swatch(b);
		assertEquals(Color.red(expected) >> 4, Color.red(c) >> 4);
		assertEquals(Color.green(expected) >> 4, Color.green(c) >> 4);
		assertEquals(Color.blue(expected) >> 4, Color.blue(c) >> 4);
	}

	/**
	 * Picks a colour in an open SimpleColorPickerDialog as a user does: the ring at the given
	 * angle (clockwise from 3 o'clock), both bars at their right end, then the oval's centre.
	 */
	static void pickHue(Dialog d, double degrees) {
		View root = d.getWindow().getDecorView();
		SaturationBarView s = find(root, SaturationBarView.class);
		ValueBarView v = find(root, ValueBarView.class);
		HueOvalView oval = find(root, HueOvalView.class);
		assertTrue(oval.getWidth() > 0);
		float cx = oval.getWidth() / 2f, cy = oval.getHeight() / 2f;
		float r = Math.min(cx, cy) * 0.8f;
		tap(oval, cx + (float) (r * Math.cos(Math.toRadians(degrees))),
				cy + (float) (r * Math.sin(Math.toRadians(degrees))));
		tap(s, s.getWidth(), s.getHeight() / 2f);
		tap(v, v.getWidth(), v.getHeight() / 2f);
		tap(oval, cx, cy);
		idle();
	}

	ActivityController<InputTextActivity> inputText(Intent intent) {
		ActivityController<InputTextActivity> c = Robolectric.buildActivity(InputTextActivity.class, intent).setup();
		idle();
		c.windowFocusChanged(true);
		return c;
	}

	@Test
	public void inputTextEditsPreviewColoursSizesAndPresetsThenReturnsThem() {
		InputTextActivity a = inputText(new Intent().putExtra("drawTextConfig", (TextDataManager) null)).get();
		ImageButton start = (ImageButton) a.findViewById(R.id.btn_text_start_color);
		ImageButton end = (ImageButton) a.findViewById(R.id.btn_text_end_color);
		ImageButton outline = (ImageButton) a.findViewById(R.id.btn_text_outline_color);
		// the default colours show on the three buttons
		assertSwatch(0xFFF5EB1B, start);
		assertSwatch(0xFFFF0000, end);
		assertSwatch(0xFF02009D, outline);

		// OK with no text: a message, the screen stays
		a.findViewById(R.id.btn_ok).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_input_text), shadowOf(alert).getMessage().toString());
		alert.dismiss();
		assertFalse(a.isFinishing());

		// typing draws the text in the preview
		View preview = a.findViewById(R.id.preview_text);
		assertEquals(0, countNot(draw(preview), Color.WHITE));
		((EditText) a.findViewById(R.id.edit_input_text)).setText("Hi");
		idle();
		int drawn = countNot(draw(preview), Color.WHITE);
		assertTrue(drawn > 100);

		// a preset copies colours and sizes and keeps the typed text
		GridView presets = (GridView) a.findViewById(R.id.preset_grid_view);
		presets.performItemClick(presets.getAdapter().getView(6, null, presets), 6, 6);
		assertSwatch(0xFFDAF5FF, start);
		assertSwatch(0xFFA1D6F6, end);
		assertSwatch(0xFF0099E0, outline);

		// the start colour button opens the picker; cyan at 9 o'clock
		start.performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof SimpleColorPickerDialog);
		assertTrue(picker.isShowing());
		pickHue(picker, 180);
		assertFalse(picker.isShowing());
		assertSwatch(0xFF00FFFF, start);

		// the size bar makes the preview text larger, the outline bar wider
		((SeekBar) a.findViewById(R.id.seekbar_text_size)).setProgress(90);
		int larger = countNot(draw(preview), Color.WHITE);
		assertTrue(larger > drawn);
		((SeekBar) a.findViewById(R.id.seekbar_text_outine_width)).setProgress(8);
		assertTrue(countNot(draw(preview), Color.WHITE) > larger);

		a.findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		TextDataManager config = (TextDataManager) shadowOf(a).getResultIntent().getSerializableExtra("drawTextConfig");
		assertEquals("Hi", config.getText());
		assertEquals(90f, config.getTextSize(), 0f);
		assertEquals(8f, config.getTextOutlineWidth(), 0f);
		assertEquals(0xFF00FFFF, config.getTextColorSet().getGradientStartColor());
		assertEquals(0xFFA1D6F6, config.getTextColorSet().getGradientEndColor());
		assertEquals(0xFF0099E0, config.getTextColorSet().getOutlineColor());
	}
}
