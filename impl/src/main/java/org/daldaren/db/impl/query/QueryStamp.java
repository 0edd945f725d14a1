/*
 * Represents the STAMP record that ties a saved query cache to a database lineage, a head and the
 * INDEX crc, and converts it to and from a fixed-size file. A stamp is immutable: its byte arrays
 * are copied in the constructor and again by the getters. decode checks the exact size before
 * parsing and always assigns FORMAT_OF_DECODED. connectCheck then compares that format, the
 * lineage and the head against the running database, while fingerprintMatches compares a digest on
 * its own.
 */
package org.daldaren.db.impl.query;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.daldaren.db.Database;

/**
 * The query-cache STAMP file: the database lineage token and head the cache
 * was saved under, a fingerprint digest and the crc of the INDEX file.
 *
 * <p>File: the STAMP header, then the lineage token (16 bytes), the head
 * ({@code u64}), the fingerprint (32 bytes) and the INDEX crc
 * ({@code u32}); {@link #SIZE} bytes in all. The format is not stored; a
 * decoded STAMP carries the format this class reads.</p>
 */
public final class QueryStamp {

    public static final int LINEAGE_BYTES = 16;
    public static final int FINGERPRINT_BYTES = 32;
    /**
     * Of the 72 bytes, the lineage, head, fingerprint and crc take 16 + 8 + 32 + 4 = 60, and the
     * rest is the header.
     */
    public static final int SIZE = 72;

    public final int format;
    private final byte[] lineage;
    public final long head;
    private final byte[] fingerprint;
    /** Crc of the INDEX as saved, {@code u32}. */
    public final long indexCrc;

    /** The format every decoded STAMP is given. */
    private static final int FORMAT_OF_DECODED = 4;

    public QueryStamp(int format, byte[] lineage, long head, byte[] fingerprint, long indexCrc) {
        if (lineage == null || lineage.length != LINEAGE_BYTES)
            throw new IllegalArgumentException("lineage must be " + LINEAGE_BYTES + " bytes");
        if (fingerprint == null || fingerprint.length != FINGERPRINT_BYTES)
            throw new IllegalArgumentException("fingerprint must be " + FINGERPRINT_BYTES + " bytes");
        this.format = format;
        this.lineage = lineage.clone();
        this.head = head;
        this.fingerprint = fingerprint.clone();
        // Kept to 32 bits so it equals what a u32 round trip returns; for example, -1 is stored as
        // 4294967295.
        this.indexCrc = indexCrc & 0xFFFFFFFFL;
    }

    public byte[] lineage() {
        return lineage.clone();
    }

    public byte[] fingerprint() {
        return fingerprint.clone();
    }

    public byte[] encode() {
        QueryData2.Out out = QueryData2.begin(QueryData2.MAGIC_STAMP);
        out.bytes(lineage).u64(head).bytes(fingerprint).u32(indexCrc);
        return out.finish();
    }

    public static QueryStamp decode(byte[] bytes) throws QueryData2.FormatException {
        // the STAMP has a fixed size
        if (bytes == null || bytes.length != SIZE)
            throw new QueryData2.FormatException("STAMP: "
                    + (bytes == null ? 0 : bytes.length) + " bytes, expected " + SIZE);
        QueryData2.In in = QueryData2.open(bytes, QueryData2.MAGIC_STAMP, "STAMP");
        // The fixed-width byte fields are copied straight from the array at in.pos and then
        // skipped, so the reader stays aligned for the head and the crc.
        byte[] lineage = Arrays.copyOfRange(bytes, in.pos, in.pos + LINEAGE_BYTES);
        in.skip(LINEAGE_BYTES);
        long head = in.u64();
        byte[] fingerprint = Arrays.copyOfRange(bytes, in.pos, in.pos + FINGERPRINT_BYTES);
        in.skip(FINGERPRINT_BYTES);
        long indexCrc = in.u32();
        // The format is assigned here rather than read from the file, so connectCheck rejects a
        // decoded stamp whenever the running format is not 4.
        return new QueryStamp(FORMAT_OF_DECODED, lineage, head, fingerprint, indexCrc);
    }

    public static File file(File dir) {
        return new File(dir, "STAMP");
    }

    public void write(File dir) throws IOException {
        QueryData2.writeAtomically(file(dir).toPath(), encode());
    }

    /**
     * The STAMP, or {@code null} when the file does not exist. Any other
     * I/O error and a malformed file propagate.
     */
    public static QueryStamp read(File dir) throws IOException {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file(dir).toPath());
        } catch (NoSuchFileException e) {
            return null;
        }
        return decode(bytes);
    }

    /**
     * Returns true also when no STAMP existed, and false only when the delete fails with an I/O
     * error.
     */
    public static boolean delete(File dir) {
        try {
            Files.deleteIfExists(file(dir).toPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check the STAMP against the database lineage token, the database head
     * and the running format.
     *
     * @return {@code null} when the check passes; otherwise the reason it
     *         fails
     */
    public static String connectCheck(QueryStamp stamp, Database.Session.Lineage lineage,
            long head, int format) {
        // The checks run in a fixed order and only the first failure is reported, so a wrong
        // format hides any lineage mismatch. The token compared is lineage.previous(), and
        // Long.MIN_VALUE marks an unknown head.
        if (stamp == null)
            return "no STAMP";
        if (stamp.format != format)
            return "format " + stamp.format + " (this build reads " + format + ")";
        byte[] previous = lineage != null ? lineage.previous() : null;
        if (previous == null)
            return "the database's lineage token was missing";
        if (!Arrays.equals(previous, stamp.lineage))
            return "another lineage";
        if (head == Long.MIN_VALUE)
            return "the head is unknown";
        if (head != stamp.head)
            return "head " + head + " (saved at " + stamp.head + ")";
        return null;
    }

    /** Whether {@code digest} equals the stored fingerprint. */
    public boolean fingerprintMatches(byte[] digest) {
        // A null digest yields false rather than an exception.
        return digest != null && Arrays.equals(digest, fingerprint);
    }

}
