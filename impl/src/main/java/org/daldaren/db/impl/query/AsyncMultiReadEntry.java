/*
 * The cache entry of an AsyncMultiRead request: the list of the results it delivered, ready once it
 * finished.
 */
package org.daldaren.db.impl.query;

import java.util.ArrayList;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncMultiProcedure;
import org.daldaren.db.request.AsyncMultiRead;

public final class AsyncMultiReadEntry<T> extends CacheEntryBase<AsyncMultiProcedure<T>> implements Query {

    public final AsyncMultiRead<?> id;

    public AsyncMultiReadEntry(AsyncMultiRead<?> request) {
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
    public void recompute(ReadGraphImpl graph) throws DatabaseException {
        // The list starts afresh: a ready entry is pended, one that the caller claimed already is.
        if (!isPending()) setPending(graph.processor.querySupport);
        graph.processor.caches.get(id).performQuery(graph, id, this, QueryCacheBase.emptyProcedureAsyncMultiReadEntry);
    }

    /** Adds a result to the list. */
    @SuppressWarnings("unchecked")
    void addOrSet(Object item) {
        if (!(result instanceof ArrayList)) setResult(new ArrayList<Object>());
        ((ArrayList<Object>) result).add(item);
    }

    /** The request finished: the list is the result. */
    void finish(ReadGraphImpl graph) {
        if (!(result instanceof ArrayList)) setResult(new ArrayList<Object>());
        setReady();
    }

    /** The request failed. */
    void except(ReadGraphImpl graph, Throwable throwable) {
        except(throwable);
    }

    @Override
    @SuppressWarnings("unchecked")
    Object performFromCache(ReadGraphImpl graph, AsyncMultiProcedure<T> procedure) {
        Object outcome = outcome();
        if (procedure != null) {
            if (isFailure(outcome)) {
                procedure.exception(graph, failureOf(outcome));
            } else {
                for (Object item : (ArrayList<Object>) outcome) procedure.execute(graph, (T) item);
                procedure.finished(graph);
            }
        }
        return valueOf(outcome);
    }

    @Override
    public String toString() {
        return "AsyncMultiReadEntry[" + id + "]";
    }

}
