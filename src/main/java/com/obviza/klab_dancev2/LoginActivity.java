/*
 * Signs the user in with Google and Firebase, copies the song catalog into the local database, and
 * syncs the user's account record before opening the shop screen. onCreate checks for a Wi-Fi or
 * mobile connection and calls signIn. signIn either starts the Google sign-in intent, whose result
 * comes back through onActivityResult and firebaseAuthWithGoogle, or goes straight on when a
 * Firebase user already exists. Three steps then run in order, each started from the previous
 * one's Firestore callback: getAllMusicListFromServer, setCurrentTimeToServer and
 * getPurchaseListFromServer. They share the db field, the progress dialog and the m* account
 * fields, and the last step ends in moveActivity, which opens ShopActivity.
 */
package com.obviza.klab_dancev2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.api.ApiException;
import com.obviza.klab_dancev2.Common.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Preference helpers such as setShopPreferences, setIDPreferences and getIDreferencesStr, and the
 * checkFivePermissions check, are not declared here and are inherited from BaseActivity or its
 * ancestors.
 */
public class LoginActivity extends BaseActivity{
    /**
     * Tag for the Log.d and Log.w calls in this activity.
     */
    private final String TAG = "KLAB_Login";
    public GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult in signIn and matched again in
     * onActivityResult; both uses read this one field, so they stay in step.
     */
    public int RC_SIGN_IN = 9001;
    private FirebaseAuth mAuth;
    /**
     * Assigned only in getAllMusicListFromServer and getPurchaseListFromServer;
     * setCurrentTimeToServer and ChangeNumberListener use it without assigning it, so the catalog
     * step must have run first.
     */
    private FirebaseFirestore db;
    private DBHelper dbHelper;
    private CustomProgressDialog progress;

    /**
     * The one modal dialog currently owned by the activity; each new dialog is stored here after
     * dismiss_allDlg closes the old one, and onBackPressed checks it.
     */
    private CustomDialog dialog;
    /**
     * Created in getAllMusicListFromServer; setCurrentTimeToServer and getPurchaseListFromServer
     * only call setMessage on it, so they depend on that step having created it.
     */
    private CustomProgressDialog customProgressDialog;

    /**
     * Account values filled from the user's Firestore document in getPurchaseListFromServer and
     * passed on to the preference helpers.
     */
    public int mCredit = 0;
    public int mChangeCount= 0;
    public boolean mUnlimited = false;
    public Date mUnlimited_date = null;
    public Date mRecentTime = null;
    public boolean mPreviousMonthlyPlanAvailable = false;
    public boolean mMonthlyPlanAvailable = false;
    /**
     * Device identifiers use the text "null", not a Java null, when they are absent;
     * getPurchaseListFromServer turns a null server value into this text and compares against it
     * with equals("null").
     */
    public String mServerIMEI = "null";
    public String mServerNumber = "null";
    public String mDeviceIMEI = "null";
    public String mDeviceNumber = "null";

    private String locale;

