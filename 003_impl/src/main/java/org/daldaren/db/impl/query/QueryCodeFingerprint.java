package org.daldaren.db.impl.query;

import java.util.HexFormat;

/**
 * The digest of the query code. Holds for now only what {@link QueryFingerprint} uses: the hex
 * text of a digest and the signal of code that changed while the digest was computed.
 */
public final class QueryCodeFingerprint {

    private QueryCodeFingerprint() {
    }

    /** Thrown by a fingerprint computation when the code changed while it ran. */
    public static final class ChangedDuringRun extends Exception {
        private static final long serialVersionUID = 1L;

        public ChangedDuringRun(String message) {
            super(message);
        }
    }

    /**
     * The 32-byte digest of the code whose query results persist: a result saved under another
     * digest is not restored.
     */
    static byte[] compute() throws ChangedDuringRun {
        throw new UnsupportedOperationException("TODO: SHA-256 over the class bytes of the persisted query kinds and their factories (and the fingerprinted units), throwing ChangedDuringRun when they change while read");
    }

    /** Lower-case hex text of the bytes, two digits a byte. */
    public static String hex(byte[] digest) {
        return HexFormat.of().formatHex(digest);
    }

}
