/*
 * Runs the shop screen: onCreate sizes the views from the screen width, syncs the Firestore
 * catalog into the local SQLite table through DBHelper, and stamps recent_time on the user
 * document. That write's callback, on success or failure, calls getPurchaseListFromServer. It
 * copies the user's credit, unlimited flag and bought items into the DB, then builds oData, the
 * ShopData list behind ShopListAdapter, from packages (ids 9000 and up) or songs as the static
 * mIsListTypePackage selects. Row buttons reach onListBtnClick, which opens a purchase
 * confirmation or toggles a download. mButtonEnabled is a lock that each flow releases when it
 * ends.
 */
package com.obviza.klab_dancev2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.widget.TextViewCompat;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;

import com.obviza.klab_dancev2.Common.CommonUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives the adapter's row button callbacks through ListBtnClickListener. pool, mSoundPing,
 * getIDreferencesStr, setShopPreferences, checkFivePermissions, getStarCoinBalanceInt and the
 * other helpers used here are not declared in this class, so they are inherited through
 * BaseActivity.
 */
public class ShopActivity extends BaseActivity implements ShopListAdapter.ListBtnClickListener{

    /**
     * Log tag shared by every Log call in this class, so filtering logcat on it shows the whole
     * shop flow from loading to download.
     */
    private final String TAG = "KLAB_Shop";
    private ListView mShopListView;
    /**
     * Replaced with a fresh ShopListAdapter each time getPurchaseListFromServer adds an item, so
     * it stays null until the first item arrives. The sort click checks it for null because the
     * listOrderBy methods dereference it directly.
     */
    ShopListAdapter adapter;

    private ImageView mBackBtn;
    private ImageView mUserReset;
    private ImageView mShopLogo;
    private ImageView mListViewSort;

    private FrameLayout mShopFrame;
    private RelativeLayout mShopListRL;
    private LinearLayout mShopListLL;

    private EditText mEditSearch;
    private ImageView mEditSearchImage;

    /**
     * Loading dialog shown from onCreate and dismissed at the end of the catalog read inside
     * getPurchaseListFromServer.
     */
    private CustomProgressDialog mProgressDialog01;
    /**
     * Download progress dialog. downloadStart shows it for the first of the six files, and the
     * progress listeners of all six steps rewrite its message and percentage.
     */
    private CustomProgressBar mProgressBar;
    /**
     * Reused for three slow operations: deleting an item's files, flagging an asset item as
     * downloaded, and the full user reset. Each sets its own message before or after showing it.
     */
    private CustomProgressDialog mProgressDialogDelete;
    /**
     * Single slot for the current popup. Each code path calls dismiss_allDlg before replacing it,
     * and the button listeners dismiss whatever this field holds, so only the latest dialog can be
     * closed through it.
     */
    CustomDialog dialog;
    /**
     * Holds this activity as the adapter listener. Adapters built inside anonymous callbacks,
     * where this names the callback, can then still route row clicks to onListBtnClick.
     */
    private ShopListAdapter.ListBtnClickListener thislistener;

    /**
     * The list the adapter displays. DoSearch and the listOrderBy methods change it in place, so
     * it holds the current filter and order rather than the full catalog.
     */
    private ArrayList<ShopData> oData = new ArrayList<>();
    /**
     * Full, unfiltered copy of oData taken once the catalog read succeeds. It is null until then,
     * which is why search is gated by mListUpdated.
     */
    private ArrayList<ShopData> oSearchData;
    /**
     * Sort mode cycled by the sort button: 0 is title order, 1 is descending id, and 2 is
     * ascending star rating.
     */
    private int mListViewSortType = 1;  // id
    public Vibrator vibrator;
    private String locale;
    /**
     * Set once in onCreate. It picks the _ko document fields, the Korean label prefixes and the
     * Korean progress text throughout the class.
     */
    private boolean isKorean = false;
    /**
     * Catalog and user data come from this Firestore instance. Several methods also fetch
     * FirebaseFirestore.getInstance() into locals that shadow it, and downloadStart and
     * starListener reassign it.
     */
    FirebaseFirestore db;
    /**
     * Not assigned anywhere in this class, so it holds the int default 0. That 0 is the request
     * code getDeviceNumber passes to requestPermissions.
     */
    private int MY_PERMISSIONS_REQUEST_READ_CONTACTS;
    private DBHelper dbHelper;

    /**
     * Both hold the text "null" until getPurchaseListFromServer creates a new user document. That
     * path fills them from getDeviceIMEI and getDeviceNumber and writes them to the document.
     */
    public String mDeviceIMEI = "null";
    public String mDeviceNumber = "null";
    /**
     * Static, so the choice outlives a single instance. True lists package documents (ids 9000 and
     * up) and buy goes through the in-app notice. False lists songs, and buy goes through the
     * KSTAR notice.
     */
    public static boolean mIsListTypePackage = false;
    /**
     * Item id of the last row button pressed. starListener reads it to build the four-digit
     * product key and to look up the item's price.
     */
    public int mPurchasePos = 0;
    /**
     * Coarse lock. onListBtnClick clears it before starting a purchase or download. The dialog
     * listeners, download completion, the failure and delete paths, and the asset path set it
     * back. The other buttons check it and ignore taps while it is false.
     */
    public boolean mButtonEnabled = true;
    /**
     * Set only after oSearchData exists, so typing before the catalog arrives does not run
     * DoSearch.
     */
    private boolean mListUpdated = false;

    /**
     * Stores the self-reference at construction, so it is ready before any callback needs it.
     */
    public ShopActivity() {
        this.thislistener = this;
    }

    /**
     * Case-sensitive String ordering on the displayed title. Every title carries the same "Title -
     * " or Korean prefix, so the ordering is decided by the text after it.
     */
    public Comparator<ShopData> compareByTitle = new Comparator<ShopData>() {
        @Override
        public int compare(ShopData o1, ShopData o2) {
            return o1.getTitle().compareTo(o2.getTitle());
        }
    };

    /**
     * The arguments are swapped, which gives descending id: ids 5, 12, 3 sort to 12, 5, 3, so the
     * highest id comes first.
     */
    public Comparator<ShopData> compareById = new Comparator<ShopData>() {
        @Override
        public int compare(ShopData o1, ShopData o2) {
            return Integer.compare(o2.getId(), o1.getId());
        }
    };

    /**
     * Ascending star count. listOrderByStar sorts by title first and relies on Collections.sort
     * being stable to keep equal stars in title order.
     */
    public Comparator<ShopData> compareByStar = new Comparator<ShopData>() {
        @Override
        public int compare(ShopData o1, ShopData o2) {
            return Integer.compare(o1.getStar(), o2.getStar());
        }
    };

