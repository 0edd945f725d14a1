package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The statements of (subject, predicate), through the predicate and its subrelations, asserted ones included.
 */
public final class Statements extends BinaryQuery<TripleIntProcedure> {

    public Statements(int r1, int r2) {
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
     * Computes the result; with an entry, the entry stores it (an IntArray of (s, p, o) triples) and is made ready
     * or excepted, and the procedure receives each element and then finished, or the failure.
     */
    public static void computeForEach(ReadGraphImpl graph, int r1, int r2, Statements entry, TripleIntProcedure procedure) throws DatabaseException {
        throw new UnsupportedOperationException("TODO: as Objects, delivering (subject, predicate-found, object) triples");
    }

    @Override
    Object performFromCache(ReadGraphImpl graph, TripleIntProcedure procedure) throws DatabaseException {
        Object outcome = outcome();
        if (isFailure(outcome)) {
            if (procedure != null) handleException(graph, procedure, outcome);
            return valueOf(outcome);
        }
        ((IntArray) outcome).deliverTriples(graph, procedure);
        return outcome;
    }

    /** The keys in their order, as {@link StatementsFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
