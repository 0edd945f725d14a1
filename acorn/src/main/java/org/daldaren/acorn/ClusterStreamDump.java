/*
 * Reads the committed operations of one snapshot of an acorn database and turns them into text
 * reports. A caller usually finds the db directory with databaseDirectory, picks a snapshot with
 * latestSnapshot and passes both to summary, predicates, operations or resource. Each of those
 * calls read, which parses the snapshot's head.state, fetches each listed chunk from the
 * clusterStream file, LZ4-decompresses it, cuts it into single operations and hands each one to
 * decode. decode walks the opcode bytes and builds Op records, using a per-operation Decoder whose
 * table of foreign clusters lets later statements refer back to keys registered earlier in the
 * same operation.
 */
package org.daldaren.acorn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;
import org.daldaren.acorn.internal.ClusterStream;
import org.daldaren.compressions.CompressionCodec;
import org.daldaren.compressions.Compressions;
import org.daldaren.databoard.Bindings;
import org.daldaren.db.service.Bytes;

/**
 * Debugging aid: decodes the cluster streams of one snapshot of an acorn
 * database and renders the recorded operations as text.
 */
public class ClusterStreamDump {

    /**
     * A single committed cluster operation. Statement operations
     * (add/remove) have {@code subject}, {@code predicate} and {@code object}
     * set, value operations (set/modify) {@code subject} and
     * {@code valueSize}, resource operations (create/delete) only
     * {@code subject}.
     */
    public static class Op {
        /**
         * One of the six strings in KINDS; toString and the report methods compare against these
         * literals.
         */
        public final String kind;
        /**
         * Built by Decoder as cluster << 12 | index, so the cluster can be recovered with
         * getSubjectCluster.
         */
        public final long subject;
        /**
         * Zero for every kind except add and remove, since Decoder.op passes 0 for both.
         */
        public final long predicate;
        public final long object;
        /**
         * Value length in bytes for set and modify, 0 for all other kinds.
         */
        public final int valueSize;

        Op(String kind, long subject, long predicate, long object, int valueSize) {
            this.kind = kind;
            this.subject = subject;
            this.predicate = predicate;
            this.object = object;
            this.valueSize = valueSize;
        }

        public String getKind() {
            return kind;
        }

        public long getSubject() {
            return subject;
        }

        public long getPredicate() {
            return predicate;
        }

        public long getObject() {
            return object;
        }

        public int getValueSize() {
            return valueSize;
        }

        /** Upper 52 bits of the subject resource key, i.e. its cluster. */
        public long getSubjectCluster() {
            // Unsigned shift, so a key with its top bit set still yields a non-negative cluster;
            // e.g. key 0x5003 gives cluster 5.
            return subject >>> 12;
        }

        @Override
        public String toString() {
            // Statements print as subject, predicate and object; set and modify print with their
            // byte count; create, delete and any other kind print the subject only. %-7s pads the
            // kind so the columns line up.
            if ("add".equals(kind) || "remove".equals(kind))
                return String.format("%-7s #%d  --#%d-->  #%d", kind, subject, predicate, object);
            else if ("set".equals(kind) || "modify".equals(kind))
                return String.format("%-7s #%d  %d bytes", kind, subject, valueSize);
            else
                return String.format("%-7s #%d", kind, subject);
        }
    }

    /** {@code <instance location>/db}, or null if it cannot be determined. */
    public static String databaseDirectory() {
        try {
            // Any failure, including an unset instance location or a URL that is not a valid URI,
            // is caught and becomes null, so callers must check the result before using it.
            return Paths.get(Platform.getInstanceLocation().getURL().toURI()).resolve("db").toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * @return the highest snapshot whose directory has a {@code head.state}
     *         file, or -1 if there is none
     */
    public static int latestSnapshot(String databaseDirectory) throws IOException {
        // Stays -1 when no entry qualifies, which callers must treat as no snapshot.
        int result = -1;
        try (Stream<Path> entries = Files.list(Paths.get(databaseDirectory))) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString();
                // allMatch is true for an empty name, hence the isEmpty test; a digit-only name
                // too long for an int makes parseInt throw NumberFormatException.
                if (name.chars().allMatch(Character::isDigit) && !name.isEmpty()
                        && Files.exists(entry.resolve("head.state")))
                    result = Math.max(result, Integer.parseInt(name));
            }
        }
        return result;
    }

