/*
 * Keeps one group of cached query entries, one map per query kind, keyed by resource id, by an id
 * pair, by URI string or by the request object itself. Static runners look up the right group
 * through processor.caches, serve a ready entry or claim a pending one and compute it, and
 * otherwise wait for, reschedule or bypass the entry. The map objects double as the locks that
 * guard them, and the updates and size counters are shared with every other group of the same
 * QueryCaches. Wrappers turn callback procedures into returned values, and the save path filters
 * and serializes entries one by one.
 */
package org.daldaren.db.impl.query;

import gnu.trove.ext.DualIdContainerHashMapWithPrimaryIdLookup;
import gnu.trove.ext.IdContainerHashMap;
import gnu.trove.ext.StableHashMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.RelationInfo;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.AsyncBarrierImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;
import org.daldaren.db.procedure.AsyncMultiProcedure;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.procedure.Procedure;
import org.daldaren.db.procedure.SyncMultiProcedure;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.MultiRead;
import org.daldaren.db.request.QueryFactoryKey;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.ReadExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every map is final and built in the constructor, so a map reference is never swapped and its
 * monitor stays a stable lock for the life of the cache.
 */
public class QueryCacheBase {

    protected static final Logger LOGGER = LoggerFactory.getLogger(QueryCacheBase.class);

    /**
     * Taken from caches.threads; THREAD_MASK is one less, so 8 threads give a mask of 7 (binary
     * 111), and masking an int with it keeps only the low three bits.
     */
    final int THREADS;
    public final int THREAD_MASK;
    
	/**
	 * Both counters are the QueryCaches objects themselves rather than copies, so an increment
	 * here is seen by every cache of the same QueryCaches.
	 */
	AtomicInteger updates;
	AtomicInteger size;

    protected static final boolean SINGLE = true;

    //Internal
    protected final IdContainerHashMap<DirectPredicates> directPredicatesMap;
    /**
     * Internal query kinds, keyed by a single resource id.
     */
    protected final IdContainerHashMap<DirectSuperRelations> directSuperRelationsMap;

    //Cluster
	protected final IdContainerHashMap<ValueQuery> valueQueryMap;
	/**
	 * Maps of single-resource query kinds; each is built with its entry class, and
	 * values(consumer) visits every entry.
	 */
	protected final IdContainerHashMap<ChildMap> childMapMap;
	protected final IdContainerHashMap<RelationInfoQuery> relationInfoQueryMap;
	protected final IdContainerHashMap<SuperTypes> superTypesMap;
    protected final IdContainerHashMap<SuperRelations> superRelationsMap;
    protected final IdContainerHashMap<Types> typesMap;
    protected final IdContainerHashMap<PrincipalTypes> principalTypesMap;
    protected final IdContainerHashMap<TypeHierarchy> typeHierarchyMap;
    protected final IdContainerHashMap<OrderedSet> orderedSetMap;
    protected final IdContainerHashMap<Predicates> predicatesMap;
    protected final IdContainerHashMap<AssertedPredicates> assertedPredicatesMap;
    /**
     * Maps keyed by two ids whose entries can also be visited by the first id alone, as the
     * entries* helpers do with values(r1, consumer).
     */
    protected final DualIdContainerHashMapWithPrimaryIdLookup<Objects> objectsMap;
    protected final DualIdContainerHashMapWithPrimaryIdLookup<DirectObjects> directObjectsMap;
    protected final DualIdContainerHashMapWithPrimaryIdLookup<Statements> statementsMap;
    protected final DualIdContainerHashMapWithPrimaryIdLookup<AssertedStatements> assertedStatementsMap;

    //Unknown
    protected final StableHashMap<AsyncRead, AsyncReadEntry> asyncReadEntryMap;
    /**
     * Keyed by the request object, so lookups depend on the request's equals and hashCode.
     */
    protected final StableHashMap<Read, ReadEntry> readEntryMap;

    protected final StableHashMap<AsyncMultiRead,AsyncMultiReadEntry> asyncMultiReadEntryMap;
    protected final StableHashMap<MultiRead,MultiReadEntry> multiReadEntryMap;

    protected final StableHashMap<ExternalRead,ExternalReadEntry> externalReadEntryMap;

    //Global
    protected final THashMap<String, URIToResource> uRIToResourceMap;

	/**
	 * The owning collection, which supplies the thread count, query support, counters, clustering
	 * support and swap registration.
	 */
	public final QueryCaches caches;
	public final QuerySupport querySupport;
	public final int cacheKey;
	/**
	 * Volatile because reclassify and reclassifyLive can flip it after construction while other
	 * threads read it.
	 */
	private volatile boolean immutable; // computed from cacheKey, see computeImmutable and reclassify
	boolean isImmutable() { return immutable; }
	public long storedPriority = 0L;
	volatile boolean keptOutOfSave;
    // True once the entry set of this cache changed since the last save.
    volatile boolean dirty;
	// The store row this cache was loaded from, or null.
	QueryIndex.Row loadedRow;
	// Access time of the cache's last use, measured by AccessTime.
	public long currentPriority = 0;
	volatile boolean published;
	boolean inLoad;
	int lastHitTick;

	/**
	 * Tests before writing, so a cache that is already dirty costs no further volatile write.
	 */
	final void markDirty() {
	    if (!this.dirty) this.dirty = true;
	}

	/**
	 * The access time, counters and immutability are set before the maps are built, and an
	 * immutable cache registers itself for swapping before its maps exist.
	 */
	public QueryCacheBase(QueryCaches caches, int cacheKey) {
	    THREADS = caches.threads;
	    THREAD_MASK = caches.threads - 1;
        this.currentPriority = AccessTime.getInstance().getAccessTime();
	    this.caches = caches;
		this.querySupport = caches.querySupport;
		this.updates = caches.updates;
		this.size = caches.size;
		this.cacheKey = cacheKey;
		this.immutable = computeImmutable();
		// Only a cache whose cluster key is immutable takes part in priority-based swapping;
		// reclassifyLive keeps this registration in step later.
		if (this.immutable) caches.registerPriorityForSwap(this);
		// Any exception while building the maps ends construction with an Error, so a cache is
		// never left with some of its final maps unset.
		try {

		directPredicatesMap = new IdContainerHashMap<>(DirectPredicates.class);
		directSuperRelationsMap  = new IdContainerHashMap<>(DirectSuperRelations.class);

		//Other
		valueQueryMap  = new IdContainerHashMap<>(ValueQuery.class);
		childMapMap = new IdContainerHashMap<>(ChildMap.class);
		relationInfoQueryMap = new IdContainerHashMap<>(RelationInfoQuery.class);
		superTypesMap = new IdContainerHashMap<>(SuperTypes.class);
		superRelationsMap = new IdContainerHashMap<>(SuperRelations.class);
		typesMap = new IdContainerHashMap<>(Types.class);
		principalTypesMap = new IdContainerHashMap<>(PrincipalTypes.class);
		typeHierarchyMap = new IdContainerHashMap<>(TypeHierarchy.class);
		orderedSetMap = new IdContainerHashMap<>(OrderedSet.class);
		predicatesMap = new IdContainerHashMap<>(Predicates.class);
		assertedPredicatesMap = new IdContainerHashMap<>(AssertedPredicates.class);
		objectsMap = new DualIdContainerHashMapWithPrimaryIdLookup<>(Objects.class);
		directObjectsMap = new DualIdContainerHashMapWithPrimaryIdLookup<>(DirectObjects.class);
		statementsMap = new DualIdContainerHashMapWithPrimaryIdLookup<>(Statements.class);
		assertedStatementsMap = new DualIdContainerHashMapWithPrimaryIdLookup<>(AssertedStatements.class);

		//Unknown
		asyncReadEntryMap = new StableHashMap<>();
		readEntryMap = new StableHashMap<>();

		asyncMultiReadEntryMap = new StableHashMap<>();
		multiReadEntryMap = new StableHashMap<>();

		externalReadEntryMap = new StableHashMap<>();

		//Global
		uRIToResourceMap = new THashMap<String, URIToResource>();

		}
		catch (Exception e) {
			throw new Error("Fatal error in internal query configuration", e);
		}

	}

