package org.daldaren.db.service;

/**
 * Reads and writes little-endian integers in byte arrays.
 */
public final class Bytes {

    private Bytes() {
    }

    /**
     * The unsigned 16-bit value at {@code offset}, 0..65535.
     */
    public static int readLE2(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    public static int readLE4(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    public static long readLE8(byte[] bytes, int offset) {
        return (readLE4(bytes, offset) & 0xFFFFFFFFL) | (long) readLE4(bytes, offset + 4) << 32;
    }

    /**
     * Writes the four bytes of {@code value} at {@code offset}.
     */
    public static void writeLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
        bytes[offset + 2] = (byte) (value >>> 16);
        bytes[offset + 3] = (byte) (value >>> 24);
    }

    public static void writeLE8(byte[] bytes, int offset, long value) {
        writeLE(bytes, offset, (int) value);
        writeLE(bytes, offset + 4, (int) (value >>> 32));
    }

}
