/*
 * Builds byte messages for a band device and holds shared helpers. DateToByteArray packs the local
 * time into eight BCD bytes, using DecToBCDArray for each field and stringToSubString to cut the
 * year. SendData wraps a payload in a frame with a checksum and a fixed trailer, and the
 * SendDataKBAND overloads build shorter messages with no framing. The other methods stand alone:
 * screen size, debug logging and a device-stable UUID.
 */
package com.obviza.klab_dancev2.Common;

import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

public class CommonUtils {
    private static final String TAG = "KLAB_Common";
    public static int DATA_SEND_CNT1 = 0;
    public static int DATA_SEND_CNT2 = 0;
    public static int DATA_SEND_CNT3 = 0;
    public static int DATA_SEND_CNT4 = 0;
    private static long curTime = 0;
    private static File mLogFile = null;
    private static File mLogStepPerMinFile = null;
    private static File mLogFileRaw = null;
    public static final int ACC_RAW_SSTVT = 32768;
    /**
     * Same values as MSG_REQ and MSG_RES in SbandCommonData.
     */
    public static final int KDANCE_MSG_REQ = 0xE0;
    public static final int KDANCE_MSG_CFM = 0xE1;
    public static final int BATT_INFO_MSG = 0x01;
    public static final int BLE_STATUS_MSG = 0x02;
    public static final int ACC_INTERVAL_MSG = 0x03;
    public static final int HRM_INTERVAL_MSG = 0x04;
    public static final int DATA_START_MSG = 0x05;
    public static final int DATA_STOP_MSG = 0x06;
    public static final int DATA_INFO = 0x07;
    public static final int ID_CHANGE_MSG = 0x08;
    public static final int FORCE_REBOOT_MSG = 0x09;
    public static final int BLE_POWER_MSG = 0x10;
    public static final int RTC_REQUEST = 0x30;

    public CommonUtils() { }

    /**
     * Byte order is year, month, day, hour, minute, second, day of week, AM/PM, one BCD byte each;
     * only byte 0 of each DecToBCDArray result is kept, which holds the whole value when it is
     * under 100.
     */
    public static byte[] DateToByteArray(){
        byte[] send_arry = new byte[8];
        Calendar cal = Calendar.getInstance();

        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Characters 1 to 3 of the four-digit year are parsed, so 2024 gives "024", then 24, then
        // BCD 0x24.
        int year_send = stringToSubString(year,  1,4);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour;
        // Calendar.HOUR runs 0 to 11, so noon and midnight read 0; turning that into 12 gives a 1
        // to 12 clock, with AM_PM (0 or 1) sent separately in byte 7.
        if(cal.get(Calendar.HOUR) == 0){
            hour = 12;
        }else{
            hour = cal.get(Calendar.HOUR);
        }
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int dayofWeek = cal.get(Calendar.DAY_OF_WEEK);
        int am_pm = cal.get(Calendar.AM_PM);

        byte[] year_arry= DecToBCDArray(year_send);
        byte[] month_arry= DecToBCDArray(month);
        byte[] day_arry= DecToBCDArray(day);
        byte[] hour_arry= DecToBCDArray(hour);
        byte[] minute_arry= DecToBCDArray(minute);
        byte[] second_arry= DecToBCDArray(second);
        byte[] dayofWeek_arry= DecToBCDArray(dayofWeek);
        byte[] am_pm_arry= DecToBCDArray(am_pm);

        send_arry[0] = year_arry[0];
        send_arry[1] = month_arry[0];
        send_arry[2] = day_arry[0];
        send_arry[3] = hour_arry[0];
        send_arry[4] = minute_arry[0];
        send_arry[5] = second_arry[0];
        send_arry[6] = dayofWeek_arry[0];
        send_arry[7] = am_pm_arry[0];

        Log.d(TAG,"Date: " +send_arry[0] +"-"+ send_arry[1] +"-"+send_arry[2] +" "+send_arry[3] +":"+send_arry[4]+":"+send_arry[5]
                +"["+send_arry[6] +"/"+send_arry[7]+"]");

        return  send_arry;
    }

