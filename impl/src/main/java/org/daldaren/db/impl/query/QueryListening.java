/*
 * Tracks which cached query results depend on which others and which listeners watch them, and
 * runs those listeners after a write. The registration calls (registerDependencies, link,
 * sealAndLink, inheritOnly, rawRead and the failure hooks) classify a child result and fold its
 * relies bits into the parent, tainting or marking the parent unpersistable when the child is
 * unsealed, failed, mutable or unclassifiable. Parent edges and listener registrations are not
 * applied at the call: they are queued on the Scheduler, which later updates the parents and
 * listeners maps. fireListeners pauses that threading, drains scheduledListeners in rounds,
 * compares each watched entry with its last known value and calls the changed procedures, then
 * discards unbound external reads. Each entry's parent record is a single CacheEntry or an
 * IdentityHashSet, and every parent-map method keeps that dual shape consistent.
 */
package org.daldaren.db.impl.query;

import gnu.trove.ext.IdentityHashSet;
import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.set.hash.THashSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.daldaren.db.debug.ListenerReport;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.ListenerBase;
import org.daldaren.db.request.CodeDependentRead;
import org.daldaren.utils.datastructures.Pair;
import org.daldaren.utils.datastructures.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the listener queue and the dependency tree.
 */
public class QueryListening {
    
    final static Logger LOGGER = LoggerFactory.getLogger(QueryListening.class);
    /**
     * When false, most statistics increments below are skipped; some counters, such as LINK_ENV,
     * SEAL_PENDING and the ENV_ counters, are incremented regardless.
     */
    private static final boolean COUNT_LINKS = QueryRelianceStats.COUNT_LINKS;

    // Rule disable bits for rulesOff.
    static final int RULE_SCHEMA = 1;
    static final int RULE_VIRTUAL = 1 << 1;
    static final int RULE_CODE = 1 << 2;
    static final int RULE_PROVISIONAL = 1 << 3;
    /**
     * A set bit disables a rule: RULE_SCHEMA stops addTo from turning the schema bit into the
     * no-persist bit, and RULE_VIRTUAL makes hasVirtualStatements answer false. Volatile, so a
     * change made on one thread is seen by the others without locking.
     */
    static volatile int rulesOff = 0;
    
    private final QueryProcessor processor;

    /**
     * Receives the RegisterParentRunnable, RegisterListenerRunnable and RegisterFirstKnownRunnable
     * tasks, so the parents, listeners and addedEntries maps change when it runs them, not when
     * edge or registerDependencies is called.
     */
    private final Scheduler scheduler;

    /**
     * Filled by RegisterListenerRunnable and emptied by RegisterFirstKnownRunnable; a first-known
     * result for a listener with no entry here is dropped.
     */
    private final Map<ListenerBase, ListenerEntry> addedEntries = new HashMap<>();

    /**
     * Swapped for a fresh set at each firing round, so listeners scheduled while firing are
     * collected for the next round instead of disturbing the iteration in progress.
     */
    private THashSet<ListenerEntry> scheduledListeners = new THashSet<ListenerEntry>();

    /**
     * Set only for the duration of fireScheduledListeners; its assertion catches a nested call.
     */
    private boolean firingListeners = false;

    /**
     * Map from cache entry to its single parent entry or to an IdentityHashSet
     * of its parents.
     */
    final Map<CacheEntry,Object> parents = new IdentityHashMap<>();
    
    /**
     * A key is removed as soon as its list becomes empty (pruneListener,
     * hasListenerAfterDisposing), so a present key means a non-empty list, though it may still
     * hold disposed listeners.
     */
    final THashMap<CacheEntry,ArrayList<ListenerEntry>> listeners = new THashMap<CacheEntry,ArrayList<ListenerEntry>>(10, 0.75f);
    
    QueryListening(QueryProcessor processor, boolean thread) {
        this.processor = processor;
        this.scheduler = new Scheduler(processor);
        // Only when thread is true is the scheduler started here.
        if(thread) scheduler.start();
    }
    
    /**
     * @return true if there probably are scheduled updates.
     */
    public boolean hasScheduledUpdates() {
        // Only "probably", because the set may hold listeners that are already disposed;
        // checkListener prunes those without firing them.
        return !scheduledListeners.isEmpty();
    }
    
    void dispose() {
        if(scheduler != null) scheduler.stop();
    }

    void stopThreading() {
        // Queued registrations are synced before the counter changes. The finally block increments
        // singleThreadRequested even when sync fails and the catch returns. startThreading must
        // follow with a decrement; a value above zero before the increment means an unpaired
        // earlier call and is logged.
        try {
            scheduler.sync();
        } catch (Throwable t) {
            LOGGER.error("Error while waiting for query dependency management", t);
            return;
        } finally {
            int check = scheduler.singleThreadRequested.getAndIncrement();
            if (check > 0)
                LOGGER.error("Problem in query listening bookkeeping", new Exception());
        }
    }

    void startThreading() {
        try {
            // After the decrement the counter should be back at zero; a positive result means
            // another stopThreading is still outstanding, so the mismatch is logged.
            int check = scheduler.singleThreadRequested.decrementAndGet();
            if (check > 0)
                LOGGER.error("Problem in query listening bookkeeping", new Exception());
        } catch (Throwable t) {
            LOGGER.error("Error while waiting for query dependency management", t);
            return;
        }
    }
    
    /**
     * Schedule reliance+listening update operations
     * 
     * @param graph
     * @param parent
     * @param listener
     * @param procedure
     * @param inferred when true, nothing is registered
     */
    void registerDependencies(ReadGraphImpl graph, CacheEntry child, CacheEntry parent, ListenerBase listener, Object procedure, boolean inferred) {
        
        // Inferred dependencies record nothing at all, not even a listener, which the assertion
        // requires to be absent.
        if(inferred) {
            assert(listener == null);
            return;
        }
        
        if(parent != null) {
            // A pending child has no final result, so no relies bits are carried; a plain edge is
            // recorded only when both sides are mutable, and a failed immutability check logs and
            // records nothing.
            if(child.isPending()) {
                try {
                    if(!child.isImmutable(graph) && !parent.isImmutable(graph)) {
                        // If immutable parent/child then value can't change so we don't register anything
                        edge(parent, child);
                        if (COUNT_LINKS) QueryRelianceStats.Counter.PRECOMPUTE_EDGE.inc();
                    }
                    else {
                        if (COUNT_LINKS) QueryRelianceStats.Counter.PRECOMPUTE_SKIP.inc();
                    }
                } catch(DatabaseException e) {
                    LOGGER.error("Error while registering query dependencies", e);
                }
            }
            else {
                // A finished child goes through link, which classifies it and carries its bits as
                // well as deciding on the edge.
                link(graph, child, parent);
            }
        }
        
        // Registration is queued whether or not a parent exists; a listener already disposed at
        // this point is never registered.
        if( (listener != null) && !listener.safeIsDisposed() ) {
            scheduler.accept(new RegisterListenerRunnable(this, listener, procedure, parent, child));
        }
        
    }
    
