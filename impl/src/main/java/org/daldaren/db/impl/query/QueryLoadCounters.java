/*
 * Collects process-wide query-cache statistics in static counters that any thread may update
 * without locking, except the two Trove id sets, which are guarded by synchronizing on each set.
 * Writers call clusterLoaded, partitionLoaded, partitionGateSkipped, partitionRefused,
 * clusterReleased, resident and residentWalk. Readers fetch one figure through value, or all of
 * them in KEYS order through line. reset zeroes everything and re-anchors the resident gauge,
 * optionally through a registered recompute, so later figures cover only activity since that
 * reset. Each figure is read on its own, so the values on one line may come from slightly
 * different moments.
 */
package org.daldaren.db.impl.query;

import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

/**
 * Process-wide counters of query-cache cost: cluster loads, partition loads,
 * releases, resident bytes and resident walks. Counters are read by key
 * through {@link #value(String)}, summarized by {@link #line(boolean)} and
 * zeroed by {@link #reset()}.
 */
public final class QueryLoadCounters {

    private QueryLoadCounters() {
    }

    // --- loaded cost bookkeeping ---------------------------------------

    /** Clusters loaded. */
    private static final LongAdder CLUSTERS = new LongAdder();
    /** Bytes of loaded clusters. */
    private static final LongAdder CLUSTER_BYTES = new LongAdder();
    /** Of those, the immutable ones. */
    private static final LongAdder IMMUTABLE = new LongAdder();
    /**
     * Bytes of the immutable loads only; mutableBytes is never stored and is derived as
     * CLUSTER_BYTES minus this sum.
     */
    private static final LongAdder IMMUTABLE_BYTES = new LongAdder();
    /** Loads flagged as refreshes. */
    private static final LongAdder REFRESHES = new LongAdder();
    /** Distinct cluster ids loaded, per class. */
    private static final TLongHashSet IMMUTABLE_IDS = new TLongHashSet();
    /**
     * TLongHashSet is not thread-safe, so every access synchronizes on the set itself; the sets
     * only grow until reset clears them.
     */
    private static final TLongHashSet MUTABLE_IDS = new TLongHashSet();

    /**
     * Incremented and summed together by partitionLoaded, one call per loaded partition.
     */
    private static final LongAdder PARTITIONS_LOADED = new LongAdder();
    private static final LongAdder PARTITION_BYTES = new LongAdder();
    /** Partitions skipped by the gate. */
    private static final LongAdder PARTITIONS_GATE_SKIPPED = new LongAdder();
    /** Partitions refused. */
    private static final LongAdder PARTITIONS_REFUSED = new LongAdder();
    /** Cluster releases. */
    private static final LongAdder RELEASES = new LongAdder();
    /**
     * Bytes summed from clusterReleased; these calls do not change residentBytes, which changes
     * only through resident and reset.
     */
    private static final LongAdder RELEASE_BYTES = new LongAdder();
    /** Walks of the resident cache and their time. */
    private static final LongAdder WALKS = new LongAdder();
    /**
     * Nanoseconds summed across walks; value reports the total in whole milliseconds.
     */
    private static final LongAdder WALK_NANOS = new LongAdder();
    /** Last reported resident bytes. */
    private static volatile long residentBytes;
    /** High-water mark of resident bytes. */
    private static final LongAccumulator RESIDENT_HIGH = new LongAccumulator(Math::max, 0);
    /** Resident bytes at the last reset. */
    private static volatile long residentAtMark;

    /** Optional recompute of the resident bytes, used by {@link #reset()}. */
    private static volatile LongSupplier residentRecompute;

    /** Register the residency recompute. */
    public static void residentRecompute(LongSupplier recompute) {
        // Replaces any earlier supplier; passing null removes it, after which reset keeps the last
        // reported figure.
        residentRecompute = recompute;
    }

