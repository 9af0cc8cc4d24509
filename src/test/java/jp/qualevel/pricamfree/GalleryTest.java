/*
 * Tests the local gallery screen under Robolectric and holds helpers that GalleryPictureTest also
 * uses. Each test writes PNG pictures of known colours into the PriCamera folder, opens
 * GalleryActivity, and checks the page label, the cells' tags (file paths), thumbnail pixels,
 * arrow alpha, menus, dialogs and started intents. setUp clears the image cache and file list, and
 * makes AsyncTask work run inline so thumbnails are ready after a looper idle. The deletion tests
 * wait in real time because the progress dialog closes from another thread.
 */
package jp.qualevel.pricamfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.qualevel.pricamfree.data.FileListData;
import jp.qualevel.pricamfree.util.ImageCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The local gallery (GalleryActivity) on picture files in <external storage>/PriCamera/. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Picture i gets COLOURS[i % 6]; the colour checks in both test classes rely on this order.
	 */
	static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };
	/**
	 * Expected data string of the store intent that the free-version dialogs start.
	 */
	static final String STORE = "https://market.android.com/details?id=jp.qualevel.pricam";
	File dir;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "PriCamera");
		// The cache and file list are cleared so thumbnails and entries from an earlier test are
		// not reused.
		ImageCache.clearCache();
		FileListData.fileListDelete();
		// thumbnails load on the calling thread; their results still arrive through the looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Writes n pictures named by increasing time stamps; picture i has COLOURS[i % 6]. The folder
	 * also holds the .nomedia file the app writes when it makes the folder.
	 */
	static List<String> pictures(File dir, int n) throws Exception {
		dir.mkdirs();
		// The .nomedia file counts in dir.list(), so later folder sizes are the number of pictures
		// plus one.
		new File(dir, ".nomedia").createNewFile();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			Bitmap b = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLOURS[i % COLOURS.length]);
			// Names rise by 1000 per picture, so the last one written lists first. With 20
			// pictures, cell 0 holds paths.get(19).
			File f = new File(dir, (1300000000000L + i * 1000) + ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				// PNG is lossless, so a pixel read back matches the COLOURS entry exactly.
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			paths.add(f.getPath());
		}
		return paths;
	}

	static void idle() {
		// Runs every task due now on the paused main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	GalleryActivity open() {
		GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		idle();
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets work the click posted run before the caller asserts.
		idle();
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridview);
	}

	static ImageView cell(Activity a, int i) {
		return (ImageView) grid(a).getChildAt(i);
	}

	static int alpha(Activity a, int id) {
		return ((ImageButton) a.findViewById(id)).getImageAlpha();
	}

	/** The options menu as the host builds it before showing it. */
	static RoboMenu menu(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		// Only onPrepareOptionsMenu fills the menu, so it holds just the items that method adds
		// for the current state.
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void choose(Activity a, int itemId) {
		RoboMenu menu = menu(a);
		// A missing item fails here with a clear assertion instead of passing null on to the
		// activity.
		assertNotNull(menu.findItem(itemId));
		a.onOptionsItemSelected(menu.findItem(itemId));
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(Dialog d) {
		return shadowOf(d).getTitle().toString();
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	static Intent started(Activity a, Class<?> type) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// getNextStartedActivity consumes the intent, so successive calls check successive starts
		// in order.
		assertNotNull("nothing started", i);
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The "deleting" spinner closes from its own thread after 2 s; the grid reloads after 2 s of looper time. */
	static void waitForDeletion() throws InterruptedException {
		// The latest dialog of any kind is taken to be the spinner that the delete confirmation
		// just opened.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Polls for at most 400 rounds of 50 ms (20 s). Real sleeps give the other thread time to
		// run, and each idleFor lets the main looper handle what that thread posted.
		for (int i = 0; i < 400 && wait.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertFalse(wait.isShowing());
		// Then two seconds of looper time let the delayed grid reload run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void browsePagesNineNewestFirstWithArrowsInRange() throws Exception {
		List<String> paths = pictures(dir, 20);
		GalleryActivity a = open();
		// 20 pictures at nine per page make three pages of 9, 9 and 2 cells.
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		assertEquals(View.GONE, a.findViewById(R.id.textNullPhoto).getVisibility());
		assertEquals(9, grid(a).getChildCount());
		for (int i = 0; i < 9; i++) {
			assertEquals(paths.get(19 - i), cell(a, i).getTag());
		}
		// the newest picture's thumbnail is in the first cell
		Bitmap thumb = ((BitmapDrawable) cell(a, 0).getDrawable()).getBitmap();
		// Cell 0 holds picture 19, and 19 % 6 = 1, which is GREEN.
		assertEquals(COLOURS[19 % 6], thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
		assertEquals(64, alpha(a, R.id.galleryleft));
		assertEquals(255, alpha(a, R.id.galleryright));

		// On the first page the dimmed left arrow leaves the page unchanged.
		click(a, R.id.galleryleft);
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		click(a, R.id.galleryright);
		assertEquals("Gallery-2", text(a, R.id.gallerynumber));
		// Page 2 starts at list entry 9, which is written picture 19 - 9 = 10.
		assertEquals(paths.get(10), cell(a, 0).getTag());
		assertEquals(255, alpha(a, R.id.galleryleft));
		assertEquals(255, alpha(a, R.id.galleryright));
		click(a, R.id.galleryright);
		assertEquals("Gallery-3", text(a, R.id.gallerynumber));
		// Page 3 holds entries 18 and 19, that is paths.get(1) and paths.get(0).
		assertEquals(2, grid(a).getChildCount());
		assertEquals(paths.get(0), cell(a, 1).getTag());
		assertEquals(255, alpha(a, R.id.galleryleft));
		assertEquals(64, alpha(a, R.id.galleryright));
		click(a, R.id.galleryright);
		// On the last page the right arrow also leaves the page unchanged.
		assertEquals("Gallery-3", text(a, R.id.gallerynumber));
		click(a, R.id.galleryleft);
		assertEquals("Gallery-2", text(a, R.id.gallerynumber));
		assertEquals(9, grid(a).getChildCount());
	}

	@Test
	public void firstVisitMakesTheFolderAndShowsTheEmptyNoticeWithoutDelete() {
		GalleryActivity a = open();
		// Opening the gallery makes the folder and its .nomedia file.
		assertTrue(new File(dir, ".nomedia").exists());
		assertEquals(View.VISIBLE, a.findViewById(R.id.textNullPhoto).getVisibility());
		assertEquals(0, grid(a).getChildCount());
		RoboMenu menu = menu(a);
		// With no pictures the menu holds only the help item, with no delete entry.
		assertEquals(1, menu.size());
		assertEquals(string(R.string.menu_help), menu.getItem(0).getTitle().toString());
	}

	@Test
	public void exactlyNinePicturesMakeOnePageWithBothArrowsDim() throws Exception {
		// Nine pictures exactly fill one page, so neither arrow moves anywhere.
		pictures(dir, 9);
		GalleryActivity a = open();
		assertEquals(9, grid(a).getChildCount());
		assertEquals(64, alpha(a, R.id.galleryleft));
		assertEquals(64, alpha(a, R.id.galleryright));
		click(a, R.id.galleryright);
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
	}

	@Test
	public void deleteMarksCellsAsksAndRemovesOnlyOnYes() throws Exception {
		List<String> paths = pictures(dir, 5);
		GalleryActivity a = open();
		// Menu item 2 enters delete mode: the label changes and the delete bar appears.
		choose(a, 2);
		assertEquals(string(R.string.delete_text), text(a, R.id.gallerynumber));
		assertEquals(View.VISIBLE, a.findViewById(R.id.deletelayout).getVisibility());

		click(a, R.id.deletebutton);
		// Deleting with nothing marked shows the no_photo dialog instead of a confirmation.
		assertEquals(string(R.string.no_photo), title(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);

		// A tap marks a cell by dimming it to 64, and a second tap clears the mark, so cell 2 ends
		// at 255. Taps here do not open the viewer.
		cell(a, 0).performClick();
		cell(a, 2).performClick();
		cell(a, 2).performClick();
		cell(a, 3).performClick();
		assertEquals(64, cell(a, 0).getImageAlpha());
		assertEquals(255, cell(a, 2).getImageAlpha());
		assertNull(shadowOf(a).getNextStartedActivity());

		click(a, R.id.deletebutton);
		assertEquals(string(R.string.msg_delete_confirm), title(dialog()));
		// The neutral button deletes nothing (5 pictures + .nomedia = 6 files) but still leaves
		// delete mode.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(6, dir.list().length);
		assertEquals(View.GONE, a.findViewById(R.id.deletelayout).getVisibility());
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));

		choose(a, 2);
		// Cells 0 and 3 are paths.get(4) and paths.get(1).
		cell(a, 0).performClick();
		cell(a, 3).performClick();
		click(a, R.id.deletebutton);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(paths.get(4)).exists());
		assertFalse(new File(paths.get(1)).exists());
		// The files are gone right after confirming (3 pictures + .nomedia = 4); the grid only
		// reloads after waitForDeletion.
		assertEquals(4, dir.list().length);
		waitForDeletion();
		assertEquals(View.GONE, a.findViewById(R.id.deletelayout).getVisibility());
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		assertEquals(3, grid(a).getChildCount());
		// paths.get(3) is now the newest remaining picture.
		assertEquals(paths.get(3), cell(a, 0).getTag());
		// out of delete mode a tap opens the picture again
		cell(a, 0).performClick();
		started(a, PictureActivity.class);
	}

	@Test
	public void cancelAndBackLeaveDeleteMode() throws Exception {
		pictures(dir, 3);
		GalleryActivity a = open();
		choose(a, 2);
		cell(a, 1).performClick();
		click(a, R.id.deletecancel);
		assertEquals(View.GONE, a.findViewById(R.id.deletelayout).getVisibility());
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		assertEquals(255, cell(a, 1).getImageAlpha());

		choose(a, 2);
		// Back in delete mode leaves that mode without finishing the activity or deleting anything
		// (3 + .nomedia = 4).
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		assertEquals(View.GONE, a.findViewById(R.id.deletelayout).getVisibility());
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		assertEquals(4, dir.list().length);
	}

	@Test
	public void deletingTheOnlyPictureOfTheLastPageStepsBackAPage() throws Exception {
		// Ten pictures put only paths.get(0) on page 2, so deleting it leaves page 2 empty and the
		// gallery falls back to page 1.
		List<String> paths = pictures(dir, 10);
		GalleryActivity a = open();
		click(a, R.id.galleryright);
		assertEquals("Gallery-2", text(a, R.id.gallerynumber));
		choose(a, 2);
		cell(a, 0).performClick();
		click(a, R.id.deletebutton);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(paths.get(0)).exists());
		waitForDeletion();
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		assertEquals(9, grid(a).getChildCount());
		assertEquals(paths.get(9), cell(a, 0).getTag());
	}

	@Test
	public void deletingEveryPictureShowsTheEmptyNotice() throws Exception {
		pictures(dir, 2);
		GalleryActivity a = open();
		choose(a, 2);
		cell(a, 0).performClick();
		cell(a, 1).performClick();
		click(a, R.id.deletebutton);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitForDeletion();
		assertEquals(View.VISIBLE, a.findViewById(R.id.textNullPhoto).getVisibility());
		assertEquals(0, grid(a).getChildCount());
		assertEquals(1, menu(a).size());
	}

	@Test
	public void tappingACellOpensThatPicture() throws Exception {
		List<String> paths = pictures(dir, 20);
		GalleryActivity a = open();
		click(a, R.id.galleryright);
		// Page 2, cell 4 is list entry 9 + 4 = 13, which is written picture 19 - 13 = 6 and shows
		// as "14/20".
		cell(a, 4).performClick();
		Intent i = started(a, PictureActivity.class);
		assertEquals(13, i.getIntExtra("keyInt", -1));
		assertTrue(a.isFinishing());

		PictureActivity p = Robolectric.buildActivity(PictureActivity.class, i).setup().get();
		assertEquals("14/20", text(p, R.id.photonumber));
		assertEquals(paths.get(6), p.getPhotoFile()[0].getPath());
	}

	@Test
	public void cameraWebAndHelpLeadToTheirScreens() throws Exception {
		// The camera opens with 27 entries, .nomedia included.
		pictures(dir, 26); // 27 entries with .nomedia
		GalleryActivity a = open();
		click(a, R.id.camera2);
		started(a, PriCameraActivity.class);

		a = open();
		click(a, R.id.shareWEB);
		Intent login = started(a, LoginActivity.class);
		assertTrue(login.hasExtra("gallery_or_upload"));
		// Checking hasExtra and then reading with a true default proves the extra is set to false.
		assertFalse(login.getBooleanExtra("gallery_or_upload", true));

		a = open();
		choose(a, 1);
		started(a, HelpActivity.class);
	}

	@Test
	public void moreThan27EntriesGiveTheFreeVersionDialogInsteadOfTheCamera() throws Exception {
		// 27 pictures plus .nomedia make 28 entries, one more than the camera allows.
		pictures(dir, 27);
		GalleryActivity a = open();
		click(a, R.id.camera2);
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		assertEquals(string(R.string.freesharecameratitle), title(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
		// The store intent is the only start, and the gallery stays open.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aPageBeyondTheLastStepsBackToTheLastPage() throws Exception {
		// 19 pictures give pages of 9, 9 and 1. Deleting the 10 marked on pages 2 and 3 leaves 9
		// entries, so the shown page becomes 1.
		List<String> paths = pictures(dir, 19);
		GalleryActivity a = open();
		choose(a, 2);
		// The arrows still change pages while in delete mode, and marks on earlier pages are kept.
		click(a, R.id.galleryright);
		for (int i = 0; i < 9; i++) {
			cell(a, i).performClick();
		}
		click(a, R.id.galleryright);
		cell(a, 0).performClick();
		click(a, R.id.deletebutton);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitForDeletion();
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		assertEquals(9, grid(a).getChildCount());
		assertEquals(paths.get(18), cell(a, 0).getTag());

		// Asking for page 5 of a one-page list lands on page 1.
		a = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("gallery", 5)).setup().get();
		idle();
		assertEquals("Gallery-1", text(a, R.id.gallerynumber));
		assertEquals(paths.get(18), cell(a, 0).getTag());
	}

	@Test
	public void aPickedWidePictureIsStoodUpAt480x640AndOneThatCannotBeReadIsSkipped() throws Exception {
		pictures(dir, 1);
		GalleryActivity a = open();
		// The picked file is written outside the folder. It is 300x150, and its left half is
		// painted black with the default Paint.
		File wide = new File(dir.getParentFile(), "wide.png");
		Bitmap b = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		new android.graphics.Canvas(b).drawRect(0, 0, 150, 150, new android.graphics.Paint());
		try (FileOutputStream out = new FileOutputStream(wide)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(EditorPasteAndUploadTest.PickedPictures.class, "media");
		Intent picked = new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7"));
		// The same uri is picked three times, with the provider path set to the wide picture, to
		// .nomedia and to null. Only the first produces a .jpg.
		for (String path : new String[] { wide.getPath(), new File(dir, ".nomedia").getPath(), null }) {
			EditorPasteAndUploadTest.PickedPictures.path = path;
			a.onActivityResult(1, Activity.RESULT_OK, picked);
			idle();
		}
		// Test pictures are .png, so only a file made from a pick ends in .jpg.
		File[] made = dir.listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, made.length);
		Bitmap turned = android.graphics.BitmapFactory.decodeFile(made[0].getPath());
		assertEquals(480, turned.getWidth());
		assertEquals(640, turned.getHeight());
		// turned clockwise: the black left half is on top
		assertEquals(Color.BLACK, turned.getPixel(240, 100));
		assertEquals(Color.BLUE, turned.getPixel(240, 540));
	}

	/** The host's storage stays readable when "removed"; a file in the folder's place lists as null too. */
	@Test
	public void aFolderThatCannotBeListedShowsTheEmptyNotice() throws Exception {
		dir.getParentFile().mkdirs();
		// A plain file stands where the folder should be, and listing a non-directory returns
		// null.
		dir.createNewFile();
		GalleryActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.textNullPhoto).getVisibility());
	}
}
