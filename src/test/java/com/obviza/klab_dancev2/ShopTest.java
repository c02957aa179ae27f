/*
 * Tests the song shop reached from Main after sign-in: downloading, deleting and re-downloading
 * songs, unlocking a song bundled in a Play asset pack, purchase gating, storage failures, sorting
 * and search, and promo codes. Each test signs out and launches Main fresh. shop() signs in as a
 * given account and opens the shop, and downButton() locates a song's download button by its tag.
 * Results are checked in the local song database, the files directory, Firestore documents and
 * shown dialogs. tearDown clears the account and storage-directory properties so they cannot leak
 * into other tests.
 */
package com.obviza.klab_dancev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The shop (ShopActivity, ShopListAdapter, the promo code), reached from Main through the sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ShopTest {

    /**
     * The six files a free download must leave in the app's files directory for song 1.
     */
    static final String[] FILES = {"song0001.kmd", "song0001.png", "song0001_T.png", "song0001_T_KO.png", "song0001.mp3", "song0001.mp4"};
    AppHost host = new AppHost();
    DBHelper db;

    @Before
    public void setUp() {
        SplashTest.freshStart();
        SplashTest.grantAll();
        // Signed out before launch, so each test signs in again through shop().
        FirebaseAuth.getInstance().signOut();
        host.phone();
        db = new DBHelper(RuntimeEnvironment.getApplication());
        host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.settle();
    }

    @After
    public void tearDown() {
        System.clearProperty("app.account");
        System.clearProperty("storage.dir");
    }

    /**
     * Signs in as the given account from Main's shop button and expects ShopActivity to come to
     * the front.
     */
    void shop(String account) throws Exception {
        SplashTest.openAs(host, account, "main_shop", ShopActivity.class);
    }

    /**
     * Scans the "btndown" views in order and returns the first whose Integer tag equals the song
     * id. The loop ends only on a match, so the id must have a button.
     */
    View downButton(int id) {
        for (int i = 0; ; i++) {
            View button = host.find("btndown", i);
            if ((Integer) button.getTag() == id) {
                return button;
            }
        }
    }

    /**
     * Builds each row through the adapter with no recycled view and drops the title text up to and
     * including its first space. A title with no space is kept whole, since indexOf returns -1 and
     * substring(0) keeps everything. Titles are joined with a trailing ';', so two rows give
     * "A;B;".
     */
    String titles() {
        ListView list = host.front().findViewById(R.id.shoplistview);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.shoptitle)).getText().toString();
            titles.append(title.substring(title.indexOf(' ') + 1)).append(';');
        }
        return titles.toString();
    }

    /**
     * Idles the main looper so the Firestore get completes before getResult is called.
     */
    static DocumentSnapshot doc(String collection, String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        ShadowLooper.idleMainLooper();
        return task.getResult();
    }

    @Test
    public void freeSongDownloadsItsSixFilesThenDeletesThem() throws Exception {
        shop("player1@example.com");
        downButton(1).performClick();
        host.command("wait 3000");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        for (String f : FILES) {
            assertTrue(f, new File(dir, f).isFile());
        }
        assertEquals("true", db.getData("1", "DOWNLOAD"));
        assertEquals(new File(dir, "song0001.kmd").getPath(), db.getData("1", "KMD_PATH"));

        // Pressing the button again on a downloaded song deletes it: the flag returns to "false"
        // and the video file is gone.
        downButton(1).performClick();
        host.command("wait 4000");
        assertEquals("false", db.getData("1", "DOWNLOAD"));
        assertFalse(new File(dir, "song0001.mp4").exists());

        // Downloading a third time and returning must leave Main showing song 1 again.
        downButton(1).performClick();
        host.command("wait 3000");
        host.command("click backbtn");
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals("Morning Steps - Band A", ((TextView) host.front().findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void aBundledSongUnlocksAndPlaysFromTheAssetPack() throws Exception {
        // Fetches the asset pack and idles 11 seconds so the fetch can finish before the shop is
        // opened.
        AssetPackManagerFactory.getInstance(RuntimeEnvironment.getApplication()).fetch(Collections.singletonList("freeassetpack4"));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        SplashTest.prefs().edit().putBoolean("kband_registered1", true).putString("kband_address1", "AA:BB:CC:DD:EE:01").commit();
        host.command("band K-BAND-01 AA:BB:CC:DD:EE:01 stubs/data/assetpacks/freeassetpack4/kids7001.kmd");
        shop("player1@example.com");
        downButton(7001).performClick();
        host.command("wait 4000");
        assertEquals("true", db.getData("7001", "DOWNLOAD"));
        // The bundled song is marked downloaded without any video being copied into the files
        // directory, and Main then plays its audio from the asset pack path.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "kids7001.mp4").exists());

        host.command("click backbtn");
        assertTrue(MainActivity.mIndexMP3[0].endsWith("/freeassetpack4/kids7001.mp3"));
        host.command("click main_play");
        host.command("wait 11000");
        // The band was given the same chart the song uses, and the test expects a score of exactly
        // 100.0.
        assertTrue(((TextView) host.front().findViewById(R.id.main_score)).getText().toString().startsWith("1P 100.0 "));
        assertEquals(2, ((Number) doc("kdance_score", "kids7001").get("type")).intValue());
    }

    @Test
    public void paidSongDownloadsOnlyWhenBought() throws Exception {
        shop("player2@example.com");
        // Player 2 has not bought song 2, so its download button is disabled.
        assertFalse(downButton(2).isEnabled());
        host.command("click backbtn");
        FirebaseAuth.getInstance().signOut();
        // Marks song 2 as owned in the user's Firestore document, then signs in again so the shop
        // reads the updated ownership.
        FirebaseFirestore.getInstance().collection("kdance_user").document("player2@example.com").update("2", true);
        shop("player2@example.com");
        assertTrue(downButton(2).isEnabled());
        downButton(2).performClick();
        host.command("wait 3000");
        assertEquals("true", db.getData("2", "DOWNLOAD"));
    }

    @Test
    public void aSongWithItsFilesMissingFromStorageIsNotDownloaded() throws Exception {
        // Points storage at an empty temporary directory, so the song's files cannot be found and
        // the download must fail with a dialog.
        System.setProperty("storage.dir", Files.createTempDirectory("storage").toString());
        shop("player1@example.com");
        downButton(1).performClick();
        host.command("wait 3000");
        assertEquals("false", db.getData("1", "DOWNLOAD"));
        assertEquals(host.front().getString(R.string.downloadfail), ((TextView) host.find("dialog_content", 0)).getText().toString());
    }

    @Test
    public void sortCyclesAndSearchKeepsMatchingTitles() throws Exception {
        shop("player1@example.com");
        // Each click on the sort button moves to the next of three orders, checked here by the
        // visible titles.
        host.command("click listsort");
        assertEquals("Morning Steps;Kids Parade;Night Jump;", titles());
        host.command("click listsort");
        assertEquals("Kids Parade;Morning Steps;Night Jump;", titles());
        host.command("click listsort");
        assertEquals("Kids Parade;Night Jump;Morning Steps;", titles());
        host.command("text editSearch Night");
        assertEquals("Night Jump;", titles());
        // Clearing the search text restores all three songs.
        host.command("text editSearch");
        assertEquals(3, ((ListView) host.front().findViewById(R.id.shoplistview)).getAdapter().getCount());
    }

    /**
     * Opens the promo dialog, enters the code and confirms. After the wait it reads the result
     * dialog's text, then dismisses that dialog with the same left button.
     */
    String promo(String code) throws Exception {
        host.command("click promo_btn");
        host.command("text promo_edit " + code);
        host.command("click left_btn");
        host.command("wait 500");
        String text = ((TextView) host.find("dialog_content", 0)).getText().toString();
        host.command("click left_btn");
        return text;
    }

    @Test
    public void promoCodeAddsCreditOnceAndBadCodesAreRefused() throws Exception {
        shop("player1@example.com");
        // The seeded code is already used. Resetting "used" to false lets the same code succeed
        // once.
        assertEquals(host.front().getString(R.string.promo_errorused), promo("KD1PROMO0000000001"));
        FirebaseFirestore.getInstance().collection("kdance_promo_KD1").document("KD1PROMO0000000001").update("used", false);
        assertEquals(host.front().getString(R.string.promo_ok), promo("KD1PROMO0000000001"));
        // The added credit of 5 must appear in both the local preferences and the user's Firestore
        // document, and the code must be marked used.
        assertEquals(5, SplashTest.prefs().getInt("credit", 0));
        assertEquals(5, ((Number) doc("kdance_user", "player1@example.com").get("credit")).intValue());
        assertEquals(true, doc("kdance_promo_KD1", "KD1PROMO0000000001").get("used"));

        // A code with another prefix and a shorter code both get the generic error, and neither
        // changes the credit.
        assertEquals(host.front().getString(R.string.promo_error), promo("KD2PROMO0000000001"));
        assertEquals(host.front().getString(R.string.promo_error), promo("KD1SHORT"));
        assertEquals(5, SplashTest.prefs().getInt("credit", 0));
    }
}
