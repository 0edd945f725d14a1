package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The relations a relation is a direct subrelation of: the objects of its SubrelationOf statements.
 */
public final class DirectSuperRelations extends UnaryQuery<IntProcedure> {

    public DirectSuperRelations(int r) {
        super(r);
    }

    @Override
    public void removeEntry(QueryProcessor processor) {
        QueryCache.remove(processor, this);
    }

    @Override
    public void recompute(ReadGraphImpl graph) throws DatabaseException {
        computeForEach(graph, id, this, null);
    }

    /**
     * Computes the result as {@link DirectObjects} does for (r, SubrelationOf); with an entry, the
     * entry stores it (an IntArray) and is made ready or excepted, and the procedure receives each
     * element and then finished, or the failure.
     */
    public static void computeForEach(ReadGraphImpl graph, int r, DirectSuperRelations entry, IntProcedure procedure) throws DatabaseException {
        DirectObjects.computeForEach(graph, r, graph.processor.getSubrelationOf(), entry, procedure);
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

    /** The keys in their order, as {@link DirectSuperRelationsFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
