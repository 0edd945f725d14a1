/*
 * The cache entry of a Read request. The entry is itself the procedure its computation fills.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.request.CodeDependentRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.ReadExt;

public final class ReadEntry<T> extends CacheEntryBase<AsyncProcedure<T>> implements AsyncProcedure<T>, Query {

    public final Read<?> id;

    public ReadEntry(Read<?> request) {
        this.id = request;
    }

    @Override
    int makeHash() {
        return id.hashCode();
    }

    @Override
    Query getQuery() {
        return this;
    }

    @Override
    public Object getOriginalRequest() {
        return id;
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public void removeEntry(QueryProcessor processor) {
        QueryCacheBase.remove(processor, this);
    }

    @Override
    public void recompute(ReadGraphImpl graph) throws DatabaseException {
        computeForEach(graph, id, this, null, true);
    }

    @Override
    boolean isImmutable(ReadGraphImpl graph) throws DatabaseException {
        return id instanceof ReadExt ext && ext.isImmutable(graph);
    }

    @Override
    public void execute(AsyncReadGraph graph, T result) {
        setResult(result);
        setReady();
    }

    @Override
    public void exception(AsyncReadGraph graph, Throwable throwable) {
        except(throwable);
    }

    /**
     * Runs the request under a graph whose parent is the entry, when there is one; the entry
     * stores the outcome, and the procedure gets it.
     *
     * @return the result
     * @throws DatabaseException the failure of the request
     */
    @SuppressWarnings("unchecked")
    public static <T> Object computeForEach(ReadGraphImpl graph, Read<?> request, ReadEntry<T> entry, AsyncProcedure<T> procedure, boolean needsToBlock) throws DatabaseException {
        if (entry != null && request instanceof CodeDependentRead<?> code) {
            // a reload of its code unit makes the result stale: the unit is noted, the entry holds the SCL bit
            graph.processor.reliance.noteCode(code);
            entry.addRelies(SCL);
        }
        ReadGraphImpl queryGraph = graph.withParent(entry, null, needsToBlock);
        Throwable failure = null;
        try {
            T result = (T) request.perform(queryGraph);
            if (entry != null) entry.execute(graph, result);
            if (procedure != null) procedure.execute(graph, result);
            return result;
        } catch (Throwable t) {
            failure = t;
            DatabaseException e = t instanceof DatabaseException d ? d : new DatabaseException(t);
            if (entry != null) entry.except(e);
            if (procedure != null) procedure.exception(graph, e);
            if (t instanceof VirtualMachineError v) throw v;
            throw e;
        } finally {
            queryGraph.asyncBarrier.decAndWait(needsToBlock, request, queryGraph, failure);
        }
    }

    /** Hands the outcome to the procedure and returns the value, or the failure's Throwable. */
    @Override
    Object performFromCache(ReadGraphImpl graph, AsyncProcedure<T> procedure) {
        return valueOf(performFromCacheOutcome(graph, procedure));
    }

    @Override
    public String toString() {
        return "ReadEntry[" + id + "]";
    }

}
