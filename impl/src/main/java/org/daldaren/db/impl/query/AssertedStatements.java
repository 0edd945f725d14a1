package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The statements of (subject, predicate) that the types of the subject assert.
 */
public final class AssertedStatements extends BinaryQuery<TripleIntProcedure> {

    public AssertedStatements(int r1, int r2) {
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
    public static void computeForEach(ReadGraphImpl graph, int r1, int r2, AssertedStatements entry, TripleIntProcedure procedure) throws DatabaseException {
        QueryCache.deliverInts(graph, entry, procedure, true, () -> {
            IntArray result = new IntArray();
            int hasPredicate = QueryCache.layer0(graph, "HasPredicate");
            int hasObject = QueryCache.layer0(graph, "HasObject");
            for (int type : QueryCache.resultSuperTypes(graph, r1, entry, null).toArray()) {
                IntArray assertions = QueryCache.directObjects(graph, type, graph.processor.getAsserts(), entry);
                for (int i = 0; i < assertions.size(); i++) {
                    IntArray predicates = QueryCache.directObjects(graph, assertions.get(i), hasPredicate, entry);
                    for (int j = 0; j < predicates.size(); j++) {
                        int p = predicates.get(j);
                        if (p != r2 && !QueryCache.resultSuperRelations(graph, p, entry, null).contains(r2)) continue;
                        IntArray objects = QueryCache.directObjects(graph, assertions.get(i), hasObject, entry);
                        for (int k = 0; k < objects.size(); k++) {
                            result.add(r1);
                            result.add(p);
                            result.add(objects.get(k));
                        }
                    }
                }
            }
            return result;
        });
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

    /** The keys in their order, as {@link AssertedStatementsFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