    /**
     * Runs an AsyncMultiRead under a child graph whose parent is the entry, and records each
     * result, the finish or the failure on the entry before handing it on to the caller's
     * procedure. The return value is whatever the entry holds once perform returns, which with
     * asynchronous delivery need not be complete yet.
     */
    public <T> Object performQuery(final ReadGraphImpl parentGraph, AsyncMultiRead<T> query, final CacheEntryBase entry_, Object procedure_) throws DatabaseException {

        // The child graph makes the entry the parent of any queries read while computing, and its
        // barrier is the one decremented in the finally block.
        ReadGraphImpl queryGraph = parentGraph.withParent(entry_, null, false);

        final AsyncMultiReadEntry entry = (AsyncMultiReadEntry) entry_;
        final AsyncMultiProcedure<T> procedure = (org.daldaren.db.procedure.AsyncMultiProcedure<T>) procedure_;

        try {
        	// Each callback updates the entry first and then calls the caller's procedure with the
        	// parent graph; an exception from the caller is printed and dropped, so it never
        	// undoes the entry's state.
        	AsyncMultiProcedure<T> qpproc = new AsyncMultiProcedure<T>() {

				@Override
				public void execute(AsyncReadGraph graph, T r) {
	        		entry.addOrSet(r);
	        		try {
	        			procedure.execute(parentGraph, r);
	        		} catch (Throwable t) {
	        			t.printStackTrace();
	        		}
				}

				@Override
				public void finished(AsyncReadGraph graph) {
	        		entry.finish(parentGraph);
	        		try {
	        			procedure.finished(parentGraph);
	        		} catch (Throwable t) {
	        			t.printStackTrace();
	        		}
				}

				@Override
				public void exception(AsyncReadGraph graph, Throwable t) {
	        		entry.except(parentGraph, t);
	        		try {
	        			procedure.exception(parentGraph, t);
	        		} catch (Throwable t2) {
	        			t2.printStackTrace();
	        		}
				}

        	};

	        // Failures thrown synchronously by perform land in the catch below; failures delivered
	        // later come through qpproc.exception.
	        QueryProcessor.perform(query, queryGraph, qpproc );

			return entry.getResult();

        } catch (Throwable t) {

        	// A synchronous failure is stored on the entry and reported to the caller, and the
        	// method still returns the entry's result instead of rethrowing.
        	entry.except(t);

    		try {
    			procedure.exception(parentGraph, t);
    		} catch (Throwable t2) {
    			t2.printStackTrace();
    		}

			return entry.getResult();

        } finally {

        	// Runs on success and on failure alike, so the child graph's barrier is released
        	// exactly once per call.
        	queryGraph.asyncBarrier.dec();

        }


    }

    /**
     * Same flow as the AsyncMultiRead variant, but with synchronous SyncMultiProcedure callbacks
     * and a different flag passed to withParent.
     */
    public <T> Object performQuery(final ReadGraphImpl parentGraph, MultiRead<T> query, final CacheEntryBase entry_, Object procedure_) throws DatabaseException {

        ReadGraphImpl queryGraph = parentGraph.withParent(entry_, null, true);

        final MultiReadEntry entry = (MultiReadEntry) entry_;
        final SyncMultiProcedure<T> procedure = (org.daldaren.db.procedure.SyncMultiProcedure<T>) procedure_;

        try {
        	SyncMultiProcedure<T> qpproc = new SyncMultiProcedure<T>() {

				@Override
				public void execute(ReadGraph graph, T r) {
	        		entry.addOrSet(r);
	        		try {
	        			procedure.execute(parentGraph, r);
	        		} catch (Throwable t) {
	        			t.printStackTrace();
	        		}
				}

				@Override
				public void finished(ReadGraph graph) {
	        		entry.finish(parentGraph);
	        		try {
	        			procedure.finished(parentGraph);
	        		} catch (Throwable t) {
	        			t.printStackTrace();
	        		}
				}

				@Override
				public void exception(ReadGraph graph, Throwable t) {
	        		entry.except(t);
	        		try {
	        			procedure.exception(parentGraph, t);
	        		} catch (Throwable t2) {
	        			t2.printStackTrace();
	        		}
				}

        	};

	        QueryProcessor.perform(query, queryGraph, qpproc );

			return entry.getResult();

        } catch (Throwable t) {

        	entry.except(t);

    		try {
    			procedure.exception(parentGraph, t);
    		} catch (Throwable t2) {
    			t2.printStackTrace();
    		}

			return entry.getResult();

        } finally {

        	// Released on every exit path, as in the asynchronous variant.
        	queryGraph.asyncBarrier.dec();

        }

    }

    // Passes every entry of this cache to the consumer, map by map.
    void collectEntries(Consumer<CacheEntryBase<?>> consumer) {
        walkEntries(consumer, false);
    }
    // As collectEntries, but holding each map's lock while it is walked.
    void collectEntriesLocked(Consumer<CacheEntryBase<?>> consumer) {
        walkEntries(consumer, true);
    }

    /**
     * Visits the maps in a fixed order. With locked set, each map's monitor is held only while
     * that map is walked, so the walk is not one atomic snapshot across all the maps.
     */
    private void walkEntries(Consumer<CacheEntryBase<?>> consumer, boolean locked) {
        walk(directPredicatesMap, locked, () -> directPredicatesMap.values(consumer));
        walk(directSuperRelationsMap, locked, () -> directSuperRelationsMap.values(consumer));
        walk(valueQueryMap, locked, () -> valueQueryMap.values(consumer));
        walk(childMapMap, locked, () -> childMapMap.values(consumer));
        walk(relationInfoQueryMap, locked, () -> relationInfoQueryMap.values(consumer));
        walk(superTypesMap, locked, () -> superTypesMap.values(consumer));
        walk(superRelationsMap, locked, () -> superRelationsMap.values(consumer));
        walk(typesMap, locked, () -> typesMap.values(consumer));
        walk(principalTypesMap, locked, () -> principalTypesMap.values(consumer));
        walk(typeHierarchyMap, locked, () -> typeHierarchyMap.values(consumer));
        walk(orderedSetMap, locked, () -> orderedSetMap.values(consumer));
        walk(predicatesMap, locked, () -> predicatesMap.values(consumer));
        walk(assertedPredicatesMap, locked, () -> assertedPredicatesMap.values(consumer));
        walk(objectsMap, locked, () -> objectsMap.values(consumer));
        walk(directObjectsMap, locked, () -> directObjectsMap.values(consumer));
        walk(statementsMap, locked, () -> statementsMap.values(consumer));
        walk(assertedStatementsMap, locked, () -> assertedStatementsMap.values(consumer));
        // The request-keyed and URI maps have no consumer-taking values method, so their value
        // collections are iterated directly.
        walk(asyncReadEntryMap, locked, () -> { for (AsyncReadEntry<?> e : asyncReadEntryMap.values()) consumer.accept(e); });
        walk(readEntryMap, locked, () -> { for (ReadEntry<?> e : readEntryMap.values()) consumer.accept(e); });
        walk(asyncMultiReadEntryMap, locked, () -> { for (AsyncMultiReadEntry<?> e : asyncMultiReadEntryMap.values()) consumer.accept(e); });
        walk(multiReadEntryMap, locked, () -> { for (MultiReadEntry<?> e : multiReadEntryMap.values()) consumer.accept(e); });
        walk(externalReadEntryMap, locked, () -> { for (ExternalReadEntry<?> e : externalReadEntryMap.values()) consumer.accept(e); });
        walk(uRIToResourceMap, locked, () -> { for (URIToResource e : uRIToResourceMap.values()) consumer.accept(e); });
    }

    /* Passes the object and statement entries whose predicate is in the given set to the
       consumer; returns the number of entries visited. */
    int readersOfPredicates(TIntHashSet predicates, Consumer<CacheEntryBase<?>> consumer) {
        // A one-element array, because the lambdas cannot assign a captured local.
        int[] walked = new int[1];
        walk(objectsMap, true, () -> objectsMap.values(e -> {
            walked[0]++;
            // Only entries whose second id is in the set reach the consumer, but every visited
            // entry is counted; 10 objects entries with 2 matches add 10 to the total, not 2.
            if (predicates.contains(e.r2())) consumer.accept(e);
        }));
        walk(statementsMap, true, () -> statementsMap.values(e -> {
            walked[0]++;
            if (predicates.contains(e.r2())) consumer.accept(e);
        }));
        // Counts entries in both maps together, whether or not they matched.
        return walked[0];
    }

