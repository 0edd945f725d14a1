/*
 * A cache partition with the per-kind lookups of QueryCacheBase's maps: for each query kind a
 * runner that serves a ready entry, claims and computes a missing or refuted one, or waits for a
 * pending one, registering the dependency on the parent and the listener; the creators that
 * restoring from the persisted files uses; and the identity-checked removals.
 */
package org.daldaren.db.impl.query;

import java.util.function.Supplier;

import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.RelationInfo;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.graph.DelayedReadGuard;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;
import org.daldaren.db.procedure.AsyncMultiProcedure;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.procedure.SyncMultiProcedure;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.MultiRead;

/**
 * Each per-kind map inherited from QueryCacheBase is guarded by synchronizing on the map itself.
 * claim, created, holdsEntry and every remove take that monitor before reading or changing the
 * map, so any new access to these maps needs the same lock.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class QueryCache extends QueryCacheBase {

    public QueryCache(QueryCaches caches, int cacheKey) {
        super(caches, cacheKey);
    }

    // The deferred computation handed to run. run calls it only when the entry it was given is not
    // ready, so a cache hit returns without evaluating it.
    interface Compute {
        void run() throws DatabaseException;
    }

    /**
     * Returns the entry under the key, claimed for this caller to compute (a new entry, or one
     * that needs computing and whose claim this caller won), or ready after waiting for the
     * caller that computes it. The map is the lock of the lookup.
     */
    private <E extends CacheEntryBase<?>> E claim(ReadGraphImpl graph, Object map, Supplier<E> lookUp, Supplier<E> put) throws DatabaseException {
        // Carried across rounds of the loop: waitPending receives it and returns the new value,
        // and retryNotReady is given the current value, so those calls can see what earlier rounds
        // did.
        int waited = 0;
        // Each round looks the key up again under the lock, because while this caller waited
        // outside it the entry may have been completed, discarded or replaced.
        while (true) {
            E existing;
            synchronized (map) {
                existing = lookUp.get();
                // A missing key and a discarded entry are handled alike: put stores a new entry
                // under the key, displacing a discarded one, and this caller owns its computation.
                if (existing == null || existing.isDiscarded()) {
                    existing = put.get();
                    // The pending mark is set while the map lock is still held, so no other caller
                    // can find the new entry before it is marked.
                    existing.pendFresh(querySupport);
                    // A new entry marks the partition dirty and raises both updates and size. A
                    // reclaimed existing entry below only marks it dirty, and a caller that merely
                    // waits changes none of them.
                    markDirty();
                    updates.incrementAndGet();
                    size.incrementAndGet();
                    return existing;
                }
                // An entry that exists but requires computation is reclaimed only if tryPend
                // succeeds; because of the &&, tryPend is attempted only for such entries. A
                // caller that loses this race leaves the lock and goes on below, as does one that
                // finds an entry needing no computation.
                if (existing.requiresComputation() && existing.tryPend(querySupport)) {
                    markDirty();
                    return existing;
                }
            }
            // Waiting is done outside the synchronized block, so other lookups on this map are not
            // held up while the entry is being computed.
            if (existing.isPending()) waited = waitPending(graph, existing, waited);
            // A ready entry is returned unclaimed; run then serves it from the cache instead of
            // computing it.
            if (existing.isReady()) return existing;
            // Neither claimed nor ready: retryNotReady is called, and the loop then looks the key
            // up again, where the entry may now be claimable, ready or replaced.
            retryNotReady(graph, existing, waited);
        }
    }

    /**
     * Returns the entry under the key, or a new pending one that restoring from the persisted
     * files fills; it never waits. The map is the lock of the lookup.
     */
    private <E extends CacheEntryBase<?>> E created(Object map, Supplier<E> lookUp, Supplier<E> put) {
        // Takes the same monitor as claim, so a restore and a live lookup of the same key cannot
        // both create an entry.
        synchronized (map) {
            E existing = lookUp.get();
            // Only an absent key creates an entry. An existing one is returned in whatever state
            // it is in, discarded included, and is not claimed.
            if (existing == null) {
                existing = put.get();
                // The entry is marked with setPending rather than pendFresh, and unlike claim this
                // leaves the dirty flag alone; updates and size still rise by one.
                existing.setPending(querySupport);
                updates.incrementAndGet();
                size.incrementAndGet();
            }
            return existing;
        }
    }

    /**
     * Serves a ready (or failed) entry from the cache, or computes the entry this caller claimed;
     * either way the dependency on the parent and the listener are registered, and the first
     * value the listener knows is the result.
     */
    private static void run(ReadGraphImpl graph, CacheEntryBase entry, CacheEntry parent, ListenerBase listener, Object procedure, Compute compute) throws DatabaseException {
        // Dependencies are registered first, on both the cached and the computing path, so the
        // parent and the listener are tied to the entry even when the computation then fails.
        QueryListening listening = graph.processor.listening;
        listening.registerDependencies(graph, entry, parent, listener, procedure, false);
        // claim hands back an entry that is either claimed for this caller or ready. A ready one
        // is served from the cache, and its result becomes the listener's first known value,
        // without calling compute.
        if (entry.isReady()) {
            Object result = entry.performFromCache(graph, procedure);
            listening.registerFirstKnown(listener, result);
            return;
        }
        // Set only when compute throws while the entry is still pending. An entry that compute had
        // already moved out of the pending state is left as it is.
        boolean abandoned = false;
        try {
            compute.run();
        } catch (Throwable t) {
            abandoned = entry.isPending();
            throw t;
        } finally {
            // This sits in finally, so sealAndLink runs after success and failure alike. It also
            // runs before runnerAbandon, so an abandoned entry is sealed and linked to its parent
            // before it is given up.
            listening.sealAndLink(graph, entry, parent);
            if (abandoned) entry.runnerAbandon();
        }
        // Reached only when compute returned normally; after a failure the listener gets no first
        // known value from this method.
        listening.registerFirstKnown(listener, entry.getResult());
    }

    // Adapters that let collect and value run code that reports through a procedure, and return
    // that code's output as a plain value.
    interface IntRunner {
        void run(IntProcedure procedure) throws DatabaseException;
    }

    interface ValueRunner<R> {
        void run(InternalProcedure<R> procedure) throws DatabaseException;
    }

    // What deliverValue and deliverInts call; they catch only a DatabaseException or
    // RuntimeException it throws.
    interface Computation<R> {
        R compute() throws DatabaseException;
    }

    /** The ints a runner hands to its procedure, in order; its failure is thrown. */
    static IntArray collect(IntRunner runner) throws DatabaseException {
        // For example, a runner that calls execute with 3, then with 7, then finished yields [3,
        // 7]; finished carries nothing and is ignored.
        IntArray result = new IntArray();
        // A one-element array, because the anonymous procedure may only capture effectively final
        // locals. A second exception call overwrites the first, so the last failure reported is
        // the one thrown.
        Throwable[] failure = new Throwable[1];
        runner.run(new IntProcedure() {
            @Override public void execute(ReadGraphImpl graph, int i) { result.add(i); }
            @Override public void finished(ReadGraphImpl graph) {}
            @Override public void exception(ReadGraphImpl graph, Throwable t) { failure[0] = t; }
        });
        // A failure is raised even if some ints were collected before it. A DatabaseException is
        // rethrown as it is; anything else is wrapped in one.
        if (failure[0] != null) throw failure[0] instanceof DatabaseException d ? d : new DatabaseException(failure[0]);
        return result;
    }

    /** The value a runner hands to its procedure; its failure is thrown. */
    static <R> R value(ValueRunner<R> runner) throws DatabaseException {
        // The runner delivers into the wrapper, and get reads back what was delivered.
        InternalProcedureWrapper<R> wrap = new InternalProcedureWrapper<R>(null);
        runner.run(wrap);
        return wrap.get();
    }

    /** The objects of (s, p) as stored, read as a dependency of parent; none when p is 0. */
    static IntArray directObjects(ReadGraphImpl graph, int s, int p, CacheEntry parent) throws DatabaseException {
        // A p of 0 returns an empty array at once, with no read guard check, no cache entry and no
        // dependency on parent.
        if (p == 0) return new IntArray();
        // No listener is passed. With a non-null parent the read goes through the cached path of
        // the runner and is recorded as a dependency of parent; with a null parent it may run
        // uncached.
        return collect(proc -> runnerDirectObjects(graph, s, p, parent, null, proc));
    }

    /** The builtin resource of the base ontology with the name, or 0. */
    static int layer0(ReadGraphImpl graph, String name) {
        // The lookup key is QueryProcessor.LAYER0 followed directly by name; no separator is added
        // here.
        return graph.processor.querySupport.getBuiltin(QueryProcessor.LAYER0 + name);
    }

    /**
     * Computes a single result; with an entry, the entry stores the result or the failure and
     * hands it to the procedure, without one the procedure receives it directly.
     */
    static <R, E extends CacheEntryBase<InternalProcedure<R>> & InternalProcedure<R>> void deliverValue(ReadGraphImpl graph, E entry, InternalProcedure<R> procedure, Computation<R> computation) throws DatabaseException {
        // The entry takes precedence. With an entry, the outcome is stored in it and reaches the
        // procedure only through performFromCache below. With neither an entry nor a procedure,
        // the outcome is computed and then dropped.
        InternalProcedure<R> target = entry != null ? entry : procedure;
        R result = null;
        Exception failure = null;
        try {
            result = computation.compute();
        } catch (DatabaseException | RuntimeException e) {
            failure = e;
        }
        if (target != null) {
            if (failure != null) target.exception(graph, failure);
            else target.execute(graph, result);
        }
        // performFromCache runs after the entry has received its outcome, so the procedure sees
        // the stored result or the stored failure. The call is made even when procedure is null.
        if (entry != null) entry.performFromCache(graph, procedure);
    }

    /**
     * Computes a list of ints (or of (s, p, o) triples); with an entry, the entry stores it or the
     * failure; the procedure receives each element and then finished, or the failure.
     */
    static void deliverInts(ReadGraphImpl graph, CacheEntryBase<?> entry, Object procedure, boolean triples, Computation<IntArray> computation) throws DatabaseException {
        IntArray result;
        try {
            result = computation.compute();
        } catch (DatabaseException | RuntimeException e) {
            // On failure, the entry records the failure through except. The procedure is told only
            // if it is an IntProcedure or a TripleIntProcedure; no elements and no finished are
            // sent.
            if (entry != null) entry.except(e);
            if (procedure instanceof IntProcedure p) p.exception(graph, e);
            else if (procedure instanceof TripleIntProcedure p) p.exception(graph, e);
            return;
        }
        // Result and ready state are set before delivery, so anything that reads the entry while
        // the procedure runs already sees it complete.
        if (entry != null) {
            entry.setResult(result);
            entry.setReady();
        }
        // The triples flag decides the cast. With it, the procedure must be a TripleIntProcedure
        // and the array holds (s, p, o) triples; without it, the procedure must be an
        // IntProcedure. A mismatch fails with ClassCastException.
        if (triples) result.deliverTriples(graph, (TripleIntProcedure) procedure);
        else result.deliver(graph, (IntProcedure) procedure);
    }

    /**
     * Whether the entry is still the one mapped under its key in this processor's caches. A
     * partition that is not in memory is not loaded for the answer.
     */
    static boolean holdsEntry(QueryProcessor processor, CacheEntryBase<?> entry) {
        QueryCaches caches = processor.caches;
        QueryCacheBase c;
        // The partition is chosen by entry type, in this order: a ReadEntry by its id, a
        // UnaryQuery by its resource, a BinaryQuery by r1, and any other entry in the shared
        // partition. Because ReadEntry is tested first, it wins over the other tests.
        if (entry instanceof ReadEntry<?> e) c = caches.peek(e.id);
        else if (entry instanceof UnaryQuery<?> u) c = partition(caches, u.id, entry);
        else if (entry instanceof BinaryQuery<?> b) c = partition(caches, b.r1(), entry);
        else c = caches.peekShared();
        // An absent partition simply answers false; nothing is loaded.
        if (c == null) return false;
        Object held;
        // Each branch reads under the same map monitor that claim, created and remove use, so the
        // answer reflects the map as it stands at that moment.
        if (entry instanceof ReadEntry<?> e) { synchronized (c.readEntryMap) { held = c.readEntryMap.get(e.id); } }
        else if (entry instanceof AsyncReadEntry<?> e) { synchronized (c.asyncReadEntryMap) { held = c.asyncReadEntryMap.get(e.id); } }
        else if (entry instanceof MultiReadEntry<?> e) { synchronized (c.multiReadEntryMap) { held = c.multiReadEntryMap.get(e.id); } }
        else if (entry instanceof AsyncMultiReadEntry<?> e) { synchronized (c.asyncMultiReadEntryMap) { held = c.asyncMultiReadEntryMap.get(e.id); } }
        else if (entry instanceof ExternalReadEntry<?> e) { synchronized (c.externalReadEntryMap) { held = c.externalReadEntryMap.get(e.id); } }
        else if (entry instanceof URIToResource e) { synchronized (c.uRIToResourceMap) { held = c.uRIToResourceMap.get(e.id); } }
        else if (entry instanceof Objects e) { synchronized (c.objectsMap) { held = c.objectsMap.get(e.r1(), e.r2()); } }
        else if (entry instanceof DirectObjects e) { synchronized (c.directObjectsMap) { held = c.directObjectsMap.get(e.r1(), e.r2()); } }
        else if (entry instanceof Statements e) { synchronized (c.statementsMap) { held = c.statementsMap.get(e.r1(), e.r2()); } }
        else if (entry instanceof AssertedStatements e) { synchronized (c.assertedStatementsMap) { held = c.assertedStatementsMap.get(e.r1(), e.r2()); } }
        else if (entry instanceof PrincipalTypes e) { synchronized (c.principalTypesMap) { held = c.principalTypesMap.get(e.id); } }
        else if (entry instanceof DirectSuperRelations e) { synchronized (c.directSuperRelationsMap) { held = c.directSuperRelationsMap.get(e.id); } }
        else if (entry instanceof AssertedPredicates e) { synchronized (c.assertedPredicatesMap) { held = c.assertedPredicatesMap.get(e.id); } }
        else if (entry instanceof OrderedSet e) { synchronized (c.orderedSetMap) { held = c.orderedSetMap.get(e.id); } }
        else if (entry instanceof Types e) { synchronized (c.typesMap) { held = c.typesMap.get(e.id); } }
        else if (entry instanceof SuperTypes e) { synchronized (c.superTypesMap) { held = c.superTypesMap.get(e.id); } }
        else if (entry instanceof TypeHierarchy e) { synchronized (c.typeHierarchyMap) { held = c.typeHierarchyMap.get(e.id); } }
        else if (entry instanceof SuperRelations e) { synchronized (c.superRelationsMap) { held = c.superRelationsMap.get(e.id); } }
        else if (entry instanceof Predicates e) { synchronized (c.predicatesMap) { held = c.predicatesMap.get(e.id); } }
        else if (entry instanceof DirectPredicates e) { synchronized (c.directPredicatesMap) { held = c.directPredicatesMap.get(e.id); } }
        else if (entry instanceof ValueQuery e) { synchronized (c.valueQueryMap) { held = c.valueQueryMap.get(e.id); } }
        else if (entry instanceof RelationInfoQuery e) { synchronized (c.relationInfoQueryMap) { held = c.relationInfoQueryMap.get(e.id); } }
        else if (entry instanceof ChildMap e) { synchronized (c.childMapMap) { held = c.childMapMap.get(e.id); } }
        else held = null;
        // Identity, not equality: a newer entry stored under the same key, for example one claim
        // put in place of a discarded entry, gives false.
        return held == entry;
    }

    /** The partition of a resource's entry in memory, or null; resources of no cluster are shared. */
    private static QueryCacheBase partition(QueryCaches caches, int r, CacheEntry<?> entry) {
        // r >= 0 is tested first, so a negative key such as -1 goes to the shared partition
        // without its cluster being asked for. A non-negative key whose cluster key comes back as
        // 0 goes there too.
        if (r >= 0 && ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(r) != 0) return caches.peekEntry(entry);
        return caches.peekShared();
    }

    // Used without a graph, so nothing here can wait for or compute the entry; the runner uses the
    // claiming overload below.
    Objects getOrCreateObjects(int r1, int r2) {
        return created(objectsMap, () -> objectsMap.get(r1, r2), () -> {
            Objects e = new Objects(r1, r2);
            objectsMap.put(e.id, e);
            return e;
        });
    }

    Objects getOrCreateObjects(ReadGraphImpl graph, int r1, int r2) throws DatabaseException {
        // lookUp and put are evaluated inside claim's lock on objectsMap. The new entry is stored
        // under its own id and found again by (r1, r2).
        return claim(graph, objectsMap, () -> objectsMap.get(r1, r2), () -> {
            Objects e = new Objects(r1, r2);
            objectsMap.put(e.id, e);
            return e;
        });
    }

    public static void runnerObjects(ReadGraphImpl graph, int r1, int r2, CacheEntry parent, ListenerBase listener, IntProcedure procedure) throws DatabaseException {
        // The read guard may hand back a different graph; every later step, the computation
        // included, uses that one.
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.Objects, r1, r2);
        // The partition is chosen by r1 alone, the same key that remove uses, so the runner and
        // remove work on the same partition for an entry.
        QueryCache cache = graph.processor.caches.get(r1);
        // The cache is skipped only when there is neither a parent nor a listener and shouldCache
        // declines. In that case no entry exists, nothing is registered, and the procedure is fed
        // directly.
        if (parent == null && listener == null && !shouldCache(graph, r1, r2)) {
            if (QueryCounters.ON) QueryCounters.uncached(Objects.class);
            Objects.computeForEach(graph, r1, r2, null, procedure);
            return;
        }
        // Returns either an entry claimed for this caller or one that another caller has made
        // ready, possibly after waiting.
        Objects entry = cache.getOrCreateObjects(graph, r1, r2);
        // A null procedure is replaced by emptyProcedureObjects, so run and the computation get a
        // procedure object even when the caller passed none.
        IntProcedure procedure_ = procedure != null ? procedure : emptyProcedureObjects;
        // A copy is needed because graph was reassigned above, and the lambda may only capture
        // effectively final locals.
        ReadGraphImpl g = graph;
        // Passing the entry makes computeForEach store its outcome there; run invokes this lambda
        // only if the entry is not ready.
        run(graph, entry, parent, listener, procedure_, () -> Objects.computeForEach(g, r1, r2, entry, procedure_));
    }

    static void remove(QueryProcessor processor, Objects entry) {
        QueryCache cache = processor.caches.get(entry.r1());
        synchronized (cache.objectsMap) {
            // The entry is removed only if it is still the one mapped under (r1, r2), so a stale
            // entry cannot evict a newer one stored under the same key. Removal itself goes by
            // e.id.
            if (cache.objectsMap.get(entry.r1(), entry.r2()) == entry) cache.objectsMap.remove(entry.id);
        }
    }

    DirectObjects getOrCreateDirectObjects(int r1, int r2) {
        return created(directObjectsMap, () -> directObjectsMap.get(r1, r2), () -> {
            DirectObjects e = new DirectObjects(r1, r2);
            directObjectsMap.put(e.id, e);
            return e;
        });
    }

    // This is the getter the runner uses; the graph lets claim wait on another caller's
    // computation, which the restore creator above cannot do.
    DirectObjects getOrCreateDirectObjects(ReadGraphImpl graph, int r1, int r2) throws DatabaseException {
        return claim(graph, directObjectsMap, () -> directObjectsMap.get(r1, r2), () -> {
            DirectObjects e = new DirectObjects(r1, r2);
            directObjectsMap.put(e.id, e);
            return e;
        });
    }

    // Also reached through directObjects, which passes a null listener and handles a p of 0 before
    // getting here.
    public static void runnerDirectObjects(ReadGraphImpl graph, int r1, int r2, CacheEntry parent, ListenerBase listener, IntProcedure procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.DirectObjects, r1, r2);
        QueryCache cache = graph.processor.caches.get(r1);
        if (parent == null && listener == null && !shouldCache(graph, r1, r2)) {
            if (QueryCounters.ON) QueryCounters.uncached(DirectObjects.class);
            // Without an entry, the computation feeds the caller's procedure as given, which may
            // be null here, because the empty-procedure default is applied only on the cached
            // path.
            DirectObjects.computeForEach(graph, r1, r2, null, procedure);
            return;
        }
        DirectObjects entry = cache.getOrCreateDirectObjects(graph, r1, r2);
        IntProcedure procedure_ = procedure != null ? procedure : emptyProcedureDirectObjects;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> DirectObjects.computeForEach(g, r1, r2, entry, procedure_));
    }

    static void remove(QueryProcessor processor, DirectObjects entry) {
        QueryCache cache = processor.caches.get(entry.r1());
        synchronized (cache.directObjectsMap) {
            if (cache.directObjectsMap.get(entry.r1(), entry.r2()) == entry) cache.directObjectsMap.remove(entry.id);
        }
    }

    Statements getOrCreateStatements(int r1, int r2) {
        return created(statementsMap, () -> statementsMap.get(r1, r2), () -> {
            Statements e = new Statements(r1, r2);
            statementsMap.put(e.id, e);
            return e;
        });
    }

    Statements getOrCreateStatements(ReadGraphImpl graph, int r1, int r2) throws DatabaseException {
        return claim(graph, statementsMap, () -> statementsMap.get(r1, r2), () -> {
            Statements e = new Statements(r1, r2);
            statementsMap.put(e.id, e);
            return e;
        });
    }

    // Statements and AssertedStatements deliver through a TripleIntProcedure rather than an
    // IntProcedure; apart from that they follow the Objects runner step for step.
    public static void runnerStatements(ReadGraphImpl graph, int r1, int r2, CacheEntry parent, ListenerBase listener, TripleIntProcedure procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.Statements, r1, r2);
        QueryCache cache = graph.processor.caches.get(r1);
        if (parent == null && listener == null && !shouldCache(graph, r1, r2)) {
            if (QueryCounters.ON) QueryCounters.uncached(Statements.class);
            Statements.computeForEach(graph, r1, r2, null, procedure);
            return;
        }
        Statements entry = cache.getOrCreateStatements(graph, r1, r2);
        TripleIntProcedure procedure_ = procedure != null ? procedure : emptyProcedureStatements;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> Statements.computeForEach(g, r1, r2, entry, procedure_));
    }

    static void remove(QueryProcessor processor, Statements entry) {
        QueryCache cache = processor.caches.get(entry.r1());
        synchronized (cache.statementsMap) {
            // Same identity check as for Objects, again in the partition chosen by r1.
            if (cache.statementsMap.get(entry.r1(), entry.r2()) == entry) cache.statementsMap.remove(entry.id);
        }
    }

    AssertedStatements getOrCreateAssertedStatements(int r1, int r2) {
        return created(assertedStatementsMap, () -> assertedStatementsMap.get(r1, r2), () -> {
            AssertedStatements e = new AssertedStatements(r1, r2);
            assertedStatementsMap.put(e.id, e);
            return e;
        });
    }

    AssertedStatements getOrCreateAssertedStatements(ReadGraphImpl graph, int r1, int r2) throws DatabaseException {
        return claim(graph, assertedStatementsMap, () -> assertedStatementsMap.get(r1, r2), () -> {
            AssertedStatements e = new AssertedStatements(r1, r2);
            assertedStatementsMap.put(e.id, e);
            return e;
        });
    }

    public static void runnerAssertedStatements(ReadGraphImpl graph, int r1, int r2, CacheEntry parent, ListenerBase listener, TripleIntProcedure procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.AssertedStatements, r1, r2);
        QueryCache cache = graph.processor.caches.get(r1);
        if (parent == null && listener == null && !shouldCache(graph, r1, r2)) {
            if (QueryCounters.ON) QueryCounters.uncached(AssertedStatements.class);
            AssertedStatements.computeForEach(graph, r1, r2, null, procedure);
            return;
        }
        AssertedStatements entry = cache.getOrCreateAssertedStatements(graph, r1, r2);
        TripleIntProcedure procedure_ = procedure != null ? procedure : emptyProcedureAssertedStatements;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> AssertedStatements.computeForEach(g, r1, r2, entry, procedure_));
    }

    static void remove(QueryProcessor processor, AssertedStatements entry) {
        QueryCache cache = processor.caches.get(entry.r1());
        synchronized (cache.assertedStatementsMap) {
            if (cache.assertedStatementsMap.get(entry.r1(), entry.r2()) == entry) cache.assertedStatementsMap.remove(entry.id);
        }
    }

    // Unary kinds are keyed by the resource r itself, both in the lookup and in the put.
    PrincipalTypes getOrCreatePrincipalTypes(int r) {
        return created(principalTypesMap, () -> principalTypesMap.get(r), () -> {
            PrincipalTypes e = new PrincipalTypes(r);
            principalTypesMap.put(r, e);
            return e;
        });
    }

    // Same claiming rules as for Objects, with r as the only key.
    PrincipalTypes getOrCreatePrincipalTypes(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, principalTypesMap, () -> principalTypesMap.get(r), () -> {
            PrincipalTypes e = new PrincipalTypes(r);
            principalTypesMap.put(r, e);
            return e;
        });
    }

    public static void runnerPrincipalTypes(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, IntProcedure procedure) throws DatabaseException {
        // Unary kinds pass 0 as the second key to the read guard.
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.PrincipalTypes, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(PrincipalTypes.class);
            PrincipalTypes.computeForEach(graph, r, null, procedure);
            return;
        }
        PrincipalTypes entry = cache.getOrCreatePrincipalTypes(graph, r);
        IntProcedure procedure_ = procedure != null ? procedure : emptyProcedurePrincipalTypes;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> PrincipalTypes.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, PrincipalTypes entry) {
        // For a unary entry id is the resource, so this finds the same partition that the runner
        // chose with caches.get(r).
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.principalTypesMap) {
            if (cache.principalTypesMap.get(entry.id) == entry) cache.principalTypesMap.remove(entry.id);
        }
    }

    DirectSuperRelations getOrCreateDirectSuperRelations(int r) {
        return created(directSuperRelationsMap, () -> directSuperRelationsMap.get(r), () -> {
            DirectSuperRelations e = new DirectSuperRelations(r);
            directSuperRelationsMap.put(r, e);
            return e;
        });
    }

    DirectSuperRelations getOrCreateDirectSuperRelations(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, directSuperRelationsMap, () -> directSuperRelationsMap.get(r), () -> {
            DirectSuperRelations e = new DirectSuperRelations(r);
            directSuperRelationsMap.put(r, e);
            return e;
        });
    }

    public static void runnerDirectSuperRelations(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, IntProcedure procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.DirectSuperRelations, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(DirectSuperRelations.class);
            DirectSuperRelations.computeForEach(graph, r, null, procedure);
            return;
        }
        DirectSuperRelations entry = cache.getOrCreateDirectSuperRelations(graph, r);
        IntProcedure procedure_ = procedure != null ? procedure : emptyProcedureDirectSuperRelations;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> DirectSuperRelations.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, DirectSuperRelations entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.directSuperRelationsMap) {
            if (cache.directSuperRelationsMap.get(entry.id) == entry) cache.directSuperRelationsMap.remove(entry.id);
        }
    }

    AssertedPredicates getOrCreateAssertedPredicates(int r) {
        return created(assertedPredicatesMap, () -> assertedPredicatesMap.get(r), () -> {
            AssertedPredicates e = new AssertedPredicates(r);
            assertedPredicatesMap.put(r, e);
            return e;
        });
    }

    AssertedPredicates getOrCreateAssertedPredicates(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, assertedPredicatesMap, () -> assertedPredicatesMap.get(r), () -> {
            AssertedPredicates e = new AssertedPredicates(r);
            assertedPredicatesMap.put(r, e);
            return e;
        });
    }

    public static void runnerAssertedPredicates(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, IntProcedure procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.AssertedPredicates, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(AssertedPredicates.class);
            AssertedPredicates.computeForEach(graph, r, null, procedure);
            return;
        }
        AssertedPredicates entry = cache.getOrCreateAssertedPredicates(graph, r);
        IntProcedure procedure_ = procedure != null ? procedure : emptyProcedureAssertedPredicates;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> AssertedPredicates.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, AssertedPredicates entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.assertedPredicatesMap) {
            if (cache.assertedPredicatesMap.get(entry.id) == entry) cache.assertedPredicatesMap.remove(entry.id);
        }
    }

    OrderedSet getOrCreateOrderedSet(int r) {
        return created(orderedSetMap, () -> orderedSetMap.get(r), () -> {
            OrderedSet e = new OrderedSet(r);
            orderedSetMap.put(r, e);
            return e;
        });
    }

    OrderedSet getOrCreateOrderedSet(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, orderedSetMap, () -> orderedSetMap.get(r), () -> {
            OrderedSet e = new OrderedSet(r);
            orderedSetMap.put(r, e);
            return e;
        });
    }

    public static void runnerOrderedSet(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, IntProcedure procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.OrderedSet, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(OrderedSet.class);
            OrderedSet.computeForEach(graph, r, null, procedure);
            return;
        }
        OrderedSet entry = cache.getOrCreateOrderedSet(graph, r);
        IntProcedure procedure_ = procedure != null ? procedure : emptyProcedureOrderedSet;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> OrderedSet.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, OrderedSet entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.orderedSetMap) {
            if (cache.orderedSetMap.get(entry.id) == entry) cache.orderedSetMap.remove(entry.id);
        }
    }

    Types getOrCreateTypes(int r) {
        return created(typesMap, () -> typesMap.get(r), () -> {
            Types e = new Types(r);
            typesMap.put(r, e);
            return e;
        });
    }

    Types getOrCreateTypes(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, typesMap, () -> typesMap.get(r), () -> {
            Types e = new Types(r);
            typesMap.put(r, e);
            return e;
        });
    }

    // From Types onward, the resource-keyed kinds deliver one value through an InternalProcedure
    // (an IntSet here) instead of a stream of ints; the empty default below is typed to match.
    public static void runnerTypes(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<IntSet> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.Types, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(Types.class);
            // Uncached, the IntSet goes straight to the procedure, and no entry keeps it for later
            // callers.
            Types.computeForEach(graph, r, null, procedure);
            return;
        }
        Types entry = cache.getOrCreateTypes(graph, r);
        InternalProcedure<IntSet> procedure_ = procedure != null ? procedure : emptyProcedureTypes;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> Types.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, Types entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.typesMap) {
            if (cache.typesMap.get(entry.id) == entry) cache.typesMap.remove(entry.id);
        }
    }

    SuperTypes getOrCreateSuperTypes(int r) {
        return created(superTypesMap, () -> superTypesMap.get(r), () -> {
            SuperTypes e = new SuperTypes(r);
            superTypesMap.put(r, e);
            return e;
        });
    }

    SuperTypes getOrCreateSuperTypes(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, superTypesMap, () -> superTypesMap.get(r), () -> {
            SuperTypes e = new SuperTypes(r);
            superTypesMap.put(r, e);
            return e;
        });
    }

    public static void runnerSuperTypes(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<IntSet> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.SuperTypes, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(SuperTypes.class);
            SuperTypes.computeForEach(graph, r, null, procedure);
            return;
        }
        SuperTypes entry = cache.getOrCreateSuperTypes(graph, r);
        InternalProcedure<IntSet> procedure_ = procedure != null ? procedure : emptyProcedureSuperTypes;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> SuperTypes.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, SuperTypes entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.superTypesMap) {
            if (cache.superTypesMap.get(entry.id) == entry) cache.superTypesMap.remove(entry.id);
        }
    }

    TypeHierarchy getOrCreateTypeHierarchy(int r) {
        return created(typeHierarchyMap, () -> typeHierarchyMap.get(r), () -> {
            TypeHierarchy e = new TypeHierarchy(r);
            typeHierarchyMap.put(r, e);
            return e;
        });
    }

    TypeHierarchy getOrCreateTypeHierarchy(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, typeHierarchyMap, () -> typeHierarchyMap.get(r), () -> {
            TypeHierarchy e = new TypeHierarchy(r);
            typeHierarchyMap.put(r, e);
            return e;
        });
    }

    public static void runnerTypeHierarchy(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<IntSet> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.TypeHierarchy, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(TypeHierarchy.class);
            TypeHierarchy.computeForEach(graph, r, null, procedure);
            return;
        }
        TypeHierarchy entry = cache.getOrCreateTypeHierarchy(graph, r);
        InternalProcedure<IntSet> procedure_ = procedure != null ? procedure : emptyProcedureTypeHierarchy;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> TypeHierarchy.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, TypeHierarchy entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.typeHierarchyMap) {
            if (cache.typeHierarchyMap.get(entry.id) == entry) cache.typeHierarchyMap.remove(entry.id);
        }
    }

    SuperRelations getOrCreateSuperRelations(int r) {
        return created(superRelationsMap, () -> superRelationsMap.get(r), () -> {
            SuperRelations e = new SuperRelations(r);
            superRelationsMap.put(r, e);
            return e;
        });
    }

    SuperRelations getOrCreateSuperRelations(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, superRelationsMap, () -> superRelationsMap.get(r), () -> {
            SuperRelations e = new SuperRelations(r);
            superRelationsMap.put(r, e);
            return e;
        });
    }

    public static void runnerSuperRelations(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<IntSet> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.SuperRelations, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(SuperRelations.class);
            SuperRelations.computeForEach(graph, r, null, procedure);
            return;
        }
        SuperRelations entry = cache.getOrCreateSuperRelations(graph, r);
        InternalProcedure<IntSet> procedure_ = procedure != null ? procedure : emptyProcedureSuperRelations;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> SuperRelations.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, SuperRelations entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.superRelationsMap) {
            if (cache.superRelationsMap.get(entry.id) == entry) cache.superRelationsMap.remove(entry.id);
        }
    }

    Predicates getOrCreatePredicates(int r) {
        return created(predicatesMap, () -> predicatesMap.get(r), () -> {
            Predicates e = new Predicates(r);
            predicatesMap.put(r, e);
            return e;
        });
    }

    Predicates getOrCreatePredicates(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, predicatesMap, () -> predicatesMap.get(r), () -> {
            Predicates e = new Predicates(r);
            predicatesMap.put(r, e);
            return e;
        });
    }

    public static void runnerPredicates(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<IntSet> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.Predicates, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(Predicates.class);
            Predicates.computeForEach(graph, r, null, procedure);
            return;
        }
        Predicates entry = cache.getOrCreatePredicates(graph, r);
        InternalProcedure<IntSet> procedure_ = procedure != null ? procedure : emptyProcedurePredicates;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> Predicates.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, Predicates entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.predicatesMap) {
            if (cache.predicatesMap.get(entry.id) == entry) cache.predicatesMap.remove(entry.id);
        }
    }

    DirectPredicates getOrCreateDirectPredicates(int r) {
        return created(directPredicatesMap, () -> directPredicatesMap.get(r), () -> {
            DirectPredicates e = new DirectPredicates(r);
            directPredicatesMap.put(r, e);
            return e;
        });
    }

    DirectPredicates getOrCreateDirectPredicates(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, directPredicatesMap, () -> directPredicatesMap.get(r), () -> {
            DirectPredicates e = new DirectPredicates(r);
            directPredicatesMap.put(r, e);
            return e;
        });
    }

    public static void runnerDirectPredicates(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<IntSet> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.DirectPredicates, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(DirectPredicates.class);
            DirectPredicates.computeForEach(graph, r, null, procedure);
            return;
        }
        DirectPredicates entry = cache.getOrCreateDirectPredicates(graph, r);
        InternalProcedure<IntSet> procedure_ = procedure != null ? procedure : emptyProcedureDirectPredicates;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> DirectPredicates.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, DirectPredicates entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.directPredicatesMap) {
            if (cache.directPredicatesMap.get(entry.id) == entry) cache.directPredicatesMap.remove(entry.id);
        }
    }

    ValueQuery getOrCreateValueQuery(int r) {
        return created(valueQueryMap, () -> valueQueryMap.get(r), () -> {
            ValueQuery e = new ValueQuery(r);
            valueQueryMap.put(r, e);
            return e;
        });
    }

    ValueQuery getOrCreateValueQuery(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, valueQueryMap, () -> valueQueryMap.get(r), () -> {
            ValueQuery e = new ValueQuery(r);
            valueQueryMap.put(r, e);
            return e;
        });
    }

    public static void runnerValueQuery(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<byte[]> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.ValueQuery, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(ValueQuery.class);
            ValueQuery.computeForEach(graph, r, null, procedure);
            return;
        }
        ValueQuery entry = cache.getOrCreateValueQuery(graph, r);
        // Each kind has its own empty default matching its procedure's type parameter, here
        // byte[].
        InternalProcedure<byte[]> procedure_ = procedure != null ? procedure : emptyProcedureValueQuery;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> ValueQuery.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, ValueQuery entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.valueQueryMap) {
            if (cache.valueQueryMap.get(entry.id) == entry) cache.valueQueryMap.remove(entry.id);
        }
    }

    RelationInfoQuery getOrCreateRelationInfoQuery(int r) {
        return created(relationInfoQueryMap, () -> relationInfoQueryMap.get(r), () -> {
            RelationInfoQuery e = new RelationInfoQuery(r);
            relationInfoQueryMap.put(r, e);
            return e;
        });
    }

    RelationInfoQuery getOrCreateRelationInfoQuery(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, relationInfoQueryMap, () -> relationInfoQueryMap.get(r), () -> {
            RelationInfoQuery e = new RelationInfoQuery(r);
            relationInfoQueryMap.put(r, e);
            return e;
        });
    }

    public static void runnerRelationInfoQuery(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<RelationInfo> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.RelationInfoQuery, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(RelationInfoQuery.class);
            RelationInfoQuery.computeForEach(graph, r, null, procedure);
            return;
        }
        RelationInfoQuery entry = cache.getOrCreateRelationInfoQuery(graph, r);
        InternalProcedure<RelationInfo> procedure_ = procedure != null ? procedure : emptyProcedureRelationInfoQuery;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> RelationInfoQuery.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, RelationInfoQuery entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.relationInfoQueryMap) {
            if (cache.relationInfoQueryMap.get(entry.id) == entry) cache.relationInfoQueryMap.remove(entry.id);
        }
    }

    ChildMap getOrCreateChildMap(int r) {
        return created(childMapMap, () -> childMapMap.get(r), () -> {
            ChildMap e = new ChildMap(r);
            childMapMap.put(r, e);
            return e;
        });
    }

    ChildMap getOrCreateChildMap(ReadGraphImpl graph, int r) throws DatabaseException {
        return claim(graph, childMapMap, () -> childMapMap.get(r), () -> {
            ChildMap e = new ChildMap(r);
            childMapMap.put(r, e);
            return e;
        });
    }

    // ChildMap's single value is an ObjectResourceIdMap with String keys, delivered through
    // InternalProcedure like the other value kinds.
    public static void runnerChildMap(ReadGraphImpl graph, int r, CacheEntry parent, ListenerBase listener, InternalProcedure<ObjectResourceIdMap<String>> procedure) throws DatabaseException {
        if (graph.readGuard != null) graph = graph.readGuard.check(graph, DelayedReadGuard.Kind.ChildMap, r, 0);
        QueryCache cache = graph.processor.caches.get(r);
        if (parent == null && listener == null && !shouldCache(graph, r)) {
            if (QueryCounters.ON) QueryCounters.uncached(ChildMap.class);
            ChildMap.computeForEach(graph, r, null, procedure);
            return;
        }
        ChildMap entry = cache.getOrCreateChildMap(graph, r);
        InternalProcedure<ObjectResourceIdMap<String>> procedure_ = procedure != null ? procedure : emptyProcedureChildMap;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> ChildMap.computeForEach(g, r, entry, procedure_));
    }

    static void remove(QueryProcessor processor, ChildMap entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.childMapMap) {
            if (cache.childMapMap.get(entry.id) == entry) cache.childMapMap.remove(entry.id);
        }
    }

    // Keyed by a String rather than a resource, so the map lookup and put both use the string
    // itself.
    URIToResource getOrCreateURIToResource(String id) {
        return created(uRIToResourceMap, () -> uRIToResourceMap.get(id), () -> {
            URIToResource e = new URIToResource(id);
            uRIToResourceMap.put(id, e);
            return e;
        });
    }

    URIToResource getOrCreateURIToResource(ReadGraphImpl graph, String id) throws DatabaseException {
        return claim(graph, uRIToResourceMap, () -> uRIToResourceMap.get(id), () -> {
            URIToResource e = new URIToResource(id);
            uRIToResourceMap.put(id, e);
            return e;
        });
    }

    // Unlike the resource-keyed kinds, this runner makes no read guard check, so graph is not
    // reassigned in this method.
    public static void runnerURIToResource(ReadGraphImpl graph, String id, CacheEntry parent, ListenerBase listener, InternalProcedure<Integer> procedure) throws DatabaseException {
        // caches.get is given the string, so the partition is chosen by the string rather than by
        // a resource.
        QueryCache cache = graph.processor.caches.get(id);
        // The cast makes the call bind to the shouldCache overload that takes an Object.
        if (parent == null && listener == null && !shouldCache(graph, (Object) id)) {
            if (QueryCounters.ON) QueryCounters.uncached(URIToResource.class);
            URIToResource.computeForEach(graph, id, null, procedure);
            return;
        }
        URIToResource entry = cache.getOrCreateURIToResource(graph, id);
        InternalProcedure<Integer> procedure_ = procedure != null ? procedure : emptyProcedureURIToResource;
        ReadGraphImpl g = graph;
        run(graph, entry, parent, listener, procedure_, () -> URIToResource.computeForEach(g, id, entry, procedure_));
    }

    static void remove(QueryProcessor processor, URIToResource entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.uRIToResourceMap) {
            if (cache.uRIToResourceMap.get(entry.id) == entry) cache.uRIToResourceMap.remove(entry.id);
        }
    }

    ExternalReadEntry<?> getOrCreateExternalReadEntry(ExternalRead<?> id) {
        // The map's result is cast to ExternalReadEntry<?> so that the lookUp supplier yields the
        // entry type that claim and created expect.
        return created(externalReadEntryMap, () -> (ExternalReadEntry<?>) externalReadEntryMap.get(id), () -> {
            ExternalReadEntry<?> e = new ExternalReadEntry<>(id);
            externalReadEntryMap.put(id, e);
            return e;
        });
    }

    ExternalReadEntry<?> getOrCreateExternalReadEntry(ReadGraphImpl graph, ExternalRead<?> id) throws DatabaseException {
        return claim(graph, externalReadEntryMap, () -> (ExternalReadEntry<?>) externalReadEntryMap.get(id), () -> {
            ExternalReadEntry<?> e = new ExternalReadEntry<>(id);
            externalReadEntryMap.put(id, e);
            return e;
        });
    }

    // ExternalRead keys get no read guard check either, and their procedure is a raw
    // AsyncProcedure.
    public static void runnerExternalReadEntry(ReadGraphImpl graph, ExternalRead<?> id, CacheEntry parent, ListenerBase listener, AsyncProcedure procedure) throws DatabaseException {
        QueryCache cache = graph.processor.caches.get(id);
        if (parent == null && listener == null && !shouldCache(graph, (Object) id)) {
            if (QueryCounters.ON) QueryCounters.uncached(ExternalReadEntry.class);
            // Uncached external reads compute with a null entry, so nothing is kept for later
            // callers.
            ExternalReadEntry.computeForEach(graph, id, null, procedure);
            return;
        }
        ExternalReadEntry<?> entry = cache.getOrCreateExternalReadEntry(graph, id);
        AsyncProcedure procedure_ = procedure != null ? procedure : emptyProcedureExternalReadEntry;
        ReadGraphImpl g = graph;
        // The entry is cast to the raw ExternalReadEntry so that it fits computeForEach alongside
        // the raw procedure; the class-level annotation suppresses the raw and unchecked warnings
        // this causes.
        run(graph, entry, parent, listener, procedure_, () -> ExternalReadEntry.computeForEach(g, id, (ExternalReadEntry) entry, procedure_));
    }

    static void remove(QueryProcessor processor, ExternalReadEntry<?> entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.externalReadEntryMap) {
            if (cache.externalReadEntryMap.get(entry.id) == entry) cache.externalReadEntryMap.remove(entry.id);
        }
    }

    // Only a claiming getter exists for MultiReadEntry in this class, so within it these entries
    // are created only through runnerMultiReadEntry.
    MultiReadEntry<?> getOrCreateMultiReadEntry(ReadGraphImpl graph, MultiRead<?> id) throws DatabaseException {
        return claim(graph, multiReadEntryMap, () -> multiReadEntryMap.get(id), () -> {
            MultiReadEntry<?> e = new MultiReadEntry<>(id);
            multiReadEntryMap.put(id, e);
            return e;
        });
    }

    public static void runnerMultiReadEntry(ReadGraphImpl graph, MultiRead<?> id, CacheEntry parent, ListenerBase listener, SyncMultiProcedure procedure) throws DatabaseException {
        QueryCache cache = graph.processor.caches.get(id);
        // Here the empty default is applied before the uncached branch, so QueryProcessor.perform
        // also gets the default in place of null, unlike the resource kinds, whose uncached path
        // passes the caller's procedure as it is.
        SyncMultiProcedure procedure_ = procedure != null ? procedure : emptyProcedureMultiReadEntry;
        if (parent == null && listener == null && !shouldCache(graph, (Object) id)) {
            if (QueryCounters.ON) QueryCounters.uncached(MultiReadEntry.class);
            // Without caching, the request runs through QueryProcessor.perform rather than through
            // a computeForEach method.
            QueryProcessor.perform(id, graph, procedure_);
            return;
        }
        MultiReadEntry<?> entry = cache.getOrCreateMultiReadEntry(graph, id);
        // cache.performQuery computes into the claimed entry; graph is captured directly because
        // this method never reassigns it.
        run(graph, entry, parent, listener, procedure_, () -> cache.performQuery(graph, id, entry, procedure_));
    }

    static void remove(QueryProcessor processor, MultiReadEntry<?> entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.multiReadEntryMap) {
            if (cache.multiReadEntryMap.get(entry.id) == entry) cache.multiReadEntryMap.remove(entry.id);
        }
    }

    AsyncMultiReadEntry<?> getOrCreateAsyncMultiReadEntry(ReadGraphImpl graph, AsyncMultiRead<?> id) throws DatabaseException {
        return claim(graph, asyncMultiReadEntryMap, () -> asyncMultiReadEntryMap.get(id), () -> {
            AsyncMultiReadEntry<?> e = new AsyncMultiReadEntry<>(id);
            asyncMultiReadEntryMap.put(id, e);
            return e;
        });
    }

    public static void runnerAsyncMultiReadEntry(ReadGraphImpl graph, AsyncMultiRead<?> id, CacheEntry parent, ListenerBase listener, AsyncMultiProcedure procedure) throws DatabaseException {
        QueryCache cache = graph.processor.caches.get(id);
        // As for MultiRead, the default procedure is set before the uncached branch, so both paths
        // get a procedure object.
        AsyncMultiProcedure procedure_ = procedure != null ? procedure : emptyProcedureAsyncMultiReadEntry;
        if (parent == null && listener == null && !shouldCache(graph, (Object) id)) {
            if (QueryCounters.ON) QueryCounters.uncached(AsyncMultiReadEntry.class);
            QueryProcessor.perform(id, graph, procedure_);
            return;
        }
        AsyncMultiReadEntry<?> entry = cache.getOrCreateAsyncMultiReadEntry(graph, id);
        // performQuery is called here with an AsyncMultiRead key and an AsyncMultiProcedure,
        // computing into the claimed entry.
        run(graph, entry, parent, listener, procedure_, () -> cache.performQuery(graph, id, entry, procedure_));
    }

    static void remove(QueryProcessor processor, AsyncMultiReadEntry<?> entry) {
        QueryCache cache = processor.caches.get(entry.id);
        synchronized (cache.asyncMultiReadEntryMap) {
            // Same identity check as the other removes: a later entry under this request key is
            // left in place.
            if (cache.asyncMultiReadEntryMap.get(entry.id) == entry) cache.asyncMultiReadEntryMap.remove(entry.id);
        }
    }

}