    /** Reads all committed operations recorded in the given snapshot. */
    public static List<Op> read(String databaseDirectory, int snapshot) throws Exception {
        Path snapshotDirectory = Paths.get(databaseDirectory).resolve(Integer.toString(snapshot));
        HeadState headState = readHeadState(snapshotDirectory);
        List<Op> result = new ArrayList<>();
        // Each clusterStream file is opened once and reused by every record that points into it;
        // the finally block closes them even if decoding throws.
        Map<Path, RandomAccessFile> openFiles = new HashMap<>();
        try {
            for (String record : headState.stream) {
                // Stream entries are <name>#<snapshot>#<offset>#<length>
                String[] fields = record.split("#");
                // Records with another field count or from another snapshot are skipped; a
                // non-numeric snapshot field makes parseInt throw.
                if (fields.length != 4 || Integer.parseInt(fields[1]) != snapshot)
                    continue;
                // Because fields[1] equals snapshot at this point, resolveSibling leads back to
                // snapshotDirectory itself.
                Path file = snapshotDirectory.resolveSibling(fields[1]).resolve("clusterStream");
                RandomAccessFile in = openFiles.get(file);
                if (in == null) {
                    in = new RandomAccessFile(file.toFile(), "r");
                    openFiles.put(file, in);
                }
                // The chunk is the record's length in bytes, taken from its offset; readFully
                // throws EOFException if the file ends sooner.
                byte[] chunk = new byte[Integer.parseInt(fields[3])];
                in.seek(Long.parseLong(fields[2]));
                in.readFully(chunk);
                // One chunk can hold several operations; all are appended to result in stream
                // order.
                for (byte[] compressed : splitChunk(chunk))
                    decode(compressed, result);
            }
        }
        finally {
            for (RandomAccessFile in : openFiles.values())
                in.close();
        }
        return result;
    }

    /** Reads the head state of a snapshot directory, skipping the leading checksum. */
    private static HeadState readHeadState(Path snapshotDirectory) throws Exception {
        byte[] file = Files.readAllBytes(snapshotDirectory.resolve("head.state"));
        // A SHA-1 digest is 20 bytes, so the databoard data starts at byte 20 of head.state.
        int checksumSize = MessageDigest.getInstance("SHA-1").getDigestLength();
        try (ByteArrayInputStream in = new ByteArrayInputStream(file, checksumSize, file.length - checksumSize)) {
            return (HeadState) org.daldaren.databoard.Files.readFile(in,
                    Bindings.getBindingUnchecked(HeadState.class));
        }
    }

    /** Splits a compressed cluster stream chunk into its single operations. */
    private static List<byte[]> splitChunk(byte[] raw) {
        // The chunk ends with the decompressed size as a little-endian int and everything before
        // it is LZ4 data; e.g. a 1000-byte chunk holds 996 compressed bytes followed by the size.
        int decompressedSize = Bytes.readLE4(raw, raw.length - 4);
        byte[] decompressed = new byte[decompressedSize];
        CompressionCodec codec = Compressions.get("LZ4");
        // The offsets and lengths passed here exclude the trailing size int from the input.
        codec.decompressBuffer(ByteBuffer.wrap(raw), 0, raw.length - 4,
                ByteBuffer.wrap(decompressed), 0, decompressedSize);
        return splitDecompressed(decompressed);
    }

    /**
     * Splits a decompressed cluster stream chunk into its single operations,
     * skipping the additional data stored after each operation.
     */
    static List<byte[]> splitDecompressed(byte[] data) {
        // Layout: an operation count, then for each operation a length-prefixed body, two
        // length-prefixed blocks, and a count of old values, each with its own length. Every
        // integer is 4-byte little-endian.
        List<byte[]> result = new ArrayList<>();
        int pos = 0;
        int count = Bytes.readLE4(data, pos); pos += 4;
        for (int i = 0; i < count; ++i) {
            int length = Bytes.readLE4(data, pos); pos += 4;
            byte[] operation = new byte[length];
            // Only the operation body is copied out; the rest of the entry is stepped over.
            System.arraycopy(data, pos, operation, 0, length);
            pos += length;
            result.add(operation);

            // Two length-prefixed blocks
            pos += 4 + Bytes.readLE4(data, pos);
            pos += 4 + Bytes.readLE4(data, pos);
            // Old values, a negative length has no data
            int valueCount = Bytes.readLE4(data, pos); pos += 4;
            for (int j = 0; j < valueCount; ++j) {
                int valueLength = Bytes.readLE4(data, pos); pos += 4;
                // A negative value length advances pos only past its 4-byte prefix.
                if (valueLength >= 0) pos += valueLength;
            }
        }
        return result;
    }

