/*
 * Writes and reads a flat file of restorable query records. Writer collects factory and cluster
 * tables, domains, domain sets and record bytes in memory, and encode lays them out after the
 * magic in the order the class comment gives. Reading takes two steps: readHeader parses
 * everything up to the records and notes where they begin and end, then readRecords walks the
 * records with that Header. It asks StaleSets once per set, jumps over stale records by their
 * length prefix and hands the rest to a RecordSink. A Writer's domains must be allocated before
 * the sets that name them, and sets before the records that use them.
 */
package org.daldaren.db.impl.query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A v2 file: a flat collection of restorable query entries.
 *
 * <p>Dependencies travel as {@linkplain DomainRef domain} + epoch. Each record names the {@link
 * DomainSet} of domains it depends on; a {@link StaleSets} decides whether a set is stale, and the
 * records of stale sets are skipped.
 *
 * <p>File: {@code "qd2"} magic, cacheId(u64), factories(varint n, (string key, varint id)*),
 * clusters(varint n, (u64 clusterId, varint localKey)*), domains(varint n, (u8 kind, u64 id,
 * varint epoch)*), sets(varint n, (u8 flags, varint k, varint domainIndex*k)*), records(varint n,
 * (varint setIndex, varint length, varint factoryId, record bytes({@link QuerySerializerImpl}))*).
 */
public final class QueryDataFile {

    /**
     * A flag bit that Writer.flag ORs into the writer-wide flags; each DomainSet carries its own
     * flags, written as one byte.
     */
    public static final int SET_SCL = 0x01;

    private QueryDataFile() {
    }

    /**
     * Equality compares kind, id and epoch, but the hash leaves out the epoch, so two refs
     * differing only in epoch are unequal yet hash alike.
     */
    public static final class DomainRef {
        public final int kind;
        public final long id;
        public final long epoch;