    /**
     * Locks on the map object itself, the same monitor that the lookup, create and remove methods
     * below use for the request-keyed maps.
     */
    private static void walk(Object map, boolean locked, Runnable walk) {
        if (locked) {
            synchronized (map) {
                walk.run();
            }
        } else {
            walk.run();
        }
    }

    /**
     * An unlocked walk into a new list; entries added or removed during the walk may or may not
     * appear.
     */
    public Collection<CacheEntry<?>> getRootList() {
        Collection<CacheEntry<?>> result = new ArrayList<CacheEntry<?>>();
        collectEntries(e -> result.add(e));
        return result;
    }

    /**
     * Counts entries directly from every map instead of reading the shared size counter, and takes
     * no locks while doing so.
     */
    public int calculateCurrentSize() {
        int realSize = 0;
        realSize += directPredicatesMap.size();
        realSize += directSuperRelationsMap.size();

        realSize += valueQueryMap.size();
        realSize += childMapMap.size();
        realSize += relationInfoQueryMap.size();
        realSize += superTypesMap.size();
        realSize += superRelationsMap.size();
        realSize += typesMap.size();
        realSize += principalTypesMap.size();
        realSize += typeHierarchyMap.size();
        realSize += orderedSetMap.size();
        realSize += predicatesMap.size();
        realSize += assertedPredicatesMap.size();
        realSize += objectsMap.size();
        realSize += directObjectsMap.size();
        realSize += statementsMap.size();
        realSize += assertedStatementsMap.size();
        realSize += asyncReadEntryMap.size();
        realSize += readEntryMap.size();
        realSize += asyncMultiReadEntryMap.size();
        realSize += multiReadEntryMap.size();
        realSize += externalReadEntryMap.size();
        realSize += uRIToResourceMap.size();
        return realSize;
    }

    /**
     * The result object is itself the consumer, so it receives every entry of this cache without
     * locking and is returned to allow chaining.
     */
    CacheCollectionResult allCaches(CacheCollectionResult result) {

        collectEntries(result);

        return result;

    }


    /**
     * Debug dump of entry states; one entry can print several lines if several state checks hold
     * for it.
     */
    public void scanPending() {
    	ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
    	// Entries are copied out first, so printing happens outside the walk.
    	collectEntries(entries::add);
    	for (Object e : entries) {
    		if (e instanceof CacheEntry) {
    			CacheEntry en = (CacheEntry) e;
    			if (en.isPending()) System.out.println("pending " + e);
    			if (en.isExcepted()) System.out.println("excepted " + e);
    			if (en.isDiscarded()) System.out.println("discarded " + e);
    			if (en.isRefuted()) System.out.println("refuted " + e);
    			if (en.isFresh()) System.out.println("fresh " + e);
    		}
    	}
    }

    /**
     * Starts with a fresh wait budget of zero slices.
     */
    public static void waitPending(ReadGraphImpl graph, CacheEntry entry) throws DatabaseException {
    	waitPending(graph, entry, 0);
    }

    /**
     * The budget in poll slices; each slice waits at most 1 ms on the monitor, so a wait that is
     * never woken gives up after roughly 30 seconds.
     */
    static int WAIT_LIMIT = 30000;

    // Pending-wait timeout diagnostics: print an exception trace for the first few
    // timeouts, then at most one per minute, saying how many timeouts were not shown
    // in between.
    private static final int TIMEOUT_TRACES_FIRST = 3;
    /**
     * One minute in nanoseconds, compared against System.nanoTime differences.
     */
    private static final long TIMEOUT_TRACE_INTERVAL_NS = 60L * 1000000000L;

    /** @return the number of pending-entry poll slices waited in total, including the
     *  count passed in by earlier waits */
    static int waitPending(ReadGraphImpl graph, CacheEntry entry, int counter) throws DatabaseException {

        // Returns at once, and without registering on a monitor, when the entry is not pending.
        if (!entry.isPending()) return counter;

        // Registers this waiter on the entry's monitor; the finally block unregisters it on every
        // exit, including the timeout.
        CacheEntryBase.PendingMonitor monitor = CacheEntryBase.awaitPending(entry);

        // The spin state returned here must be handed back to endSpin, which the finally block
        // does whatever path ends the wait.
        boolean spin = QueryThread.beginSpin();
        try {
        do {
            if (!entry.isPending()) return counter;
            try {
            synchronized (monitor) {
                // Pending is checked again under the monitor so the waiter does not sleep after
                // completion has already happened; the 1 ms cap bounds any missed wakeup to one
                // slice.
                if (entry.isPending()) monitor.wait(1L);
            }
            } catch (InterruptedException e) {
                // Interrupts are ignored; the entry is polled again.
            }
            counter++;
            // Every 256 slices (counter 256, 512, ...) the graph's barrier is told that progress
            // is still being made; graphs without a barrier skip this.
            if((counter & 255) == 0) {
                if(graph != null && graph.asyncBarrier != null) {
                    graph.asyncBarrier.progress();
                }
            }
        } while (counter <= WAIT_LIMIT);

            // Reached only when the counter has gone past WAIT_LIMIT; a counter passed in from
            // earlier waits counts against the same budget, so repeated waits of one lookup share
            // it.
            throw waitTimedOut(graph, entry);
        } finally {
            QueryThread.endSpin(spin);
            CacheEntryBase.awaitedPending(entry, monitor);
        }

    }

    // Reports a wait timeout and returns the exception for the caller to throw.
    static RequestTimeoutException waitTimedOut(ReadGraphImpl graph, CacheEntry entry) {
        // Rate-limits the printed trace only; the exception is still returned and reported for
        // every timeout.
        int notShown = timeoutTrace();
        if(notShown >= 0) {
            // A suffix naming the suppressed timeouts is added only when some were suppressed
            // since the last printed trace.
            new Exception("Timeout waiting for request to complete: " + entry.getOriginalRequest() + (notShown > 0 ? " (" + notShown + " more timed out since the last one shown)" : "")).printStackTrace();
        }
        RequestTimeoutException failure = new RequestTimeoutException("Timeout waiting for request to complete." + entry.getOriginalRequest());
        // Every timeout is reported to the processor as an environmental failure and counted
        // before the caller throws it.
        graph.processor.environmentalFailure(graph, failure);
        QueryStats.Counter.PENDING_TIMEOUT.inc();
        return failure;
    }

    // The trace rate limit. Returns the number of timeouts not shown since the last
    // shown one, or -1 when this one should not be traced either.
    private static final Object TIMEOUT_TRACE_LOCK = new Object();
    private static int timeoutTracesFirst;
    private static int timeoutTracesNotShown;
    private static long lastTimeoutTraceNs;

    /**
     * The first three timeouts are always traced; after that a trace is printed only once the last
     * printed one is a minute old. For example, timeouts 4 to 8 within that minute each return -1,
     * and the next one after it returns 5 and resets the count.
     */
    private static int timeoutTrace() {
        long now = System.nanoTime();
        synchronized (TIMEOUT_TRACE_LOCK) {
            boolean first = timeoutTracesFirst < TIMEOUT_TRACES_FIRST;
            // The time check applies only once the first three traces are used up.
            if(!first && now - lastTimeoutTraceNs < TIMEOUT_TRACE_INTERVAL_NS) {
                timeoutTracesNotShown++;
                return -1;
            }
            // Each printed trace records its time and clears the suppressed count, so the returned
            // number covers only the gap since the previous trace.
            if(first) timeoutTracesFirst++;
            lastTimeoutTraceNs = now;
            int notShown = timeoutTracesNotShown;
            timeoutTracesNotShown = 0;
            return notShown;
        }
    }

    /**
     * Finds the cache owning r1 and visits every objects entry whose first id is r1, without
     * taking the map's lock.
     */
    public static void entriesObjects(QueryProcessor processor, int r1, Consumer<Objects> consumer) {

        QueryCache cache = processor.caches.get(r1);
        cache.objectsMap.values(r1, consumer);

    }

    static final void entriesDirectObjects(QueryProcessor processor, int r1, Consumer<DirectObjects> consumer) {

        QueryCache cache = processor.caches.get(r1);
        cache.directObjectsMap.values(r1, consumer);
    }

    static final void entriesStatements(QueryProcessor processor, int r1, Consumer<Statements> consumer) {

        QueryCache cache = processor.caches.get(r1);
        cache.statementsMap.values(r1, consumer);
    }

