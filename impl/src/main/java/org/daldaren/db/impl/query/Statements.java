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

    /** Recomputed at once when what it read changes; an unchanged result stops the update walk. */
    @Override
    public int type() {
        return IMMEDIATE_UPDATE;
    }

    /**
     * Computes the result; with an entry, the entry stores it (an IntArray of (s, p, o) triples) and is made ready
     * or excepted, and the procedure receives each element and then finished, or the failure.
     */
    public static void computeForEach(ReadGraphImpl graph, int r1, int r2, Statements entry, TripleIntProcedure procedure) throws DatabaseException {
        QueryCache.deliverInts(graph, entry, procedure, true, () -> triples(graph, r1, r2, entry));
    }

    /**
     * The (r1, p, o) triples of r1's statements whose predicate p is r2 or a subrelation of it, r2's
     * first; when there are none, the statements that r1's principal types assert, as
     * AssertedStatements gives them. Each read is a dependency of parent.
     */
    static IntArray triples(ReadGraphImpl graph, int r1, int r2, CacheEntry<?> parent) throws DatabaseException {
        IntArray result = new IntArray();
        IntSet predicates = QueryCache.resultDirectPredicates(graph, r1, parent, null);
        if (predicates.contains(r2)) add(result, r1, r2, QueryCache.directObjects(graph, r1, r2, parent));
        for (int p : predicates.toArray())
            if (p != r2 && QueryCache.resultSuperRelations(graph, p, parent, null).contains(r2))
                add(result, r1, p, QueryCache.directObjects(graph, r1, p, parent));
        if (result.size() > 0) return result;
        IntArray principal = QueryCache.collect(proc -> QueryCache.runnerPrincipalTypes(graph, r1, parent, null, proc));
        for (int i = 0; i < principal.size(); i++) {
            IntArray asserted = QueryCache.resultAssertedStatements(graph, principal.get(i), r2, parent, null);
            for (int j = 0; j < asserted.size(); j++) result.add(asserted.get(j));
        }
        return result;
    }

    private static void add(IntArray triples, int s, int p, IntArray objects) {
        for (int i = 0; i < objects.size(); i++) {
            triples.add(s);
            triples.add(p);
            triples.add(objects.get(i));
        }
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