    private TextView Q1;
    private TextView Q2;
    private TextView Q3;
    private int mAnswer1 = 0;
    private int mAnswer2 = 0;
    private int mAnswer3 = 0;
    private boolean bQ1 = false;
    private boolean bQ2 = false;
    private boolean bQ3 = false;
    private boolean isKorean = false;
    private int mPressCount = 0;
    private boolean mQuizPass = false;
    private FrameLayout mLoginFrame;
    private ImageView mShopLogo;
    private ImageView mBackBtn;
    private TextView ForParents;
    private ImageView[] mDigit;
    private int mCurNumber = 0;
    public Vibrator vibrator;
    /**
     * Request code shared by both phone-permission requests in getDeviceNumber.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0;
    private boolean mBackCancelBlock = false;

    /**
     * OK-button handler for the no-connection, server-error and sign-in-error dialogs: it closes
     * the dialog and ends this activity.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogDismisser.dismiss(dialog);
            finish();
        }
    };

    /**
     * Button handler for the missing-permission dialog; FLAG_ACTIVITY_CLEAR_TOP means that if
     * SplashActivity is already in the task, the activities above it, this one included, are
     * removed.
     */
    private View.OnClickListener permissionChangeFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    /**
     * Back does nothing while a dialog is showing, so the user has to answer it through its
     * button; with no dialog showing, the activity just finishes.
     */
    @Override
    public void onBackPressed() {
        if(dialog != null) {
            if(dialog.isShowing()) {
                return;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Stored in a public field, presumably for other code to use; nothing in this activity
        // calls it.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // Screen size in pixels; it sizes the login frame and is also stored in MainActivity's
        // global width and height.
        Point point = CommonUtils.screenSize(getApplicationContext());
        CommonUtils.log("w: "+point.x + " h: " + point.y);

        // getDisplayLanguage names the language in the default locale's own language, so isKorean
        // is true only when the device language is shown as Korean.
        locale = Locale.getDefault().getDisplayLanguage();
        if(locale.equals("한국어")) {
            isKorean = true;
        }
        else {
            isKorean = false;
        }

        // Resets shared MainActivity flags so album state is rebuilt after this login.
        MainActivity.mSwipeAlbumEnabled = false;
        MainActivity.mIsAlbumResetNeed = true;

        mLoginFrame = (FrameLayout) findViewById(R.id.login_frame);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLoginFrame.getLayoutParams();
        // The frame is forced to the full screen size measured above.
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        MainActivity.mGlobalWidth = point.x;
        MainActivity.mGlobalHeight = point.y;
        mLoginFrame.setLayoutParams(layoutParams);


        mShopLogo = (ImageView) findViewById(R.id.shop_logo);
        mShopLogo.setImageDrawable(getResources().getDrawable(R.drawable.top_bar));
        FrameLayout.LayoutParams layoutParams_logo = (FrameLayout.LayoutParams) mShopLogo.getLayoutParams();
        // Logo width is 95% of the screen width, height is a sixteenth of that, and top margin a
        // fifth of the height; for a 1080-pixel-wide screen that gives width 1026, height 64
        // (1026/16 with integer division) and margin 12.
        layoutParams_logo.width = (int) ((float)MainActivity.mGlobalWidth - ((float)MainActivity.mGlobalWidth * 0.05f));
        layoutParams_logo.height = layoutParams_logo.width/16;
        layoutParams_logo.topMargin = layoutParams_logo.height/5;
        mShopLogo.setLayoutParams(layoutParams_logo);

        dbHelper = new DBHelper(this);

        // The connection is checked before any sign-in work; with no connection only the dialog
        // appears, and its OK button closes the activity.
        if(!checkWIFIorData()) {
            requireData_pupup();
        }
        else {
            signIn();
        }
    }

    /**
     * Returns true only when an active network exists and its type is Wi-Fi or mobile; no active
     * network, or any other type, gives false.
     */
    public boolean checkWIFIorData() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the no-connection dialog. It is cancelable, so back or an outside tap closes just the
     * dialog, while its OK button finishes the activity through rightListener.
     */
    public void requireData_pupup() {
        dismiss_allDlg();
        dialog = new CustomDialog(LoginActivity.this, getString(R.string.data_title), getString(R.string.data), rightListener, getString(R.string.OK));
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Shows the server-error dialog for Firestore failures, with the same cancel and OK behaviour
     * as the no-connection dialog.
     */
    public void serverError_pupup() {
        dismiss_allDlg();
        dialog = new CustomDialog(LoginActivity.this, getString(R.string.ERROR), getString(R.string.server_error_docu), rightListener, getString(R.string.OK));
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Closes every dialog field; it is called before each new dialog is shown, so only one is on
     * screen at a time.
     */
    public void dismiss_allDlg() {
        DialogDismisser.dismiss(dialog);
        DialogDismisser.dismiss(progress);
        DialogDismisser.dismiss(customProgressDialog);
    }

    /**
     * Reads every document of the catalog collection and mirrors it into KDANCE_TABLE through
     * dbHelper. Songs marked hidden are deleted locally, unknown IDs are inserted, and rows that
     * already exist are left as they are. Returns silently when offline. Shows a non-cancelable
     * progress dialog that later steps reuse, and on success hands on to setCurrentTimeToServer.
     */
    public void getAllMusicListFromServer() {
        if(!checkWIFIorData()) {
            return;
        }
        dismiss_allDlg();
        customProgressDialog = new CustomProgressDialog(this);
        customProgressDialog.setMessage(getString(R.string.server_loading));
        customProgressDialog.setCancelable(false);
        customProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customProgressDialog.show();
        db = FirebaseFirestore.getInstance();
        db.collection(getString(R.string.db_collection_name))
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // When the task fails, this callback does nothing more; the failure
                        // listener below shows the error dialog.
                        if(task.isSuccessful()) {
                            for(QueryDocumentSnapshot document : task.getResult()) {
                                // The document with ID "0000" is not copied into the local table.
                                if (document.getId().equals("0000")) {
                                    // Document "0000" is skipped
                                } else {
                                    // Every other document ID must be numeric, since
                                    // Integer.parseInt throws on anything else. IDs of 9000 and
                                    // above are read with count and song fields and no duration
                                    // fields; for example "9001" takes this branch, and "0123"
                                    // parses to 123 and takes the other one.
                                    if(Integer.parseInt(document.getId())>=9000) {
                                        // Documents from 9000 up carry count and song fields
                                        Cursor cursor;
                                        // Each field is read with get(...).toString(), so every
                                        // field named in a branch must exist; a missing field
                                        // gives null and the toString call throws.
                                        String id = document.get("id").toString();
                                        // Any hide value whose text is not exactly "false" counts
                                        // as hidden, so true or any other value removes the song
                                        // locally.
                                        if(!document.get("hide").toString().equals("false")) {
                                            // A hidden song is deleted only if its row exists;
                                            // delete is called with the same id once for each
                                            // matching row.
                                            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;", new String[]{id});
                                            if (cursor.getCount() != 0) {
                                                if(cursor.moveToFirst()) {
                                                    do {
                                                        dbHelper.delete(id);
                                                    } while(cursor.moveToNext());
                                                }
                                            }
                                        }
                                        else {
                                            String artist = document.get("artist").toString();
                                            String filename = document.get("filename").toString();
                                            String star = document.get("star").toString();
                                            String title = document.get("title").toString();
                                            String title_ko = document.get("title_ko").toString();
                                            String artist_ko = document.get("artist_ko").toString();
                                            String count = document.get("count").toString();
                                            String song = document.get("song").toString();
                                            String price = document.get("price").toString();
                                            // For an ID already in the table, the DOWNLOAD and
                                            // BOUGHT columns are read but the row is not
                                            // rewritten, so local download and purchase state is
                                            // kept; only new IDs are inserted.
                                            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT KDANCE_TABLE.DOWNLOAD, KDANCE_TABLE.BOUGHT FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;", new String[]{id});
                                            if (cursor.getCount() != 0) {
                                                if (cursor.moveToFirst()) {
                                                    do {
                                                        String val1 = cursor.getString(0);
                                                        String val2 = cursor.getString(1);
                                                    } while (cursor.moveToNext());
                                                }
                                            } else {
                                                // Positional MusicData constructor. Fields this kind
                                                // of document lacks (durations, free, kmd) are
                                                // passed as the text "null", flags start as "false"
                                                // or "0", and count and song fill the last two
                                                // slots.
                                                MusicData record = new MusicData(id, title, title_ko, artist, artist_ko, "null", "null", "null", star,
                                                        "null", filename, "null", "null", "false", "null", "0", "null", "null", "null", "null", "null", "null", "false", "false", price, count, song);
                                                dbHelper.add(record);
                                            }
                                        }
                                        // One cursor per document, closed after either the delete
                                        // or the insert path.
                                        cursor.close();
                                    }
                                    else{
                                        String id = document.get("id").toString();
                                        Cursor cursor;

                                        if(!document.get("hide").toString().equals("false")) {
                                            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;", new String[]{id});
                                            if (cursor.getCount() != 0) {
                                                if(cursor.moveToFirst()) {
                                                    do {
                                                        dbHelper.delete(id);
                                                    } while(cursor.moveToNext());
                                                }
                                            }
                                        }
                                        else {
                                            String artist = document.get("artist").toString();
                                            String duration = document.get("duration").toString();
                                            String filename = document.get("filename").toString();
                                            String free = document.get("free").toString();
                                            String star = document.get("star").toString();
                                            String title = document.get("title").toString();
                                            String kmd = document.get("kmd").toString();
                                            String title_ko = document.get("title_ko").toString();
                                            String artist_ko = document.get("artist_ko").toString();
                                            String duration_half = document.get("duration_half").toString();
                                            String duration_highlight = document.get("duration_highlight").toString();
                                            String price = document.get("price").toString();
                                            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT KDANCE_TABLE.DOWNLOAD, KDANCE_TABLE.BOUGHT FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;", new String[]{id});
                                            if (cursor.getCount() != 0) {
                                                if (cursor.moveToFirst()) {
                                                    do {
                                                        String val1 = cursor.getString(0);
                                                        String val2 = cursor.getString(1);
                                                    } while (cursor.moveToNext());
                                                }
                                            } else {

                                                // Song documents fill the duration, free and kmd
                                                // slots; the last two slots, which hold count and
                                                // song in the other branch, get the text "null".
                                                MusicData record = new MusicData(id, title, title_ko, artist, artist_ko, duration, duration_half, duration_highlight, star,
                                                        free, filename, kmd, "null", "false", "null", "0", "null", "null", "null", "null", "null", "null", "false", "false", price, "null", "null");
                                                dbHelper.add(record);
                                            }
                                        }
                                        cursor.close();
                                    }
                                }
                            }
                            // Runs only after the whole snapshot is processed, so the next step
                            // starts once the local table is up to date.
                            dbHelper.showAll();
                            setCurrentTimeToServer();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                serverError_pupup();
            }
        });
    }

    /**
     * Loads the user's document, keyed by the signed-in email, and handles two cases. A missing
     * document is created with default values and this device's identifiers. An existing one sets
     * the credit, unlimited, change-count and plan fields, updates the BOUGHT column for each song
     * key, and then checks the stored device identifiers against this device before opening the
     * shop.
     */
    public void getPurchaseListFromServer() {

        customProgressDialog.setMessage(getString(R.string.server_getpurchase));
        /*
         * Check device ID is same as server
         */

        String user_email = mAuth.getCurrentUser().getEmail();

        db = FirebaseFirestore.getInstance();
        db.collection(getString(R.string.db_user_collection_name)).document(user_email)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if(task.isSuccessful()) {

                    DocumentSnapshot document = task.getResult();

                    // New account: unlimited is false, credit 0, change_count 10, recent_time the
                    // server time, plus this device's identifiers. The shop opens only after the
                    // write succeeds; a failed write shows the server-error dialog.
                    if(document.exists() == false) {

                        Map<String, Object> information = new HashMap<>();
                        information.put("unlimited", false);
                        // 100,000 ms is 100 seconds, so the stored unlimited_date is already in
                        // the past when the account is created.
                        long unlimitedTime = System.currentTimeMillis()-100000;
                        Date unlimited_date = new Date(unlimitedTime);
                        information.put("unlimited_date", unlimited_date);
                        information.put("credit", 0);
                        // Saves the field values, which start at 0 and false, not values read from
                        // the server.
                        setShopPreferences(mCredit, mUnlimited);
                        // Both helpers show the permission dialog and return null when
                        // checkFivePermissions fails; a null written here comes back later as a
                        // null value, which is treated as "no data".
                        mDeviceIMEI = getDeviceIMEI();
                        mDeviceNumber = getDeviceNumber();
                        /* Write device ID to server */
                        information.put("device_imei", mDeviceIMEI);
                        information.put("device_number", mDeviceNumber);
                        information.put("change_count", 10);
                        information.put("recent_time", FieldValue.serverTimestamp());
                        db.collection(getString(R.string.db_user_collection_name))
                                .document(user_email)
                                .set(information)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        moveActivity();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        serverError_pupup();
                                    }
                                });
                    }
                    else {
                        // The monthly plan counts as available only when recent_time is strictly
                        // before unlimited_date. setCurrentTimeToServer has just set recent_time
                        // to the server time, so this in effect compares the login time with the
                        // plan end; an unlimited_date a week ahead gives true.
                        try {
                            mUnlimited_date = document.getTimestamp("unlimited_date").toDate();
                            mRecentTime = document.getTimestamp("recent_time").toDate();
                            SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                            if(mRecentTime.before(mUnlimited_date)) {
                                // Online monthly plan is available
                                mMonthlyPlanAvailable = true;
                            }
                            else {
                                mMonthlyPlanAvailable = false;
                            }
                        }
                        catch(Exception e) {
                            // Means that there is no recent_time field
                            mUnlimited_date = new Date();
                            // If either timestamp field is missing, getTimestamp returns null and
                            // toDate throws. Both dates are then set to the same instant, and
                            // mMonthlyPlanAvailable is not reassigned, so it keeps its earlier
                            // value.
                            mRecentTime = mUnlimited_date;
                        }
                        // Every field of the document is visited. Known keys set account fields,
                        // keys containing "_gpa" are ignored, keys containing "_downloaded" are
                        // skipped, and any other key is taken as a song ID whose value is its
                        // purchase flag.
                        Map<String, Object> map = document.getData();
                        // Both checks start false; if the document has no device_imei or no
                        // device_number key, that check stays false and the account falls into the
                        // last branch below.
                        boolean device_imei_ok = false, device_number_ok = false;

                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            String key = entry.getKey();
                            Object value = entry.getValue();
                            if(key.equals("unlimited")) {
                                // Boolean.parseBoolean gives true only for the text "true",
                                // ignoring case.
                                mUnlimited = Boolean.parseBoolean(value.toString());
                            }
                            else if(key.equals("credit")) {
                                // Firestore numbers arrive as Long, whose text parses here; a
                                // value stored as a decimal such as 5.0 would make
                                // Integer.parseInt throw.
                                mCredit = Integer.parseInt(value.toString());
                            }
                            else if(key.contains("_gpa")) {

                            }
                            else if(key.equals("device_imei")) {
                                mDeviceIMEI = getDeviceIMEI();
                                if(value == null) {
                                    mServerIMEI = "null";
                                }
                                else {
                                    mServerIMEI = value.toString();
                                }

                                // When the server holds no identifier (null or the text "null"),
                                // this device's value is written and the check passes at once,
                                // without waiting for the write.
                                if(mServerIMEI.equals("null")) {
                                    /* If server has no data, write current device IMEI to server */
                                    Map<String, Object> device_id = new HashMap<>();
                                    device_id.put("device_imei", mDeviceIMEI);
                                    db.collection(getString(R.string.db_user_collection_name))
                                            .document(user_email)
                                            .update(device_id)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {

                                                }
                                            });
                                    device_imei_ok = true;
                                }
                                else {
                                    // Otherwise the stored identifier must equal this device's
                                    // value exactly.
                                    if(mServerIMEI.equals(mDeviceIMEI)) {
                                        device_imei_ok = true;
                                        Log.d(TAG, "[getPurchaseListFromServer] Device ID Match OK: " + mDeviceIMEI + ", Server: " + mServerIMEI);
                                    }
                                    else {
                                        device_imei_ok = false;
                                        Log.d(TAG, "[getPurchaseListFromServer] Device ID Match FAIL: " + mDeviceIMEI + ", Server: " + mServerIMEI);
                                    }
                                }
                            }
                            else if(key.equals("device_number")) {
                                mDeviceNumber = getDeviceNumber();
                                if(value == null) {
                                    mServerNumber = "null";
                                }
                                else {
                                    mServerNumber = value.toString();
                                }

                                // Same rule as for device_imei: an empty server value is filled
                                // with this device's number and counts as a match, otherwise the
                                // two must be equal.
                                if(mServerNumber.equals("null")) {
                                    /* If server has no data, write current phone number to server */
                                    Map<String, Object> phone_number = new HashMap<>();
                                    phone_number.put("device_number", mDeviceNumber);
                                    db.collection(getString(R.string.db_user_collection_name))
                                            .document(user_email)
                                            .update(phone_number)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {

                                                }
                                            });
                                    device_number_ok = true;
                                }
                                else {
                                    device_number_ok = mServerNumber.equals(mDeviceNumber);
                                }
                            }
                            else if(key.equals("change_count")) {
                                // Cached in the field and in preferences; ChangeNumberListener
                                // decrements this count.
                                mChangeCount = Integer.parseInt(value.toString());
                                setChangeCountPreferences(mChangeCount);
                            }
                            else {
                                // Checked before the song-ID fallback so these keys are not
                                // written into the BOUGHT column.
                                if(key.contains("_downloaded")) {
                                    continue;
                                }
                                /* Remaining keys are song IDs with their purchase state */
                                Boolean bought = null;
                                // Parse and update errors for a single key are caught, so one bad
                                // entry does not stop the loop over the other keys.
                                try {
                                    bought = Boolean.parseBoolean(value.toString());
                                    dbHelper.update("BOUGHT", key, bought);
                                    dbHelper.showData(key);
                                }
                                catch(Exception e) {

                                }
                            }
                        }

                        // Saved after the loop so preferences hold the final credit and unlimited
                        // values.
                        setShopPreferences(mCredit, mUnlimited);

                        // Three outcomes. If both identifiers match, the shop opens. If only the
                        // number matches, the new device ID is written and the shop opens once
                        // that write succeeds. Otherwise both identifiers are overwritten and the
                        // shop opens whether or not the write succeeds.
                        if(device_imei_ok && device_number_ok) {
                            moveActivity();
                        }
                        else if(device_number_ok && !device_imei_ok) {
                            Map<String, Object> device_id = new HashMap<>();
                            device_id.put("device_imei", getDeviceIMEI());
                            db.collection(getString(R.string.db_user_collection_name))
                                    .document(user_email)
                                    .update(device_id)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            moveActivity();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {

                                        }
                                    });
                        }
                        /* Account was last used on another device */
                        else {
                            // The progress dialog is closed before the write, since the shop opens
                            // from either callback.
                            dismiss_allDlg();
                            Map<String, Object> device_number = new HashMap<>();
                            device_number.put("device_number", getDeviceNumber());
                            device_number.put("device_imei", getDeviceIMEI());
                            db.collection(getString(R.string.db_user_collection_name))
                                    .document(mAuth.getCurrentUser().getEmail())
                                    .update(device_number)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            moveActivity();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            moveActivity();
                                        }
                                    });
                        }
                    }
                }
                else {
                    serverError_pupup();
                }
            }
        });
    }

    /**
     * Returns the device model string from Build.MODEL.
     */
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the phone's line number. It falls back to getDeviceIMEI when the permission check
     * fails or getLine1Number returns null, so it can return null. On the failing path the
     * fallback repeats the check and shows the permission dialog a second time, replacing the
     * first.
     */
    private String getDeviceNumber() {
        String number = null;
        if(!checkFivePermissions()) {
            dismiss_allDlg();
            dialog = new CustomDialog(LoginActivity.this, getString(R.string.permission_change_title), getString(R.string.permission_change), permissionChangeFinishListener, getString(R.string.quit_title));
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
        else {
            TelephonyManager tMgr;
            // From Android R the line number needs READ_PHONE_NUMBERS, and before that
            // READ_PHONE_STATE. requestPermissions only starts the system prompt; this method does
            // not wait for the answer.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                }
            }
            else {
                tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                }
            }
            // Only a null result triggers the fallback below; an empty string is returned
            // unchanged.
            number = tMgr.getLine1Number();
            Log.d(TAG, "[getDeviceNumber] From Device: " + number);
        }
        if(number == null) {
            number = getDeviceIMEI();
        }
        return number;
    }

    /**
     * Returns the ID from CommonUtils.getDevicesUUID when checkFivePermissions passes. Otherwise
     * it shows the non-cancelable permission dialog, whose button restarts SplashActivity, and
     * returns null.
     */
    public String getDeviceIMEI() {
        String id = null;
        if(!checkFivePermissions()) {
            dismiss_allDlg();
            dialog = new CustomDialog(LoginActivity.this, getString(R.string.permission_change_title), getString(R.string.permission_change), permissionChangeFinishListener, getString(R.string.quit_title));
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
        else {
            id = CommonUtils.getDevicesUUID(getApplicationContext());
        }
        return id;
    }

    /**
     * With an existing Firebase session the Google screen is skipped: the email is saved and the
     * catalog sync starts. Otherwise the Google intent is launched, and its result arrives in
     * onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        if(mAuth != null) {
            FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser == null) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } else {
                setIDPreferences(currentUser.getEmail());
                getAllMusicListFromServer();
            }
        }
    }

    /**
     * While change_count is above zero, this writes this device's number and ID, lowers the count
     * by one both locally and on the server (3 becomes 2, for example), and opens the shop without
     * waiting for either write. At zero it shows an error dialog whose button signs the user out.
     */
    private View.OnClickListener ChangeNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBackCancelBlock = false;
            if(mChangeCount > 0) {
                DialogDismisser.dismiss(dialog);
                Map<String, Object> device_number = new HashMap<>();
                String phone_number = getDeviceNumber();
                device_number.put("device_number", phone_number);
                String imei = getDeviceIMEI();
                device_number.put("device_imei", imei);
                db.collection(getString(R.string.db_user_collection_name))
                        .document(mAuth.getCurrentUser().getEmail())
                        .update(device_number)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                            }
                        });
                mChangeCount--;
                db.collection(getString(R.string.db_user_collection_name))
                        .document(mAuth.getCurrentUser().getEmail())
                        .update("change_count", mChangeCount)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                            }
                        });
                moveActivity();
            }
            else {
                dismiss_allDlg();
                dialog = new CustomDialog(LoginActivity.this, getString(R.string.ERROR), getString(R.string.change_id_notok), LogoutListener, getString(R.string.OK));
                dialog.setCancelable(false);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();
            }
        }
    };

    /**
     * Clears the cached credit and unlimited state, both in the fields and in preferences, before
     * signing out.
     */
    private View.OnClickListener LogoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogDismisser.dismiss(dialog);
            mPreviousMonthlyPlanAvailable = false;
            mBackCancelBlock = false;
            mCredit = 0;
            mUnlimited = false;
            setShopPreferences(mCredit, mUnlimited);
            signOut();
        }
    };

    /**
     * finish after startActivity so that back from the shop does not return to the login screen.
     */
    private void moveActivity() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ShopActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * getResult throws ApiException on a failed sign-in, and the catch ignores it. On success it
     * opens ShopActivity when a saved ID exists and otherwise starts LoginActivity again; the
     * account object is not used.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Throws if the sign-in did not succeed
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Intent intent = new Intent();
            String savedId = getIDreferencesStr();
            if(savedId != null && !savedId.isEmpty()) {
                intent.setClass(getApplicationContext(), ShopActivity.class);
            }
            else {
                intent.setClass(getApplicationContext(), LoginActivity.class);
            }
            startActivity(intent);
        }
        catch(ApiException e) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground: it applies the fade transition and checks
        // permissions again, showing the non-cancelable permission dialog if they are missing.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        if(!checkFivePermissions()) {
            dismiss_allDlg();
            dialog = new CustomDialog(LoginActivity.this, getString(R.string.permission_change_title), getString(R.string.permission_change), permissionChangeFinishListener, getString(R.string.quit_title));
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    }

    /**
     * Drops the local table first, then signs out of Firebase and Google. Once the Google sign-out
     * completes, the unlimited preference is cleared and the activity finishes; the listener is
     * tied to this activity, so Play services drops it if the activity stops first.
     */
    private void signOut() {
        dbHelper.dropTable(this, dbHelper.getReadableDatabase());
        mAuth.signOut();
        mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                setUnlimitedPreferences(false);
                finish();
            }
        });
    }

    /**
     * For an existing user document, recent_time is set to the server time before
     * getPurchaseListFromServer runs, so that step compares a fresh login time with
     * unlimited_date. getPurchaseListFromServer is called in every outcome: missing document,
     * update success or failure, and read failure. With a null email nothing further happens.
     */
    public void setCurrentTimeToServer() {
        customProgressDialog.setMessage(getString(R.string.server_sync));
        /*
         * Set current time of execution of login
         */

        String user_email = mAuth.getCurrentUser().getEmail();

        if(user_email != null) {
            db.collection(getString(R.string.db_user_collection_name))
                    .document(user_email)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if(task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                // No document yet: getPurchaseListFromServer creates it with
                                // recent_time set, so no update is needed here.
                                if(document.exists() == false) {
                                    getPurchaseListFromServer();
                                }
                                else {
                                    db.collection(getString(R.string.db_user_collection_name))
                                            .document(user_email)
                                            .update("recent_time", FieldValue.serverTimestamp())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    getPurchaseListFromServer();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    getPurchaseListFromServer();
                                                }
                                            });
                                }
                            }
                            else {
                                getPurchaseListFromServer();
                            }
                        }
                    });
        }
    }

    /**
     * Auth.GoogleSignInApi parses the returned intent. Success goes on to firebaseAuthWithGoogle;
     * a cancelled or failed sign-in shows an error dialog whose OK button finishes the activity;
     * any exception, for example from a null intent, finishes it directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Google sign-in intent
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if(result.isSuccess()) {
                    GoogleSignInAccount account = result.getSignInAccount();
                    firebaseAuthWithGoogle(account);
                } else {
                    Log.w(TAG, "Google sign in canceled");
                    dismiss_allDlg();
                    dialog = new CustomDialog(this, getString(R.string.game_login_error_title), getString(R.string.game_login_error), rightListener, getString(R.string.OK));
                    dialog.setCancelable(true);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.show();
                }
            } catch (Exception e) {
                finish();
            }
        }
    }

    /**
     * Exchanges the Google ID token, requested through requestIdToken in onCreate, for a Firebase
     * credential. On success it takes the same path as an existing session: save the email, then
     * sync the catalog.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();
                            setIDPreferences(user.getEmail());
                            getAllMusicListFromServer();
                        }
                        else {
                            dismiss_allDlg();
                            dialog = new CustomDialog(LoginActivity.this, getString(R.string.game_login_error_title), getString(R.string.game_login_error), rightListener, getString(R.string.OK));
                            dialog.setCancelable(true);
                            dialog.getWindow().setGravity(Gravity.CENTER);
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Dialogs are closed before the activity is destroyed so that no dialog window outlives it.
     */
    @Override
    public void onDestroy() {
        dismiss_allDlg();
        super.onDestroy();
    }
}
