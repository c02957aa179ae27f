/*
 * Drives the app through AppHost from a freshly launched Main screen and checks sign-in, account
 * creation and the profile screen. It does this by reading the Firestore user documents and the
 * shared preferences back afterwards. Each test starts signed out, and the account a sign-in uses
 * comes from the app.account system property that signIn sets and tearDown clears. Screen actions
 * go through host.command, which settles the activity stack after every step, so an assertion on
 * host.front() sees the screen the app has moved to.
 */
package com.obviza.klab_dancev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.obviza.klab_dancev2.Common.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in and the account (LoginActivity) and the profile (UserActivity), as Main opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AccountTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own host with an
     * empty activity stack.
     */
    AppHost host = new AppHost();

    @Before
    public void setUp() {
        // The SplashTest helpers, the sign-out and phone() all run before the launch, so Main is
        // created with them in place; -1 marks Main as not started for a result.
        SplashTest.freshStart();
        SplashTest.grantAll();
        FirebaseAuth.getInstance().signOut();
        host.phone();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        // Runs queued main-thread work and follows any activity Main starts on its own before a
        // test acts.
        host.settle();
    }

    @After
    public void tearDown() {
        // Cleared after each test so the account one test signs in with cannot carry into the
        // next.
        System.clearProperty("app.account");
    }

    /**
     * Reads a user document straight from Firestore; idling the main looper first lets the read
     * finish, since getResult needs a completed task.
     */
    static DocumentSnapshot user(String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("kdance_user").document(id).get();
        ShadowLooper.idleMainLooper();
        return task.getResult();
    }

    /**
     * Sets the account before tapping the shop entry on Main; the 500 ms wait lets sign-in, the
     * Firestore writes and the next screen complete.
     */
    void signIn(String account) throws Exception {
        System.setProperty("app.account", account);
        host.command("click main_shop");
        host.command("wait 500");
    }

    @Test
    public void firstSignInCreatesTheAccountAndOpensTheShop() throws Exception {
        signIn("new@example.com");
        assertEquals(ShopActivity.class, host.front().getClass());
        DocumentSnapshot doc = user("new@example.com");
        assertEquals(false, doc.get("unlimited"));
        assertEquals(0, ((Number) doc.get("credit")).intValue());
        assertEquals(10, ((Number) doc.get("change_count")).intValue());
        assertEquals(CommonUtils.getDevicesUUID(RuntimeEnvironment.getApplication()), doc.get("device_imei"));
        assertNotNull(doc.getTimestamp("recent_time"));
        assertEquals("new@example.com", SplashTest.prefs().getString("user_id", ""));
    }

    @Test
    public void existingAccountReachesPreferencesAndBoughtSongs() throws Exception {
        // Relies on player2 already having a document with recent_time; the value is captured
        // before sign-in so the final check proves the sign-in rewrote it.
        long before = user("player2@example.com").getTimestamp("recent_time").toDate().getTime();
        // Marks the account unlimited with 5 credits and sets field "2" true; the asserts expect
        // that field to appear as song 2 BOUGHT in the local database while song 1, not set, stays
        // "false".
        FirebaseFirestore.getInstance().collection("kdance_user").document("player2@example.com").update("unlimited", true, "credit", 5, "2", true);
        signIn("player2@example.com");
        assertEquals(ShopActivity.class, host.front().getClass());
        assertEquals(5, SplashTest.prefs().getInt("credit", 0));
        assertTrue(SplashTest.prefs().getBoolean("unlimited", false));
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        assertEquals("true", db.getData("2", "BOUGHT"));
        assertEquals("false", db.getData("1", "BOUGHT"));
        DocumentSnapshot doc = user("player2@example.com");
        assertEquals(CommonUtils.getDevicesUUID(RuntimeEnvironment.getApplication()), doc.get("device_imei"));
        Timestamp recent = doc.getTimestamp("recent_time");
        assertTrue(recent.toDate().getTime() > before);
    }

    @Test
    public void cancelledSignInClosesBackToMain() throws Exception {
        // With an empty account the test expects the sign-in screen to stay up, where left_btn
        // cancels it and settle returns to Main with nobody signed in.
        signIn("");
        host.command("click left_btn");
        assertEquals(MainActivity.class, host.front().getClass());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    void profile(String account) throws Exception {
        SplashTest.openAs(host, account, "main_user", UserActivity.class);
    }

    /**
     * Searches only the front activity's views; views inside a dialog are reached with host.find,
     * which looks in a showing dialog first.
     */
    String text(int id) {
        return ((TextView) host.front().findViewById(id)).getText().toString();
    }

    String nickResult() throws Exception {
        return ((TextView) host.find("nickeditresult", 0)).getText().toString();
    }

    @Test
    public void profileSavesAFreeNicknameAndRefusesTakenBadOrEmptyOnes() throws Exception {
        profile("player2@example.com");
        assertEquals("player2@example.com", text(R.id.user_acctext));
        assertEquals("Dancer2", text(R.id.user_nicktext));
        // Opens the nickname editor; every check that follows runs in this one editing session.
        host.command("click user_nickmodify2");

        // Each candidate needs check_btn; a taken name shows the refusal text and keeps save_btn
        // disabled.
        host.command("text nickedittxt TakenName");
        host.command("click check_btn");
        assertEquals(host.front().getString(R.string.nickeditverifynok), nickResult());
        assertFalse(host.find("save_btn", 0).isEnabled());
        host.command("text nickedittxt x009sexy");
        host.command("click check_btn");
        assertEquals(host.front().getString(R.string.nickbadword), nickResult());
        // A lone Hangul compatibility jamo (U+3131) before Latin letters gets the Korean-specific
        // refusal, while whole Hangul syllables below are accepted.
        host.command("text nickedittxt \u3131abc");
        host.command("click check_btn");
        assertEquals(host.front().getString(R.string.nickbadwordkor), nickResult());
        // The field's input handling leaves it empty for a name with '!', so the whole entry is
        // rejected rather than only the symbol dropped.
        host.command("text nickedittxt Dancer!");
        assertEquals("", ((TextView) host.find("nickedittxt", 0)).getText().toString());
        host.command("text nickedittxt \ub098\ube44");
        assertEquals("\ub098\ube44", ((TextView) host.find("nickedittxt", 0)).getText().toString());
        // Clearing the field disables both buttons, so an empty nickname can be neither checked
        // nor saved.
        host.command("text nickedittxt");
        assertFalse(host.find("check_btn", 0).isEnabled());
        assertFalse(host.find("save_btn", 0).isEnabled());

        // Save follows a successful check; the new name must then show on screen, in preferences
        // and in Firestore.
        host.command("text nickedittxt NewDancer");
        host.command("click check_btn");
        host.command("click save_btn");
        assertEquals("NewDancer", text(R.id.user_nicktext));
        assertEquals("NewDancer", SplashTest.prefs().getString("user_nickname", ""));
        assertEquals("NewDancer", user("player2@example.com").get("user_nickname"));
    }

    @Test
    public void firstSignInFromTheProfileCreatesTheAccount() throws Exception {
        // Opening the profile with an unknown account also creates the document, with the same
        // change_count of 10 as the shop sign-in.
        profile("new@example.com");
        assertEquals("new@example.com", text(R.id.user_acctext));
        assertEquals(10, ((Number) user("new@example.com").get("change_count")).intValue());
    }

    @Test
    public void backWaitsForNicknameAndIconAndThePickedIconIsSaved() throws Exception {
        signIn("new@example.com");
        // Back from the shop to Main before opening the profile of the account just created.
        host.command("click backbtn");
        profile("new@example.com");
        // Back is held on the profile: UserActivity stays in front, and left_btn closes what it
        // shows instead.
        host.command("click user_backbtn");
        assertEquals(UserActivity.class, host.front().getClass());
        host.command("click left_btn");

        host.command("click user_nickmodify2");
        host.command("text nickedittxt NewDancer");
        host.command("click check_btn");
        host.command("click save_btn");
        // user_nickmodify1 opens the icon choice; tapping icon5 stores 5 both in Firestore and in
        // preferences.
        host.command("click user_nickmodify1");
        host.command("click icon5");
        assertEquals(5, ((Number) user("new@example.com").get("user_icon")).intValue());
        assertEquals(5, SplashTest.prefs().getInt("user_icon", 0));
        // With nickname and icon set, back now leaves the profile for Main, and the stack still
        // holds an activity.
        host.command("click user_backbtn");
        assertEquals(MainActivity.class, host.front().getClass());
        assertFalse(host.stack.isEmpty());
    }
}
