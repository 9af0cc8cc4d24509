/*
 * Tests the web gallery grid and the web photo screen against a PhotoApiServer run inside the test
 * JVM and started fresh for each test. setUp registers three accounts and uploads eleven
 * one-colour pictures through HTTPnetwork.upload, recording each photo id in k and its colour in
 * colour. It then adds likes and leaves alice logged in through the static credentials in Common.
 * A cell or photo is identified by sampling its centre pixel and comparing it with the colour of
 * the upload it should show. Background loads are awaited by waitFor, which advances the main
 * looper in 20 ms steps and polls a condition for up to 15 seconds.
 */
package jp.qualevel.pricamfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.qualevel.pricamfree.dao.FavoriteDao;
import jp.qualevel.pricamfree.dao.GoodDao;
import jp.qualevel.pricamfree.data.FavoriteData;
import jp.qualevel.pricamfree.data.ServerData;
import jp.qualevel.pricamfree.server.PhotoApiServer;
import jp.qualevel.pricamfree.task.UploadAsyncTask;
import jp.qualevel.pricamfree.util.Common;
import jp.qualevel.pricamfree.util.HTTPnetwork;
import jp.qualevel.pricamfree.util.ImageCache;
import jp.qualevel.pricamfree.util.SHA1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Web gallery (ServerGalleryActivity) and web photo (ServerPictureActivity) against the web API stand-in, with
 * photos that alice and carol (JP) and bob (US) uploaded through HTTPnetwork.upload, as the app's upload does.
 * Upload k (0..10): alice 0,3,5,8,10; bob 1,4,6,9; carol 2,7. Likes: k7 has 3, k1 has 2, k5 has 1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebGalleryTest {
    /**
     * Started in setUp and stopped in tearDown, giving each test its own server.
     */
    private PhotoApiServer server;
    private final List<Integer> k = new ArrayList<>(); // photo id of upload k
    /**
     * The colour each photo was filled with, keyed by photo id. near() uses it to tell which photo
     * a view shows.
     */
    private final Map<Integer, Integer> colour = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = PhotoApiServer.start();
        // clearCache is a static call on ImageCache, so thumbnails cached during an earlier test
        // are dropped before this test's photos load.
        ImageCache.clearCache();
        // Passwords are registered as sha() digests, the same form that login() puts into
        // Common.setSHA.
        server.register("alice", "Alice", sha("a-pw"), "JP");
        server.register("bob", "Bob", sha("b-pw"), "US");
        server.register("carol", "Carol", sha("c-pw"), "JP");
        String[] owner = {"alice", "bob", "carol", "alice", "bob", "alice", "bob", "carol", "alice", "bob", "alice"};
        // Each upload's colour comes from its index: red 10+22i, green 230−20i, blue 40 for even i
        // and 200 for odd. For example, i = 3 gives rgb(76, 170, 200). Any two uploads differ in
        // red by at least 22, well beyond close()'s tolerance.
        for (int i = 0; i < owner.length; i++) upload(owner[i], Color.rgb(10 + 22 * i, 230 - 20 * i, i % 2 == 0 ? 40 : 200));
        like(k.get(7), "alice", "bob", "carol");
        like(k.get(1), "alice", "carol");
        like(k.get(5), "bob");
        // upload() and like() both switch the static account, so this resets it to alice. The
        // account list and the reports in the tests below are hers.
        login("alice");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- web gallery and web photo ----

    @Test
    public void lists_newPopularMine_nineAPageWithLikes_arrowsPageWithinTotal() throws Exception {
        // A blank Intent opens the default new list; gallery() fills in the component.
        ServerGalleryActivity a = gallery(new Intent());
        // Page 1 holds nine of the eleven uploads, newest first, which pushes k1 and k0 to page 2.
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);          // new: newest first
        assertEquals("Web gallery-1", text(a, R.id.gallerynumber));
        // Alpha 64 dims an arrow with no page in that direction; 255 marks an arrow that still
        // pages.
        assertEquals(64, ((ImageView) a.findViewById(R.id.galleryleft)).getImageAlpha());
        assertEquals(255, ((ImageView) a.findViewById(R.id.galleryright)).getImageAlpha());
        assertEquals(R.drawable.btn_long_pressed, bg(a.findViewById(R.id.server_gallery_new)));

        a.findViewById(R.id.galleryright).performClick();
        waitGrid(a, 1, 0);
        assertEquals("Web gallery-2", text(a, R.id.gallerynumber));
        assertEquals(64, ((ImageView) a.findViewById(R.id.galleryright)).getImageAlpha());
        a.findViewById(R.id.galleryright).performClick();   // already the last page
        assertEquals("Web gallery-2", text(a, R.id.gallerynumber));
        a.findViewById(R.id.galleryleft).performClick();
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);

        a.findViewById(R.id.server_gallery_popular).performClick();   // most liked first, then newest
        // Popular order is k7 (3 likes), k1 (2), k5 (1), then the unliked uploads newest first.
        // Page 1 therefore ends at k3, and k2 and k0 fall to page 2.
        waitGrid(a, 7, 1, 5, 10, 9, 8, 6, 4, 3);
        assertEquals(R.drawable.btn_long_pressed, bg(a.findViewById(R.id.server_gallery_popular)));
        assertEquals(R.drawable.button_state_square, bg(a.findViewById(R.id.server_gallery_new)));

        a.findViewById(R.id.server_gallery_account).performClick();   // the logged-in account's
        // alice's five uploads fit on one page, so the right arrow stays dim.
        waitGrid(a, 10, 8, 5, 3, 0);
        assertEquals("alice-1", text(a, R.id.gallerynumber));
        assertEquals(64, ((ImageView) a.findViewById(R.id.galleryright)).getImageAlpha());
    }

    @Test
    public void country_popupNewOrPopular_listWithFlags_onlyThatCountry() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);

        ListView list = countryList(a, 0);                      // popup row 0: new
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("United States", ((TextView) row.findViewById(R.id.accountText)).getText().toString());
        assertEquals(R.drawable.flag_america, res((ImageView) row.findViewById(R.id.nationalFlag)));
        list.performItemClick(null, 0, 0);                       // Japan
        // The Japan filter keeps alice's and carol's uploads (0, 2, 3, 5, 7, 8, 10), newest first.
        waitGrid(a, 10, 8, 7, 5, 3, 2, 0);
        assertEquals("Japan-1", text(a, R.id.gallerynumber));
        assertEquals(View.VISIBLE, a.findViewById(R.id.countryImage).getVisibility());
        assertEquals(R.drawable.flag_japan, res((ImageView) a.findViewById(R.id.countryImage)));
        assertEquals(R.drawable.btn_long_pressed, bg(a.findViewById(R.id.server_gallery_country)));

        countryList(a, 1).performItemClick(null, 1, 1);         // popup row 1: popular, United States
        // The United States in popular order: bob's k1 with 2 likes first, then his other uploads
        // newest first.
        waitGrid(a, 1, 9, 6, 4);
        assertEquals("United States-1", text(a, R.id.gallerynumber));
        assertEquals(R.drawable.flag_america, res((ImageView) a.findViewById(R.id.countryImage)));

        countryList(a, 0).performItemClick(null, 4, 4);         // Korea: nobody
        // With no ks, waitGrid requires all nine cells to show no_image: Korea has no photos.
        waitGrid(a);
    }

    @Test
    public void favourites_emptyShowsNolist_listsAccounts_tapListsTheirPhotos_deleteAsks() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        a.findViewById(R.id.btn_server_favorite).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing saved, the dialog shows the nolist view and hides the list.
        assertEquals(View.VISIBLE, d.findViewById(R.id.nolist).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.favoritelist).getVisibility());
        d.dismiss();

        FavoriteDao dao = new FavoriteDao(a);
        // Saved straight through FavoriteDao, so the next opening of the dialog lists these
        // accounts.
        dao.save(favourite("bob", k.get(9), "US"));
        dao.save(favourite("carol", k.get(7), "JP"));
        ListView list = favourites(a);
        // Rows load their thumbnails in the background, so this waits until both rows exist and
        // show a decoded bitmap.
        waitFor(() -> list.getChildCount() == 2 && thumbShown(list.getChildAt(0)) && thumbShown(list.getChildAt(1)));
        View carol = list.getChildAt(0);                          // newest saved first
        assertEquals("carol", ((TextView) carol.findViewById(R.id.accountText)).getText().toString());
        assertEquals(R.drawable.flag_japan, res((ImageView) carol.findViewById(R.id.nationalFlag)));
        // The row thumbnail is the photo saved with the favourite, recognised by its colour.
        assertColour(k.get(7), (ImageView) carol.findViewById(R.id.accountPhoto));
        View bob = list.getChildAt(1);
        assertEquals(R.drawable.flag_america, res((ImageView) bob.findViewById(R.id.nationalFlag)));
        assertColour(k.get(9), (ImageView) bob.findViewById(R.id.accountPhoto));

        // Tapping a favourite lists that account's photos; carol uploaded k7 and k2.
        list.performItemClick(carol, 0, 0);
        waitGrid(a, 7, 2);
        assertEquals("carol-1", text(a, R.id.gallerynumber));
        assertEquals(R.drawable.btn_long_pressed, bg(a.findViewById(R.id.btn_server_favorite)));

        ListView again = favourites(a);
        waitFor(() -> again.getChildCount() == 2);
        again.getChildAt(1).findViewById(R.id.deleteFavorite).performClick();   // bob
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation puts the account name before the fixed delete message.
        assertEquals("bob : " + a.getString(R.string.dialog_favorite_delete_msg), shadowOf(ask).getMessage().toString());
        // The negative button keeps both rows. The positive button below deletes bob, and the
        // dialog that follows lists only carol.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, dao.findAll().size());
        again.getChildAt(1).findViewById(R.id.deleteFavorite).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertEquals(1, dao.findAll().size());
        assertEquals("carol", dao.findAll().get(0).getAccount());
        ListView reopened = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.favoritelist);
        assertEquals(1, reopened.getAdapter().getCount());
    }

    @Test
    public void favourite_withMoreThanNinePhotos_arrowsPageThroughThatAccount() throws Exception {
        // Six more uploads by bob take k11..k16 and raise his total to ten, one more than a page
        // holds.
        for (int i = 0; i < 6; i++) upload("bob", Color.rgb(250 - 35 * i, 15 + 35 * i, 120));   // k 11..16
        // upload() left bob logged in, so alice is restored before the gallery opens.
        login("alice");
        ServerGalleryActivity a = gallery(new Intent());
        new FavoriteDao(a).save(favourite("bob", k.get(9), "US"));
        ListView list = favourites(a);
        waitFor(() -> list.getChildCount() == 1 && thumbShown(list.getChildAt(0)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Newest first: bob's six new uploads, then k9, k6 and k4, which leaves k1 alone on page
        // 2.
        waitGrid(a, 16, 15, 14, 13, 12, 11, 9, 6, 4);
        assertEquals("bob-1", text(a, R.id.gallerynumber));

        a.findViewById(R.id.galleryright).performClick();
        waitGrid(a, 1);
        assertEquals("bob-2", text(a, R.id.gallerynumber));
        a.findViewById(R.id.galleryleft).performClick();
        waitGrid(a, 16, 15, 14, 13, 12, 11, 9, 6, 4);
        assertEquals("bob-1", text(a, R.id.gallerynumber));
    }

    @Test
    public void openPhoto_showsPhotoNicknameLikes_returnAndBackGoToTheSameList() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        a.findViewById(R.id.server_gallery_popular).performClick();
        waitGrid(a, 7, 1, 5, 10, 9, 8, 6, 4, 3);
        a.findViewById(R.id.galleryright).performClick();
        waitGrid(a, 2, 0);

        ServerPictureActivity p = openCell(a, 0);                // carol's k2 on popular page 2
        // Opening a photo finishes the gallery. Going back rebuilds the gallery from the intent
        // that the photo screen starts.
        assertTrue(a.isFinishing());
        assertEquals("Carol Photo", text(p, R.id.photonumber));
        assertEquals("Good:0", text(p, R.id.likeButtonCount));
        assertEquals(R.drawable.flag_japan, res((ImageView) p.findViewById(R.id.countryImage)));
        // picturelinear2 stays hidden on another account's photo; the own-photo test below checks
        // the reverse.
        assertEquals(View.GONE, p.findViewById(R.id.picturelinear2).getVisibility());
        assertPhotoUncovered(p, k.get(2));

        p.findViewById(R.id.returngallery).performClick();
        // The returned intent must carry enough to restore popular page 2, not the default page 1
        // of the new list.
        ServerGalleryActivity back = gallery(started(p, ServerGalleryActivity.class));
        waitGrid(back, 2, 0);
        assertEquals("Web gallery-2", text(back, R.id.gallerynumber));
        assertEquals(R.drawable.btn_long_pressed, bg(back.findViewById(R.id.server_gallery_popular)));

        ServerPictureActivity q = openCell(back, 1);             // alice's k0
        // The back key must lead to the same list as the return button.
        q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(q.isFinishing());
        waitGrid(gallery(started(q, ServerGalleryActivity.class)), 2, 0);
    }

    @Test
    public void tapWhileTheNextListLoads_opensThePhotoTheCellShows() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        // Because the static data is emptied, the photo id has to come from the tapped cell
        // itself; cell 1 shows k9.
        ServerGalleryActivity.setServerData(new ServerData());   // as the list task does while the next list loads
        ServerPictureActivity p = openCell(a, 1);
        assertEquals((int) k.get(9), p.getIntent().getIntExtra("photoid", 0));
    }

    @Test
    public void like_firstRaisesCountAndMarks_secondSaysAlready() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        ServerPictureActivity p = openCell(a, 6);                // bob's k4, no likes
        int id = k.get(4);
        assertEquals(R.drawable.btn_normal, bg(p.findViewById(R.id.likeButton)));

        p.findViewById(R.id.likeButton).performClick();
        assertEquals("Good:0", text(p, R.id.likeButtonCount));   // the request runs off the UI thread
        // The count changes only once the server has accepted the like. The server's count and the
        // device's GoodDao record are then checked to agree.
        waitFor(() -> text(p, R.id.likeButtonCount).equals("Good:1"));
        assertEquals(1, server.photo(id).likeCount());
        assertEquals(R.drawable.btn_pressed, bg(p.findViewById(R.id.likeButton)));
        // The like recorded in GoodDao on the device is what marks the button when the photo is
        // opened again at the end.
        assertEquals(1, new GoodDao(p).search("good_photoid", Integer.toString(id), "desc", 1, 1).size());

        p.findViewById(R.id.likeButton).performClick();
        // The second like is refused with the already-liked dialog, and the server count stays at
        // one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && p.getString(R.string.dialog_like_already_title).equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals(1, server.photo(id).likeCount());

        // opened again, the photo liked on this device shows the button marked
        ServerPictureActivity again = picture(p.getIntent());
        assertEquals(R.drawable.btn_pressed, bg(again.findViewById(R.id.likeButton)));
    }

    @Test
    public void favourite_savesOwnerAndCountry_marks_secondSaysAlreadySaved() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        ServerPictureActivity p = openCell(a, 1);                // bob's k9
        // Registering saves the owner, country and photo at once, with no wait, then marks the
        // button and shows a success toast.
        p.findViewById(R.id.btn_favorite_register).performClick();
        List<FavoriteData> saved = new FavoriteDao(p).findAll();
        assertEquals(1, saved.size());
        assertEquals("bob", saved.get(0).getAccount());
        assertEquals("US", saved.get(0).getCountry_code());
        assertEquals((int) k.get(9), saved.get(0).getGood_photoid());
        assertEquals(R.drawable.btn_pressed, bg(p.findViewById(R.id.btn_favorite_register)));
        assertEquals(p.getString(R.string.btn_server_favorite_success), ShadowToast.getTextOfLatestToast());

        p.findViewById(R.id.btn_favorite_register).performClick();
        // The second press reuses the like dialog's already title and saves nothing.
        assertEquals(p.getString(R.string.dialog_like_already_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(1, new FavoriteDao(p).findAll().size());

        // another photo of the same owner shows the button marked
        p.findViewById(R.id.returngallery).performClick();
        ServerGalleryActivity back = gallery(started(p, ServerGalleryActivity.class));
        waitGrid(back, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        ServerPictureActivity other = openCell(back, 4);         // bob's k6
        // Marking goes by owner: k6 itself was never saved.
        assertEquals(R.drawable.btn_pressed, bg(other.findViewById(R.id.btn_favorite_register)));
    }

    @Test
    public void report_yesReportsToTheServer_noDoesNot_goneOneFails() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        ServerPictureActivity p = openCell(a, 3);                // carol's k7
        p.findViewById(R.id.reportbutton).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.dialog_report_title), title(d));
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(server.reports().isEmpty());

        p.findViewById(R.id.reportbutton).performClick();
        // Yes sends one report naming the photo and the logged-in account, and a toast confirms
        // it.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, server.reports().size());
        assertEquals((int) k.get(7), server.reports().get(0).photoId);
        assertEquals("alice", server.reports().get(0).account);
        assertEquals(p.getString(R.string.dialog_report_toast), ShadowToast.getTextOfLatestToast());

        login("carol");                                          // the owner deletes it meanwhile
        // Deleting needs the owner's account and password digest.
        assertTrue(HTTPnetwork.delete(Integer.toString(k.get(7)), "carol", sha("c-pw")));
        login("alice");
        p.findViewById(R.id.reportbutton).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Reporting a photo that no longer exists shows the error toast, and the server records
        // nothing new.
        waitFor(() -> p.getString(R.string.dialog_report_toast_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.reports().size());
    }

    @Test
    public void delete_ownPhotoAsks_removesOnServer_returnsToOwnList() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        a.findViewById(R.id.server_gallery_account).performClick();
        waitGrid(a, 10, 8, 5, 3, 0);
        ServerPictureActivity p = openCell(a, 1);                // alice's k8
        // On an own photo the two button rows swap: picturelinear1 is hidden, and picturelinear2,
        // with the delete button and the likeButtonCountMine count, is shown.
        assertEquals(View.GONE, p.findViewById(R.id.picturelinear1).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.picturelinear2).getVisibility());
        assertEquals("Good:0", text(p, R.id.likeButtonCountMine));

        p.findViewById(R.id.deletephoto).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.msg_server_delete_title), title(d));
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(server.photo(k.get(8)));

        p.findViewById(R.id.deletephoto).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The delete runs in the background. The screen finishes once it is done and starts the
        // gallery on the account list, now without k8.
        waitFor(() -> p.isFinishing());
        assertNull(server.photo(k.get(8)));
        ServerGalleryActivity back = gallery(started(p, ServerGalleryActivity.class));
        waitGrid(back, 10, 5, 3, 0);
        assertEquals("alice-1", text(back, R.id.gallerynumber));
        assertEquals(R.drawable.btn_long_pressed, bg(back.findViewById(R.id.server_gallery_account)));
    }

    @Test
    public void delete_htmlPageReply_returnsToOwnList() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        a.findViewById(R.id.server_gallery_account).performClick();
        waitGrid(a, 10, 8, 5, 3, 0);
        ServerPictureActivity p = openCell(a, 1);
        // With the photo server stopped, the delete is answered by the page server from
        // LoginTest.htmlPageServer(). The finally stops that page server whatever the steps do.
        server.stop();
        HttpServer page = LoginTest.htmlPageServer();
        try {
            p.findViewById(R.id.deletephoto).performClick();
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        } finally {
            page.stop(0);
        }
        // Even with an HTML page as the reply, the screen finishes and starts the gallery with
        // myPhotoFlag set.
        assertTrue(p.isFinishing());
        assertTrue(started(p, ServerGalleryActivity.class).getBooleanExtra("myPhotoFlag", false));
    }

    @Test
    public void goneOrUnreachable_showNoImage() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        waitGrid(a, 10, 9, 8, 7, 6, 5, 4, 3, 2);
        assertTrue(HTTPnetwork.delete(Integer.toString(k.get(9)), "bob", sha("b-pw")));   // listed, then deleted
        ((GridView) a.findViewById(R.id.gridview)).getChildAt(1).findViewById(R.id.ImageThumb).performClick();
        // Cell 1 still shows k9 from before the delete. The photo screen then finds the photo gone
        // on the server.
        ServerPictureActivity p = picture(started(a, ServerPictureActivity.class));
        // A missing photo shows no_image, and its wait bar is hidden rather than left running.
        assertEquals(R.drawable.no_image, res((ImageView) p.findViewById(R.id.serverPhotoImage)));
        assertEquals(View.GONE, p.findViewById(R.id.WaitBar2).getVisibility());

        server.stop();                                           // no server: nine empty cells, both arrows dim
        ServerGalleryActivity down = gallery(new Intent());
        waitGrid(down);
        assertEquals(64, ((ImageView) down.findViewById(R.id.galleryleft)).getImageAlpha());
        assertEquals(64, ((ImageView) down.findViewById(R.id.galleryright)).getImageAlpha());
        // A new server is started so that tearDown has a running one to stop.
        server = PhotoApiServer.start();
    }

    @Test
    public void uploadResult_afterTheAppsUpload_showsTodayAndCountsAndTheMedalEarned() throws Exception {
        Calendar c = Calendar.getInstance();
        // Today packed as year·10000 + month·100 + day; Calendar months start at 0, hence the +1.
        long today = c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Counts stored as if two uploads were already made today and nine in total. The upload
        // then raises them to 3 and 10, the total that earns medal_10.
        host.getSharedPreferences("uploadcount", 0).edit().putInt("today", 2).putInt("total", 9).putLong("date", today).commit();
        File pic = new File(host.getFilesDir(), "up.png");
        Bitmap b = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The task uploads as the logged-in alice, taking her from five photos to six, then starts
        // the web gallery with the result.
        new UploadAsyncTask(host).execute(pic.getPath());
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(6, server.photosOf("alice").size());

        ServerGalleryActivity a = gallery(started(host, ServerGalleryActivity.class));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.server_upload_success), title(d));
        String date = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE);
        // The dialog shows the raised counts: 3 today and 10 in total.
        assertEquals(" Today:" + date + "\n TodayPhoto:3\n TotalPhoto:10", dialogText(d, R.id.uploadcount));
        assertEquals(a.getString(R.string.dialog_get_item), dialogText(d, R.id.overcount));
        assertEquals(R.drawable.decoration_02, res((ImageView) d.findViewById(R.id.overimage)));
        assertEquals(R.drawable.medal_10, res((ImageView) d.findViewById(R.id.overimageEmblem)));
    }

    @Test
    public void uploadResult_medalsAtTheMedalTotals() throws Exception {
        // Each row holds a total that reaches a medal, then the decoration and the medal that the
        // result dialog must show for it.
        int[][] earned = {{1, R.drawable.decoration_01, R.drawable.medal_01}, {50, R.drawable.decoration_03, R.drawable.medal_50},
                {100, R.drawable.decoration_04, R.drawable.medal_100}, {250, R.drawable.decoration_05, R.drawable.medal_250},
                {500, R.drawable.decoration_06, R.drawable.medal_500}, {1000, R.drawable.decoration_07, R.drawable.medal_1000}};
        for (int[] e : earned) {
            AlertDialog d = uploadDialog(e[0]);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_get_item), dialogText(d, R.id.overcount));
            assertEquals(e[1], res((ImageView) d.findViewById(R.id.overimage)));
            assertEquals(e[2], res((ImageView) d.findViewById(R.id.overimageEmblem)));
        }
        // Totals between thresholds show no item text and no emblem.
        for (int total : new int[] {2, 251, 999}) {
            AlertDialog d = uploadDialog(total);
            assertEquals("", dialogText(d, R.id.overcount));
            assertNull(((ImageView) d.findViewById(R.id.overimageEmblem)).getDrawable());
        }
    }

    @Test
    public void cameraGalleryMenuAndLogout() throws Exception {
        ServerGalleryActivity a = gallery(new Intent());
        a.findViewById(R.id.shootbutton).performClick();         // no PriCamera folder yet
        assertTrue(started(a, PriCameraActivity.class).getBooleanExtra("serverMode", false));

        File dir = new File(Environment.getExternalStorageDirectory(), "PriCamera");
        dir.mkdirs();
        for (int i = 0; i < 27; i++) new File(dir, "p" + i + ".jpg").createNewFile();
        ServerGalleryActivity b = gallery(new Intent());
        b.findViewById(R.id.shootbutton).performClick();         // 27 pictures: still the camera
        assertTrue(started(b, PriCameraActivity.class).getBooleanExtra("serverMode", false));

        new File(dir, "p27.jpg").createNewFile();
        ServerGalleryActivity c = gallery(new Intent());
        c.findViewById(R.id.shootbutton).performClick();         // 28: the free version's dialog
        assertNull(shadowOf(c).getNextStartedActivity());
        assertEquals(c.getString(R.string.freesharecameratitle), title(ShadowAlertDialog.getLatestAlertDialog()));

        c.findViewById(R.id.gallerybutton).performClick();
        // From the web gallery, the local gallery opens with fromServer set.
        assertTrue(started(c, GalleryActivity.class).getBooleanExtra("fromServer", false));

        ServerGalleryActivity m = gallery(new Intent());
        // Options menu item ids used here: 1 help, 2 terms, 3 logout.
        shadowOf(m).clickMenuItem(2);                            // terms
        assertEquals(m.getString(R.string.new_account_terms), title(ShadowAlertDialog.getLatestAlertDialog()));
        shadowOf(m).clickMenuItem(1);                            // help
        started(m, HelpActivity.class);

        // The login flag is set first, so the logout can be seen clearing it.
        m.getSharedPreferences("pref", 0).edit().putBoolean("login", true).commit();
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {         // logout ends the app: keep the test JVM
            // Every other permission check passes, so the test keeps running under this manager
            // and only exiting is blocked.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            shadowOf(m).clickMenuItem(3);
        } finally {
            // Restored in finally, so tests that run later do so under the previous manager.
            System.setSecurityManager(old);
        }
        assertFalse(m.getSharedPreferences("pref", 0).getBoolean("login", true));
        assertTrue(m.isFinishing());
    }

    // ---- helpers ----

    private static String sha(String plain) throws Exception {
        // Hex SHA-1 of the password with a fixed suffix appended. setUp registers the accounts
        // with this digest, and login() sets the same digest.
        return SHA1.hexdigest(plain + "YOUR_PASSWORD_SALT");
    }

    private static void login(String account) throws Exception {
        // Passwords follow the first letter plus "-pw", so login("bob") uses b-pw, matching the
        // registrations in setUp.
        String pw = account.charAt(0) + "-pw";
        // The credentials are static in Common, and the HTTPnetwork calls that follow act as this
        // account, which upload() and like() rely on.
        Common.setACCOUNT(account);
        Common.setPASSWORD(pw);
        Common.setSHA(sha(pw));
    }

    /** Uploads a one-colour picture as the app does (HTTPnetwork.upload with the logged-in account). */
    private void upload(String account, int argb) throws Exception {
        login(account);
        Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(argb);
        assertTrue(HTTPnetwork.upload(null, b));
        // The id is taken from element 0 of the account's photo list, which must be the upload
        // just made.
        int id = server.photosOf(account).get(0).id;
        k.add(id);
        colour.put(id, argb);
    }

    private static void like(int id, String... accounts) throws Exception {
        for (String account : accounts) {
            login(account);
            // A positive return is what counts as success. Each listed account likes the photo
            // once, while logged in as itself.
            assertTrue(HTTPnetwork.postLike(Integer.toString(id)) > 0);
        }
    }

    private static FavoriteData favourite(String account, int photoId, String country) {
        FavoriteData f = new FavoriteData();
        f.setAccount(account);
        f.setGood_photoid(photoId);
        f.setCountry_code(country);
        return f;
    }

    private ServerGalleryActivity gallery(Intent intent) {
        // setClass fills in the component, so both a blank intent and one returned by a screen can
        // be used. idle() then runs whatever setup posted.
        ServerGalleryActivity a = Robolectric.buildActivity(ServerGalleryActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ServerGalleryActivity.class)).setup().get();
        idle();
        return a;
    }

    private ServerPictureActivity picture(Intent intent) throws Exception {
        ServerPictureActivity p = Robolectric.buildActivity(ServerPictureActivity.class, intent).setup().get();
        ImageView photo = (ImageView) p.findViewById(R.id.serverPhotoImage);
        // Ready once the image view is visible and holds a BitmapDrawable; a no_image picture also
        // passes, which the gone-photo test relies on.
        waitFor(() -> photo.getVisibility() == View.VISIBLE && photo.getDrawable() instanceof BitmapDrawable);
        return p;
    }

    /** Taps a grid cell and opens the photo screen it starts; the photo must be that cell's. */
    private ServerPictureActivity openCell(ServerGalleryActivity a, int cell) throws Exception {
        GridView g = (GridView) a.findViewById(R.id.gridview);
        g.getChildAt(cell).findViewById(R.id.ImageThumb).performClick();
        Intent i = started(a, ServerPictureActivity.class);
        ServerPictureActivity p = picture(i);
        // Compares the loaded photo's centre colour with the colour of the id the intent carried,
        // so a wrong id or a wrong picture both fail.
        assertColour(i.getIntExtra("photoid", 0), (ImageView) p.findViewById(R.id.serverPhotoImage));
        return p;
    }

    private static Intent started(Activity a, Class<?> cls) {
        // Takes the next start off the queue, so two calls read two different starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Waits until the grid shows exactly these uploads (by k) with their like counts, the rest no_image. */
    private void waitGrid(ServerGalleryActivity a, int... ks) throws Exception {
        GridView g = (GridView) a.findViewById(R.id.gridview);
        waitFor(() -> gridShows(g, ks));
    }

    private boolean gridShows(GridView g, int[] ks) {
        // A ready page lays out nine cells even when fewer photos are listed; any other count
        // means it is not ready yet.
        if (g.getChildCount() != 9) return false;
        for (int i = 0; i < 9; i++) {
            View cell = g.getChildAt(i);
            ImageView iv = (ImageView) cell.findViewById(R.id.ImageThumb);
            // A cell counts only once its image is visible and its WaitBar is gone.
            if (iv.getVisibility() != View.VISIBLE || cell.findViewById(R.id.WaitBar).getVisibility() != View.GONE) return false;
            if (i < ks.length) {
                int id = k.get(ks[i]);
                // A listed cell must hold a decoded bitmap that is not no_image and whose centre
                // colour matches upload ks[i].
                if (!(iv.getDrawable() instanceof BitmapDrawable) || res(iv) == R.drawable.no_image || !near(id, iv)) return false;
                String likes = ((TextView) cell.findViewById(R.id.like_count)).getText().toString();
                // The label must match the server's current count, for example "Good:3" for k7.
                if (!likes.equals("Good:" + server.photo(id).likeCount())) return false;
            } else if (res(iv) != R.drawable.no_image) {
                return false;
            }
        }
        return true;
    }

    private boolean near(int id, ImageView iv) {
        Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // Samples only the centre pixel. Each upload is filled with a single colour, so the centre
        // pixel stands for the whole picture.
        return close(bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2), colour.get(id));
    }

    private static boolean close(int got, int want) {
        // Allows up to 11 per channel either way, well below the red gap of 22 or more between
        // setUp's colours.
        return Math.abs(Color.red(got) - Color.red(want)) < 12 && Math.abs(Color.green(got) - Color.green(want)) < 12
                && Math.abs(Color.blue(got) - Color.blue(want)) < 12;
    }

    private void assertColour(int id, ImageView iv) {
        assertTrue("picture of photo " + id, iv.getDrawable() instanceof BitmapDrawable && near(id, iv));
    }

    /** Draws the screen as it stays once loaded: nothing (no turning wait picture) covers the photo's middle. */
    private void assertPhotoUncovered(ServerPictureActivity p, int id) {
        // Runs a second of posted work first, so the screen is drawn in the state it keeps once
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = p.getWindow().getDecorView(), photo = p.findViewById(R.id.serverPhotoImage);
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        decor.draw(new Canvas(shot));
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        int cx = at[0] + photo.getWidth() / 2, cy = at[1] + photo.getHeight() / 2, want = colour.get(id);
        // Samples a 17 × 17 grid of points, 3 px apart, reaching 24 px either side of the photo's
        // centre; each point must be the photo's colour.
        for (int dx = -24; dx <= 24; dx += 3) {
            for (int dy = -24; dy <= 24; dy += 3) {
                assertTrue("photo covered at " + dx + "," + dy, close(shot.getPixel(cx + dx, cy + dy), want));
            }
        }
    }

    private static boolean thumbShown(View row) {
        ImageView iv = (ImageView) row.findViewById(R.id.accountPhoto);
        return iv.getVisibility() == View.VISIBLE && iv.getDrawable() instanceof BitmapDrawable;
    }

    /** Country button, then popup row (0 new, 1 popular): the country list dialog's list. */
    private static ListView countryList(ServerGalleryActivity a, int row) {
        a.findViewById(R.id.server_gallery_country).performClick();
        PopupWindow w = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        ViewGroup tracks = (ViewGroup) w.getContentView().findViewById(R.id.tracks);
        assertEquals(2, tracks.getChildCount());
        tracks.getChildAt(row).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_select_country_title), title(d));
        return (ListView) d.findViewById(R.id.countrylist);
    }

    private static ListView favourites(ServerGalleryActivity a) {
        a.findViewById(R.id.btn_server_favorite).performClick();
        // Runs the posted work that builds the favourites dialog before the dialog is read.
        idle();
        return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.favoritelist);
    }

    private static AlertDialog uploadDialog(int total) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServerGalleryActivity.class)
                .putExtra("uploadsuccess", true).putExtra("today", 1).putExtra("total", total).putExtra("date", 20261218L);
        Robolectric.buildActivity(ServerGalleryActivity.class, i).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling after the click runs the dialog's listener and anything that listener posts.
        idle();
    }

    private static int res(ImageView iv) {
        Drawable d = iv.getDrawable();
        // 0 when there is no drawable. Otherwise it is the resource the drawable was created from,
        // which lets views be compared with R.drawable ids.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private static int bg(View v) {
        // The background's resource id shows which tab button is highlighted (btn_long_pressed) or
        // which button is marked (btn_pressed).
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15-second wall-clock deadline. Each round advances the looper by 20 ms of its own
        // clock so delayed posts come due, and the sleep gives background threads time to run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // fail throws, which is what ends the loop on timeout.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }
}
