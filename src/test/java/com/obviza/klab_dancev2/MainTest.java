/*
 * Tests the main screen under Robolectric: playing a song scored by two registered bands and
 * recorded in Firestore, song navigation and reload, the LED colour picker, the MP3 picker, and
 * the static chart and packet parsers. Each test starts from a reset app with one downloaded song
 * row and two bands known to the host. Scores and play counts are read back from Firestore after
 * driving the UI through host commands.
 */
package com.obviza.klab_dancev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The hub: a song played with the bands, scored and recorded; the LED colour; the MP3 picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MainTest {

    /**
     * Relative to the working directory. It is stored as an absolute path in the song row and
     * given as the chart to the first band, and MultiTest reuses it.
     */
    static final String KMD = "stubs/data/storage/kdance_contents/song0001.kmd";
    AppHost host = new AppHost();
    DBHelper db;

    @Before
    public void setUp() throws Exception {
        SplashTest.freshStart();
        SplashTest.grantAll();
        host.phone();
        db = new DBHelper(RuntimeEnvironment.getApplication());
        db.add(new MusicData("1", "Morning Steps", "t", "Band A", "a", "0:10", "null", "null", "2", "true", "song0001", "song0001.kmd",
                new File(KMD).getAbsolutePath(), "false", "null", "0", "null", "null", "null", "null", "null", "null", "true", "false", "0", "null", "null"));
        // Committed synchronously, so the user id and both band registrations are stored before
        // MainActivity is launched below.
        SplashTest.prefs().edit().putString("user_id", "player1@example.com")
                .putBoolean("kband_registered1", true).putString("kband_address1", "AA:BB:CC:DD:EE:01")
                .putBoolean("kband_registered2", true).putString("kband_address2", "AA:BB:CC:DD:EE:02").commit();
        // Only the first band is given the chart file and the second gets none, which is why the
        // play test expects player 1 to outscore player 2.
        host.command("band K-BAND-01 AA:BB:CC:DD:EE:01 " + KMD);
        host.command("band K-BAND-02 AA:BB:CC:DD:EE:02");
        host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.settle();
    }

    /**
     * Idling the main looper lets the Firestore get complete, because Task.getResult throws
     * IllegalStateException on a task that has not finished.
     */
    static DocumentSnapshot doc(String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("kdance_score").document(id).get();
        ShadowLooper.idleMainLooper();
        return task.getResult();
    }

    @Test
    public void playScoresEachBandAndRecordsThePlay() throws Exception {
        TextView score = host.front().findViewById(R.id.main_score);
        host.command("click main_play");
        host.command("wait 3500");
        // Partway through the song the text must read like "1P 37 A 2P 0 …": player 1 with a
        // nonzero score and a grade token, then player 2's score.
        assertTrue(score.getText().toString(), score.getText().toString().matches("1P [1-9]\\d* \\S+ +2P \\d+ \\S*"));
        host.command("wait 7000");

        DocumentSnapshot song = doc("song0001");
        assertEquals(1L, ((Number) song.get("playcount")).longValue());
        DocumentSnapshot record = doc("song0001_player1@example.com");
        // Splitting on whitespace gives [0]="1P", [1]=player 1 score, [2]=grade, [3]="2P",
        // [4]=player 2 score.
        String[] shown = score.getText().toString().split("\\s+");
        assertEquals(shown[2], record.get("grade"));
        // A tolerance of 0.05 allows for the displayed total being rounded against the stored
        // double.
        assertEquals(Double.parseDouble(shown[1]), (Double) record.get("total"), 0.05);
        assertTrue(Double.parseDouble(shown[1]) > Double.parseDouble(shown[4]));
        assertTrue((Integer) record.get("perfect") + (Integer) record.get("good") > 0);

        // The second play waits 10500 ms, the same as the 3500 + 7000 of the first, and must raise
        // playcount from 1 to 2.
        host.command("click main_play");
        host.command("wait 10500");
        assertEquals(2L, ((Number) doc("song0001").get("playcount")).longValue());
    }

    @Test
    public void songsMoveAsSwipingAllowsAndReloadAfterTheShop() throws Exception {
        TextView title = host.front().findViewById(R.id.main_title);
        db.add(new MusicData("2", "Night Jump", "t", "Band B", "a", "0:10", "null", "null", "4", "false", "song0002", "song0002.kmd",
                "null", "false", "null", "0", "x.mp3", "null", "null", "null", "null", "null", "true", "true", "3", "null", "null"));
        host.command("click main_next");
        assertEquals("Morning Steps - Band A", title.getText().toString());
        // Song 2 was added to the database after launch, so the index still holds one entry and
        // "next" stays on the first song.
        assertEquals(1, MainActivity.mIndexID.length);

        MainActivity.mReturnFromShop = true;
        MainActivity.mSwipeAlbumEnabled = false;
        // With the shop-return flag set, pausing and resuming the bottom activity rebuilds the
        // index from the database, giving two entries.
        host.stack.get(0).pause().resume();
        assertEquals(2, MainActivity.mIndexID.length);
        assertEquals("x.mp3", MainActivity.mIndexMP3[1]);
        // While album swiping is disabled, "next" keeps the current song even though a second one
        // is now indexed.
        host.command("click main_next");
        assertEquals("Morning Steps - Band A", title.getText().toString());
        MainActivity.mSwipeAlbumEnabled = true;
        host.command("click main_next");
        assertEquals("Night Jump - Band B", title.getText().toString());
    }

    @Test
    public void ledPickerSendsTheColourToEachBand() throws Exception {
        host.command("click main_led");
        host.command("click icon7");
        // Picking the eighth icon (icon7) must send LED value 7 to both registered bands.
        assertEquals(7, host.bandsInRange.get("AA:BB:CC:DD:EE:01").led);
        assertEquals(7, host.bandsInRange.get("AA:BB:CC:DD:EE:02").led);
    }

    @Test
    public void mp3PickerKeepsThePickedFileAndBackKeepsTheRow() throws Exception {
        host.command("click main_mp3");
        host.command("back");
        // Leaving the picker with back must not mark the song row as manually chosen.
        assertEquals("false", db.getData("1", "MP3_MANUAL"));
        host.command("click main_mp3");
        host.command("row 0");
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals("true", db.getData("1", "MP3_MANUAL"));
        assertEquals("content://media/external/audio/media/5", db.getData("1", "MP3_MANUAL_PATH"));
    }

    @Test
    public void kmdRowsAndBandNotificationsAreRead() throws Exception {
        File kmd = File.createTempFile("song", ".kmd");
        // The blank middle line is skipped, giving two rows. The first row is space-separated and
        // the second comma-separated, so both separators are accepted.
        Files.write(kmd.toPath(), "0 1 2 3 4 5 6 1 0\n\n1,-1,-2,-3,-4,-5,-6,1,1\n".getBytes());
        int[][] rows = MainActivity.readKmd(kmd.getPath());
        assertEquals(2, rows.length);
        assertArrayEquals(new int[]{1, -1, -2, -3, -4, -5, -6, 1, 1}, rows[1]);

        // The 13 bytes are one byte plus six little-endian shorts. Byte 200 must come back as 200
        // rather than -56, so it is read unsigned, while -300 must stay negative, so the shorts
        // are read signed.
        ByteBuffer packet = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 200).putShort((short) -300).putShort((short) 2).putShort((short) 3)
                .putShort((short) 4).putShort((short) 5).putShort((short) 32000);
        assertArrayEquals(new int[]{200, -300, 2, 3, 4, 5, 32000}, MainActivity.toRow(packet.array()));
    }
}
