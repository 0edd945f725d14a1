/*
 * The hub of the query engine. It reads the database through its QuerySupport and holds what the
 * other classes of this package keep: the cache partitions (QueryCaches), the dependency graph and
 * listeners (QueryListening), the persisted results (QueryPersistence), the reliance domains
 * (QueryReliance), the per-write counters (QueryCounters, when on) and the transient retries. It
 * runs reads (the static perform calls and the session tasks that barrier waits drain), takes the
 * changes of each committed write and propagates them through the cache, and answers the builtin
 * relations of the base ontology by URI.
 */
package org.daldaren.db.impl.query;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.daldaren.db.Database;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.SessionImpl;
import org.daldaren.db.impl.graph.AsyncBarrierImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.support.ResourceSupport;
import org.daldaren.db.procedure.AsyncMultiProcedure;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.SyncMultiProcedure;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.MultiRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.Write;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryProcessor.class);

    /** The URIs of the builtin resources the engine reads by. */
    static final String ROOT_LIBRARY = "http:/";
    static final String LAYER0 = "http://www.daldaren.org/Layer0-1.0/";
    static final String INSTANCE_OF = LAYER0 + "InstanceOf";
    static final String INHERITS = LAYER0 + "Inherits";
    static final String SUBRELATION_OF = LAYER0 + "SubrelationOf";
    static final String CONSISTS_OF = LAYER0 + "ConsistsOf";
    static final String HAS_NAME = LAYER0 + "HasName";
    static final String ASSERTS = LAYER0 + "Asserts";

    /**
     * With WALK_ONCE, the update walk of one write visits a refuted entry once: it is marked
     * walked, and a new parent edge clears the mark.
     */
    static boolean WALK_ONCE = !"false".equals(System.getProperty("org.daldaren.db.query.walkOnce"));

    /** What an immediate recompute counts as when a reader owned it: QueryCounters leaves it out. */
    static final Object RACED = new Object() {
        @Override
        public String toString() {
            return "RACED";
        }
    };

    static boolean isWalked(CacheEntry<?> entry) {
        return entry instanceof CacheEntryBase<?> e && e.isWalked();
    }

    /**
     * The barrier of a read graph: a count of the work still running under it.
     */
    public interface AsyncBarrier {
        void inc();
        void dec();
        boolean isBlocking();
        void waitBarrier(Object request, ReadGraphImpl impl);
    }

    /**
     * A piece of read work that runs later, on a query thread or on a thread that waits on a
     * barrier. Its barrier count is the one of {@link #countedOn()}.
     */
    public static abstract class SessionTask {

        public final ReadGraphImpl graph;
        final Object hints;

        public SessionTask(ReadGraphImpl graph) {
            this(graph, ReadGraphImpl.currentHints());
        }

        public SessionTask(ReadGraphImpl graph, Object hints) {
            this.graph = graph;
            this.hints = hints;
        }

        public abstract void execute(int thread);

        /** The barrier this task is counted on, or null. */
        protected AsyncBarrierImpl countedOn() {
            return graph != null ? graph.asyncBarrier : null;
        }

        final void run(int thread) {
            Object old = ReadGraphImpl.setCurrentHints(hints);
            try {
                execute(thread);
            } finally {
                ReadGraphImpl.setCurrentHints(old);
            }
        }

    }

    /**
     * Where a save's drain of pending reliance events ended: skip is why the save may not write
     * its STAMP, or null.
     */
    static final class DrainPoint {
        final long seq;
        final String skip;

        DrainPoint(long seq, String skip) {
            this.seq = seq;
            this.skip = skip;
        }
    }

    public final int THREADS;

    public final QuerySupport querySupport;
    public final ResourceSupport resourceSupport;
    public final SessionImpl session;
    private final File workspace;

    public final QueryCaches caches;
    public final QueryListening listening;
    final QueryPersistence persistence;
    final QueryReliance reliance;
    final QueryCounters counters;
    final TransientRetries transientRetries;

    /** True while the update walk of a write runs. */
    volatile boolean updating;
    /** The external reads whose value changed in the current write. */
    Set<ExternalReadEntry<?>> updatedPrimitivesInCurrentWrite = new HashSet<>();
    /** Counts the entries whose update threw. */
    int updateFailures;
    /** The number of query threads started; 0 runs every task on the waiting threads. */
    int queryThreadsMade;

    // Persistence state that QueryPersistence reads and writes.
    volatile boolean queryData2LoadsOff;
    int rootLibraryForSave;
    long[] lastFilter;
    private volatile long headAtConnect = Long.MIN_VALUE;
    private final AtomicLong writesBegun = new AtomicLong();

    /** Held by a write and by each propagation, so that they run one at a time. */
    private final Object writeLock = new Object();
    /** Entries markForUpdate queued for the update pass of the next propagation. */
    private final Deque<UpdateEntry> marked = new ArrayDeque<>();

    private final ConcurrentLinkedDeque<SessionTask> tasks = new ConcurrentLinkedDeque<>();
    private final Set<SessionTask> running = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final QueryThread[] threads;
    private volatile boolean alive = true;
    private volatile boolean drained;

    private volatile int instanceOf, inherits, subrelationOf, consistsOf, hasName, asserts, rootLibrary;

    /**
     * Builds the processor over the database that querySupport reads, with the given number of
     * query threads (0 for none). The session's services must already be registered, the
     * ClusteringSupport among them.
     */
    public QueryProcessor(int threads, QuerySupport querySupport, ResourceSupport resourceSupport, SessionImpl session, File workspace) {
        this.THREADS = Math.max(1, Integer.highestOneBit(Math.max(1, threads)));
        this.querySupport = querySupport;
        this.resourceSupport = resourceSupport;
        this.session = session;
        this.workspace = workspace;
        session.processor = this;
        this.caches = new QueryCaches(this, THREADS);
        this.counters = QueryCounters.ON ? new QueryCounters(this) : null;
        this.reliance = new QueryReliance(this);
        this.listening = new QueryListening(this, threads > 0);
        this.persistence = new QueryPersistence(this);
        this.transientRetries = new TransientRetries(this);
        this.threads = new QueryThread[threads];
        for (int i = 0; i < threads; i++) {
            this.threads[i] = new QueryThread(this, i);
            this.threads[i].start();
        }
        this.queryThreadsMade = threads;
        QueryStats.made(this);
    }

    public SessionImpl getSession() {
        return session;
    }

    public File workspace() {
        return workspace;
    }

    public boolean isAlive() {
        return alive;
    }

    // ------------------------------------------------------------------------
    // Builtins
    // ------------------------------------------------------------------------

    private int builtin(int known, String uri) {
        return known != 0 ? known : querySupport.getBuiltin(uri);
    }

    public int getInstanceOf() { return instanceOf = builtin(instanceOf, INSTANCE_OF); }
    public int getInherits() { return inherits = builtin(inherits, INHERITS); }
    public int getSubrelationOf() { return subrelationOf = builtin(subrelationOf, SUBRELATION_OF); }
    public int getConsistsOf() { return consistsOf = builtin(consistsOf, CONSISTS_OF); }
    public int getHasName() { return hasName = builtin(hasName, HAS_NAME); }
    public int getAsserts() { return asserts = builtin(asserts, ASSERTS); }
    public int getRootLibrary() { return rootLibrary = builtin(rootLibrary, ROOT_LIBRARY); }

    /** Whether r lies in an immutable cluster, so that what is read of it cannot change. */
    public boolean isImmutableForReading(int r) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r);
        return clusterKey > 0 && caches.clusteringSupport.isImmutableClusterKey(clusterKey);
    }

    // ------------------------------------------------------------------------
    // Reads
    // ------------------------------------------------------------------------

    public static <T> void perform(AsyncRead<T> request, ReadGraphImpl graph, AsyncProcedure<T> procedure) {
        request.perform(graph, procedure);
    }

    public static <T> void perform(MultiRead<T> request, ReadGraphImpl graph, SyncMultiProcedure<T> procedure) throws DatabaseException {
        request.perform(graph, procedure);
    }

    public static <T> void perform(AsyncMultiRead<T> request, ReadGraphImpl graph, AsyncMultiProcedure<T> procedure) {
        request.perform(graph, procedure);
    }

    /** Runs a Read as a root request through the cache, waits for it and returns its result. */
    @SuppressWarnings("unchecked")
    public <T> T syncRequest(Read<T> request) throws DatabaseException {
        ReadGraphImpl graph = ReadGraphImpl.create(this);
        Throwable failure = null;
        try {
            return (T) QueryCacheBase.runnerReadEntry(graph, request, null, null, null, true);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            graph.asyncBarrier.decAndWait(true, request, graph, failure);
        }
    }

    /** Queues a task to run later, on a query thread or on a thread that waits on a barrier. */
    public void scheduleBarrierTask(SessionTask task) {
        if (drained) throw new IllegalStateException("The query processor has been drained: " + task);
        tasks.add(task);
        for (QueryThread t : threads) t.wake();
    }

    /** Queues a runnable as a task with no barrier count. */
    void scheduleBarrier(Runnable runnable) {
        scheduleBarrierTask(new SessionTask(null, null) {
            @Override
            public void execute(int thread) {
                runnable.run();
            }
        });
    }

    /**
     * Runs one queued task on the calling thread.
     *
     * @return whether a task ran
     */
    public boolean performPending(ReadGraphImpl graph) {
        return runTask(-1);
    }

    boolean runTask(int thread) {
        SessionTask task = tasks.poll();
        if (task == null) return false;
        running.add(task);
        try {
            task.run(thread);
        } catch (Throwable t) {
            LOGGER.error("A query task failed: {}", task, t);
        } finally {
            running.remove(task);
        }
        return true;
    }

    /** Whether a task counted on the barrier, or on one below it, runs or waits in the queue. */
    public boolean runsOrQueuesUnder(AsyncBarrierImpl barrier) {
        for (SessionTask t : tasks)
            if (under(t, barrier)) return true;
        return holdsTaskUnder(barrier);
    }

    /** Whether a thread runs a task counted on the barrier, or on one below it. */
    public boolean holdsTaskUnder(AsyncBarrierImpl barrier) {
        for (SessionTask t : running)
            if (under(t, barrier)) return true;
        return false;
    }

    private static boolean under(SessionTask task, AsyncBarrierImpl barrier) {
        AsyncBarrierImpl b = task.countedOn();
        return b != null && b.isUnder(barrier);
    }

    /** True once the processor runs no more tasks. */
    public boolean isDrained() {
        return drained;
    }

    /** Whether the transient retries may no longer wake this processor. */
    boolean barriersClosed() {
        return drained || !alive;
    }

    /** Whether every other query thread of this processor is idle or waiting. */
    boolean isOnlyAwakeThread() {
        Thread current = Thread.currentThread();
        for (QueryThread t : threads)
            if (t != current && t.isAwake()) return false;
        return true;
    }

    /**
     * Hears of a failure that the environment caused (a timeout, an interrupt, a lost I/O), as
     * opposed to one the data gives. Its callers are the timed-out waits: the entry that waited,
     * the graph's parent, is tainted.
     */
    public void environmentalFailure(ReadGraphImpl graph, Throwable failure) {
        LOGGER.warn("A query failed for a reason outside the data: {}", failure.toString());
        listening.waitTimedOut(graph.parent, failure);
    }

    CacheCollectionResult allCachesForGC(CacheCollectionResult result) {
        return caches.allCachesForGC(result);
    }

    /** Whether the external read still has a listener or a parent that needs its value. */
    boolean isBound(ExternalReadEntry<?> entry) {
        return listening.hasListener(entry) || listening.hasParents(entry);
    }

    // ------------------------------------------------------------------------
    // Writes and their propagation
    // ------------------------------------------------------------------------

    /**
     * Runs a write request on the session's write path and hands the outcome to the callback:
     * null on success.
     */
    public void asyncRequest(Write request, java.util.function.Consumer<DatabaseException> callback) {
        DatabaseException failure = null;
        synchronized (writeLock) {
            writeBegins();
            WriteGraphImpl graph = new WriteGraphImpl(this);
            try {
                Throwable thrown = null;
                try {
                    request.perform(graph);
                } catch (Throwable t) {
                    thrown = t;
                    throw t;
                } finally {
                    graph.asyncBarrier.decAndWait(true, request, graph, thrown);
                }
                if (counters != null) counters.commitBegins(QueryCounters.COMMIT);
                ObjectUpdateSet objects = new ObjectUpdateSet();
                ValueUpdateSet values = new ValueUpdateSet();
                int[] statements = graph.statements();
                for (int i = 0; i < statements.length; i += 4) {
                    int s = statements[i + 1], p = statements[i + 2], o = statements[i + 3];
                    boolean claim = statements[i] == WriteGraphImpl.CLAIM;
                    boolean changed = claim ? querySupport.claim(s, p, o) : querySupport.deny(s, p, o);
                    if (counters != null) {
                        if (claim) counters.claimed(!changed); else counters.denied(!changed);
                    }
                    if (changed) objects.add(s, p);
                }
                for (java.util.Map.Entry<Integer, byte[]> e : graph.values().entrySet()) {
                    boolean changed = querySupport.claimValue(e.getKey(), e.getValue());
                    if (counters != null) counters.valueSet(!changed);
                    if (changed) values.add(e.getKey());
                }
                querySupport.commit();
                propagate(objects, values);
            } catch (Throwable t) {
                if (counters != null) counters.commitBegins(QueryCounters.CANCEL);
                failure = t instanceof DatabaseException d ? d : new DatabaseException(t);
            } finally {
                if (counters != null) counters.writeEnded(request);
            }
        }
        if (callback != null) callback.accept(failure);
    }

    /**
     * Takes the changes of a committed write, made by this session or by another client of the
     * database, and propagates them through the cache: the entries that read the changed statements
     * and values are updated, their listeners fired.
     */
    public void propagate(ObjectUpdateSet objects, ValueUpdateSet values) {
        // Outside a write of the session, as for another client's commit, the propagation ends a
        // counters row of its own.
        boolean ownRow = counters != null && !Thread.holdsLock(writeLock);
        synchronized (writeLock) {
            ReadGraphImpl graph = ReadGraphImpl.create(this);
            Throwable failure = null;
            try {
                if (counters != null) counters.propagationBegins(objects, values, new ValueUpdateSet(), updatedPrimitivesInCurrentWrite.size());
                try {
                    listening.stopThreading();
                    try {
                        Deque<UpdateEntry> todo = new ArrayDeque<>();
                        objects.forEach(k -> {
                            int s = (int) (k >>> 32), p = (int) k;
                            reliance.noteWrite(s);
                            QueryCacheBase.entriesObjects(this, s, e -> seed(e, todo));
                            QueryCacheBase.entriesStatements(this, s, e -> seed(e, todo));
                            QueryCacheBase.entriesDirectObjects(this, s, e -> { if (e.r2() == p) seed(e, todo); });
                            seed(QueryCacheBase.entryDirectPredicates(this, s), todo);
                            return true;
                        });
                        values.forEach(r -> {
                            reliance.noteWrite(r);
                            seed(QueryCacheBase.entryValueQuery(this, r), todo);
                            return true;
                        });
                        if (counters != null) counters.seedingEnded();
                        update(graph, todo);
                        reliance.processReliance(graph, isOnlyAwakeThread());
                        transientRetries.drain(graph);
                        Deque<UpdateEntry> again;
                        synchronized (marked) {
                            again = new ArrayDeque<>(marked);
                            marked.clear();
                        }
                        update(graph, again);
                    } finally {
                        listening.startThreading();
                    }
                    listening.fireListeners(graph);
                } finally {
                    if (counters != null) counters.propagationEnded();
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                try {
                    graph.asyncBarrier.decAndWait(true, this, graph, failure);
                } finally {
                    if (ownRow) counters.writeEnded(null);
                }
            }
        }
    }

    private void seed(CacheEntry<?> entry, Deque<UpdateEntry> todo) {
        if (entry == null || entry.isDiscarded()) return;
        if (counters != null) counters.seed(entry);
        todo.push(new UpdateEntry(null, entry, 0));
    }

    /**
     * The update walk: recomputes or refutes each entry of the deque and pushes its parents,
     * counting the entries whose update throws in updateFailures.
     */
    void update(ReadGraphImpl graph, Deque<UpdateEntry> todo) {
        boolean outer = !updating;
        updating = true;
        if (counters != null) counters.walkBegins();
        try {
            UpdateEntry u;
            while ((u = todo.poll()) != null) {
                if (counters != null) counters.visit(u);
                if (u.entry.isDiscarded()) continue;
                try {
                    update(graph, u, todo);
                } catch (Throwable t) {
                    updateFailures++;
                    QueryRelianceStats.Counter.UPDATE_ENTRY_FAILED.inc();
                    LOGGER.error("The update of {} failed: it is refuted", u.entry, t);
                    u.entry.refute();
                    listening.updateParents(u.indent, u.entry, todo);
                }
            }
        } finally {
            if (counters != null) counters.walkEnded();
            if (outer) updating = false;
        }
    }

    private void update(ReadGraphImpl graph, UpdateEntry u, Deque<UpdateEntry> todo) throws DatabaseException {
        CacheEntry<?> entry = u.entry;
        boolean listened = listening.hasListener(entry);
        if (u.skipMask != 0) {
            // An invalidation: the parents holding a bit of the mask are invalidated by the same scan.
            listening.forParents(entry, parent -> {
                if (!parent.isDiscarded() && (((CacheEntryBase<?>) parent).relies() & u.skipMask) == 0)
                    todo.push(new UpdateEntry(entry, parent, u.indent + 2));
            });
            if (listened) {
                entry.refute();
                scheduleListeners(entry);
                QueryRelianceStats.Counter.INVALIDATED_REFUTED.inc();
                if (counters != null) counters.refuted();
            } else {
                entry.getQuery().removeEntry(this);
                entry.discard();
                listening.discarded(entry);
                QueryRelianceStats.Counter.INVALIDATED_REMOVED.inc();
                if (counters != null) counters.removed();
            }
            return;
        }
        if (entry.isPending()) {
            // Its compute may have read the old state: it is invalidated once it ends.
            reliance.defer(entry);
            return;
        }
        if ((entry.getQuery().type() & Query.IMMEDIATE_UPDATE) != 0 && ((CacheEntryBase<?>) entry).hasReadyValue()) {
            Object old = entry.getResult();
            entry.refute();
            Object result = compareTo(graph, entry, old);
            if (counters != null) counters.immediate(entry, result);
            if (result == ListenerEntry.NOT_CHANGED) return;
        } else {
            if (WALK_ONCE && isWalked(entry)) return;
            entry.refute();
            if (WALK_ONCE) ((CacheEntryBase<?>) entry).markWalked();
            if (counters != null) counters.refuted();
        }
        if (listened) scheduleListeners(entry);
        listening.updateParents(u.indent, entry, todo);
    }

    private void scheduleListeners(CacheEntry<?> entry) {
        java.util.List<ListenerEntry> list = listening.listeners.get(entry);
        if (list != null)
            for (ListenerEntry e : list) listening.scheduleListener(e);
    }

    /**
     * Marks the entry to be computed again and its dependants to be updated at the next
     * propagation. An entry that failed transiently is replaced by a fresh one.
     */
    public void markForUpdate(ReadGraphImpl graph, CacheEntry<?> entry) {
        if (entry instanceof CacheEntryBase<?> old && old.isExceptedTransient()) {
            old.retire();
            CacheEntry<?> fresh = QueryCacheBase.replaceBase(this, entry);
            QueryStats.replaced(entry.getClass());
            if (fresh == null) {
                // Only requests are replaced; another kind leaves the cache and its parents are updated.
                entry.getQuery().removeEntry(this);
                synchronized (marked) {
                    listening.updateParents(0, entry, marked);
                }
                return;
            }
            listening.moveTo(entry, fresh);
            transientRetries.replaced(entry, fresh);
            entry = fresh;
        } else {
            entry.refute();
        }
        synchronized (marked) {
            marked.add(new UpdateEntry(null, entry, 0));
        }
    }

    /**
     * Recomputes the entry if it needs it and compares its result with the listener's last
     * known value. A compute that another reader owns is waited for.
     *
     * @return ListenerEntry.NOT_CHANGED or the new value
     */
    Object compareTo(ReadGraphImpl graph, CacheEntry<?> entry, Object lastKnown) {
        while (entry.isRefuted() || entry.isPending()) {
            if (entry.prepareRecompute(querySupport)) {
                try {
                    entry.getQuery().recompute(graph);
                } catch (Throwable t) {
                    if (entry.isPending()) entry.except(t);
                } finally {
                    listening.sealAndLink(graph, entry, null);
                }
            } else if (entry.isPending()) {
                QueryRelianceStats.Counter.COMPARE_CAS_RACED.inc();
                try {
                    QueryCacheBase.waitPending(graph, entry);
                } catch (DatabaseException e) {
                    throw new org.daldaren.db.exception.RuntimeDatabaseException(e);
                }
            }
        }
        Object result = entry.getResult();
        boolean same = result instanceof byte[] b && lastKnown instanceof byte[] l ? java.util.Arrays.equals(b, l)
                : java.util.Objects.equals(result, lastKnown);
        return same ? ListenerEntry.NOT_CHANGED : result;
    }

    /** Drops the persisted query results, since a write made them stale. */
    void discardPersistedQueries(String reason) {
        persistence.discardDirectory(reason);
    }

    /** The number of writes begun in this session. */
    long writesBegun() {
        return writesBegun.get();
    }

    void writeBegins() {
        writesBegun.incrementAndGet();
    }

    // ------------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------------

    /**
     * Connects the persisted query caches of the database: registers the installed content with
     * the reliance, checks the store at the current head and starts the code fingerprint they
     * depend on.
     */
    public void connect(String discardCaches, boolean persist) {
        reliance.registerInstalled(querySupport.getInstalledResources());
        headAtConnect = querySupport.getHead();
        persistence.connect(discardCaches, persist, querySupport::getHead);
        QueryFingerprint.startBackground(QueryCodeFingerprint::compute);
    }

    /** Saves the query caches; returns why no STAMP was written, or null. */
    public String save() throws java.io.IOException {
        return persistence.save();
    }

    /** Tells the persistence that a purge dropped these clusters. */
    public void purged(long[] clusterIds) {
        persistence.purged(clusterIds);
    }

    /** Tells the persistence that a purge failed: this session saves no queries. */
    public void purgeFailed() {
        persistence.purgeFailed();
    }

    /**
     * Tells the persistence that a purge committed but a holder of its dropped clusters failed to
     * drop them: the STAMP is deleted and this session saves no queries.
     */
    public void purgeIncomplete() {
        persistence.purgeIncomplete();
    }

    /**
     * Tells the reliance that a code unit was reloaded: the cached reads of its code are computed
     * again once the drain write it asks for has run.
     */
    public void codeChanged(String unit) {
        reliance.codeChanged(unit);
    }

    /**
     * Invalidates the query results for the rest of the session: the persisted ones are neither
     * loaded nor vouched for, a save racing this writes no STAMP, and the reliance ends its lists.
     */
    public void invalidateQueries() {
        persistence.invalidate();
        reliance.invalidated();
        reliance.endListing();
    }

    /** Stops the query threads and closes the persistence and listening. */
    public void dispose() {
        drained = true;
        alive = false;
        for (QueryThread t : threads) t.wake();
        persistence.dispose();
        listening.dispose();
        TransientRetries.disposed(this);
        if (counters != null) counters.dispose();
    }

    File getQueryData2Directory() {
        String uuid = getDatabaseUUID();
        if (uuid == null) throw new IllegalStateException("No database identity: no query data directory");
        return QueryDataDirs.queryData2(workspace, uuid);
    }

    String getDatabaseUUID() {
        return querySupport.getDatabaseUUID();
    }

    String getPreviousDatabaseUUID() {
        return querySupport.getPreviousDatabaseUUID();
    }

    Database.Session.Lineage getLineage() {
        return querySupport.getLineage();
    }

    long getHeadAtConnect() {
        return headAtConnect;
    }

    boolean persistenceIdentityKnown() {
        return getDatabaseUUID() != null && getLineage() != null;
    }

    /** Moves this database's query data to the trash, STAMP first deleted. */
    QueryDataDirs.Outcome discardQueryData2(String reason) throws java.io.IOException {
        File dir = getQueryData2Directory();
        if (!dir.exists()) return QueryDataDirs.Outcome.NOTHING;
        if (!QueryStamp.delete(dir)) throw new java.io.IOException("could not delete the STAMP of " + dir);
        if (!QueryDataDirs.moveToTrash(workspace, dir)) throw new java.io.IOException("could not move " + dir + " to the trash");
        LOGGER.info("Discarded the persisted query caches of {}: {}", dir, reason);
        QueryDataDirs.purgeTrashInBackground(workspace);
        return QueryDataDirs.Outcome.TRASHED;
    }

    /** Deletes the query data of the format before queryData2: the "queryData" folder of the workspace. */
    void removeLegacyQueryData() throws java.io.IOException {
        File legacy = new File(workspace, "queryData");
        if (!legacy.exists()) return;
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(legacy.toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.sorted(java.util.Comparator.reverseOrder())::iterator)
                java.nio.file.Files.delete(p);
        }
        LOGGER.info("Deleted the query data of the format before queryData2 in {}", legacy);
    }

    /** The longest a save waits for its drain (milliseconds). */
    static final long SAVE_DRAIN_TIMEOUT_MS = Long.getLong("org.daldaren.db.query.saveDrainTimeoutMs", 30000);

    /**
     * Drains the pending reliance events before a save: an empty write on the write path, once
     * more when the first left something pending or an event came after it.
     */
    DrainPoint drainForSave() {
        for (int attempt = 0; ; attempt++) {
            (attempt == 0 ? QueryRelianceStats.Counter.SAVE_DRAINS : QueryRelianceStats.Counter.SAVE_DRAIN_RETRIES).inc();
            java.util.concurrent.CompletableFuture<DatabaseException> done = new java.util.concurrent.CompletableFuture<>();
            try {
                session.asyncRequest(reliance.saveDrain(), done::complete);
                if (done.get(SAVE_DRAIN_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS) != null)
                    return new DrainPoint(reliance.eventSeq(), "drainFailed");
            } catch (java.util.concurrent.TimeoutException e) {
                QueryRelianceStats.Counter.SAVE_DRAIN_TIMEOUTS.inc();
                return new DrainPoint(reliance.eventSeq(), "drainTimeout");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new DrainPoint(reliance.eventSeq(), "drainInterrupted");
            } catch (java.util.concurrent.ExecutionException | RuntimeException e) {
                LOGGER.warn("The drain before the query save failed", e);
                return new DrainPoint(reliance.eventSeq(), "drainFailed");
            }
            QueryReliance.Drained d = reliance.drained();
            String skip = d.pending != null ? d.pending : d.seq != reliance.eventSeq() ? "eventAfterDrain" : null;
            if (skip == null || attempt > 0) return new DrainPoint(d.seq, skip);
        }
    }

    /** Why the caches may not be saved now, or null. */
    String saveVeto() {
        if (!alive) return "disposed";
        if (updating) return "updating";
        // an entry that caught a failed update may hold a wrong answer
        if (updateFailures != 0) return "updateFailed";
        return null;
    }

    /** Why the STAMP may not be written after the drain point, or null. */
    String commitVeto(DrainPoint point) {
        if (reliance.eventSeq() != point.seq) return "eventAfterDrain";
        if (updateFailures != 0) return "updateFailed";
        return null;
    }

}