    /** Resident cache gauge: records the bytes and raises the high-water mark. */
    public static void resident(long bytes) {
        // Stores the latest figure; because the accumulator keeps the maximum, a lower figure
        // leaves the high-water mark unchanged.
        residentBytes = bytes;
        RESIDENT_HIGH.accumulate(bytes);
    }

    public static void clusterReleased(long bytes) {
        RELEASES.increment();
        RELEASE_BYTES.add(bytes);
    }

    public static void residentWalk(long nanos) {
        WALKS.increment();
        WALK_NANOS.add(nanos);
    }

    /**
     * One cluster loaded: counts plus the distinct-id sets, so the summary
     * line can name the loaded clusters.
     *
     * @param refresh a previously cached id loaded again
     */
    public static void clusterLoaded(long clusterId, boolean immutable, long bytes, boolean refresh) {
        // Every load adds to CLUSTERS and CLUSTER_BYTES, and the mutable figures are later derived
        // as totals minus the immutable ones. Loading the same id twice raises the counts twice
        // but adds the id to its distinct set only once.
        CLUSTERS.increment();
        CLUSTER_BYTES.add(bytes);
        if (refresh)
            REFRESHES.increment();
        if (immutable) {
            IMMUTABLE.increment();
            IMMUTABLE_BYTES.add(bytes);
            synchronized (IMMUTABLE_IDS) {
                IMMUTABLE_IDS.add(clusterId);
            }
        } else {
            synchronized (MUTABLE_IDS) {
                MUTABLE_IDS.add(clusterId);
            }
        }
    }

    /** @param bytes partition bytes loaded */
    static void partitionLoaded(long bytes) {
        PARTITIONS_LOADED.increment();
        PARTITION_BYTES.add(bytes);
    }

    static void partitionGateSkipped() {
        PARTITIONS_GATE_SKIPPED.increment();
    }

    static void partitionRefused() {
        PARTITIONS_REFUSED.increment();
    }

    /** Sorted ids loaded since the last reset. */
    public static long[] clusterIds(boolean immutable) {
        // The set is copied under its lock and sorted outside it, so the lock is held only for the
        // copy and the caller gets its own array.
        TLongHashSet set = immutable ? IMMUTABLE_IDS : MUTABLE_IDS;
        long[] ids;
        synchronized (set) {
            ids = set.toArray();
        }
        Arrays.sort(ids);
        return ids;
    }

    /**
     * @param key counter key; unknown keys return -1
     */
    public static long value(String key) {
        // Derived keys subtract sums that are read one after the other. Example: clusters 10 and
        // immutable 4 give mutable 6; clusterBytes 5000 and immutableBytes 1200 give mutableBytes
        // 3800.
        switch (key) {
            case "clusters":
                return CLUSTERS.sum();
            case "clusterBytes":
                return CLUSTER_BYTES.sum();
            case "mutableBytes":
                return CLUSTER_BYTES.sum() - IMMUTABLE_BYTES.sum();
            case "immutable":
                return IMMUTABLE.sum();
            case "immutableBytes":
                return IMMUTABLE_BYTES.sum();
            case "mutable":
                return CLUSTERS.sum() - IMMUTABLE.sum();
            case "refreshes":
                return REFRESHES.sum();
            case "distinctImmutable": {
                synchronized (IMMUTABLE_IDS) {
                    return IMMUTABLE_IDS.size();
                }
            }
            case "distinctMutable": {
                synchronized (MUTABLE_IDS) {
                    return MUTABLE_IDS.size();
                }
            }
            case "partitions.loaded":
                return PARTITIONS_LOADED.sum();
            case "partitions.bytes":
                return PARTITION_BYTES.sum();
            case "partitions.gateSkipped":
                return PARTITIONS_GATE_SKIPPED.sum();
            case "partitions.refused":
                return PARTITIONS_REFUSED.sum();
            case "resident.bytes":
                return residentBytes;
            case "resident.high":
                return RESIDENT_HIGH.get();
            case "resident.atMark":
                return residentAtMark;
            case "release.count":
                return RELEASES.sum();
            case "release.bytes":
                return RELEASE_BYTES.sum();
            case "walk.count":
                return WALKS.sum();
            case "walk.ms":
                // Integer division truncates, so 2,500,000 ns is reported as 2 ms.
                return WALK_NANOS.sum() / 1_000_000L;
            default:
                return -1;
        }
    }

