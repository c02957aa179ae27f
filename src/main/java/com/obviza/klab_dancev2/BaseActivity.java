/*
 * Shared base for the app's screens: onCreate builds a SoundPool and loads the ping sound, and
 * onDestroy releases the pool, so a subclass must call both supers. Every getter and setter goes
 * through prefs(). Each setter commits its edit synchronously, so a value written by one screen is
 * on disk before the next screen reads it. checkFivePermissions records each permission's state in
 * its own public field as well as returning the combined result.
 */
package com.obviza.klab_dancev2;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Base of the app's screens: the click sound, the permission check and the preferences that the
 * screens share. Every preference lives in the file preference_name.
 */
public class BaseActivity extends Activity {

    private static final String TAG = "KLAB_Base";
    /** LED palette: index = band number - 1 = LED icon - 1. */
    public static String[] bandColor = {
            "#FF0000", "#FF7F00", "#FFD400", "#BFFF00", "#00FF00", "#00FF7F", "#00FFD4", "#00BFFF", "#0055FF", "#0000FF",
            "#5500FF", "#AA00FF", "#FF00FF", "#FF0080", "#FFFFFF", "#FF8080", "#80FF80", "#8080FF", "#FFFF80"};
    /**
     * Public so that subclasses such as BTScanSimple can open the same preferences file directly.
     */
    public String preference_name = "KDance_Pref";
    public SoundPool pool;
    public int mSoundPing;
    public boolean permission01, permission02, permission03, permission04, permission05;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        // load returns the sound id that SoundPool.play takes, and it is kept here for the
        // screens' click sound.
        mSoundPing = pool.load(this, R.raw.ping, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pool.release();
    }

    /** True only when location, storage and phone permissions are all granted. */
    public boolean checkFivePermissions() {
        permission01 = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        permission02 = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        permission03 = granted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission04 = granted(Manifest.permission.READ_EXTERNAL_STORAGE);
        // From Android 11 (API 30) the fifth check is READ_PHONE_NUMBERS; below that it is
        // READ_PHONE_STATE.
        permission05 = granted(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE);
        // All five fields are written before they are combined, so a caller can see which
        // permission is missing.
        return permission01 && permission02 && permission03 && permission04 && permission05;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(preference_name, MODE_PRIVATE);
    }

    public String getBandPreferencesStr(String key) {
        // The default depends on the key: a kband_name key yields "K-BAND-FF FF" and any other key
        // yields the all-FF address. These are the same values DBHelper seeds its band rows with.
        return prefs().getString(key, key.startsWith("kband_name") ? "K-BAND-FF FF" : "FF:FF:FF:FF:FF:FF");
    }

    public boolean getBandPreferencesBool(String key) {
        return prefs().getBoolean(key, false);
    }

    /** True until MainActivity has been reached once. */
    public boolean getFirstOpenPreferences() {
        // Defaults to true on a fresh install; MainActivity.onCreate writes false.
        return prefs().getBoolean("first_open", true);
    }

    public void setIDPreferences(String id) {
        prefs().edit().putString("user_id", id).commit();
    }

    public String getIDreferencesStr() {
        return prefs().getString("user_id", "");
    }

    public void setShopPreferences(int credit, boolean unlimited) {
        // Credit and the unlimited flag go into one edit, so both are committed together.
        prefs().edit().putInt("credit", credit).putBoolean("unlimited", unlimited).commit();
        Log.d(TAG, "[setShopPreferences] credit: " + credit + ", unlimited: " + unlimited);
    }

    public int getStarCoinBalanceInt() {
        // Reads the "credit" key written by setShopPreferences, and gives 0 before any credit has
        // been stored.
        return prefs().getInt("credit", 0);
    }

    public void setUnlimitedPreferences(boolean unlimited) {
        prefs().edit().putBoolean("unlimited", unlimited).commit();
    }

    public void setChangeCountPreferences(int count) {
        prefs().edit().putInt("change_count", count).commit();
    }

    public void setNewPreferences(boolean isNew) {
        prefs().edit().putBoolean("new_content", isNew).commit();
    }

    public void setUserNicknamePref(String nickname) {
        prefs().edit().putString("user_nickname", nickname).commit();
    }

    public String getUserNicknamePref() {
        return prefs().getString("user_nickname", "");
    }

    public void setUserIconPref(int icon) {
        prefs().edit().putInt("user_icon", icon).commit();
    }

    public int getUserIconPref() {
        return prefs().getInt("user_icon", 0);
    }

    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is wrapped in IllegalStateException, so the version getters
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public int getInstallPackageVersionCode() {
        // Each call reads the package info afresh; nothing is cached.
        return packageInfo().versionCode;
    }

    public String getInstallPackageVersionName() {
        return packageInfo().versionName;
    }
}
