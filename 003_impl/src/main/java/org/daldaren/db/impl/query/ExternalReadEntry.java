/*
 * The cache entry of an ExternalRead request: a value that lives outside the graph and that the
 * request tells the engine of whenever it changes.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.request.ExternalRead;

public final class ExternalReadEntry<T> extends CacheEntryBase<AsyncProcedure<T>> implements Query {

    public final ExternalRead<?> id;

    public ExternalReadEntry(ExternalRead<?> request) {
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
        QueryCache.remove(processor, this);
    }

    @Override
    public void recompute(ReadGraphImpl graph) {
        // The request pushes each new value itself; the entry keeps the last one.
    }

    /**
     * Registers the entry with the request, which hands it the value now and each later one;
     * each new value is queued in processor.updatedPrimitivesInCurrentWrite for the next update.
     */
    public static <T> Object computeForEach(ReadGraphImpl graph, ExternalRead<?> request, ExternalReadEntry<T> entry, AsyncProcedure<T> procedure) throws DatabaseException {
        throw new UnsupportedOperationException("TODO: register a listener with the ExternalRead (an API member to add) whose first value sets the entry ready and goes to the procedure; later values mark the entry changed (processor.updatedPrimitivesInCurrentWrite, querySupport.dirtyPrimitives)");
    }

    @Override
    @SuppressWarnings("unchecked")
    Object performFromCache(ReadGraphImpl graph, AsyncProcedure<T> procedure) {
        Object outcome = outcome();
        if (procedure != null) {
            if (isFailure(outcome)) procedure.exception(graph, failureOf(outcome));
            else procedure.execute(graph, (T) outcome);
        }
        return valueOf(outcome);
    }

    @Override
    public String toString() {
        return "ExternalReadEntry[" + id + "]";
    }

}
