package com.ralveza.utils;

/**
 * Byte helpers of the device layer, used for its logs.
 */
public class ByteUtils {
    /**
     * @Description: bytes as lower-case hex, two digits each; "" for null
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        if (src != null) {
            for (byte b : src) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * @Description: an int as 4 bytes, high byte first
     */
    public static byte[] intToBytes2(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