    /**
     * Register the dependency parent->child (change of child must call update of
     * parent) and carry the child's relies bits to the parent.
     */
    void link(ReadGraphImpl graph, CacheEntry childEntry, CacheEntry parentEntry) {
        CacheEntryBase<?> child = (CacheEntryBase<?>)childEntry;
        CacheEntryBase<?> parent = (CacheEntryBase<?>)parentEntry;
        // Snapshot of the child's relies bits: SEALED is set once sealed, TAINT marks
        // taint, NOPERSIST means never persisted, and bit 1 is the schema mark that addTo tracks.
        int cr = child.relies();

        // An unsealed child: keep the edge and taint the parent.
        if((cr & CacheEntryBase.SEALED) == 0) {
            // The edge is kept because the child's bits may still change after this carry, so only
            // an update through the edge can reach the parent.
            edge(parent, child);
            addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_UNSEALED);
            if (COUNT_LINKS) {
                QueryRelianceStats.Counter.UNSEALED.inc();
                QueryRelianceStats.UNSEALED_BY_CHILD.inc(QueryRelianceStats.classOf(child));
            }
            return;
        }
        // A child holding an environmental failure taints the parent.
        if(child.isExcepted() && holdsEnvironmentalFailure(child)) {
            edge(parent, child);
            addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_ENV_CHILD);
            // LINK_ENV is counted even when COUNT_LINKS is off.
            QueryRelianceStats.Counter.LINK_ENV.inc();
            return;
        }

        try {
            // A sealed, non-failed child is covered when it is immutable, when it is a request
            // kind, or when its key resource is onto. A tainted child is never covered, and isOnto
            // is only asked for mutable, untainted primitive or external children. Example: a
            // mutable untainted primitive child whose resource is onto gives immutable false,
            // request false, onto true, covered true; the same child with its taint bit set gives
            // covered false.
            boolean immutable = child.isImmutable(graph);
            boolean tainted = (cr & CacheEntryBase.TAINT) != 0;
            boolean request = !immutable && isRequestKind(child);
            // Taint overrides the schema discount.
            boolean onto = !immutable && !request && !tainted && isOnto(graph, child);
            boolean covered = !tainted && (immutable || request || onto);

            if(!covered) {
                if(COUNT_LINKS) {
                    // True when neither side is immutable; it only chooses which counters record
                    // the uncovered case.
                    boolean bothMutable = !immutable && !parent.isImmutable(graph);
                    (bothMutable ? QueryRelianceStats.Counter.UNCOVERED
                            : QueryRelianceStats.Counter.I02).inc();
                    Class<?> type = QueryRelianceStats.classOf(child);
                    QueryRelianceStats.UNCOVERED_BY_CHILD.inc(type);
                    if(!bothMutable) QueryRelianceStats.I02_BY_CHILD.inc(type);
                }
                // An uncovered child keeps its edge and taints the parent, but none of its bits
                // are carried.
                edge(parent, child);
                addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_UNCOVERED);
                return;
            }

            // Carry the child's bits, without its sealed and tainted bits.
            int carry = cr & (CacheEntryBase.NOPERSIST | CacheEntryBase.LISTED);
            // An immutable primitive child contributes the own bit of its key resource; an onto
            // child contributes the schema bits of its resource.
            if(immutable && isPrimitive(child)) carry |= own(child);
            if(onto) carry |= schema(child);
            // Virtual statements on the primitive child's resource make the parent unpersistable,
            // whatever the coverage.
            if(isPrimitive(child) && hasVirtualStatements(child.keyResource())) {
                addTo(parent, CacheEntryBase.NOPERSIST, QueryRelianceStats.Counter.NOPERSIST_VIRTUAL);
            }

            // When either side is immutable no update can travel along the edge, so the carried
            // bits alone record the dependency.
            if(!immutable && !parent.isImmutable(graph)) {
                edge(parent, child);
                if(COUNT_LINKS) QueryRelianceStats.Counter.KEPT_EDGE.inc();
            } else {
                if(COUNT_LINKS) (immutable ? QueryRelianceStats.Counter.SKIP_A
                        : request ? QueryRelianceStats.Counter.SKIP_A1
                        : QueryRelianceStats.Counter.SKIP_B).inc();
            }
            // The carry goes in with no cause, so addTo counts a newly set no-persist bit as
            // carried or schema rather than under a named cause.
            addTo(parent, carry, null);
        } catch(DatabaseException e) {
            LOGGER.error("Error while registering query dependencies", e);
            if(COUNT_LINKS) QueryRelianceStats.Counter.LINK_ERROR.inc();
            // Fail closed: no immutability verdict is available.
            edge(parent, child);
            addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_ERROR);
        }
    }

    /**
     * Seal a finished cache result and link it to its parent, if any. A result
     * that is still pending is tainted.
     */
    void sealAndLink(ReadGraphImpl graph, CacheEntry childEntry, CacheEntry parent) {
        CacheEntryBase<?> child = (CacheEntryBase<?>)childEntry;
        // A result still pending at sealing time is tainted, since the value being sealed may not
        // be final.
        if(child.isPending()) {
            addTo(child, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_PENDING);
            QueryRelianceStats.Counter.SEAL_PENDING.inc();
            QueryRelianceStats.PENDING_BY_CLASS.inc(QueryRelianceStats.classOf(child));
        }
        // The marks are added before seal(): addTo reports a late link only for an entry that is
        // already sealed and untainted, so marking first keeps these additions from counting as
        // late.
        markRootKeyed(child);
        markDatabaseCode(child);
        child.seal();
        if(COUNT_LINKS) QueryRelianceStats.Counter.SEAL.inc();
        // Linking after sealing lets link see the sealed bit, so the child's bits are carried
        // instead of the unsealed branch tainting the parent.
        if(parent != null) link(graph, child, parent);
    }

    /**
     * Seal a deserialized result and apply its persisted relies bits.
     */
    void sealRestored(CacheEntry entry, int bits) {
        CacheEntryBase<?> restored = (CacheEntryBase<?>)entry;
        // Persisted bits are applied before seal() for the same reason as in sealAndLink; zero
        // bits skip addTo entirely.
        if(bits != 0) addTo(restored, bits, null);
        markRootKeyed(restored);
        restored.seal();
        QueryRelianceStats.Counter.SEAL_RESTORED.inc();
    }

    /**
     * Results keyed on the current root library are never persisted.
     */
    private void markRootKeyed(CacheEntryBase<?> entry) {
        // A root of 0 disables the check.
        int root = processor.getRootLibrary();
        if(root != 0 && entry.keyResource() == root) {
            addTo(entry, CacheEntryBase.NOPERSIST, QueryRelianceStats.Counter.NOPERSIST_ROOT);
        }
    }

    // Results of database code whose code unit is not persisted are never persisted.
    private void markDatabaseCode(CacheEntryBase<?> entry) {
        if(entry instanceof ReadEntry) {
            // Only a ReadEntry whose id is a CodeDependentRead is checked; the code unit decides
            // persistence through QueryReliance.
            Object id = ((ReadEntry<?>)entry).id;
            if(id instanceof CodeDependentRead
                    && !QueryReliance.persistsCode(QueryReliance.codeUnitOf((CodeDependentRead)id))) {
                addTo(entry, CacheEntryBase.NOPERSIST, QueryRelianceStats.Counter.NOPERSIST_DATABASE_CODE);
            }
        }
    }

    /**
     * Non-positive resource ids and a set RULE_VIRTUAL bit answer false without asking the
     * clustering support; a RuntimeException from it answers true, so callers make their target
     * unpersistable.
     */
    private boolean hasVirtualStatements(int resource) {
        if(resource <= 0 || (rulesOff & RULE_VIRTUAL) != 0) return false;
        try {
            return processor.caches.clusteringSupport.hasVirtualStatements(resource);
        } catch(RuntimeException e) {
            return true; // cannot tell: treat as virtual
        }
    }

    /**
     * A direct statement read of {@code subject} with no query-result child
     * behind it. Marks the reading {@code target}: an element read taints it,
     * other mutable reads make it unpersistable.
     */
    void rawRead(ReadGraphImpl graph, CacheEntry targetEntry, int subject, boolean element) {
        CacheEntryBase<?> target = (CacheEntryBase<?>)targetEntry;
        // The root library is never classified as immutable or onto here, so a read of it always
        // ends in the mutable case below.
        boolean root = subject == processor.getRootLibrary();
        // The virtual-statement check is independent of classification and can add no-persist even
        // when an immutable or onto bit is also added.
        if(hasVirtualStatements(subject)) {
            addTo(target, CacheEntryBase.NOPERSIST, QueryRelianceStats.Counter.NOPERSIST_VIRTUAL);
        }
        try {
            // An immutable subject adds its own bit and an onto subject its schema bits, and
            // either case returns; a RuntimeException from either check is logged and falls
            // through to the mutable case.
            if(!root && processor.isImmutableForReading(subject)) {
                if(COUNT_LINKS) QueryRelianceStats.Counter.RAW_IMMUTABLE.inc();
                addTo(target, own(subject), null);
                return;
            }
            if(!root && isOnto(graph, subject)) {
                if(COUNT_LINKS) QueryRelianceStats.Counter.RAW_ONTO.inc();
                addTo(target, schema(subject), null);
                return;
            }
        } catch(RuntimeException e) {
            LOGGER.debug("Could not classify the raw read of {}", subject, e);
        }
        // Example: a mutable element read adds TAINT and counts TAINT_RAW; any other mutable
        // read adds NOPERSIST and counts NOPERSIST_RAW.
        int mutable = element ? CacheEntryBase.TAINT : CacheEntryBase.NOPERSIST;
        if(COUNT_LINKS) QueryRelianceStats.Counter.RAW_MUTABLE.inc();
        // The per-class statistic is counted only the first time the target receives this bit.
        if((target.relies() & mutable) == 0) {
            QueryRelianceStats.RAW_BY_CLASS.inc(QueryRelianceStats.classOf(target));
        }
        addTo(target, mutable, element
                ? QueryRelianceStats.Counter.TAINT_RAW
                : QueryRelianceStats.Counter.NOPERSIST_RAW);
    }

    /**
     * Decide whether a skipped raw read of {@code subject} by {@code target}
     * may rely on the immutability of the subject. The subject's own bit is
     * recorded on the target.
     */
    boolean relyOnImmutable(CacheEntry targetEntry, int subject) {
        CacheEntryBase<?> target = (CacheEntryBase<?>)targetEntry;
        // The root library and subjects with virtual statements are never relied on, and no bit is
        // recorded for them.
        if(subject == processor.getRootLibrary() || hasVirtualStatements(subject)) return false;
        // The own bit is recorded before the immutability check, so it stays on the target even
        // when false is returned.
        int bit = target != null ? own(subject) : 0;
        if(bit != 0) addTo(target, bit, null);
        // Unclassifiable reads are not relied on.
        try {
            if(!processor.isImmutableForReading(subject)) return false;
        } catch(RuntimeException e) {
            LOGGER.debug("Could not classify the skipped raw read of {}", subject, e);
            return false;
        }
        // With a target, immutability alone is not enough: a zero own bit means nothing records
        // the reliance, so the read is not skipped. With a null target the answer rests on
        // immutability alone.
        if(target != null && bit == 0) return false;
        if(COUNT_LINKS) QueryRelianceStats.Counter.RAW_IMMUTABLE.inc();
        return true;
    }

    /**
     * A read that does not depend on the graph: the target is never persisted.
     */
    void independentRead(CacheEntry targetEntry) {
        CacheEntryBase<?> target = (CacheEntryBase<?>)targetEntry;
        // The per-class statistic counts only targets that did not yet carry the no-persist bit.
        if((target.relies() & CacheEntryBase.NOPERSIST) == 0) {
            QueryRelianceStats.INDEPENDENT_BY_CLASS.inc(QueryRelianceStats.classOf(target));
        }
        addTo(target, CacheEntryBase.NOPERSIST, QueryRelianceStats.Counter.NOPERSIST_INDEPENDENT);
    }

    /**
     * Carry the relies bits of {@code child} to {@code parent} without keeping
     * an edge, except for an unsealed child.
     */
    void inheritOnly(ReadGraphImpl graph, CacheEntry childEntry, CacheEntry parentEntry) {
        // Unlike link, no edge is kept except for an unsealed child, and no coverage test is made,
        // so a mutable, non-onto child's bits are carried without tainting the parent.
        if(parentEntry == null) return;
        CacheEntryBase<?> child = (CacheEntryBase<?>)childEntry;
        CacheEntryBase<?> parent = (CacheEntryBase<?>)parentEntry;
        int cr = child.relies();

        if((cr & CacheEntryBase.SEALED) == 0) {
            edge(parent, child);
            addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_INHERIT);
            if(COUNT_LINKS) QueryRelianceStats.Counter.INHERIT_UNSEALED.inc();
            return;
        }
        // An environmental failure taints the parent but, unlike link, keeps no edge.
        if(child.isExcepted() && holdsEnvironmentalFailure(child)) {
            addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_ENV_CHILD);
            QueryRelianceStats.Counter.INHERIT_ENV.inc();
            return;
        }
        // A tainted child passes only its taint; none of its other bits are carried.
        if((cr & CacheEntryBase.TAINT) != 0) {
            addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_INHERIT);
            if(COUNT_LINKS) QueryRelianceStats.Counter.INHERIT_TAINT.inc();
            return;
        }

        try {
            boolean immutable = child.isImmutable(graph);
            // Same carry as in link: the child's bits without its sealed and tainted bits, plus an
            // own bit for an immutable primitive or schema bits for a mutable onto child that is
            // not a request kind.
            int carry = cr & (CacheEntryBase.NOPERSIST | CacheEntryBase.LISTED);
            if(immutable) {
                if(isPrimitive(child)) carry |= own(child);
            } else if(!isRequestKind(child) && isOnto(graph, child)) {
                carry |= schema(child);
            }
            if(isPrimitive(child) && hasVirtualStatements(child.keyResource())) {
                addTo(parent, CacheEntryBase.NOPERSIST, QueryRelianceStats.Counter.NOPERSIST_VIRTUAL);
            }
            addTo(parent, carry, null);
            if(COUNT_LINKS) QueryRelianceStats.Counter.INHERIT_CARRY.inc();
        } catch(DatabaseException e) {
            LOGGER.error("Error while registering query dependencies", e);
            addTo(parent, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_ERROR);
        }
    }

    /**
     * @return true if the child's outcome is a failure classified as
     *         environmental
     */
    private boolean holdsEnvironmentalFailure(CacheEntryBase<?> child) {
        // Non-failure outcomes are never environmental. Failure kinds 0 and 1 answer false, with 1
        // counted as a missing cluster; kind 3 and every other kind answer true, with 3 counted as
        // unclassifiable.
        Object outcome = child.outcome();
        if(!CacheEntryBase.isFailure(outcome)) return false;
        Object failure = CacheEntryBase.failureOf(outcome);
        int kind = EnvironmentalFailure.classify(failure);
        if(COUNT_LINKS) QueryRelianceStats.Counter.LINK_EXCEPTED.inc();
        switch(kind) {
            case EnvironmentalFailure.DETERMINISTIC:
                return false;
            case EnvironmentalFailure.CLUSTER_MISSING:
                QueryRelianceStats.Counter.ENV_CLUSTER_MISSING.inc();
                return false;
            case EnvironmentalFailure.UNCLASSIFIABLE:
                QueryRelianceStats.Counter.ENV_UNCLASSIFIABLE.inc();
                break;
            default:
                break;
        }
        QueryRelianceStats.ENV_BY_CAUSE.inc(EnvironmentalFailure.causeClass(failure));
        QueryRelianceStats.ENV_BY_CHILD.inc(QueryRelianceStats.classOf(child));
        return true;
    }

    void waitTimedOut(CacheEntry waitingEntry, Throwable failure) {
        // Always counted; a null waiting entry adds only ENV_NO_PARENT, otherwise the waiting
        // entry is tainted and its class is counted the first time.
        QueryRelianceStats.Counter.ENV_THROWN.inc();
        QueryRelianceStats.ENV_THROWN_BY_FAILURE.inc(failure.getClass());
        if(waitingEntry == null) {
            QueryRelianceStats.Counter.ENV_NO_PARENT.inc();
            return;
        }
        CacheEntryBase<?> waiting = (CacheEntryBase<?>)waitingEntry;
        if((waiting.relies() & CacheEntryBase.TAINT) == 0) {
            QueryRelianceStats.ENV_THROWN_BY_CLASS.inc(QueryRelianceStats.classOf(waiting));
        }
        addTo(waiting, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_ENV_THROWN);
    }

    void failedRead(CacheEntry reading, Throwable failure) {
        // Non-environmental failures are ignored; an environmental one is counted and taints the
        // reading entry when one is given.
        if(!EnvironmentalFailure.isEnvironmental(failure)) return;
        QueryRelianceStats.Counter.ENV_FAILED_READ.inc();
        QueryRelianceStats.ENV_READ_BY_CAUSE.inc(EnvironmentalFailure.causeClass(failure));
        if(reading != null) {
            addTo(reading, CacheEntryBase.TAINT, QueryRelianceStats.Counter.TAINT_ENV_READ);
        }
    }

    private void edge(CacheEntry parent, CacheEntry child) {
        // The task calls addParent(child, parent), so the child records the parent whose update it
        // must trigger; the maps change only when the scheduler runs it.
        scheduler.accept(new RegisterParentRunnable(this, parent, child));
    }

    /**
     * Add relies bits to the entry, counting the cause of newly set taint or
     * no-persist bits.
     */
    void addTo(CacheEntry entryArg, int add, QueryRelianceStats.Counter cause) {
        CacheEntryBase<?> entry = (CacheEntryBase<?>)entryArg;
        // The schema bit implies no-persist unless RULE_SCHEMA is set in rulesOff.
        boolean schemaRule = (add & 1) != 0 && (rulesOff & RULE_SCHEMA) == 0;
        if(schemaRule) add |= CacheEntryBase.NOPERSIST;
        int now = entry.relies();
        // Early exit when every bit is already present avoids addRelies and all side effects.
        if((add & ~now) == 0) return;
        int before = entry.addRelies(add);
        // Only bits absent before addRelies drive the listing, late-link and counter steps.
        // Example with RULE_SCHEMA clear: add = 1 becomes 0x8000001; on an entry holding
        // SEALED, set is 0x8000001, lateLink runs, and NOPERSIST_SCHEMA and SCHEMA_MARK are
        // counted.
        int set = add & ~before;
        if(set == 0) return;
        QueryReliance reliance = processor.reliance;
        if(reliance != null) {
            // Only newly set bits that QueryReliance lists are appended to it, and only when a
            // reliance exists.
            int listed = set & reliance.listingBits();
            if(listed != 0) reliance.append(entry, listed);
        }
        // Sealed and not tainted before this addition
        if((before & (CacheEntryBase.SEALED | CacheEntryBase.TAINT)) == CacheEntryBase.SEALED) {
            lateLink(entry);
        }
        // The named cause is counted only when taint or no-persist was
        // newly set, otherwise a new no-persist bit is counted as schema or carried.
        if((set & (CacheEntryBase.TAINT | CacheEntryBase.NOPERSIST)) != 0 && cause != null) {
            cause.inc();
        } else if((set & CacheEntryBase.NOPERSIST) != 0) {
            (schemaRule ? QueryRelianceStats.Counter.NOPERSIST_SCHEMA
                    : QueryRelianceStats.Counter.NOPERSIST_CARRIED).inc();
        }
        if((set & 1) != 0) {
            QueryRelianceStats.Counter.SCHEMA_MARK.inc();
        }
    }

    /**
     * Caps the late-link warnings with stack traces at 10 for this instance.
     */
    private int lateLinksLogged = 0;

    /**
     * The bits are already added when this runs; it only records that an entry received bits after
     * it was sealed and untainted, warning for primitive entries and counting others as detached.
     */
    private void lateLink(CacheEntryBase<?> entry) {
        if(isPrimitive(entry)) {
            QueryRelianceStats.Counter.LATE_LINK.inc();
            QueryRelianceStats.LATE_BY_PARENT.inc(entry.getClass());
            if(lateLinksLogged < 10) {
                lateLinksLogged++;
                LOGGER.warn("Late link into a sealed primitive {}", entry, new Exception());
            }
        } else {
            QueryRelianceStats.Counter.LATE_LINK_DETACHED.inc();
            QueryRelianceStats.DETACHED_BY_PARENT.inc(QueryRelianceStats.classOf(entry));
        }
    }

    /**
     * True for the four read-request entry classes; every other entry is either primitive or an
     * ExternalReadEntry.
     */
    static boolean isRequestKind(CacheEntry<?> entry) {
        if(!(entry instanceof ReadEntry) && !(entry instanceof AsyncReadEntry) && !(entry instanceof MultiReadEntry)
                && !(entry instanceof AsyncMultiReadEntry)) {
            return false;
        }
        return true;
    }

    /**
     * Primitive means neither a request kind nor an ExternalReadEntry.
     */
    static boolean isPrimitive(CacheEntry<?> entry) {
        if(!isRequestKind(entry) && !(entry instanceof ExternalReadEntry)) {
            return true;
        }
        return false;
    }

    private boolean isOnto(ReadGraphImpl graph, CacheEntryBase<?> child) {
        return isOnto(graph, child.keyResource());
    }

    private int own(CacheEntryBase<?> child) {
        return own(child.keyResource());
    }

    private int schema(CacheEntryBase<?> child) {
        return schema(child.keyResource());
    }

    /**
     * Without a reliance, nothing is onto, own bits are 0 and schema falls back to bit 1, which
     * addTo then treats as no-persist unless RULE_SCHEMA is set.
     */
    private boolean isOnto(ReadGraphImpl graph, int resource) {
        QueryReliance reliance = processor.reliance;
        if(reliance != null && reliance.isOnto(graph, resource)) return true;
        return false;
    }
    private int own(int resource) {
        QueryReliance reliance = processor.reliance;
        return reliance != null ? reliance.own(resource) : 0;
    }
    private int schema(int resource) {
        QueryReliance reliance = processor.reliance;
        return reliance != null ? reliance.schema(resource) : 1;
    }

    /**
     * Deferred initial entry.
     * 
     * For synchronizing purposes the registration metadata may become known
     * before the associated listener.
     * 
     * @param listener
     * @param result
     */
    void registerFirstKnown(ListenerBase listener, Object result) {
        if(listener == null) return;
        // A null listener is ignored; the result is applied when the scheduler runs the task, to
        // the entry RegisterListenerRunnable stored.
        scheduler.accept(new RegisterFirstKnownRunnable(addedEntries, listener, result));
    }
    
    void scheduleListener(ListenerEntry listenerEntry) {
        assert(listenerEntry != null);
        // Null is rejected only by the assertion; the set collapses repeated adds of an equal
        // entry into one check.
        scheduledListeners.add(listenerEntry);
    }
    
    boolean hasListener(CacheEntry entry) {
        // Unlike hasListenerAfterDisposing, this does not prune, so a key holding only disposed
        // listeners still answers true.
        if(listeners.get(entry) != null) return true;
        return false;
    }

    boolean hasListenerAfterDisposing(CacheEntry entry) {
        ArrayList<ListenerEntry> entries = listeners.get(entry);
        if(entries != null) {
            ArrayList<ListenerEntry> list = null;
            // Disposed entries are collected first and removed afterwards, so the list is not
            // changed while it is being walked.
            for(int i = 0, n = entries.size(); i < n; i++) {
                ListenerEntry e = entries.get(i);
                if(e.base.safeIsDisposed()) {
                    if(list == null) list = new ArrayList<ListenerEntry>();
                    list.add(e);
                }
            }
            if(list != null) {
                for(int i = 0, n = list.size(); i < n; i++) {
                    entries.remove(list.get(i));
                }
            }
            // An emptied list has its key removed, keeping the rule that a present key means a
            // non-empty list.
            if(entries.isEmpty()) {
                listeners.remove(entry);
                return false;
            }
            return true;
        }
        return false;
    }


    void processListenerReport(CacheEntry<?> entry, Map<CacheEntry, Set<ListenerBase>> workarea) {
        // Memoised per entry. The set is stored before recursing into parents, so a cycle stops
        // there, though a parent still being built contributes only what it has collected so far.
        if(workarea.containsKey(entry)) return;
        Set<ListenerBase> ls = new HashSet<>();
        // The entry's own listeners
        for (ListenerEntry e : getListenerEntries(entry))
            ls.add(e.base);
        workarea.put(entry, ls);
        // Plus the listeners of its parents
        forParents(entry, parent -> {
            processListenerReport(parent, workarea);
            // Example: entry A with listener L1 and parent B with listener L2 ends with {L1, L2}
            // for A and {L2} for B.
            ls.addAll(workarea.get(parent));
        });
    }

    @SuppressWarnings("unchecked")
    public synchronized ListenerReport getListenerReport() throws IOException {

        // Maps each reached cache entry to every listener that sees it directly or through its
        // parents.
        class ListenerReportImpl implements ListenerReport {

            Map<CacheEntry, Set<ListenerBase>> workarea = new HashMap<>();

            @Override
            public void print(PrintStream out) {
                // A listener's count is the number of entries that reach it; counts are kept
                // negative and negated again when printed.
                Map<ListenerBase, Integer> hist = new HashMap<>();
                for (Map.Entry<CacheEntry, Set<ListenerBase>> e : workarea.entrySet()) {
                    for (ListenerBase l : e.getValue()) {
                        Integer i = hist.get(l);
                        hist.put(l, i != null ? i - 1 : -1);
                    }
                }
                for (Pair<ListenerBase, Integer> p : CollectionUtils.valueSortedEntries(hist)) {
                    out.print(-p.second + " " + p.first + "\n");
                }
                out.flush();
            }
        }

        ListenerReportImpl result = new ListenerReportImpl();
        // Disposed listeners are pruned from every entry first, so they are not counted in the
        // report.
        Collection<CacheEntryBase> all = processor.allCachesForGC(new CacheCollectionResult()).toCollection();
        // Clean out unnecessary stuff
        for (CacheEntryBase entry : all) {
            // Side effect: removes disposed listeners
            hasListenerAfterDisposing(entry);
        }

        // Actual work
        for (CacheEntryBase entry : all) {
            processListenerReport(entry, result.workarea);
        }
        return result;
    }

    public synchronized String reportListeners(File file) throws IOException {
        // A dead processor returns a status string and writes no file; the stream is closed by
        // try-with-resources even when reporting throws.
        if(!processor.isAlive()) return "Disposed!";
        try(PrintStream b = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            ListenerReport report = getListenerReport();
            report.print(b);
        }
        return "Done reporting listeners.";
    }

    public void fireListeners(ReadGraphImpl graph) {
        fireListeners(graph, false);
    }

    /**
     * Normal termination between read and write.
     * 
     * @param graph
     * @param noThrow true to prevent listener exception to the caller
     */
    public void fireListeners(ReadGraphImpl graph, boolean noThrow) {
        
        // Queued registrations are synced before firing so the listeners and parents maps are
        // complete; startThreading in the finally block restores the counter however firing ends.
        stopThreading();
        
        try {

            // A synchronous version of the graph for running the listeners
            ReadGraphImpl listenerGraph = graph.forSyncExecute();
            
            Throwable failure = null;
            try {
                fireScheduledListeners(listenerGraph);
            } catch (Throwable t) {
                failure = t;
                // The failure is rethrown after being recorded, so the barrier below receives it;
                // noThrow is passed to decAndWait, which decides whether the caller sees it.
                throw t;
            } finally {
                // Runs in finally so the barrier is decremented even when firing throws.
                listenerGraph.asyncBarrier.decAndWait(true, this, listenerGraph, failure, noThrow);
            }

            
        } finally {
            startThreading();
        }

    }

    private void checkListener(ReadGraphImpl graph, ListenerEntry listenerEntry, ArrayList<ListenerEntry> schedule) {

        // Disposed listeners are removed from the listeners map and never fired.
        if (pruneListener(listenerEntry))
            return;

        CacheEntry entry = listenerEntry.entry;

        assert (entry != null);

        if (QueryCounters.ON)
            processor.counters.check(entry);

        // Compared with the listener's last known value; ListenerEntry.NOT_CHANGED means no call
        // is needed.
        Object newValue = processor.compareTo(graph, entry, listenerEntry.getLastKnown());

        if (QueryCounters.ON)
            processor.counters.checked(entry, listenerEntry, newValue);

        if (newValue != ListenerEntry.NOT_CHANGED) {
            schedule.add(listenerEntry);
            // The last known value is set to the entry's current result before the procedure is
            // called, so the next comparison starts from it.
            listenerEntry.setLastKnown(entry.getResult());
        }
    }

    private void fireScheduledListeners(ReadGraphImpl graph) {

        assert(!processor.updating);
        assert(!processor.caches.collecting);
        assert(!firingListeners);
        firingListeners = true;

        try {

            // Firing may schedule more listeners through performFromCache; rounds repeat until a
            // round schedules none.
            while (!scheduledListeners.isEmpty()) {

                // Create new empty sets for following new updates.
                THashSet<ListenerEntry> entries = scheduledListeners;
                // The swap makes listeners scheduled during this round go into a new set rather
                // than the one being iterated.
                scheduledListeners = new THashSet<ListenerEntry>();

                // Check each listener entry and schedule changed listeners.
                //
                ArrayList<ListenerEntry> schedule = new ArrayList<ListenerEntry>();

                for (ListenerEntry listenerEntry : entries) {

                    try {
                        checkListener(graph, listenerEntry, schedule);
                    } catch (VirtualMachineError e) {
                        // Errors of the virtual machine still stop firing; any other failure
                        // affects only its own listener.
                        throw e;
                    } catch (Throwable t) {
                        // A listener whose check or recomputation throws must not
                        // stop the other listeners from firing.
                        LOGGER.error("A listener's check or recompute threw; the other listeners fire", t);
                    }

                }

                // Fire changed listeners.
                //
                for (ListenerEntry listenerEntry : schedule) {
                    CacheEntry entry = listenerEntry.entry;
                    try {
                        entry.performFromCache(graph, listenerEntry.procedure);
                    } catch (Throwable t) {
                        // A failing procedure is logged only at debug level and the remaining
                        // procedures still run.
                        LOGGER.debug("Unexpected exception ", t);
                    }
                    // If new schedules were created during performFromCache these
                    // will be commited to the scheduledListeners collection.
                }

                // Move on to the next scheduledListeners collection if it exists.

            }

            // Swapped for a fresh set before the loop, so external reads updated from here on are
            // left for the next firing.
            Set<ExternalReadEntry<?>> externalUpdates = processor.updatedPrimitivesInCurrentWrite;
            processor.updatedPrimitivesInCurrentWrite = new HashSet<>();
            for(ExternalReadEntry<?> query : externalUpdates) {
                // Remove discarded parents first.
                //
                pruneParentSet(query);

                // Is the entry still bound or has it become dead?
                //
                if (!query.isDiscarded() && !processor.isBound(query)) {
                    // Discard dead entries, keep existing bound entries.
                    //
                    QueryCache.remove(processor, query);
                    query.discard();
                }
            }

        } finally {
            // Reset in finally so a failed firing does not trip the reentrance assertion next
            // time.
            firingListeners = false;
        }

    }

    void updateParents(int indent, CacheEntry entry, Deque<UpdateEntry> todo) {
        // Discarded parents are delivered by forParents and skipped here, only counted; each live
        // parent gets an UpdateEntry two steps deeper in indent.
        forParents(entry, parent -> {
            if(!parent.isDiscarded())
                todo.push(new UpdateEntry(entry, parent, indent+2));
            else if(QueryCounters.ON)
                processor.counters.discardedSkipped();
        });
    }

    void updateParent(int indent, CacheEntry entry, CacheEntry parent, Deque<UpdateEntry> todo) {
        // Same as updateParents for a single known parent.
        if(!parent.isDiscarded())
            todo.push(new UpdateEntry(entry, parent, indent+2));
        else if(QueryCounters.ON)
            processor.counters.discardedSkipped();
    }

    /**
     * Prune dead entries.
     * 
     * @param entry
     * @return true if a listener was removed
     */
    private boolean pruneListener(ListenerEntry entry) {
        // Disposed listeners are taken out of their entry's list, and the key is dropped once the
        // list is empty; true tells checkListener not to fire.
        if(entry.base.safeIsDisposed()) {
            assert(entry != null);
            ArrayList<ListenerEntry> list = listeners.get(entry.entry);
            if(list != null) {
                boolean success = list.remove(entry);
                assert(success);
                if(list.isEmpty()) {
                    listeners.remove(entry.entry);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored list itself, not a copy, after disposed entries have been pruned.
     */
    private List<ListenerEntry> getListenerEntries(CacheEntry entry) {
        // Prune dead
        hasListenerAfterDisposing(entry);
        if(listeners.get(entry) != null) {
            return listeners.get(entry);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Given to every parent IdentityHashSet at construction; its query is null and
     * performFromCache returns null, so it cannot serve as a real parent.
     */
    private static final CacheEntry REMOVED = new CacheEntryBase<Object>() {
        @Override int makeHash() { return 0; }
        @Override Query getQuery() { return null; }
        @Override
        Object performFromCache(ReadGraphImpl g, Object p) throws DatabaseException { return null; }
    };
    // Minimum size of a parent set before discarded members are pruned from it
    static final int PRUNE_MIN = 16;

    /**
     * Keeps the parent record minimal: none, one parent, or a set once two distinct live parents
     * exist.
     */
    public void addParent(CacheEntry entry, CacheEntry parent) {
        // With WALK_ONCE, a new parent clears the entry's walked state so a later walk visits it
        // again.
        if(QueryProcessor.WALK_ONCE && entry instanceof CacheEntryBase<?>)
            ((CacheEntryBase<?>)entry).clearWalked();
        Object result = parents.get(entry);
        if(result == null) {
            // First parent
            parents.put(entry, parent);
        } else if(result instanceof CacheEntry) {
            CacheEntry single = (CacheEntry)result;
            // Parents are compared by identity, consistent with the identity-based parents map.
            if(single == parent) return; // do not add duplicates
            // A discarded sole parent is replaced instead of growing into a set.
            if(single.isDiscarded()) {
                // Only parent discarded so replace it.
                parents.put(entry, parent); 
            } else {
                // The set starts small with its prune mark at PRUNE_MIN, so discarded members are
                // first pruned once it reaches 16 members.
                IdentityHashSet<CacheEntry> set = new IdentityHashSet<>(3, CacheEntry.class, REMOVED);
                set.mark = PRUNE_MIN;
                set.add(single);
                set.add(parent);
                parents.put(entry, set);
            }
        } else {
            @SuppressWarnings("unchecked")
            IdentityHashSet<CacheEntry> set = (IdentityHashSet<CacheEntry>)result;
            // Pruning runs only when the size reaches the mark, keeping it out of most adds.
            // Example: 16 members with 5 live gives mark max(16, 10) = 16; 20 live gives 40.
            if(set.size() >= set.mark) {
                // Prune possible discarded members
                int live = set.removeBy(CacheEntry::isDiscarded);
                // With no live parents, or the new parent as the only survivor, the record
                // collapses to that single parent; one other survivor keeps the set, and the new
                // parent is added below.
                if(live == 0 || (live == 1 && set.first() == parent)) {
                    // If no parents remain, or the only remaining one is the
                    // current parent, shift to the single parent model.
                    parents.put(entry, parent);
                    return;
                }
                // Next prune when the set has grown to twice the live members
                set.mark = Math.max(PRUNE_MIN, 2 * live);
            }
            set.add(parent);
        }
    }

    public void discarded(CacheEntry entry) {
        // Drops the entry's own parent record; the entry is not removed from sets held by other
        // entries.
        parents.remove(entry);
    }

    void moveTo(CacheEntry from, CacheEntry to) {
        // The target's walked state is cleared whatever the source holds.
        if(to instanceof CacheEntryBase<?>) ((CacheEntryBase<?>)to).clearWalked();
        Object p = parents.remove(from);
        if(p != null) {
            Object q = parents.get(to);
            
            // When the target already has parents, each moved parent goes through addParent, so
            // duplicate and discarded-parent rules apply; otherwise the source record is moved as
            // it stands.
            if(q != null) {
                // Merge into the existing parents of the target
                List<CacheEntry> moved = new ArrayList<>();
                if(!(p instanceof CacheEntry)) {
                    for(Object o : (Iterable<?>)p) moved.add((CacheEntry)o);
                } else {
                    moved.add((CacheEntry)p);
                }
                for(CacheEntry parent : moved) {
                    addParent(to, parent);
                }
            } else {
                parents.put(to, p);
            }
        }
        ArrayList<ListenerEntry> list = listeners.get(from);
        // Listener entries are re-pointed to the target and their list moves under the target key,
        // joining the target's own listeners; with to == from nothing moves.
        if(list != null && to != from) {
            for(ListenerEntry le : list) {
                le.entry = to;
            }
            listeners.remove(from);
            ArrayList<ListenerEntry> own = listeners.putIfAbsent(to, list);
            if(own != null) own.addAll(list);
        }
    }

    private static List<CacheEntry> NO_PARENTS = List.of();
    
    /**
     * For none or one parent an immutable list is returned; for a set, a new ArrayList the caller
     * may modify.
     */
    public List<CacheEntry> getParents(CacheEntry entry) {
        Object result = parents.get(entry);
        if(result == null) {
            if(QueryCounters.ON) processor.counters.getParents(0);
            return NO_PARENTS;
        } else if(result instanceof CacheEntry) {
            if(QueryCounters.ON) processor.counters.getParents(0);
            return List.of((CacheEntry)result);
        } else {
            @SuppressWarnings("unchecked")
            IdentityHashSet<CacheEntry> set = (IdentityHashSet<CacheEntry>)result;
            ArrayList<CacheEntry> list = new ArrayList<>(set.size());
            set.values(list::add);
            if(QueryCounters.ON) processor.counters.getParents(list.size());
            return list;
        }
    }

    /**
     * Test whether the entry has any parents recorded.
     * 
     * @param entry
     * @return
     */
    public boolean hasParents(CacheEntry entry) {
        // True even when every recorded parent is discarded, since no pruning is done here.
        return parents.containsKey(entry);
    }

    /**
     * Call the consumer on each parent of the entry. Discarded parents are
     * delivered too.
     * 
     * @param entry
     * @param consumer
     */
    public void forParents(CacheEntry entry, Consumer<CacheEntry> consumer) {
        forEachParent(parents.get(entry), consumer);
    }

    /**
     * The raw parent record of an entry: a single parent, an IdentityHashSet of
     * parents, or null.
     */
    Object parentsOf(CacheEntry entry) {
        return parents.get(entry);
    }

    /**
     * Static so callers that already hold a raw record from parentsOf can iterate it without
     * another lookup.
     */
    static void forEachParent(Object result, Consumer<CacheEntry> consumer) {
        if(result == null) {
            return;
        } else if(result instanceof CacheEntry) {
            consumer.accept((CacheEntry)result);
        } else {
            @SuppressWarnings("unchecked")
            IdentityHashSet<CacheEntry> set = (IdentityHashSet<CacheEntry>)result;
            set.values(consumer);
        }
    }

    /**
     * Either return the singleton parent of the given entry or one of the parents
     * of the given entry. If all parents of the given entry are discarded
     * returns {@code null}.
     * 
     * @param entry
     * @return first parent
     */
    public CacheEntry firstParentNotDiscarded(CacheEntry entry) {
        // A discarded sole parent is dropped from the map and null returned.
        Object result = parents.get(entry);
        if(result == null) {
            // Nothing to do here...
            return null;
        } else if(result instanceof CacheEntry) {
            CacheEntry parent = (CacheEntry)result;
            if(parent.isDiscarded()) {
                parents.remove(entry);
                return null;
            } else {
                return parent;
            }
        } else {
            @SuppressWarnings("unchecked")
            IdentityHashSet<CacheEntry> set = (IdentityHashSet<CacheEntry>)result;
            CacheEntry parent = set.removeOrGetByPredicate(CacheEntry::isDiscarded);
            // When the set yields no parent, the whole record is removed.
            if(parent == null) {
                parents.remove(entry);
            }
            return parent;
        }
    }

    /**
     * Clean up the parent set, remove all discarded parents.
     * 
     * @param entry whose parent set will be pruned.
     */
    public void pruneParentSet(CacheEntry entry) {
        // Single-parent and set records are both cleared of discarded parents, and a set left with
        // one or no member collapses to a single parent or no record.
        Object result = parents.get(entry);
        if(result == null) {
            // Nothing to do here...
        } else if(result instanceof CacheEntry) {
            CacheEntry parent = (CacheEntry)result;
            if(parent.isDiscarded()) {
                parents.remove(entry);
                if(QueryCounters.ON && processor.updating) processor.counters.discardedPruned(1);
            }
        } else {
            @SuppressWarnings("unchecked")
            IdentityHashSet<CacheEntry> set = (IdentityHashSet<CacheEntry>)result;
            int before = QueryCounters.ON ? set.size() : 0;
            int size = set.removeBy(CacheEntry::isDiscarded);
            // Pruned parents are counted only while the processor is updating.
            if(QueryCounters.ON && processor.updating) processor.counters.discardedPruned(before - size);
            if(size == 1) {
                // degrade to one member
                parents.put(entry, set.first());
            } else if(size == 0) {
                parents.remove(entry);
            }
        }
    }

    /**
     * Removes by identity and returns whether the parent was present; a set left with one member
     * collapses to the single-parent shape.
     */
    public boolean removeParent(CacheEntry entry, CacheEntry parent) {
        Object result = parents.get(entry);
        if(result == null) {
            return false;
        } else if(result instanceof CacheEntry) {
            if(parent == (CacheEntry)result) {
                parents.remove(entry);
                return true;
            }
            return false;
        } else {
            @SuppressWarnings("unchecked")
            IdentityHashSet<CacheEntry> set = (IdentityHashSet<CacheEntry>)result;
            boolean removed = set.remove(parent);
            if(removed) {
                int size = set.size();
                if(size == 1) {
                    // degrade to one member
                    parents.put(entry, set.first());
                } else if(size == 0) {
                    parents.remove(entry);
                }
                return true;
            }
            return false;
        }
    }

    private static class RegisterParentRunnable implements Runnable {

        private final QueryListening listening;
        private final CacheEntry parent;
        private final CacheEntry child;

        public RegisterParentRunnable(QueryListening listening,
                CacheEntry parent, CacheEntry child) {
            this.listening = listening;
            this.parent = parent;
            this.child = child;
        }

        @Override
        public void run() {
            // Arguments are swapped on purpose: the child's record gains the parent.
            listening.addParent(child, parent);
        }

    }

    private static class RegisterListenerRunnable implements Runnable {

        private final QueryListening queryListening;
        private final ListenerBase base;
        private final Object procedure;
        private final CacheEntry parent;
        private final CacheEntry entry;

        public RegisterListenerRunnable(QueryListening queryListening, ListenerBase base, Object procedure, CacheEntry parent, CacheEntry entry) {
            this.queryListening = queryListening;
            this.base = base;
            this.procedure = procedure;
            this.parent = parent;
            this.entry = entry;
        }

        /**
         * Registers the listener on entry; the parent is kept but not used here.
         */
        @Override
        public void run() {

            assert(entry != null);
            assert(procedure != null);

            ArrayList<ListenerEntry> list = queryListening.listeners.get(entry);
            if(list == null) {
                list = new ArrayList<ListenerEntry>(1);
                queryListening.listeners.put(entry, list);
            }

            ListenerEntry result = new ListenerEntry(entry, base, procedure);

            // Equality is decided by ListenerEntry.equals. A live equal entry stays and the new
            // one is dropped, and addedEntries is then not updated; a disposed equal entry is
            // replaced in place.
            int currentIndex = list.indexOf(result);
            if(currentIndex > -1) {
                ListenerEntry current = list.get(currentIndex);
                if(!current.base.safeIsDisposed()) return;
                list.set(currentIndex, result);
            } else {
                list.add(result);
            }

            queryListening.addedEntries.put(base, result);

        }

    }

    private static class RegisterFirstKnownRunnable implements Runnable {

        private final Map<ListenerBase, ListenerEntry> addedEntries;
        private final ListenerBase base;
        private final Object result;

        public RegisterFirstKnownRunnable(Map<ListenerBase, ListenerEntry> addedEntries, ListenerBase base, Object result) {
            this.addedEntries = addedEntries;
            this.base = base;
            this.result = result;
        }

        @Override
        public void run() {
            // Removing the entry means only the first known result after a registration is
            // applied; later ones find nothing.
            ListenerEntry entry = addedEntries.remove(base);
            if(entry != null) {
                entry.setLastKnown(result);
            }
        }

    }

    /**
     * Clears every parent edge and schedules every registered listener, so the next fireListeners
     * checks them all against their last known values.
     */
    public void invalidate() {
        parents.clear();
        listeners.forEachEntry(new TObjectObjectProcedure<CacheEntry, ArrayList<ListenerEntry>>() {
            @Override
            public boolean execute(CacheEntry entry, ArrayList<ListenerEntry> entries) {
                for(ListenerEntry e : entries)
                    scheduleListener(e);
                return true;
            }
            
        });
        
    }

    
}
