/*
 * Checks the medal gallery screen under Robolectric. Each test writes an upload total into the
 * "uploadcount" preferences, builds the activity, and checks what the grid, the hint text and the
 * two buttons do. The nine grid cells fill in their pictures after delays and from other threads.
 * So cells() moves the main looper's clock forward and polls until every cell has a drawable, and
 * only then are the expected resources compared.
 */
package jp.qualevel.pricamfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The medal gallery: medals by upload total, the hint, and its two buttons. */
@RunWith(RobolectricTestRunner.class)
public class MedalTest {

	/**
	 * Medal drawables in grid-cell order: cell i shows MEDALS[i] once that medal is earned. A
	 * total of 10 earns the first two, as the first test expects.
	 */
	private static final int[] MEDALS = { R.drawable.medal_01, R.drawable.medal_10, R.drawable.medal_50,
			R.drawable.medal_100, R.drawable.medal_250, R.drawable.medal_500, R.drawable.medal_1000,
			R.drawable.medal_1500, R.drawable.medal_2000 };

	private MedalGalleryActivity open(int total) {
		// commit() writes synchronously, so the activity built on the next line already reads the
		// new total. A second open() in the same test overwrites the earlier total.
		RuntimeEnvironment.getApplication().getSharedPreferences("uploadcount", Context.MODE_PRIVATE).edit()
				.putInt("total", total).commit();
		return Robolectric.buildActivity(MedalGalleryActivity.class).setup().get();
	}

	private static String hint(MedalGalleryActivity a) {
		return ((TextView) a.findViewById(R.id.hintnumber)).getText().toString();
	}

	/** The resource each of the nine cells shows, once the cells' delayed loads have run. */
	private static int[] cells(MedalGalleryActivity a) throws InterruptedException {
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		int[] shown = new int[9];
		for (int tries = 0; tries < 100; tries++) {
			// Each try moves the looper's clock four seconds, running every delayed post that
			// falls due by then. There are up to 100 tries before giving up.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			boolean all = grid.getChildCount() == 9;
			for (int i = 0; i < grid.getChildCount(); i++) {
				Drawable d = ((ImageView) grid.getChildAt(i)).getDrawable();
				// Stores 0 for a cell with no picture yet. Otherwise it stores the resource id
				// Robolectric records for the drawable, so cells compare directly with R.drawable
				// ids.
				shown[i] = d == null ? 0 : shadowOf(d).getCreatedFromResId();
				all &= d != null;
			}
			if (all) {
				return shown;
			}
			Thread.sleep(20); // the cells post their loads from their own threads
		}
		throw new AssertionError("the grid did not show nine medals");
	}

	private static void assertEarned(int[] shown, int earned) {
		for (int i = 0; i < 9; i++) {
			// Cells below the earned count must show their own medal and the rest medal_no_image.
			// For example, earned 2 expects medal_01, medal_10, then seven medal_no_image cells.
			assertEquals("cell " + i, i < earned ? MEDALS[i] : R.drawable.medal_no_image, shown[i]);
		}
	}

	@Test
	public void gridShowsEarnedMedalsAndHintTellsUploadsToNext() throws Exception {
		MedalGalleryActivity a = open(10);
		assertEquals(3, ((GridView) a.findViewById(R.id.gridview)).getNumColumns());
		assertEarned(cells(a), 2);
		// With 10 uploads the next medal in MEDALS is at 50, so 50 − 10 = 40 are still needed.
		assertEquals("Next medal after uploading 40 images.", hint(a));

		MedalGalleryActivity all = open(2000);
		assertEarned(cells(all), 9);
		assertEquals("", hint(all));
	}

	@Test
	public void opensForAnAppTargetingAndroid7OrLater() {
		// world-readable preferences throw a SecurityException from target 24 on
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		MedalGalleryActivity a = Robolectric.buildActivity(MedalGalleryActivity.class).setup().get();
		// Nothing was written to the preferences, so the total reads as zero and a single upload
		// reaches the first medal.
		assertEquals("Next medal after uploading 1 images.", hint(a));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japaneseHintPutsTheCountFirst() {
		// A total of 100 with the next medal at 250 leaves 150. The Japanese text puts that number
		// first.
		assertEquals("あと150枚アップロードで次のメダル", hint(open(100)));
	}

	@Test
	public void bookOpensGalleryAndWebOpensLogin() {
		MedalGalleryActivity a = open(5);
		a.findViewById(R.id.book).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(a.isFinishing());

		MedalGalleryActivity b = open(5);
		b.findViewById(R.id.shareWEB).performClick();
		Intent j = shadowOf(b).getNextStartedActivity();
		assertNotNull(j);
		assertEquals(LoginActivity.class.getName(), j.getComponent().getClassName());
		assertTrue(j.hasExtra("gallery_or_upload"));
		// The default of true in this lookup means the check fails both when the extra is missing
		// and when it is true.
		assertFalse(j.getBooleanExtra("gallery_or_upload", true));
		assertTrue(b.isFinishing());
	}
}