    /**
     * Decodes a single operation of the cluster stream into {@code out}.
     * Operations of other stream versions are ignored.
     */
    static void decode(byte[] bytes, List<Op> out) {
        // The first int counts the bytes after itself, so end is an exclusive index; e.g. a stored
        // 100 gives end 104.
        int end = Bytes.readLE4(bytes, 0) + 4;
        int streamVersion = Bytes.readLE4(bytes, 4);
        // Bytes 8 to 15 are not read; the cluster used for local keys is the eight bytes at offset
        // 16, and opcodes start at 24.
        long cluster = Bytes.readLE8(bytes, 16);
        // The version is tested only after the header reads, so input shorter than 24 bytes throws
        // whatever its version.
        if (streamVersion != 1) return;
        // A new Decoder per operation means foreign-key slots never carry over from one operation
        // to the next.
        Decoder d = new Decoder(bytes, cluster, out);
        d.pos = 24;
        while (d.pos < end) {
            // Each opcode is one unsigned byte; the explicit cases are matched before the
            // bit-pattern tests in default, so 0x31 to 0x37 never reach those tests.
            int op = bytes[d.pos++] & 0xFF;
            switch (op) {
                case 49:
                    // The last two arguments are the predicate and object reference kinds, LOCAL,
                    // FSHORT or FLONG.
                    d.statement(op, true, 0, 1);
                    break;
                case 50:
                    d.statement(op, true, 1, 2);
                    break;
                case 51:
                    d.statement(op, true, 2, 1);
                    break;
                case 53: {
                    // The 4-byte header packs the index into its low 14 bits and the value length
                    // above them; e.g. header 0x1C005 gives index 5 and length 7.
                    int header = Bytes.readLE4(bytes, d.pos); d.pos += 4;
                    int length = header >> 14;
                    out.add(d.op("set", header & 0x3FFF, length));
                    // The value bytes are skipped; only their count is recorded.
                    d.pos += length;
                    break;
                }
                case 55: {
                    // The index is the low 14 bits of these two bytes; pos then moves 9 bytes on
                    // to a 2-byte length, so the 7 bytes after the index are not read.
                    int index = Bytes.readLE2(bytes, d.pos);
                    d.pos += 9;
                    int length = Bytes.readLE2(bytes, d.pos); d.pos += 2;
                    out.add(d.op("modify", index & 0x3FFF, length));
                    d.pos += length;
                    break;
                }
                case 52: // create
                    // create and delete carry only a 2-byte local index, used without masking.
                    out.add(d.op("create", Bytes.readLE2(bytes, d.pos), 0));
                    d.pos += 2;
                    break;
                case 54: // delete
                    out.add(d.op("delete", Bytes.readLE2(bytes, d.pos), 0));
                    d.pos += 2;
                    break;
                default: {
                    // 0x40 to 0x7F decode as adds and 0x80 to 0xBF as removes, both with FSHORT
                    // predicate and object.
                    if ((op & 0xC0) == 0x40)
                        d.statement(op, false, 1, 1);
                    else if ((op & 0xC0) == 0x80)
                        d.statement(op, true, 1, 1);
                    else if ((op & 0xE0) == 0x00) {
                        // For 0x00 to 0x1F, bits 2 to 4 pick the variant: bit 0 of p is the remove
                        // flag, p >> 1 of 2 or 3 makes the predicate FLONG, and an odd p >> 1
                        // makes the object FLONG. E.g. op 0x14 gives p 5: remove, FLONG predicate,
                        // LOCAL object.
                        int p = (op & 0xFC) >> 2;
                        d.statement(op, (p & 0x01) != 0, (p >> 1) >= 2 ? 2 : 0, ((p >> 1) & 0x01) != 0 ? 2 : 0);
                    }
                    else {
                        // Only the high nibble decides among the remaining opcodes: 0x20 to 0x2F
                        // and 0xC0 to 0xFF are statements, 0x30 to 0x3F short sets.
                        switch ((op & 0xF0) >> 4) {
                            case 2:
                                d.statement(op, true, 1, 0);
                                break;
                            case 12:
                                d.statement(op, false, 0, 1);
                                break;
                            case 13:
                                d.statement(op, false, 1, 0);
                                break;
                            case 14:
                                d.statement(op, false, 1, 2);
                                break;
                            case 15:
                                d.statement(op, false, 2, 1);
                                break;
                            case 3: {
                                // Only 0x38 to 0x3F pass this test; 0x30 throws, and 0x31 to 0x37
                                // were taken by the explicit cases.
                                if (((op & 0xF8) >> 3) != 0x07)
                                    throw new IllegalStateException("unknown operation " + op + " at " + (d.pos - 1));
                                int header = Bytes.readLE2(bytes, d.pos);
                                d.pos += 2;
                                // The opcode's low 3 bits form the upper length bits and the
                                // header's top 2 bits the lower ones; e.g. op 0x3A with header
                                // 0x8005 gives length 8 + 2 = 10 and index 5.
                                int length = ((op & 0x07) << 2) + (header >> 14);
                                out.add(d.op("set", header & 0x3FFF, length));
                                d.pos += length;
                                break;
                            }
                            default:
                                throw new IllegalStateException("unknown operation " + op + " at " + (d.pos - 1));
                        }
                    }
                    break;
                }
            }
        }
    }

