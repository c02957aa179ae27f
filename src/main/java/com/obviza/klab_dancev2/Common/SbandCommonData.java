/*
 * Builds request messages for a band that uses a four-byte header (0xE0, command, offset, length)
 * followed by a payload, and splits or counts them in 20-byte BLE packets. SendDataZling fills
 * javolution structs, turns them into a hex string through PackedData.toString, and parses that
 * back to bytes with hexString2ByteArray. makePacket cuts a long message into packets of the
 * header plus up to 16 payload bytes, stepping packetIdx through the payload. sendingCount and
 * receivingCount give how many packets a message needs when sending and when receiving.
 */
package com.obviza.klab_dancev2.Common;

import android.util.Log;

import javolution.io.Struct;

import java.nio.ByteOrder;

public class SbandCommonData {
    public static final String TAG = "SbandCommonData";   // Debugging Tag
    // - 패킷 구조
    // |  1   |  2   |   3    |  4   |       5 ~ N        |
    // | 224  | CMD  | OFFSET | LEN  |      PAYLOAD       |
    public static final int BLE_PACKET_TOTAL_SIZE  = 20;
    public static final int BLE_HEADER_TOTAL_SIZE = 4;
    public static final int BLE_PAYLOAD_TOTAL_SIZE = BLE_PACKET_TOTAL_SIZE - BLE_HEADER_TOTAL_SIZE;

    public static final int HEADER_OFFSET_IDX = 2;
    public static final int HEADER_LENGTH_IDX = 3;
    public static final int PAYLOAD_START_IDX = 4;

    public static final int MSG_REQ = 0xE0;
    public static final int MSG_RES = 0xE1;

    public static final int DEVICE_1 = 0x01;
    public static final int DEVICE_2 = 0x02;

    public static final int LED_OFF    = 0x00;
    public static final int LED_RGB_COLOR = 0x01;
    public static final int LED_FLASH_COLOR = 0x02;
    public static final int LED_SPARK_COLOR = 0x03;
    public static final int LED_CLUB_DIMMING = 0x04;

    /* KBAND Message   */
    public static final int SBAND_BATT_INFO_MSG = 0x01;
    public static final int SBAND_BLE_STATUS_MSG = 0x02;
    public static final int SBAND_ACC_INTERVAL_MSG = 0x03;
    public static final int SBAND_DATA_START_MSG = 0x05;
    public static final int SBAND_DATA_STOP_MSG = 0x06;
    public static final int SBAND_DATA_INFO = 0x07;
    public static final int SBAND_FORCE_REBOOT_MSG = 0x09;

    public static final int SBAND_POWER_OFF_TIME_GET_MSG = 0x11;
    public static final int SBAND_POWER_OFF_TIME_SET_MSG = 0x12;
    public static final int SBAND_BLE_POWER_GET_MSG = 0x13;
    public static final int SBAND_BLE_POWER_SET_MSG = 0x14;
    public static final int SBAND_CONNECT_LED_POS_SET_MSG = 0x15;
    public static final int SBAND_CONNECT_COLOR_INDEX_MSG = 0x16;

