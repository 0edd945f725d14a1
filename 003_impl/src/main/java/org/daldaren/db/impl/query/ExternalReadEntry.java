/*
 * The cache entry of an ExternalRead request: a value that lives outside the graph and that the
 * request tells the engine of whenever it changes.
 */
package org.daldaren.db.impl.query;

import java.util.concurrent.atomic.AtomicBoolean;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.procedure.AsyncProcedure;
import org.daldaren.db.procedure.Procedure;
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
    @SuppressWarnings("unchecked")
    public static <T> Object computeForEach(ReadGraphImpl graph, ExternalRead<?> request, ExternalReadEntry<T> entry, AsyncProcedure<T> procedure) throws DatabaseException {
        AtomicBoolean first = new AtomicBoolean(true);
        ((ExternalRead<T>) request).register(graph, new Procedure<T>() {
            @Override
            public void execute(T result) {
                arrived(result, null);
            }

            @Override
            public void exception(Throwable throwable) {
                arrived(null, throwable);
            }

            private void arrived(T result, Throwable throwable) {
                boolean initial = first.getAndSet(false);
                if (entry == null) {
                    if (!initial || procedure == null) return;
                    if (throwable != null) procedure.exception(graph, throwable);
                    else procedure.execute(graph, result);
                    return;
                }
                if (!initial && entry.isDiscarded()) return;
                if (throwable != null) entry.except(throwable);
                else {
                    entry.setResult(result);
                    entry.setReady();
                }
                if (initial) {
                    entry.performFromCache(graph, procedure);
                    return;
                }
                QueryProcessor processor = graph.processor;
                synchronized (processor) {
                    processor.updatedPrimitivesInCurrentWrite.add(entry);
                }
                processor.querySupport.dirtyPrimitives();
            }
        });
        return entry != null ? entry.getResult() : null;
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