    static final ChildMap entryChildMap(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.childMapMap.get(r);
    }

    static final Types entryTypes(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.typesMap.get(r);
    }

    static final PrincipalTypes entryPrincipalTypes(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.principalTypesMap.get(r);
    }

    /**
     * The only lookup among these static helpers that holds the map's monitor while reading.
     */
    static final PrincipalTypes peekPrincipalTypes(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        synchronized (cache.principalTypesMap) {
            return cache.principalTypesMap.get(r);
        }
    }

    static final OrderedSet entryOrderedSet(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.orderedSetMap.get(r);
    }

    static final ValueQuery entryValueQuery(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.valueQueryMap.get(r);
    }

    static final DirectPredicates entryDirectPredicates(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.directPredicatesMap.get(r);
    }

    static final SuperRelations entrySuperRelations(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.superRelationsMap.get(r);
    }

    static final DirectSuperRelations entryDirectSuperRelations(QueryProcessor processor, int r) {
        QueryCache cache = processor.caches.get(r);
        return cache.directSuperRelationsMap.get(r);
    }

    /**
     * Identity helpers, so generated code can write a key expression the same way for every map
     * kind.
     */
    protected final static <T> T id(T t) { return t; }

    protected final static int keyR(int r) { return r; }
    protected final static String keyID(String id) { return id; }

    /**
     * Packs two ids into one long, r1 in the high 32 bits and r2 in the low 32; the mask keeps a
     * negative r2 from filling the high half, so r1 = 1 and r2 = -1 give 0x00000001FFFFFFFF.
     */
    protected static final long keyR2(long r1, long r2) {
        return (r1 << 32) | (r2 & 0xffffffffL);
    }

