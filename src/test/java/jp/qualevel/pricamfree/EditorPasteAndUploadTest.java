package jp.qualevel.pricamfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import jp.qualevel.android.widget.SimpleColorPickerDialog;
import jp.qualevel.android.widget.simple_color_picker_dialog.HueOvalView;
import jp.qualevel.android.widget.simple_color_picker_dialog.SaturationBarView;
import jp.qualevel.android.widget.simple_color_picker_dialog.ValueBarView;
import jp.qualevel.pricamfree.data.TextDataManager;
import jp.qualevel.pricamfree.textview.DraggableBitmap;
import jp.qualevel.pricamfree.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import static jp.qualevel.pricamfree.EditorTest.base;
import static jp.qualevel.pricamfree.EditorTest.drag;
import static jp.qualevel.pricamfree.EditorTest.find;
import static jp.qualevel.pricamfree.EditorTest.idle;
import static jp.qualevel.pricamfree.EditorTest.touch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The photo editor: second photo, text, speech bubble and upload.
 * A 480-wide screen, so the editing area is 480x640 and screen points are picture points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class EditorPasteAndUploadTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File picture;

	/** The picture being edited: 120x160, all red. */
	@Before
	public void setUp() throws Exception {
		Common.WINDOWSIZE_WIDTH = 480;
		Common.WINDOWSIZE_HEIGHT = 640;
		picture = tmp.newFile("p.png");
		write(solid(120, 160, Color.RED), picture);
	}

	static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Picks a 300x150 blue picture through the editor's gallery button; returns the pick's intent. */
	private Intent pickBlue(ProcessActivity a) throws Exception {
		tapTool(a, R.id.picturegallery);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		File blue = tmp.newFile("blue.png");
		write(solid(300, 150, Color.BLUE), blue);
		PickedPictures.path = blue.getPath();
		Robolectric.setupContentProvider(PickedPictures.class, "media");
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		idle();
		return pick.intent;
	}

	static void write(Bitmap b, File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	ProcessActivity open() {
		Intent intent = new Intent().putExtra("key", picture.getPath());
		ProcessActivity a = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** A tap on a tool button (they act on touch, away from the screen edges). */
	static void tapTool(ProcessActivity a, int id) {
		tap(a.findViewById(id), 200, 10);
		idle();
	}

	/** The comment button's popup, then its row: 0 "pop", 1 "text". */
	static void popupRow(ProcessActivity a, int row) {
		tapTool(a, R.id.comment);
		PopupWindow w = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		ViewGroup tracks = (ViewGroup) w.getContentView().findViewById(R.id.tracks);
		tracks.getChildAt(row).performClick();
		idle();
	}

	/** The gallery app's answer to ACTION_GET_CONTENT: one picture by its MediaStore DATA path. */
	public static class PickedPictures extends ContentProvider {
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	@SuppressWarnings("unchecked")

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
		SeekBar size = (SeekBar) a.findViewById(R.id.seekbar_text_size);
		SeekBar width = (SeekBar) a.findViewById(R.id.seekbar_text_outine_width);
		width.setProgress(6);
		size.setProgress(40);
		GridView presets = (GridView) a.findViewById(R.id.preset_grid_view);
		presets.performItemClick(presets.getAdapter().getView(5, null, presets), 5, 5);
		assertSwatch(0xFFFFFFFF, start);
		assertSwatch(0xFFFFFFFF, end);
		assertSwatch(0xFFBBBBBB, outline);
		assertEquals(60, size.getProgress());
		assertEquals(2, width.getProgress());

		// the start colour button opens the picker; cyan at 9 o'clock
		start.performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof SimpleColorPickerDialog);
		assertTrue(picker.isShowing());
		pickHue(picker, 180);
		assertFalse(picker.isShowing());
		assertSwatch(0xFF00FFFF, start);
		// the end colour button opens one too
		end.performClick();
		idle();
		Dialog endPicker = ShadowDialog.getLatestDialog();
		assertTrue(endPicker instanceof SimpleColorPickerDialog && endPicker != picker && endPicker.isShowing());
		endPicker.dismiss();

		// the size bar makes the preview text larger, the outline bar wider
		size.setProgress(90);
		int larger = countNot(draw(preview), Color.WHITE);
		assertTrue(larger > drawn);
		width.setProgress(8);
		assertTrue(countNot(draw(preview), Color.WHITE) > larger);

		a.findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		TextDataManager config = (TextDataManager) shadowOf(a).getResultIntent().getSerializableExtra("drawTextConfig");
		assertEquals("Hi", config.getText());
		assertEquals(90f, config.getTextSize(), 0f);
		assertEquals(8f, config.getTextOutlineWidth(), 0f);
		assertEquals(0xFF00FFFF, config.getTextColorSet().getGradientStartColor());
		assertEquals(0xFFFFFFFF, config.getTextColorSet().getGradientEndColor());
		assertEquals(0xFFBBBBBB, config.getTextColorSet().getOutlineColor());
	}

	@Test
	public void secondPhotoIsPickedMovedTurnedScaledAndMerged() throws Exception {
		ProcessActivity a = open();
		Intent pick = pickBlue(a);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// it shows at 200x100 over the photo's centre
		View overlay = a.findViewById(R.id.overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		Bitmap shown = draw(overlay);
		assertEquals(Color.BLUE, shown.getPixel(145, 320));
		assertEquals(Color.BLUE, shown.getPixel(335, 320));
		assertEquals(0, shown.getPixel(130, 320));
		assertEquals(0, shown.getPixel(240, 380));

		// moved to (200, 300); its handle (top-right corner) turned by 80 degrees, 1.2 times out
		drag(overlay, 240, 320, 220, 310, 200, 300);
		draw(overlay);
		drag(overlay, 300, 250, 290, 330, 279.9f, 407.8f);
		a.findViewById(R.id.ok2).performClick();
		idle();
		assertEquals(View.GONE, overlay.getVisibility());

		// merged: 240x120 standing nearly upright around (200, 300)
		Bitmap b = base(a);
		assertEquals(Color.BLUE, b.getPixel(200, 300));
		assertEquals(Color.BLUE, b.getPixel(200, 200));
		assertEquals(Color.BLUE, b.getPixel(200, 400));
		assertEquals(Color.RED, b.getPixel(300, 300));
		assertEquals(Color.RED, b.getPixel(100, 300));
	}

	/** Bounding box {left, top, right, bottom} of the pixels that differ from the given colour. */
	static int[] box(Bitmap b, int background) {
		int[] r = {b.getWidth(), b.getHeight(), -1, -1};
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) != background) {
					r[0] = Math.min(r[0], x);
					r[1] = Math.min(r[1], y);
					r[2] = Math.max(r[2], x);
					r[3] = Math.max(r[3], y);
				}
			}
		}
		return r;
	}

	@Test
	public void textIsTypedPlacedMovedTurnedAndMerged() {
		ProcessActivity a = open();
		popupRow(a, 1);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(InputTextActivity.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.hasExtra("drawTextConfig"));

		InputTextActivity input = inputText(started.intent).get();
		((EditText) input.findViewById(R.id.edit_input_text)).setText("Hello");
		input.findViewById(R.id.btn_ok).performClick();
		shadowOf(a).receiveResult(started.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		idle();
		assertFalse(shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());

		// the text stands at the centre
		View text = a.findViewById(R.id.textoverlay);
		assertEquals(View.VISIBLE, text.getVisibility());
		Bitmap shown = draw(text);
		int[] at = box(shown, 0);
		assertTrue(at[0] > 140 && at[2] < 340 && at[1] > 260 && at[3] < 380);
		assertTrue(Math.abs((at[0] + at[2]) / 2 - 240) < 20);

		// moved by a drag on the text: it follows the finger, 80 left and 100 up; then turned by
		// its handle
		drag(text, 240, 320, 230, 300, 200, 260, 160, 220, 160, 220);
		int[] moved = box(draw(text), 0);
		assertEquals(-80, (moved[0] + moved[2]) / 2 - (at[0] + at[2]) / 2, 3);
		assertEquals(-100, (moved[1] + moved[3]) / 2 - (at[1] + at[3]) / 2, 3);
		int w = moved[2] - moved[0], h = moved[3] - moved[1];
		int cx = (moved[0] + moved[2]) / 2, cy = (moved[1] + moved[3]) / 2;
		// the handle sits at the right end of the text's top edge; swing it down to under the centre
		drag(text, moved[2] - 10, moved[1] + 20, cx + 20, cy + 80, cx, cy + 90);
		int[] turned = box(draw(text), 0);
		assertTrue(turned[3] - turned[1] > h + 40);
		assertTrue(turned[2] - turned[0] < w);

		a.findViewById(R.id.ok2).performClick();
		idle();
		assertEquals(View.GONE, text.getVisibility());
		Bitmap b = base(a);
		int[] merged = box(b, Color.RED);
		assertTrue(merged[3] - merged[1] > merged[2] - merged[0]);
		// in its colours: the gradient from yellow (to red) and the dark blue outline
		boolean yellow = false, outline = false;
		for (int y = merged[1]; y <= merged[3]; y++) {
			for (int x = merged[0]; x <= merged[2]; x++) {
				int c = b.getPixel(x, y);
				yellow |= Color.green(c) > 130 && Color.red(c) > 200 && Color.blue(c) < 80;
				outline |= Color.blue(c) > 120 && Color.red(c) < 40 && Color.green(c) < 40;
			}
		}
		assertTrue(yellow && outline);

		// the next text starts from these settings
		popupRow(a, 1);
		TextDataManager again = (TextDataManager) shadowOf(a).getNextStartedActivityForResult().intent
				.getSerializableExtra("drawTextConfig");
		assertEquals("Hello", again.getText());
	}

	@Test
	public void bubbleInPickedColourIsMovedResizedTailDraggedAndMerged() {
		ProcessActivity a = open();
		popupRow(a, 0);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		pickHue(picker, 120);
		assertFalse(picker.isShowing());
		assertFalse(shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());

		// a 200x100 green bubble at the centre, its tail tip at (+100, +100)
		View bubble = a.findViewById(R.id.pastecomment);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		Bitmap shown = draw(bubble);
		assertEquals(Color.GREEN, shown.getPixel(240, 320));
		assertEquals(Color.GREEN, shown.getPixel(320, 400));

		// moved to (200, 300); the corner handle pulled out 1.5 times; the tail tip dragged to
		// the lower left
		drag(bubble, 240, 320, 220, 310, 200, 300);
		draw(bubble);
		drag(bubble, 300, 250, 325, 237, 350, 225);
		draw(bubble);
		drag(bubble, 300, 400, 200, 440, 96, 466);
		a.findViewById(R.id.ok2).performClick();
		idle();
		assertEquals(View.GONE, bubble.getVisibility());

		Bitmap b = base(a);
		assertEquals(Color.GREEN, b.getPixel(200, 300));
		assertEquals(Color.GREEN, b.getPixel(340, 235));
		assertEquals(Color.GREEN, b.getPixel(60, 365));
		assertEquals(Color.GREEN, b.getPixel(98, 427));
		assertEquals(Color.RED, b.getPixel(285, 385));
		assertEquals(Color.RED, b.getPixel(200, 400));
		assertEquals(Color.RED, b.getPixel(360, 300));
	}

	/** The upload button, then OK in its confirmation. */
	static void upload(ProcessActivity a) {
		a.findViewById(R.id.serverupload).performClick();
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.server_dialog_title_message), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static long today() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
	}

	SharedPreferences uploads(int today, long date) {
		SharedPreferences p = RuntimeEnvironment.getApplication()
				.getSharedPreferences("uploadcount", Context.MODE_PRIVATE);
		p.edit().putInt("today", today).putInt("total", 25).putLong("date", date).commit();
		return p;
	}

	@Test
	public void uploadSavesAndGoesToLogin() {
		uploads(3, today());
		ProcessActivity a = open();
		upload(a);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(picture.getPath(), login.getStringExtra("key"));
		assertTrue(login.getBooleanExtra("gallery_or_upload", false));
		assertTrue(a.isFinishing());
		// saved first: the file now holds the 480x640 edited picture
		Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());
	}

	@Test
	public void uploadLimitIsTenADayAndANewDayStartsAtZero() {
		uploads(10, today());
		ProcessActivity a = open();
		upload(a);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(limit.isShowing());
		assertEquals(a.getString(R.string.dialog_upload_limit_msg), shadowOf(limit).getMessage().toString());

		// ten uploads stored for yesterday: today's count starts again at 0
		SharedPreferences p = uploads(10, today() - 1);
		ProcessActivity next = open();
		upload(next);
		assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, p.getInt("today", -1));
		assertEquals(today(), p.getLong("date", 0));
		assertEquals(25, p.getInt("total", 0));
	}

	@Test
	public void inputTextStartsFromGivenSettingsAndThePickersAlphaReachesTheColour() {
		TextDataManager given = new TextDataManager(1f);
		given.setText("Yo");
		given.setTextSize(30);
		given.setGradientStartColor(0xFF00FF00);
		given.setGradientEndColor(0xFF0000FF);
		given.setOutlineColor(0xFFFF0000);
		InputTextActivity a = inputText(new Intent().putExtra("drawTextConfig", given)).get();
		assertEquals("Yo", ((EditText) a.findViewById(R.id.edit_input_text)).getText().toString());
		assertSwatch(0xFF00FF00, (ImageButton) a.findViewById(R.id.btn_text_start_color));
		assertSwatch(0xFF0000FF, (ImageButton) a.findViewById(R.id.btn_text_end_color));
		assertSwatch(0xFFFF0000, (ImageButton) a.findViewById(R.id.btn_text_outline_color));

		// outline: alpha slid to 0, then the ring at 6 o'clock (hue 90)
		a.findViewById(R.id.btn_text_outline_color).performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		find(picker.getWindow().getDecorView(), SeekBar.class).setProgress(0);
		pickHue(picker, 90);
		a.findViewById(R.id.btn_ok).performClick();
		TextDataManager config = (TextDataManager) shadowOf(a).getResultIntent().getSerializableExtra("drawTextConfig");
		assertEquals(Color.HSVToColor(0, new float[] {90, 1, 1}), config.getTextColorSet().getOutlineColor());
		assertEquals(0xFF00FF00, config.getTextColorSet().getGradientStartColor());
		assertEquals(30f, config.getTextSize(), 0f);
	}

	/** On a 320-wide screen a second photo shows at 2/3 size around its centre, is held there and merges there. */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void onASmallScreenTheSecondPhotoIsDrawnHeldAndMergedAroundItsCentre() throws Exception {
		Common.WINDOWSIZE_WIDTH = 320;
		Common.WINDOWSIZE_HEIGHT = 426;
		ProcessActivity a = open();
		pickBlue(a);
		// 200x100 on the picture, 133x67 on the screen: x 93 to 226 around (160, 213)
		View overlay = a.findViewById(R.id.overlay);
		Bitmap shown = draw(overlay);
		assertEquals(Color.BLUE, shown.getPixel(220, 213));
		assertEquals(0, shown.getPixel(70, 213));
		drag(overlay, 245, 213, 200, 300); // beside the photo: it stays
		a.findViewById(R.id.ok2).performClick();
		idle();
		Bitmap b = base(a);
		assertEquals(Color.BLUE, b.getPixel(330, 320)); // x 140 to 340 around (240, 320)
		assertEquals(Color.RED, b.getPixel(130, 320));
	}

	/** A text item scaled after a move keeps its top-left corner and takes the scaled size. */
	@Test
	public void aMovedTextItemScalesFromItsCorner() {
		DraggableBitmap item = new DraggableBitmap(Robolectric.buildActivity(Activity.class).setup().get(), 240, 320);
		TextDataManager text = new TextDataManager(1f);
		text.setText("Hello");
		text.setTextSize(30);
		item.setBitmap(solid(1, 1, 0), text);
		item.move(100, 50);
		item.setScale(2, 2);
		assertArrayEquals(new int[] {100, 50}, item.getXY());
		assertEquals(300, item.getImageWidth()); // 5 characters of 30, twice
		assertEquals(60, item.getImageHeight());
	}
}
