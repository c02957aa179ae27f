/*
 * Runs the start screen of the app. When created, it syncs the music catalog from a Firestore
 * collection into the local SQLite table through DBHelper, prepares looping intro music and starts
 * the logo and button animations. On each resume it reloads both band slots (1P and 2P) from
 * shared preferences, checks the "freeassetpack4" Play asset pack and requests a fetch if it is
 * incomplete, and compares the installed version code with the server's. The play buttons lead
 * either to band connection dialogs or to enterGame, which needs a network connection and
 * mDownDone4 set before it saves the band preferences and opens MainActivity. One shared dialog
 * field holds whichever popup is showing, and the asset state listener is registered only after
 * the download dialog's OK button is tapped and is removed in onStop.
 */
package com.obviza.klab_dancev2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.obviza.klab_dancev2.Common.CommonUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Start screen with two band slots, 1P and 2P, whose name, address and registered flag are
 * mirrored between fields, shared preferences and views. Each dialog button is one of the
 * View.OnClickListener fields declared near the end of the class.
 */
public class SplashActivity2 extends BaseActivity {
    private static final String TAG = "KLAB_Dance_Splash2";
    /**
     * Request code for the system Bluetooth enable prompt started in onResume. onActivityResult
     * has no case for it, so its result falls through to the empty default branch.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the BTScanSimple band search started by bt01Listener and bt02Listener. It
     * is the only request code onActivityResult acts on.
     */
    private final int SCAN_RETURN = 3000;
    /**
     * Firestore handle. onCreate assigns it and onResume assigns it again before the version check
     * uses it.
     */
    private FirebaseFirestore db;
    private Point size;
    private int width;
    private int height;
    private Display display;
    /**
     * The catalog sync callback uses this helper, yet onCreate assigns it only after starting that
     * sync. This works because Firestore completion listeners without an executor are posted to
     * the main thread, so they run after onCreate has returned.
     */
    private DBHelper dbHelper;
    /**
     * Blink animation on the play-on button. It is rebuilt by startButtonAni on every band
     * refresh.
     */
    private Animation ani_repeat;
    /**
     * The single popup currently owned by this screen. Each place in this class that builds a new
     * CustomDialog first dismisses the previous one, so at most one of them is left on screen.
     */
    private CustomDialog dialog;
    /**
     * Holds the fade-in animation started on the version text, band icons and play buttons during
     * onCreate. checkPairedDevicesFromPref may later replace it with the rotation animation.
     */
    private Animation mWindowInAni0;
    private ProgressBar mProgressBar;
    private TextView mProgressBarText;
    /**
     * Last percent written to the progress bar, from 0 to 100. It covers the download phase and
     * then the transfer phase.
     */
    private int mProgress;
    private ImageView mBackSplash;
    private ImageView mBackSplashLogo;
    private ImageView mBackSplashLogoLight1;
    private ImageView mBackSplashLogoLight2;
    private ImageView mBackSplashLogoLight3;
    private ImageView mBackSplashLogoLight4;
    private ImageView mBackSplashLogoLight5;
    private ImageView mBuyImage;
    private TextView mVersionText;
    private ImageView mBT1pImage;
    private ImageView mBT2pImage;
    private TextView mBT1pText;
    private TextView mBT2pText;
    private ImageView mPlayOn;
    private ImageView mPlayOff;
    private Vibrator vibrator;
    /**
     * Installed version code, compared with the server's app_version in getNewAppVersionAvailable.
     */
    private int AppVersionCode;
    private String AppVersionName;
    /**
     * Time in milliseconds of the last animation reload in checkPairedDevicesFromPref. It starts
     * at 0, so the first call always reloads.
     */
    private long mRefreshDuration;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Permission set requested below Android 12 (API 31): location plus external storage.
     */
    private static final String[] BLE_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Permission set requested on Android 12 and later. It adds BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT to the older set.
     */
    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Play asset pack manager. It is obtained in onCreate and obtained again at the start of every
     * assetPackCheck.
     */
    private AssetPackManager assetPackManager;
    /**
     * Total byte count used as the divisor for the progress percent in the state listener. It is
     * copied from mTotalSize4 on each DOWNLOADING update.
     */
    private long mTotalSize = 0;
    /**
     * Bytes of freeassetpack4 downloaded so far. assetPackCheck sets it and DOWNLOADING updates
     * refresh it. Comparing it with mTotalSize4 decides the "almost done" dialog and whether
     * TRANSFERRING updates are shown.
     */
    private long mTotalDownloadedSize4;
    private long mTotalSize4 = 0;
    /**
     * Percent of the pack's on-device transfer, filled from TRANSFERRING states.
     */
    private int mTotalProgressPercent4 = 0;
    /**
     * Gate for enterGame. It becomes true when the pack reports COMPLETED, when onCreate finds no
     * network, or when the state query fails on a launch that is not the first open.
     */
    private boolean mDownDone4 = false;
    /**
     * Set the first time WAITING_FOR_WIFI arrives. Nothing in this class resets it, so the
     * cellular data confirmation is requested at most once per activity instance.
     */
    private boolean waitForWifiConfirmationShown = false;
    /**
     * Position codes sent to BTScanSimple as the "POS" extra and read back from the result's
     * "BTPOS" extra: 1000 maps to 1P and 1001 to 2P.
     */
    private final int LEFTHAND = 1000;
    private final int RIGHTHAND = 1001;
    /**
     * Placeholder band values for an empty slot. setBandToNullPreferences1 and
     * setBandToNullPreferences2 write these same strings back when a band is removed.
     */
    private String mDeviceName1 = "K-BAND-FF FF";
    private String mDeviceName2 ="K-BAND-FF FF";
    private String mDeviceAddress1 = "FF:FF:FF:FF:FF:FF";
    private String mDeviceAddress2 = "FF:FF:FF:FF:FF:FF";
    /**
     * Registered flags per slot. They pick the on or off icon, show the address text, and route
     * the play buttons.
     */
    private boolean mDevice1Ready = false;
    private boolean mDevice2Ready = false;
    /**
     * Back dismisses a showing dialog only while this is false.
     */
    private boolean mBackCancelBlock = false;
    /**
     * Request code passed with permissionListener's permission request.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0;
    /**
     * Set by startButtonAni. The blink loop restarts only while it is true, and the play-off
     * button ignores taps until then.
     */
    private boolean ani_repeat_bool = false;
    /**
     * Screen shape code chosen in onCreate from the aspect ratio; it decides which background
     * drawable is used.
     */
    private int mScreenRatio = 0;
    /**
     * The initial instance is released in onCreate and replaced with a player built from
     * R.raw.intro_back. Later replacements happen in onResume.
     */
    private MediaPlayer mMP3Player = new MediaPlayer();
    /**
     * Set in onCreate, so every onResume builds and starts a new intro player.
     */
    private boolean bgmPlayed = false;
    /**
     * Stops enterGame from launching MainActivity twice when taps or key presses repeat. onResume
     * clears it.
     */
    private boolean mStartBtnClicked = false;
    /**
     * Pack names passed to getPackStates in assetPackCheck and to fetch in assetFetchListener.
     */
    private List<String> packagelist = new ArrayList<String>();
    /**
     * True while mAssetPackStateUpdateListener is registered, so that onStop unregisters it only
     * once.
     */
    private boolean isAssetListener = false;