    /**
     * No-op procedures, used where a caller passes null so that the cache code can always call a
     * procedure.
     */
    protected static InternalProcedure<IntSet> emptyIntSetProcedure = new InternalProcedure<IntSet>() {
        @Override public void execute(ReadGraphImpl graph, IntSet result) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static InternalProcedure<byte[]> emptyBytesProcedure = new InternalProcedure<byte[]>() {
        @Override public void execute(ReadGraphImpl graph, byte[] bytes) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static InternalProcedure<Integer> emptyIntegerProcedure = new InternalProcedure<Integer>() {
        @Override public void execute(ReadGraphImpl graph, Integer i) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static InternalProcedure<TObjectIntHashMap<String>> emptyNamespaceProcedure = new InternalProcedure<TObjectIntHashMap<String>>() {
        @Override public void execute(ReadGraphImpl graph, TObjectIntHashMap<String> i) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static InternalProcedure<RelationInfo> emptyRelationInfoProcedure = new InternalProcedure<RelationInfo>() {
        @Override public void execute(ReadGraphImpl graph, RelationInfo i) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static InternalProcedure<ObjectResourceIdMap<String>> emptyChildMapProcedure = new InternalProcedure<ObjectResourceIdMap<String>>() {
        @Override public void execute(ReadGraphImpl graph, ObjectResourceIdMap<String> i) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static IntProcedure emptyIntProcedure = new IntProcedure() {
        @Override public void finished(ReadGraphImpl graph) {}
        @Override public void execute(ReadGraphImpl graph, int i) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static TripleIntProcedure emptyTripleIntProcedure = new TripleIntProcedure() {
        @Override public void execute(ReadGraphImpl graph, int s, int p, int o) {}
        @Override public void finished(ReadGraphImpl graph) {}
        @Override public void exception(ReadGraphImpl graph, Throwable throwable) {}
    };
    protected static AsyncProcedure<Object> emptyAsyncProcedure = new AsyncProcedure<Object>() {
        @Override public void execute(AsyncReadGraph graph, Object result) {}
        @Override public void exception(AsyncReadGraph graph, Throwable throwable) {}
    };
    protected static AsyncMultiProcedure<Object> emptyAsyncMultiProcedure = new AsyncMultiProcedure<Object>() {
        @Override public void execute(AsyncReadGraph graph, Object result) {}
        @Override public void finished(AsyncReadGraph graph) {}
        @Override public void exception(AsyncReadGraph graph, Throwable throwable) {}
    };
    protected static SyncMultiProcedure<Object> emptySyncMultiProcedure = new SyncMultiProcedure<Object>() {
        @Override public void execute(ReadGraph graph, Object result) {}
        @Override public void finished(ReadGraph graph) {}
        @Override public void exception(ReadGraph graph, Throwable throwable) {}
    };

    /**
     * Per-query-kind aliases that all point at the shared no-op instances above.
     */
    protected static InternalProcedure<IntSet> emptyProcedureTypes = emptyIntSetProcedure;
    protected static InternalProcedure<IntSet> emptyProcedureSuperTypes = emptyIntSetProcedure;
    protected static InternalProcedure<IntSet> emptyProcedureTypeHierarchy = emptyIntSetProcedure;
    protected static InternalProcedure<IntSet> emptyProcedureSuperRelations = emptyIntSetProcedure;
    protected static InternalProcedure<IntSet> emptyProcedurePredicates = emptyIntSetProcedure;
    protected static InternalProcedure<IntSet> emptyProcedureDirectPredicates = emptyIntSetProcedure;
    protected static IntProcedure emptyProcedureObjects = emptyIntProcedure;
    protected static IntProcedure emptyProcedureDirectObjects = emptyIntProcedure;
    protected static IntProcedure emptyProcedurePrincipalTypes = emptyIntProcedure;
    protected static IntProcedure emptyProcedureDirectSuperRelations = emptyIntProcedure;
    protected static IntProcedure emptyProcedureAssertedPredicates = emptyIntProcedure;
    protected static IntProcedure emptyProcedureOrderedSet = emptyIntProcedure;
    protected static TripleIntProcedure emptyProcedureStatements = emptyTripleIntProcedure;
    protected static TripleIntProcedure emptyProcedureAssertedStatements = emptyTripleIntProcedure;
    protected static InternalProcedure<byte[]> emptyProcedureValueQuery = emptyBytesProcedure;
    protected static InternalProcedure<Integer> emptyProcedureURIToResource = emptyIntegerProcedure;
    protected static InternalProcedure<TObjectIntHashMap<String>> emptyProcedureNamespaceIndex = emptyNamespaceProcedure;
    protected static InternalProcedure<ObjectResourceIdMap<String>> emptyProcedureChildMap = emptyChildMapProcedure;
    protected static InternalProcedure<RelationInfo> emptyProcedureRelationInfoQuery = emptyRelationInfoProcedure;
    protected static AsyncProcedure emptyProcedureReadEntry = emptyAsyncProcedure;
    protected static AsyncProcedure emptyProcedureAsyncReadEntry = emptyAsyncProcedure;
    protected static SyncMultiProcedure emptyProcedureMultiReadEntry = emptySyncMultiProcedure;
    protected static AsyncMultiProcedure emptyProcedureAsyncMultiReadEntry = emptyAsyncMultiProcedure;
    protected static AsyncProcedure emptyProcedureExternalReadEntry = emptyAsyncProcedure;

    /**
     * Turns an asynchronous callback into a blocking get: execute or exception stores the outcome
     * and releases the semaphore, then calls through to the optional inner procedure first.
     */
    static class AsyncProcedureWrapper<T> implements AsyncProcedure<T> {

        private AsyncProcedure<T> procedure;

        private T result = null;
        private Throwable throwable = null;
        /**
         * Starts with no permits, so get blocks until the first outcome arrives.
         */
        private Semaphore s = new Semaphore(0);

        AsyncProcedureWrapper(AsyncProcedure<T> procedure) {
            this.procedure = procedure;
        }

        @Override
        public void execute(AsyncReadGraph graph, T result) {
            if (procedure != null) procedure.execute(graph, result);
            this.result = result;
            s.release();
        }

        @Override
        public void exception(AsyncReadGraph graph, Throwable throwable) {
            if (procedure != null) procedure.exception(graph, throwable);
            this.throwable = throwable;
            s.release();
        }

        /**
         * An interrupt while waiting is kept and thrown as a DatabaseException; a stored throwable
         * takes precedence over a stored result.
         */
        public T get() throws DatabaseException {
            try {
                s.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DatabaseException(e);
            }
            if (throwable != null) {
                if (throwable instanceof DatabaseException) throw (DatabaseException)throwable;
                else throw new DatabaseException(throwable);
            }

            return result;
        }

    };

    /**
     * Stores the outcome for get and also forwards it to an optional plain Procedure, dropping the
     * graph argument.
     */
    static class ExternalProcedureWrapper<T> implements AsyncProcedure<T> {

        private Procedure<T> procedure;

        private T result = null;
        private Throwable throwable = null;

        ExternalProcedureWrapper(Procedure<T> procedure) {
            this.procedure = procedure;
        }

        @Override
        public void execute(AsyncReadGraph graph, T result) {
            if (procedure != null) procedure.execute(result);
            this.result = result;
        }

        @Override
        public void exception(AsyncReadGraph graph, Throwable throwable) {
            if (procedure != null) procedure.exception(throwable);
            this.throwable = throwable;
        }

        /**
         * Does not wait: it reports only what execute or exception stored before the call,
         * throwing a stored failure as a DatabaseException.
         */
        public T get() throws DatabaseException {
            if (throwable != null) {
                if (throwable instanceof DatabaseException) throw (DatabaseException)throwable;
                else throw new DatabaseException(throwable);
            }

            return result;
        }

    };

    /**
     * Captures the outcome of an InternalProcedure call, forwarding to the inner procedure when
     * there is one.
     */
    static class InternalProcedureWrapper<T> implements InternalProcedure<T> {

        private InternalProcedure<T> procedure;

        private T result = null;
        private Throwable throwable = null;

        InternalProcedureWrapper(InternalProcedure<T> procedure) {
            this.procedure = procedure;
        }

        @Override
        public void execute(ReadGraphImpl graph, T result) throws DatabaseException {
            if (procedure != null) procedure.execute(graph, result);
            this.result = result;
        }

        @Override
        public void exception(ReadGraphImpl graph, Throwable throwable) throws DatabaseException {
            if (procedure != null) procedure.exception(graph, throwable);
            this.throwable = throwable;
        }

        /**
         * A stored throwable wins over a stored result; a non-DatabaseException failure is
         * wrapped.
         */
        public T get() throws DatabaseException {
            if (throwable != null) {
                if (throwable instanceof DatabaseException) throw (DatabaseException)throwable;
                else throw new DatabaseException(throwable);
            }

            return result;
        }

    };

    /**
     * Gathers every int delivered through execute into a new IntSet; finished only forwards, so
     * the set simply holds all values seen so far.
     */
    static class IntSetWrapper implements IntProcedure {

        private IntProcedure procedure;

        private final IntSet result;
        private Throwable throwable = null;

        IntSetWrapper(ReadGraphImpl graph, IntProcedure procedure) {
            this.procedure = procedure;
            // The set is built with the processor's query support from the graph given at
            // construction.
            this.result = new IntSet(graph.processor.querySupport);
        }

        @Override
        public void execute(ReadGraphImpl graph, int i) throws DatabaseException {
            if (procedure != null) procedure.execute(graph, i);
            this.result.add(i);
        }

        @Override
        public void finished(ReadGraphImpl graph) throws DatabaseException {
            if (procedure != null) procedure.finished(graph);
        }

        @Override
        public void exception(ReadGraphImpl graph, Throwable throwable) throws DatabaseException {
            if (procedure != null) procedure.exception(graph, throwable);
            this.throwable = throwable;
        }

        public IntSet get() throws DatabaseException {
            if (throwable != null) {
                if (throwable instanceof DatabaseException) throw (DatabaseException)throwable;
                else throw new DatabaseException(throwable);
            }

            return result;
        }

    };

    /**
     * Gathers statements as a flat int array of triples; two statements give six ints, s1 p1 o1 s2
     * p2 o2.
     */
    static class TripleIntProcedureWrapper implements TripleIntProcedure {

        private TripleIntProcedure procedure;

        /**
         * Each execute appends exactly three ints, so the length is always a multiple of three.
         */
        private IntArray result = new IntArray();
        private Throwable throwable = null;

        TripleIntProcedureWrapper(TripleIntProcedure procedure) {
            this.procedure = procedure;
        }

        @Override
        public void execute(ReadGraphImpl graph, int s, int p, int o) throws DatabaseException {
            if (procedure != null) procedure.execute(graph, s, p, o);
            this.result.add(s);
            this.result.add(p);
            this.result.add(o);
        }

        @Override
        public void finished(ReadGraphImpl graph) throws DatabaseException {
            if (procedure != null) procedure.finished(graph);
        }

        @Override
        public void exception(ReadGraphImpl graph, Throwable throwable) throws DatabaseException {
            if (procedure != null) procedure.exception(graph, throwable);
            this.throwable = throwable;
        }

        public IntArray get() throws DatabaseException {
            if (throwable != null) {
                if (throwable instanceof DatabaseException) throw (DatabaseException)throwable;
                else throw new DatabaseException(throwable);
            }

            return result;
        }

    };

    //------------------------------------------------------------------------
    // Unknown Queries
    //------------------------------------------------------------------------

    public static <T> T resultExternalReadEntry(ReadGraphImpl graph, ExternalRead r, CacheEntry parent, ListenerBase listener, Procedure<T> procedure) throws DatabaseException {
        // The wrapper collects the outcome while the runner runs, and get then returns it or
        // throws it.
        ExternalProcedureWrapper<T> wrap = new ExternalProcedureWrapper<T>(procedure);
        QueryCache.runnerExternalReadEntry(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static <T> T resultAsyncReadEntry(ReadGraphImpl graph, AsyncRead r, CacheEntry parent, ListenerBase listener, AsyncProcedure<T> procedure) throws DatabaseException {
        // Always blocks, so a failed outcome is thrown to the caller rather than only delivered to
        // the procedure.
        return (T)QueryCacheBase.runnerAsyncReadEntry(graph, r, parent, listener, procedure, true);
    }

    public static byte[] resultValueQuery(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        // A null inner procedure means the value is only captured, not forwarded.
        InternalProcedureWrapper<byte[]> wrap = new InternalProcedureWrapper<byte[]>(null);
        QueryCache.runnerValueQuery(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static RelationInfo resultRelationInfoQuery(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<RelationInfo> wrap = new InternalProcedureWrapper<RelationInfo>(null);
        QueryCache.runnerRelationInfoQuery(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static IntSet resultSuperRelations(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<IntSet> wrap = new InternalProcedureWrapper<IntSet>(null);
        QueryCache.runnerSuperRelations(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static IntSet resultSuperTypes(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<IntSet> wrap = new InternalProcedureWrapper<IntSet>(null);
        QueryCache.runnerSuperTypes(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static IntSet resultTypes(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<IntSet> wrap = new InternalProcedureWrapper<IntSet>(null);
        QueryCache.runnerTypes(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static IntSet resultPredicates(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<IntSet> wrap = new InternalProcedureWrapper<IntSet>(null);
        QueryCache.runnerPredicates(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static IntSet resultDirectPredicates(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<IntSet> wrap = new InternalProcedureWrapper<IntSet>(null);
        QueryCache.runnerDirectPredicates(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    public static IntArray resultAssertedStatements(ReadGraphImpl graph, int r1, int r2, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        // Collects the asserted statements of the r1 and r2 pair as a flat triple array.
        TripleIntProcedureWrapper wrap = new TripleIntProcedureWrapper(null);
        QueryCache.runnerAssertedStatements(graph, r1, r2, parent, listener, wrap);
        return wrap.get();
    }

    public static Integer resultURIToResource(ReadGraphImpl graph, String id, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<Integer> wrap = new InternalProcedureWrapper<Integer>(null);
        QueryCache.runnerURIToResource(graph, id, parent, listener, wrap);
        return wrap.get();
    }

    public static ObjectResourceIdMap<String> resultChildMap(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener) throws DatabaseException {
        InternalProcedureWrapper<ObjectResourceIdMap<String>> wrap = new InternalProcedureWrapper<ObjectResourceIdMap<String>>(null);
        QueryCache.runnerChildMap(graph, r, parent, listener, wrap);
        return wrap.get();
    }

    //------------------------------------------------------------------------
    // Utilities
    //------------------------------------------------------------------------

    static boolean shouldCache(ReadGraphImpl impl, int r) {
        // A single-resource query is cached when the processor says r is immutable for reading.
        return impl.processor.isImmutableForReading(r);
    }

    static boolean shouldCache(ReadGraphImpl impl, int r, int r2) {
        // The second id plays no part; only r decides.
        return impl.processor.isImmutableForReading(r);
    }

    static boolean shouldCache(ReadGraphImpl impl, ReadExt ext) throws DatabaseException {
        return ext.isImmutable(impl);
    }

    static boolean shouldCache(ReadGraphImpl impl, Object o) throws DatabaseException {
        // Requests that are not ReadExt are never cached by this test, so root reads of them take
        // the uncached path in the runners.
        if (o instanceof ReadExt) return shouldCache(impl, (ReadExt)o);
        return false;
    }

    //------------------------------------------------------------------------
    // ASYNCREAD
    //------------------------------------------------------------------------

    AsyncReadEntry getOrCreateAsyncReadEntry(ReadGraphImpl graph, AsyncRead<?> r, CacheEntry parent, ListenerBase listener, AsyncProcedure procedure, boolean needsToBlock) throws DatabaseException {
        // Loops until it can return a ready entry, an entry this caller must compute, or null for
        // a rescheduled non-blocking read; waited carries the wait budget across rounds.
        int waited = 0;
        while (true) {
            AsyncReadEntry existing = null;

            // Creation and claiming happen under the map's monitor, so two callers never both get
            // the same entry to compute.
            synchronized (asyncReadEntryMap) {
                existing = asyncReadEntryMap.get(r);
                // A missing or discarded entry is replaced with a fresh pending one that this
                // caller then computes.
                if (existing == null || existing.isDiscarded()) {
                    existing = new AsyncReadEntry(r);
                    existing.pendFresh(querySupport);
                    markDirty();
                    asyncReadEntryMap.put(id(r), existing);

                    updates.incrementAndGet();
                    size.incrementAndGet();

                    return existing;
                }
                // An entry that needs recomputation is handed to the one caller whose tryPend
                // succeeds; the others fall through to the wait below.
                if (existing.requiresComputation() && existing.tryPend(querySupport)) {
                    markDirty();
                    return existing;
                }
            }

            if (existing.isPending()) {
                // A caller that does not block reruns the read once the pending entry has a result.
                if (!needsToBlock) {
                    // Queues the whole read again for when the pending entry has a result;
                    // failures of the rerun are delivered to the procedure, and non-database
                    // throwables are also rethrown from the task.
                    existing.executeWhenResultIsAvailable(graph.processor, new QueryProcessor.SessionTask(graph) {
                        @Override
                        public void execute(int thread) {
                            try {
                                QueryCacheBase.runnerAsyncReadEntry(graph, r, parent, listener, procedure, needsToBlock);
                            } catch (DatabaseException e) {
                                QueryCacheBase.LOGGER.error("Error while performing async read", e);
                                if (procedure != null) procedure.exception(graph, e);
                            } catch (Throwable t) {
                                if (procedure != null) procedure.exception(graph, t);
                                throw t;
                            }
                        }
                    });
                    // Null tells runnerAsyncReadEntry that the read was handed off and nothing
                    // more is to be done now.
                    return null;
                }
                // Blocking callers wait here, outside the map lock, so the computing thread can
                // still reach the map.
                waited = waitPending(graph, existing, waited);
            }

            // After waiting, the entry may instead be excepted, discarded or need computation;
            // retryNotReady counts that and the loop looks the entry up again.
            if (existing.isReady()) return existing;
            retryNotReady(graph, existing, waited);

        }

    }

    /**
     * Removes the entry only if it is still the mapped one, so a newer entry stored under the same
     * request is left in place.
     */
    static void remove(QueryProcessor processor, AsyncReadEntry entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.asyncReadEntryMap) {
            if (cache.asyncReadEntryMap.get(entry.id) == entry) {
                cache.asyncReadEntryMap.remove(entry.id);
            }
        }
    }

    public static Object runnerAsyncReadEntry(ReadGraphImpl graph, AsyncRead<?> r, CacheEntry parent, ListenerBase listener, AsyncProcedure procedure, boolean needsToBlock) throws DatabaseException {

        // The cache is chosen by the request, so equal requests always meet in the same group.
        QueryCache cache = graph.processor.caches.get(r);

        // With no listener and an active read guard the read is computed without touching the
        // cache at all.
        if (listener == null && graph.readGuard != null && graph.readGuard.isActive()) {
            if (QueryCounters.ON) QueryCounters.uncached(r.getClass());
            return AsyncReadEntry.computeForEach(graph, r, null, procedure, needsToBlock);
        }

        // A root read of an uncacheable request serves a ready entry if there is one and
        // otherwise computes without creating an entry.
        if (parent == null && listener == null && !QueryCache.shouldCache(graph, r)) {

            // A root read with no listener of a request that shouldCache rejects uses a ready
            // cached entry if one exists but never creates one.
            AsyncReadEntry e = cache.peekAsyncReadEntry(r);
            if (e != null && e.isReady()) {
                Object outcome = e.performFromCacheOutcome(graph, procedure);
                // Only blocking callers get the failure thrown; non-blocking callers see it only
                // through the procedure.
                if (needsToBlock) throwIfFailed(outcome);
                return CacheEntryBase.valueOf(outcome);
            }

            if (QueryCounters.ON) QueryCounters.uncached(r.getClass());
            return AsyncReadEntry.computeForEach(graph, r, null, procedure, needsToBlock);

        }

        // Null means the read was rescheduled to run after a pending entry completes.
        AsyncReadEntry entry = cache.getOrCreateAsyncReadEntry(graph, r, parent, listener, procedure, needsToBlock);
        if (entry == null) return null;

        // The no-op procedure stands in for a null one so dependency registration and delivery
        // always have a target.
        AsyncProcedure procedure_ = procedure != null ? procedure : emptyProcedureAsyncReadEntry;
        // Dependencies are registered before the cached outcome is delivered, and the listener
        // then learns the first value.
        if (entry.isReady()) {
            graph.processor.listening.registerDependencies(graph, entry, parent, listener, procedure_, false);
            Object outcome = entry.performFromCacheOutcome(graph, procedure_);
            Object result = CacheEntryBase.valueOf(outcome);
            graph.processor.listening.registerFirstKnown(listener, result);
            if (needsToBlock) throwIfFailed(outcome);
            return result;
        }

        assert entry.isPending();

        // From here this caller owns the pending entry and computes it.
        graph.processor.listening.registerDependencies(graph, entry, parent, listener, procedure_, false);
        Object result;
        try {
            result = AsyncReadEntry.computeForEach(graph, r, entry, procedure_, needsToBlock);
        } finally {
            // Sealing and linking to the parent happen even when the compute throws, so a failed
            // entry is still linked.
            graph.processor.listening.sealAndLink(graph, entry, parent);
        }
        graph.processor.listening.registerFirstKnown(listener, result);
        return result;
    }

    // Throws the failure of a failed outcome, wrapped in a DatabaseException unless it is one.
    private static void throwIfFailed(Object outcome) throws DatabaseException {
        // A non-failure outcome passes silently.
        if (CacheEntryBase.isFailure(outcome)) {
            Throwable t = CacheEntryBase.failureOf(outcome);
            if (t instanceof DatabaseException) throw (DatabaseException) t;
            throw new DatabaseException(t);
        }
    }

    /**
     * A plain lookup under the map lock that never creates or waits.
     */
    AsyncReadEntry peekAsyncReadEntry(AsyncRead<?> r) {
        synchronized (asyncReadEntryMap) {
            return asyncReadEntryMap.get(r);
        }
    }

    /**
     * True only while the entry is still the one mapped under its id in its own cache; other entry
     * kinds always give false.
     */
    static boolean holdsBase(QueryProcessor processor, CacheEntry<?> entry) {
        if (entry instanceof ReadEntry<?> e) {
            QueryCache cache = processor.caches.get(e.id);
            synchronized (cache.readEntryMap) {
                return cache.readEntryMap.get(e.id) == e;
            }
        }
        if (entry instanceof AsyncReadEntry<?> asyncEntry) {
            QueryCache cache = processor.caches.get(asyncEntry.id);
            synchronized (cache.asyncReadEntryMap) {
                return cache.asyncReadEntryMap.get(asyncEntry.id) == asyncEntry;
            }
        }
        return false;
    }

    /**
     * Removes the entry only if it is still the mapped one and lowers the shared size counter;
     * returns whether it did.
     */
    static boolean removeHeldBase(QueryProcessor processor, CacheEntry<?> entry) {
        if (entry instanceof ReadEntry<?> e) {
            QueryCache cache = processor.caches.get(e.id);
            synchronized (cache.readEntryMap) {
                if (cache.readEntryMap.get(e.id) != e) return false;
                cache.readEntryMap.remove(e.id);
                cache.size.decrementAndGet();
                return true;
            }
        }
        if (entry instanceof AsyncReadEntry<?> asyncEntry) {
            QueryCache cache = processor.caches.get(asyncEntry.id);
            synchronized (cache.asyncReadEntryMap) {
                if (cache.asyncReadEntryMap.get(asyncEntry.id) != asyncEntry) return false;
                cache.asyncReadEntryMap.remove(asyncEntry.id);
                cache.size.decrementAndGet();
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the given entry if it is still mapped, then returns the entry now under that id,
     * creating an empty new one when nothing is there. Other entry kinds give null.
     */
    static CacheEntry<?> replaceBase(QueryProcessor processor, CacheEntry<?> entry) {
        if (entry instanceof ReadEntry<?> e) {
            QueryCache cache = processor.caches.get(e.id);
            synchronized (cache.readEntryMap) {
                if (cache.readEntryMap.get(e.id) == e) {
                    cache.readEntryMap.remove(e.id);
                    cache.size.decrementAndGet();
                }
                // A different entry already mapped under the id is reused rather than replaced.
                ReadEntry existing = cache.readEntryMap.get(e.id);
                if (existing == null) {
                    existing = new ReadEntry(e.id);
                    cache.readEntryMap.put(id(e.id), existing);
                    cache.updates.incrementAndGet();
                    cache.size.incrementAndGet();
                }
                return existing;
            }
        }
        if (entry instanceof AsyncReadEntry<?> asyncEntry) {
            QueryCache cache = processor.caches.get(asyncEntry.id);
            synchronized (cache.asyncReadEntryMap) {
                if (cache.asyncReadEntryMap.get(asyncEntry.id) == asyncEntry) {
                    cache.asyncReadEntryMap.remove(asyncEntry.id);
                    cache.size.decrementAndGet();
                }
                AsyncReadEntry existing = cache.asyncReadEntryMap.get(asyncEntry.id);
                if (existing == null) {
                    existing = new AsyncReadEntry(asyncEntry.id);
                    cache.asyncReadEntryMap.put(id(asyncEntry.id), existing);
                    cache.updates.incrementAndGet();
                    cache.size.incrementAndGet();
                }
                return existing;
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    //  READ ENTRY
    //------------------------------------------------------------------------

    ReadEntry getOrCreateReadEntry(Read<?> r) {

        // Unlike the other overload, this one does not synchronize on readEntryMap, does not mark
        // the cache dirty and uses setPending instead of pendFresh.
        ReadEntry existing = readEntryMap.get(r);
        if (existing == null) {
            existing = new ReadEntry(r);
            existing.setPending(querySupport);
            readEntryMap.put(id(r), existing);

            updates.incrementAndGet();
            size.incrementAndGet();
        }
        return existing;

    }

    /**
     * Same claim, wait and retry loop as getOrCreateAsyncReadEntry, except that a non-blocking
     * caller gets null without any rerun being queued; runnerReadEntry queues that rerun itself.
     */
    ReadEntry getOrCreateReadEntry(ReadGraphImpl graph, Read<?> r, boolean needsToBlock) throws DatabaseException {

        int waited = 0;
        while (true) {

            ReadEntry existing = null;

            synchronized (readEntryMap) {
                existing = readEntryMap.get(r);
                if (existing == null || existing.isDiscarded()) {
                    existing = new ReadEntry(r);
                    existing.pendFresh(querySupport);
                    markDirty();
                    readEntryMap.put(id(r), existing);

                    updates.incrementAndGet();
                    size.incrementAndGet();

                    return existing;
                }
                if (existing.requiresComputation() && existing.tryPend(querySupport)) {
                    markDirty();
                    return existing;
                }
            }

            // A pending entry is left to its computing thread.
            if (existing.isPending()) {
                if (!needsToBlock) {
                    return null;
                }
                waited = waitPending(graph, existing, waited);
            }

            if (existing.isReady()) return existing;
            retryNotReady(graph, existing, waited);

        }

    }

    // Counts a retry of a lookup that found an entry that is not ready; gives up with a
    // timeout once more than half of the wait budget has been spent.
    static void retryNotReady(ReadGraphImpl graph, CacheEntry<?> entry, int waited) throws DatabaseException {
        // Gives up once more than 15000 slices, half of WAIT_LIMIT, have been waited; waitPending
        // itself only times out past the full 30000.
        if(waited > WAIT_LIMIT / 2) {
            QueryRelianceStats.Counter.GAVE_UP.inc();
            throw waitTimedOut(graph, entry);
        }
        QueryRelianceStats.Counter.RETRY.inc();
    }

    /**
     * Identity-checked removal, as for async read entries.
     */
    static void remove(QueryProcessor processor, ReadEntry entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.readEntryMap) {
            if (cache.readEntryMap.get(entry.id) == entry) {
                cache.readEntryMap.remove(entry.id);
            }
        }
    }

    /**
     * Serves a Read from the cache, computes it into a claimed entry, or for a non-blocking caller
     * hitting a pending entry queues the read to run again as a barrier task. Without a listener
     * or a parent, a request rejected by shouldCache is served from a ready entry or computed
     * without one.
     */
    public static Object runnerReadEntry(ReadGraphImpl graph, Read<?> r, CacheEntry<?> parent, ListenerBase listener, AsyncProcedure procedure, boolean needsToBlock) throws DatabaseException {

        QueryCache cache = graph.processor.caches.get(r);

        // Bypasses the cache entirely for guarded reads without a listener.
        if (listener == null && graph.readGuard != null && graph.readGuard.isActive()) {
            if (QueryCounters.ON) QueryCounters.uncached(r.getClass());
            return ReadEntry.computeForEach(graph, r, null, procedure, needsToBlock);
        }

        // A root read of an uncacheable request serves a ready entry if there is one and
        // otherwise computes without creating an entry.
        if (parent == null && listener == null && !shouldCache(graph, r)) {

            // Uses a ready entry if one happens to exist but does not create one for an
            // uncacheable root read.
            ReadEntry e = cache.peekReadEntry(r);
            if (e != null && e.isReady()) {
                Object outcome = e.performFromCacheOutcome(graph, procedure);
                if (needsToBlock) throwIfFailed(outcome);
                return CacheEntryBase.valueOf(outcome);
            }

            if (QueryCounters.ON) QueryCounters.uncached(r.getClass());
            return ReadEntry.computeForEach(graph, r, null, procedure, needsToBlock);

        }

        ReadEntry entry = cache.getOrCreateReadEntry(graph, r, needsToBlock);
        if (entry == null) {
            // The entry is pending and the caller does not block: the read is run again as a
            // barrier task. After the processor has been drained the task would never run, so
            // the read fails instead.
            if (graph.processor.isDrained()) {
                // The procedure is told first; a failure inside it is attached as suppressed, and
                // the original exception is thrown.
                DatabaseException e = new DatabaseException("Session has been shut down: a read of a pending entry after the drain (" + r + ")");
                if (procedure != null) {
                    try {
                        procedure.exception(graph, e);
                    } catch (Throwable t2) {
                        e.addSuppressed(t2);
                    }
                }
                throw e;
            }
            // Tracks whether the task ran, so that a failed scheduling undoes the barrier count only once.
            boolean[] ran = new boolean[1];
            // Carries the current hints, and its barrier count is tied to the caller's graph
            // through countedOn.
            QueryProcessor.SessionTask task = new QueryProcessor.SessionTask(null, ReadGraphImpl.currentHints()) {
                @Override protected AsyncBarrierImpl countedOn() { return graph.asyncBarrier; }
                @Override
                public void execute(int thread) {
                    // Marks that the task started, so the catch below knows its finally block owns
                    // the decrement.
                    ran[0] = true;
                    try {
                        QueryCacheBase.runnerReadEntry(graph, r, parent, listener, procedure, needsToBlock);
                    } catch (DatabaseException e) {
                        LOGGER.error("Error while performing request", e);
                    } finally {
                        // Balances the increment made before scheduling, whether the rerun
                        // succeeds or fails.
                        graph.asyncBarrier.dec();
                    }
                }
            };
            // Incremented before scheduling so the barrier cannot be seen as done before the task
            // is queued.
            graph.asyncBarrier.inc();
            try {
                graph.processor.scheduleBarrierTask(task);
            } catch (Throwable t) {
                // If scheduling fails before the task ever ran, the increment is undone here
                // exactly once.
                if (!ran[0]) graph.asyncBarrier.dec();
                throw t;
            }
            // The result of the rerun goes only to the procedure; the caller gets null.
            return null;
        }

    	AsyncProcedure procedure_ = procedure != null ? procedure : emptyProcedureReadEntry;
    	// A ready entry is delivered from cache after dependencies are registered.
    	if (entry.isReady()) {
    		graph.processor.listening.registerDependencies(graph, entry, parent, listener, procedure_, false);
    		Object outcome = entry.performFromCacheOutcome(graph, procedure_);
    		Object result = CacheEntryBase.valueOf(outcome);
    		graph.processor.listening.registerFirstKnown(listener, result);
    		if (needsToBlock) throwIfFailed(outcome);
    		return result;
    	}
    	
    	assert entry.isPending();

    	graph.processor.listening.registerDependencies(graph, entry, parent, listener, procedure_, false);
    	Object result;
    	// Set only when the compute throws and leaves the entry still pending.
    	boolean abandoned = false;
    	try {
            // Computes into the claimed entry; any throwable is rethrown after the entry is sealed
            // and, if needed, abandoned.
            result = ReadEntry.computeForEach(graph, r, entry, procedure_, needsToBlock);
    	} catch (Throwable t) {
        	// A failed compute that left the entry pending gives it up.
            abandoned = entry.isPending();
    	    throw t;
    	} finally {
            graph.processor.listening.sealAndLink(graph, entry, parent);
    		// Abandoning runs after sealAndLink, so the entry is linked to its parent before it is
    		// given up.
    		if (abandoned) entry.runnerAbandon();
    	}
    	graph.processor.listening.registerFirstKnown(listener, result);
    	return result;

    }

    /**
     * Lookup only, under the map lock.
     */
    ReadEntry peekReadEntry(Read<?> r) {
        synchronized (readEntryMap) {
            return readEntryMap.get(r);
        }
    }

    // The cluster key is cacheKey >> 1; a cache without a cluster (key 0) is never immutable.
    private boolean computeImmutable() {
        // The low bit of cacheKey is dropped, so keys 6 and 7 both give cluster key 3, and keys 0
        // and 1 both give 0, which is never immutable.
        int clusterKey = cacheKey >> 1;
        if (clusterKey == 0) return false;
        return caches.clusteringSupport.isImmutableClusterKey(clusterKey);
    }

    // Recomputes the immutability flag.
    void reclassify() {
        // Updates the flag only, without the swap registration, dirty flag or counters that
        // reclassifyLive adjusts.
        this.immutable = computeImmutable();
    }

    /* Recomputes the immutability flag. Turning immutable clears the loaded row, marks the cache
    dirty and registers its priority for swapping; turning mutable unregisters it. Returns +1 when
    the cache turned immutable, -1 when it turned mutable and 0 when nothing changed. */
    int reclassifyLive() {
        // An unchanged classification returns 0 and touches nothing.
        boolean now = computeImmutable();
        if (now == this.immutable) return 0;
        // The loaded row is dropped and the cache marked dirty, so the next save writes it afresh
        // instead of relying on the row it was loaded from.
        if (now) // frozen
        {
            this.immutable = true;
            this.loadedRow = null;
            this.dirty = true;
            caches.registerPriorityForSwap(this);
            QueryRelianceStats.Counter.PROMOTED.inc();
            return 1;
        } else // thawed
        {
            // Leaves dirty and loadedRow as they are.
            this.immutable = false;
            caches.unregisterPriorityForSwap(this);
            QueryRelianceStats.Counter.DEMOTED.inc();
            return -1;
        }
    }

    /* The id of the cluster this cache belongs to; 0 for a cache without a cluster. */
    public long clusterId() {
        // Same cluster key as computeImmutable; key 0 maps to id 0 without asking the clustering
        // support.
        int clusterKey = cacheKey >> 1;
        return clusterKey == 0 ? 0L : caches.clusteringSupport.clusterIdByClusterKey(clusterKey);
    }

    /* The persistent identity of this cache, see QueryCaches.cacheId. */
    public long cacheId() {
        // Combines the cluster id with caches.isUser(cacheKey).
        return caches.cacheId(clusterId(), caches.isUser(cacheKey));
    }

	/* The reason to leave an entry out of the save, or null when it is saved. */
	static QueryRelianceStats.Counter saveSkip(CacheEntryBase<?> base, int root) {
		// Reads the ready state and relies bits from the entry itself.
		return saveSkip(base, base.hasReadyValue(), base.relies(), root);
	}

	/* As above, with the ready state and the relies bits given; entries keyed by root are skipped when root is not 0. */
	static QueryRelianceStats.Counter saveSkip(CacheEntryBase<?> base, boolean readyValue, int relies, int root) {
		// Checks run in a fixed order and the first match decides the counter; an entry with
		// neither a factory nor a ready value reports SAVE_SKIP_NO_FACTORY.
		QueryFactoryKey clazz = base.classId();
		if(clazz == null)                return QueryRelianceStats.Counter.SAVE_SKIP_NO_FACTORY;
		if(!readyValue)                  return QueryRelianceStats.Counter.SAVE_SKIP_NOT_READY;
		// The relies bits are tested one by one; with SEALED and TAINT both set, the first
		// test passes and the entry is counted as SAVE_SKIP_TAINT.
		if((relies & CacheEntryBase.SEALED) == 0) return QueryRelianceStats.Counter.SAVE_SKIP_UNSEALED;
		if((relies & CacheEntryBase.TAINT) != 0) return QueryRelianceStats.Counter.SAVE_SKIP_TAINT;
		if((relies & CacheEntryBase.NOPERSIST) != 0) return QueryRelianceStats.Counter.SAVE_SKIP_NOPERSIST;
		// A root of 0 turns this check off.
		if(root != 0 && base.keyResource() == root) return QueryRelianceStats.Counter.SAVE_SKIP_ROOT;
		return null;
	}

	/* Writes the savable entries and returns how many were written; an entry that fails to
	serialize is rolled back and skipped, while a VirtualMachineError propagates. */
    static int serializeEntries(Collection<? extends CacheEntry<?>> entries, QuerySerializerImpl serializer, long cacheId) {
        // Root 0, so no entry is skipped for its key resource.
        return serializeEntries(entries, serializer, cacheId, 0);
    }

    static int serializeEntries(Collection<? extends CacheEntry<?>> entries, QuerySerializerImpl serializer, long cacheId, int root) {
        int count = 0;
        int skipped = 0;
        // Writes a placeholder count first, because the number of entries actually saved is known
        // only after the loop.
        int pos = serializer.writeUnknownSize();
        for (CacheEntry<?> entry : entries) {
            CacheEntryBase<?> base = (CacheEntryBase<?>) entry;
            // Every entry, skipped or not, is reported to the statistics exactly once.
            QueryRelianceStats.Counter skip = saveSkip(base, root);
            if(skip != null) {
                QueryRelianceStats.saved(skip, base);
                continue;
            }
            // A mark taken before each entry lets a failing entry's partial bytes be discarded.
            QuerySerializerImpl.Mark mark = serializer.mark();
            try {
                base.serialize(serializer);
                count++;
                QueryRelianceStats.saved(QueryRelianceStats.Counter.SAVE_KEPT, base);
            } catch (VirtualMachineError e) {
                throw e;
            } catch (Throwable t) {
                // Rolls the serializer back to the mark, so the stream holds only whole entries
                // and the count stays in step with them.
                serializer.rollback(mark);
                QueryRelianceStats.saved(QueryRelianceStats.Counter.SAVE_SKIP_ERROR, base);
                // Only the first failure of this call is logged with its message.
                if(skipped++ == 0) LOGGER.warn("Did not save a query of cache {}: {}", cacheId, t.toString());
            }
        }
        // Patches the placeholder with the number of entries written, which excludes skipped and
        // failed ones.
        serializer.setUnknownSize(pos, count);
        // With three failures, the first is logged on its own and this line reports 3 in total.
        if(skipped > 1) LOGGER.warn("Did not save {} queries of cache {}.", skipped, cacheId);
        return count;
    }

}
