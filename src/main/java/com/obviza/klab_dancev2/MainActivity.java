package com.obviza.klab_dancev2;

import android.os.Bundle;

import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The hub after the title screen. Its static fields are the hand-offs that the other screens read
 * and write.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "KLAB_Main";
    public static int mGlobalWidth;
    public static int mGlobalHeight;
    public static int mGlobalLEDColor = -1;
    public static boolean mSwipeAlbumEnabled = true;
    public static boolean mIsAlbumResetNeed;
    public static boolean mReturnFromShop;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSharedPreferences(preference_name, MODE_PRIVATE).edit().putBoolean("first_open", false).commit();
        db = FirebaseFirestore.getInstance();
    }
}
