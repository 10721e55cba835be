/*
 * Holds the shared stick values and flag bits and packs them into an 11-byte control frame. The
 * listeners write rudderData (slot 0 holds flags, then 1 roll, 2 pitch, 3 throttle, 4 yaw), the
 * mode methods flip bits in slot 0, and getFlyCtrlData copies everything into mSerialData with a
 * checksum. All state is static, so every caller shares one set of values.
 */
package com.ralretia.gd145.model;

import android.util.Log;

public class FlyData {
    public static int MAX = 0xFF + 1;
    public static int MIDDLE = MAX / 2;
    public static byte[] mSerialData = new byte[11];
    public static int[] rudderData = new int[5];
    public static int yawTrim_Landscape = 64;
    public static int rollTrim_Landscape = 64;
    public static int pitchTrim_Portrait = 64;
    public static boolean isTouched = false;


    public FlyData() {
        init();
    }

    /**
     * Recenters roll, pitch, yaw and the trims, and rebuilds a frame with a zero payload. The slot
     * 0 flags and slot 3 throttle keep their current values.
     */
    public static void init() {
        rudderData[1] = MIDDLE;
        rudderData[2] = MIDDLE;
        rudderData[4] = MIDDLE;
        yawTrim_Landscape = 64;
        rollTrim_Landscape = 64;
        pitchTrim_Portrait = 64;
        mSerialData[0] = (byte) (0xcc & 0xff);
        mSerialData[1] = 0x00;
        mSerialData[2] = 0x00;
        mSerialData[3] = 0x00;
        mSerialData[4] = 0x00;
        mSerialData[5] = 0x00;
        mSerialData[6] = 0x00;
        mSerialData[7] = 0x00;
        mSerialData[8] = 0x00;
        mSerialData[9] = checkSum(mSerialData);
        mSerialData[10] = 0x33;
    }

    public void setFixedHeightMode() {
        // Altitude hold is bit 2 clear; the speed, headless and other bits stay as they are.
        clearFlyBit(2);
    }

    public void cancelFixedHeightMode() {
        setFlyBit(2);
    }

    public void setFlyScram() {
        setFlyBit(4);
    }

    public void clearFlyScram() {
        clearFlyBit(4);
    }

    public static void setLandingOrTakeoff() {
        setFlyBit(3);
    }

    public static void clearLandingOrTakeoff() {
        clearFlyBit(3);
    }

    public static void setHeadless() {
        setFlyBit(5);
    }

    public static void clearHeadless() {
        clearFlyBit(5);
    }

    /**
     * This uses bit 4, the same bit as setFlyScram and clearFlyScram, so each of these pairs
     * changes the other's state.
     */
    public static void setTurnback() {
        setFlyBit(4);
    }

    public static void clearTurnback() {
        clearFlyBit(4);
    }

    /**
     * Speed is a two-bit field in bits 6 and 7. Low clears both, middle sets only bit 6, and high
     * sets only bit 7.
     */
    public static void setSpeedLow() {
        clearFlyBit(6);
        clearFlyBit(7);
    }

    public static void setSpeedMiddle() {
        setFlyBit(6);
        clearFlyBit(7);
    }

    public static void setSpeedHigh() {
        clearFlyBit(6);
        setFlyBit(7);
    }

    public static void setFlyBit(int bit) {
        rudderData[0] |= (0x1 << bit);
    }

    public static void clearFlyBit(int bit) {
        rudderData[0] &= ~(0x1 << bit);
    }

    /**
     * 校验和
     */
    private static byte checkSum(byte[] arry) {
        // Sums bytes 1..8 of the 11-byte frame, skipping the first byte and the last two slots,
        // then inverts the sum and keeps the low 8 bits. Signed bytes give the same low bits as
        // unsigned ones, and a sum of 0x1234 yields 0xCB.
        int sum = 0;
        for (int i = 1; i < arry.length - 2; ++i) {
            sum += arry[i];
        }
        return (byte) ((~sum) & 0xFF);
    }

    public static byte[] getFlyCtrlData() {
        // Any throttle below 25 is sent as 0.
        if (rudderData[3] < 25) {
            mSerialData[1] = 0;
        } else {
            mSerialData[1] = (byte) (rudderData[3]);
        }

        mSerialData[2] = (byte) (rudderData[4]);
        mSerialData[3] = (byte)yawTrim_Landscape ;
        mSerialData[4] = (byte) (rudderData[2]);
        mSerialData[5] = (byte)(rudderData[1]);
        mSerialData[6] = (byte)pitchTrim_Portrait;
        mSerialData[7] = (byte)rollTrim_Landscape;
        mSerialData[8] = (byte) (rudderData[0]);
        // The checksum must come after slots 1..8 are filled. The array returned is the shared
        // buffer itself, which the next call rewrites.
        mSerialData[9] = checkSum(mSerialData);
        Log.e("send  : ", byteToHex(mSerialData));
        return mSerialData;
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a space, so {-1, 10} becomes "ff 0a
     * ".
     */
    public static String byteToHex(byte buffer[]) {
        StringBuffer sb = new StringBuffer();
        int len = buffer.length;
        String tmp = "";
        for (int i = 0; i < len; i++) {
            tmp = String.format("%02x", buffer[i] & 0xFF);
            sb.append(tmp + " ");
        }
        return sb.toString();
    }
}
