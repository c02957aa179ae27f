/*
 * Keeps the downloaded songs in three parallel static arrays indexed by mCurrent, rebuilt by
 * loadSongs from DBHelper whenever a flag or a picked MP3 calls for it. Each registered band slot
 * binds its own service class. mGattReceiver first finds each band's notify and write
 * characteristics, then, during play, queues the motion rows that arrive from each band's address.
 * playSong must read the song's .kmd rows and run DoPreProcess before the one-second tick starts.
 * Each tick hands the queued rows to PerformanceRMain, and after the last second endPlay shows the
 * totals and sends the 1P result to Firestore.
 */
package com.obviza.klab_dancev2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.firebase.firestore.FirebaseFirestore;
import com.obviza.klab_dancev2.Common.CommonUtils;
import com.obviza.klab_dancev2.Common.SbandCommonData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The hub after the title screen: the downloaded songs, a song played with the bands and scored by
 * PerformanceRMain, the LED colour and the MP3 picker. Its static fields are the hand-offs that
 * the other screens read and write.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "KLAB_Main";
    /**
     * Request code for FileLoader; a result code of the same value, 1001, carries the picked MP3
     * back.
     */
    private static final int FILE_LOADER = 1001;
    /**
     * Request code for MultiChannelLoader; a result code equal to this value starts the chosen
     * song here.
     */
    private static final int MULTI_CHANNEL = 2000;
    public static int mGlobalWidth;
    public static int mGlobalHeight;
    /**
     * -1 means no colour has been chosen yet; sendLedColor sends nothing for 0 or below.
     */
    public static int mGlobalLEDColor = -1;
    public static boolean mSwipeAlbumEnabled = true;
    public static boolean mIsAlbumResetNeed;
    public static boolean mReturnFromShop;
    /**
     * Parallel to mIndexMP3 and mIndexMP3ManualPath; the one-entry defaults with id 0 mean there
     * is no song.
     */
    public static int[] mIndexID = {0};
    public static String[] mIndexMP3 = {"null"};
    public static String[] mIndexMP3ManualPath = {"null"};
    public static String CHANNEL_NAME = "";
    public static String CHANNEL_UID = "";
    public static String CHANNEL_NICK = "";
    public static long CHANNEL_ICON;
    public static boolean CHANNEL_MASTER;
    public static long CHANNEL_STATUS;
    public static boolean CHANNEL_FULL;
    public static String CHANNEL_FIXED_TITLE = "";
    public static int CHANNEL_INDEXID;
    public static String CHANNEL_TITLE = "";
    public static String CHANNEL_TITLEKO = "";
    public static String CHANNEL_ARTIST = "";
    public static String CHANNEL_ARTISTKO = "";
    public static boolean CHANNEL_VERSE;
    public FirebaseFirestore db;
    private DBHelper dbHelper;
    private final PerformanceRMain mPerformance = new PerformanceRMain();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurrent;
    private TextView mTitleText;
    private TextView mScoreText;
    private VideoView mVideoView;
    private MediaPlayer mMP3Player;
    private CustomLedChange mLedDialog;
    /** Per player (index 0 = 1P, 1 = 2P): band address, service, write characteristic, rows of this second. */
    private final String[] mBandAddress = new String[2];
    private final BluetoothLeService1[] mBandService = new BluetoothLeService1[2];
    private final BluetoothGattCharacteristic[] mBandWrite = new BluetoothGattCharacteristic[2];
    /**
     * Filled by mGattReceiver during play and emptied by mSecondTick each second; onCreate adds
     * one list per player.
     */
    private final List<List<int[]>> mBandRows = new ArrayList<>();
    private boolean mPlaying;
    /**
     * Seconds scored so far in the current play, which is also the second index passed to the
     * scoring calls.
     */
    private int mPlaySec;
    /**
     * Number of one-second sections in the song, taken from the last .kmd row.
     */
    private int mPlaySections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "kill" intent only closes this screen and nothing below is set up, which is why
        // onDestroy checks dbHelper.
        if ("kill".equals(getIntent().getStringExtra("state"))) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Cleared here so that getFirstOpenPreferences reads false from now on.
        getSharedPreferences(preference_name, MODE_PRIVATE).edit().putBoolean("first_open", false).commit();
        db = FirebaseFirestore.getInstance();
        dbHelper = new DBHelper(this);
        mTitleText = findViewById(R.id.main_title);
        mScoreText = findViewById(R.id.main_score);
        mVideoView = findViewById(R.id.main_video);
        // One row queue per player: index 0 for 1P and 1 for 2P.
        mBandRows.add(new ArrayList<>());
        mBandRows.add(new ArrayList<>());

        findViewById(R.id.main_prev).setOnClickListener(v -> moveSong(-1));
        findViewById(R.id.main_next).setOnClickListener(v -> moveSong(1));
        findViewById(R.id.main_play).setOnClickListener(v -> playSong());
        findViewById(R.id.main_shop).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.main_user).setOnClickListener(v -> startActivity(new Intent(this, UserActivity.class)));
        findViewById(R.id.main_multi).setOnClickListener(v -> {
            if (!hasSong()) {
                Toast.makeText(this, getString(R.string.main_no_song), Toast.LENGTH_SHORT).show();
                return;
            }
            // The current song's id and titles, plus the user's nickname and icon, are handed to
            // MultiChannelLoader through the static CHANNEL fields, and CHANNEL_UID starts empty.
            CHANNEL_UID = "";
            CHANNEL_INDEXID = mIndexID[mCurrent];
            CHANNEL_TITLE = song("TITLE");
            CHANNEL_TITLEKO = song("TITLE_KO");
            CHANNEL_ARTIST = song("ARTIST");
            CHANNEL_ARTISTKO = song("ARTIST_KO");
            CHANNEL_NICK = getUserNicknamePref();
            CHANNEL_ICON = getUserIconPref();
            startActivityForResult(new Intent(this, MultiChannelLoader.class), MULTI_CHANNEL);
        });
        findViewById(R.id.main_mp3).setOnClickListener(v -> {
            Intent intent = new Intent(this, FileLoader.class);
            // FileLoader gets the song id and its video path; its result is handled in
            // onActivityResult.
            intent.putExtra("INDEX", mIndexID[mCurrent]);
            intent.putExtra("VIDEO", dbHelper.getData(String.valueOf(mIndexID[mCurrent]), "VIDEO_PATH"));
            startActivityForResult(intent, FILE_LOADER);
        });
        findViewById(R.id.main_led).setOnClickListener(v -> {
            mLedDialog = new CustomLedChange(this, 1, view -> DialogDismisser.dismiss(mLedDialog));
            // The colour is sent to the bands only once the dialog closes, however it was closed.
            mLedDialog.setOnDismissListener(dialog -> sendLedColor());
            mLedDialog.show();
        });

        IntentFilter filter = new IntentFilter(BluetoothLeService1.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService1.ACTION_DATA_AVAILABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and up the receiver is registered as not exported, so only broadcasts
            // sent from within the app reach it.
            registerReceiver(mGattReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattReceiver, filter);
        }
        // 1P and 2P use two service classes so that each band has its own service instance.
        bindBand(0, BluetoothLeService1.class);
        bindBand(1, BluetoothLeService2.class);
        loadSongs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens set these static flags; they are cleared before the reload so it runs once
        // per request.
        if (mIsAlbumResetNeed || mReturnFromShop) {
            mIsAlbumResetNeed = false;
            mReturnFromShop = false;
            loadSongs();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when onCreate returned early for "kill", in which case there is no receiver or
        // binding to release.
        if (dbHelper == null) {
            return;
        }
        stopPlay();
        unregisterReceiver(mGattReceiver);
        for (int p = 0; p < 2; p++) {
            if (mBandAddress[p] != null) {
                // Only players with a registered band were bound in bindBand.
                unbindService(mBandConnection[p]);
            }
        }
    }

    /** The downloaded songs of KDANCE_TABLE, in id order; the arrays hold one "null" entry when there is none. */
    private void loadSongs() {
        List<String[]> songs = new ArrayList<>();
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT _ID, MP3_PATH, MP3_MANUAL_PATH, FILENAME FROM KDANCE_TABLE WHERE DOWNLOAD = ? ORDER BY _ID;", new String[]{"true"})) {
            while (c.moveToNext()) {
                // Each entry holds the id, the MP3 path (taken from the asset pack when the stored
                // path is "null") and the manual MP3 path.
                songs.add(new String[]{c.getString(0), packPath(c.getString(1), c.getString(3) + ".mp3"), c.getString(2)});
            }
        }
        // There is always at least one entry, so moveSong's modulo never divides by zero; with no
        // songs the single id stays 0 and hasSong is false.
        int n = Math.max(1, songs.size());
        mIndexID = new int[n];
        mIndexMP3 = new String[n];
        mIndexMP3ManualPath = new String[n];
        // Preset for the no-song case and overwritten by the loop when any song exists.
        mIndexMP3[0] = mIndexMP3ManualPath[0] = "null";
        for (int i = 0; i < songs.size(); i++) {
            mIndexID[i] = Integer.parseInt(songs.get(i)[0]);
            mIndexMP3[i] = songs.get(i)[1];
            mIndexMP3ManualPath[i] = songs.get(i)[2];
        }
        // Keeps the selection in range after the list shrinks; for example, index 4 becomes 2 when
        // only three songs remain.
        mCurrent = Math.min(mCurrent, n - 1);
        showSong();
    }

    /** A bundled song's files have "null" paths: they stand in the installed asset pack, as SplashActivity2 builds the path. */
    private String packPath(String path, String file) {
        // getPackLocation returns null when the pack is not installed, which leaves the stored
        // path unchanged.
        AssetPackLocation pack = AssetPackManagerFactory.getInstance(this).getPackLocation("freeassetpack4");
        // Only a stored "null" path is replaced, and only when the file exists in the pack. For
        // example, path "null" and file "x.mp3" become the pack directory plus "/x.mp3"; otherwise
        // the path comes back as stored, possibly as "null".
        boolean inPack = "null".equals(path) && pack != null && new File(pack.path() + "/" + file).isFile();
        return inPack ? pack.path() + "/" + file : path;
    }

    private boolean hasSong() {
        // Id 0 is the placeholder that loadSongs leaves when no song is downloaded.
        return mIndexID[mCurrent] != 0;
    }

    private String song(String column) {
        // Each call runs a separate database query for the current song.
        return dbHelper.getData(String.valueOf(mIndexID[mCurrent]), column);
    }

    private void showSong() {
        mTitleText.setText(hasSong() ? song("TITLE") + " - " + song("ARTIST") : getString(R.string.main_no_song));
    }

    private void moveSong(int step) {
        // The selection is locked while a song plays or while mSwipeAlbumEnabled is false.
        if (!mSwipeAlbumEnabled || mPlaying) {
            return;
        }
        // Wraps in both directions: with 3 songs, index 0 and step -1 give (0 - 1 + 3) % 3 = 2.
        mCurrent = (mCurrent + step + mIndexID.length) % mIndexID.length;
        showSong();
    }

    public boolean getIsKidsMusic() {
        // The range is inclusive: ids 7001 through 7010 count, and 7011 does not.
        return mIndexID[mCurrent] >= 7001 && mIndexID[mCurrent] <= 7010;
    }

    // ---------------------------------------------------------------- bands

    private final ServiceConnection[] mBandConnection = {new BandConnection(0), new BandConnection(1)};

    /**
     * There is one connection per player, so the callbacks know which slot's service and address
     * to use.
     */
    private class BandConnection implements ServiceConnection {
        private final int player;

        BandConnection(int player) {
            this.player = player;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BluetoothLeService1 service = ((BluetoothLeService1.LocalBinder) binder).getService();
            mBandService[player] = service;
            // Connects to the band address read in bindBand, but only if the service initialised.
            if (service.initialize()) {
                service.connect(mBandAddress[player]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the write characteristic makes sendToBands and sendLedColor skip this
            // player until the services are found again.
            mBandService[player] = null;
            mBandWrite[player] = null;
        }
    }

    /** Binds the player's band service when a band is registered for that player. */
    private void bindBand(int player, Class<? extends BluetoothLeService1> service) {
        String slot = String.valueOf(player + 1);
        if (getBandPreferencesBool("kband_registered" + slot)) {
            // Set only for a registered slot; a null address marks the player as absent for the
            // receiver, the tick, endPlay and onDestroy.
            mBandAddress[player] = getBandPreferencesStr("kband_address" + slot);
            bindService(new Intent(this, service), mBandConnection[player], BIND_AUTO_CREATE);
        }
    }

    private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothLeService1.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                for (int p = 0; p < 2; p++) {
                    // No address is read for this action, so every bound player that still lacks a
                    // write characteristic is searched.
                    if (mBandService[p] != null && mBandWrite[p] == null) {
                        findCharacteristics(p);
                    }
                }
            } else if (mPlaying) {
                String address = intent.getStringExtra(BluetoothLeService1.DEVICE_ADDRESS);
                byte[] data = intent.getByteArrayExtra(BluetoothLeService1.EXTRA_DATA);
                for (int p = 0; p < 2; p++) {
                    // Rows are routed by the sending band's address; a broadcast without an
                    // address is ignored.
                    if (address != null && address.equals(mBandAddress[p])) {
                        mBandRows.get(p).add(toRow(data));
                    }
                }
            }
        }
    };

    private void findCharacteristics(int player) {
        List<BluetoothGattService> services = mBandService[player].getSupportedGattServices();
        // A null list leaves the player unset, and a later discovery broadcast tries again.
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (BluetoothLeService1.FFF4_RATE_MEASUREMENT.equals(c.getUuid())) {
                    // FFF4 is subscribed for notifications, while FFF3 is kept as the
                    // characteristic that commands are written to.
                    mBandService[player].setCharacteristicNotification(c, true);
                } else if (BluetoothLeService1.FFF3_RATE_MEASUREMENT.equals(c.getUuid())) {
                    mBandWrite[player] = c;
                }
            }
        }
        Log.d(TAG, "[findCharacteristics] " + (player + 1) + "P ready: " + (mBandWrite[player] != null));
    }

    /** A motion notification is one AccelData: a sequence number and six values (gyro x, y, z, accel x, y, z). */
    static int[] toRow(byte[] data) {
        SbandCommonData.AccelData accel = new SbandCommonData.AccelData();
        // Reads from offset 0 in the byte order that AccelData declares.
        accel.setByteBuffer(ByteBuffer.wrap(data).order(accel.byteOrder()), 0);
        return new int[]{accel.accel_interval.get(), accel.gx.get(), accel.gy.get(), accel.gz.get(),
                accel.ax.get(), accel.ay.get(), accel.az.get()};
    }

    private void sendToBands(int msg, byte value) {
        for (int p = 0; p < 2; p++) {
            if (mBandWrite[p] != null) {
                // Only players whose write characteristic was found get the command.
                mBandService[p].writeGattCharacteristic(mBandWrite[p], msg, value);
            }
        }
    }

    private void sendLedColor() {
        if (mGlobalLEDColor <= 0) {
            return;
        }
        // The colour index goes as a single byte in a packet from SendDataZling, built once and
        // written to each ready band.
        byte[] packet = SbandCommonData.SendDataZling(SbandCommonData.SBAND_CONNECT_COLOR_INDEX_MSG, new byte[]{(byte) mGlobalLEDColor});
        for (int p = 0; p < 2; p++) {
            if (mBandWrite[p] != null) {
                mBandService[p].sbandWriteGattCharacteristic(mBandWrite[p], packet);
            }
        }
    }

    // ---------------------------------------------------------------- play

    /**
     * Reads a .kmd file: one row a line, "second v1 v2 v3 v4 v5 v6 start end", as DoPreProcess
     * takes them. Blank lines are skipped.
     */
    static int[][] readKmd(String path) throws IOException {
        List<int[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Columns may be separated by spaces, tabs or commas, and a run of separators
                // counts as one.
                String[] cols = line.trim().split("[\\s,]+");
                // Lines with fewer than nine columns, blank lines included, are skipped, and
                // columns past the ninth are ignored.
                if (cols.length < 9) {
                    continue;
                }
                int[] row = new int[9];
                for (int i = 0; i < 9; i++) {
                    // A non-numeric column throws NumberFormatException, which playSong catches as
                    // a RuntimeException; a line "12 3 -4 5 6 7 8 0 1" gives a row for second 12.
                    row[i] = Integer.parseInt(cols[i]);
                }
                rows.add(row);
            }
        }
        return rows.toArray(new int[0][]);
    }

    private void playSong() {
        if (mPlaying) {
            return;
        }
        if (!hasSong()) {
            Toast.makeText(this, getString(R.string.main_no_song), Toast.LENGTH_SHORT).show();
            return;
        }
        int[][] reference;
        try {
            // A missing .kmd file or a bad number ends the attempt with the no-song toast.
            reference = readKmd(packPath(song("KMD_PATH"), song("KMD")));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "[playSong] no motion data: " + e);
            Toast.makeText(this, getString(R.string.main_no_song), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty file starts nothing.
        if (reference.length == 0) {
            return;
        }
        // Sections run from second 0 up to the last row's second, so a last row at second 179
        // gives 180 one-second ticks.
        mPlaySections = reference[reference.length - 1][0] + 1;
        // Must run before the first tick, which scores against the preprocessed reference.
        mPerformance.DoPreProcess(reference, mPlaySections - 1);

        // When MP3_MANUAL is "true", the manually picked MP3 replaces the song's own file.
        String mp3 = "true".equals(song("MP3_MANUAL")) ? song("MP3_MANUAL_PATH") : mIndexMP3[mCurrent];
        try {
            mMP3Player = new MediaPlayer();
            mMP3Player.setDataSource(this, Uri.parse(mp3));
            mMP3Player.prepare();
            mMP3Player.start();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "[playSong] no MP3: " + e);
        }
        String video = packPath(song("VIDEO_PATH"), song("FILENAME") + ".mp4");
        // The video plays only when a real path is found; "null" means there is none.
        if (video != null && !video.equals("null")) {
            mVideoView.setVideoPath(video);
            mVideoView.start();
        }

        // Rows left over from an earlier play are discarded before the start command goes out.
        mBandRows.get(0).clear();
        mBandRows.get(1).clear();
        mPlaySec = 0;
        mPlaying = true;
        mScoreText.setText("0");
        sendToBands(CommonUtils.DATA_START_MSG, (byte) 1);
        // The first tick comes one second after the start, so it scores second 0.
        mHandler.postDelayed(mSecondTick, 1000);
    }

    /** Each second, the rows that the bands sent during it are scored against that second of the song. */
    private final Runnable mSecondTick = new Runnable() {
        @Override
        public void run() {
            StringBuilder text = new StringBuilder();
            for (int p = 0; p < 2; p++) {
                if (mBandAddress[p] == null) {
                    continue;
                }
                // The queue is copied and then cleared, so rows that arrive while this tick scores
                // count toward the next second.
                ArrayList<int[]> rows = new ArrayList<>(mBandRows.get(p));
                mBandRows.get(p).clear();
                if (p == 0) {
                    // 1P and 2P are scored by separate methods, and the score getters take player
                    // numbers 1 and 2.
                    mPerformance.DoPerformanceR01(rows, mPlaySec);
                } else {
                    mPerformance.DoPerformanceR02(rows, mPlaySec);
                }
                text.append(p + 1).append("P ").append(mPerformance.getRunningScore(p + 1))
                        .append(' ').append(mPerformance.getLastGrade(p + 1)).append("   ");
            }
            mScoreText.setText(text.toString().trim());
            mPlaySec++;
            // Stops after mPlaySections ticks; with 180 sections the last tick scores second 179.
            if (mPlaySec < mPlaySections) {
                mHandler.postDelayed(this, 1000);
            } else {
                endPlay();
            }
        }
    };

    private void stopPlay() {
        mHandler.removeCallbacks(mSecondTick);
        // The stop command goes out only if a play was running, so onDestroy sends nothing when
        // there was no play.
        if (mPlaying) {
            sendToBands(CommonUtils.DATA_STOP_MSG, (byte) 0);
        }
        mPlaying = false;
        if (mMP3Player != null) {
            mMP3Player.release();
            mMP3Player = null;
        }
        // Called even when no video was started.
        mVideoView.stopPlayback();
    }

    private void endPlay() {
        stopPlay();
        StringBuilder text = new StringBuilder();
        for (int p = 1; p <= 2; p++) {
            if (mBandAddress[p - 1] != null) {
                // Totals are shown with one decimal in US format; for example, 87.46 shows as
                // "87.5".
                text.append(p).append("P ").append(String.format(Locale.US, "%.1f", mPerformance.getTotalScore(p)))
                        .append(' ').append(mPerformance.getFinalGrade(p)).append("   ");
            }
        }
        mScoreText.setText(text.toString().trim());
        // Only the 1P result is saved, under the song's FILENAME.
        updatePlayData(song("FILENAME"));
    }

    /** Counts the play in the song's score document, then writes the 1P score record. */
    private void updatePlayData(String contents_name) {
        SimpleDateFormat cur_df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The listener carries the 1P results, hrm 0 and the current time formatted as yyyy-MM-dd
        // HH:mm:ss, and it runs once the song's document has been fetched.
        PlayDataCompleteListener listener = new PlayDataCompleteListener(this, contents_name, cur_df, getIDreferencesStr(),
                mPerformance.getRunningScore(1), mPerformance.getPerfectCount(1), mPerformance.getGoodCount(1),
                mPerformance.getNotBadCount(1), mPerformance.getMissCount(1), mPerformance.getMaxComboCount(1),
                mPerformance.getTotalScore(1), mPerformance.getFinalGrade(1), 0, CHANNEL_VERSE, cur_df.format(new Date()));
        db.collection(getString(R.string.db_score_collection_name)).document(contents_name).get().addOnCompleteListener(listener);
    }

    /** The player's score record for the song, in the score collection as "song_player". */
    public void updateZlingScoreData(String user_email, int cur_score, int pcnt, int gcnt, int ncnt, int mcnt, int ccnt,
                                     double tscore, String grade, int hrm, boolean is1stverse, String contents_name, String curdate_str) {
        Map<String, Object> record = new HashMap<>();
        record.put("user", user_email);
        record.put("contents", contents_name);
        record.put("score", cur_score);
        record.put("perfect", pcnt);
        record.put("good", gcnt);
        record.put("notbad", ncnt);
        record.put("miss", mcnt);
        record.put("maxcombo", ccnt);
        record.put("total", tscore);
        record.put("grade", grade);
        record.put("hrm", hrm);
        record.put("firstverse", is1stverse);
        record.put("date", curdate_str);
        // The document id joins song and user with "_", so song "abc" and user "u1" give "abc_u1";
        // set replaces any earlier record there.
        db.collection(getString(R.string.db_score_collection_name)).document(contents_name + "_" + user_email).set(record);
        Log.d(TAG, "[updateZlingScoreData] " + contents_name + ", " + user_email + ": " + tscore + " " + grade);
    }

    // ---------------------------------------------------------------- results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loop selects the listed song whose id matches CHANNEL_INDEXID. Ids are primary keys,
        // so at most one matches, and a song that is not downloaded here is not played.
        if (requestCode == MULTI_CHANNEL && resultCode == MULTI_CHANNEL) {
            for (int i = 0; i < mIndexID.length; i++) {
                if (mIndexID[i] == CHANNEL_INDEXID) {
                    mCurrent = i;
                    showSong();
                    playSong();
                }
            }
        } else if (requestCode == FILE_LOADER && resultCode == 1001 && data != null) {
            // Falls back to the current song's id when FileLoader returns no INDEX.
            String id = String.valueOf(data.getIntExtra("INDEX", mIndexID[mCurrent]));
            Log.d(TAG, "[onActivityResult] MP3 " + data.getStringExtra("TITLE") + " - " + data.getStringExtra("ARTIST")
                    + ", " + data.getLongExtra("DURATION", 0) + " ms");
            // Marks the song to play the picked file from now on, and loadSongs then refreshes the
            // arrays.
            dbHelper.update("MP3_MANUAL", id, "true");
            dbHelper.update("MP3_MANUAL_PATH", id, data.getStringExtra("DATA"));
            loadSongs();
        }
    }
}