    /**
     * Sets the order of the summary line; every key here has a case in value, so line never prints
     * the -1 used for an unknown key.
     */
    private static final String[] KEYS = {
            "clusters", "clusterBytes", "immutable", "immutableBytes", "mutable",
            "mutableBytes", "refreshes", "distinctImmutable", "distinctMutable",
            "partitions.loaded", "partitions.bytes", "partitions.gateSkipped",
            "partitions.refused", "resident.bytes", "resident.high",
            "resident.atMark", "release.count", "release.bytes", "walk.count",
            "walk.ms"};

    /**
     * One summary log line ("key=value ..."); {@code ids} adds the distinct
     * cluster-id lists.
     */
    public static String line(boolean ids) {
        // Example result: "query loads: clusters=3 clusterBytes=900 ... walk.ms=0 |
        // immutableIds=[4,7] mutableIds=[]".
        StringBuilder b = new StringBuilder("query loads:");
        for (String key : KEYS)
            b.append(' ').append(key).append('=').append(value(key));
        if (ids) {
            b.append(" | immutableIds=");
            append(b, clusterIds(true));
            b.append(" mutableIds=");
            append(b, clusterIds(false));
        }
        return b.toString();
    }

    /**
     * Ids are separated by commas with no spaces and wrapped in brackets; an empty array gives [].
     */
    private static void append(StringBuilder b, long[] ids) {
        b.append('[');
        for (int i = 0; i < ids.length; i++) {
            if (i > 0)
                b.append(',');
            b.append(ids[i]);
        }
        b.append(']');
    }

    /**
     * Zero all accumulators and the distinct-id sets; the resident figure is
     * recomputed when a recompute is registered and becomes the new mark and
     * high-water start.
     */
    public static void reset() {
        // All thirteen adders are zeroed here; the resident gauge and the id sets are not adders
        // and are handled below.
        for (LongAdder a : new LongAdder[] {CLUSTERS, CLUSTER_BYTES, IMMUTABLE,
                IMMUTABLE_BYTES, REFRESHES, PARTITIONS_LOADED, PARTITION_BYTES,
                PARTITIONS_GATE_SKIPPED, PARTITIONS_REFUSED, RELEASES,
                RELEASE_BYTES, WALKS, WALK_NANOS})
            a.reset();
        // The volatile field is read once into a local, so the null check and the call use the
        // same supplier.
        LongSupplier recompute = residentRecompute;
        long walked = -1;
        if (recompute != null) {
            try {
                // A RuntimeException leaves walked at -1, and so does a negative result because of
                // the check below, so either case falls back to the last reported residentBytes.
                walked = recompute.getAsLong();
            } catch (RuntimeException e) {
                // fall back to the last reported figure
            }
        }
        // Example: if recompute returns 8192, resident.bytes, resident.atMark and resident.high
        // all become 8192; if it throws and the last report was 4096, all three become 4096.
        long now = walked >= 0 ? walked : residentBytes;
        residentBytes = now;
        residentAtMark = now;
        // The high-water mark restarts from the current figure rather than from 0, so right after
        // reset resident.high equals resident.bytes.
        RESIDENT_HIGH.reset();
        RESIDENT_HIGH.accumulate(now);
        synchronized (IMMUTABLE_IDS) {
            IMMUTABLE_IDS.clear();
        }
        synchronized (MUTABLE_IDS) {
            MUTABLE_IDS.clear();
        }
    }

}
