package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The predicates that the types of a resource assert statements of.
 */
public final class AssertedPredicates extends UnaryQuery<IntProcedure> {

    public AssertedPredicates(int r) {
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
     * Computes the result; with an entry, the entry stores it (an IntArray) and is made ready
     * or excepted, and the procedure receives each element and then finished, or the failure.
     */
    public static void computeForEach(ReadGraphImpl graph, int r, AssertedPredicates entry, IntProcedure procedure) throws DatabaseException {
        QueryCache.deliverInts(graph, entry, procedure, false, () -> {
            IntSet seen = new IntSet(graph.processor.querySupport);
            IntArray result = new IntArray();
            int hasPredicate = QueryCache.layer0(graph, "HasPredicate");
            for (int type : QueryCache.resultSuperTypes(graph, r, entry, null).toArray()) {
                IntArray assertions = QueryCache.directObjects(graph, type, graph.processor.getAsserts(), entry);
                for (int i = 0; i < assertions.size(); i++) {
                    IntArray predicates = QueryCache.directObjects(graph, assertions.get(i), hasPredicate, entry);
                    for (int j = 0; j < predicates.size(); j++)
                        if (seen.add(predicates.get(j))) result.add(predicates.get(j));
                }
            }
            return result;
        });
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

    /** The keys in their order, as {@link AssertedPredicatesFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
