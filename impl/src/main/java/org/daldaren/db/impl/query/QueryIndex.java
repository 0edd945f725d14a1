/*
 * Holds the in-memory form of the query-cache INDEX and converts it to and from its byte layout.
 * Callers build state through domain(), row() and the public trueSet and ownerClasses maps.
 * encode() then checks every field range and writes the sections in a fixed order, and decode()
 * reads them back in the same order, rejecting duplicates, out-of-range indices and misordering.
 * Rows and the TRUE set store positions in the domains list, so removing or reordering domains
 * would change what every stored index means. write() and readBytes() move the encoded bytes to
 * and from the INDEX file of a directory.
 */
package org.daldaren.db.impl.query;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The query-cache INDEX file: the domain table with the epochs the cached
 * results were computed under, the TRUE set, the file listing (byte length
 * and TRAILER crc of every listed data file) and the owner class table.
 *
 * <p>Domains are numbered by position. A row's intersection and the TRUE set
 * reference a domain by that index, not by its (kind, id) identity.</p>
 *
 * <p>A tombstoned row stays in memory but is left out of {@link #listed()}
 * and therefore out of the encoded file.</p>
 *
 * <p>File: the INDEX header, {@code u32} epoch base, domains
 * ({@code u8} kind, {@code u64} id, {@code varint} epoch), the TRUE set as
 * varint(cluster delta), varint(domain index), the listed rows
 * ({@code u64} cacheId, {@code varint} length, {@code u32} crc, {@code varint}
 * entry count, {@code u8} flags, {@code varint} empty-set count,
 * {@code varint} pair count, {@code varint(index)}, {@code varint(epoch)});
 * owner class entries ({@code u64} owner, {@code u8} class,
 * {@code varint} cluster count, {@code u64} clusters).
 * TRUE set entries ascend by cluster id; owner classes ascend by owner
 * (unsigned) when decoded.</p>
 */
public final class QueryIndex {

    /** Domain kinds. */
    public static final int KIND_BASE = 0, KIND_ALL = 1, KIND_SET = 2, KIND_LOOSE = 3;

    /** Row flags, one byte. */
    public static final int FLAG_HAS_ORDEREDSET = 1;

    /**
     * Upper bound for values written as u32; encode rejects an epochBase above it, such as
     * 4294967296, before building any output.
     */
    public static final long MAX_U32 = 0xFFFFFFFFL;

    /** Owner classes. */
    public static final int CLASS_ONTO = 1, CLASS_TRACKED = 2;

    /** Epoch base, written as {@code u32}. */
    public long epochBase;

    /**
     * One domain entry: kind and id form its identity and never change, while epoch is the one
     * mutable field, and domain() never updates it for an entry that already exists.
     */
    public static final class Domain {
        public final int kind;
        public final long id;
        public long epoch;

        public Domain(int kind, long id, long epoch) {
            this.kind = kind;
            this.id = id;
            this.epoch = epoch;
        }

        @Override
        public String toString() {
            return "Domain(" + kind + ", " + id + ", epoch " + epoch + ")";
        }
    }

    /**
     * One data file keyed by cacheId. Only the fields up to the intersection arrays are encoded;
     * tombstoned, writtenBySave and committed live only in memory, so a decoded row starts with
     * them at false or 0.
     */
    public static final class Row {
        public final long cacheId;
        /** File length in bytes. */
        public long length;
        public long crc;
        /** Entry count. */
        public long entries;
        public int flags;
        public long emptySetCount;
        /** Domain indices with the epoch the intersection was taken under. */
        public int[] intersectionDomains = {};
        /**
         * Parallel to intersectionDomains: entry i is the epoch paired with domain index
         * intersectionDomains[i], and encode walks both arrays by the length of
         * intersectionDomains.
         */
        public long[] intersectionEpochs = {};
        public boolean tombstoned;
        public int writtenBySave;
        public boolean committed;

        public Row(long cacheId) {
            this.cacheId = cacheId;
        }

        /**
         * Both arrays are cloned so later changes by the caller do not reach the row; unequal
         * lengths are refused because encode reads the two arrays in lockstep.
         */
        public void setIntersection(int[] domains, long[] epochs) {
            if (domains.length != epochs.length)
                throw new IllegalArgumentException("domains and epochs differ in length");
            this.intersectionDomains = domains.clone();
            this.intersectionEpochs = epochs.clone();
        }

        /** Record the file the writer laid down: measured length plus trailer crc. */
        public Row describe(byte[] fileBytes) {
            // The length is the array length, so it always equals the number of bytes handed in;
            // the method returns this so it can be chained after row(cacheId).
            this.length = fileBytes.length;
            this.crc = QueryData2.trailerCrc(fileBytes);
            return this;
        }
    }

    /**
     * Owner with its class and its clusters; encode and decode both refuse any class other than
     * CLASS_ONTO or CLASS_TRACKED, as well as an empty cluster array.
     */
    public static final class OwnerClass {
        public final long owner;
        public final int cls;
        /** Cluster ids of the owner. */
        public final long[] clusters;

        public OwnerClass(long owner, int cls, long[] clusters) {
            this.owner = owner;
            this.cls = cls;
            this.clusters = clusters.clone();
        }

        @Override
        public String toString() {
            return "OwnerClass(" + owner + ", " + cls + ", " + Arrays.toString(clusters) + ")";
        }
    }

    /** Domains in index order; files reference domains by their position here. */
    public final List<Domain> domains = new ArrayList<>();
    /** Owner classes by owner. */
    public final TreeMap<Long, OwnerClass> ownerClasses = new TreeMap<>(Long::compareUnsigned);
    /** TRUE set: cluster id to domain index. */
    public final TreeMap<Long, Integer> trueSet = new TreeMap<>();
    /** Rows by cacheId, in insertion order. */
    public final Map<Long, Row> files = new LinkedHashMap<>();

    /** The domain index for (kind, id), appending it under the given epoch when new. */
    public int domain(int kind, long id, long epoch) {
        // Linear search by (kind, id); an existing domain returns its index and the passed epoch
        // is ignored. Example: with [(BASE,7),(SET,3)], domain(SET,3,99) returns 1 and leaves that
        // epoch unchanged, while domain(ALL,7,5) appends and returns 2.
        for (int i = 0; i < domains.size(); i++) {
            Domain d = domains.get(i);
            if (d.kind == kind && d.id == id)
                return i;
        }
        domains.add(new Domain(kind, id, epoch));
        return domains.size() - 1;
    }

    /** The row for a cacheId, appended empty when new. */
    public Row row(long cacheId) {
        // computeIfAbsent keeps an existing row and its LinkedHashMap position, including a
        // tombstoned row, which is returned still tombstoned.
        return files.computeIfAbsent(cacheId, Row::new);
    }

    /** The listed rows (tombstones excluded), in insertion order. */
    public List<Row> listed() {
        // A new list is built on each call, so callers may modify it; encode writes exactly these
        // rows, in this order.
        List<Row> result = new ArrayList<>();
        for (Row r : files.values()) {
            if (!r.tombstoned)
                result.add(r);
        }
        return result;
    }

    public byte[] encode() throws QueryData2.OverflowException {
        if (epochBase < 0 || epochBase > MAX_U32)
            throw new QueryData2.OverflowException("epochBase " + epochBase + " does not fit u32");
        QueryData2.Out out = QueryData2.begin(QueryData2.MAGIC_INDEX);
        out.u32(epochBase);

        out.varint(domains.size());
        for (Domain d : domains) {
            // The kind must fit in u8; values 0..255 other than the four named kinds are still
            // accepted and written.
            checkKind(d.kind);
            out.u8(d.kind).u64(d.id).varint(d.epoch);
        }

        out.varint(trueSet.size());
        {
            // Cluster ids are written as deltas from the previous id, starting at 0, so the first
            // delta is the id itself. Example: ids 5, 9 and 12 give deltas 5, 4 and 3. TreeMap
            // order together with the positive-id check keeps every later delta above 0, which
            // decode requires.
            long previous = 0;
            for (Map.Entry<Long, Integer> e : trueSet.entrySet()) {
                long clusterId = e.getKey();
                if (clusterId <= 0)
                    throw new QueryData2.OverflowException("TRUE set cluster id " + clusterId);
                out.varint(clusterId - previous);
                previous = clusterId;
                // The domain of each TRUE entry must be a current position in domains; otherwise
                // encoding fails instead of writing an index that points at nothing.
                out.varint(checkDomain(e.getValue().intValue()));
            }
        }

        Collection<Row> listed = listed();
        out.varint(listed.size());
        for (Row r : listed) {
            // Flags are written as one byte, so any value outside 0..255 is refused.
            if (r.flags < 0 || r.flags > 0xFF)
                throw new QueryData2.OverflowException("flags " + r.flags);
            out.u64(r.cacheId).varint(r.length).u32(r.crc).varint(r.entries).u8(r.flags)
                    .varint(r.emptySetCount);
            // Each row's intersection is written as a count followed by index/epoch pairs, and
            // every index passes through checkDomain just as TRUE entries do.
            out.varint(r.intersectionDomains.length);
            for (int i = 0; i < r.intersectionDomains.length; i++)
                out.varint(checkDomain(r.intersectionDomains[i]))
                        .varint(r.intersectionEpochs[i]);
        }

        out.varint(ownerClasses.size());
        for (OwnerClass oc : ownerClasses.values()) {
            // Owner classes are written in TreeMap key order; only nonzero owners of the two
            // defined classes with non-empty cluster lists are allowed, matching what decode
            // accepts.
            if (oc.owner == 0)
                throw new QueryData2.OverflowException("owner 0");
            if (oc.cls != CLASS_ONTO && oc.cls != CLASS_TRACKED)
                throw new QueryData2.OverflowException("owner class " + oc.cls);
            if (oc.clusters.length == 0)
                throw new QueryData2.OverflowException("owner " + oc.owner + " without clusters");
            out.u64(oc.owner).u8(oc.cls).varint(oc.clusters.length);
            for (long c : oc.clusters) out.u64(c);
        }
        return out.finish();
    }

    private static void checkKind(int kind) throws QueryData2.OverflowException {
        if (kind < 0 || kind > 0xFF) throw new QueryData2.OverflowException("domain kind " + kind);
    }

    /**
     * The index is returned unchanged so it can be passed straight to out.varint; the valid range
     * is 0 to domains.size() - 1.
     */
    private int checkDomain(int index) throws QueryData2.OverflowException {
        if (index < 0 || index >= domains.size())
            throw new QueryData2.OverflowException("domain index " + index + " of " + domains.size());
        return index;
    }

    /**
     * Reads the sections in the order encode writes them into a new instance; any inconsistency
     * throws FormatException, so a partly decoded index is never returned.
     */
    public static QueryIndex decode(byte[] bytes) throws QueryData2.FormatException {
        QueryData2.In in = QueryData2.open(bytes, QueryData2.MAGIC_INDEX, "INDEX");
        QueryIndex index = new QueryIndex();
        index.epochBase = in.u32();

        int nd = in.count(10);
        for (int i = 0; i < nd; i++) {
            int kind = in.u8();
            long id = in.u64();
            long epoch = in.varint();
            // Two domains with the same (kind, id) would make domain() find only the first, so a
            // file that repeats one is refused.
            for (Domain d : index.domains) {
                if (d.kind == kind && d.id == id)
                    throw new QueryData2.FormatException("INDEX: domain (" + kind + ", " + id + ") twice");
            }
            index.domains.add(new Domain(kind, id, epoch));
        }

        int nt = in.count(2);
        long clusterId = 0;
        for (int k = 0; k < nt; k++) {
            // The test below refuses a zero or negative delta after the first entry, a negative
            // first delta, and a sum that wraps past Long.MAX_VALUE. A first delta of 0 passes
            // that test but is caught by the clusterId <= 0 check.
            long delta = in.varint();
            // positive after the first: a TRUE set is ascending and id-distinct
            if ((delta <= 0 && k > 0) || delta < 0 || clusterId + delta < clusterId)
                throw new QueryData2.FormatException("INDEX: TRUE set not ascending at entry " + k);
            clusterId += delta;
            if (clusterId <= 0)
                throw new QueryData2.FormatException("INDEX: TRUE set cluster id " + clusterId);
            // The domain index is read with nd - 1, the last valid domain position, as its
            // argument, mirroring checkDomain in encode.
            index.trueSet.put(clusterId, in.varint(nd - 1));
        }

        int nf = in.count(17);
        for (int f = 0; f < nf; f++) {
            long cacheId = in.u64();
            // A cacheId that appears twice is refused instead of letting the later row replace the
            // earlier one in the map.
            if (index.files.containsKey(cacheId))
                throw new QueryData2.FormatException("INDEX: file " + Long.toUnsignedString(cacheId) + " listed twice");
            // Only encoded fields are read, so tombstoned stays false and every decoded row is
            // listed again by the next encode.
            Row r = new Row(cacheId);
            r.length = in.varint();
            r.crc = in.u32();
            r.entries = in.varint();
            r.flags = in.u8();
            r.emptySetCount = in.varint();
            int ni = in.count(2);
            r.intersectionDomains = new int[ni];
            r.intersectionEpochs = new long[ni];
            for (int j = 0; j < ni; j++) {
                r.intersectionDomains[j] = in.varint(nd - 1);
                r.intersectionEpochs[j] = in.varint();
            }
            index.files.put(cacheId, r);
        }

        int no = in.count(11);
        long previousOwner = 0;
        for (int o = 0; o < no; o++) {
            long owner = in.u64();
            // Owners must be non-zero and strictly ascending as unsigned values, which refuses
            // both duplicates and disorder; previousOwner is compared only from the second entry
            // onward.
            if ((o > 0 && Long.compareUnsigned(owner, previousOwner) <= 0) || owner == 0)
                throw new QueryData2.FormatException("INDEX: owner classes not ascending at entry " + o);
            previousOwner = owner;
            int cls = in.u8();
            if (cls != CLASS_ONTO && cls != CLASS_TRACKED)
                throw new QueryData2.FormatException("INDEX: owner class " + cls);
            int m = in.count(8);
            if (m == 0)
                throw new QueryData2.FormatException("INDEX: owner " + owner + " without clusters");
            long[] clusters = new long[m];
            for (int j = 0; j < m; j++) clusters[j] = in.u64();
            index.ownerClasses.put(owner, new OwnerClass(owner, cls, clusters));
        }

        // Bytes left after the owner section mean the file does not match this layout, so they are
        // an error rather than being ignored.
        if (!in.atEnd())
            throw new QueryData2.FormatException("INDEX: " + (in.limit() - in.position())
                    + " bytes after the listing");
        return index;
    }

    public static File file(File dir) {
        return new File(dir, "INDEX");
    }

    /** Encode and write the INDEX atomically; the bytes exactly as they were published. */
    public byte[] write(File dir) throws IOException {
        // Encoding happens before the write, so a validation failure throws without touching the
        // existing INDEX; the array returned is the same one passed to writeAtomically.
        byte[] bytes = encode();
        QueryData2.writeAtomically(file(dir).toPath(), bytes);
        return bytes;
    }

    /** Raw bytes of the current INDEX, or {@code null} when none exists. */
    public static byte[] readBytes(File dir) throws IOException {
        // Only a missing file maps to null; any other I/O error propagates to the caller.
        try {
            return Files.readAllBytes(file(dir).toPath());
        } catch (NoSuchFileException e) {
            return null;
        }
    }

}