    /** Kinds of resource references in a statement operation. */
    private static final int LOCAL = 0;
    /**
     * FSHORT names a slot already registered in this Decoder; FLONG carries a key inline and
     * registers it in the next slot.
     */
    private static final int FSHORT = 1;
    private static final int FLONG = 2;

    /**
     * Holds the read position and the foreign-key table for one operation while decode dispatches
     * statement opcodes to it.
     */
    private static class Decoder {

        final byte[] bytes;
        final long cluster;
        final List<Op> out;
        /**
         * Shared with decode, which advances it for non-statement opcodes, while statement
         * advances it for statement opcodes.
         */
        int pos;

        // Foreign clusters and indices registered so far in this operation
        final long[] foreignClusters = new long[256];
        /**
         * 256 slots match the one-byte slot number of an FSHORT reference; a 257th FLONG reference
         * in one operation throws ArrayIndexOutOfBoundsException.
         */
        final int[] foreignIndices = new int[256];
        int foreignPos = 0;

        Decoder(byte[] bytes, long cluster, List<Op> out) {
            this.bytes = bytes;
            this.cluster = cluster;
            this.out = out;
        }

        Op op(String kind, int index, int valueSize) {
            // Subject keys are always placed in this operation's cluster; e.g. cluster 5 and index
            // 3 give 5 << 12 | 3 = 20483.
            return new Op(kind, cluster << 12 | index, 0, 0, valueSize);
        }