    /**
     * Battery, BLE status, data stop and reboot give the 4-byte header with length 0. LED
     * position, color index, accel interval and data start send data_buf[0] as a one-byte value
     * with length 1. Any other code, including the power-off and BLE power ones, returns null. For
     * DATA_START with 0x0A the result is {0xE0, 0x05, 0x00, 0x01, 0x0A}.
     */
    public static byte[] SendDataZling(int msg, byte[] data_buf) {
        byte[] param;
        ValueData valueData;
        MessageData messageData;

        String temp;

        switch (msg) {
            case SBAND_BATT_INFO_MSG:
            case SBAND_BLE_STATUS_MSG:
            case SBAND_DATA_STOP_MSG:
            case SBAND_FORCE_REBOOT_MSG:
                MessageData data = new MessageData();

                data.mark.set((short) MSG_REQ); // 매직 코드
                data.command.set((short) msg); // 커맨드 코드
                data.offset.set((short)0); // 오프셋
                data.length.set((short)0); // 데이터 사이즈

                String defaultstring = data.toString();
                param = hexString2ByteArray(defaultstring);
                return param;

            case SBAND_CONNECT_LED_POS_SET_MSG:
                valueData = new ValueData();
                valueData.value.set((short)data_buf[0]); //전송받은 값
                messageData = new MessageData();
                messageData.mark.set((short)MSG_REQ);  // 매직 코드
                messageData.command.set((short)msg);     // 커맨드 코드
                messageData.offset.set((short)0);  // 오프셋
                // The packed one-byte struct has size() 1, so the length byte is 1.
                messageData.length.set((short)valueData.size());   // 데이터 사이즈
                Log.d(TAG,"[SendDataZling][SBAND_CONNECT_LED_POS_SET_MSG] payload: " + data_buf[0]);

                // Joining the two hex dumps puts the header bytes before the value byte once
                // parsed.
                temp = messageData.toString() + valueData.toString();
                break;

            case SBAND_CONNECT_COLOR_INDEX_MSG:
                valueData = new ValueData();
                valueData.value.set((short)data_buf[0]); //전송받은 값
                messageData = new MessageData();
                messageData.mark.set((short)MSG_REQ);  // 매직 코드
                messageData.command.set((short)msg);     // 커맨드 코드
                messageData.offset.set((short)0);  // 오프셋
                messageData.length.set((short)valueData.size());   // 데이터 사이즈
                Log.d(TAG,"[SendDataZling][SBAND_CONNECT_COLOR_INDEX_MSG] payload: " + data_buf[0]);

                temp = messageData.toString() + valueData.toString();
                break;

            case SBAND_ACC_INTERVAL_MSG:
                valueData = new ValueData();
                valueData.value.set((short)data_buf[0]); //전송받은 값

                messageData = new MessageData();
                messageData.mark.set((short)MSG_REQ);  // 매직 코드
                messageData.command.set((short)msg);     // 커맨드 코드
                messageData.offset.set((short)0);  // 오프셋
                messageData.length.set((short)valueData.size());   // 데이터 사이즈

                temp = messageData.toString() + valueData.toString();
                break;
            case SBAND_DATA_START_MSG:
                valueData = new ValueData();
                valueData.value.set((short)data_buf[0]); //전송받은 값

                messageData = new MessageData();
                messageData.mark.set((short)MSG_REQ);  // 매직 코드
                messageData.command.set((short)msg);     // 커맨드 코드
                messageData.offset.set((short)0);  // 오프셋
                messageData.length.set((short)valueData.size());   // 데이터 사이즈

                temp = messageData.toString() + valueData.toString();
                break;

            default:
                return null;
        }
        param = hexString2ByteArray(temp);

        return param;
    }

    /**
     * Each pair of hex characters becomes one byte, high digit first, so "E005" gives {0xE0,
     * 0x05}. With an odd length, reading the last character's pair throws; the exception is
     * caught, and the array keeps the bytes of the full pairs.
     */
    static public byte[] hexString2ByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        try {
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
            }
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Always returns a 20-byte array. Messages of 20 bytes or less are copied whole and padded
     * with zeros. Longer ones keep the original header, whose length byte still holds the total
     * payload length. The offset byte is replaced with packetIdx, and up to 16 payload bytes are
     * copied, starting packetIdx bytes into the payload. For a 40-byte message with 36 payload
     * bytes, packetIdx 0 and 16 each carry 16 bytes, and packetIdx 32 carries the last 4 followed
     * by zeros.
     */
    public static byte[] makePacket(byte[] sourceBuffer, int packetIdx){
        byte[] destArray = new byte[BLE_PACKET_TOTAL_SIZE];
        int payloadSize = 0;

        if(sourceBuffer.length > BLE_PACKET_TOTAL_SIZE){
            System.arraycopy(sourceBuffer, 0, destArray, 0, BLE_HEADER_TOTAL_SIZE);
            destArray[HEADER_OFFSET_IDX] = (byte)packetIdx;

            payloadSize = sourceBuffer.length - BLE_HEADER_TOTAL_SIZE - packetIdx;
            if(payloadSize > BLE_PAYLOAD_TOTAL_SIZE)
                payloadSize = BLE_PAYLOAD_TOTAL_SIZE;

            System.arraycopy(sourceBuffer, BLE_HEADER_TOTAL_SIZE + packetIdx, destArray, PAYLOAD_START_IDX, payloadSize);
        }
        else
            System.arraycopy(sourceBuffer,0, destArray, 0, sourceBuffer.length);

        return destArray;
    }

