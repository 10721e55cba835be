package com.tortador.common.utils;

/**
 * Hex text for log lines: two lower-case digits per byte, bytes separated by a space.
 */
public class ConverterUtil {

    public static String byte2Hex(byte b) {
        return String.format("%02x", b & 0xFF);
    }

    /**
     * A null array gives "null".
     */
    public static String bytes2Hex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        return bytes2Hex(bytes, bytes.length);
    }

    /**
     * Only the first length bytes. A null array gives "null".
     */
    public static String bytes2Hex(byte[] bytes, int length) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(byte2Hex(bytes[i])).append(' ');
        }
        return sb.toString();
    }
}