        void statement(int op, boolean remove, int pk, int ok) {
            // Index 0 is the predicate and 1 the object; lows holds the low byte of a local or
            // long index, foreignKey the slot number.
            int[] lows = new int[2];
            int[] foreignKey  = new int[2];
            for (int i = 0; i < 2; ++i) {
                // The predicate's reference bytes are read before the object's.
                int k = i == 0 ? pk : ok;
                if (k == FSHORT) {
                    // Reference to an already registered foreign key,
                    // resolved below
                    foreignKey[i]  = bytes[pos++] & 0xFF;
                }
                else if (k == LOCAL) {
                    lows[i]  = bytes[pos++] & 0xFF;
                }
                else {
                    // Foreign long key, registered at the next foreign slot
                    long v = Bytes.readLE8(bytes, pos + 8);
                    pos += 16;
                    foreignClusters[foreignPos] = v;
                    int index = bytes[pos++] & 0xFF;
                    foreignIndices[foreignPos] = index;
                    foreignKey[i] = foreignPos;
                    lows[i] = index;
                    foreignPos++;
                }
            }

            // The subject index's low byte follows both references; its higher bits come from the
            // opcode and any extra bytes.
            int ri = bytes[pos++] & 0xFF;
            int pi = 0, oi = 0;

            int statementIndexBits = ClusterStream.statementIndexBits(remove, pk, ok);
            // extraBytes decides whether the higher index bits sit in the opcode alone or spill
            // into one or two following bytes.
            int extraBytes = extraBytes(statementIndexBits, pk, ok);
            if ((pk == FSHORT && ok == FSHORT) || extraBytes == 0) {
                // Here the opcode's low 6 bits become bits 8 to 13 of the subject index; e.g. op
                // 0x45 with subject byte 0x10 gives 0x510.
                ri |= (op & 0x3F) << 8;
            }
            else {
                int rightBits = 6 - statementIndexBits;
                if (extraBytes == 1) {
                    int f = bytes[pos++] & 0xFF;
                    // The byte's top bits extend the low byte of whichever side is not FSHORT; its
                    // low rightBits bits extend the subject index, with the opcode's low
                    // statementIndexBits bits placed above them.
                    int sp = f >> rightBits;
                    int so;
                    if (pk == FSHORT) {
                        so = lows[1] + (sp << 8);
                        oi = so;
                    }
                    else {
                        sp = lows[0] + (sp << 8);
                        pi = sp;
                    }
                    ri |= (f & ((1 << rightBits) - 1)) << 8;
                    ri |= (op & ((1 << statementIndexBits) - 1)) << (8 + rightBits);
                }
                else {
                    // After the low rightBits bits, the little-endian pair holds two 6-bit groups;
                    // when the predicate is FSHORT the first group extends the object, otherwise
                    // the groups extend predicate and object in turn.
                    int f = Bytes.readLE2(bytes, pos);
                    pos += 2;
                    int sp = f >> rightBits & 0x3f;
                    int so = f >> (rightBits + 6) & 0x3f;
                    if (pk == FSHORT) {
                        so = lows[1] + (sp << 8);
                        oi = so;
                    }
                    else {
                        sp = lows[0] + (sp << 8);
                        pi = sp;
                        so = lows[1] + (so << 8);
                        oi = so;
                    }
                    ri |= (f & ((1 << rightBits) - 1)) << 8;
                    ri |= (op & ((1 << statementIndexBits) - 1)) << (8 + rightBits);
                }
            }

            // Local references keep this cluster. FLONG slots take their cluster from the inline
            // key and store the decoded index, and only then do FSHORT references read index and
            // cluster from their slots, so this order must stay.
            long pc = cluster, oc = cluster;
            if (pk == FLONG) { pc = foreignClusters[foreignKey[0]]; foreignIndices[foreignKey[0]] = pi; }
            if (ok == FLONG) { oc = foreignClusters[foreignKey[1]]; foreignIndices[foreignKey[1]] = oi; }
            if (pk == FSHORT) { pi = foreignIndices[foreignKey[0]]; pc = foreignClusters[foreignKey[0]]; }
            if (ok == FSHORT) { oi = foreignIndices[foreignKey[1]]; oc = foreignClusters[foreignKey[1]]; }
            out.add(new Op(remove ? "remove" : "add", cluster << 12 | ri, pc << 12 | pi, oc << 12 | oi, 0));
        }

        private static int extraBytes(int statementIndexBits, int pk, int ok) {
            // E.g. statementIndexBits 2 with a FLONG predicate and a LOCAL object gives 4 + 6 + 6
            // = 16 bits, 2 bytes; with both FSHORT it gives 4 bits, 1 byte.
            int extraBits = 6 - statementIndexBits;
            if (pk != FSHORT) extraBits += 6;
            if (ok != FSHORT) extraBits += 6;
            return (extraBits + 7) / 8;
        }
    }