    /**
     * Queries the state of freeassetpack4, stores its byte counts, and for any status other than
     * COMPLETED asks the manager to fetch it. If the pack is complete, the progress bar shows
     * completion. Otherwise a dialog reports what is left, and its OK button registers the state
     * listener so progress updates reach the bar. Called from onResume only when there is Wi-Fi or
     * mobile data.
     */
    private void assetPackCheck(){
        packagelist.add("freeassetpack4");

        // Resets the shared total before new sizes arrive.
        mTotalSize = 0;

        assetPackManager = AssetPackManagerFactory.getInstance(this.getApplicationContext());
        // The completion callback runs whether the query succeeded or not. On a failed task,
        // getResult throws RuntimeExecutionException, which the catch block below handles.
        assetPackManager.getPackStates(packagelist).addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<AssetPackStates>() {
            @Override
            public void onComplete(com.google.android.play.core.tasks.Task<AssetPackStates> task) {
                try {
                    AssetPackState freeassetpack4 = task.getResult().packStates().get("freeassetpack4");

                    // Both counts are kept in fields so that the state listener and the dialog
                    // text below can work from them.
                    mTotalDownloadedSize4 = freeassetpack4.bytesDownloaded();
                    mTotalSize4 = freeassetpack4.totalBytesToDownload();

                    Log.d(TAG, "[assetPackCheck4] status: " + freeassetpack4.status() + ", name: " + freeassetpack4.name() +", errorCode: " + freeassetpack4.errorCode() + ", bytesDownloaded: " + freeassetpack4.bytesDownloaded() + ", totalBytesToDownload: " + freeassetpack4.totalBytesToDownload() + ", transferProgressPercentage: " + freeassetpack4.transferProgressPercentage());

                    // COMPLETED is the only status that marks the pack done here. Every other
                    // branch below ends in a fetch for the same pack.
                    if(freeassetpack4.status() == AssetPackStatus.COMPLETED){
                        Log.d(TAG, "[assetPackCheck4] status: COMPLETED");
                        mDownDone4 = true;
                    }
                    else if(freeassetpack4.status() == AssetPackStatus.DOWNLOADING){
                        Log.d(TAG, "[assetPackCheck4] status: DOWNLOADING");
                        List<String> packnames = new ArrayList<>();
                        packnames.add("freeassetpack4");
                        assetPackManager.fetch(packnames);
                    }
                    else if(freeassetpack4.status() == AssetPackStatus.TRANSFERRING){
                        mTotalProgressPercent4 = freeassetpack4.transferProgressPercentage();
                        Log.d(TAG, "[assetPackCheck4] status: TRANSFERRING: " + mTotalProgressPercent4);
                        List<String> packnames = new ArrayList<>();
                        packnames.add("freeassetpack4");
                        assetPackManager.fetch(packnames);
                    }
                    else if(freeassetpack4.status() == AssetPackStatus.WAITING_FOR_WIFI){
                        Log.d(TAG, "[assetPackCheck4] status: WAITING_FOR_WIFI");
                        List<String> packnames = new ArrayList<>();
                        packnames.add("freeassetpack4");
                        assetPackManager.fetch(packnames);
                    }
                    else if(freeassetpack4.status() == AssetPackStatus.NOT_INSTALLED){
                        Log.d(TAG, "[assetPackCheck4] status: NOT_INSTALLED, fetch request");
                        List<String> packnames = new ArrayList<>();
                        packnames.add("freeassetpack4");
                        assetPackManager.fetch(packnames);
                    }
                    else if(freeassetpack4.status() == AssetPackStatus.CANCELED){
                        Log.d(TAG, "[assetPackCheck4] status: CANCELED by USER, start fetch again");
                        List<String> packnames = new ArrayList<>();
                        packnames.add("freeassetpack4");
                        assetPackManager.fetch(packnames);
                    }
                    else{
                        Log.d(TAG, "[assetPackCheck4] status: " + freeassetpack4.status() + ", errorCode: " + freeassetpack4.errorCode() +", try again!");
                        List<String> packnames = new ArrayList<>();
                        packnames.add("freeassetpack4");
                        assetPackManager.fetch(packnames);
                    }

                    // Done: the first open shows the completion text with a full bar, and later
                    // opens hide the bar and its text.
                    if(mDownDone4) {
                        Log.d(TAG, "[assetPackCheck] ASSET DOWNLOAD ALL COMPLETED");
                        if(getFirstOpenPreferences() == true){
                            mProgressBarText.setText(getString(R.string.resource_complete));
                            mProgressBar.setProgress(100);
                        }
                        else{
                            mProgressBarText.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Equal counts mean every byte has arrived but the pack is not yet
                        // COMPLETED, for example while it is still transferring, so the "almost
                        // done" text is shown. The counts are also equal when both are 0.
                        if(mTotalSize4 == mTotalDownloadedSize4){
                            dismiss_allDlg();
                            // The OK button only registers the state listener. The fetch was
                            // already requested above, so it is not repeated.
                            dialog = new CustomDialog(SplashActivity2.this, getString(R.string.resource_down_title), getString(R.string.resource_down_contentalmostdone), assetOnlyListenerNoFetch, getString(R.string.OK));
                            dialog.setCancelable(true);
                            dialog.getWindow().setGravity(Gravity.CENTER);
                            dialog.show();
                        }
                        else{
                            dismiss_allDlg();
                            // The remaining size uses integer division by 1,000,000. For example,
                            // 1,234,567,890 total minus 0 downloaded gives 1234, which is shown as
                            // "1,234 MBytes".
                            dialog = new CustomDialog(SplashActivity2.this, getString(R.string.resource_down_title), getString(R.string.resource_down_content) + " " + numberToString((mTotalSize4-mTotalDownloadedSize4)/1000000) + " MBytes", assetOnlyListenerNoFetch, getString(R.string.OK));
                            dialog.setCancelable(true);
                            dialog.getWindow().setGravity(Gravity.CENTER);
                            dialog.show();
                        }
                    }
                } catch (RuntimeExecutionException e) {
                    if(getFirstOpenPreferences() == true) {
                        Log.d(TAG, "[assetPackCheck] Exception On First Load: " + e.getMessage());
                    }
                    else{
                        Log.d(TAG, "[assetPackCheck] Exception: " + e.getMessage());
                        mProgressBarText.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        mDownDone4 = true;
                    }
                }
            }
        });
    }

    /**
     * Receives pack state changes once a download dialog button has registered it, and drives the
     * progress bar and text. It also requests a new fetch after FAILED, CANCELED and
     * NOT_INSTALLED.
     */
    AssetPackStateUpdateListener  mAssetPackStateUpdateListener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(AssetPackState assetPackState) {
            long totalDownloadedSize;
            double totalProgressPercent;

            switch (assetPackState.status()) {
                case AssetPackStatus.PENDING:
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] PENDING");
                    break;
                case AssetPackStatus.DOWNLOADING:
                    // This per-pack percent is only logged. The bar uses the totals computed
                    // below.
                    double percentDone = ((double) assetPackState.bytesDownloaded()  * 100) / assetPackState.totalBytesToDownload();
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] " + assetPackState.name() + "DOWNLOADING: PercentDone=" + String.format("%.2f", percentDone));

                    // Only updates for freeassetpack4 change the stored count. Any other pack name
                    // is logged and then shown with the existing count.
                    if(assetPackState.name().equals("freeassetpack4")) {
                        mTotalDownloadedSize4 = assetPackState.bytesDownloaded();
                    }

