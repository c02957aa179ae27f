/*
 * Runs a bound Android service that owns one BLE GATT link to a band and turns its callbacks into
 * app-wide broadcasts. A client binds through LocalBinder, calls initialize() to get the adapter,
 * then calls connect(address). The connection callback starts service discovery, after which the
 * services are fetched with getSupportedGattServices() and set up with
 * setCharacteristicNotification(). Incoming FFF4 or SBAND values leave as ACTION_DATA_AVAILABLE
 * intents tagged with the device address, and command packets go out through the two write
 * methods. mBluetoothGatt, mBluetoothDeviceAddress and mConnectionState are shared between the
 * public methods and the callback, and close() or onUnbind() releases the GATT.
 */
package com.obviza.klab_dancev2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obviza.klab_dancev2.Common.CommonUtils;

import java.util.List;
import java.util.UUID;

/*
 * This class will help to get your Smartband Gatt service connected
 *
 */
public class BluetoothLeService1 extends Service {
  public final static String SEND_PACKET = "com.example.bluetooth.le.SEND_PACKET";
  public final static String ACTION_GATT_CONNECTED = //BT 到的狀態
      "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
  public final static String ACTION_GATT_DISCONNECTED = //BT 到的狀態
          "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
  public final static String ACTION_GATT_SERVICES_DISCOVERED = //BT 到的狀態
          "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
  public final static String ACTION_DATA_AVAILABLE = //BT 到的資料
      "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
  /**
   * Key of the raw characteristic bytes in an ACTION_DATA_AVAILABLE intent, with DEVICE_ADDRESS
   * carrying the sender's address beside it.
   */
  public final static String EXTRA_DATA = //BT 到的資料
      "com.example.bluetooth.le.EXTRA_DATA";
  public final static String ACTION_SEND_PACKET = //BT 要送的封包
          "com.example.bluetooth.le.ACTION_SEND_PACKET";
  private final static String TAG = "KLAB_Monitor_BLE_1";

  /**
   * Matched only in setCharacteristicNotification, and its values are not forwarded by
   * broadcastUpdate.
   */
  public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID
      .fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

  public static final UUID FFF4_RATE_MEASUREMENT = UUID
          .fromString(SampleGattAttributes.FFF4_RATE_MEASUREMENT);

  public static final UUID FFF3_RATE_MEASUREMENT = UUID
          .fromString(SampleGattAttributes.FFF3_RATE_MEASUREMENT);


    /**
     * Along with FFF4_RATE_MEASUREMENT, one of the two characteristics whose changes are broadcast
     * and whose notifications are set up through the client configuration descriptor.
     */
    public final static UUID UUID_SBAND_NOTIFY_DATA = UUID.fromString(SampleGattAttributes.SBAND_NOTIFY_DATA_UUID);

    public final static String DEVICE_ADDRESS = "DeviceAddress";

