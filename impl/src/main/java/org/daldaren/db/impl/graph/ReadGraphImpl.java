/*
 * The graph a read runs against. It carries the processor, the cache entry that the read computes
 * (its parent, null for a root read), the barrier that counts the work running under it, and,
 * while a write runs, the guard that refuses reads of what the write made. Deriving a graph for a
 * child read makes a barrier under this one; the child's callback runs when that barrier is done.
 */
package org.daldaren.db.impl.graph;

import java.nio.charset.StandardCharsets;

import org.daldaren.databoard.Bindings;
import org.daldaren.databoard.binding.Binding;
import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.query.CacheEntry;
import org.daldaren.db.impl.query.QueryCache;
import org.daldaren.db.impl.query.QueryProcessor;

public class ReadGraphImpl implements AsyncReadGraph, ReadGraph {

    private static final ThreadLocal<Object> HINTS = new ThreadLocal<>();

    public final QueryProcessor processor;
    public final CacheEntry<?> parent;
    public final AsyncBarrierImpl asyncBarrier;
    public final DelayedReadGuard readGuard;

    protected ReadGraphImpl(CacheEntry<?> parent, QueryProcessor processor, AsyncBarrierImpl asyncBarrier, DelayedReadGuard readGuard) {
        this.parent = parent;
        this.processor = processor;
        this.asyncBarrier = asyncBarrier;
        this.readGuard = readGuard;
    }

    /** A root graph of the processor, with a blocking barrier of its own. */
    public static ReadGraphImpl create(QueryProcessor processor) {
        return new ReadGraphImpl(null, processor, new AsyncBarrierImpl(null, null, null, true), null);
    }

    /**
     * A graph for reading on behalf of parent, with a barrier under this graph's; the callback
     * runs when that barrier is done.
     */
    public ReadGraphImpl withParent(CacheEntry<?> parent, Runnable callback, boolean needsToBlock) {
        return new ReadGraphImpl(parent, processor, new AsyncBarrierImpl(asyncBarrier, parent, callback, needsToBlock), readGuard);
    }

    /** This graph without the read guard. */
    public ReadGraphImpl withoutReadGuard() {
        if (readGuard == null) return this;
        return new ReadGraphImpl(parent, processor, asyncBarrier, null);
    }

    /** A graph for running listeners synchronously: a blocking barrier under this graph's. */
    public ReadGraphImpl forSyncExecute() {
        return new ReadGraphImpl(parent, processor, new AsyncBarrierImpl(asyncBarrier, parent, null, true), readGuard);
    }

    /**
     * Runs one queued task of the processor on this thread.
     *
     * @return whether a task ran
     */
    public boolean performPending() {
        return processor.performPending(this);
    }

    /** The hints of the task the current thread runs, or null. */
    public static Object currentHints() {
        return HINTS.get();
    }

    /** Sets the hints of the current thread and returns the ones it had. */
    public static Object setCurrentHints(Object hints) {
        Object old = HINTS.get();
        HINTS.set(hints);
        return old;
    }

    @Override
    public <T> T getService(Class<T> api) {
        return processor.getSession().getService(api);
    }

    /**
     * The value of the resource, decoded with the binding; null when it has none. Values of
     * {@link Bindings#STRING} are held as UTF-8.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getPossibleValue(Resource resource, Binding binding) throws DatabaseException {
        int id = processor.querySupport.getId(resource);
        byte[] value = QueryCache.resultValueQuery(this, id, parent, null);
        if (value == null) return null;
        if (binding == Bindings.STRING) return (T) new String(value, StandardCharsets.UTF_8);
        throw new DatabaseException("No decoding of values with " + binding);
    }

    @Override
    public String toString() {
        return "ReadGraphImpl[parent=" + parent + "]";
    }

}
