package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The objects of (subject, predicate) as stored, without subrelations or assertions.
 */
public final class DirectObjects extends BinaryQuery<IntProcedure> {

    public DirectObjects(int r1, int r2) {
        super(r1, r2);
    }

    @Override
    public void removeEntry(QueryProcessor processor) {
        QueryCache.remove(processor, this);
    }

    @Override
    public void recompute(ReadGraphImpl graph) throws DatabaseException {
        computeForEach(graph, r1(), r2(), this, null);
    }

    /** Recomputed at once when what it read changes; an unchanged result stops the update walk. */
    @Override
    public int type() {
        return IMMEDIATE_UPDATE;
    }

    /**
     * Computes the result; with an entry, the entry stores it (an IntArray) and is made ready
     * or excepted, and the procedure receives each element and then finished, or the failure.
     */
    public static void computeForEach(ReadGraphImpl graph, int r1, int r2, CacheEntryBase<IntProcedure> entry, IntProcedure procedure) throws DatabaseException {
        IntArray result = new IntArray();
        Throwable[] failure = new Throwable[1];
        graph.processor.querySupport.getObjects(graph, r1, r2, new IntProcedure() {
            @Override public void execute(ReadGraphImpl graph, int o) { result.add(o); }
            @Override public void finished(ReadGraphImpl graph) {}
            @Override public void exception(ReadGraphImpl graph, Throwable t) { failure[0] = t; }
        });
        if (failure[0] != null) {
            if (entry != null) entry.except(failure[0]);
            if (procedure != null) procedure.exception(graph, failure[0]);
            return;
        }
        if (entry != null) {
            entry.setResult(result);
            entry.setReady();
        }
        result.deliver(graph, procedure);
    }

    @Override
    Object performFromCache(ReadGraphImpl graph, IntProcedure procedure) throws DatabaseException {
        Object outcome = outcome();
        if (isFailure(outcome)) {
            if (procedure != null) handleException(graph, procedure, outcome);
            return valueOf(outcome);
        }
        ((IntArray) outcome).deliver(graph, procedure);
        return outcome;
    }

    /** The keys in their order, as {@link DirectObjectsFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