    /**
     * @param databaseDirectory the {@code db} directory, see {@link #databaseDirectory()}
     * @param snapshot the snapshot to read
     * @return a list describing the operations grouped per subject cluster
     */
    public static List<String> summary(String databaseDirectory, int snapshot) throws Exception {
        // The snapshot is read and decoded once; every count below comes from this list.
        List<Op> ops = read(databaseDirectory, snapshot);

        // Each array holds one counter per KINDS entry, indexed through kindIndex.
        Map<Long, int[]> counts = new HashMap<>(); // cluster -> count per kind
        Map<Long, Long> valueBytes = new HashMap<>();
        int[] total = new int[KINDS.length];
        for (Op op : ops) {
            int k = kindIndex(op.kind);
            long cluster = op.getSubjectCluster();
            counts.computeIfAbsent(cluster, c -> new int[KINDS.length])[k]++;
            // Non-value operations add 0, so every cluster in counts also has an entry here.
            valueBytes.merge(cluster, (long) op.valueSize, Long::sum);
            total[k]++;
        }

        List<String> result = new ArrayList<>();
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < KINDS.length; ++i)
            header.append(i > 0 ? "  " : "").append(KINDS[i]).append('=').append(total[i]);
        result.add(String.format("snapshot %d: %d operations over %d clusters", snapshot, ops.size(), counts.size()));
        result.add("  " + header);
        result.add(String.format("%-10s %8s %8s %8s %8s %8s %8s %10s", "cluster", "add", "remove", "set", "modify", "create", "delete", "valueB"));
        List<Long> clusters = new ArrayList<>(counts.keySet());
        // Clusters are sorted by total operation count, largest first; ties keep the unspecified
        // order of the HashMap keys.
        clusters.sort((a, b) -> Integer.compare(sum(counts.get(b)), sum(counts.get(a))));
        for (long cluster : clusters) {
            int[] n = counts.get(cluster);
            // The columns follow KINDS order, matching the header row above.
            result.add(String.format("0x%-8x %8d %8d %8d %8d %8d %8d %10d",
                    cluster, n[0], n[1], n[2], n[3], n[4], n[5], valueBytes.get(cluster)));
        }
        return result;
    }

    /**
     * @param databaseDirectory the {@code db} directory, see {@link #databaseDirectory()}
     * @param snapshot the snapshot to read
     * @param limit the maximum number of rows returned
     * @return the most frequently added and removed predicates and their counts
     */
    public static List<String> predicates(String databaseDirectory, int snapshot, int limit) throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        for (Op op : read(databaseDirectory, snapshot)) {
            if (!"add".equals(op.kind) && !"remove".equals(op.kind)) continue;
            // The key joins kind and predicate with a space, e.g. add #42, and is split back apart
            // when rows are printed.
            counts.merge(op.kind + " #" + op.predicate, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(counts.entrySet());
        rows.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        List<String> result = new ArrayList<>();
        // A limit above the row count is capped; a negative limit makes subList throw.
        for (Map.Entry<String, Integer> row : rows.subList(0, Math.min(limit, rows.size()))) {
            String[] s = row.getKey().split(" ");
            result.add(String.format("%-7s %8d  %s", s[0], row.getValue(), s[1]));
        }
        return result;
    }

    /**
     * @param databaseDirectory the {@code db} directory, see {@link #databaseDirectory()}
     * @param snapshot the snapshot to read
     * @param limit the number of leading operations returned
     * @return the first {@code limit} operations as lines, resources as raw keys
     */
    public static List<String> operations(String databaseDirectory, int snapshot, int limit) throws Exception {
        List<Op> ops = read(databaseDirectory, snapshot);
        List<String> result = new ArrayList<>();
        // Operations keep stream order; the limit is capped at the list size.
        for (Op op : ops.subList(0, Math.min(limit, ops.size())))
            result.add(op.toString());
        return result;
    }

    /**
     * @param databaseDirectory the {@code db} directory, see {@link #databaseDirectory()}
     * @param snapshot the snapshot to read
     * @param key a resource key
     * @return the operations where the resource is the subject, predicate or object
     */
    public static List<String> resource(String databaseDirectory, int snapshot, long key) throws Exception {
        List<String> result = new ArrayList<>();
        for (Op op : read(databaseDirectory, snapshot)) {
            // Non-statement operations carry 0 as predicate and object, so key 0 matches all of
            // them.
            if (op.subject == key || op.object == key || op.predicate == key)
                result.add(op.toString());
        }
        return result;
    }

    private static final String[] KINDS = { "add", "remove", "set", "modify", "create", "delete" };
    /**
     * A kind not in KINDS falls back to the last index, the delete column.
     */
    private static int kindIndex(String kind) {
        for (int i = 0; i < KINDS.length; ++i)
            if (KINDS[i].equals(kind)) return i;
        return KINDS.length - 1;
    }
    private static int sum(int[] values) {
        int result = 0;
        for (int v : values) result += v;
        return result;
    }

    /**
     * No instances; every entry point is static.
     */
    private ClusterStreamDump() {}

}
