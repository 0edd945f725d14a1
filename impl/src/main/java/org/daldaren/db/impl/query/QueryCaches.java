/*
 * Keeps one query cache partition per cluster and kind in an array, and routes lookups to the
 * right partition by resource key, by the high half of a long id, or by a persistent read's cache
 * id; slot 0 is the shared cache. A lock-free path returns partitions that are already published,
 * unless reclassification is pending or being applied; otherwise a synchronized path creates the
 * partition, loads it from persistence and publishes it. Immutable partitions are filed in a
 * priority queue, and swap evicts the lowest-priority one and writes it out, again and again,
 * until the queue is down to a target count. dropAll and applyReclassify walk the array under the
 * lock and set applyingReclassify, which sends concurrent fast-path lookups to the locked path.
 */
package org.daldaren.db.impl.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.db.impl.ClusterBase;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ClusteringSupportImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.MultiRead;
import org.daldaren.db.request.PersistentRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusteringSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class QueryCaches {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryCaches.class);

    /**
     * Twice the cluster array size because each cluster key owns two slots, an even one for
     * non-user and an odd one for user partitions; for example, cluster key 5 uses slots 10 and
     * 11.
     */
    private static final int ARRAY_SIZE = 2 * ClusterTraitsBase.getClusterArraySize();

    /*
     * Indexed by cache key: (cluster key << 1) + 1 for user queries, + 0 otherwise.
     * Slot 0 holds the shared cache.
     */
    private final QueryCache[] cacheArray = new QueryCache[ARRAY_SIZE];
    public volatile boolean dirty = false;

    /**
     * Holds the last total from calculateCurrentSize, so getCurrentSize can return it without
     * walking the partitions again.
     */
    private int currentSize = 0;
    public boolean collecting = false;

    /** Scavenger clock, advanced by advanceTick. */
    volatile int tick;
    /** Set while reclassification is being applied; disables lock-free lookups. */
    private volatile boolean applyingReclassify;

    final QueryProcessor processor;
    final QuerySupport querySupport;
    final ClusteringSupportImpl clusteringSupport;

    final int threads;

    /**
     * Read by getActivity and cleared by resetUpdates.
     */
    AtomicInteger updates = new AtomicInteger(0);
    AtomicInteger size = new AtomicInteger(0);

    public QueryCaches(QueryProcessor processor, int threads) {
        this.processor = processor;
        this.querySupport = processor.querySupport;
        this.clusteringSupport = (ClusteringSupportImpl)processor.getSession().getService(ClusteringSupport.class);
        this.threads = threads;
        // Slot 0 is created eagerly so that the shared-cache getters never return null; every
        // other slot is filled lazily by getByClusterCacheKey.
        cacheArray[0] = new QueryCache(this, 0);
    }

    /**
     * Returns the upper 32 bits of the id; get(long) and peekEntry route binary ids by this half.
     */
    public final int r1(long id) {
        return (int)(id >>> 32);
    }

    /**
     * Shifts the key left and puts the user flag in bit 0; for example, cluster key 3 gives 7 for
     * user and 6 otherwise.
     */
    int cacheKey(int clusterKey, boolean user) {
        return (clusterKey<<1) + (user ? 1 : 0);
    }

    long cacheId(long clusterId, boolean user) {
        return (clusterId<<1) + (user ? 1 : 0);
    }

    /**
     * Tests bit 0, so it works on both the int keys and the long ids built above.
     */
    boolean isUser(int cacheIdOrKey) {
        if((cacheIdOrKey&0x1) == 1)
            return true;
        else
            return false;
    }

    /**
     * Never creates a partition: it returns null for negative keys or an absent partition, and it
     * reads the map under both this lock and the map's own lock.
     */
    synchronized SuperRelations peekSuperRelations(int r) {
        if(r < 0) return null;
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r);
        QueryCache cache = cacheArray[cacheKey(clusterKey,false)];
        if(cache == null) return null;

        synchronized(cache.superRelationsMap) {
            return (SuperRelations) cache.superRelationsMap.get(r);
        }
    }

    synchronized RelationInfoQuery peekRelationInfoQuery(int r) {
        if(r < 0) return null;
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r);
        QueryCache cache = cacheArray[cacheKey(clusterKey,false)];
        if(cache == null) return null;

        synchronized(cache.relationInfoQueryMap) {
            return (RelationInfoQuery) cache.relationInfoQueryMap.get(r);
        }
    }

    /**
     * The fingerprint is joined before any partition is touched; negative keys skip the fast path,
     * and getLocked sends them to the shared slot.
     */
    QueryCache get(int r) {
        if (QueryCounters.ON) { processor.counters.lookUp(); }
        processor.persistence.joinFingerprint();
        if(r >= 0) {
            QueryCache live = lookUp(cacheKey(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r), false));
            if (live != null) return live;
        }
        return getLocked(r);
    }

    /**
     * Lock-free lookup of a published, in-memory cache for the given key.
     * Records the hit on success. Returns null while reclassification is
     * pending or being applied, or when the cache is absent or not published.
     */
    private QueryCache lookUp(int cacheKey) {
        // Refusing here makes callers take the synchronized path, which cannot run while
        // applyReclassify or dropAll hold the lock and rewrite partitions.
        if (clusteringSupport.reclassifyPending() || this.applyingReclassify)
            return null;
        QueryCache c = cacheArray[cacheKey];
        // Partitions that are still loading, or were unpublished by dropAll or swapSingle, are
        // never handed out without the lock.
        if (c == null || !c.published)
            return null;
        stamp(c);
        return c;
    }

    /** Record a hit. Skipped when the tick has not advanced since the last stamp. */
    private void stamp(QueryCacheBase c) {
        // The volatile tick is read once so that the comparison and the store use the same value,
        // and the field is written only when it changed.
        int t = tick;
        if (c.lastHitTick != t)
            c.lastHitTick = t;
    }

    /** Advance the scavenger clock. */
    synchronized void advanceTick() {
        tick++;
    }

    private synchronized QueryCache getLocked(int r) {
        if(r < 0) return cacheArray[0];
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r);
        return getByClusterCacheKey(cacheKey(clusterKey, false));
    }

    synchronized QueryCache getByClusterCacheKey(int cacheKey) {
        QueryCache c = cacheArray[cacheKey];
        if(c == null) {
            c = new QueryCache(this, cacheKey);
            cacheArray[cacheKey] = c;
            // Only immutable partitions of a real cluster, meaning not slots 0 and 1, are loaded;
            // inLoad is cleared in finally, so a failed load does not leave the partition
            // unpublishable.
            if((cacheKey>>1) != 0 && c.isImmutable()) {
                QueryPersistence.Load loadResult;
                c.inLoad = true;
                try {
                    loadResult = processor.persistence.load(c, cacheKey);
                } finally {
                    c.inLoad = false;
                }
                // Both outcomes drop any queue entry made during the load: REPLACE installs a
                // fresh empty partition in its place, while KEEP_OUT keeps the loaded one but
                // marks it so that registerPriorityForSwap ignores it.
                if (loadResult == QueryPersistence.Load.KEEP_OUT || loadResult == QueryPersistence.Load.REPLACE) {
                    if (c.storedPriority > 0)
                        priorityQueue.remove(c.storedPriority);
                    if (loadResult == QueryPersistence.Load.REPLACE) {
                        c = new QueryCache(this, cacheKey);
                        cacheArray[cacheKey] = c;
                    } else {
                        c.storedPriority = 0;
                        c.keptOutOfSave = true;
                    }
                }
            }
        }
        // Publishing happens only after loading ends; slot 0 is never published, so lookUp never
        // serves it and the locked path returns it instead.
        if (!c.published && !c.inLoad && cacheKey != 0)
            c.published = true;
        stamp(c);
        return c;
    }

    QueryCache get(long id) {
        return get(r1(id));
    }

    /**
     * Multi, async, external and string requests always go to the shared cache.
     */
    QueryCache get(MultiRead<?> p) {
        if (QueryCounters.ON) { processor.counters.lookUp(); }
        return cacheArray[0];
    }

    QueryCache get(AsyncMultiRead<?> p) {
        if (QueryCounters.ON) { processor.counters.lookUp(); }
        return cacheArray[0];
    }

    QueryCache get(ExternalRead<?> p) {
        if (QueryCounters.ON) { processor.counters.lookUp(); }
        return cacheArray[0];
    }

    /**
     * For a persistent read, the cache id without its low bit is the cluster id, and id 0 means
     * shared; otherwise the cluster id is mapped to a key and its odd user slot. For example,
     * cache id 41 gives cluster id 20.
     */
    QueryCache get(Read<?> p) {
        if (QueryCounters.ON) { processor.counters.lookUp(); }
        if (p instanceof PersistentRead) {
            PersistentRead<?> persistentRead = ((PersistentRead<?>)p);
            long cacheId = persistentRead.cacheId(clusteringSupport);
            long clusterId = (cacheId>>1);
            if (clusterId == 0L)
                return cacheArray[0];
            int clusterKey = clusteringSupport.clusterKeyByClusterId(clusterId);
            processor.persistence.joinFingerprint();
            int cacheKey = cacheKey(clusterKey, true);
            QueryCache live = lookUp(cacheKey);
            if (live != null) return live;
            return getByClusterCacheKey(cacheKey);
        } else {
            return cacheArray[0];
        }
    }

    QueryCache get(AsyncRead<?> p) {
        if (QueryCounters.ON) { processor.counters.lookUp(); }
        return cacheArray[0];
    }

    QueryCache get(String p) {
        if (QueryCounters.ON) { processor.counters.lookUp(); }
        return cacheArray[0];
    }

    synchronized QueryCache peek(int r) {
        if(r < 0)
            return cacheArray[0];
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r);
        return cacheArray[cacheKey(clusterKey, false)];
    }

    /**
     * Read-only lookup of the cache partition an entry's cluster maps to, by the
     * cluster derivable from the entry's node. Does not create or load a
     * partition. Returns null if the cluster cannot be computed, or if its
     * partition does not currently exist in memory.
     */
    QueryCacheBase peekEntry(CacheEntry<?> e) {
        // Unary entries route by their id and binary entries by the id's upper half, both to
        // non-user slots; persistent reads route to user slots.
        int cacheKey;
        if (e instanceof UnaryQuery) {
            int r = ((UnaryQuery)e).id;
            if (r < 0)
                return null;
            cacheKey = cacheKey(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r), false);
        } else if (e instanceof BinaryQuery) {
            int r = r1(((BinaryQuery)e).id);
            if (r < 0)
                return null;
            cacheKey = cacheKey(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r), false);
        } else if (e instanceof ReadEntry && ((ReadEntry)e).id instanceof PersistentRead) {
            try {
                // Any RuntimeException from computing the cache id or mapping the cluster is
                // reported as null instead of being thrown.
                long clusterId = ((PersistentRead<?>)((ReadEntry)e).id).cacheId(clusteringSupport) >> 1;
                if (clusterId == 0L)
                    return null;
                cacheKey = cacheKey(clusteringSupport.clusterKeyByClusterId(clusterId), true);
            } catch (RuntimeException ex) {
                return null;
            }
        } else {
            return null;
        }
        // Slots 0 and 1 and out-of-range keys are rejected, so this never returns the shared
        // cache.
        if (cacheKey <= 1 || cacheKey >= cacheArray.length)
            return null;
        return cacheArray[cacheKey];
    }

    QueryCache peek(Read<?> p) {
        if (p instanceof PersistentRead) {
            PersistentRead<?> persistentRead = ((PersistentRead<?>)p);
            long clusterId = (persistentRead.cacheId(clusteringSupport)>>1);
            if (clusterId == 0L)
                return cacheArray[0];

            synchronized (this) {
                // Maps each filled user slot back to its cluster id instead of mapping forward,
                // skips keys whose lookup throws, and returns null when nothing matches; the cost
                // grows with ARRAY_SIZE.
                for (int i=2;i<ARRAY_SIZE;i++) {
                    QueryCache c = cacheArray[i];
                    if (c == null) continue;
                    if (isUser(i)) {
                        long cid;
                        try {
                            cid = clusteringSupport.clusterIdByClusterKey(i>>1);
                        } catch (RuntimeException e) {
                            continue;
                        }
                        if( cid == clusterId ) return c;
                    }
                }
            }
            return null;
        } else {
            return cacheArray[0];
        }
    }

    QueryCache peekShared() {
        return cacheArray[0];
    }

    synchronized List<QueryCache> partitions() {
        List<QueryCache> result = new ArrayList<QueryCache>();
        for (QueryCache c : cacheArray)
            if (c != null)
                result.add(c);
        return result;
    }

    /** Number of currently materialized partitions (approximate, unlocked). */
    int partitionsInMemoryUnlocked() {
        int r = 0;
        for (QueryCache c : cacheArray)
            if (c != null)
                r++;
        return r;
    }

    void resetUpdates() {
        updates.set(0);
    }

    /**
     * Reclassification is applied under the lock first, so the unlocked pass below sees partitions
     * in their reclassified state.
     */
    CacheCollectionResult allCachesForGC(CacheCollectionResult rv) {
        synchronized(this) {
            applyReclassify();
        }
        // Collection iterates without the lock. Immutable partitions are skipped.
        for (int i = 0; i < ARRAY_SIZE; i++) {
            QueryCache c = cacheArray[i];
            if (c == null) continue;
            if (c.isImmutable()) continue;
            c.allCaches(rv);
        }
        return rv;
    }

    /**
     * Includes the shared cache's roots along with every partition's roots.
     */
    public Collection<CacheEntry<?>> getRootList() {
        ArrayList<CacheEntry<?>> result = new ArrayList<>();
        for (int i=0;i<ARRAY_SIZE;i++) {
            QueryCache c = cacheArray[i];
            if (c == null) continue;
            result.addAll(c.getRootList());
        }
        return result;
    }

    public int calculateCurrentSize() {
        int result = 0;
        for (int i=0;i<ARRAY_SIZE;i++) {
            QueryCache c = cacheArray[i];
            if (c == null) continue;
            result += c.calculateCurrentSize();
        }
        currentSize = result;
        return result;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public long getActivity() {
        return updates.get();
    }

    /**
     * External reads live only in the shared cache.
     */
    ExternalReadEntry getExternal(ExternalRead<?> request) {
        return (ExternalReadEntry) cacheArray[0].externalReadEntryMap.get(request);
    }

    Collection<QueryCache> immutableCaches() {
        ArrayList<QueryCache> result = new ArrayList<>();
        for (int i=0;i<ARRAY_SIZE;i++) {
            QueryCache c = cacheArray[i];
            if (c == null) continue;
            if(c.isImmutable()) result.add(c);
        }
        return result;
    }

    Collection<QueryCache> mutableCaches() {
        ArrayList<QueryCache> result = new ArrayList<>();
        for (int i=0;i<ARRAY_SIZE;i++) {
            QueryCache c = cacheArray[i];
            if (c == null) continue;
            if(!c.isImmutable()) result.add(c);
        }
        return result;
    }

    /**
     * Maps priority to partition, and the lowest key is the next swap candidate; storedPriority
     * records the key a partition is filed under, with 0 meaning not filed.
     */
    private final TreeMap<Long,QueryCacheBase> priorityQueue = new TreeMap<Long,QueryCacheBase>();

    void unregisterPriorityForSwap(QueryCacheBase base) {
        if (base.storedPriority > 0) {
            priorityQueue.remove(base.storedPriority);
            base.storedPriority = 0;
        }
    }

    /**
     * A reusable batch buffer; reclassified keys are drained into it until drainReclassified
     * returns 0.
     */
    private final int[] reclassifyBuf = new int[256];

    void applyReclassify() {
        if (!clusteringSupport.reclassifyPending())
            return;
        // Restoring the previous value rather than false keeps the flag set if an outer caller had
        // already set it.
        boolean old = applyingReclassify;
        applyingReclassify = true;
        try {
            int n;
            while ((n = clusteringSupport.drainReclassified(reclassifyBuf)) > 0) {
                QueryRelianceStats.Counter.RECLASSIFIED.add(n);
                for (int i = 0; i < n; i++) {
                    int k = reclassifyBuf[i];
                    // Skips keys that are not positive or whose user slot would fall outside the
                    // array; for example, key 4 touches slots 8 and 9.
                    if (k <= 0 || (k << 1) + 1 >= ARRAY_SIZE)
                        continue;
                    for (int ck = (k << 1); ck <= (k << 1) + 1; ck++) {
                        QueryCache c = cacheArray[ck];
                        if (c != null)
                            c.reclassifyLive();
                    }
                }
            }
        } finally {
            applyingReclassify = old;
        }
    }

    /** [0] immutable partitions, [1] entries in immutable, [2] mutable partitions, [3] entries in mutable. */
    long[] entryCounts() {
        long[] c = new long[4];
        synchronized(this) {
            for (QueryCache cache : cacheArray)
                if (cache != null) {
                    int at = cache.isImmutable() ? 0 : 2;
                    c[at] += 1;
                    // Entry counts come from each partition's calculateCurrentSize.
                    c[at + 1] += cache.calculateCurrentSize();
                }
            return c;
        }
    }

    public void registerPriorityForSwap(QueryCacheBase c) {
        // Only immutable partitions that were not kept out of saving are filed. An existing entry
        // is removed first so that a partition sits under one key at most, and a priority of 0 or
        // less leaves it unfiled.
        if (!c.isImmutable() || c.keptOutOfSave)
            return;
        if (c.storedPriority > 0)
            priorityQueue.remove(c.storedPriority);
        if (c.currentPriority > 0) {
            priorityQueue.put(c.currentPriority, c);
            c.storedPriority = c.currentPriority;
        }
    }

    /** Drops partitions without listened entries and marks the remaining root entries for update. */
    public void dropAll(WriteGraphImpl graph) {
        ArrayList<QueryCache> kept = new ArrayList<QueryCache>();
        // Listener threading is stopped while the array is rewritten and restarted in finally,
        // even if the rewrite throws.
        processor.listening.stopThreading();
        try {
            synchronized(this) {
                // The queue is cleared, and kept partitions are filed again below.
                priorityQueue.clear();
                boolean old = applyingReclassify;
                applyingReclassify = true;
                try {
                    // Starts at 1, so the shared slot is always kept. A partition survives only if
                    // some root entry has a listener; the others are unpublished before their slot
                    // is cleared.
                    for (int i=1;i<ARRAY_SIZE;i++) {
                        QueryCache c = cacheArray[i];
                        if (c == null)
                            continue;
                        if (holdsListenedEntry(c)) {
                            kept.add(c);
                            c.reclassify();
                            registerPriorityForSwap(c);
                        } else {
                            c.published = false;
                            cacheArray[i] = null;
                        }
                    }
                } finally {
                    applyingReclassify = old;
                }
            }
        } finally {
            processor.listening.startThreading();
        }
        // Marking runs after the lock is released; external read entries in the shared cache are
        // not marked.
        for (CacheEntry<?> entry : cacheArray[0].getRootList()) {
            if (entry instanceof ExternalReadEntry)
                continue;
            processor.markForUpdate(graph, entry);
        }
        for (QueryCache c : kept)
            for (CacheEntry<?> entry : c.getRootList())
                processor.markForUpdate(graph, entry);
    }

    private boolean holdsListenedEntry(QueryCache c) {
        for (CacheEntry<?> e : c.getRootList())
            if (processor.listening.hasListener(e))
                return true;
        return false;
    }

    /**
     * Returns the lowest-priority partition only while the queue holds more than the target; for
     * example, with a target of 10 and 11 filed partitions, it returns one.
     */
    public synchronized QueryCacheBase getSwapCandidate(int targetCount) {
        if (priorityQueue.size() > targetCount)
            return priorityQueue.firstEntry().getValue();
        return null;
    }

    public int swapSingle(int targetCount) throws IOException {
        QueryCacheBase base;
        long cacheId;
        // Removing the partition from the queue and the array and starting its partition write
        // happen under one lock, so no lookup can return it in between; the write itself runs
        // without the lock.
        synchronized(this) {
            base = getSwapCandidate(targetCount);
            if (base == null)
                return -1;
            priorityQueue.remove(base.storedPriority);
            base.published = false;
            cacheArray[base.cacheKey] = null;
            cacheId = processor.persistence.beginPartition(base);
        }
        // A cacheId of -1 means the cluster is gone, so the partition is dropped without being
        // written; the 0 returned still lets swap continue.
        if (cacheId == -1L) {
            LOGGER.warn("Did not save the query cache of cluster key {}: its cluster is gone", (base.cacheKey >> 1));
            return 0;
        }
        try {
            return processor.persistence.writePartition(base, cacheId);
        } catch (VirtualMachineError e) {
            // never swallow virtual machine errors such as out-of-memory
            throw e;
        } catch (Throwable t) {
            LOGGER.error("Did not save the query cache of cluster key {}", (base.cacheKey >> 1), t);
            return 0;
        }
    }

    boolean isImmutableForSave(int clusterKey) {
        // A loaded cluster's own flag decides; otherwise any nonzero value from clusteringSupport
        // counts as immutable.
        ClusterBase cb = querySupport.getClusterSupport().getClusterByClusterKey(clusterKey);
        if (cb != null && cb.isLoaded())
            return cb.getImmutable();
        if (clusteringSupport.immutableFromCluster(clusterKey) != 0)
            return true;
        return false;
    }

    /**
     * Adds up what each swapSingle call returns until it returns -1; every other call removes one
     * queue entry, so the loop ends once the queue is at or below the target.
     */
    public int swap(int targetCount) throws IOException {
        int n = 0;
        for (;;) {
            int k = swapSingle(targetCount);
            if (k == -1)
                return n;
            n += k;
        }
    }

}
