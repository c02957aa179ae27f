package com.obviza.klab_dancev2;

/**
 * The 2P band's service: a second instance of BluetoothLeService1, so each band keeps its own GATT
 * and the address that its broadcasts carry.
 */
public class BluetoothLeService2 extends BluetoothLeService1 {
}
