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

    /** The last value the request handed over, a failure wrapped; NO_RESULT before the first. */
    private volatile Object latest = NO_RESULT;

    @Override
    public void recompute(ReadGraphImpl graph) {
        // The request pushes each new value itself; the entry takes the last one.
        Object last = latest;
        if (isFailure(last)) except(failureOf(last));
        else {
            setResult(last);
            setReady();
        }
    }

    /**
     * Registers the entry with the request, which hands it the value now and each later one; an
     * entry already registered takes the last value. Each later value is queued in
     * processor.updatedPrimitivesInCurrentWrite and marks the entry for the next update.
     */
    @SuppressWarnings("unchecked")
    public static <T> Object computeForEach(ReadGraphImpl graph, ExternalRead<?> request, ExternalReadEntry<T> entry, AsyncProcedure<T> procedure) throws DatabaseException {
        if (entry != null && entry.latest != NO_RESULT) {
            entry.recompute(graph);
            return entry.performFromCache(graph, procedure);
        }
        AtomicBoolean first = new AtomicBoolean(true);
        ((ExternalRead<T>) request).register(graph, new Procedure<T>() {
            @Override
            public void execute(T result) {
                arrived(result);
            }

            @Override
            public void exception(Throwable throwable) {
                arrived(excepted(throwable));
            }

            private void arrived(Object outcome) {
                boolean initial = first.getAndSet(false);
                if (entry == null) {
                    if (!initial || procedure == null) return;
                    if (isFailure(outcome)) procedure.exception(graph, failureOf(outcome));
                    else procedure.execute(graph, (T) outcome);
                    return;
                }
                entry.latest = outcome;
                if (initial) {
                    entry.recompute(graph);
                    entry.performFromCache(graph, procedure);
                    return;
                }
                if (entry.isDiscarded()) return;
                QueryProcessor processor = graph.processor;
                synchronized (processor) {
                    processor.updatedPrimitivesInCurrentWrite.add(entry);
                }
                processor.markForUpdate(graph, entry);
                processor.querySupport.dirtyPrimitives();
            }
        });
        return entry != null ? entry.getResult() : null;
    }

    @Override
    Object performFromCache(ReadGraphImpl graph, AsyncProcedure<T> procedure) {
        return valueOf(performFromCacheOutcome(graph, procedure));
    }

    @Override
    public String toString() {
        return "ExternalReadEntry[" + id + "]";
    }

}
