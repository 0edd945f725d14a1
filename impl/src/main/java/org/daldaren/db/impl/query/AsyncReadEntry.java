/*
 * The cache entry of an AsyncRead request. The entry is itself the procedure its computation
 * fills; a BlockingAsyncProcedure connects the request to the caller.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.BlockingAsyncProcedure;
import org.daldaren.db.impl.graph.AsyncBarrierImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.ReadExt;

public final class AsyncReadEntry<T> extends CacheEntryBase<AsyncProcedure<T>> implements AsyncProcedure<T>, Query {

    public final AsyncRead<?> id;

    public AsyncReadEntry(AsyncRead<?> request) {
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
     * Runs the request through a BlockingAsyncProcedure, which fills the entry when there is one
     * and then hands the outcome to the procedure. A blocking caller gets the result, or the
     * failure thrown; a non-blocking one gets null and the outcome through the procedure. A
     * blocking computation into an entry abandons the entry when its wait times out.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> Object computeForEach(ReadGraphImpl graph, AsyncRead<?> request, AsyncReadEntry<T> entry, AsyncProcedure<T> procedure, boolean needsToBlock) throws DatabaseException {
        BlockingAsyncProcedure<T> proc = new BlockingAsyncProcedure(graph, entry, procedure, request, needsToBlock, needsToBlock && entry != null);
        if (needsToBlock) return proc.performSync((AsyncRead<T>) request);
        proc.performAsync((AsyncRead<T>) request);
        return null;
    }

    /** Hands the outcome to the procedure and returns the value, or the failure's Throwable. */
    @Override
    public Object performFromCache(ReadGraphImpl graph, AsyncProcedure<T> procedure) {
        return valueOf(performFromCacheOutcome(graph, procedure));
    }

    /**
     * Runs the task once this entry is no longer pending: the task waits for the entry on the
     * thread that takes it, and runs when the wait ends, by completion or by timeout.
     */
    void executeWhenResultIsAvailable(QueryProcessor processor, QueryProcessor.SessionTask task) {
        processor.scheduleBarrierTask(new QueryProcessor.SessionTask(task.graph, task.hints) {
            @Override
            protected AsyncBarrierImpl countedOn() {
                return task.countedOn();
            }

            @Override
            public void execute(int thread) {
                try {
                    QueryCacheBase.waitPending(task.graph, AsyncReadEntry.this);
                } catch (DatabaseException e) {
                    // the task finds the entry still pending and meets the timeout itself
                }
                task.execute(thread);
            }
        });
    }

    /** Gives the entry up after its wait timed out: it leaves the cache and is computed afresh. */
    public void abandonTimedOut(ReadGraphImpl graph) {
        QueryCacheBase.remove(graph.processor, this);
        runnerAbandon();
    }

    @Override
    public String toString() {
        return "AsyncReadEntry[" + id + "]";
    }

}
