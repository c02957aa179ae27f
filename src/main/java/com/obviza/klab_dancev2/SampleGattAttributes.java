/*
 * Holds Bluetooth GATT UUIDs as string constants; the test host parses
 * CLIENT_CHARACTERISTIC_CONFIG with UUID.fromString to build the descriptor on the band's notify
 * characteristic.
 */
package com.obviza.klab_dancev2;

/**
 * GATT UUIDs of the bands.
 */
public class SampleGattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String FFF4_RATE_MEASUREMENT = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String FFF3_RATE_MEASUREMENT = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String SBAND_NOTIFY_DATA_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