    /**
     * Builds the screen and starts loading. The network calls at the end return immediately, and
     * the list is filled later by their callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Screen size in pixels. All later widths and margins are derived from its width.
        Point size = CommonUtils.screenSize(getApplicationContext());
        CommonUtils.log("w: "+size.x+" h: "+size.y);

        // Compares the default locale's language name, rendered in that same locale, with the
        // Korean name. Only a Korean default locale therefore sets isKorean.
        locale = Locale.getDefault().getDisplayLanguage();
        if(locale.equals("한국어")){
            isKorean = true;
        } else {
            isKorean = false;
        }
        Log.d(TAG, "Current Locale: " + locale);

        // Both flags are statics read by MainActivity. onPause turns the swipe flag back on.
        MainActivity.mSwipeAlbumEnabled = false;      // disable Swipe Try Album Temporary
        MainActivity.mIsAlbumResetNeed = true;        // album pager is refreshed on return to main

        oData.clear();

        dbHelper = new DBHelper(this);

        // Screen Size
        mShopFrame = findViewById(R.id.shop_frame);
        // The chained assignments size the root frame to the screen. They also publish the size
        // through MainActivity.mGlobalWidth and mGlobalHeight, which the button widths below read.
        FrameLayout.LayoutParams p_frame = (FrameLayout.LayoutParams)mShopFrame.getLayoutParams();
        p_frame.width = MainActivity.mGlobalWidth = size.x;
        p_frame.height = MainActivity.mGlobalHeight = size.y;
        mShopFrame.setLayoutParams(p_frame);  // Set New Size

        mShopLogo = findViewById(R.id.shop_logo);

        // back button
        mBackBtn = findViewById(R.id.backbtn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored while a purchase or download holds the lock.
                if(mButtonEnabled == false) return;
                vibrator.vibrate(100);
                pool.play(mSoundPing, 1, 1, 0, 0, 1);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP clears any activities above an existing MainActivity in the task, and
                // finish closes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // List Sort By
        mListViewSort = findViewById(R.id.listsort);
        mListViewSort.setImageDrawable(getResources().getDrawable(R.drawable.order_bydate));
        LinearLayout.LayoutParams lin = (LinearLayout.LayoutParams) mListViewSort.getLayoutParams();
        // One seventh of the screen width: 1080 px gives 154 px.
        lin.width = MainActivity.mGlobalWidth / 7;
        mListViewSort.setLayoutParams(lin);
        // Starts in descending-id mode, which matches the date icon set just above.
        mListViewSortType = 1;
        mListViewSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mButtonEnabled == false || adapter == null) return;
                vibrator.vibrate(100);
                pool.play(mSoundPing, 1, 1, 0, 0, 1);

                // Each tap moves to the next mode and sorts oData in place. From the initial mode
                // 1, taps go to star (2), then title (0), then id (1) again. The icon always shows
                // the order now applied.
                if(mListViewSortType == 0) {
                    // title
                    mListViewSortType = 1;
                    mListViewSort.setImageDrawable(getResources().getDrawable(R.drawable.order_bydate));
                    listOrderById(oData);
                } else if(mListViewSortType == 1) {
                    // date
                    mListViewSortType = 2;
                    mListViewSort.setImageDrawable(getResources().getDrawable(R.drawable.order_bystar));
                    listOrderByStar(oData);
                } else if(mListViewSortType == 2) {
                    mListViewSortType = 0;
                    mListViewSort.setImageDrawable(getResources().getDrawable(R.drawable.order_bytitle));
                    listOrderByTitle(oData);
                }
            }
        });

        // Reset button. Its confirmation's OK runs resetListener, which wipes downloads, local
        // user data and the sign-in. It is hidden with GONE at the end of this block, so it takes
        // no space and cannot be tapped.
        mUserReset = findViewById(R.id.userreset);
        mUserReset.setImageDrawable(getResources().getDrawable(R.drawable.btn_reset));
        LinearLayout.LayoutParams lin2 = (LinearLayout.LayoutParams) mUserReset.getLayoutParams();
        lin2.width = MainActivity.mGlobalWidth / 7;
        mUserReset.setLayoutParams(lin2);
        mUserReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mButtonEnabled == false) return;
                vibrator.vibrate(100);

                dismiss_allDlg();
                String str_msg = getString(R.string.userreset_title);
                // The dialog text includes the account identifier from getIDreferencesStr, so the
                // user sees which account the reset applies to.
                String str_desc = "Google ID - "+getIDreferencesStr()+"\n\n" + getString(R.string.userreset);
                dialog = new CustomDialog(ShopActivity.this, str_msg, str_desc, resetListener, rightListener, getString(R.string.OK), getString(R.string.Cancel));
                dialog.setCancelable(true);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();
            }
        });
        mUserReset.setVisibility(View.GONE);

        // Opens the promo code dialog. Its confirm action goes to PromoClickListener, and its
        // cancel only dismisses it.
        findViewById(R.id.promo_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogPromo = new CustomDialogPromo(ShopActivity.this, promoListener, promocancelListener);
                dialogPromo.show();
            }
        });

        mEditSearchImage = findViewById(R.id.editSearchimage);

        // Clearing the text triggers afterTextChanged, which runs DoSearch with an empty string
        // and restores the full list.
        mEditSearchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mButtonEnabled == false) return;
                vibrator.vibrate(100);
                pool.play(mSoundPing, 1, 1, 0, 0, 1);
                mEditSearch.setText("");
            }
        });
        // Hidden until the search box holds text; onTextChanged toggles it from then on.
        mEditSearchImage.setVisibility(View.INVISIBLE);

        // logo icon
        mShopLogo.setImageDrawable(getResources().getDrawable(R.drawable.top_bar));
        p_frame = (FrameLayout.LayoutParams)mShopLogo.getLayoutParams();
        // The logo is 95% of the screen width with a 16:1 aspect, and its top margin is a fifth of
        // its height. For 1080 px that gives width 1026, height 64 and top margin 12.
        p_frame.width = (int)((float)MainActivity.mGlobalWidth-MainActivity.mGlobalWidth*0.05f);
        p_frame.height = p_frame.width/16;
        p_frame.topMargin = p_frame.height/5;
        mShopLogo.setLayoutParams(p_frame);  // Set New Size

        // back button
        int widthPadding = (p_frame.topMargin/2);
        // With the 1080 px example, widthPadding is 6, topPadding is 18 and menuHeight is 64 - 12
        // = 52. The back button is then a 52 px square placed 52*9 + 26 = 494 px from the left and
        // 18 px from the top.
        int topPadding = p_frame.topMargin+widthPadding;
        int menuHeight =  p_frame.height-(p_frame.height/5);
        mBackBtn.setImageDrawable(getResources().getDrawable(R.drawable.goback));
        FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams)mBackBtn.getLayoutParams();
        backParams.width = menuHeight;
        backParams.height = menuHeight;
        backParams.leftMargin = menuHeight*9+menuHeight/2;
        backParams.topMargin = topPadding;
        mBackBtn.setLayoutParams(backParams);  // Set New Size
        // Raises the back button above the logo in the shared FrameLayout so taps reach it.
        mBackBtn.bringToFront();


        mShopListView = findViewById(R.id.shoplistview);
        // Rows do nothing when tapped. Actions come from the buy and download buttons, which the
        // adapter reports through onListBtnClick.
        mShopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            }
        });

        mEditSearch = findViewById(R.id.editSearch);
        // API 26 and later offer the auto-size call directly on the view; older versions go
        // through TextViewCompat. Both size the search text between 10 and 20 dip in 1 dip steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mEditSearch.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1 , TypedValue.COMPLEX_UNIT_DIP);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mEditSearch, 10, 20, 1 , TypedValue.COMPLEX_UNIT_DIP);
        }
        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override// 입력하기 전에
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override// 글자를 입력할 때
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear icon only while the box holds at least one character.
                if (mEditSearch.getText().toString().length() > 0) {
                    mEditSearchImage.setVisibility(View.VISIBLE);
                } else {
                    mEditSearchImage.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Runs the filter on every edit once the list exists. Before that, DoSearch would
                // have no oSearchData to copy from.
                if(mListUpdated == true) {
                    String text = mEditSearch.getText().toString();
                    DoSearch(text);
                } else {
                    Log.d(TAG, "[afterTextChanged] shop list is not updated: " + mListUpdated);
                }
            }
        });

        // onCreate already runs on the UI thread, where runOnUiThread executes the Runnable at
        // once. All three dialogs therefore exist before the network calls below are made.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // progress bar
                mProgressDialog01 = new CustomProgressDialog(ShopActivity.this);
                mProgressDialog01.setCancelable(false);
                mProgressDialog01.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mProgressDialog01.setMessage(getString(R.string.loading_library));
                // Only the loading dialog is shown now. The other two are shown later by the
                // download, delete, asset and reset paths.
                mProgressDialog01.show();

                mProgressBar = new CustomProgressBar(ShopActivity.this);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getString(R.string.downloading));
                mProgressBar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                mProgressDialogDelete = new CustomProgressDialog(ShopActivity.this);
                mProgressDialogDelete.setCancelable(false);
                mProgressDialogDelete.setMessage(getString(R.string.deleting)+"\n");
                mProgressDialogDelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });

        // The catalog sync and the recent_time write start here without waiting on each other. The
        // shop list itself is built only after the recent_time write completes, inside
        // getPurchaseListFromServer.
        db = FirebaseFirestore.getInstance();
        getAllNewMusicListFromServer(db);
        setCurrentTimeToServer();
        setNewPreferences(false);

        // Removes every default-preference entry whose key contains "_preferences.products" or
        // "_preferences.subscriptions". The removals go through the editor rather than the map
        // from getAll, and commit writes them synchronously.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPref.edit();
        final Map<String, ?> allEntries = sharedPref.getAll();
        if(allEntries != null) {
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String k = entry.getKey();
                if(k.contains("_preferences.products") || k.contains("_preferences.subscriptions")) {
                    editor.remove(k);
                    Log.d(TAG, "[onBeforeBillingInitialized] Clear Cache: "+k);
                }
            }
            editor.commit();
        }

        List<String> moreSkus = new ArrayList<>();
        moreSkus.add("kdance_kpop_9000");
        moreSkus.add("kdance_kpop_9001");
        moreSkus.add("kdance_kpop_9002");
        moreSkus.add("kdance_kpop_9003");
    }

    /**
     * Scans the app's files directory, deleting each zero-length file it passes as corrupt. It
     * returns the first name that contains findStr and ends with extStr, or null. The scan stops
     * at that match, so later empty files are left alone, and listFiles gives no defined order.
     * For findStr "abc" and extStr ".mp4", "abc_v2.mp4" matches but "abc.png" does not.
     */
    public String getRealDownFileName(String findStr, String extStr) {
        String result = null;
        String File_Dir = getApplicationContext().getFilesDir().toString();
        Log.d(TAG, "[getRealDownFileName] Down File Dir: " + File_Dir);
        File storage = new File(File_Dir);
        // get a list of the files in the directory
        if(storage.exists()) {
            File[] list = storage.listFiles();
            for (File file : list) {
                Log.d(TAG, "[getRealDownFileName] file.getName(): " + file.getName());
                if (file.length() == 0) {
                    file.delete();
                    Log.d(TAG, "[getRealDownFileName] File Size is 0, Corrupted");
                    Log.d(TAG, "[getRealDownFileName] Delete Down File!");
                    continue;
                }
                if(file.getName().contains(findStr) && file.getName().endsWith(extStr)) {
                    Log.d(TAG, "[getRealDownFileName] Down File Found: " + file.getName());
                    result = file.getName();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds oData from oSearchData. An empty query restores every item; otherwise an item stays
     * when its title or artist contains the query, both lowercased. Titles and artists carry their
     * display prefixes, so those prefix words are matched too. Any exception, such as a null
     * oSearchData or adapter, is only logged.
     */
    public void DoSearch(String find) {
        try {
            Log.d(TAG, "[DoSearch] Original Data Size: "+oSearchData.size()+ ", Previous Data: " + oData.size());
            oData.clear();
            Log.d(TAG, "[DoSearch] Clear Previous Data: " + oData.size());
            if (find.length() == 0) {
                oData.addAll(oSearchData);
                Log.d(TAG, "[DoSearch] Add Original Data: " + oData.size());
            } else {
                for (int i = 0; i < oSearchData.size(); i++) {
                    // Both sides are lowercased, so the query "LOVE" keeps an item titled "Title -
                    // My Love".
                    if (oSearchData.get(i).getTitle().toLowerCase().contains(find.toLowerCase()) || oSearchData.get(i).getArtist().toLowerCase().contains(find.toLowerCase())) {
                        Log.d(TAG, "[DoSearch] Searching: " + find + ", Found: " + oSearchData.get(i).getTitle() + " - " + oSearchData.get(i).getArtist());
                        oData.add(oSearchData.get(i));
                    }
                }
            }
            // The list is re-sorted by id after every search, so results come back in descending
            // id order.
            listOrderById(oData);
        } catch (Exception e) {
            Log.d(TAG, "[DoSearch] Exception Occured: " + e.getMessage());
        }
    }

    /**
     * True only when the path names an existing regular file; a directory or a missing path gives
     * false.
     */
    public boolean checkDownFiles(String name) {
        boolean result = false;
        File file = new File(name);
        if (file.isFile()) {
            result = true;
            Log.d(TAG, "[checkDownFiles] " + name + " - Found OK");
        } else {
            Log.d(TAG, "[checkDownFiles] " + name + " - NOT FOUND");
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        // Checked on every resume, so revoking a permission in settings and returning shows the
        // blocking dialog. The dialog is not cancelable, and its only button reopens
        // SplashActivity.
        if (!checkFivePermissions()) {
            Log.d(TAG, "[onResume] Permission Failed");
            dismiss_allDlg();
            String str_msg = getString(R.string.permission_change_title);
            String str_desc = getString(R.string.permission_change);
            dialog = new CustomDialog(ShopActivity.this, str_msg, str_desc, permissionChangeFinishListener, getString(R.string.quit_title));
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the swipe disable done in onCreate whenever the screen leaves the foreground,
        // including on the way back to MainActivity.
        MainActivity.mSwipeAlbumEnabled = true;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while any of the three progress dialogs or the shared dialog is
        // showing. A download, delete or reset in progress cannot be left through the back key.
        // Otherwise back navigates the same way as the back button.
        if (mProgressBar != null && mProgressBar.isShowing()) {

        } else if (mProgressDialog01 != null && mProgressDialog01.isShowing()) {

        } else if (mProgressDialogDelete != null && mProgressDialogDelete.isShowing()) {

        } else if (dialog != null && dialog.isShowing()) {

        } else {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Opens MainActivity with the extra "state" set to "kill" and closes this screen. What that
     * value does is decided by MainActivity.
     */
    protected void redirectSignupActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("state", "kill");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Mirrors the catalog collection, ordered by id, into the local table. Document "0000" is
     * skipped. Ids from 9000 up are packages written with updatePackage, and lower ids are songs
     * written with update. A hide value other than "false" deletes any local row with that id.
     * Document ids must parse as integers, and every field read must be present, since each get
     * result is dereferenced with toString.
     */
    public void getAllNewMusicListFromServer(FirebaseFirestore db) {
        FirebaseFirestore.getInstance().collection(getString(R.string.db_collection_name))
                .orderBy("id")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            int count = 0;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                if(document.getId().equals("0000")) continue;
                                int document_id = Integer.parseInt(document.getId());
                                // Package documents carry count and song fields, while song
                                // documents carry durations, free and kmd instead, hence the two
                                // MusicData constructors.
                                if(document_id >= 9000) {
                                    String hide = document.get("hide").toString();
                                    // Only the exact string "false" keeps a document; "true",
                                    // "False" or anything else counts as hidden.
                                    if(hide.equals("false")) {
                                        String TABLE_KEY_ID = document.get("id").toString();
                                        String TABLE_KEY_ARTIST = document.get("artist").toString();
                                        String TABLE_KEY_ARTIST_KO = document.get("artist_ko").toString();
                                        String TABLE_KEY_TITLE = document.get("title").toString();
                                        String TABLE_KEY_TITLE_KO = document.get("title_ko").toString();

                                        String TABLE_KEY_FILENAME = document.get("filename").toString();
                                        String TABLE_KEY_STAR = document.get("star").toString();
                                        String TABLE_KEY_COUNT = document.get("count").toString();
                                        String TABLE_KEY_SONG = document.get("song").toString();
                                        String TABLE_KEY_PRICE = document.get("price").toString();

                                        MusicData data = new MusicData(TABLE_KEY_ID, TABLE_KEY_TITLE, TABLE_KEY_TITLE_KO, TABLE_KEY_ARTIST, TABLE_KEY_ARTIST_KO, TABLE_KEY_STAR, TABLE_KEY_FILENAME, TABLE_KEY_COUNT, TABLE_KEY_SONG, TABLE_KEY_PRICE);
                                        dbHelper.updatePackage(data);
                                    } else {
                                        String TABLE_KEY_ID = document.get("id").toString();
                                        // Looks the id up first, so delete runs only when a local
                                        // row exists; the do-while calls delete once per returned
                                        // row. The local db here shadows the method parameter and
                                        // the field.
                                        String dbcommand = "SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;";
                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                        Cursor c = db.rawQuery(dbcommand, new String[]{TABLE_KEY_ID});
                                        if(c.getCount() != 0) {
                                            if (c.moveToFirst()) {
                                                do {
                                                    dbHelper.delete(TABLE_KEY_ID);
                                                    Log.d(TAG, "[getAllMusicListFromServer] Hide, delete from DB: " + TABLE_KEY_ID);
                                                } while (c.moveToNext());
                                            }
                                        }
                                        c.close();
                                    }
                                } else {
                                    String hide = document.get("hide").toString();
                                    if(hide.equals("false")) {
                                        String TABLE_KEY_ID = document.get("id").toString();
                                        String TABLE_KEY_ARTIST = document.get("artist").toString();
                                        String TABLE_KEY_DURATION = document.get("duration").toString();
                                        String TABLE_KEY_FILENAME = document.get("filename").toString();
                                        String TABLE_KEY_FREE = document.get("free").toString();
                                        String TABLE_KEY_STAR = document.get("star").toString();
                                        String TABLE_KEY_TITLE = document.get("title").toString();
                                        String TABLE_KEY_KMD = document.get("kmd").toString();

                                        String TABLE_KEY_TITLE_KO = document.get("title_ko").toString();
                                        String TABLE_KEY_ARTIST_KO = document.get("artist_ko").toString();
                                        String TABLE_KEY_DURATION_HALF = document.get("duration_half").toString();
                                        String TABLE_KEY_DURATION_HIGHLIGHT = document.get("duration_highlight").toString();
                                        String TABLE_KEY_PRICE = document.get("price").toString();

                                        MusicData data = new MusicData(TABLE_KEY_ID, TABLE_KEY_TITLE, TABLE_KEY_TITLE_KO, TABLE_KEY_ARTIST, TABLE_KEY_ARTIST_KO, TABLE_KEY_DURATION, TABLE_KEY_DURATION_HALF, TABLE_KEY_DURATION_HIGHLIGHT, TABLE_KEY_STAR, TABLE_KEY_FREE, TABLE_KEY_FILENAME, TABLE_KEY_KMD, TABLE_KEY_PRICE);

                                        dbHelper.update(data);
                                        // Counts only visible songs, so packages are not included
                                        // in the logged total.
                                        count++;
                                    } else {
                                        String TABLE_KEY_ID = document.get("id").toString();
                                        String dbcommand = "SELECT KDANCE_TABLE._ID FROM KDANCE_TABLE WHERE KDANCE_TABLE._ID = ?;";
                                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                                        Cursor c = db.rawQuery(dbcommand, new String[]{TABLE_KEY_ID});
                                        if(c.getCount() != 0) {
                                            if (c.moveToFirst()) {
                                                do {
                                                    dbHelper.delete(TABLE_KEY_ID);
                                                    Log.d(TAG, "[getAllMusicListFromServer] Hide, delete from DB: " + TABLE_KEY_ID);
                                                } while (c.moveToNext());
                                            }
                                        }
                                        c.close();
                                    }
                                }
                            }
                            dbHelper.showAll();
                            Log.d(TAG, "[getAllNewMusicListFromServer] TOTAL LISTED MUSIC: " + count);
                        } else {
                            // A failed task reaches this branch and also the failure listener
                            // below, so a failure is both logged and shown to the user.
                            Log.d(TAG, "[getAllNewMusicListFromServer] Error getting documents: ", task.getException());
                         }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Replaces any open popup with an error dialog whose OK button, through
                        // rightListener, also re-enables the buttons.
                        dismiss_allDlg();
                        String str_msg = getString(R.string.ERROR);
                        String str_desc = getString(R.string.server_error_docu);
                        dialog = new CustomDialog(ShopActivity.this, str_msg, str_desc, rightListener, getString(R.string.OK));
                        dialog.setCancelable(true);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        dialog.show();
                    }
                });
    }

    /**
     * Loads the user's document, keyed by getIDreferencesStr, then reads the catalog a second time
     * to build the shop list. An existing document supplies the dates, credit, unlimited flag and
     * one BOUGHT flag per remaining field. A missing one is created with defaults. The second read
     * runs in both cases, but only when the user document read itself succeeded.
     */
    public void getPurchaseListFromServer() {
        // check users purchase and free item lists
        String user_email = getIDreferencesStr();
        Log.d(TAG, "[getPurchaseListFromServer] Looking up user data: " + user_email);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(getString(R.string.db_user_collection_name)).document(user_email)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                try {
                                    // If either timestamp field is absent, getTimestamp returns
                                    // null and toDate throws. Both dates then fall back to the
                                    // local current time.
                                    mUnlimited_date = document.getTimestamp("unlimited_date").toDate();
                                    mRecentTime = document.getTimestamp("recent_time").toDate();
                                    SimpleDateFormat transFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                    Log.d(TAG, "[getPurchaseListFromServer] mUnlimited_date: " + transFormat.format(mUnlimited_date));
                                    Log.d(TAG, "[getPurchaseListFromServer] mRecentTime: " + transFormat.format(mRecentTime));
                                } catch (Exception e) {
                                    Log.d(TAG, "[getPurchaseListFromServer] Get Time Exception: " + e.getMessage());
                                    mUnlimited_date = mRecentTime = new Date();     // set as local current date
                                    Log.d(TAG, "[getPurchaseListFromServer] Failed, So Set Local Date: " + mRecentTime);
                                }
                                // Fields split three ways. unlimited and credit fill the matching
                                // members. Device, change-count, "_gpa", "_downloaded" and date
                                // keys are skipped. Every other key is taken as an item id, and
                                // its value is written to that row's BOUGHT column.
                                Map<String, Object> map = document.getData();
                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    if(key.equals("unlimited")) {
                                        mUnlimited = Boolean.parseBoolean(value.toString());
                                    } else  if(key.equals("credit")) {
                                        mCredit = Integer.parseInt(value.toString());
                                    } else  if(key.equals("device_imei") || key.equals("device_number") || key.contains("_gpa") || key.contains("change_count") || key.contains("_downloaded") || key.contains("unlimited_date") || key.contains("recent_time")) {
                                        continue;
                                    } else {
                                        try {
                                            // Boolean.parseBoolean returns true only for "true" in
                                            // any letter case, so any other value marks the item
                                            // as not bought.
                                            Boolean bool = Boolean.parseBoolean(value.toString());
                                            dbHelper.update("BOUGHT", key, bool);
                                            dbHelper.showData(key);
                                            Log.d(TAG, "[getPurchaseListFromServer] Purchase List: BOUGHT, " + key + " , " + bool);
                                        } catch (Exception e) {
                                            Log.d(TAG, "[getPurchaseListFromServer] Exception:" + e.getMessage());
                                        }
                                    }
                                }
                                // Pushes the parsed credit and unlimited flag into the shop
                                // preferences once all fields are read.
                                setShopPreferences(mCredit, mUnlimited);
                            } else {
                                Log.d(TAG, "No such document: " + user_email);
                                // Defaults for a first visit: no unlimited plan, zero credit and
                                // change_count 10. unlimited_date comes from the local clock and
                                // recent_time from the server clock.
                                Map<String, Object> data = new HashMap<>();
                                data.put("unlimited", false);
                                long date = System.currentTimeMillis();
                                Date mDate = new Date(date);        // local first.
                                data.put("unlimited_date", mDate);
                                data.put("credit", 0);
                                // Called with the current member values, which are still the field
                                // defaults 0 and false unless set earlier.
                                setShopPreferences(mCredit, mUnlimited);
                                mDeviceIMEI = getDeviceIMEI();
                                mDeviceNumber = getDeviceNumber();
                                data.put("device_imei", mDeviceIMEI);
                                data.put("device_number", mDeviceNumber);
                                data.put("change_count", 10);
                                // The write is not awaited: the catalog read below starts at once,
                                // and a failed write is only logged.
                                data.put("recent_time", FieldValue.serverTimestamp());     //server current date
                                // Create the user document
                                db.collection(getString(R.string.db_user_collection_name)).document(user_email)
                                        .set(data)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Log.d(TAG, "[getPurchaseListFromServer] New user written: " + user_email);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.w(TAG, "[getPurchaseListFromServer] Error writing document", e);
                                            }
                                        });
                            }
                            Log.d(TAG, "[getPurchaseListFromServer] User Data - mUnlimited: " + mUnlimited + ", mUnlimited_date: " + mUnlimited_date + ", mRecentTime: " + mRecentTime + ", mCredit: " + mCredit);
                            if(mUnlimited == true) {
                            }
                            // Builds the visible list. Each document that passes the mode and hide
                            // checks becomes one ShopData in oData, and its image URL is fetched
                            // asynchronously.
                            db.collection(getString(R.string.db_collection_name))
                                    .orderBy("id")
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(Task<QuerySnapshot> task) {
                                            if (task.isSuccessful()) {
                                                for (QueryDocumentSnapshot document : task.getResult()) {
                                                    FirebaseStorage storage = FirebaseStorage.getInstance();
                                                    Log.d(TAG, "[getPurchaseListFromServer] document id : " + document.getId());
                                                    // Package mode takes visible documents with ids 9000
                                                    // and up; song mode, in the next branch, takes
                                                    // visible ones under 9000. The two conditions
                                                    // exclude each other, so a document lands in at most
                                                    // one branch.
                                                    if (mIsListTypePackage == true && Integer.parseInt(document.getId()) >= 9000 && document.get("hide").toString().equals("false")) {
                                                        String id = document.get("id").toString();
                                                        // isKorean picks the _ko fields for artist and
                                                        // title.
                                                        String artist = (isKorean) ? document.get("artist_ko").toString() : document.get("artist").toString();
                                                        String title = (isKorean) ? document.get("title_ko").toString() : document.get("title").toString();
                                                        int count = Integer.parseInt(document.get("count").toString());
                                                        String song = document.get("song").toString();
                                                        String star = document.get("star").toString();
                                                        String filename = document.get("filename").toString();

                                                        // load shop item image
                                                        storage.getReference().child(getString(R.string.db_storage_name)+"/"+filename+".png").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                            @Override
                                                            public void onSuccess(Uri uri) {
                                                                // The file name is cut from the URL. It starts a
                                                                // fixed 18 characters after the first occurrence of
                                                                // the storage folder name and ends before the first
                                                                // ".png". It must equal a stored file name for the
                                                                // row's ALBUMIMAGE_SERVER_PATH to be updated;
                                                                // otherwise only the refresh below happens.
                                                                String new_file = uri.toString();
                                                                Log.d(TAG, "[getPurchaseListFromServer] shop image loading success, refresh:" + new_file);
                                                                // extract the file name from the download url
                                                                String fileName = new_file.substring(new_file.indexOf(getString(R.string.db_storage_name))+18, new_file.indexOf(".png"));
                                                                Log.d(TAG, "[getPurchaseListFromServer] shop image fileName: " + fileName+".png");
                                                                // Package rows are matched through the DB's FILENAME
                                                                // column by id. Song rows, in the other branch,
                                                                // compare the filename kept on the ShopData itself.
                                                                for (int i = 0; i < oData.size(); i++) {
                                                                    String _id = String.valueOf(oData.get(i).getId());
                                                                    String _filename = dbHelper.getData(_id, "FILENAME");
                                                                    if (_filename.equals(fileName) == true) {
                                                                        Log.d(TAG, "[getPurchaseListFromServer] Set Package Found - Set Image!:" + fileName);
                                                                        dbHelper.update("ALBUMIMAGE_SERVER_PATH", _id, new_file);
                                                                        break;
                                                                    }
                                                                }
                                                                // The adapter exists by now. This callback runs on
                                                                // the main thread and cannot start until the current
                                                                // onComplete has returned, by which time at least
                                                                // one adapter has been created.
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(Exception exception) {
                                                                Log.d(TAG, "[getPurchaseListFromServer] shop image loading fail, url: " + "https://cdn-images-1.medium.com/fit/c/36/36/0*HgJ2Psmia7PjQsp9.jpg");
                                                            }
                                                        });
                                                        ShopData oItem = new ShopData();
                                                        oItem.setId(Integer.parseInt(id));
                                                        if(isKorean) {
                                                            // Display strings carry a label prefix, which search
                                                            // and the title sort then treat as part of the text.
                                                            oItem.setTitle("제목 - " + title);
                                                            oItem.setArtist("가수 - " + artist);
                                                        }
                                                        else {
                                                            oItem.setTitle("Title - " + title);
                                                            oItem.setArtist("Artist - " + artist);
                                                        }
                                                        oItem.setStar(Integer.parseInt(star));
                                                        oItem.setFilename(filename);

                                                        oData.add(oItem);
                                                        // A new adapter is built and set for each added
                                                        // item, capturing mUnlimited, mMonthlyPlanAvailable
                                                        // and mCredit as they are at that moment. The last
                                                        // one built holds the finished list. listOrderById
                                                        // then keeps the list in descending id order as it
                                                        // grows.
                                                        adapter = new ShopListAdapter(ShopActivity.this, getApplicationContext(), R.layout.shop_item, oData, thislistener, mUnlimited, mMonthlyPlanAvailable, mCredit, dbHelper, isKorean);
                                                        mShopListView.setAdapter(adapter);
                                                        listOrderById(oData);
                                                    } else if (mIsListTypePackage == false && document.get("hide").toString().equals("false") && Integer.parseInt(document.getId()) < 9000) {
                                                        String id = document.get("id").toString();
                                                        String artist = (isKorean) ? document.get("artist_ko").toString() : document.get("artist").toString();
                                                        String duration = document.get("duration").toString();
                                                        String filename = document.get("filename").toString();
                                                        String free = document.get("free").toString();
                                                        String star = document.get("star").toString();
                                                        String title = (isKorean) ? document.get("title_ko").toString() : document.get("title").toString();

                                                        // load shop item image
                                                        storage.getReference().child(getString(R.string.db_storage_name)+"/"+filename+".png").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                            @Override
                                                            public void onSuccess(Uri uri) {
                                                                String new_file = uri.toString();
                                                                Log.d(TAG, "[getPurchaseListFromServer] shop image loading success, refresh:" + new_file);
                                                                // extract the file name from the download url
                                                                String fileName = new_file.substring(new_file.indexOf(getString(R.string.db_storage_name))+18, new_file.indexOf(".png"));
                                                                for (int i = 0; i < oData.size(); i++) {
                                                                    if (oData.get(i).getFilename().equals(fileName) == true) {
                                                                        String _id = String.valueOf(oData.get(i).getId());
                                                                        Log.d(TAG, "[getPurchaseListFromServer] Set Found - Set Image!:" + fileName);
                                                                        dbHelper.update("ALBUMIMAGE_SERVER_PATH", _id, new_file);
                                                                        break;
                                                                    }
                                                                }
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(Exception exception) {
                                                                Log.d(TAG, "[getPurchaseListFromServer] shop image loading fail, url: " + "https://cdn-images-1.medium.com/fit/c/36/36/0*HgJ2Psmia7PjQsp9.jpg");
                                                            }
                                                        });
                                                        ShopData oItem = new ShopData();

                                                        oItem.setId(Integer.parseInt(id));
                                                        if (isKorean) {
                                                            oItem.setTitle("제목 - " + title);
                                                            oItem.setArtist("가수 - " + artist);
                                                        } else {
                                                            oItem.setTitle("Title - " + title);
                                                            oItem.setArtist("Artist - " + artist);
                                                        }
                                                        // The duration is shown in parentheses, e.g.
                                                        // "(3:25)".
                                                        oItem.setDuration("(" + duration + ")");
                                                        oItem.setStar(Integer.parseInt(star));
                                                        oItem.setFilename(filename);

                                                        boolean isFree = false;
                                                        boolean isDown = false;
                                                        boolean isBought = false;
                                                        // free is parsed from the document. Downloaded and
                                                        // bought come from the local DB, which the
                                                        // user-document pass above has just filled.
                                                        isFree = Boolean.parseBoolean(free);
                                                        oItem.setFree(isFree);
                                                        String isDownStr = dbHelper.getData(id, "DOWNLOAD");
                                                        // The literal-first equals treats a null DOWNLOAD
                                                        // value as not downloaded.
                                                        if ("true".equals(isDownStr))
                                                            isDown = true;
                                                        String isBoughtStr = dbHelper.getData(id, "BOUGHT");
                                                        if (isBoughtStr.equals("true")) {
                                                            isBought = true;
                                                        }
                                                        oItem.setBought(isBought);

                                                        oData.add(oItem);
                                                        adapter = new ShopListAdapter(ShopActivity.this, getApplicationContext(), R.layout.shop_item, oData, thislistener, mUnlimited, mMonthlyPlanAvailable, mCredit, dbHelper, isKorean);
                                                        mShopListView.setAdapter(adapter);
                                                        listOrderById(oData);
                                                        Log.d(TAG, "[getPurchaseListFromServer] shop item added, id: " + Integer.parseInt(document.get("id").toString()) + ", " + document.get("title").toString() + "-" + document.get("artist").toString() + ", free: " + isFree + ", bought: " + isBought + ", downloaded: " + isDown);
                                                    }
                                                }
                                                // Snapshot for search, taken after the loop. It
                                                // holds the same ShopData objects as oData, not
                                                // copies, and is made even when no item qualified.
                                                oSearchData = new ArrayList<>();
                                                oSearchData.addAll(oData);
                                                mListUpdated = true;
                                                Log.d(TAG, "[getPurchaseListFromServer] shop list updated: " + mListUpdated);
                                            } else {
                                                Log.d(TAG, "[getPurchaseListFromServer] Error getting documents: ", task.getException());
                                            }

                                            // Dismissed after either outcome of this catalog read,
                                            // ending the loading state started in onCreate.
                                            DialogDismisser.dismiss(mProgressDialog01);
                                        }

                                    });
                        } else {
                            // When the user document itself cannot be read, the catalog is not
                            // read again and the list is not built; the failure is only logged
                            // here.
                            Log.d(TAG, "[getPurchaseListFromServer] get failed with ", task.getException());
                        }
                    }
                });
    }

    /**
     * Sorts by title, then by star; because Collections.sort is stable, equal stars keep title
     * order. For (B,3), (A,3), (C,1) the result is C, A, B. The adapter receives the same list
     * object and is told to redraw.
     */
    public void listOrderByStar(ArrayList<ShopData> array) {
        Collections.sort(array, compareByTitle);
        Collections.sort(array, compareByStar);
        adapter.setDataWithNewList(array);
        adapter.notifyDataSetChanged();
    }
    /**
     * Title order only. Like the other two sorts, it needs a non-null adapter.
     */
    public void listOrderByTitle(ArrayList<ShopData> array) {
        Collections.sort(array, compareByTitle);
        adapter.setDataWithNewList(array);
        adapter.notifyDataSetChanged();
    }
    /**
     * Descending id order. It is called after every added item and after every search.
     */
    public void listOrderById(ArrayList<ShopData> array) {
        Collections.sort(array, compareById);
        adapter.setDataWithNewList(array);
        adapter.notifyDataSetChanged();
    }

    public String getDeviceIMEI() {
        // Returns the UUID from CommonUtils.getDevicesUUID. It is stored as device_imei and also
        // serves as the fallback phone number.
        return CommonUtils.getDevicesUUID(getApplicationContext());
    }

    private String getDeviceNumber() {
        TelephonyManager telephonyManager;
        // API 30 and later gate the line number behind READ_PHONE_NUMBERS, and older versions
        // behind READ_PHONE_STATE. requestPermissions only starts the system prompt; the code
        // reads the number right away without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        } else {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        }
        String number = telephonyManager.getLine1Number();
        Log.d(TAG, "[getDeviceNumber] From Device: " + number);
        // A null line number is replaced by the device UUID, so device_number receives the UUID
        // instead of null.
        if (number == null) {
            Log.d(TAG, "[getDeviceNumber] Local Device Number Not Available Set With UUID: " + mDeviceNumber);
            number = getDeviceIMEI();
        }
        return number;
    }

    /**
     * Replaces any open popup with the promo error dialog. Its OK button goes to rightListener,
     * which also re-enables the buttons.
     */
    final void promo_code_error_popup() {
        dismiss_allDlg();
        String str_msg = getString(R.string.promo_errortitle);
        String str_desc = getString(R.string.promo_error);
        dialog = new CustomDialog(this, str_msg, str_desc, rightListener, getString(R.string.OK));
        dialog.setCancelable(true);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }

    // buy and download buttons
    @Override
    public void onListBtnClick(int position, int btnid) {
        // position is the item id: every DB lookup here uses it as the row key, so the adapter
        // must report ids, not row indexes. FILENAME and KMD are read before the lock check. The
        // KMD value is taken to end in a four-character extension such as ".kmd".
        mPurchasePos = position;
        final int item_id = position;
        final String filename = dbHelper.getData(String.valueOf(position), "FILENAME");
        final String kmd_filename = dbHelper.getData(String.valueOf(position), "KMD");
        if (mButtonEnabled == true) {

            vibrator.vibrate(100);
            // Taken before branching. Each path below must end by setting it back, either directly
            // or through a dialog listener.
            mButtonEnabled = false;
            // Package mode confirms through inAppConfirmListener and song mode through
            // inAppKstarConfirmListener. Both of these, and the cancel action rightListener, only
            // close the dialog and release the lock.
            if (btnid == R.id.btnbuy) {
                if(mIsListTypePackage == true) {
                    Log.d(TAG, "[Buy] ---------------------- Purchase Start ---------------------- item_id: "+position);
                    Log.d(TAG, "[Buy] PlayStore Purchase Start");
                    dismiss_allDlg();
                    String str_msg = getString(R.string.in_app_info_title);
                    String str_desc = getString(R.string.in_app_info);
                    dialog = new CustomDialog(ShopActivity.this, str_msg, str_desc, inAppConfirmListener, rightListener, getString(R.string.OK), getString(R.string.Cancel));
                } else {
                    Log.d(TAG, "[Buy] Purchase Start Using KSTAR");
                    dismiss_allDlg();
                    String str_msg = getString(R.string.in_app_info_title_kstar);
                    String str_desc = getString(R.string.in_app_info_kstar);
                    dialog = new CustomDialog(ShopActivity.this, str_msg, str_desc, inAppKstarConfirmListener, rightListener, getString(R.string.OK), getString(R.string.Cancel));
                }
                dialog.setCancelable(true);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.show();
            } else if (btnid == R.id.btndown) {
                // Free space in decimal megabytes; below 300 the download is refused. For example,
                // 250,000,000 free bytes gives 250 and aborts.
                long mFreeSpace = getFilesDir().getFreeSpace() / 1000 / 1000;
                Log.d(TAG, "[Download] Free Space(MB) : " + mFreeSpace);
                if(mFreeSpace < 300) {
                    dismiss_allDlg();
                    String str_msg = getString(R.string.no_freespace_title);
                    String str_desc = getString(R.string.no_freespace);
                    dialog = new CustomDialog(ShopActivity.this, str_msg, str_desc);
                    dialog.setCancelable(true);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.show();
                    // The notice closes itself after 3 seconds; the one-second ticks do nothing.
                    CountDownTimer myCountDownTimer = new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                        }
                    }.start();
                    Log.d(TAG, "[Download] No More Space. Abort Download");
                    // Released at once, since no download starts.
                    mButtonEnabled = true;
                    return;
                }

                // For filename "song01" the names are "song01.mp4", "song01.png", "song01_T.png",
                // "song01_T_KO.png" and "song01.mp3". The down_File values drop the last four
                // characters, and downloadStart adds the extension back, so each local file keeps
                // its remote name.
                final String video_File = filename+".mp4";
                final String image_File = filename+".png";
                final String image_File2 = filename+"_T.png";
                final String image_File3 = filename+"_T_KO.png";
                final String music_File = filename+".mp3";
                final String vid_down_File = video_File.substring(0, video_File.length() - 4);
                final String img1_down_File = image_File.substring(0, image_File.length() - 4);
                final String img2_down_File = image_File2.substring(0, image_File2.length() - 4);
                final String img3_down_File = image_File3.substring(0, image_File3.length() - 4);
                final String msc_down_File = music_File.substring(0, music_File.length() - 4);
                final String kmd_down_File = kmd_filename.substring(0, kmd_filename.length() - 4);
                // The download button toggles: an item already flagged as downloaded is deleted
                // instead of downloaded.
                if(dbHelper.getData(String.valueOf(position), "DOWNLOAD").equals("true")) {
                    downloadDelete(item_id);
                } else {
                    // Ids 21 and 7001 to 7010 are bundled in the app assets, so only their DB flag
                    // is set. downloadDelete treats the same range separately.
                    if(item_id == 21 || (item_id >= 7001 && item_id <= 7010)) {     // items bundled in the app assets
                        downloadFromAsset(item_id);
                    } else {
                        Log.d(TAG, "[Download] ---------------------- DOWNLOAD LIST ----------------------");
                        Log.d(TAG, "[Download] videoFileName: " + video_File);
                        Log.d(TAG, "[Download] albumImageFileName: " + image_File);
                        Log.d(TAG, "[Download] albumTitleFileName: " + image_File2);
                        Log.d(TAG, "[Download] albumTitleFileNameKO: " + image_File3);
                        Log.d(TAG, "[Download] kmdFileName: " + kmd_filename);
                        Log.d(TAG, "[Download] mp3FileName: " + music_File);
                        Log.d(TAG, "[Download] -----------------------------------------------------------");

                        Log.d(TAG, "[Download] Start to Get Data From Server, id: " + item_id);
                        // Created on the UI thread, so every Runnable posted to it runs on the
                        // main thread, where the Storage calls and dialog updates happen.
                        final Handler handler = new Handler();
                        Runnable run1 = new Runnable() {
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Clearing the flags in the first posted task means a
                                        // previous item's finished flags cannot pass the progress
                                        // gates for this one.
                                        mF1_finished = mF2_finished = mF3_finished = mF4_finished = mF5_finished = false;
                                        downloadStart(item_id, "KMD_PATH", kmd_down_File, kmd_filename, ".kmd", 1);
                                    }
                                });
                            }
                        };
                        // Each thread only posts its task to the handler and then ends.
                        Thread thread1 = new Thread(run1);

                        Runnable run2 = new Runnable() {
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        downloadStart(item_id, "ALBUMIMAGE_PATH", img1_down_File, image_File, ".png", 2);
                                    }
                                });
                            }
                        };
                        Thread thread2 = new Thread(run2);
                        Runnable run3 = new Runnable() {
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        downloadStart(item_id, "ALBUMTITLE_PATH", img2_down_File, image_File2, ".png", 3);
                                    }
                                });
                            }
                        };
                        Thread thread3 = new Thread(run3);
                        Runnable run4 = new Runnable() {
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        downloadStart(item_id, "ALBUMTITLE_KO_PATH", img3_down_File, image_File3, ".png", 4);
                                    }
                                });
                            }
                        };
                        Thread thread4 = new Thread(run4);
                        Runnable run5 = new Runnable() {
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        downloadStart(item_id, "MP3_PATH", msc_down_File, music_File, ".mp3", 5);
                                    }
                                });
                            }
                        };
                        Thread thread5 = new Thread(run5);
                        Runnable run6 = new Runnable() {
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        downloadStart(item_id, "VIDEO_PATH", vid_down_File, video_File, ".mp4", 6);
                                    }
                                });
                            }
                        };
                        Thread thread6 = new Thread(run6);

                        // queue the six downloads one after another
                        thread1.start();
                        // join waits only until each thread has posted, not for any download. The
                        // chain fixes the order in which the six downloadStart calls run on the
                        // main thread: KMD, album image, title image, Korean title image, MP3,
                        // then video. The transfers they start then run side by side and may
                        // finish in any order.
                        try {
                            thread1.join();
                            thread2.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            thread2.join();
                            thread3.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            thread3.join();
                            thread4.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            thread4.join();
                            thread5.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            thread5.join();
                            thread6.start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * One flag per download step 1 to 5, set when that step succeeds; step 5 also sets its flag on
     * failure. Step n+1's progress listener ignores updates until step n's flag is set, so the bar
     * describes one file at a time.
     */
    public boolean mF1_finished = false;
    public boolean mF2_finished = false;
    public boolean mF3_finished = false;
    public boolean mF4_finished = false;
    public boolean mF5_finished = false;
    /**
     * Downloads one file from the storage folder into the files directory and records its path in
     * the KEY_ column. step is 1 to 6, and step 1 shows the progress bar. Only step 6's success
     * marks the item downloaded, flags it on the user document and releases the lock. The
     * listeners run on the main thread and share the mF flags with the other steps.
     */
    private void downloadStart(int id, String KEY_, String down_File, String real_File, String ext_File, int progress) {
        final int pos = id;
        final String KEY_F = KEY_;
        final String down_filename = down_File;
        final String file_filename = real_File;
        final String down_exten = ext_File;
        final int prog_no = progress;
        // Only the first step shows the bar, so it appears once per item and the later steps reuse
        // it.
        if(prog_no == 1) {
            mProgressBar.show();
        }
        // The local name is down_File plus ext_File, e.g. "song01" + ".mp4".
        final File localFile = new File(getApplicationContext().getFilesDir(), down_filename + down_exten);
        // getFile writes the object into localFile; the three listeners below all observe this one
        // task.
        StorageTask<FileDownloadTask.TaskSnapshot> downloadTask = FirebaseStorage.getInstance().getReference().child(getString(R.string.db_storage_name)+"/"+file_filename).getFile(localFile);
        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // This callback will occur when the download task is completed
                Log.d(TAG, "[downloadStart] Download Finished. " + KEY_F + " Update: " + file_filename);
                String File_Dir = getApplicationContext().getFilesDir().toString();
                // The stored path uses real_File. It names the same file as localFile whenever
                // real_File ends in ext_File, as each of the six calls builds it.
                dbHelper.update(KEY_F, String.valueOf(pos), File_Dir + "/" + file_filename);
                if(prog_no == 6){
                    Map<String, Object> update = new HashMap<>();
                    // The key looks like "12_downloaded". getPurchaseListFromServer skips keys
                    // containing "_downloaded", so this key is not mistaken for a purchase. The
                    // merge keeps the document's other fields.
                    update.put(pos+"_downloaded", true);
                    final String user_email = getIDreferencesStr();
                    db = FirebaseFirestore.getInstance();
                    db.collection(getString(R.string.db_user_collection_name)).document(user_email)
                            .set(update, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d(TAG, "[downloadStart] Download success flag update to true: " + user_email + ", item: " + pos+ "_downloaded");
                                }
                            });
                    // Tells MainActivity to refresh when the user goes back to it.
                    MainActivity.mReturnFromShop = true;
                    // With DOWNLOAD set to "true", the next press of this row's download button
                    // deletes the files instead.
                    dbHelper.update("DOWNLOAD", String.valueOf(pos), "true");
                    adapter.notifyDataSetChanged();
                    // Ids under 7000 try to link a matching track from the device's audio library
                    // to MP3_PATH.
                    if (pos < 7000)
                        UpdateMP3DataSingle(pos);
                    DialogDismisser.dismiss(mProgressBar);
                    mButtonEnabled = true;
                }
                Log.d(TAG, "[downloadStart] Download Finished. Path: " + localFile.getPath());

                if(prog_no == 1) {
                    mF1_finished = true;
                } else if(prog_no == 2) {
                    mF2_finished = true;
                } else if(prog_no == 3) {
                    mF3_finished = true;
                } else if(prog_no == 4) {
                    mF4_finished = true;
                } else if(prog_no == 5) {
                    mF5_finished = true;
                }
            }
        });

        downloadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Handle failed download
                Log.d(TAG, "[downloadStart] Download Failed");
                // A failed video step ends the flow: the bar closes and the lock is released.
                if(prog_no == 6) {
                    DialogDismisser.dismiss(mProgressBar);
                    mButtonEnabled = true;
                }
                // Every failure except step 5 replaces the popups, which closes the progress bar
                // too, with an error dialog whose OK re-enables the buttons. A failed MP3 step is
                // silent.
                if(prog_no == 5){
                } else {
                    dismiss_allDlg();
                    String str_msg = getString(R.string.ERROR);
                    String str_desc = getString(R.string.downloadfail);
                    dialog = new CustomDialog(ShopActivity.this, str_msg, str_desc, rightListener, getString(R.string.OK));
                    dialog.setCancelable(true);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.show();
                }
                // Step 5 marks itself finished even on failure, so the video step's progress is
                // still displayed.
                if(prog_no == 5) {
                    mF5_finished = true;
                }
            }
        });
        downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override public void onProgress(FileDownloadTask.TaskSnapshot state) {
                // Percent of bytes received: 2,500,000 of 10,000,000 gives 25. If the total is
                // still zero, the double division yields NaN or infinity, which the int cast turns
                // into 0 or Integer.MAX_VALUE.
                int progress = (int) ((100.0 * state.getBytesTransferred()) / state.getTotalByteCount());
                Log.d(TAG, "[downloadStart] Progress: " + progress + "% - " + state.getBytesTransferred() + " / " + state.getTotalByteCount());
                if(prog_no == 1) {
                    if(isKorean) {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE_KO") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST_KO") +
                                        "\n\n" + getString(R.string.content_motion) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    } else {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST") +
                                        "\n\n" + getString(R.string.content_motion) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    }
                } else if(prog_no == 2) {
                    // Step 2's updates wait until step 1 has finished, so they are not drawn over
                    // the KMD progress.
                    if(mF1_finished == false) return;
                    if(isKorean) {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE_KO") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST_KO") +
                                        "\n\n" + getString(R.string.content_image) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    } else {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST") +
                                        "\n\n" + getString(R.string.content_image) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    }
                } else if(prog_no == 3) {
                    if(mF2_finished == false) return;
                    if(isKorean) {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE_KO") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST_KO") +
                                        "\n\n" + getString(R.string.content_image) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    } else {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST") +
                                        "\n\n" + getString(R.string.content_image) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    }
                } else if(prog_no == 4) {
                    if(mF3_finished == false) return;
                    if(isKorean) {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE_KO") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST_KO") +
                                        "\n\n" + getString(R.string.content_image) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    } else {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST") +
                                        "\n\n" + getString(R.string.content_image) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred() + " / " + state.getTotalByteCount() + " bytes (" + progress + "%)");
                    }
                } else if(prog_no == 5) {
                    if(mF4_finished == false) return;
                    if(isKorean) {
                        // Music and video sizes are shown in decimal megabytes through integer
                        // division, so 4,700,000 bytes reads as 4.
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE_KO") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST_KO") +
                                        "\n\n" + getString(R.string.content_music) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred()/1000/1000 + " / " + state.getTotalByteCount()/1000/1000 + " Mbytes (" + progress + "%)");
                    } else {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST") +
                                        "\n\n" + getString(R.string.content_music) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred()/1000/1000 + " / " + state.getTotalByteCount()/1000/1000 + " Mbytes (" + progress + "%)");
                    }
                } else if(prog_no == 6) {
                    if(mF5_finished == false) return;
                    if(isKorean) {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE_KO") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST_KO") +
                                        "\n\n" + getString(R.string.content_video) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred()/1000/1000 + " / " + state.getTotalByteCount()/1000/1000 + " Mbytes (" + progress + "%)");
                    } else {
                        mProgressBar.setMessage(
                                dbHelper.getData(String.valueOf(pos), "TITLE") + " - " +
                                        dbHelper.getData(String.valueOf(pos), "ARTIST") +
                                        "\n\n" + getString(R.string.content_video) + " " + getString(R.string.downloading) +
                                        "\n\n" + state.getBytesTransferred()/1000/1000 + " / " + state.getTotalByteCount()/1000/1000 + " Mbytes (" + progress + "%)");
                    }
                } else {
                    // Unknown step numbers leave the bar untouched.
                    return;
                }
                // Reached only by steps 1 to 6 once their gates pass.
                mProgressBar.setProgress(progress);
            }
        });
    }

    /**
     * Deletes an item's local files and resets its DB row. Two threads only post to a main-thread
     * handler. One puts the dialog at the front of the queue, and the other schedules the work 1.5
     * seconds later, giving the dialog time to appear before the main thread is busy.
     */
    private void downloadDelete(int id) {
        final int pos = id;

        final Handler handler = new Handler();
        Runnable run1 = new Runnable() {
            public  void run() {
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        String filename = dbHelper.getData(String.valueOf(pos), "FILENAME");
                        mProgressDialogDelete.show();
                        mProgressDialogDelete.setMessage(getString(R.string.deleting)+"\n\n"+filename);
                    }
                });
            }
        };
        Thread thread1 = new Thread(run1);
        thread1.start();

        Runnable run2 = new Runnable() {
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String data = dbHelper.getData(String.valueOf(pos), "FILENAME");
                        String File_Dir = getApplicationContext().getFilesDir().toString();
                        Log.d(TAG, "[downloadDelete] File Dir: " + File_Dir);
                        File storage = new File(File_Dir);
                        // get a list of the files in the directory
                        if(storage.exists()) {
                            File[] list = storage.listFiles();
                            for (File file : list) {
                                Log.d(TAG, "[downloadDelete] file.getName(): " + file.getName());
                                // Every file whose name contains the FILENAME value is deleted,
                                // whatever its extension.
                                if (file.getName().contains(data)) {
                                    Log.d(TAG, "[downloadDelete] Down File Found, Delete!: " + file.getName());
                                    file.delete();
                                    mProgressDialogDelete.setMessage("Delete downloaded data.. \n" + data);
                                }
                            }
                        }
                        // Asset items keep their stored paths and only clear the downloaded flag.
                        // Other items have every path reset to the string "null" and their manual
                        // MP3 link cleared.
                        if(pos == 21 || (pos >= 7001 && pos <= 7010)) {     // items bundled in the app assets
                            dbHelper.update("DOWNLOAD", String.valueOf(pos), "false");
                            Log.d(TAG, "[downloadDelete] Leave Asset Data and Reset DB data");
                        } else {
                            Log.d(TAG, "[downloadDelete] Reset DB datas");
                            dbHelper.update("VIDEO_PATH", String.valueOf(pos), "null");
                            dbHelper.update("ALBUMIMAGE_PATH", String.valueOf(pos), "null");
                            dbHelper.update("ALBUMTITLE_PATH", String.valueOf(pos), "null");
                            dbHelper.update("ALBUMTITLE_KO_PATH", String.valueOf(pos), "null");
                            dbHelper.update("KMD_PATH", String.valueOf(pos), "null");
                            dbHelper.update("MP3_PATH", String.valueOf(pos), "null");
                            dbHelper.update("MP3_MANUAL", String.valueOf(pos), "false");
                            dbHelper.update("MP3_MANUAL_PATH", String.valueOf(pos), "null");
                            dbHelper.update("MP3_MANUAL_SYNC", String.valueOf(pos), "0");
                            dbHelper.update("DOWNLOAD", String.valueOf(pos), "false");
                        }
                        // The redraw, dismissal and unlock run last, so the row shows its download
                        // state again only after the reset is written.
                        adapter.notifyDataSetChanged();
                        DialogDismisser.dismiss(mProgressDialogDelete);
                        mButtonEnabled = true;
                    }

                }, 1500);
            }
        };
        Thread thread2 = new Thread(run2);
        thread2.start();
    }

    /**
     * Marks an asset-bundled item as downloaded without copying any file. The dialog is shown
     * first. Two seconds later DOWNLOAD becomes "true", MainActivity is told to refresh, and the
     * lock is released.
     */
    private void downloadFromAsset(int id) {
        final int pos = id;

        final Handler handler = new Handler();
        Runnable run1 = new Runnable() {
            public  void run() {
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        String filename = dbHelper.getData(String.valueOf(pos), "FILENAME");
                        mProgressDialogDelete.show();
                        mProgressDialogDelete.setMessage(getString(R.string.downloading_asset)+"\n\n"+filename);
                    }
                });
            }
        };
        Thread thread1 = new Thread(run1);
        thread1.start();

        Runnable run2 = new Runnable() {
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dbHelper.update("DOWNLOAD", String.valueOf(pos), "true");
                        Log.d(TAG, "[Download] Get Data From Asset Pack Immediately, id: " + pos);
                        adapter.notifyDataSetChanged();
                        DialogDismisser.dismiss(mProgressDialogDelete);
                        MainActivity.mReturnFromShop = true;
                        mButtonEnabled = true;
                    }

                }, 2000);
            }
        };
        Thread thread2 = new Thread(run2);
        thread2.start();
    }

    /**
     * Full user reset. It deletes the media files, zeroes credit and the unlimited flag, and
     * resets the nickname and icon in preferences and in UserActivity's statics. It then drops the
     * DB table, signs out of Firebase and Google, and closes the screen. It uses the same
     * front-of-queue dialog plus delayed work as downloadDelete, with a one-second delay.
     */
    private void downloadDeleteAll() {
        final Handler handler = new Handler();
        Runnable run1 = new Runnable() {
            public  void run() {
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialogDelete.show();
                        mProgressDialogDelete.setMessage(getString(R.string.userreset_running));
                    }
                });
            }
        };
        Thread thread1 = new Thread(run1);
        thread1.start();

        Runnable run2 = new Runnable() {
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String File_Dir = getApplicationContext().getFilesDir().toString();
                        Log.d(TAG, "[downloadDelete] Down File Dir: " + File_Dir);
                        File storage = new File(File_Dir);
                        // get a list of the files in the directory
                        if(storage.exists()) {
                            File[] list = storage.listFiles();
                            for (File file : list) {
                                Log.d(TAG, "[downloadDelete] file.getName(): " + file.getName());
                                // Matches by extension only, so every .mp4, .png, .mp3 and .kmd
                                // file in the files directory is removed, whichever item it
                                // belongs to.
                                if (file.getName().endsWith(".mp4") || file.getName().endsWith(".png") || file.getName().endsWith(".mp3") || file.getName().endsWith(".kmd") || file.getName().endsWith(".png")) {
                                    file.delete();
                                }
                            }
                        }
                        // reset preferences and db data
                        mCredit = 0;
                        // The assignment inside the call clears mUnlimited and passes false in the
                        // same step.
                        setShopPreferences(mCredit, mUnlimited = false);
                        setUserNicknamePref("-");
                        setUserIconPref(0);
                        UserActivity.mGlobalUserIconNo = 0;
                        UserActivity.mGlobalUserNickname = "";
                        dbHelper.dropTable(getApplicationContext(), dbHelper.getReadableDatabase());

                        // sign out
                        FirebaseAuth.getInstance().signOut();
                        // A GoogleSignIn client built with default sign-in options plus ID token
                        // and email performs the Google sign-out, in addition to the Firebase one.
                        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                        gso.requestIdToken(getString(R.string.default_web_client_id));
                        gso.requestEmail();
                        GoogleSignInOptions options = gso.build();
                        GoogleSignIn.getClient(getApplicationContext(), options).signOut();

                        DialogDismisser.dismiss(mProgressDialogDelete);
                        // Finishing without starting another activity returns to whatever lies
                        // below this screen in the back stack.
                        finish();

                    }

                }, 1000);
            }
        };
        Thread thread2 = new Thread(run2);
        thread2.start();
    }

    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the confirmation before the reset shows its own progress dialog.
            DialogDismisser.dismiss(dialog);

            downloadDeleteAll();
        }
    };

    /**
     * Confirmation for KSTAR purchases. OK only closes the dialog and releases the lock; no
     * purchase is made here.
     */
    private View.OnClickListener inAppKstarConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogDismisser.dismiss(dialog);
            mButtonEnabled = true;
        }
    };
    /**
     * Same behavior for the package purchase notice: close and unlock only.
     */
    private View.OnClickListener inAppConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogDismisser.dismiss(dialog);
            mButtonEnabled = true;
        }
    };

    // Confirm Button
    View.OnClickListener rightListener = new View.OnClickListener() {
        // Shared OK and cancel action for plain dialogs. It closes the current dialog and releases
        // the lock taken by onListBtnClick.
        @Override
        public void onClick(View v) {
            DialogDismisser.dismiss(dialog);
            mButtonEnabled = true;
        }
    };
    /**
     * Restarts from SplashActivity with CLEAR_TOP. The permission dialog is not dismissed here,
     * and this activity is not finished here.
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
     * Writes the server time into recent_time, then loads purchases whatever the outcome. update
     * fails when the user document does not exist yet, which is the first-visit case;
     * getPurchaseListFromServer then creates the document.
     */
    public void setCurrentTimeToServer() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String user_email = getIDreferencesStr();
        Log.d(TAG, "[setCurrentTimeToServer] Looking up user data: " + user_email);
        db.collection(getString(R.string.db_user_collection_name)).document(user_email)
                .update("recent_time", FieldValue.serverTimestamp())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "[setCurrentTimeToServer] Update recent time to: " + user_email);
                        getPurchaseListFromServer();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "[setCurrentTimeToServer] Error writing document", e);
                        getPurchaseListFromServer();
                    }
                });
    }

    /**
     * Spends K-Star credit on the item at mPurchasePos. It merges the item flag and the new credit
     * into the user document. On success it updates preferences, the BOUGHT column and the list,
     * then shows the result.
     */
    private View.OnClickListener starListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogDismisser.dismiss(dialog);

            final String product_id;
            // Zero-pads the id to four digits: 7 gives "0007", 42 gives "0042", 123 gives "0123",
            // and 1234 stays "1234".
            if(mPurchasePos < 10) {
                product_id = "000"+mPurchasePos;
            } else if (mPurchasePos>=10 && mPurchasePos<100) {
                product_id = "00"+mPurchasePos;
            } else if (mPurchasePos>=100 && mPurchasePos<1000) {
                product_id = "0"+mPurchasePos;
            } else {
                product_id = ""+mPurchasePos;
            }
            final int innerpos = mPurchasePos;
            final String idinner = ""+innerpos;
            int starcost = 0;
            int currentStar = getStarCoinBalanceInt();
            // PRICE must be an integer string; otherwise parseInt throws inside the click.
            starcost = Integer.parseInt(dbHelper.getData(""+innerpos, "PRICE"));
            // Balance after purchase, clamped at 0. A balance of 20 with price 8 leaves 12; a
            // balance of 5 with price 8 leaves 0.
            final int AfterStar = (currentStar < starcost) ? 0 : currentStar-starcost;
            Log.d(TAG, "[starListener] Current K-Star: "+currentStar+", Use: "+starcost);
            Log.d(TAG, "[starListener] After K-Star: "+AfterStar);
            Map<String, Object> update = new HashMap<>();
            update.put(product_id, true);
            update.put("credit", AfterStar);
            final String user_email = getIDreferencesStr();

            db = FirebaseFirestore.getInstance();
            db.collection(getString(R.string.db_user_collection_name)).document(user_email)
                    .set(update, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "[starListener] Update success: " + user_email + ", item: " + product_id);
                            // The local credit and preferences change only after the server write
                            // succeeds.
                            setShopPreferences(mCredit = AfterStar, mUnlimited);
                            dbHelper.update("BOUGHT", idinner, true);
                            Log.d(TAG, "[starListener] DB setBought Update " + idinner + " : "+dbHelper.getData(idinner, "BOUGHT")+" to true");
                            adapter.notifyDataSetChanged();
                            if(isKorean) {
                                dismiss_allDlg();
                                dialog = new CustomDialog(ShopActivity.this, getString(R.string.in_app_success), ""+dbHelper.getData(idinner, "ARTIST_KO")+" - "+dbHelper.getData(idinner, "TITLE_KO"), inAppSuccessStarListener, getString(R.string.OK));
                            } else {
                                dismiss_allDlg();
                                dialog = new CustomDialog(ShopActivity.this, getString(R.string.in_app_success), ""+dbHelper.getData(idinner, "ARTIST")+" - "+dbHelper.getData(idinner, "TITLE"), inAppSuccessStarListener, getString(R.string.OK));
                            }
                            dialog.setCancelable(true);
                            dialog.getWindow().setGravity(Gravity.CENTER);
                            dialog.show();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On failure the server document is unchanged and local state is left
                            // as it was. The error dialog names the item using the _KO columns.
                            Log.w(TAG, "[onProductPurchased] Error writing document: addOnFailureListener: ", e);
                            dismiss_allDlg();
                            dialog = new CustomDialog(ShopActivity.this, getString(R.string.in_app_error), ""+dbHelper.getData(idinner, "ARTIST_KO")+" - "+dbHelper.getData(idinner, "TITLE_KO"), rightListener, getString(R.string.OK));
                            dialog.setCancelable(true);
                            dialog.getWindow().setGravity(Gravity.CENTER);
                            dialog.show();
                        }
                    });
        }
    };

        // Confirm Button
    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the box re-runs DoSearch with an empty query, restoring the full list,
            // before the dialog closes and the lock is released.
            mEditSearch.setText("");
            DialogDismisser.dismiss(dialog);
            mButtonEnabled = true;
        }
    };
    private View.OnClickListener inAppSuccessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "In App Purchase Success");
            // Reports RESULT_OK to whichever activity started this one for a result.
            setResult(RESULT_OK);
            DialogDismisser.dismiss(dialog);
            mButtonEnabled = true;
        }
    };
    private View.OnClickListener inAppSuccessStarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "In App Purchase with KStar Success");
            DialogDismisser.dismiss(dialog);
            mButtonEnabled = true;
        }
    };

    /**
     * Called before every new popup and from onDestroy, so no stale dialog stays on screen. It
     * covers the shared dialog, the three progress dialogs and both promo dialogs.
     */
    public void dismiss_allDlg() {
        DialogDismisser.dismiss(dialog);
        DialogDismisser.dismiss(mProgressBar);
        DialogDismisser.dismiss(mProgressDialog01);
        DialogDismisser.dismiss(mProgressDialogDelete);
        DialogDismisser.dismiss(dialogPromo);
        DialogDismisser.dismiss(mProgressDialogPromo);
    }

    // FOR PROMO CODE
    CustomDialogPromo dialogPromo;
    CustomProgressDialog mProgressDialogPromo;
    /**
     * Whether the user has the unlimited plan, as read from the user document. It is passed to
     * each new adapter and to setShopPreferences.
     */
    public Boolean mUnlimited = false;
    /**
     * Filled from the user document's timestamps. If either is missing, both are set to the local
     * current time.
     */
    public Date mUnlimited_date = null;
    public Date mRecentTime = null;
    public boolean mMonthlyPlanAvailable = false;
    /**
     * K-Star balance read from the user document. It is replaced after a successful star purchase
     * and zeroed by the reset.
     */
    public int mCredit = 0;
    /**
     * Receives this activity at field initialization, so the promo OK handler is ready as soon as
     * the promo dialog can be opened.
     */
    private View.OnClickListener promoListener = new PromoClickListener(this);

    private View.OnClickListener promocancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogDismisser.dismiss(dialogPromo);
        }
    };

    /**
     * Converts both m:ss durations to seconds and accepts a difference of at most one second. 3:25
     * (205) against 3:26 (206) passes; against 3:27 (207) it fails.
     */
    private boolean CheckDuration(int kdms, int kdss, int mp3ms, int mp3ss) {
        int dbtotal = kdms * 60 + kdss;
        int mp3total = mp3ms * 60 + mp3ss;
        Log.d(TAG, "[UpdateMP3DataSingle][CheckDuration] Ori: " + kdms + ":" + kdss + " - " + dbtotal + ", Found: " + mp3ms + ":" + mp3ss + " - " + mp3total);
        return Math.abs(dbtotal - mp3total) <= 1;
    }

    /**
     * Links a downloaded song to a track in the device's audio library. It queries tracks of at
     * least two minutes ordered by title. Each track's space-stripped, lowercased title and artist
     * are compared with the item's English and Korean title and artist from the DB, then the
     * durations are checked. The first track passing both tests has its content URI stored in
     * MP3_PATH, which ends the scan.
     */
    private void UpdateMP3DataSingle(int indexNo) {
        long  duration_int64_arr[];
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};

        // 120000 ms is two minutes, so shorter tracks are excluded by the query itself.
        String selection = MediaStore.Audio.Media.DURATION + " >= 120000";
        String order = MediaStore.Audio.Media.TITLE + " ASC";
        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                order);
        String title_str, compare_title_str, artist_str, compare_artist_str;
        int index_count = 0;
        boolean IS_auto_found = false;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                index_count++;
                String Id = cursor.getString(cursor.getColumnIndex("_id"));
                // Content URI of the track: the audio collection URI with "/42" appended for _ID
                // 42.
                Uri tempUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Id);
                title_str = cursor.getString(cursor.getColumnIndex("title"));
                compare_title_str = title_str.replaceAll(" ", "").toLowerCase();
                artist_str = cursor.getString(cursor.getColumnIndex("artist"));
                compare_artist_str = artist_str.replaceAll(" ", "").toLowerCase();
                duration_int64_arr = new long[4];
                duration_int64_arr[0] = cursor.getLong(cursor.getColumnIndex("duration"));

                // The same four DB strings are read again for each track. They are compared after
                // removing spaces and lowercasing, like the track text.
                String compare_kdmic_title2 = dbHelper.getData(String.valueOf(indexNo), "TITLE").replaceAll(" ", "").toLowerCase();
                String compare_kdmic_titleKO2 = dbHelper.getData(String.valueOf(indexNo), "TITLE_KO").replaceAll(" ", "").toLowerCase();
                String compare_kdmic_artist2 = dbHelper.getData(String.valueOf(indexNo), "ARTIST").replaceAll(" ", "").toLowerCase();
                String compare_kdmic_artistKO2 = dbHelper.getData(String.valueOf(indexNo), "ARTIST_KO").replaceAll(" ", "").toLowerCase();
                String compare_kdmic_duration = dbHelper.getData(String.valueOf(indexNo), "DURATION");
                compare_kdmic_duration = compare_kdmic_duration.replaceAll(" ", "").toLowerCase();
                Log.d(TAG, "[UpdateMP3DataSingle] "+compare_kdmic_title2+", "+compare_kdmic_titleKO2+", "+compare_kdmic_artist2 + ", "+ compare_kdmic_artistKO2 + " = " + compare_title_str + ", " + compare_artist_str);
                // Passes when the track title contains either title variant, and either the artist
                // field or the title itself contains either artist variant. The eight clauses
                // spell out those combinations.
                if((compare_title_str.contains(compare_kdmic_title2) && compare_artist_str.contains(compare_kdmic_artist2)) ||
                    (compare_title_str.contains(compare_kdmic_title2) && compare_title_str.contains(compare_kdmic_artist2)) ||
                        (compare_title_str.contains(compare_kdmic_titleKO2) && compare_artist_str.contains(compare_kdmic_artistKO2)) ||
                        (compare_title_str.contains(compare_kdmic_titleKO2) && compare_title_str.contains(compare_kdmic_artistKO2)) ||
                        (compare_title_str.contains(compare_kdmic_title2) && compare_artist_str.contains(compare_kdmic_artistKO2)) ||
                        (compare_title_str.contains(compare_kdmic_title2) && compare_title_str.contains(compare_kdmic_artistKO2)) ||
                        (compare_title_str.contains(compare_kdmic_titleKO2) && compare_artist_str.contains(compare_kdmic_artist2)) ||
                        (compare_title_str.contains(compare_kdmic_titleKO2) && compare_title_str.contains(compare_kdmic_artist2))
                    ) {
                    // MediaStore durations are in milliseconds: 205,400 ms gives 205 seconds, i.e.
                    // 3 minutes 25 seconds.
                    int mp3ss = (int) ((duration_int64_arr[0] / 1000) % 60);
                    int mp3ms = (int) (((duration_int64_arr[0] / 1000) / 60) % 60);
                    // The DB DURATION must be "m:ss"; other formats throw while parsing.
                    int kdms = Integer.parseInt(compare_kdmic_duration.split(":")[0]);
                    int kdss = Integer.parseInt(compare_kdmic_duration.split(":")[1]);
                    if (CheckDuration(kdms, kdss, mp3ms, mp3ss)) {
                        index_count++;
                        Log.d(TAG, "[UpdateMP3DataSingle] MP3 Matching found: " + index_count + ", " + compare_kdmic_title2 + ", " + compare_kdmic_artist2 + ", uri: " + tempUri.toString());
                        IS_auto_found = true;
                        dbHelper.update("MP3_PATH", String.valueOf(indexNo), tempUri.toString());
                        Log.d(TAG, "[UpdateMP3DataSingle] Update, KEY_MP3_PATH: " + tempUri.toString() + ", update mIndexID: " + String.valueOf(indexNo));
                        break;
                    }
                }

            } while (IS_auto_found == false && cursor.moveToNext());
        }
        cursor.close();
        if(IS_auto_found == false) Log.d(TAG, "[UpdateMP3DataSingle] No auto mp3 found, searched mp3 count: "+ index_count);
    }

    /**
     * Normalizes a preloaded MP3 path. When MP3_PATH contains ".mp3" but lacks the files-directory
     * prefix, the prefix is added, so "kid.mp3" becomes "<filesDir>/kid.mp3". Paths already
     * holding the prefix are written back unchanged.
     */
    private void UpdateMP3DataSingleKids(int indexNo) {
        String preloaded = dbHelper.getData(String.valueOf(indexNo), "MP3_PATH");
        if(preloaded.contains(".mp3")) {
            Log.d(TAG, "[UpdateMP3DataSingleKids] Preload mp3 found: "+ preloaded);
            String preloaded_String = getApplicationContext().getFilesDir().toString() + "/";
            if(preloaded.contains(preloaded_String) == false) {
                preloaded = preloaded_String+preloaded;
            }
            Uri tempUri = Uri.parse(preloaded);
            dbHelper.update("MP3_PATH", String.valueOf(indexNo), tempUri.toString());
            Log.d(TAG, "[UpdateMP3DataSingleKids] Auto - Preloaded, KEY_MP3_PATH: " + tempUri.toString() + ", update mIndexID: " + String.valueOf(indexNo));
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs still showing when the activity is destroyed would leak their windows, so they
        // are closed before super.onDestroy.
        dismiss_allDlg();
        super.onDestroy();
    }
}
