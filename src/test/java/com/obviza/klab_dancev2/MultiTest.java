/*
 * Tests the multiplayer lobby and waiting room against Firebase Realtime Database data under
 * ZLING_MULTIPLAY/MULTICHANNEL. Setup gives the user one held song, a nickname and an icon, and an
 * account system property. It goes from Main through the shop and back before opening the lobby,
 * which must show two rooms. Tests write room and player nodes directly to simulate other players,
 * then check what the lobby or room shows, where the app navigates, and which nodes it writes or
 * deletes. tearDown clears the account and signs out, so every test starts signed out.
 */
package com.obviza.klab_dancev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/** Multiplayer rooms: the lobby (MultiChannelLoader) and the waiting room (MultiChannelInsideLoader), from Main. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MultiTest {

    AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        SplashTest.freshStart();
        SplashTest.grantAll();
        host.phone();
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Only song 1 is held locally, so a room built on any other song counts as not held.
        db.add(new MusicData("1", "Morning Steps", "t", "Band A", "a", "0:10", "null", "null", "2", "true", "song0001", "song0001.kmd",
                new File(MainTest.KMD).getAbsolutePath(), "false", "null", "0", "stubs/data/storage/kdance_contents/song0001.mp3",
                "null", "null", "null", "null", "null", "true", "false", "0", "null", "null"));
        SplashTest.prefs().edit().putString("user_nickname", "Me").putInt("user_icon", 4).commit();
        // Read as the signed-in account. It is cleared in tearDown so it cannot leak into other
        // test classes.
        System.setProperty("app.account", "player1@example.com");
        host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.settle();
        host.command("click main_shop");
        host.command("click backbtn");
        host.command("click main_multi");
        assertEquals(MultiChannelLoader.class, host.front().getClass());
    }

    @After
    public void tearDown() {
        System.clearProperty("app.account");
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The parent node of every room. Each room has channel_info and channel_user children.
     */
    static DatabaseReference rooms() {
        return FirebaseDatabase.getInstance().getReference().child("ZLING_MULTIPLAY").child("MULTICHANNEL");
    }

    /**
     * A one-element array carries the value out of the anonymous listener, since captured locals
     * must be effectively final. Idling the main looper delivers the callback first. Returns null
     * when the node is absent or the read is cancelled, because onCancelled leaves the slot empty.
     */
    static Object value(DatabaseReference ref) {
        Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    /**
     * Counts the adapter rows of the front activity's android.R.id.list, which serves both the
     * lobby's room list and the room's player list.
     */
    int rows() {
        return ((ListView) host.front().findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void joiningARoomWhoseSongIsNotHeldIsRefused() throws Exception {
        // The lobby starts with two rooms, and row 0's song is "Night Jump", which this user does
        // not hold.
        assertEquals(2, rows());
        host.command("row 0");
        assertEquals(MultiChannelLoader.class, host.front().getClass());
        // A refused join stays in the lobby and toasts the song title followed by the no-contents
        // message.
        assertEquals("Night Jump " + host.front().getString(R.string.multinocontents), ShadowToast.getTextOfLatestToast());
    }

    /**
     * getChildAt indexes the laid-out child views, not adapter positions, so the row must
     * currently be on screen.
     */
    TextView rowTitle(int row) {
        return (TextView) ((ListView) host.front().findViewById(android.R.id.list)).getChildAt(row).findViewById(R.id.channeltitle);
    }

    @Test
    public void aFullRoomIsRefusedAndTheRoomAfterItStillOpens() throws Exception {
        // Seven more players pushed into ROOM1 must make the lobby mark that room as full.
        for (int i = 0; i < 7; i++) {
            rooms().child("ROOM1").child("channel_user").push().setValue(new MultiUser("", "P" + i, 1L, 0L, "", false, false));
        }
        host.command("wait 200");
        assertTrue(rowTitle(0).getText().toString().endsWith("(" + host.front().getString(R.string.multiroomfull) + ")"));
        assertTrue(rowTitle(1).getText().toString().endsWith("(" + host.front().getString(R.string.multinotstarted) + ")"));
        host.command("row 0");
        assertEquals(MultiChannelLoader.class, host.front().getClass());
        // A full room is refused with a toast, while the next room, not yet started, still opens
        // the waiting room.
        assertEquals("Night Jump " + host.front().getString(R.string.multifull), ShadowToast.getTextOfLatestToast());
        host.command("row 1");
        assertEquals(MultiChannelInsideLoader.class, host.front().getClass());
    }

    @Test
    public void theLobbyStopsListeningWhileARoomIsOpenAlsoAfterReturning() throws Exception {
        // Captured before navigating, so the count below is read from the same lobby list
        // instance.
        ListView lobby = host.front().findViewById(android.R.id.list);
        host.command("row 1");
        host.command("click singlechannel_quit");
        assertEquals(MultiChannelLoader.class, host.front().getClass());
        host.command("row 1");
        // Written while a room is open after a second visit. The lobby list must stay at two
        // rooms, which shows its listener is not re-attached on return.
        rooms().child("ROOM3").child("channel_info").setValue(new MultiChannel("-K3", "Dancer4", "Night Jump", "Night Jump KO", 2L, 1790000200000L, 1L, false));
        host.command("wait 200");
        assertEquals(2, lobby.getAdapter().getCount());
    }

    @Test
    public void aGuestJoinsARoomOfAHeldSongAndTogglesReady() throws Exception {
        host.command("row 1");
        assertEquals(MultiChannelInsideLoader.class, host.front().getClass());
        // Joining someone else's room leaves the master flag false.
        assertFalse(MainActivity.CHANNEL_MASTER);
        assertEquals(2, rows());
        host.command("click singlechannel_userbtn");
        host.command("wait 200");
        // The ready toggle writes userready = true under this player's CHANNEL_UID node in ROOM2,
        // and the button then offers the cancel text.
        assertEquals(true, value(rooms().child("ROOM2").child("channel_user").child(MainActivity.CHANNEL_UID).child("userready")));
        assertEquals(host.front().getString(R.string.multiuserreadycancel), ((TextView) host.find("singlechannel_userbtn", 0)).getText().toString());
    }

    @Test
    public void aGuestMovesToMainWhichPlaysTheSongWhenTheMasterStarts() throws Exception {
        host.command("row 1");
        // Status 3 written by the master's side is enough to move a guest to Main, which starts
        // with a score of "0".
        rooms().child("ROOM2").child("channel_info").child("status").setValue(3);
        host.command("wait 200");
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals("0", ((TextView) host.front().findViewById(R.id.main_score)).getText().toString());
    }

    @Test
    public void masterStartsOnlyWhenAllAreReadyAndMainPlaysTheSong() throws Exception {
        // Creating a room makes this user its master, with CHANNEL_NAME as the room key shown
        // after "#", and the player list holds only the master.
        host.command("click channelcreate");
        assertEquals(MultiChannelInsideLoader.class, host.front().getClass());
        String room = MainActivity.CHANNEL_NAME;
        assertTrue(((TextView) host.front().findViewById(R.id.singlechannel_id)).getText().toString().contains("#" + room));
        assertEquals(1, rows());
        assertTrue(MainActivity.CHANNEL_MASTER);

        DatabaseReference guest = rooms().child(room).child("channel_user").push();
        guest.setValue(new MultiUser("", "Guest", 9L, 0L, "", false, false));
        host.command("wait 200");
        assertEquals(2, rows());
        // The master's start button stays disabled while any guest is not ready.
        assertFalse(host.find("singlechannel_userbtn", 0).isEnabled());

        guest.child("userready").setValue(true);
        host.command("wait 200");
        assertTrue(host.find("singlechannel_userbtn", 0).isEnabled());
        // Once all guests are ready, starting moves the master to Main with CHANNEL_STATUS set to
        // 3.
        host.command("click singlechannel_userbtn");
        host.command("wait 500");
        assertEquals(MainActivity.class, host.front().getClass());
        assertEquals(3L, MainActivity.CHANNEL_STATUS);
        assertEquals("0", ((TextView) host.front().findViewById(R.id.main_score)).getText().toString());
    }

    @Test
    public void masterRemovesAPlayerAndQuittingDeletesTheRoom() throws Exception {
        host.command("click channelcreate");
        String room = MainActivity.CHANNEL_NAME;
        DatabaseReference guest = rooms().child(room).child("channel_user").push();
        guest.setValue(new MultiUser("", "Guest", 9L, 0L, "", false, false));
        rooms().child(room).child("channel_user").push().setValue(new MultiUser("", "Guest2", 8L, 0L, "", false, false));
        host.command("wait 200");
        // Removes the guest in row 1, the first one pushed, and records 1 as the selected button.
        host.command("click channelcancel 1");
        host.command("wait 200");
        assertEquals(1, ((MultiChannelInsideLoader) host.front()).mBtnIdSelected);
        assertNull(value(guest));
        // The Realtime Database returns a node with children as a Map. Two entries remain: the
        // master and Guest2.
        assertEquals(2, ((Map<?, ?>) value(rooms().child(room).child("channel_user"))).size());
        assertEquals(2, rows());

        host.command("click singlechannel_quit");
        // The master quitting deletes the whole room node, not just its own entry.
        assertNull(value(rooms().child(room)));
    }
}