                    totalDownloadedSize = mTotalDownloadedSize4;
                    mTotalSize = mTotalSize4;
                    // For example, 75,000,000 of 300,000,000 bytes gives 25.00. The text then
                    // reads "75,000 / 300,000 KBytes (25.00%)" because both counts are divided by
                    // 1000.
                    totalProgressPercent = (double) totalDownloadedSize * 100 / mTotalSize;

                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] TOTAL: " + numberToString(totalDownloadedSize/1000) + " / " + numberToString(mTotalSize/1000) + " KBytes (" + String.format("%.2f", totalProgressPercent) + "%)");
                    mProgressBarText.setText(getString((R.string.resource_downloading)) + "  " + numberToString(totalDownloadedSize/1000) + " / " + numberToString(mTotalSize/1000) + " KBytes (" + String.format("%.2f", totalProgressPercent) + "%)");
                    // The int cast truncates, so 25.99 percent shows as 25.
                    mProgress = (int) totalProgressPercent;
                    mProgressBar.setProgress(mProgress);
                    break;
                case AssetPackStatus.TRANSFERRING:
                    // Transfer progress is shown only once the download counts match. Until then,
                    // TRANSFERRING updates leave the bar as it is. The bar restarts from the
                    // transfer percent, 0 to 100.
                    if(mTotalDownloadedSize4 == mTotalSize4) {
                        if(assetPackState.name().equals("freeassetpack4")) {
                            mTotalProgressPercent4 = assetPackState.transferProgressPercentage();
                        }
                        totalProgressPercent = mTotalProgressPercent4;
                        mProgressBarText.setText(getString(R.string.resource_analyzing));
                        mProgress = (int) totalProgressPercent;
                        mProgressBar.setProgress(mProgress);
                        Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] " + assetPackState.name() + ", " + assetPackState.name() + " TRANSFERRING - 4 total Percent: " + totalProgressPercent);
                    }
                    break;
                // Completion sets the gate and the text. The bar value is left at whatever the
                // last update set.
                case AssetPackStatus.COMPLETED:
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] " + assetPackState.name() + "COMPLETED");
                    if(assetPackState.name().equals("freeassetpack4")){
                        mDownDone4 = true;
                    }

                    if(mDownDone4) {
                        Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] ASSET DOWNLOAD ALL COMPLETED");
                        mProgressBarText.setText(getString(R.string.resource_complete));
                    }
                    break;
                // Shows the error code in a toast and fetches the same pack again.
                case AssetPackStatus.FAILED:
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] " + assetPackState.name() + " FAILED: " + assetPackState.errorCode());
                    Toast.makeText(SplashActivity2.this,"" + assetPackState.name() + " FAILED: " + assetPackState.errorCode(), Toast.LENGTH_LONG).show();
                    assetPackManager.fetch(Collections.singletonList(assetPackState.name()));
                    break;
                // A cancel is treated like a failure: the pack is fetched again.
                case AssetPackStatus.CANCELED:
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] " + assetPackState.name() + " CANCELED" + assetPackState.errorCode());
                    Toast.makeText(SplashActivity2.this,"" + assetPackState.name() + " CANCELED: " + assetPackState.errorCode(), Toast.LENGTH_LONG).show();
                    assetPackManager.fetch(Collections.singletonList(assetPackState.name()));
                    break;
                // Asks once whether the download may use cellular data. Accepting triggers a
                // fetch. Declining leaves the pack waiting for Wi-Fi.
                case AssetPackStatus.WAITING_FOR_WIFI:
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] " + assetPackState.name() + " WAITING_FOR_WIFI");

                    if (!waitForWifiConfirmationShown){
                        assetPackManager
                                .showCellularDataConfirmation(SplashActivity2.this)
                                .addOnSuccessListener(
                                        new OnSuccessListener<Integer>() {
                                            @Override
                                            public void onSuccess(Integer resultCode) {
                                                // The constants available for resultCode are: RESULT_OK (-1) and RESULT_CANCELED (0).
                                                if (resultCode == RESULT_OK) {
                                                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] Confirmation dialog has been accepted.");
                                                    Toast.makeText(SplashActivity2.this,"Data Accepted",Toast.LENGTH_LONG).show();
                                                    assetPackManager.fetch(Collections.singletonList(assetPackState.name()));
                                                } else if (resultCode == RESULT_CANCELED) {
                                                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] Confirmation dialog has been denied by the user.");
                                                    Toast.makeText(SplashActivity2.this,"Wait for WIFI",Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                        // Set as soon as the confirmation is requested, before the user answers,
                        // so later WAITING_FOR_WIFI updates do not open it again.
                        waitForWifiConfirmationShown = true;
                    }
                    break;
                // A pack that is not installed gets a fresh fetch request.
                case AssetPackStatus.NOT_INSTALLED:
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] " + assetPackState.name() + "NOT_INSTALLED");
                    assetPackManager.fetch(Collections.singletonList(assetPackState.name()));
                    Log.d(TAG, "[assetPackCheck-mAssetPackStateUpdateListener] Fetch: " + assetPackState.name());
                    break;
            }
        }
    };

    private void dismiss_allDlg() {
        DialogDismisser.dismiss(dialog);
    }

    /**
     * Builds the path of a file inside an installed pack by joining the pack location and the file
     * name with no separator, so the file argument must start with one. If the result is not a
     * regular file, it returns the four-letter text "null" rather than a null reference.
     */
    private String getAbsoluteAssetPath(String packName, String file) {
        String sourcePath = assetPackManager.getPackLocation(packName).path();

        String filePath = sourcePath + file;
        File f = new File(filePath);
        String filefullpath;
        if(f.isFile()) {
            filefullpath = sourcePath + file;
            Log.d(TAG,"[assetPackCheck-getAbsoluteAssetPath] path: " + filefullpath);
        } else {
            filefullpath = "null";
            Log.d(TAG,"[assetPackCheck-getAbsoluteAssetPath] " + file + " - NO FILE, return string null");
        }
        return filefullpath;
    }

    /**
     * Reads document "0000" of the catalog collection and compares its app_version with the
     * installed version code. With local 41 and server 42, the update popup opens. Equal or lower
     * server values, a missing document, or a failed task show nothing.
     */
    private void getNewAppVersionAvailable() {
        db.collection(getString(R.string.db_collection_name)).document("0000").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "[getNewAppVersionAvailable] task.isSuccessful(): " + task.isSuccessful());

                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // A value that is not an integer string makes parseInt throw inside the
                        // callback.
                        int AppServerVersionCode = Integer.parseInt(document.get("app_version").toString());//DB 패키지 버전 가져오기
                        int AppLocalVersionCode = AppVersionCode;

                        Log.d(TAG, "[getNewAppVersionAvailable] Local App Version: " + AppLocalVersionCode);
                        Log.d(TAG, "[getNewAppVersionAvailable] Server App Version: " + AppServerVersionCode);

                        if(AppLocalVersionCode < AppServerVersionCode){
                            Log.d(TAG, "[getNewAppVersionAvailable] Server App Different, set New App Available");
                            requireAppUpdate_pupup();
                        }
                    } else {
                        Log.w(TAG, "[getNewAppVersionAvailable] No Document, pass");
                    }
                }
            }
        });
    }

    /**
     * Formats a count with digit grouping, for example 1234567 as "1,234,567" and 0 as "0". The
     * separator follows the default locale.
     */
    private String numberToString(long number) {
        DecimalFormat formatter = new DecimalFormat("###,###");
        String newPrice = formatter.format(number);
        return newPrice;
    }
    /**
     * Logs whether each permission is already granted, then requests the whole set anyway, letting
     * the system skip those already granted. Android 12 (API 31) and later use the set that
     * includes the Bluetooth scan and connect permissions.
     */
    public static void requestPermissions(
            Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (String permissionValue : ANDROID_12_BLE_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(activity,permissionValue)== PackageManager.PERMISSION_GRANTED){
                    Log.d(TAG,"checkSelfPermission > S : OK - "+ permissionValue.toString());
                }else{
                    Log.d(TAG,"checkSelfPermission > S : NOT GRANTED - "+ permissionValue.toString());
                }
            }
            ActivityCompat.requestPermissions(
                    activity,ANDROID_12_BLE_PERMISSIONS,requestCode);
        } else {
            for (String permissionValue : BLE_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(activity,permissionValue)== PackageManager.PERMISSION_GRANTED){
                    Log.d(TAG,"checkSelfPermission: OK - "+ permissionValue.toString());
                }else{
                    Log.d(TAG,"checkSelfPermission: NOT GRANTED - "+ permissionValue.toString());
                }
            }
            ActivityCompat.requestPermissions(
                    activity, BLE_PERMISSIONS, requestCode);
        }
    }
    /**
     * Returns false only when the device has GPS hardware and the GPS provider is turned off. A
     * device without GPS counts as on, so the band buttons never ask it to enable location.
     */
    public boolean checkForGPSON() {

        boolean result= true;
        boolean isGpsAvailable = getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        if (isGpsAvailable){
            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean GPSSettingOn = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(!GPSSettingOn){result = false;} else{result=true;}
        }
        else{
            result = true;
            Log.d(TAG, "[checkForGPSON] Has no GPS: " + isGpsAvailable);
        }

        return result;
    }
    /**
     * True only when the active network is Wi-Fi. Mobile data or no network gives false.
     */
    public boolean checkOnlyWIFI() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
            Log.i(TAG, "Wifi Connected");
            return true;
        } else {
            return false;
        }
    }
    /**
     * Loads both band slots from preferences into the fields, then repaints the 1P and 2P icons
     * and texts. Registered slots show the on icon and the last octet of the address, and the play
     * button starts blinking. Called from onResume after the slots are cleared.
     */
    public void checkPairedDevicesFromPref(){

        // Reloads the animation at most once per 1000 ms.
        if(System.currentTimeMillis() - mRefreshDuration > 1000)
        {
            mWindowInAni0 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.anim_rotation);
            mRefreshDuration = System.currentTimeMillis();
        }

        mDeviceName1 = getBandPreferencesStr("kband_name1");
        mDeviceName2 = getBandPreferencesStr("kband_name2");
        mDeviceAddress1 = getBandPreferencesStr("kband_address1");
        mDeviceAddress2 = getBandPreferencesStr("kband_address2");
        mDevice1Ready = getBandPreferencesBool("kband_registered1");
        mDevice2Ready = getBandPreferencesBool("kband_registered2");

        Log.d(TAG, "[checkPairedDevicesFromPref] 1P: " + mDeviceName1 + ", " + mDeviceAddress1 + ", " + mDevice1Ready);
        Log.d(TAG, "[checkPairedDevicesFromPref] 2P: " + mDeviceName2 + ", " + mDeviceAddress2 + ", " + mDevice2Ready);

        // A 14-character name containing "Zling" gets a tint chosen by its last two characters.
        // For example, a name ending in "03" gives id 3 and uses bandColor[2]. Other names have
        // any tint removed.
        if(mDeviceName1.contains("Zling") && mDeviceName1.length() == 14){
            int id = Integer.parseInt(mDeviceName1.substring(12,14));
            mBT1pImage.setColorFilter(Color.parseColor(bandColor[id-1]));
        }
        else{
            mBT1pImage.clearColorFilter();
        }
        if(mDeviceName2.contains("Zling") && mDeviceName2.length() == 14){
            int id = Integer.parseInt(mDeviceName2.substring(12,14));
            mBT2pImage.setColorFilter(Color.parseColor(bandColor[id-1]));
        }
        else{
            mBT2pImage.clearColorFilter();
        }

        // The blink starts whatever the band state is, which also enables the play-off button
        // through ani_repeat_bool.
        startButtonAni();
        mPlayOn.setVisibility(View.VISIBLE);

        if(mDevice1Ready) {
            String address = mDeviceAddress1;
            // Shows only the sixth colon-separated part, so an address "AA:BB:CC:DD:EE:12"
            // displays as "12".
            String[] addressArray = address.split(":");
            mBT1pText.setText(addressArray[5]);

            mBT1pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_1_on));
        }
        else {
            mBT1pText.setText("");
            mBT1pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_1_off));
        }

        if(mDevice2Ready) {
            String address = mDeviceAddress2;
            String[] addressArray = address.split(":");
            mBT2pText.setText(addressArray[5]);

            mBT2pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_2_on));
        }
        else {
            mBT2pText.setText("");
            mBT2pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_2_off));
        }
    }
    /**
     * True for a Wi-Fi or mobile active network. Any other network type, or no active network,
     * gives false.
     */
    public boolean checkWIFIorData() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.i(TAG, "Wifi Connected");
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.i(TAG, "Mobile Data Connected");
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    /**
     * The Enter key opens the band dialog when 1P has no text and otherwise enters the game. The
     * event is always passed on to super as well.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = e.getKeyCode();
            // The character value is used only for the debug log line.
            int unicodeChar = e.getUnicodeChar(e.getMetaState());
            Log.d(TAG, "DEBUG MESSAGE KEY=" + (char) unicodeChar + " KEYCODE=" + keyCode + " KEYUNICODE=" + unicodeChar);

            if(keyCode == KeyEvent.KEYCODE_ENTER) {
                // An empty 1P text means no registered 1P band, because onResume clears it and
                // checkPairedDevicesFromPref fills it only for a registered slot.
                if (mBT1pText.getText() == "") {
                    showBTConnectDialog();
                }
                else{
                    enterGame();
                }
            }
        }
        return super.dispatchKeyEvent(e);
    }
    /**
     * Enters the game only when there is a network connection and the asset pack is done. A
     * missing network shows its toast first, even if the pack is complete. On success it stops the
     * music and saves the band fields to preferences before starting MainActivity and finishing
     * this screen, so back from the game does not return here.
     */
    public void enterGame(){
        if(checkWIFIorData() == false) {Toast.makeText(this, getString(R.string.data), Toast.LENGTH_SHORT).show(); return;}

        if(mDownDone4 == true) {
            vibrator.vibrate(100);
            if (mMP3Player != null && mMP3Player.isPlaying()) {
                mMP3Player.pause();
                mMP3Player.stop();
            }

            // The guard is set before launching, so a second call before onResume clears it does
            // nothing.
            if (mStartBtnClicked == false) {
                mStartBtnClicked = true;

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                setBandPreferences();
                startActivity(intent);
                finish();
            }
        } else {
            Toast.makeText(this, getString(R.string.resource_downloading_toast), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Downloads every document of the catalog collection and reconciles it with the local table.
     * Document "0000" is skipped. A document whose hide text is not "false" has its local rows
     * deleted. A visible document is inserted only when its id is not yet in the table, so
     * existing rows keep their local values. A failed query shows a server error dialog instead.
     */
    public void getAllMusicListFromServer() {
        dismiss_allDlg();
        db.collection(getString(R.string.db_collection_name)).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    String ref_search;
                    for (QueryDocumentSnapshot document : task.getResult())
                    {
                        if(!document.getId().equals("0000")) {
                            // The document id must be an integer string, otherwise parseInt
                            // throws.
                            int musicnumber = Integer.parseInt(document.getId());//DB에 음악 index가져오기
                            Cursor cursor;
                            // Ids of 9000 and above carry count and song fields instead of the
                            // duration, free and kmd fields, so the two branches read different
                            // field sets.
                            if (musicnumber >= 9000) {
                                // Only the exact text "false" counts as visible. Values such as
                                // "true" or "False" make the song hidden and deleted.
                                boolean existence = document.get("hide").toString().equals("false") ? true : false;
                                String ID = document.get("id").toString();

                                if (existence == false) {
                                    // This local name shadows the Firestore field inside the
                                    // block.
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ref_search = "SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;";
                                    cursor = db.rawQuery(ref_search, new String[]{ID});
                                    // delete is called once for each row that matches the id.
                                    if (cursor.getCount() != 0) {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                dbHelper.delete(ID);
                                            } while (cursor.moveToNext());
                                        }
                                    }
                                } else {
                                    String ARTIST = document.get("artist").toString();
                                    String FILENAME = document.get("filename").toString();
                                    String STAR = document.get("star").toString();
                                    String TITLE = document.get("title").toString();
                                    String TITLE_KO = document.get("title_ko").toString();
                                    String ARTIST_KO = document.get("artist_ko").toString();
                                    String count = document.get("count").toString();
                                    String song = document.get("song").toString();
                                    String price = document.get("price").toString();

                                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                                    ref_search = "SELECT KDANCE_TABLE.DOWNLOAD, KDANCE_TABLE.BOUGHT FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;";
                                    cursor = db.rawQuery(ref_search, new String[]{ID});
                                    // For an existing row, both columns are read and discarded, so
                                    // nothing is updated. Only new ids are inserted.
                                    if (cursor.getCount() != 0) {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                cursor.getString(0);
                                                cursor.getString(1);
                                            } while (cursor.moveToNext());
                                        }
                                    } else {
                                        // The constructor takes its arguments by position. Only
                                        // the server fields are filled, and the remaining slots
                                        // get literal "null", "false" or "0" text.
                                        MusicData musicData = new MusicData(ID, TITLE, TITLE_KO, ARTIST, ARTIST_KO, "null", "null", "null", STAR, "null", FILENAME, "null", "null", "false", "null", "0", "null", "null", "null", "null", "null", "null", "false", "false", price, count, song);
                                        dbHelper.add(musicData);
                                    }
                                }
                            } else {
                                boolean existence = document.get("hide").toString().equals("false") ? true : false;
                                String ID = document.get("id").toString();

                                if (existence == false) {
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    ref_search = "SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;";
                                    cursor = db.rawQuery(ref_search, new String[]{ID});
                                    if (cursor.getCount() != 0) {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                dbHelper.delete(ID);
                                            } while (cursor.moveToNext());
                                        }
                                    }
                                } else {
                                    String ARTIST = document.get("artist").toString();
                                    String DURATION = document.get("duration").toString();
                                    String FILENAME = document.get("filename").toString();
                                    String FREE = document.get("free").toString();
                                    String STAR = document.get("star").toString();
                                    String TITLE = document.get("title").toString();
                                    String KMD = document.get("kmd").toString();
                                    String TITLE_KO = document.get("title_ko").toString();
                                    String ARTIST_KO = document.get("artist_ko").toString();
                                    String HALF = document.get("duration_half").toString();
                                    String HIGHLIGHT = document.get("duration_highlight").toString();
                                    String price = document.get("price").toString();

                                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                                    ref_search = "SELECT KDANCE_TABLE.DOWNLOAD, KDANCE_TABLE.BOUGHT FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;";
                                    cursor = db.rawQuery(ref_search, new String[]{ID});
                                    if (cursor.getCount() != 0) {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                cursor.getString(0);
                                                cursor.getString(1);
                                            } while (cursor.moveToNext());
                                        }
                                    } else {
                                        MusicData musicData = new MusicData(ID, TITLE, TITLE_KO, ARTIST, ARTIST_KO, DURATION, HALF, HIGHLIGHT, STAR, FREE, FILENAME, KMD, "null", "false", "null", "0", "null", "null", "null", "null", "null", "null", "false", "false", price, "null", "null");
                                        dbHelper.add(musicData);
                                    }
                                }
                            }
                            // Closes the cursor opened in whichever branch ran, once per document
                            // other than "0000".
                            cursor.close();
                        }
                    }

                    // Called after every document has been handled.
                    dbHelper.showAll();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                dismiss_allDlg();
                dialog = new CustomDialog(SplashActivity2.this, getString(R.string.ERROR), getString(R.string.server_error_docu), rightListener, getString(R.string.OK));
                dialog.setCancelable(true);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();
            }
        });
    }
    /**
     * Offers to open the location settings or to postpone.
     */
    public void getForGPSON() {
        DialogDismisser.dismiss(dialog);
        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.gps_title), getString(R.string.gps), gpsListener, rightListener, getString(R.string.gps_go), getString(R.string.band_later));
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }
    /**
     * Reacts only to the band search result. Canceled shows a "no band found" dialog. OK shows the
     * address for 1P or 2P according to the returned position. Any other position or result code
     * returns after the previous dialog has already been dismissed. The scanned band is not stored
     * here; onResume, which runs after this, reloads the slots from preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (SCAN_RETURN): {
                DialogDismisser.dismiss(dialog);
                if (resultCode == RESULT_CANCELED) {
                    Log.d(TAG, "[onActivityResult] BT canceled");
                    dialog = new CustomDialog(SplashActivity2.this, getString(R.string.bandsearch_no_title), getString(R.string.bandsearch_no), rightListener, getString(R.string.OK));
                    dialog.setCancelable(true);
                } else if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("BTNAME");
                    String address = data.getStringExtra("BTADD");
                    // A missing position defaults to 0, which matches neither LEFTHAND nor
                    // RIGHTHAND, so nothing is shown.
                    int position = data.getIntExtra("BTPOS", 0);

                    Log.d(TAG, "[onActivityResult] BT OK: " + position + ", " + name + ", " + address);

                    if(position == LEFTHAND){
                        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.bandsearch_ok_title), "1P - " + address + "\n\n" + getString(R.string.bandsearch_ok), rightListener, getString(R.string.OK));
                    }
                    else if(position == RIGHTHAND){
                        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.bandsearch_ok_title), "2P - " + address + "\n\n" + getString(R.string.bandsearch_ok), rightListener, getString(R.string.OK));
                    }
                    else {
                        return;
                    }
                    dialog.setCancelable(true);
                } else {
                    return;
                }
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();
            }
            break;
            default: {
            }
            break;
        }
    }
    /**
     * On the first open, back is ignored. Otherwise it closes a showing dialog or asks to quit.
     * super is not called, so back never leaves the screen without the quit dialog.
     */
    @Override
    public void onBackPressed() {
        if(getFirstOpenPreferences() == true) { return; }
        if (dialog != null && dialog.isShowing()) {
            if (mBackCancelBlock == false) {
                dismiss_allDlg();
            }
        } else {
            DialogDismisser.dismiss(dialog);
            dialog = new CustomDialog(SplashActivity2.this, getString(R.string.quit_title), getString(R.string.quit), finishListener, rightListener, getString(R.string.OK), getString(R.string.Cancel));
            dialog.setCancelable(true);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    }
    /**
     * Sets up the screen: progress state from connectivity, catalog sync, music, screen ratio,
     * animations, click handlers and finally the permission request. Band and asset state are
     * handled later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash2);

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBarText = findViewById(R.id.progressBarText);
        assetPackManager = AssetPackManagerFactory.getInstance(this.getApplicationContext());
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        db = FirebaseFirestore.getInstance();

        // With a network, the bar is shown, the download gate is closed and the catalog sync
        // starts. Without one, the first open gets a dialog whose OK finishes the activity, while
        // later opens hide the bar and open the download gate.
        boolean connectivity = checkWIFIorData();
        if(connectivity == true) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarText.setVisibility(View.VISIBLE);
            mDownDone4 = false;
            mProgress = 0;
            mProgressBar.setProgress(mProgress);
            getAllMusicListFromServer();
        }else {
            if(getFirstOpenPreferences() == true) {
                dismiss_allDlg();
                dialog = new CustomDialog(SplashActivity2.this, getString(R.string.data_title), getString(R.string.data), finishListener, getString(R.string.OK));
                dialog.setCancelable(true);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();
            }
            mProgressBar.setVisibility(View.GONE);
            mProgressBarText.setVisibility(View.GONE);
            mDownDone4 = true;
        }

        // The default player is configured and then released. MediaPlayer.create returns a new,
        // prepared player for the intro track, but it is not started here.
        mMP3Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMP3Player.release();
        mMP3Player = MediaPlayer.create(this, R.raw.intro_back);
        mMP3Player.setLooping(true);
        // onResume sees this flag and builds and starts its own player.
        bgmPlayed = true;

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Point point = CommonUtils.screenSize(getApplicationContext());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Long side over short side, whatever the orientation. For example, 2400 by 1080 gives
        // 2.22, which is wide (1). 2048 by 1536 gives 1.33, which is pad (2). 1920 by 1080 gives
        // 1.78, which is the default (0).
        float ratio = point.y > point.x ? (float) point.y / (float) point.x : (float) point.x / (float) point.y ;

        Log.d(TAG, "[SplashActivity2] SIZE: w: " + point.x + " h: " + point.y + ", RATIO: " + ratio);

        // 2: pad-like ratio, 1: wide screen, 0: default
        if (ratio < 1.7) {
            mScreenRatio = 2;
        } else if (ratio > 1.9) {
            mScreenRatio = 1;
        } else {
            mScreenRatio = 0;
        }

        display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        dbHelper = new DBHelper(this);

        // Ratio 0 keeps the background drawable set in the layout.
        mBackSplash = findViewById(R.id.back_splash);
        if (mScreenRatio == 1) {
            mBackSplash.setImageDrawable(getResources().getDrawable(R.drawable.back_splash_wide));
        } else if (mScreenRatio == 2) {
            mBackSplash.setImageDrawable(getResources().getDrawable(R.drawable.back_splash_pad));
        }

        mBackSplashLogoLight1 = (ImageView) findViewById(R.id.back_splash_light1);
        mBackSplashLogoLight2 = (ImageView) findViewById(R.id.back_splash_light2);
        mBackSplashLogoLight3 = (ImageView) findViewById(R.id.back_splash_light3);
        mBackSplashLogoLight4 = (ImageView) findViewById(R.id.back_splash_light4);
        mBackSplashLogoLight5 = (ImageView) findViewById(R.id.back_splash_light5);

        // The lights end up visible and the static logo stays hidden.
        mBackSplashLogoLight1.setVisibility(View.GONE);
        mBackSplashLogoLight2.setVisibility(View.GONE);
        mBackSplashLogoLight3.setVisibility(View.GONE);
        mBackSplashLogoLight4.setVisibility(View.GONE);
        mBackSplashLogoLight5.setVisibility(View.GONE);

        mBackSplashLogo = (ImageView) findViewById(R.id.back_splash_logo);
        mBackSplashLogo.setVisibility(View.GONE);
        mBackSplashLogoLight1.setVisibility(View.VISIBLE);
        mBackSplashLogoLight2.setVisibility(View.VISIBLE);
        mBackSplashLogoLight3.setVisibility(View.VISIBLE);
        mBackSplashLogoLight4.setVisibility(View.VISIBLE);
        mBackSplashLogoLight5.setVisibility(View.VISIBLE);

        // Lights 1, 3 and 5 restart their animation from onAnimationEnd. Lights 2 and 4 have no
        // listener, so this class does not restart them.
        final Animation mLightAnimation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_backlogolight_blink1);
        mLightAnimation1.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackSplashLogoLight1.startAnimation(mLightAnimation1);
            }
        });
        mBackSplashLogoLight1.startAnimation(mLightAnimation1);

        final Animation mLightAnimation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_backlogolight_blink2);
        mBackSplashLogoLight2.startAnimation(mLightAnimation2);

        final Animation mLightAnimation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_backlogolight_blink3);
        mLightAnimation3.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackSplashLogoLight3.startAnimation(mLightAnimation3);
            }
        });
        mBackSplashLogoLight3.startAnimation(mLightAnimation3);

        final Animation mLightAnimation4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_backlogolight_blink4);
        mBackSplashLogoLight4.startAnimation(mLightAnimation4);

        final Animation mLightAnimation5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_backlogolight_blink5);
        mLightAnimation5.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackSplashLogoLight5.startAnimation(mLightAnimation5);
            }
        });
        mBackSplashLogoLight5.startAnimation(mLightAnimation5);

        // One animation instance is started on several views, which then fade in together.
        mWindowInAni0 = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);

        mBuyImage = (ImageView) findViewById(R.id.buy_button);
        mBuyImage.startAnimation(mWindowInAni0);
        // The buy button is hidden right after its animation starts.
        mBuyImage.setVisibility(View.GONE);
        AppVersionCode = getInstallPackageVersionCode();
        AppVersionName = getInstallPackageVersionName();
        mVersionText = (TextView) findViewById(R.id.version_text);
        mVersionText.setTextColor(Color.WHITE);
        mVersionText.setText(getString(R.string.version) + AppVersionName);
        mVersionText.setVisibility(View.VISIBLE);
        mVersionText.startAnimation(mWindowInAni0);

        mBT1pImage = (ImageView) findViewById(R.id.bt_1p);
        mBT2pImage = (ImageView) findViewById(R.id.bt_2p);
        mBT1pText = (TextView) findViewById(R.id.bt_1ptext);
        mBT2pText = (TextView) findViewById(R.id.bt_2ptext);
        mPlayOff = (ImageView) findViewById(R.id.play_off_button);
        mPlayOn = (ImageView) findViewById(R.id.play_on_button);
        mBT1pImage.startAnimation(mWindowInAni0);
        mBT2pImage.startAnimation(mWindowInAni0);
        mBT1pText.startAnimation(mWindowInAni0);
        mBT2pText.startAnimation(mWindowInAni0);
        mPlayOff.startAnimation(mWindowInAni0);
        mPlayOn.startAnimation(mWindowInAni0);

        // The play-off button acts only once the blink has started. With no band, the connect
        // dialog opens. With only 2P, a warning that 1P is needed opens. Otherwise the game is
        // entered.
        mPlayOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(100);
                pool.play(mSoundPing, 1, 1, 0, 0, 1);
                if (ani_repeat_bool == true) {
                    if (mDevice1Ready == false && mDevice2Ready == false) { showBTConnectDialog(); }
                    else if (mDevice1Ready == false && mDevice2Ready == true) { showBTConnectDialogOnly2P(); }
                    else { enterGame(); }
                }
            }
        });

        // Same routing as the play-off button, but without waiting for the blink flag.
        mPlayOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(100);
                pool.play(mSoundPing, 1, 1, 0, 0, 1);

                if (mDevice1Ready == false && mDevice2Ready == false) { showBTConnectDialog(); }
                else if (mDevice1Ready == false && mDevice2Ready == true) { showBTConnectDialogOnly2P(); }
                else{ enterGame(); }
            }
        });

        // Opens the web address held in a string resource with any app that handles ACTION_VIEW.
        mBuyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(100);
                pool.play(mSoundPing, 1, 1, 0, 0, 1);
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(getString(R.string.kband_webaddress)));
                startActivity(webIntent);
            }
        });

        // Checks GPS first and opens the GPS prompt if it is off. Otherwise, an empty 1P text
        // offers the band search, and a registered 1P band offers removal.
        mBT1pImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                boolean gpsflag=checkForGPSON();
                if(gpsflag==false){
                    vibrator.vibrate(100);
                    getForGPSON();
                }
                else {
                    pool.play(mSoundPing, 1, 1, 0, 0, 1);
                    if(mBT1pText.getText() == "")
                    {
                        vibrator.vibrate(100);
                        DialogDismisser.dismiss(dialog);
                        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.band1P_title), getString(R.string.band_con), bt01Listener, rightListener, getString(R.string.band_goto_search), getString(R.string.band_later));
                        dialog.setCancelable(true);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        dialog.show();
                    } else if(mDevice1Ready == true) {
                        vibrator.vibrate(100);
                        DialogDismisser.dismiss(dialog);
                        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.band_remove_title), getString(R.string.band_remove), removeListener1, rightListener, getString(R.string.OK), getString(R.string.Cancel));
                        dialog.setCancelable(true);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        dialog.show();
                    }
                }
            }
        });

        // 2P search is offered only after 1P is filled in and while 2P is still empty. A
        // registered 2P band offers removal.
        mBT2pImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                boolean gpsflag=checkForGPSON();
                if(gpsflag==false){
                    vibrator.vibrate(100);
                    getForGPSON();
                }
                else {
                    pool.play(mSoundPing, 1, 1, 0, 0, 1);
                    if (mBT1pText.getText() != "" && mBT2pText.getText() == "") {
                        vibrator.vibrate(100);
                        DialogDismisser.dismiss(dialog);
                        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.band2P_title), getString(R.string.band_con), bt02Listener, rightListener, getString(R.string.band_goto_search), getString(R.string.band_later));
                        dialog.setCancelable(true);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        dialog.show();
                    } else if (mDevice2Ready == true) {
                        vibrator.vibrate(100);
                        DialogDismisser.dismiss(dialog);
                        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.band_remove_title), getString(R.string.band_remove), removeListener2, rightListener, getString(R.string.OK), getString(R.string.Cancel));
                        dialog.setCancelable(true);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        dialog.show();
                    }
                }
            }
        });

        // Calls this class's static helper, not Activity.requestPermissions. It uses request code
        // 9000, which onActivityResult does not handle.
        requestPermissions(this, 9000);
    }
    @Override
    protected void onDestroy() {
        // Closes any popup still showing when the activity is destroyed.
        super.onDestroy();
        Log.d(TAG, "[onDestroy] Start");

        dismiss_allDlg();
    }
    /**
     * The player is stopped if it was playing and released either way. onResume then replaces it
     * with a fresh instance whenever bgmPlayed is set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "[onPause] Start");

        if (mMP3Player != null) {
            if (mMP3Player.isPlaying()) {
                mMP3Player.pause();
                mMP3Player.stop();
            }
            mMP3Player.release();
        }
    }
    /**
     * Refreshes everything that can change while the screen is hidden: it prompts to enable
     * Bluetooth, reloads the band slots, checks the asset pack and the app version when online,
     * restarts the music, and sizes the buttons from the screen height.
     */
    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        // Lets enterGame launch again after returning to this screen.
        mStartBtnClicked = false;
        Log.d(TAG, "[onResume] Start");
        Point point = CommonUtils.screenSize(getApplicationContext());
        Log.d(TAG, "SIZE: w: " + point.x + " h: " + point.y);

        // Devices without a Bluetooth adapter skip the enable prompt.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }

        // Clears both slots before reloading, so a band removed elsewhere does not stay shown.
        mBT1pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_1_off));
        mBT2pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_2_off));
        mBT1pText.setText("");
        mBT2pText.setText("");
        mDevice1Ready = false;
        mDevice2Ready = false;
        checkPairedDevicesFromPref();

        db = FirebaseFirestore.getInstance();
        boolean connectivity = checkWIFIorData();
        // The asset check and the version check both need the network. Offline, the progress state
        // stays as onCreate left it.
        if(connectivity == true) {
            assetPackCheck();
            getNewAppVersionAvailable();
        }

        Log.d(TAG, "bgm resume needed: " + bgmPlayed + ", mp: " + mMP3Player);
        if (bgmPlayed) {
            if(mMP3Player != null) {
                // Releases the previous player before building a new one. onPause may already have
                // released it.
                mMP3Player.release();
            }
            mMP3Player = MediaPlayer.create(this, R.raw.intro_back);
            mMP3Player.setLooping(true);
            mMP3Player.start();
        }

        // Sizes are fractions of the screen height. For a height of 1080, the logo is 1080 square,
        // the buy button 270, the band icons 180 and the play buttons 216.
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) mBackSplashLogo.getLayoutParams();
        param.height = point.y;
        param.width = point.y;
        mBackSplashLogo.setLayoutParams(param);

        ConstraintLayout.LayoutParams param_i = (ConstraintLayout.LayoutParams) mBuyImage.getLayoutParams();
        param_i.height = (int) (point.y/(float)4);
        param_i.width = (int) (point.y/(float)4);
        mBuyImage.setLayoutParams(param_i);

        ConstraintLayout.LayoutParams param_b1 = (ConstraintLayout.LayoutParams) mBT1pImage.getLayoutParams();
        param_b1.height = (int) (point.y/(float)6);
        param_b1.width = (int) (point.y/(float)6);
        mBT1pImage.setLayoutParams(param_b1);

        ConstraintLayout.LayoutParams param_b2 = (ConstraintLayout.LayoutParams) mBT2pImage.getLayoutParams();
        param_b2.height = (int) (point.y/(float)6);
        param_b2.width = (int) (point.y/(float)6);
        mBT2pImage.setLayoutParams(param_b2);

        ConstraintLayout.LayoutParams param_p0 = (ConstraintLayout.LayoutParams) mPlayOff.getLayoutParams();
        param_p0.height = (int) (point.y/(float)5);
        param_p0.width = (int) (point.y/(float)5);
        mPlayOff.setLayoutParams(param_p0);

        ConstraintLayout.LayoutParams param_p1 = (ConstraintLayout.LayoutParams) mPlayOn.getLayoutParams();
        param_p1.height = (int) (point.y/(float)5);
        param_p1.width = (int) (point.y/(float)5);
        mPlayOn.setLayoutParams(param_p1);
    }
    /**
     * The state listener is registered again only when a download dialog button is tapped after
     * the next assetPackCheck.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(isAssetListener) {
            isAssetListener = false;
            assetPackManager.unregisterListener(mAssetPackStateUpdateListener);
        }
    }
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG, "[onUserLeaveHint] Home Button Touch");
    }
    /**
     * A popup that cannot be canceled with back. OK opens the store page for this app, and the
     * second button only dismisses it.
     */
    public void requireAppUpdate_pupup() {
        DialogDismisser.dismiss(dialog);
        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.appupdate_title), getString(R.string.appupdate), updateListener, rightListener, getString(R.string.OK), getString(R.string.band_later));
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }
    /**
     * Writes all six band keys that checkPairedDevicesFromPref reads. commit() writes
     * synchronously, and its boolean result is not checked.
     */
    public void setBandPreferences() {
        SharedPreferences pref = getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        //BT POSITION 1P
        editor.putString("kband_name1",mDeviceName1);
        editor.putString("kband_address1",mDeviceAddress1);

        //BT POSITION 2P
        editor.putString("kband_name2",mDeviceName2);
        editor.putString("kband_address2",mDeviceAddress2);

        editor.putBoolean("kband_registered1", mDevice1Ready);
        editor.putBoolean("kband_registered2", mDevice2Ready);
        editor.commit();

        Log.d(TAG, "setBandPreferences: DEV1 - " + mDeviceName1 + ", " + mDeviceAddress1 + ", " + mDevice1Ready);
        Log.d(TAG, "setBandPreferences: DEV2 - " + mDeviceName2 + ", " + mDeviceAddress2 + ", " + mDevice2Ready);
    }
    /**
     * Returns slot 1P to the placeholder values in the fields, preferences, views and the local
     * database. After this, the 1P text is empty, so the 1P button offers a search again.
     */
    public void setBandToNullPreferences1() {
        SharedPreferences pref = getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        mDeviceName1 = "K-BAND-FF FF";
        mDeviceAddress1 = "FF:FF:FF:FF:FF:FF";
        mDevice1Ready = false;
        editor.putString("kband_name1",mDeviceName1); //K-BAND-FF FF
        editor.putString("kband_address1",mDeviceAddress1); //FF:FF:FF:FF:FF:FF
        editor.putBoolean("kband_registered1", mDevice1Ready);
        editor.commit();
        Log.d(TAG, "setBandToNullPreferences1: " + mDeviceName1 + ", " + mDeviceAddress1 + ", " + mDevice1Ready);
        mBT1pText.setText("");
        mBT1pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_1_off));
        // Stores the placeholder name and address through DBHelper.updateBand with the key "1".
        dbHelper.updateBand("_BANDNAME", "1", mDeviceName1);
        dbHelper.updateBand("_BANDADD", "1", mDeviceAddress1);

        mBT1pImage.clearColorFilter();
    }
    /**
     * Same reset as setBandToNullPreferences1, applied to slot 2P with the database key "2".
     */
    public void setBandToNullPreferences2() {
        SharedPreferences pref = getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        mDeviceName2 = "K-BAND-FF FF";
        mDeviceAddress2 = "FF:FF:FF:FF:FF:FF";
        mDevice2Ready = false;
        editor.putString("kband_name2",mDeviceName2); //K-BAND-FF FF
        editor.putString("kband_address2",mDeviceAddress2); //FF:FF:FF:FF:FF:FF
        editor.putBoolean("kband_registered2", mDevice2Ready);
        editor.commit();
        Log.d(TAG, "setBandToNullPreferences2: " + mDeviceName2 + ", " + mDeviceAddress2 + ", " + mDevice2Ready);
        mBT2pText.setText("");
        mBT2pImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_2_bt_2_off));
        dbHelper.updateBand("_BANDNAME", "2", mDeviceName2);
        dbHelper.updateBand("_BANDADD", "2", mDeviceAddress2);

        mBT2pImage.clearColorFilter();
    }
    /**
     * OK of the 1P removal dialog: clears the slot, then confirms with a new dialog.
     */
    private View.OnClickListener removeListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setBandToNullPreferences1();
            DialogDismisser.dismiss(dialog);
            dialog = new CustomDialog(SplashActivity2.this, getString(R.string.bandsearch_del_title), "1P - " + getString(R.string.bandsearch_del), rightListener, getString(R.string.OK));
            dialog.setCancelable(true);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    };
    /**
     * OK of the 2P removal dialog: clears the slot, then confirms with a new dialog.
     */
    private View.OnClickListener removeListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setBandToNullPreferences2();
            DialogDismisser.dismiss(dialog);
            dialog = new CustomDialog(SplashActivity2.this, getString(R.string.bandsearch_del_title), "2P - " + getString(R.string.bandsearch_del), rightListener, getString(R.string.OK));
            dialog.setCancelable(true);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    };
    /**
     * Shared handler for OK, cancel and later buttons that only close the current dialog.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
        }
    };
    /**
     * Opens the store app through the market scheme. If no activity handles that scheme, it falls
     * back to the https store page.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    };
    /**
     * Quit handler for the quit and no-network dialogs. It finishes the activity without
     * dismissing the dialog first.
     */
    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    /**
     * Requests location, storage and phone permissions with request code 0.
     */
    private View.OnClickListener permissionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            String permissions[] = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.READ_PHONE_STATE,
            };
            ActivityCompat.requestPermissions(SplashActivity2.this, permissions, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    };
    /**
     * First button of the "no band" dialog. It replaces that dialog with the 1P search offer.
     */
    private View.OnClickListener btDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            dialog = new CustomDialog(SplashActivity2.this, getString(R.string.band1P_title), getString(R.string.band_con), bt01Listener, rightListener, getString(R.string.band_goto_search), getString(R.string.band_later));
            dialog.setCancelable(true);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    };
    /**
     * Used by the download dialogs in assetPackCheck, which have already requested a fetch, so it
     * only starts listening.
     */
    private View.OnClickListener assetOnlyListenerNoFetch = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            assetPackManager.registerListener(mAssetPackStateUpdateListener);
            isAssetListener = true;
        }
    };
    /**
     * Starts listening and also requests a fetch of every name in packagelist.
     */
    private View.OnClickListener assetFetchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            assetPackManager.registerListener(mAssetPackStateUpdateListener);
            assetPackManager.fetch(packagelist);
            isAssetListener = true;
        }
    };
    /**
     * Opens the band scan screen for slot 1P. The result comes back to onActivityResult under
     * SCAN_RETURN.
     */
    private View.OnClickListener bt01Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            Context context = getApplicationContext();
            Intent scanIntent = new Intent(context, BTScanSimple.class);
            scanIntent.putExtra("POS", LEFTHAND);
            startActivityForResult(scanIntent, SCAN_RETURN);
        }
    };
    /**
     * Opens the band scan screen for slot 2P. The result comes back to onActivityResult under
     * SCAN_RETURN.
     */
    private View.OnClickListener bt02Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            Context context = getApplicationContext();
            Intent scanIntent = new Intent(context, BTScanSimple.class);
            scanIntent.putExtra("POS", RIGHTHAND);
            startActivityForResult(scanIntent, SCAN_RETURN);
        }
    };
    /**
     * Opens the system location settings so GPS can be turned on.
     */
    private View.OnClickListener gpsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    };
    /**
     * Offers either to go to the band setup through btDialogListener or to play without a band
     * through gameEnterListener.
     */
    public void showBTConnectDialog(){
        vibrator.vibrate(100);
        DialogDismisser.dismiss(dialog);
        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.band_not_title), getString(R.string.band_not), btDialogListener, gameEnterListener, getString(R.string.band_goto_bt), getString(R.string.band_itsok));
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }
    /**
     * Tells the user that 1P must be registered when only 2P is. Its single button only dismisses.
     */
    public void showBTConnectDialogOnly2P(){
        vibrator.vibrate(100);
        DialogDismisser.dismiss(dialog);
        dialog = new CustomDialog(SplashActivity2.this, getString(R.string.band_not_titleonly2p), getString(R.string.band_notonly2p), rightListener, getString(R.string.OK));
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }
    /**
     * Plays without a band. It still goes through enterGame's network and download checks.
     */
    private View.OnClickListener gameEnterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogDismisser.dismiss(dialog);
            enterGame();
        }
    };
    /**
     * Blinks the play-on button in a loop. Each time an animation ends, a fresh blink animation is
     * loaded with the same listener and started again, for as long as ani_repeat_bool stays true.
     */
    public void startButtonAni(){
        ani_repeat_bool = true;
        ani_repeat = AnimationUtils.loadAnimation(this, R.anim.anim_blink);
        ani_repeat.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (ani_repeat_bool == true) {
                    final Animation ani_repeat_1 = AnimationUtils.loadAnimation(SplashActivity2.this, R.anim.anim_blink);
                    ani_repeat_1.setAnimationListener(this);
                    mPlayOn.startAnimation(ani_repeat_1);
                }
            }
        });
        mPlayOn.startAnimation(ani_repeat);
    }
}
