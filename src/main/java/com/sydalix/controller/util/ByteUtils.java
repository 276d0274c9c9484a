package com.sydalix.controller.util;

/**
 * Number/byte conversions for the Bluetooth frames. Every method but shortToByte2 is
 * little-endian (lowest byte first), like the fields the frame code fills by hand (template lapse
 * time, the year in BLEDevice.getSystemTime). With this order the packed set values lay out the
 * way the camera's replies do, e.g. (Denominator << 16) | Numerator goes out as the numerator
 * then the denominator, and (size << 16) | fps as fps then size. shortToByte2 is high byte first:
 * the template, its only user, writes its [1] then its [0], beside a lapse time written low byte
 * first, so that the template's 16-bit fields all go out low byte first.
 */
public class ByteUtils {

    /**
     * 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] intToByte4(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    /**
     * Eight bytes, lowest first; a time in seconds fits in the first four.
     */
    public static byte[] longToByte8(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    /**
     * 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] shortToByte2(short value) {
        byte[] b = new byte[2];
        b[0] = (byte) (value >> 8);
        b[1] = (byte) value;
        return b;
    }

    /**
     * Reads b[0..3], lowest first, as a signed int: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    public static int byte4ToInt(byte[] b) {
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    /**
     * Reads b[0..1], lowest first, as a signed short: {0x34, 0x12} gives 0x1234, {0xFF, 0xFF}
     * gives -1.
     */
    public static short byte2ToShort(byte[] b) {
        return (short) ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8));
    }
}
