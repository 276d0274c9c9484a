package com.sydalix.controller.util;

/**
 * 十六进制/二进制字符串工具
 */
public class HexTools {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits and one space per byte, the last byte included: {0x0A, 0xFF}
     * gives "0A FF ". Dropping the last character and turning the spaces into ':' yields a MAC.
     * A null array gives "".
     */
    public static String byte2Hex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[b & 0x0F]);
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * The eight bits of a byte, most significant first: 0x82 gives "10000010".
     */
    public static String byteToBit(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 0x01);
        }
        return sb.toString();
    }

    /**
     * Parses pairs of hex digits, either case, with spaces allowed between them: "AA5507" and the
     * byte2Hex form "AA 55 07 " both give {0xAA, 0x55, 0x07}. A non-hex digit throws
     * NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString) {
        String hex = hexString.replace(" ", "");
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