    /**
     * Reads the header's length byte as unsigned and rounds len / 16 up: 36 gives 2 remainder 4,
     * so 3 packets; any length up to 16, including 0, gives 1.
     */
    public static int receivingCount(byte[] packetBuffer ){
        int count = 0;
        if ((packetBuffer[HEADER_LENGTH_IDX] & 0xFF) <= BLE_PAYLOAD_TOTAL_SIZE)
            return 1;

        count = (packetBuffer[HEADER_LENGTH_IDX] & 0xFF) / BLE_PAYLOAD_TOTAL_SIZE;
        if ((packetBuffer[HEADER_LENGTH_IDX] & 0xFF) % BLE_PAYLOAD_TOTAL_SIZE != 0) {
            count += 1;
        }
        return count;
    }

    /**
     * Counts from the array's own length minus the 4 header bytes, rounded up by 16: a 40-byte
     * message has 36 payload bytes and needs 3 packets, and a bare header still counts as 1.
     */
    public static int sendingCount(byte[] sourceBuffer){
        int count = 0;
        if(sourceBuffer.length - BLE_HEADER_TOTAL_SIZE == 0)
            return 1;

        count = (sourceBuffer.length - BLE_HEADER_TOTAL_SIZE) / BLE_PAYLOAD_TOTAL_SIZE;
        if((sourceBuffer.length - BLE_HEADER_TOTAL_SIZE) % BLE_PAYLOAD_TOTAL_SIZE != 0)
            count += 1;
        return count;
    }


    /**
     * Four unsigned bytes in the packet header layout; packing leaves no padding, so it is exactly
     * 4 bytes.
     */
    public static class MessageData extends PackedData{
        public final Struct.Unsigned8        mark = new Struct.Unsigned8();   // 매직 코드
        public final Struct.Unsigned8     command = new Struct.Unsigned8();   // 커맨드 코드
        public final Struct.Unsigned8      offset = new Struct.Unsigned8();   // 오프셋
        public final Struct.Unsigned8      length = new Struct.Unsigned8();   // 데이터 사이즈
    }

    public static class ValueData extends PackedData{
        public final Struct.Unsigned8        value = new Struct.Unsigned8();   // 전송받은 값
    }

    /**
     * One unsigned byte, then six signed 16-bit little-endian values, 13 bytes in all with no
     * padding.
     */
    public static class AccelData extends PackedData{
        public final Struct.Unsigned8        accel_interval = new Struct.Unsigned8();       // accel interval
        public final Struct.Signed16                  gx = new Struct.Signed16();       // 자이로 X축
        public final Struct.Signed16                  gy = new Struct.Signed16();       // 자이로 Y축
        public final Struct.Signed16                  gz = new Struct.Signed16();       // 자이로 Z축
        public final Struct.Signed16                  ax = new Struct.Signed16();       // 가속도 X축
        public final Struct.Signed16                  ay = new Struct.Signed16();       // 가속도 Y축
        public final Struct.Signed16                  az = new Struct.Signed16();       // 가속도 Z축
    }

    /**
     * Base for every struct here: isPacked removes alignment padding between fields, and
     * little-endian order applies to multi-byte fields such as the Signed16 ones in AccelData.
     */
    public static class PackedData extends Struct {
        @Override
        public boolean isPacked() {
            return true;
        }

        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }

        // hex dump of the structure without line breaks and spaces
        @Override
        public String toString() {
            // Stripping all whitespace leaves only hex digits, which hexString2ByteArray needs
            // because it reads strictly two characters per byte.
            return super.toString().trim().replace("\n", " ").replace(" ", "");
        }
    }

}
