package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The objects of (subject, predicate), through the predicate and its subrelations, asserted ones included.
 */
public final class Objects extends BinaryQuery<IntProcedure> {

    public Objects(int r1, int r2) {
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

    /**
     * Computes the result; with an entry, the entry stores it (an IntArray) and is made ready
     * or excepted, and the procedure receives each element and then finished, or the failure.
     */
    public static void computeForEach(ReadGraphImpl graph, int r1, int r2, Objects entry, IntProcedure procedure) throws DatabaseException {
        throw new UnsupportedOperationException("TODO: the DirectObjects of (r1, r2) and of (r1, p) for each subrelation p of r2 the subject has statements of; when none, the asserted objects of its types (AssertedStatements)");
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

    /** The keys in their order, as {@link ObjectsFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
