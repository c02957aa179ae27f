/*
 * Robolectric tests walk the app's first screens: the intro video and its permission prompt, the
 * title screen's update check, song catalogue sync, asset pack download and band registration, and
 * the band scan screen's result. Each test builds its screen, runs posted work by idling or
 * advancing the main looper, presses buttons on dialogs found through dialogTitled, and checks
 * started screens, results, toasts and the KDance_Pref preferences. setUp resets the shared
 * singletons before every test so that server data, pack downloads and listeners from one test do
 * not carry over. The download test's timings depend on the asset pack manager's one-second steps.
 */
package com.obviza.klab_dancev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.Collections;

/** The intro (SplashActivity), the title screen (SplashActivity2) and the band scan (BTScanSimple). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * grantAll grants exactly this list, so a screen that checks any other permission still sees
     * it denied.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /** A new app start: the replacements' data read again, the store's downloads forgotten. */
    static void freshStart() {
        FirebaseFirestore.reset();
        FirebaseDatabase.reset();
        // Only the cached manager is dropped; the next getInstance builds one with an empty
        // progress map and no listeners.
        AssetPackManagerFactory.reset();
    }

    static void grantAll() {
        // Applied to the application's shadow, so permission checks by every activity built
        // afterwards see these as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * Searches every dialog shown since the test began, dismissed ones included, and keeps the
     * last match, so a prompt shown a second time is the one returned; null when none matches.
     */
    static Dialog dialogTitled(String title) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.dialog_title);
            if (t != null && t.getText().toString().equals(title)) {
                found = d;
            }
        }
        return found;
    }

    /** The next screen that the activity started, past the permission prompts. */
    static String nextScreen(Activity activity) {
        // Each call takes intents off Robolectric's queue of started activities, so intents it
        // skips or returns are gone for later calls.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                return i.getComponent().getClassName();
            }
        }
        return null;
    }

    /** Opens a screen from Main's button, with the sign-in stand-in set to the account. */
    static void openAs(AppHost host, String account, String button, Class<?> screen) throws Exception {
        // Set before the click because the sign-in screen reads app.account when created and
        // answers at once; an empty value gives a cancelled result.
        System.setProperty("app.account", account);
        host.command("click " + button);
        host.command("wait 500");
        assertEquals(screen, host.front().getClass());
    }

    static SharedPreferences prefs() {
        // The file the screens keep band registration in; keys end in the player slot, so
        // kband_registered1 is 1P.
        return RuntimeEnvironment.getApplication().getSharedPreferences("KDance_Pref", Activity.MODE_PRIVATE);
    }

    @Before
    public void setUp() {
        // Runs before AppHost is set up, so the host starts from the reset singletons.
        freshStart();
        new AppHost().phone();
    }

    @Test
    public void introAsksForPermissionsUntilAllAreGranted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoView video = splash.findViewById(R.id.videoView);
        // Robolectric plays no video, so the intro's end is simulated by calling the listener the
        // activity set.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Dialog dialog = dialogTitled(splash.getString(R.string.permission_title));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.left_btn).performClick();
        // Read back so the answers below match exactly the permissions and order the activity
        // asked for.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        // PERMISSION_DENIED is -1, so every answer is a refusal.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(0, asked, denied);
        assertTrue(dialogTitled(splash.getString(R.string.permission_title)).isShowing());
        // A refusal keeps the app on the intro: the prompt shows again and no next screen starts.
        assertNull(nextScreen(splash));

        // Makes the app's own permission checks agree with the all-granted answer sent next.
        grantAll();
        // A new int array holds zeros, and 0 is PERMISSION_GRANTED, so this reports every
        // permission as allowed.
        splash.onRequestPermissionsResult(0, asked, new int[asked.length]);
        assertEquals(SplashActivity2.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void updateDialogShowsOnlyForANewerServerVersion() {
        SplashActivity2 title = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // Runs work the screen posted during setup, so its update check has finished before the
        // dialog is looked for.
        ShadowLooper.idleMainLooper();
        assertNull(dialogTitled(title.getString(R.string.appupdate_title)));

        // Written after the first screen's check, so a second screen is built for its own check to
        // read app_version 2.
        FirebaseFirestore.getInstance().collection("kdance_music").document("0000").set(Collections.singletonMap("app_version", 2L));
        title = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog update = dialogTitled(title.getString(R.string.appupdate_title));
        assertTrue(update.isShowing());
        update.findViewById(R.id.right_btn).performClick();
        assertFalse(update.isShowing());
    }

    @Test
    public void catalogueSyncAddsNewSongsKeepsLocalRowsAndDropsHiddenOnes() {
        // Rows stored before the title screen exists form the local catalogue its sync merges with
        // the server's.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.add(new MusicData("2", "t", "t", "a", "a", "0:40", "null", "null", "4", "false", "song0002", "song0002.kmd",
                "null", "false", "null", "0", "null", "null", "null", "null", "null", "null", "true", "true", "3", "null", "null"));
        db.add(new MusicData("3", "t", "t", "a", "a", "0:30", "null", "null", "1", "true", "song0003", "song0003.kmd",
                "null", "false", "null", "0", "null", "null", "null", "null", "null", "null", "false", "false", "0", "null", "null"));

        Robolectric.buildActivity(SplashActivity2.class).setup();
        ShadowLooper.idleMainLooper();

        // Song 1 was not stored locally, so its title and DOWNLOAD false must come from the sync.
        assertEquals("Morning Steps", db.getData("1", "TITLE"));
        assertEquals("false", db.getData("1", "DOWNLOAD"));
        // Song 2 keeps its local title and DOWNLOAD value, so the sync must not overwrite those
        // fields of an existing row.
        assertEquals("true", db.getData("2", "DOWNLOAD"));
        assertEquals("t", db.getData("2", "TITLE"));
        // getData gives null for a missing row, so song 3 must have been removed.
        assertNull(db.getData("3", "TITLE"));
        assertEquals("2", db.getData("9000", "COUNT"));
    }

    @Test
    public void enterWaitsForTheAssetPackThenOpensMain() {
        prefs().edit().putBoolean("kband_registered1", true).putString("kband_address1", "AA:BB:CC:DD:EE:01").commit();
        ActivityController<SplashActivity2> controller = Robolectric.buildActivity(SplashActivity2.class).create().start();
        SplashActivity2 title = controller.get();
        // Read between start and postCreate, before later lifecycle steps can release or replace
        // the player in that field.
        MediaPlayer created = ReflectionHelpers.getField(title, "mMP3Player");
        controller.postCreate(null).resume().visible();
        // END is the state after release(), so the player made at create must be released by the
        // time the screen is visible.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created).getState());
        ShadowLooper.idleMainLooper();
        // Accepting the download prompt starts the pack fetch, which only begins if the pack's
        // source folder exists.
        dialogTitled(title.getString(R.string.resource_down_title)).findViewById(R.id.left_btn).performClick();

        // The first step comes one second after the fetch and then one per second up to ten, so
        // five seconds in the pack is halfway through downloading.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TextView text = title.findViewById(R.id.progressBarText);
        assertTrue(text.getText().toString().startsWith(title.getString(R.string.resource_downloading)));
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(title.getString(R.string.resource_downloading_toast), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(title));

        // Twelve seconds in total passes the tenth step at ten seconds, where the pack is copied
        // and reported COMPLETED.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(title.getString(R.string.resource_complete), text.getText().toString());
        assertEquals(100, ((ProgressBar) title.findViewById(R.id.progressBar)).getProgress());
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(MainActivity.class.getName(), nextScreen(title));
    }

    @Test
    public void bandScanSavesThePickedBandForItsPosition() {
        grantAll();
        // POS 1001 is expected to save the band under the slot-2 keys; the title test uses 1000
        // for 1P.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BTScanSimple.class).putExtra("POS", 1001);
        BTScanSimple scan = Robolectric.buildActivity(BTScanSimple.class, intent).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(phone).setName("Headset");
        BluetoothDevice band = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(band).setName("K-BAND-02");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Arguments are the device, no scan record, a signal strength of -50 dBm and a
            // timestamp.
            callback.onScanResult(1, new ScanResult(phone, null, -50, 0));
            callback.onScanResult(1, new ScanResult(band, null, -50, 0));
        }
        ListView list = scan.findViewById(R.id.bt_list);
        // Only the K-BAND device is expected in the list, not the one named Headset.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("K-BAND-02", result.getStringExtra("BTNAME"));
        assertEquals("AA:BB:CC:DD:EE:02", result.getStringExtra("BTADD"));
        assertEquals(1001, result.getIntExtra("BTPOS", 0));
        assertTrue(prefs().getBoolean("kband_registered2", false));
        // Slot 1 stays unregistered, so the pick is saved only under the slot POS 1001 selects.
        assertFalse(prefs().getBoolean("kband_registered1", false));
        assertEquals("AA:BB:CC:DD:EE:02", prefs().getString("kband_address2", ""));
    }

    @Test
    public void bandScanWithNothingFoundIsCancelled() {
        grantAll();
        BTScanSimple scan = Robolectric.buildActivity(BTScanSimple.class).setup().get();
        // Eleven seconds are expected to pass the screen's scan time, after which it gives up with
        // no band.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    @Test
    public void titleShowsTheScanResultAndRemovesABand() {
        ActivityController<SplashActivity2> controller = Robolectric.buildActivity(SplashActivity2.class).setup();
        SplashActivity2 title = controller.get();
        // Request code 3000 is the band scan's; a cancelled result shows the no-band dialog.
        shadowOf(title).callOnActivityResult(3000, Activity.RESULT_CANCELED, null);
        assertTrue(dialogTitled(title.getString(R.string.bandsearch_no_title)).isShowing());

        prefs().edit().putBoolean("kband_registered1", true).putString("kband_name1", "K-BAND-01")
                .putString("kband_address1", "AA:BB:CC:DD:EE:01").commit();
        Intent data = new Intent().putExtra("BTNAME", "K-BAND-01").putExtra("BTADD", "AA:BB:CC:DD:EE:01").putExtra("BTPOS", 1000);
        // Pausing first and resuming after matches Android, which delivers onActivityResult before
        // onResume.
        controller.pause();
        shadowOf(title).callOnActivityResult(3000, Activity.RESULT_OK, data);
        controller.resume();
        TextView content = dialogTitled(title.getString(R.string.bandsearch_ok_title)).findViewById(R.id.dialog_content);
        assertTrue(content.getText().toString().startsWith("1P - AA:BB:CC:DD:EE:01"));
        assertEquals("01", ((TextView) title.findViewById(R.id.bt_1ptext)).getText().toString());

        title.findViewById(R.id.bt_1p).performClick();
        // Confirming removal clears slot 1: registration false, the name reset to K-BAND-FF FF and
        // the 1P label emptied.
        dialogTitled(title.getString(R.string.band_remove_title)).findViewById(R.id.left_btn).performClick();
        assertNotNull(dialogTitled(title.getString(R.string.bandsearch_del_title)));
        assertFalse(prefs().getBoolean("kband_registered1", true));
        assertEquals("K-BAND-FF FF", prefs().getString("kband_name1", ""));
        assertEquals("", ((TextView) title.findViewById(R.id.bt_1ptext)).getText().toString());
    }
}
