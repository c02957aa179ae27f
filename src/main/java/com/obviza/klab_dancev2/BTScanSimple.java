/*
 * Lists nearby bands found by a Bluetooth LE scan, filtered by name, and lets the user pick one
 * for the player slot given by POS. Each accepted scan result adds a device to mDevices and a
 * "name\naddress" row to the adapter in the same step, so a tapped row indexes straight into
 * mDevices. A pick writes the band to both the shared preferences and DBHelper's band table before
 * returning it. A missing scanner, Back, or an empty list at the timeout cancels instead, and the
 * scan runs until the activity is destroyed.
 */
package com.obviza.klab_dancev2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for bands (K-BAND or Zling) for 1P (POS 1000) or 2P (POS 1001). The band picked from the
 * list is saved to the kband_* preferences and the band table, and returned as BTNAME, BTADD and
 * BTPOS with RESULT_OK. A scan that ends with no pick, or Back, returns RESULT_CANCELED.
 */
public class BTScanSimple extends BaseActivity {

    private static final String TAG = "KLAB_BTScan";
    /**
     * Timeout in milliseconds: ten seconds after the scan starts, the empty-list check runs.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Kept in step with mAdapter, so list position n is mDevices.get(n).
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothLeScanner mScanner;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mPosition;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Devices with a null name are skipped. The contains() check stops repeat reports of a
            // band that is already listed from adding a second row, since BluetoothDevice equality
            // is by address.
            if (name != null && (name.startsWith("K-BAND") || name.contains("Zling")) && !mDevices.contains(device)) {
                Log.d(TAG, "[onScanResult] " + name + ", " + device.getAddress());
                mDevices.add(device);
                mAdapter.add(name + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_btscan);
        // A missing POS falls back to 1000, the 1P slot.
        mPosition = getIntent().getIntExtra("POS", 1000);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.bt_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> selectDevice(mDevices.get(position)));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null when the device has no Bluetooth adapter, or when Bluetooth is off, in which case
        // getBluetoothLeScanner returns null.
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Log.d(TAG, "[onCreate] Bluetooth is off");
            cancelScan();
            return;
        }
        mScanner.startScan(mScanCallback);
        // Cancels only if nothing has been listed by then; once any band shows, the screen waits
        // for a pick or Back.
        mHandler.postDelayed(() -> {
            if (mDevices.isEmpty()) {
                cancelScan();
            }
        }, SCAN_PERIOD);
    }

    private void selectDevice(BluetoothDevice device) {
        // 1001 maps to slot "2"; any other POS value, the default included, maps to "1".
        String slot = mPosition == 1001 ? "2" : "1";
        String name = device.getName();
        String address = device.getAddress();
        getSharedPreferences(preference_name, MODE_PRIVATE).edit()
                .putString("kband_name" + slot, name)
                .putString("kband_address" + slot, address)
                .putBoolean("kband_registered" + slot, true)
                .commit();
        DBHelper dbHelper = new DBHelper(this);
        // The slot string is also the band table's row id, "1" or "2".
        dbHelper.updateBand("_BANDNAME", slot, name);
        dbHelper.updateBand("_BANDADD", slot, address);

        Intent data = new Intent();
        data.putExtra("BTNAME", name);
        data.putExtra("BTADD", address);
        data.putExtra("BTPOS", mPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancelScan() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot call cancelScan after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }
}
