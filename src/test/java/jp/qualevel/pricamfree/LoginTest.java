/*
 * Drives the login and new-account screens under Robolectric against a local PhotoApiServer. setUp
 * starts the server with one registered account and tearDown stops it. Each test types into the
 * forms, clicks, then polls with waitFor, which idles the main looper until the result of the
 * background request has landed. It then checks the shown text, the "pref" preferences, the
 * started activities and what the server stored. Passwords are compared through sha(), the digest
 * both the saved "sha" key and the server account are expected to hold. Upload cases pass a file
 * in the "key" extra with "gallery_or_upload" set.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.qualevel.pricamfree.server.PhotoApiServer;
import jp.qualevel.pricamfree.util.SHA1;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, auto-login, upload after login and new account, against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Gives each test a fresh directory for its picture files, including the never-written
     * "gone.jpg", and removes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new server for every test. Some tests stop it early so that requests fail or reach
     * htmlPageServer instead.
     */
    private PhotoApiServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = PhotoApiServer.start();
        app = RuntimeEnvironment.getApplication();
        // The one account every test can log in with: "bob", nickname "Bobby", country "KR", and
        // the digest of "secret" as its password.
        server.register("bob", "Bobby", sha("secret"), "KR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- login, new account and upload ----

    @Test
    public void manualLogin_wrongPasswordFails_rightOneIsSavedAndOpensWebGallery() throws Exception {
        LoginActivity a = open(LoginActivity.class, new Intent());
        waitFor(() -> a.findViewById(R.id.loginFrame).getVisibility() == View.VISIBLE); // no saved login: form

        type(a, R.id.idEdit, "bob");
        type(a, R.id.passEdit, "wrong");
        a.findViewById(R.id.loginButton).performClick();
        assertEquals("", text(a, R.id.loginConfirm));             // the request runs off the UI thread
        waitFor(() -> !text(a, R.id.loginConfirm).isEmpty());
        assertEquals(a.getString(R.string.server_login_failure), text(a, R.id.loginConfirm));
        // getNextStartedActivity consumes what it returns, so null here proves the refused login
        // started nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // A refused login must not flip the saved "login" flag.
        assertFalse(pref().getBoolean("login", false));

        type(a, R.id.passEdit, "secret");
        a.findViewById(R.id.loginButton).performClick();
        // peek leaves the intent in place, so assertStarted can still consume it and check its
        // class.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(a.getString(R.string.server_login_success), text(a, R.id.loginConfirm));
        SharedPreferences p = pref();
        assertEquals("bob", p.getString("account", null));
        assertNull(p.getString("password", null));                 // only its hash is kept
        assertEquals(sha("secret"), p.getString("sha", null));
        assertTrue(p.getBoolean("login", false));
        assertStarted(a, ServerGalleryActivity.class);
        // The login screen finishes itself once the web gallery opens, so it is not left behind
        // it.
        assertTrue(a.isFinishing());
    }

    @Test
    public void autoLogin_savedLoginGoesToWebGallery_refusedOneShowsForm() throws Exception {
        // Writes the three keys the login screen reads at start, so it logs in without showing the
        // form.
        saveLogin("bob", "secret");
        LoginActivity a = open(LoginActivity.class, new Intent());
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertStarted(a, ServerGalleryActivity.class);
        // A saved login that succeeds never shows the form at all.
        assertEquals(View.GONE, a.findViewById(R.id.loginFrame).getVisibility());

        // a saved login the server no longer accepts leaves the form to the user
        saveLogin("bob", "changed");
        // The saved hash is now that of "changed" while the server still holds bob's "secret", so
        // the automatic login is refused.
        LoginActivity b = open(LoginActivity.class, new Intent());
        waitFor(() -> b.findViewById(R.id.loginFrame).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(b).getNextStartedActivity());
        // The saved account name is put into the form, so only the password has to be typed again.
        assertEquals("bob", ((EditText) b.findViewById(R.id.idEdit)).getText().toString());
    }

    @Test
    public void uploadAfterAutoLogin_storesPictureCountsItAndOpensWebGallery() throws Exception {
        saveLogin("bob", "secret");
        // Counts before the upload are today 2, total 7, date 12345. A successful upload is
        // expected to add one to each count (3 and 8) and pass the date on unchanged.
        app.getSharedPreferences("uploadcount", 0).edit()
                .putInt("today", 2).putInt("total", 7).putLong("date", 12345L).commit();

        LoginActivity a = open(LoginActivity.class, uploadIntent(picture(0xFF00AA00)));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

        Intent next = assertStarted(a, ServerGalleryActivity.class);
        // "uploadsuccess" marks a gallery start that followed a finished upload.
        assertTrue(next.getBooleanExtra("uploadsuccess", false));
        assertEquals(3, next.getIntExtra("today", 0));
        assertEquals(8, next.getIntExtra("total", 0));
        assertEquals(12345L, next.getLongExtra("date", 0));
        SharedPreferences count = app.getSharedPreferences("uploadcount", 0);
        assertEquals(3, count.getInt("today", 0));
        assertEquals(8, count.getInt("total", 0));

        // The stored photo carries the nickname "Bobby" and country "KR" registered in setUp.
        List<PhotoApiServer.Photo> photos = server.photosOf("bob");
        assertEquals(1, photos.size());
        assertEquals("Bobby", photos.get(0).name);
        assertEquals("KR", photos.get(0).country);
        assertTrue(photos.get(0).bytes.length > 0);
    }

    @Test
    public void uploadAfterManualLogin_storesPicture_unreadablePictureFailsOnAutoLogin() throws Exception {
        // No login is saved yet, so the form shows even though the intent asks for an upload.
        LoginActivity a = open(LoginActivity.class, uploadIntent(picture(0xFF0000CC)));
        waitFor(() -> a.findViewById(R.id.loginFrame).getVisibility() == View.VISIBLE);
        type(a, R.id.idEdit, "bob");
        type(a, R.id.passEdit, "secret");
        a.findViewById(R.id.loginButton).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = assertStarted(a, ServerGalleryActivity.class);
        assertTrue(next.getBooleanExtra("uploadsuccess", false));
        // Preferences start empty in each Robolectric test, so this first upload takes the total
        // from 0 to 1.
        assertEquals(1, next.getIntExtra("total", 0));
        assertEquals(1, server.photosOf("bob").size());

        // saved login now; the picture has gone by the time the upload reads it: the gallery opens plainly
        LoginActivity b = open(LoginActivity.class, uploadIntent(new File(tmp.getRoot(), "gone.jpg")));
        // The first half saved the login, so b logs in on its own and only then fails to read the
        // picture.
        waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
        next = assertStarted(b, ServerGalleryActivity.class);
        // On a failed upload the gallery opens without "uploadsuccess", a toast reports it,
        // nothing reaches the server and the count stays at 1.
        assertFalse(next.hasExtra("uploadsuccess"));
        assertEquals(b.getString(R.string.server_upload_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.photosOf("bob").size());
        assertEquals(1, app.getSharedPreferences("uploadcount", 0).getInt("total", 0));
    }

    @Test
    public void newAccount_registersNicknameAndCountry_savesLoginAndUploads() throws Exception {
        File pic = picture(0xFFCC00CC);
        NewAccountActivity a = open(NewAccountActivity.class, uploadIntent(pic));
        // The form only becomes visible after the screen's start-up checks, hence the wait.
        waitFor(() -> a.findViewById(R.id.accountFrame).getVisibility() == View.VISIBLE);

        type(a, R.id.idEdit, "alice");
        type(a, R.id.nicknameEdit, "Alice in Tokyo");
        type(a, R.id.passEdit, "pw1234");
        Spinner country = a.findViewById(R.id.countrySpinner);
        String[] names = a.getResources().getStringArray(R.array.country_name);
        // The spinner holds one entry per name in the country_name array.
        assertEquals(names.length, country.getCount());
        assertEquals("Taiwan", country.getItemAtPosition(5));
        // Position 5 is "Taiwan". The server is expected to store it as the code "TW".
        country.setSelection(5);
        // Lets the spinner's selection callback, posted to the main looper, run before the form is
        // sent.
        idle();
        ((CheckBox) a.findViewById(R.id.agreeTerms)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.uploadImage)).setChecked(true);
        // Both boxes are ticked: the terms are agreed and an upload of the picture is requested.
        a.findViewById(R.id.newcreateButton).performClick();
        assertEquals("", text(a, R.id.accountConfirm));           // the request runs off the UI thread
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null     // the upload's start, the latest
                && shadowOf(a).peekNextStartedActivity().hasExtra("uploadsuccess"));

        // The new account opens the gallery at once and the upload starts a second one later, so
        // the wait above holds until the latest start carries "uploadsuccess".
        PhotoApiServer.Account alice = server.account("alice");
        assertNotNull(alice);
        assertEquals("Alice in Tokyo", alice.name);
        assertEquals("TW", alice.country);
        assertEquals(sha("pw1234"), alice.password);
        SharedPreferences p = pref();
        assertEquals("alice", p.getString("account", null));
        assertNull(p.getString("password", null));                 // only its hash is kept
        assertEquals(sha("pw1234"), p.getString("sha", null));
        assertTrue(p.getBoolean("login", false));

        // Each assertStarted call takes the most recent start still pending: first the upload's,
        // then the earlier plain one.
        assertTrue(assertStarted(a, ServerGalleryActivity.class).getBooleanExtra("uploadsuccess", false));
        assertStarted(a, ServerGalleryActivity.class);             // the one the new account opened at once
        assertEquals("TW", server.photosOf("alice").get(0).country);
    }

    /**
     * The checks run in this order: the terms first, then an empty id (code 1001), then an empty
     * password (code 2001), all before any request. A taken id comes back from the server as code
     * 1002.
     */
    @Test
    public void newAccount_refusals_showTheirCodesAndRegisterNothing() throws Exception {
        NewAccountActivity a = open(NewAccountActivity.class, new Intent());
        waitFor(() -> a.findViewById(R.id.accountFrame).getVisibility() == View.VISIBLE);
        EditText id = a.findViewById(R.id.idEdit);
        EditText pass = a.findViewById(R.id.passEdit);
        View create = a.findViewById(R.id.newcreateButton);
        type(a, R.id.nicknameEdit, "Bob Two");

        // terms not agreed
        type(a, R.id.idEdit, "bob2");
        type(a, R.id.passEdit, "pw");
        create.performClick();
        // Unagreed terms bring up a confirmation dialog instead of an error text, and nothing is
        // sent.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.new_account_terms_confirm), shadowOf(d).getTitle().toString());
        assertNull(server.account("bob2"));

        ((CheckBox) a.findViewById(R.id.agreeTerms)).setChecked(true);
        // With the terms agreed, the local field checks run next.
        type(a, R.id.idEdit, "");
        create.performClick();
        assertEquals(a.getString(R.string.new_account_error_1001), text(a, R.id.accountConfirm));
        // Each error is shown both in the confirm text and as the error of the field at fault.
        assertEquals(a.getString(R.string.new_account_error_1001), id.getError().toString());

        type(a, R.id.idEdit, "bob2");
        type(a, R.id.passEdit, "");
        create.performClick();
        assertEquals(a.getString(R.string.new_account_error_2001), text(a, R.id.accountConfirm));
        assertEquals(a.getString(R.string.new_account_error_2001), pass.getError().toString());
        // Neither local refusal reached the server.
        assertNull(server.account("bob2"));

        // the account exists at the server: its code and text, shown on the account field
        type(a, R.id.idEdit, "bob");
        type(a, R.id.passEdit, "pw");
        create.performClick();
        // Code 1002 arrives only after the request returns, so this one is waited for.
        waitFor(() -> a.getString(R.string.new_account_error_1002).equals(text(a, R.id.accountConfirm)));
        assertEquals(a.getString(R.string.new_account_error_1002), id.getError().toString());
        // The existing account is left as registered in setUp.
        assertEquals("Bobby", server.account("bob").name);
        assertNull(server.account("bob2"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(pref().getBoolean("login", false));
    }

    @Test
    public void loginScreen_passwordToggle_menu_newAccountAndGalleryButtons() throws Exception {
        // Upload extras are given so the test can check they are handed on to NewAccountActivity.
        Intent in = uploadIntent(picture(0xFF808080));
        // The controller is kept so this very screen can be stopped and restarted around the help
        // screen.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                in.setClass(app, LoginActivity.class)).setup();
        LoginActivity a = screen.get();
        waitFor(() -> a.findViewById(R.id.loginFrame).getVisibility() == View.VISIBLE);
        EditText pass = a.findViewById(R.id.passEdit);
        Button toggle = a.findViewById(R.id.passwordHidden);
        // Only the variation bits are compared, because the input type also carries class bits.
        int variation = InputType.TYPE_MASK_VARIATION;
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType() & variation);
        toggle.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.getInputType() & variation);
        // Each click switches both the input variation and the button label, and a second click
        // restores both.
        assertEquals(a.getString(R.string.btn_password_view), toggle.getText().toString());
        toggle.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType() & variation);
        assertEquals(a.getString(R.string.btn_password_hidden), toggle.getText().toString());

        // Menu.FIRST + 1 is the terms item and Menu.FIRST the help item.
        assertTrue(shadowOf(a).clickMenuItem(android.view.Menu.FIRST + 1)); // terms
        // The terms text is the first child of the termsdialog view in the latest dialog.
        TextView terms = (TextView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(R.id.termsdialog)).getChildAt(0);
        assertEquals(a.getString(R.string.new_account_terms_content), terms.getText().toString());
        assertTrue(shadowOf(a).clickMenuItem(android.view.Menu.FIRST)); // help
        assertStarted(a, HelpActivity.class);
        // Pausing and stopping the screen while help covers it must not end the app.
        assertFalse(stopEndsApp(screen));                                // help covers it: the app stays
        // Restart and resume bring the screen back as when the user returns from help.
        screen.restart().resume();
        idle();

        a.findViewById(R.id.newcreateButton).performClick();
        Intent next = assertStarted(a, NewAccountActivity.class);
        // The new-account screen receives the upload flag and the same picture path from the login
        // screen.
        assertTrue(next.getBooleanExtra("gallery_or_upload", false));
        assertEquals(in.getStringExtra("key"), next.getStringExtra("key"));

        // A plain login screen, used only for the button back to the local gallery.
        LoginActivity b = open(LoginActivity.class, new Intent());
        b.findViewById(R.id.backgallery).performClick();
        assertStarted(b, GalleryActivity.class);
        assertTrue(b.isFinishing());
    }

    @Test
    public void offline_dialogOffersWifiSettingsOrGallery() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen opens the network error dialog as soon as it starts.
        shadowOf(cm).setActiveNetworkInfo(null);

        LoginActivity a = open(LoginActivity.class, new Intent());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.error_network_dialog_title), shadowOf(d).getTitle().toString());
        // The positive button asks for the Wi-Fi settings screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings"),
                shadowOf(a).getNextStartedActivity().getComponent());

        LoginActivity b = open(LoginActivity.class, new Intent());
        // The negative button opens the local gallery and finishes the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertStarted(b, GalleryActivity.class);
        assertTrue(b.isFinishing());

        // the back key (down, then up) opens the gallery once and closes the dialog
        LoginActivity c = open(LoginActivity.class, new Intent());
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertStarted(c, GalleryActivity.class);
        // The key-down/key-up pair started the gallery only once.
        assertNull(shadowOf(c).getNextStartedActivity());
        assertTrue(c.isFinishing());
        assertFalse(back.isShowing());
    }

    @Test
    public void newAccount_serverUnreachableOrHtmlPage_showsErrorAndSavesNoLogin() throws Exception {
        NewAccountActivity a = open(NewAccountActivity.class, new Intent());
        waitFor(() -> a.findViewById(R.id.accountFrame).getVisibility() == View.VISIBLE);
        type(a, R.id.idEdit, "carol");
        type(a, R.id.nicknameEdit, "Carol");
        type(a, R.id.passEdit, "pw");
        ((CheckBox) a.findViewById(R.id.agreeTerms)).setChecked(true);
        // The same 9999 text is expected for an unreachable server and for an HTML reply.
        String error = a.getString(R.string.new_account_error_9999);

        // With the server stopped, the first request fails at connection.
        server.stop();
        a.findViewById(R.id.newcreateButton).performClick();
        waitFor(() -> error.equals(text(a, R.id.accountConfirm)));
        HttpServer page = htmlPageServer();
        try {
            ((TextView) a.findViewById(R.id.accountConfirm)).setText("");
            a.findViewById(R.id.newcreateButton).performClick();
            waitFor(() -> error.equals(text(a, R.id.accountConfirm)));
        } finally {
            page.stop(0);
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        // Neither failure saves a login.
        assertFalse(pref().getBoolean("login", false));
    }

    @Test
    public void htmlPageReply_autoLoginShowsForm_loginFails() throws Exception {
        // The saved login would be valid, but htmlPageServer answers every call, so the automatic
        // login fails and the form shows.
        saveLogin("bob", "secret");
        server.stop();
        HttpServer page = htmlPageServer();
        try {
            LoginActivity a = open(LoginActivity.class, new Intent());
            waitFor(() -> a.findViewById(R.id.loginFrame).getVisibility() == View.VISIBLE);
            // Only the password is typed, since the form is filled with the saved account name.
            type(a, R.id.passEdit, "secret");
            a.findViewById(R.id.loginButton).performClick();
            waitFor(() -> a.getString(R.string.server_login_failure).equals(text(a, R.id.loginConfirm)));
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void newAccount_pictureNotAnImage_formShows_uploadFails() throws Exception {
        // A file whose bytes are text, not an image, so reading it as a picture fails.
        File pic = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write("not a picture".getBytes(StandardCharsets.UTF_8));
        }
        NewAccountActivity a = open(NewAccountActivity.class, uploadIntent(pic));
        waitFor(() -> a.findViewById(R.id.accountFrame).getVisibility() == View.VISIBLE);
        type(a, R.id.idEdit, "dave");
        type(a, R.id.nicknameEdit, "Dave");
        type(a, R.id.passEdit, "pw");
        ((CheckBox) a.findViewById(R.id.agreeTerms)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.uploadImage)).setChecked(true);
        a.findViewById(R.id.newcreateButton).performClick();
        // The failed upload is reported by a toast, which is what the test waits for.
        waitFor(() -> a.getString(R.string.server_upload_failure).equals(ShadowToast.getTextOfLatestToast()));
        // The account is still registered even though its upload failed.
        assertNotNull(server.account("dave"));
        assertFalse(assertStarted(a, ServerGalleryActivity.class).hasExtra("uploadsuccess")); // the upload's
        assertStarted(a, ServerGalleryActivity.class);             // the one the new account opened at once
        // Nothing is stored for the new account.
        assertTrue(server.photosOf("dave").isEmpty());
    }

    // ---- helpers ----

    private static String sha(String plain) throws Exception {
        // Appends a fixed suffix to the password and returns its SHA1 hex digest. The tests expect
        // this same value in the saved "sha" key and in the server's account.
        return SHA1.hexdigest(plain + "YOUR_PASSWORD_SALT");
    }

    private SharedPreferences pref() {
        // The preference file the screens keep the login in.
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    private void saveLogin(String account, String password) throws Exception {
        // Writes the keys a successful login leaves. commit writes before it returns, so the next
        // screen opened reads them.
        pref().edit().putString("account", account)
                .putString("sha", sha(password)).putBoolean("login", true).commit();
    }

    /** Stops the screen as another screen covering it does; true when its onStop tried to end the app. */
    private static boolean stopEndsApp(ActivityController<?> screen) {
        // A one-element array, so the anonymous manager below can record the attempt.
        boolean[] exit = {false};
        // Kept so the finally block can put the JVM's own manager back.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {         // keep the test JVM
            // An empty checkPermission allows everything else the test and Robolectric do.
            // checkExit records the call and throws, so the JVM keeps running.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { exit[0] = true; throw new SecurityException("exit"); }
        });
        try {
            // Pause, then stop: the order in which Android stops a screen when another covers it.
            screen.pause().stop();
        } finally {
            System.setSecurityManager(old);
        }
        return exit[0];
    }

    private File picture(int color) throws Exception {
        // A 60 by 80 bitmap filled with one colour, saved as a JPEG at quality 90. Different
        // colours only make the files differ.
        Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static Intent uploadIntent(File picture) {
        // "key" carries the picture path and "gallery_or_upload" set to true asks for the upload.
        // The file does not have to exist.
        return new Intent().putExtra("key", picture.getPath()).putExtra("gallery_or_upload", true);
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start and resume and makes the window visible. idle then runs posted
        // tasks such as the network dialog.
        T a = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
        idle();
        return a;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent assertStarted(Activity a, Class<?> cls) {
        // Consumes the most recent start still pending, so repeated calls walk back through the
        // starts.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // Only the class name is compared, not the package.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void idle() {
        // Runs every task already posted to the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks (AsyncTask, the stand-in) run and their results reach the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling on each pass delivers results that background threads posted to the main
            // looper before the condition is read.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The short sleep gives background threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /** A web server in the stand-in's place that answers every call with an HTML page and status 200. */
    static HttpServer htmlPageServer() throws IOException {
        // Binds port 80 on the loopback address. The tests that use it stop the PhotoApiServer
        // first.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact length, so the request itself succeeds and only the body,
            // an HTML page, is unlike a normal reply.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        return page;
    }
}