        public DomainRef(int kind, long id, long epoch) {
            this.kind = kind;
            this.id = id;
            this.epoch = epoch;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DomainRef d && d.kind == kind && d.id == id && d.epoch == epoch;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id) * 31 + kind;
        }
    }

    /**
     * A domain set: the domain indices one or more records depend on, with flags.
     */
    public static final class DomainSet {
        public final int flags;
        private final int[] domains;

        /**
         * The array is cloned, so later changes to the caller's array never alter the set.
         * Writer.set passes sorted indices, while readHeader passes them in file order.
         */
        public DomainSet(int flags, int... domains) {
            this.flags = flags;
            this.domains = domains.clone();
        }

        /**
         * Returns a copy. intersection binary-searches it, which relies on the sorted order that
         * Writer.set gives.
         */
        public int[] domains() {
            return domains.clone();
        }

        public int size() {
            return domains.length;
        }

        public int domain(int i) {
            return domains[i];
        }

        public boolean isEmpty() {
            return domains.length == 0;
        }

        @Override
        public boolean equals(Object o) {
            // Flags take part in equality, so the same indices under different flags make two
            // distinct sets with two indices.
            return o instanceof DomainSet s && s.flags == flags && Arrays.equals(s.domains, domains);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(domains) * 31 + flags;
        }
    }

    /**
     * Filled by readHeader and then passed unchanged to readRecords and to
     * QueryDeserializerImpl.setUp.
     */
    public static final class Header {
        public long cacheId;
        /** Factory id to factory key. */
        public final Map<Integer, String> factories = new LinkedHashMap<>();
        /** Runtime clusterId to local key. */
        public final Map<Long, Integer> clusters = new LinkedHashMap<>();
        public final List<DomainRef> domains = new ArrayList<>();
        /** Indexed by each record's setIndex. */
        public final List<DomainSet> sets = new ArrayList<>();
        /**
         * The number of records as read from the file; readRecords loops exactly this many times.
         */
        public int count;

        /** Where the records start in the file, for {@link #readRecords(byte[], Header, StaleSets, RecordSink)}. */
        public int recordsOffset;
        /**
         * The end of the input; readRecords fails if any bytes remain between the last record and
         * this point.
         */
        public int recordsEnd;
    }

    /**
     * Builds one file in memory. Indices handed out by domain and set are positions in the lists
     * written by encode, so they stay valid in the file.
     */
    public static final class Writer {
        public final long cacheId;
        private final Map<String, Integer> factories = new LinkedHashMap<>();
        private final Map<Long, Integer> clusters = new LinkedHashMap<>();
        private final List<DomainRef> domains = new ArrayList<>();
        /**
         * Keyed by the full ref, epoch included, so a lookup only hits when the same epoch is
         * asked again.
         */
        private final Map<DomainRef, Integer> domainIndex = new HashMap<>();
        private final List<DomainSet> sets = new ArrayList<>();
        private final Map<DomainSet, Integer> setIndex = new HashMap<>();
        /**
         * Encoded records back to back, starting at 4096 bytes of capacity; encode appends it
         * verbatim after the header.
         */
        private final QueryData2.Out records = new QueryData2.Out(1 << 12);
        private int count;
        /**
         * Counts records whose set is empty, not the empty sets themselves.
         */
        private long emptySetCount;
        private int flags;

        public Writer(long cacheId) {
            this.cacheId = cacheId;
        }

        /**
         * The index of domain {@code (kind,id)} at this epoch, allocating it on first use.
         * One file holds one epoch per domain.
         */
        public int domain(int kind, long id, long epoch) {
            // A repeat of the same kind, id and epoch returns the existing index. The same kind
            // and id at another epoch throws; for example, domain(1,5,3) followed by domain(1,5,4)
            // fails.
            DomainRef d = new DomainRef(kind, id, epoch);
            Integer i = domainIndex.get(d);
            if (i == null) {
                for (DomainRef e : domains)
                    if (e.kind == kind && e.id == id)
                        throw new IllegalArgumentException(
                                "Domain (" + kind + ", " + id + ") at two epochs in one file");
                // The index is the list position, so the first domain is 0 and matches its place
                // in the encoded domain table.
                i = domains.size();
                domains.add(d);
                domainIndex.put(d, i);
            }
            return i;
        }

        /** The index of this domain set, allocating it on first use, shared by every record carrying it. */
        public int set(int flags, int... domainIndices) {
            // Sorting a copy makes set(0,2,0) and set(0,0,2) the same set. After sorting,
            // neighbours reveal duplicates such as {1,1}, which are rejected like negative or
            // not-yet-allocated indices. An empty list passes and makes an empty set.
            int[] sorted = domainIndices.clone();
            Arrays.sort(sorted);
            for (int i = 0; i < sorted.length; i++)
                if (sorted[i] < 0 || sorted[i] >= domains.size() || (i > 0 && sorted[i] == sorted[i - 1]))
                    throw new IllegalArgumentException("Bad domain index " + sorted[i]);
            DomainSet s = new DomainSet(flags, sorted);
            // New sets are appended and take the next index; a set seen before returns its first
            // index.
            return setIndex.computeIfAbsent(s, k -> { sets.add(k); return sets.size() - 1; });
        }

        /**
         * A second call with the same key replaces its id. Two keys sharing one id are not checked
         * here, but readHeader rejects a repeated id.
         */
        public void factory(String key, int id) {
            factories.put(key, id);
        }

        public void cluster(long clusterId, int localKey) {
            clusters.put(clusterId, localKey);
        }

        /** Imports the serializer's factory and cluster tables. */
        public void tablesFrom(QuerySerializerImpl serializer) {
            factories.putAll(serializer.factoryIds());
            serializer.forEachCluster(this::cluster);
        }

        public void flag(int flag) {
            flags |= flag;
        }

        /**
         * Writes {@code recordBytes[off,off+len)} as one record, already in the
         * {@link QuerySerializerImpl} format.
         */
        public void record(int set, int factory, byte[] recordBytes, int off, int len)
                throws QueryData2.OverflowException {
            // The set must already have come from set(), since the index is checked against the
            // sets allocated so far.
            if (set < 0 || set >= sets.size())
                throw new IllegalArgumentException("Bad set index " + set);
            // The length prefix lets the reader skip a record without reading inside of it.
            QueryData2.Out f = new QueryData2.Out(8);
            f.varint(factory);
            // Layout is set index, length, factory id, payload, where the length covers the
            // factory varint plus the payload. With a factory id that encodes to one byte and 20
            // payload bytes, the length is 21.
            records.varint(set).varint((long) f.size() + len).bytes(f).bytes(recordBytes, off, len);
            count++;
            // Looks the set up again to count records that depend on no domain.
            if (sets.get(set).isEmpty())
                emptySetCount++;
        }

        /** Serializes the entry's key and value through the serializer and writes them as one record. */
        public void add(QuerySerializerImpl serializer, CacheEntryBase<?> entry, int set)
                throws QueryData2.OverflowException {
            // The mark brackets everything this entry writes, so cut returns exactly its key and
            // value bytes.
            QuerySerializerImpl.Mark mark = serializer.mark();
            try {
                int factory = serializer.factoryId(entry.classId());
                entry.serializeKey(serializer);
                entry.serializeValue(serializer);
                byte[] kv = serializer.cut(mark);
                record(set, factory, kv, 0, kv.length);
            } catch (RuntimeException | QueryData2.OverflowException e) {
                // The failed record's partial bytes must not glue onto the next one.
                serializer.rollback(mark);
                // The exception still reaches the caller after the serializer has been rolled back
                // to the mark.
                throw e;
            }
        }

        public int count() {
            return count;
        }

        /** How many records leaned on no domain at all. */
        public long emptySetCount() {
            return emptySetCount;
        }

        public int flags() {
            return flags;
        }

        public List<DomainRef> domains() {
            return Collections.unmodifiableList(domains);
        }

        /**
         * The domains shared by every non-empty domain set.
         */
        public int[] intersection() {
            // Null means no non-empty set has been seen yet. The result stays sorted because it is
            // only ever filtered from a sorted array. For sets {0,1,2}, {} and {1,2,5} the result
            // is {1,2}. With no sets, or only empty ones, the result is an empty array.
            int[] result = null;
            for (DomainSet s : sets) {
                if (s.isEmpty())
                    continue; // binds nothing, and must not empty the intersection
                if (result == null)
                    result = s.domains();
                else {
                    int[] d = s.domains();
                    result = Arrays.stream(result).filter(x -> Arrays.binarySearch(d, x) >= 0).toArray();
                }
            }
            return result == null ? new int[0] : result;
        }

        /**
         * Writes the header sections in the order readHeader expects, then the record count and
         * the buffered records. Encoding reads the writer's state without changing it.
         */
        public byte[] encode() throws QueryData2.OverflowException {
            QueryData2.Out out = QueryData2.begin(QueryData2.MAGIC_FILE);
            out.u64(cacheId);
            out.varint(factories.size());
            for (Map.Entry<String, Integer> e : factories.entrySet())
                out.string(e.getKey()).varint(e.getValue());
            out.varint(clusters.size());
            for (Map.Entry<Long, Integer> e : clusters.entrySet())
                out.u64(e.getKey()).varint(e.getValue());
            out.varint(domains.size());
            for (DomainRef d : domains) {
                // Kind is range-checked only here, not in domain(), so an out-of-byte kind
                // surfaces at encode time.
                if (d.kind < 0 || d.kind > 0xff)
                    throw new QueryData2.OverflowException("domain kind " + d.kind);
                out.u8(d.kind).u64(d.id).varint(d.epoch);
            }
            out.varint(sets.size());
            for (DomainSet s : sets) {
                // Set flags must fit the single byte the file gives them.
                if (s.flags < 0 || s.flags > 0xff)
                    throw new QueryData2.OverflowException("set flags " + s.flags);
                out.u8(s.flags).varint(s.size());
                for (int i = 0; i < s.size(); i++)
                    out.varint(s.domain(i));
            }
            out.varint(count);
            out.bytes(records);
            return out.finish();
        }

        public byte[] write(File dir) throws IOException {
            byte[] bytes = encode();
            // The file name comes from cacheId alone, so two writers with the same cacheId target
            // the same file in dir.
            QueryData2.writeAtomically(new File(dir, QueryData2.fileName(cacheId)).toPath(), bytes);
            return bytes;
        }
    }

    /** Parses everything before the records. */
    public static Header readHeader(byte[] bytes) throws QueryData2.FormatException {
        // open checks the magic; the cursor then stands on cacheId.
        QueryData2.In in = QueryData2.open(bytes, QueryData2.MAGIC_FILE, "qd2");
        Header h = new Header();
        h.cacheId = in.u64();
        // Each count call is given what looks like the fewest bytes one entry occupies. For
        // example, 9 for a cluster is its 8-byte id plus at least one varint byte.
        int nf = in.count(2);
        for (int i = 0; i < nf; i++) {
            String key = in.string();
            int id = in.varint(Integer.MAX_VALUE);
            // put returns the previous key for that id, so a repeated factory id is a format
            // error. A repeated key under different ids is accepted.
            if (h.factories.put(id, key) != null)
                throw new QueryData2.FormatException("qd2: factory id " + id + " twice");
        }
        int nc = in.count(9);
        for (int i = 0; i < nc; i++) {
            long clusterId = in.u64();
            // A repeated cluster id silently keeps the last local key.
            h.clusters.put(clusterId, in.varint(Integer.MAX_VALUE));
        }
        int nd = in.count(10);
        for (int i = 0; i < nd; i++)
            h.domains.add(new DomainRef(in.u8(), in.u64(), in.varint()));
        int ns = in.count(2);
        for (int i = 0; i < ns; i++) {
            int flags = in.u8();
            int k = in.count(1);
            int[] d = new int[k];
            for (int j = 0; j < k; j++)
                d[j] = in.varint(nd - 1);
            h.sets.add(new DomainSet(flags, d));
        }
        h.count = in.count(2);
        // The cursor now stands just past the record count, which is where the records begin.
        h.recordsOffset = in.position();
        h.recordsEnd = in.limit();
        return h;
    }

    /** Tells whether a domain set has gone stale. */
    @FunctionalInterface
    public interface StaleSets {
        /**
         * readRecords calls this at most once per set index per file, before the first record of
         * that set is delivered.
         */
        boolean isStale(Header header, int setIndex);
    }

    /**
     * Receives one live record: a view into the file's bytes, from just after the factory id to
     * {@code end}.
     */
    @FunctionalInterface
    public interface RecordSink {
        /**
         * bytes is the whole file array. off points just past the factory varint, and end is
         * exclusive and bounds this record.
         */
        void record(Header header, int setIndex, int factoryId, byte[] bytes, int off, int end)
                throws IOException;
    }

    public static final class Result {
        public int restored;
        /** Records skipped as stale. */
        public int skipped;
        /** Domain sets checked, once per set per file. */
        public int staleChecks;
    }

    /**
     * Reads the records in order. Records of intact sets are delivered to the sink and records of
     * stale sets are skipped without being parsed.
     */
    public static Result readRecords(byte[] bytes, Header h, StaleSets stale, RecordSink sink)
            throws IOException {
        QueryData2.In in = new QueryData2.In(bytes, h.recordsOffset, h.recordsEnd);
        // One verdict per set, so a set shared by many records is checked once.
        byte[] verdict = new byte[h.sets.size()]; // 0 = unknown, 1 = good, 2 = stale
        Result result = new Result();
        for (int i = 0; i < h.count; i++) {
            // The set index is bounded by the header's set count, and the length by the bytes left
            // in the records region once the length itself is read.
            int set = in.varint(h.sets.size() - 1);
            int len = in.varint(in.limit() - in.position());
            if (len > in.limit() - in.position())
                throw new QueryData2.FormatException("qd2: record " + i + " runs past the records");
            if (verdict[set] == 0) {
                result.staleChecks++;
                // With no StaleSets every set counts as good. For records in sets 0, 0, 1, 0,
                // staleChecks ends at 2.
                verdict[set] = stale != null && stale.isStale(h, set) ? (byte) 2 : (byte) 1;
            }
            if (verdict[set] == 2) {
                // Stale records are jumped over using the length prefix, so their factory id and
                // payload are never read.
                in.skip(len);
                result.skipped++;
                continue;
            }
            int end = in.position() + len;
            // A sub-reader bounded to this record, so the factory varint cannot run past it.
            QueryData2.In rec = new QueryData2.In(bytes, in.position(), end);
            int factory = rec.varint(Integer.MAX_VALUE);
            // The factory only has to be present in the header, not resolved.
            if (!h.factories.containsKey(factory))
                throw new QueryData2.FormatException("qd2: record " + i + " names factory " + factory
                        + " the header lacks");
            sink.record(h, set, factory, bytes, rec.position(), end);
            // The outer cursor advances by the full length whatever the sink consumed, keeping
            // record boundaries intact.
            in.skip(len);
            result.restored++;
        }
        // Bytes left after the announced count of records make the file invalid.
        if (!in.atEnd())
            throw new QueryData2.FormatException(
                    "qd2: " + (in.limit() - in.position()) + " bytes after the records");
        return result;
    }

}
