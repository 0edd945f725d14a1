/*
 * Collects per-write counters about how updates propagate through the query cache, switched on by
 * a system property. The update calls set a dirty flag that flush points consume;
 * propagationBegins and propagationEnded bracket timing, distinct keys and the seed split; the
 * walk callbacks record walked entries and caller edges that walkEnded resolves into in-cone and
 * outside counts; immediate, check and checked count recomputes and notification outcomes.
 * writeEnded posts everything to the QueryStats totals, appends a CSV row when a file is
 * configured, and resets the per-write state through clearRow. seed only classifies entries after
 * propagationBegins has built claimedPredicates and before seedingEnded or propagationEnded drops
 * it. Static helpers count uncached reads by wrapping their procedures, and dump reports the
 * global seed totals and the costliest subjects.
 */
package org.daldaren.db.impl.query;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;
import org.daldaren.db.request.DelayedWrite;
import org.daldaren.db.request.DelayedWriteResult;
import org.daldaren.db.request.WriteOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-write counters of the query propagation. At the end of every write the
 * counts are added to the {@link QueryStats} totals, optionally written as one
 * row of a CSV file, and cleared.
 */
public final class QueryCounters {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryCounters.class);

    /**
     * System property that switches the counters on.
     */
    public static final String PROPERTY = "org.daldaren.db.queryCounters";
    /**
     * System property naming the CSV file of the per-write rows. When not set,
     * only the totals are counted.
     */
    public static final String FILE_PROPERTY = "org.daldaren.db.queryCounters.file";

    /**
     * Read once at class initialisation through Boolean.getBoolean, so it is true only when the
     * property is the string "true", ignoring case, and changing the property later has no effect.
     */
    public static final boolean ON = Boolean.getBoolean(PROPERTY);

    /**
     * Outcomes of a write's row.
     */
    public static final String COMMIT = "commit";
    public static final String CANCEL = "cancel";
    public static final String STOP = "stop";

    /**
     * Indexes into seeds, seedsNotChanged and SEED_NAMES; the order must match the seed column
     * pairs of HEADER and the rows of the totals table in dump.
     */
    static final int SEED_EQ = 0;
    static final int SEED_SUPER = 1;
    static final int SEED_UNKNOWN = 2;
    static final int SEED_OTHER = 3;

    private static final String[] SEED_NAMES =
            {"eq", "super", "unknown", "other"};

    private final QueryProcessor processor;

    /**
     * Row number, incremented in endRow before the row is written, so the first row is 1; clearRow
     * does not reset it.
     */
    private long seq;

    // Claims, denies and value sets; the noop ones are also counted apart.
    private long claims, denies, values;
    private long noopClaims, noopDenies, noopValues;

    // Propagations in the body and in the commit, flush points, and the
    // time spent propagating.
    private long propBody, propCommit, flushPoints, propNs;
    // Elements scheduled for propagation.
    private long scheduled;
    // Distinct keys scheduled in this write.
    private final TLongHashSet objectKeys = new TLongHashSet();
    private final TIntHashSet valueKeys = new TIntHashSet();
    private final TIntHashSet invalidateKeys = new TIntHashSet();

    private long nestedReplays;
    private long nestedReplayClaims;
    /**
     * Above zero while inside a nested replay; every claim, deny and value set made then also
     * counts in nestedReplayClaims. clearRow sets it back to 0 so an unbalanced replay cannot
     * carry into the next write.
     */
    private int nestedDepth;

    // The backward walk.
    private long walked, walkedDiscarded, removed, refuted;
    // Walked entries split by whether they reach a listened entry, see walkEnded.
    private long inCone, outside;
    private long pushes, getParents, getParentsCopied;
    private long discardedSkipped, discardedPruned;
    // Refuted entries walked again in the same write.
    private long revisits;
    /**
     * Refuted re-walks are counted either here or in revisits, as chosen in visit.
     */
    private long walkOnceHits;

    // Immediate recomputes and the checks of the notification phase.
    private long immediates, immediatesNotChanged;
    private long immediateElements;
    private long checks, checksReady, checksNotChanged;
    private long deliveries;
    // Seeds by SEED_* split, and those whose compare found nothing changed.
    private final long[] seeds = new long[4];
    private final long[] seedsNotChanged = new long[4];
    /**
     * Zero means the commit has not begun in this write; propagationBegins uses this to count a
     * propagation as body or commit, and endRow to report commitNs as 0.
     */
    private long commitStart;
    /**
     * A write that ends without commitBegins supplying an outcome is reported as STOP, since
     * clearRow restores this default.
     */
    private String outcome = STOP;

    /**
     * All these maps compare entries by identity. walkedInWrite, immediateRecomputes and seedSplit
     * last the whole write and are cleared by clearRow; walk and pushedBy last one outermost walk
     * and are cleared by walkEnded.
     */
    private final IdentityHashMap<CacheEntry, Boolean> walkedInWrite = new IdentityHashMap<CacheEntry, Boolean>();
    private final IdentityHashMap<CacheEntry, Recomputes> immediateRecomputes = new IdentityHashMap<CacheEntry, Recomputes>();
    private final IdentityHashMap<CacheEntry, Integer> seedSplit = new IdentityHashMap<CacheEntry, Integer>();
    private final IdentityHashMap<CacheEntry, Boolean> walk = new IdentityHashMap<CacheEntry, Boolean>();
    /**
     * For each walked entry, the callers that pushed it, duplicates kept; walkEnded follows these
     * edges from listened entries to mark the cone.
     */
    private final IdentityHashMap<CacheEntry, List<CacheEntry>> pushedBy = new IdentityHashMap<CacheEntry, List<CacheEntry>>();
    /**
     * Nesting depth of walks; only the walkEnded that brings it back to zero resolves the cone.
     */
    private int walkDepth;

    // Set by every update, cleared at a flush point.
    private volatile boolean dirty;

    /**
     * While true, lookUp does not flush, so updates made during a propagation stay pending until
     * the next flush point.
     */
    private boolean propagating;
    /**
     * Nested propagationBegins calls only raise this; counting, timing and seeding happen for the
     * outermost call alone.
     */
    private int propagationDepth;
    private long propagationStart;
    /**
     * Subject to claimed predicates of the current propagation; null outside the span from
     * propagationBegins to seedingEnded or propagationEnded, which makes seed a no-op.
     */
    private TIntObjectHashMap<TIntHashSet> claimedPredicates;
    // Per subject {recomputes, elements read} of the immediate
    // Objects/DirectObjects/Statements recomputes.
    private final TIntObjectHashMap<long[]> subjectCost = new TIntObjectHashMap<long[]>();

    /**
     * Opened lazily by csv(); csvFailed also becomes true when no file is configured, so the
     * property is examined only once.
     */
    private BufferedWriter csv;
    private boolean csvFailed;
    /**
     * Only suppresses repeated warnings in writeEnded; it is never reset.
     */
    private boolean failed;

    // The procedure wrappers keep their target in a field named procedure or
    // listener.
    private static final String WRAPPERS = "org.daldaren.db.common.procedure.wrapper.";
    /**
     * Looks up the wrapped-target field once per class and caches it; classes outside the wrapper
     * package, or with neither field reachable, map to null, which unwrap treats as the base
     * listener.
     */
    private static final ClassValue<Field> WRAPPED = new ClassValue<Field>() {
        @Override
        protected Field computeValue(Class<?> type) {
            if (!type.getName().startsWith(WRAPPERS)) return null;
            // procedure is tried before listener; the first field found and made accessible wins.
            for (String name : new String[] {"procedure", "listener"}) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // RuntimeException as well: under a security manager
                    // setAccessible throws SecurityException
                }
            }
            return null;
        }
    };

    // The CSV header; writeRow appends the columns in this order.
    static final String HEADER = "seq,request,outcome,delayed,writeOnly,nestedReplays,nestedReplayClaims,"
            + "claims,denies,values,noopClaims,noopDenies,noopValues,"
            + "propBody,propCommit,lz3,propNs,commitNs,scheduled,distinctObjectKeys,distinctValueKeys,distinctInvalidates,"
            + "walked,walkedDiscarded,removed,refuted,inCone,outside,pushes,getParents,getParentsCopied,"
            + "discardedSkipped,discardedPruned,revisits,immediates,immediatesNotChanged,immediateMax,immediateMaxClass,"
            + "immediateElements,checks,checksReady,checksNotChanged,deliveries,"
            + "seedEq,seedEqNC,seedSuper,seedSuperNC,seedUnknown,seedUnknownNC,seedOther,seedOtherNC,"
            + "walkOnceHits";

    /**
     * The processor gives access to the caches, read by split, and to the listeners, read by
     * visit.
     */
    QueryCounters(QueryProcessor processor) {
        this.processor = processor;
    }

    // --------------------------------------------------------------------
    //
    // The write path.
    //
    // --------------------------------------------------------------------

    public void claimed(boolean noop) {
        claims++;
        if (noop) noopClaims++;
        if (nestedDepth > 0) nestedReplayClaims++;
        // Written without a lock; volatile so a flush point on another thread sees it.
        dirty = true;
    }

    public void denied(boolean noop) {
        denies++;
        if (noop) noopDenies++;
        if (nestedDepth > 0) nestedReplayClaims++;
        dirty = true;
    }

    public void valueSet(boolean noop) {
        values++;
        if (noop) noopValues++;
        if (nestedDepth > 0) nestedReplayClaims++;
        dirty = true;
    }

    /**
     * An end without a matching begin is ignored, so the depth never goes below zero.
     */
    public void nestedReplay(boolean begins) {
        if (begins) {
            nestedReplays++;
            nestedDepth++;
        } else if (nestedDepth > 0) {
            nestedDepth--;
        }
    }

    /**
     * Marks the start of the commit of the current write, with its outcome
     * when given.
     */
    public void commitBegins(String outcome) {
        if (outcome != null) this.outcome = outcome;
        // Only the first commitBegins of a write sets the start, so commitNs measures from the
        // earliest commit begin even if it is called again.
        if (commitStart == 0L) commitStart = System.nanoTime();
        // Closes the dirty period of the body, so updates made before and after the commit begins
        // count as separate flush points.
        flushPoint();
    }

    /**
     * Ends the row of the current write. If counting fails, the partially
     * filled row is cleared instead, so that it cannot leak into the next one.
     */
    public void writeEnded(Object request) {
        // Catches Throwable, Errors included, so the failure never reaches the write; only the
        // first failure is logged because failed is never cleared.
        try {
            endRow(request);
        } catch (Throwable t) {
            if (!failed) LOGGER.warn("The query counters failed at the end of a write: its row is dropped", t);
            failed = true;
            try {
                clearRow();
            } catch (Throwable e) {
                // ignored: the row is dropped anyway
            }
        }
    }

    private void endRow(Object request) {
        // Counts a still pending dirty period in this row rather than in the next write's.
        flushPoint();

        long commitNs = commitStart != 0L ? System.nanoTime() - commitStart : 0L;
        seq++;

        // Each entry's recompute count goes into a size bucket, and the largest is kept with its
        // class; with strict greater-than a tie keeps the first seen, and identity map order is
        // unspecified. Example: counts 1, 5 and 2 go to buckets 0, 2 and 1, and max becomes 5.
        int max = 0;
        Class<?> maxClass = null;
        for (Recomputes e : immediateRecomputes.values()) {
            int n = e.n;
            Class<?> c = e.c;
            QueryStats.IMMEDIATE_BUCKETS[bucket(n)].inc(c);
            if (n > max) {
                max = n;
                maxClass = c;
            }
        }

        // A null request is reported as "-", and both instanceof tests are false for it.
        String requestClass = request != null ? request.getClass().getName() : "-";
        boolean delayed = request instanceof DelayedWrite || request instanceof DelayedWriteResult;
        boolean writeOnly = request instanceof WriteOnly;

        // Sum of three set sizes, so a key present in both the value and invalidate sets counts
        // twice; for example 3 object keys, 2 value keys and 1 invalidate give 6.
        long distinct = objectKeys.size() + valueKeys.size() + invalidateKeys.size();

        // Totals posted once per write, then the row.
        QueryStats.Counter.QC_WRITES.add(1L);
        // Totals are posted before the CSV row, so they are counted even when no file is
        // configured or writing fails.
        QueryStats.Counter.QC_CLAIMS.add(claims);
        QueryStats.Counter.QC_DENIES.add(denies);
        QueryStats.Counter.QC_VALUES.add(values);
        QueryStats.Counter.QC_NOOP_CLAIMS.add(noopClaims);
        QueryStats.Counter.QC_NOOP_DENIES.add(noopDenies);
        QueryStats.Counter.QC_NOOP_VALUES.add(noopValues);
        QueryStats.Counter.QC_PROP_BODY.add(propBody);
        QueryStats.Counter.QC_PROP_COMMIT.add(propCommit);
        QueryStats.Counter.QC_LZ3.add(flushPoints);
        QueryStats.Counter.QC_PROP_NS.add(propNs);
        QueryStats.Counter.QC_COMMIT_NS.add(commitNs);
        QueryStats.Counter.QC_SCHEDULED.add(scheduled);
        QueryStats.Counter.QC_DISTINCT.add(distinct);
        QueryStats.Counter.QC_NESTED_REPLAYS.add(nestedReplays);
        QueryStats.Counter.QC_NESTED_REPLAY_CLAIMS.add(nestedReplayClaims);
        QueryStats.Counter.QC_WALKED.add(walked);
        QueryStats.Counter.QC_WALKED_DISCARDED.add(walkedDiscarded);
        QueryStats.Counter.QC_REMOVED.add(removed);
        QueryStats.Counter.QC_REFUTED.add(refuted);
        QueryStats.Counter.QC_IN_CONE.add(inCone);
        QueryStats.Counter.QC_OUTSIDE.add(outside);
        QueryStats.Counter.QC_PUSHES.add(pushes);
        QueryStats.Counter.QC_GET_PARENTS.add(getParents);
        QueryStats.Counter.QC_GET_PARENTS_COPIED.add(getParentsCopied);
        QueryStats.Counter.QC_DISCARDED_SKIPPED.add(discardedSkipped);
        QueryStats.Counter.QC_DISCARDED_PRUNED.add(discardedPruned);
        QueryStats.Counter.QC_REVISITS.add(revisits);
        QueryStats.Counter.QC_WALK_ONCE_HITS.add(walkOnceHits);

        QueryStats.Counter.QC_IMMEDIATES.add(immediates);
        QueryStats.Counter.QC_IMMEDIATES_NC.add(immediatesNotChanged);
        QueryStats.Counter.QC_IMMEDIATE_ELEMENTS.add(immediateElements);

        QueryStats.Counter.QC_CHECKS.add(checks);
        QueryStats.Counter.QC_CHECKS_READY.add(checksReady);
        QueryStats.Counter.QC_CHECKS_NC.add(checksNotChanged);
        QueryStats.Counter.QC_DELIVERIES.add(deliveries);

        QueryStats.Counter.QC_SEED_EQ.add(seeds[SEED_EQ]);
        QueryStats.Counter.QC_SEED_EQ_NC.add(seedsNotChanged[SEED_EQ]);
        QueryStats.Counter.QC_SEED_SUPER.add(seeds[SEED_SUPER]);
        QueryStats.Counter.QC_SEED_SUPER_NC.add(seedsNotChanged[SEED_SUPER]);
        QueryStats.Counter.QC_SEED_UNKNOWN.add(seeds[SEED_UNKNOWN]);
        QueryStats.Counter.QC_SEED_UNKNOWN_NC.add(seedsNotChanged[SEED_UNKNOWN]);
        QueryStats.Counter.QC_SEED_OTHER.add(seeds[SEED_OTHER]);
        QueryStats.Counter.QC_SEED_OTHER_NC.add(seedsNotChanged[SEED_OTHER]);

        writeRow(requestClass, delayed, writeOnly, distinct, commitNs, max, maxClass);
        // Reached only when everything above succeeded; otherwise writeEnded clears the row.
        clearRow();
    }

    /**
     * A flush point for pending updates, unless a propagation is running.
     */
    void lookUp() {
        // A pending dirty flag stays set during a propagation and is consumed by the next flush
        // point after it.
        if (dirty && !propagating) flushPoint();
    }

    /**
     * Synchronized so that flushPoints counts a dirty period once even if two flush points meet. dirty is
     * volatile because the update calls do not lock.
     */
    private synchronized void flushPoint() {
        // Example: three claims, then lookUp, then commitBegins give one flush point, because the
        // second call finds dirty already false.
        if (dirty) {
            dirty = false;
            flushPoints++;
        }
    }

    // --------------------------------------------------------------------
    //
    // Propagation.
    //
    // --------------------------------------------------------------------

    void propagationBegins(ObjectUpdateSet objects, ValueUpdateSet valueUpdates,
                           ValueUpdateSet invalidates, int primitives) {

        // Post-increment: only the call that finds the depth at zero goes on.
        if (propagationDepth++ > 0) return;
        propagating = true;

        // Element count including primitives, which have no keys recorded in the distinct sets.
        int n = objects.size() + valueUpdates.size() + invalidates.size() + primitives;
        if (n == 0) {
            // Nothing scheduled: neither timed nor counted.
            propagationStart = 0L;
            return;
        }

        propagationStart = System.nanoTime();
        // Counts as a commit propagation once commitBegins has run in this write, otherwise as a
        // body one.
        if (commitStart != 0L) propCommit++; else propBody++;
        scheduled += n;

        // The sets keep each key once per write, so a key scheduled by several propagations adds
        // to distinct only once.
        objects.forEach(k -> { objectKeys.add(k); return true; });
        valueUpdates.forEach(k -> { valueKeys.add(k); return true; });
        invalidates.forEach(k -> { invalidateKeys.add(k); return true; });

        if (objects.size() > 0) {
            // The claimed predicates per subject, for the seed split.
            claimedPredicates = new TIntObjectHashMap<TIntHashSet>();
            objects.forEach(k -> {
                // Each object key holds the subject in its high 32 bits and the predicate in its
                // low 32 bits; for subject 5 and predicate 7 the key is (5 << 32) | 7, which
                // splits back into s = 5 and p = 7.
                int s = (int) (k >>> 32);
                int p = (int) (k & 0xFFFFFFFFL);
                TIntHashSet ps = claimedPredicates.get(s);
                if (ps == null) claimedPredicates.put(s, ps = new TIntHashSet(2));
                ps.add(p);
                return true;
            });
        }
    }

    /**
     * After seeding, later seed calls in the same propagation return early.
     */
    void seedingEnded() {
        claimedPredicates = null;
    }

    void propagationEnded() {
        // An extra end with the depth already at zero drops it to -1, which is not above zero, and
        // it is then reset to 0.
        if (--propagationDepth > 0) return;
        propagationDepth = 0;
        propagating = false;
        claimedPredicates = null;
        if (propagationStart != 0L) propNs += System.nanoTime() - propagationStart;
        propagationStart = 0L;
    }

    /**
     * Classifies an Objects/Statements seed by how its predicate relates to
     * the predicates claimed for its subject.
     */
    void seed(CacheEntry entry) {
        TIntObjectHashMap<TIntHashSet> map = claimedPredicates;
        // No claimed predicates means this propagation had no object updates, or seeding has
        // ended.
        if (map == null) return;
        if (!(entry instanceof Objects || entry instanceof Statements)) return;

        // r1 is looked up as the subject and r2 compared as the predicate, matching the key split
        // in propagationBegins.
        BinaryQuery<?> q = (BinaryQuery<?>) entry;
        int split = split(map.get(q.r1()), q.r2());
        seeds[split]++;
        // Remembered so that compared can credit a later NOT_CHANGED to this split; seeding the
        // same entry twice counts it twice and keeps the last split.
        seedSplit.put(entry, split);
    }

    /**
     * Order of the checks: no claims for the subject gives UNKNOWN, the exact predicate gives EQ,
     * a ready super-relation set of any claimed predicate containing q gives SUPER, otherwise
     * UNKNOWN if some claimed predicate's set was absent or not ready, else OTHER. Example: claims
     * {7, 9} and q = 3, with 7 not ready and 9 ready without 3, give UNKNOWN; SUPER returns at
     * once, so it wins over an unready set.
     */
    private int split(TIntHashSet claimed, int q) {
        if (claimed == null) return SEED_UNKNOWN;
        if (claimed.contains(q)) return SEED_EQ;

        boolean unknown = false;
        for (int p : claimed.toArray()) {
            SuperRelations sr = processor.caches.peekSuperRelations(p);
            if (sr == null || !sr.isReady()) {
                unknown = true;
                continue;
            }
            Object v = sr.getResult();
            if (v instanceof IntSet && ((IntSet) v).contains(q)) return SEED_SUPER;
        }
        return unknown ? SEED_UNKNOWN : SEED_OTHER;
    }

    // --------------------------------------------------------------------
    //
    // Part 1: the backward walk.
    //
    // --------------------------------------------------------------------

    void walkBegins() {
        walkDepth++;
    }

    /**
     * Counts an entry offered by the walk and records the caller that pushed
     * it.
     */
    void visit(UpdateEntry e) {
        CacheEntry entry = e.entry;
        // Counted before the discard test, so pushes include callers of discarded entries.
        if (e.caller != null) pushes++;

        if (entry.isDiscarded()) {
            walkedDiscarded++;
            return;
        }

        walked++;
        // A revisit needs both a previous visit in this write and the entry being refuted now.
        if (walkedInWrite.put(entry, Boolean.TRUE) != null && entry.isRefuted()) {
            if (QueryProcessor.WALK_ONCE && QueryProcessor.isWalked(entry)) walkOnceHits++; else revisits++;
        }

        // Once an entry was seen with a listener, it stays marked.
        if (!walk.containsKey(entry) || !walk.get(entry).booleanValue()) {
            // Queried again while the mark is false, so an entry that gains a listener later in
            // the walk becomes marked.
            walk.put(entry, Boolean.valueOf(processor.listening.hasListener(entry)));
        }
        if (e.caller != null) {
            List<CacheEntry> children = pushedBy.get(entry);
            if (children == null) pushedBy.put(entry, children = new ArrayList<CacheEntry>(2));
            children.add(e.caller);
        }
    }

    /**
     * At the end of the outermost walk, counts the walked entries reachable
     * from a listened entry over the recorded caller edges as in the cone,
     * and the rest as outside.
     */
    void walkEnded() {
        if (--walkDepth > 0) return;

        // Depth-first marking from every listened entry along entry-to-caller edges. Example: A
        // listened with callers [B], B with callers [C], and D unlisted with no edge to them: A, B
        // and C are marked, and only D counts as outside.
        IdentityHashMap<CacheEntry, Boolean> marked = new IdentityHashMap<CacheEntry, Boolean>();
        ArrayDeque<CacheEntry> stack = new ArrayDeque<CacheEntry>();
        for (Map.Entry<CacheEntry, Boolean> e : walk.entrySet()) {
            // put returns null only on first insertion, so each entry is stacked once, which also
            // ends cycles.
            if (e.getValue().booleanValue() && marked.put(e.getKey(), Boolean.TRUE) == null) stack.push(e.getKey());
        }
        while (!stack.isEmpty()) {
            List<CacheEntry> children = pushedBy.get(stack.pop());
            if (children == null) continue;
            for (CacheEntry c : children) {
                if (marked.put(c, Boolean.TRUE) == null) stack.push(c);
            }
        }

        // Only walked entries are counted; a marked caller that was never walked adds nothing.
        for (CacheEntry e : walk.keySet()) {
            if (marked.containsKey(e)) inCone++; else outside++;
        }

        walk.clear();
        pushedBy.clear();
    }

    void removed() {
        removed++;
    }

    void refuted() {
        refuted++;
    }

    void getParents(int copied) {
        getParents++;
        getParentsCopied += copied;
    }

    void discardedSkipped() {
        discardedSkipped++;
    }

    void discardedPruned(int n) {
        discardedPruned += n;
    }

    /**
     * Counts an immediate recompute of an entry; raced ones are skipped.
     */
    void immediate(CacheEntry entry, Object newValue) {
        // Raced results are skipped before any count, including the per-class totals.
        if (newValue == QueryProcessor.RACED) return;
        immediates++;
        Class<?> c = classOf(entry);
        QueryStats.IMMEDIATE_BY_CLASS.inc(c);
        boolean notChanged = newValue == ListenerEntry.NOT_CHANGED;
        if (notChanged) {
            immediatesNotChanged++;
            QueryStats.IMMEDIATE_NC_BY_CLASS.inc(c);
        }

        // Per-entry count for endRow's max and buckets; the class recorded is the one of the first
        // recompute.
        Recomputes n = immediateRecomputes.get(entry);
        if (n == null) immediateRecomputes.put(entry, n = new Recomputes(c));
        n.n++;

        compared(entry, notChanged);

        // The elements read by the recompute, also summed per subject.
        if (entry instanceof Objects || entry instanceof DirectObjects || entry instanceof Statements) {
            // Size is read from the entry's current result and is 0 unless it is an IntArray.
            Object result = ((CacheEntryBase) entry).getResult();
            int size = (result instanceof IntArray) ? ((IntArray) result).size() : 0;
            immediateElements += size;
            int s = ((BinaryQuery<?>) entry).r1();
            // Locked because dump and subjectCost(int) read the same map; clearRow never clears
            // it, so costs add up across writes.
            synchronized (subjectCost) {
                long[] cost = subjectCost.get(s);
                if (cost == null) subjectCost.put(s, cost = new long[2]);
                cost[0]++;
                cost[1] += size;
            }
        }
    }

    // --------------------------------------------------------------------
    //
    // Part 2: the notification phase inside the write.
    //
    // --------------------------------------------------------------------

    private void compared(CacheEntry entry, boolean notChanged) {
        // Only NOT_CHANGED outcomes of seeded entries count; both immediate and checked call this,
        // so one seeded entry can add more than once.
        if (!notChanged || seedSplit.isEmpty()) return;
        Integer split = seedSplit.get(entry);
        if (split != null) seedsNotChanged[split]++;
    }

    void check(CacheEntry entry) {
        checks++;
        // Counts entries that are ready at the time of the check.
        if (entry.isReady()) checksReady++;
    }

    void checked(CacheEntry entry, ListenerEntry listener, Object newValue) {
        boolean notChanged = newValue == ListenerEntry.NOT_CHANGED;
        compared(entry, notChanged);
        if (notChanged) {
            checksNotChanged++;
        } else {
            deliveries++;
            // The unwrapped listener's class, ListenerEntry when there is no base.
            Object base = unwrap(listener.base);
            QueryStats.DELIVERIES_BY_LISTENER.inc(base != null ? base.getClass() : ListenerEntry.class);
        }
    }

    /**
     * Unwraps up to four levels of procedure wrappers to the base listener.
     */
    static Object unwrap(Object listener) {
        // Follows at most four wrapper levels, returning the last non-null object at a non-wrapper
        // class, a null target, a failed read or the depth limit. Example: a wrapper holding a
        // wrapper holding L takes two steps and returns L.
        int depth = 0;
        while (listener != null && depth < 4) {
            Field f = WRAPPED.get(listener.getClass());
            if (f == null) return listener;
            try {
                Object inner = f.get(listener);
                if (inner == null) return listener;
                listener = inner;
                depth++;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return listener;
            }
        }
        return listener;
    }

    // --------------------------------------------------------------------
    //
    // Uncached reads.
    //
    // --------------------------------------------------------------------

    public static void uncached(Class<?> request) {
        // Posts straight to the totals; uncached reads are not part of a write's row.
        QueryStats.UNCACHED_BY_CLASS.inc(request);
    }

    /**
     * Posts the result size of an uncached read, ChildMap apart from the
     * others.
     */
    public static void uncachedSize(Class<?> query, int size) {
        // Compared by class identity; every class other than ChildMap goes to the Objects element
        // total.
        if (query == ChildMap.class) QueryStats.Counter.QC_UNCACHED_CHILDMAP_ELEMENTS.add(size);
        else QueryStats.Counter.QC_UNCACHED_OBJECTS_ELEMENTS.add(size);
    }

    /** Counts the elements delivered to the procedure. */
    public static IntProcedure sized(IntProcedure procedure) {
        // Counts execute calls in this wrapper instance and posts the count once when finished
        // runs; exception forwards without posting.
        return new IntProcedure() {
            private int n;

            @Override
            public void execute(ReadGraphImpl graph, int arg) throws DatabaseException {
                ++n;
                procedure.execute(graph, arg);
            }

            @Override
            public void finished(ReadGraphImpl graph) throws DatabaseException {
                uncachedSize(Objects.class, n);
                procedure.finished(graph);
            }

            @Override
            public void exception(ReadGraphImpl graph, Throwable t) throws DatabaseException {
                procedure.exception(graph, t);
            }
        };
    }

    public static InternalProcedure<ObjectResourceIdMap<String>> sized(
            InternalProcedure<ObjectResourceIdMap<String>> procedure) {
        return new InternalProcedure<ObjectResourceIdMap<String>>() {
            @Override
            public void execute(ReadGraphImpl graph, ObjectResourceIdMap<String> result) throws DatabaseException {
                // Posts the map size on each execute, or 0 for a null result.
                uncachedSize(ChildMap.class, result != null ? result.size() : 0);
                procedure.execute(graph, result);
            }

            @Override
            public void exception(ReadGraphImpl graph, Throwable t) throws DatabaseException {
                procedure.exception(graph, t);
            }
        };
    }

    /**
     * The request class of an entry, or the entry's own class when it is
     * discarded or has no request.
     */
    static Class<?> classOf(CacheEntry entry) {
        // A discarded entry is classed by its own type without asking for its request.
        if (entry.isDiscarded()) return entry.getClass();
        Object request = entry.getOriginalRequest();
        return request != null ? request.getClass() : entry.getClass();
    }

    /** 1, 2 - 3, 4 - 7, 8 - 15, more. */
    static int bucket(int n) {
        if (n <= 1) return 0;
        if (n <= 3) return 1;
        if (n <= 7) return 2;
        if (n <= 15) return 3;
        return 4;
    }

    // --------------------------------------------------------------------
    //
    // The CSV row.
    //
    // --------------------------------------------------------------------

    private void clearRow() {
        // Resets only per-write state; seq, dirty, the walk and propagation nesting, walk,
        // pushedBy and subjectCost are kept.
        noopValues = noopDenies = noopClaims = 0L;
        values = denies = claims = 0L;
        scheduled = 0L;
        flushPoints = propNs = propCommit = propBody = 0L;
        objectKeys.clear();
        valueKeys.clear();
        invalidateKeys.clear();
        nestedReplayClaims = nestedReplays = 0L;
        nestedDepth = 0;
        pushes = outside = inCone = refuted = removed = walkedDiscarded = walked = 0L;
        walkOnceHits = revisits = discardedPruned = discardedSkipped = 0L;
        getParentsCopied = getParents = 0L;
        immediateElements = immediatesNotChanged = immediates = 0L;
        deliveries = checksNotChanged = checksReady = checks = 0L;
        for (int i = 0; i < 4; i++) seeds[i] = seedsNotChanged[i] = 0L;
        commitStart = 0L;
        outcome = STOP;
        walkedInWrite.clear();
        immediateRecomputes.clear();
        seedSplit.clear();
    }

    /**
     * A mutable holder lets immediate raise the count without putting the entry again.
     */
    private static final class Recomputes {
        final Class<?> c;
        int n;

        Recomputes(Class<?> c) {
            this.c = c;
        }
    }

    /**
     * Appends the columns in HEADER order; a new column needs the same place in both.
     */
    private void writeRow(String request, boolean delayed, boolean writeOnly, long distinct,
                          long commitNs, int max, Class<?> maxClass) {
        BufferedWriter w = csv();
        // Null when no file is configured or after a write failure; the totals are posted
        // regardless.
        if (w == null) return;

        StringBuilder b = new StringBuilder(512);
        b.append(seq)
         .append(',').append(request)
         .append(',').append(outcome)
         .append(',').append(delayed ? 1 : 0)
         .append(',').append(writeOnly ? 1 : 0)
         .append(',').append(nestedReplays)
         .append(',').append(nestedReplayClaims);
        append(b, claims, denies, values, noopClaims, noopDenies, noopValues);
        append(b, propBody, propCommit, flushPoints, propNs, commitNs, scheduled,
                  objectKeys.size(), valueKeys.size(), invalidateKeys.size());
        append(b, walked, walkedDiscarded, removed, refuted, inCone, outside,
                  pushes, getParents, getParentsCopied, discardedSkipped,
                  discardedPruned, revisits);
        append(b, immediates, immediatesNotChanged, max);
        // "-" when the write had no immediate recomputes.
        b.append(',').append(maxClass != null ? maxClass.getName() : "-");
        append(b, immediateElements);
        append(b, checks, checksReady, checksNotChanged, deliveries);
        for (int i = 0; i < 4; i++) append(b, seeds[i], seedsNotChanged[i]);
        append(b, walkOnceHits);

        try {
            w.write(b.toString());
            w.newLine();
            // Flushed per row so the file is current even if dispose never runs; an IOException
            // closes the writer and disables the CSV for good.
            w.flush();
        } catch (IOException e) {
            csvFailed(e);
        }
    }

    /**
     * Each value is preceded by a comma, so the row never ends with one; int arguments widen to
     * long.
     */
    private static void append(StringBuilder b, long... values) {
        for (long v : values) b.append(',').append(v);
    }

    private BufferedWriter csv() {
        // Returns the open writer, or null once disabled; the property is read only on the first
        // call.
        if (csv != null || csvFailed) return csv;
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null || file.isEmpty()) {
            // No file: only the totals are counted.
            csvFailed = true;
            return null;
        }
        try {
            Path path = Paths.get(file);
            // A bare file name has no parent and is opened in the working directory.
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            // With the default options an existing file is truncated, so each run starts a new
            // file with its header.
            csv = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
            csv.write(HEADER);
            csv.newLine();
        } catch (IOException e) {
            csvFailed(e);
        }
        return csv;
    }

    /**
     * Leaves csv null and csvFailed true, so csv() returns null from then on.
     */
    private void csvFailed(IOException e) {
        csvFailed = true;
        LOGGER.warn("The query counters' CSV ({}) cannot be written: the totals are still counted",
                System.getProperty(FILE_PROPERTY), e);
        try {
            if (csv != null) csv.close();
        } catch (IOException e1) {
            // ignored: the failure is already logged
        }
        csv = null;
    }

    // --------------------------------------------------------------------
    //
    // Report and shutdown.
    //
    // --------------------------------------------------------------------

    void dispose() {
        try {
            if (csv != null) csv.close();
        } catch (IOException e) {
            LOGGER.warn("Closing the query counters' CSV failed", e);
        }
        csv = null;
        // Marks the CSV failed so a later row does not reopen and truncate the file.
        csvFailed = true;
    }

    /** The seed split totals and the top five subjects by elements read. */
    String dump() {
        StringBuilder b = new StringBuilder();
        b.append("query counters: seeds by predicate, NOT_CHANGED at their compare:\n");
        // Reads the global totals from QueryStats, not the current write.
        long[][] totals = {
            {QueryStats.Counter.QC_SEED_EQ.value(), QueryStats.Counter.QC_SEED_EQ_NC.value()},
            {QueryStats.Counter.QC_SEED_SUPER.value(), QueryStats.Counter.QC_SEED_SUPER_NC.value()},
            {QueryStats.Counter.QC_SEED_UNKNOWN.value(), QueryStats.Counter.QC_SEED_UNKNOWN_NC.value()},
            {QueryStats.Counter.QC_SEED_OTHER.value(), QueryStats.Counter.QC_SEED_OTHER_NC.value()}
        };
        for (int i = 0; i < 4; i++) {
            b.append(String.format("  %-8s %12d seeds %12d NOT_CHANGED%n",
                    SEED_NAMES[i], totals[i][0], totals[i][1]));
        }
        b.append("query counters: top 5 subjects by IMMEDIATE"
                + " Objects/DirectObjects/Statements recomputes x size:\n");
        // Copied under the lock; ArrayList.add always returns true, so forEachEntry visits every
        // subject. Sorting happens outside the lock.
        java.util.List<long[]> top = new java.util.ArrayList<long[]>();
        synchronized (subjectCost) {
            subjectCost.forEachEntry((subject, cost) -> {
                return top.add(new long[] { subject, cost[0], cost[1] });
            });
        }
        // Descending by summed elements read, the sum of result sizes over all recomputes of the
        // subject.
        top.sort((x, y) -> Long.compare(y[2], x[2]));
        // At most five rows, fewer when fewer subjects were recorded.
        for (int rank = 0; rank < Math.min(5, top.size()); rank++) {
            b.append(String.format("  subject %12d  recomputes %10d  elements read %12d%n",
                    top.get(rank)[0], top.get(rank)[1], top.get(rank)[2]));
        }
        return b.toString();
    }

    /** {recomputes, elements read} of a subject, or null for an unknown subject. */
    long[] subjectCost(int s) {
        // Returns the stored array itself, so later recomputes keep changing it after the lock is
        // released.
        synchronized (subjectCost) {
            return subjectCost.get(s);
        }
    }
}