    // Address of the most recently connected device
    public static String bleAddress;
    /**
     * Holds one of the three STATE_ values below. It starts at 10, is changed by connect() and the
     * connection callback, and is read through getConnectionState().
     */
    private int mConnectionState = STATE_DISCONNECTED;
    public static final int STATE_DISCONNECTED = 10;
    public static final int STATE_CONNECTING = 11;
    public static final int STATE_CONNECTED = 12;
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address given to the last connect() that created a GATT. connect() reuses the GATT when
     * asked for this same address again, and every data broadcast carries it.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Set by connect() and cleared by close(). It is null whenever no link was opened, which the
     * read and notification methods check for.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    /**
     * Passed to connectGatt. Each event is turned into one of the ACTION_ broadcasts, so clients
     * only need a receiver.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Notifications arrive here once setCharacteristicNotification has enabled them, and
            // go through the same UUID filter as reads.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Failed reads broadcast nothing.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
              Log.d(TAG, "1_BT: onCharacteristicRead : " + characteristic.getValue());
              broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log.d(TAG, "1_BT: onConnectionStateChange status: " + status + ", newState: " + newState);
            
            // newState is a BluetoothProfile state, not one of this service's STATE_ constants (10 to
            // 12).
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.i(TAG, "1_BT: Connected to GATT server.");
                // discoverServices() only starts discovery. The outcome arrives later in
                // onServicesDiscovered, so clients must wait for ACTION_GATT_SERVICES_DISCOVERED
                // before asking for services.
                Log.i(TAG, "1_BT: Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Status 12 on disconnect: try to reconnect with the existing GATT. The link is down
                // until newState reports it connected again.
                if (status == STATE_CONNECTED)
                {
                    Log.d(TAG, "1_BT: onConnectionStateChange mBluetoothGatt.reconnect()");
                    // No ACTION_GATT_DISCONNECTED is sent on this path, so receivers are not told
                    // the link dropped.
                    mBluetoothGatt.connect();
                    mConnectionState = STATE_CONNECTING;
                }
                else
                {
                    mConnectionState = STATE_DISCONNECTED;
                    Log.i(TAG, "1_BT: Disconnected from GATT server.");
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // A failed discovery only logs, so clients receive no broadcast at all for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "1_BT: onServicesDiscovered received: " + status);
            }
        }
    };
    
    /**
     * Status-only broadcast with no extras, used for connect, disconnect and discovery events.
     */
    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }
    
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        // Only FFF4 and SBAND notify data is forwarded, and every other characteristic is dropped
        // silently.
        if ((FFF4_RATE_MEASUREMENT.equals(characteristic.getUuid())) || (UUID_SBAND_NOTIFY_DATA.equals(characteristic.getUuid()))) {
            // The address lets a receiver tell which band sent the bytes.
            intent.putExtra(DEVICE_ADDRESS, this.mBluetoothDeviceAddress);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    }
    
    /**
     * Releases the GATT client and nulls the field, so a later connect() builds a fresh one.
     * Calling it twice, or before any connect, does nothing.
     */
    public void close()
    {
        if (this.mBluetoothGatt == null) {
            return;
        }
        this.mBluetoothGatt.close();
        this.mBluetoothGatt = null;
        Log.i(TAG, "[close] 1_BT: close GATT");
    }
    
    /**
     * Needs initialize() to have set the adapter first. A true result means an attempt is under
     * way, not that the link is up. The real outcome arrives as ACTION_GATT_CONNECTED or
     * ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {

        if ((this.mBluetoothAdapter == null) || (address == null)) {
            Log.w(TAG, "[connect] 1_BT: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with a live GATT, the existing client is asked to reconnect instead
        // of opening a second one. For example, calling connect("A") twice keeps one GATT, while
        // connect("B") after "A" falls through and replaces it.
        if ((this.mBluetoothDeviceAddress != null) && (address.equals(this.mBluetoothDeviceAddress)) && (this.mBluetoothGatt != null))
        {
            Log.d(TAG, "[connect] 1_BT: Trying to use an existing mBluetoothGatt for connection.");
            if (this.mBluetoothGatt.connect())
            {
                this.mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }
        
        // getRemoteDevice throws IllegalArgumentException for a malformed address string rather
        // than returning null.
        BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Log.w(TAG, "[connect] 1_BT: Device not found.  Unable to connect.");
            return false;
        }
        Log.d(TAG, "[connect] 1_BT: START!");
        // A GATT for another address is closed first, so it does not stay registered and reconnect.
        close();
        // autoConnect is true, so Android keeps the request pending and connects when the band
        // comes into range, instead of giving up after a short direct attempt.
        this.mBluetoothGatt = device.connectGatt(this, true, this.mGattCallback);
        Log.d(TAG, "[connect] 1_BT: Trying to create a new connection. " + address);

        this.mBluetoothDeviceAddress = address;
        // The static copy lets other classes read the last address without a service reference.
        // close() does not clear it.
        bleAddress = address;
        this.mConnectionState =  STATE_CONNECTING;
        return true;
    }

    /**
     * Only drops the link and keeps the GATT object, so connect() with the same address can reuse
     * it. The result arrives through onConnectionStateChange. With no GATT yet, the call throws
     * and the catch just logs.
     */
    public void disconnect() {
        try {
            this.mBluetoothGatt.disconnect();
            Log.i(TAG, "[disconnect] 1_BT: disconnect GATT");
        } catch (Exception e) {
            Log.i(TAG, "[disconnect] 1_BT: disconnect GATT fail, mBluetoothAdapter: " +mBluetoothAdapter);
        }
    }
    
    public int getConnectionState()
    {
        return this.mConnectionState;
    }
    
    /**
     * Returns null before connect(). Until discovery succeeds, the GATT's service list is empty,
     * so callers should wait for ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices()
    {
        if (this.mBluetoothGatt == null)
        {
            Log.d(TAG, "1_BT: mBluetoothGatt 1 is null");
            return null;
        }
        
        return this.mBluetoothGatt.getServices();
    }
    
    /**
     * Must succeed before connect, readCharacteristic or setCharacteristicNotification, since each
     * of them checks the adapter. The manager is cached, but the adapter is fetched again on every
     * call.
     */
    public boolean initialize()
    {
        if (this.mBluetoothManager == null) {
            this.mBluetoothManager = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE));
            if (this.mBluetoothManager == null) {
                Log.e(TAG, "1_BT: Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
        if (this.mBluetoothAdapter == null)
        {
            Log.e(TAG, "1_BT: Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public IBinder onBind(Intent intent)
    {
        return this.mBinder;
    }
    
    /**
     * Closing on unbind means the GATT does not outlive its clients, so the next bind needs a new
     * connect().
     */
    public boolean onUnbind(Intent intent)
    {
        close();
        Log.i(TAG, "1_BT: onUnbind GATT");
        return super.onUnbind(intent);
    }
    
    /**
     * Only queues the read. The value comes back through onCharacteristicRead and is broadcast
     * only for the FFF4 or SBAND characteristics.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null))
        {
            Log.w(TAG, "1_BT: BluetoothAdapter not initialized");
            return;
        }
        this.mBluetoothGatt.readCharacteristic(characteristic);
    }
    
    /**
     * Sends a ready-made packet unchanged, unlike writeGattCharacteristic, which builds it. A null
     * characteristic returns false before anything is written. Otherwise the result only says
     * whether the write was started.
     */
    public boolean sbandWriteGattCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        StringBuilder builder = new StringBuilder(data.length);
        for (byte b : data) {
            builder.append(String.format("%02X ", b));
        }
        // The default write type expects a response from the peripheral.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return this.mBluetoothGatt.writeCharacteristic(characteristic);
    }
    
    /**
     * The characteristic has to come from a GATT whose services were discovered, as returned by
     * getSupportedGattServices.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null))
        {
            Log.w(TAG, "1_BT: BluetoothAdapter not initialized");
            return;
        }
        this.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()))
        {
            // Enabling notification locally is not enough. Writing the client configuration
            // descriptor is what makes the peripheral start or stop sending.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            this.mBluetoothGatt.writeDescriptor(descriptor);
        }
        if ((FFF4_RATE_MEASUREMENT.equals(characteristic.getUuid())) || UUID_SBAND_NOTIFY_DATA.equals(characteristic.getUuid())) {
            Log.w(TAG, "1_BT: setCharacteristicNotification");

            // If the characteristic has no configuration descriptor, only the local flag set above
            // changes and the peripheral is never told.
            BluetoothGattDescriptor descriptor =  characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (descriptor != null)
            {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                this.mBluetoothGatt.writeDescriptor(descriptor);
                return;
            }


        }
    }
    
    /**
     * Builds the packet for dataType through CommonUtils and writes it. It returns false for a
     * null characteristic, and otherwise whether the write was started.
     */
    public boolean writeGattCharacteristic(BluetoothGattCharacteristic characteristic, int dataType, byte value) {

        if (characteristic == null)
        {
            return false;
        }
        // The battery and BLE status requests ignore value. RTC_REQUEST sends the current date
        // instead of a KDANCE_MSG_REQ command.
        switch (dataType) {
            case CommonUtils.BATT_INFO_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.BATT_INFO_MSG));
                break;
            case CommonUtils.BLE_STATUS_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.BLE_STATUS_MSG));
                break;
            case CommonUtils.ACC_INTERVAL_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.ACC_INTERVAL_MSG, value));
                break;
            case CommonUtils.HRM_INTERVAL_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.HRM_INTERVAL_MSG, value));
                break;
            case CommonUtils.DATA_START_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.DATA_START_MSG, value));
                break;
            case CommonUtils.DATA_STOP_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.DATA_STOP_MSG, value));
                break;
            case CommonUtils.FORCE_REBOOT_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.FORCE_REBOOT_MSG, value));
                break;
            case CommonUtils.ID_CHANGE_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.ID_CHANGE_MSG, value));
                break;

            case CommonUtils.BLE_POWER_MSG:
                characteristic.setValue(CommonUtils.SendDataKBAND(CommonUtils.KDANCE_MSG_REQ, CommonUtils.BLE_POWER_MSG, value));
                break;

            case CommonUtils.RTC_REQUEST:
                characteristic.setValue(CommonUtils.SendData(CommonUtils.RTC_REQUEST, 8, CommonUtils.DateToByteArray()));
                break;

            // An unknown dataType still reaches the write below, which sends whatever value the
            // characteristic already holds.
            default:
                Log.d(TAG, "1_BT: Send DataType = " + dataType);
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return this.mBluetoothGatt.writeCharacteristic(characteristic);


        
    }
    
   /**
    * Lets a client in the same process, after bindService, call getService() and use this instance
    * directly.
    */
   public class LocalBinder
        extends Binder
    {
         BluetoothLeService1 getService()
        {
            return BluetoothLeService1.this;
        }
    }
}