    /**
     * Digits are taken least significant first: even positions fill the low nibble and odd
     * positions the high nibble of byte i/2, then the array is reversed so the most significant
     * pair comes first. For 123: 3 goes to bcd[0], 2 makes it 0x23, the leftover 1 becomes bcd[1],
     * and reversing gives {0x01, 0x23}.
     */
    public static byte[] DecToBCDArray(long num) {
        // e.g. 128920 -> {0x12, 0x89, 0x20}

        if (num == 0)
            return new byte[]{0};

        // convert to BCD from Decimal
        int digits = 0;
        long temp = num;
        while (temp != 0) {
            digits++;
            temp /= 10;
        }

        // Two digits per byte, rounded up: 6 digits need 3 bytes and 3 digits need 2.
        int byteLen = digits % 2 == 0 ? digits / 2 : (digits + 1) / 2;
        boolean isOdd = digits % 2 != 0;

        byte bcd[] = new byte[byteLen];

        for (int i = 0; i < digits; i++) {
            byte tmp = (byte) (num % 10);

            if (i == (digits - 1) && isOdd)
                bcd[i / 2] = tmp;
            else if (i % 2 == 0)
                bcd[i / 2] = tmp;
            else {
                byte foo = (byte) (tmp << 4);
                bcd[i / 2] |= foo;
            }

            num /= 10;
        }

        for (int i = 0; i < byteLen / 2; i++) {
            byte tmp = bcd[i];
            bcd[i] = bcd[byteLen - i - 1];
            bcd[byteLen - i - 1] = tmp;
        }
        return bcd;
    }

    /**
     * Frame is 0xAA, msg, the low 8 bits of msg_len, the first msg_len bytes of data_buf, one
     * checksum byte, then 0xA5 0x5A 0x7E, so it is msg_len + 7 long; data_buf needs at least
     * msg_len bytes.
     */
    public static byte[] SendData(int msg, int msg_len, byte[] data_buf){
        byte[] param = new byte[msg_len + 7];
        int buf_idx = 0;
        int sum_crc = 0;

        param[0] = (byte)  0xAA;
        param[1] = (byte)  msg;
        param[2] = (byte)  msg_len;
        buf_idx = 3;

        for(int i = 0;i < msg_len; i++){
            param[buf_idx] = data_buf[i];
            buf_idx ++;
        }

        // Adds every byte after the 0xAA start byte through the end of the data; keeping the low 8
        // bits gives the same result as an unsigned sum mod 256 even though Java bytes are signed.
        // For msg 0x05, length 1, data 0x0A: 5 + 1 + 10 = 0x10.
        for(int j = 1; j < buf_idx; j++){
            sum_crc += param[j];
        }

        param[buf_idx] = (byte) (sum_crc & 0xFF);
        buf_idx++;

        param[buf_idx] = (byte) 0xA5;
        buf_idx++;

        param[buf_idx] = (byte)  0x5A;
        buf_idx++;

        param[buf_idx] = (byte)  0x7E;
        buf_idx++;

        return param;
    }

    /**
     * Layout is msg, time, size, then size bytes of data_buf, with no start byte, checksum or
     * trailer.
     */
    public static byte[] SendDataKBAND(int msg, int time, int size, byte[] data_buf){
        byte[] param = new byte[size + 3];
        int buf_idx = 0;

        param[buf_idx] = (byte)  msg;
        buf_idx++;

        param[buf_idx] = (byte)  time;
        buf_idx++;

        param[buf_idx] = (byte)  size;
        buf_idx++;

        for(int i = 0;i < size; i++){
            param[buf_idx] = data_buf[i];
            buf_idx ++;
        }

        return param;
    }

    /**
     * Same layout with an empty payload, so the size byte is 0.
     */
    public static byte[] SendDataKBAND(int msg, int time){
        byte[] param = new byte[3];
        int buf_idx = 0;

        param[buf_idx] = (byte)  msg;
        buf_idx++;

        param[buf_idx] = (byte)  time;
        buf_idx++;

        param[buf_idx] = (byte)  0;

        return param;
    }

    /**
     * Same layout with a single payload byte, so the size byte is 1.
     */
    public static byte[] SendDataKBAND(int msg, int time, byte data_buf){
        byte[] param = new byte[4];
        int buf_idx = 0;

        param[buf_idx] = (byte)  msg;
        buf_idx++;

        param[buf_idx] = (byte)  time;
        buf_idx++;

        param[buf_idx] = 1;
        buf_idx++;

        param[buf_idx] = data_buf;

        return param;
    }

    /**
     * The full display size: x is the width, y the height.
     */
    public static Point screenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * A UUID that stays the same for this device and app signing key, made from ANDROID_ID.
     */
    public static String getDevicesUUID(Context context) {
        // String.valueOf turns a null ANDROID_ID into the text "null", so hashing still runs;
        // nameUUIDFromBytes is name-based, so the same input always gives the same UUID.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void WriteLog(String name) {
    }

    /**
     * Parses the characters from left up to but not including right; non-digit text throws
     * NumberFormatException and a bad range throws StringIndexOutOfBoundsException.
     */
    public static int stringToSubString(String s, int left, int right) { return Integer.parseInt(s.substring(left, right));
    }
}
