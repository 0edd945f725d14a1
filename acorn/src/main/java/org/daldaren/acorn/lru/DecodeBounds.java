/*
 * Does pure size arithmetic for decompressing a block whose stated decompressed size may be wrong.
 * plausible() checks a trailer against bounds derived from the compressed length, and guess() and
 * grow() size an output buffer that grows step by step. tablesLength() and within() check lengths
 * against the data. warn() keeps one shared set of ids, so each warning is logged at warn level
 * only once.
 */
package org.daldaren.acorn.lru;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * How much decompressed data a block may expand to when it is decompressed
 * without a trusted size.
 * <p>
 * A block of n bytes is taken to decompress to at most 255 * n bytes and to at
 * least (n - 16) * 255 / 256 bytes; a trailer outside these bounds is not
 * plausible. Working space guesses are capped at {@link #MAX_UNSIZED}.
 */
final class DecodeBounds {

    /**
     * the largest decompressed image to guess a working-space for, however large the block
     */
    static final int MAX_UNSIZED = 64 * 1024 * 1024;

    private DecodeBounds() {}

    /**
     * the most decompressed data a block of compressed data may hold
     */
    static long maxDecoded(int blockLength) {
        // Negative lengths give 0, and 255L keeps the product in long; for example, 100 bytes give
        // 25500.
        return 255L * Math.max(0, blockLength);
    }

    /**
     * the smallest decompressed data a block of compressed data can hold
     */
    static long minDecoded(int blockLength) {
        // Example: 100 bytes give 84 * 255 / 256 = 83 with integer division, and lengths of 16 or
        // less give 0.
        return Math.max(0L, (blockLength - 16L) * 255L / 256L);
    }

    /**
     * May a given trailer belong to given compressed data that is at least given bytes long.
     */
    static boolean plausible(int trailer, int blockLength, int least) {
        if(trailer < least)
            return false;
        if(trailer > maxDecoded(blockLength))
            return false;
        if(trailer < minDecoded(blockLength))
            return false;
        return true;
    }

    /**
     * How much room to give a block that does not have a trusted trailer:
     * four times its length, at least 64 KiB, at most {@link #limit(int)}.
     * <p>
     * Use for expand()
     */
    static int guess(int blockLength) {
        // Example: a 1000-byte block gives min(255000, max(65536, 4000)) = 65536, while a 100-byte
        // block is capped by its limit at 25500.
        return (int) Math.min(limit(blockLength), Math.max(64L * 1024, 4L * blockLength));
    }

    /**
     * A larger output size, or size itself when it already reaches the limit.
     * <p>
     * Use for expand()
     */
    static int grow(int size, int blockLength) {
        long limit = limit(blockLength);
        if(size >= limit)
            return size;
        // Doubling from 65536 for a 1000-byte block gives 131072, then 255000. Once size reaches
        // the limit the same size comes back, so a caller can stop when grow() returns its input.
        return (int) Math.min(limit, Math.max(64L * 1024, 2L * size));
    }

    /**
     * The most any {@link #guess} and {@link #grow} step may reach for a
     * block of this size.
     */
    private static long limit(int blockLength) {
        return Math.min(MAX_UNSIZED, maxDecoded(blockLength));
    }

    /**
     * The length of a block that holds tables of given sizes,
     * or -1 when any of the sizes is negative.
     */
    static long tablesLength(int byteLength, int integers, int longs) {
        if(byteLength < 0 || integers < 0 || longs < 0)
            return -1;
        // Example: 10 bytes, 2 ints and 1 long give 12 + 10 + 8 + 8 = 38; long arithmetic keeps
        // large counts from overflowing.
        return 12L + byteLength + 4L * integers + 8L * longs;
    }

    /**
     * @param data block which the range runs into
     * @param offset where the range starts
     * @param n length of the range
     * @return n, when the whole range fits into the block
     * @throws IndexOutOfBoundsException when it does not, or when n is negative
     */
    static int within(byte[] data, int offset, int n) {
        // Written as n > data.length - offset so offset + n is never computed. For example, 3
        // bytes at offset 8 of a 10-byte block throw.
        if(n < 0 || n > data.length - offset)
            throw new IndexOutOfBoundsException(n + " bytes at offset " + offset + " of " + data.length);
        return n;
    }

    /** What has been warned about once. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Logs a warning once per id; repeats go to the debug level.
     *
     * @param id the warning, itself or the object it is about
     */
    static void warn(Logger logger, String id, String message) {
        // Set.add returns false for an id that is already present, so later calls log at debug
        // level only, and only when debug is enabled.
        if (WARNED.add(id))
            logger.warn(message);
        else if (logger.isDebugEnabled())
            logger.debug(message);
    }

}
