package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

/**
 * The predicates a resource has statements of, directly or by assertion of one of its types.
 */
public final class Predicates extends UnaryQueryP<IntSet> {

    public Predicates(int r) {
        super(r);
    }

    @Override
    public void removeEntry(QueryProcessor processor) {
        QueryCache.remove(processor, this);
    }

    @Override
    public void compute(ReadGraphImpl graph, InternalProcedure<IntSet> procedure) throws DatabaseException {
        computeForEach(graph, id, this, procedure);
    }

    /**
     * Computes the result of r; with an entry, the entry receives it and then hands it to the
     * procedure, without one the procedure receives it directly.
     */
    public static void computeForEach(ReadGraphImpl graph, int r, Predicates entry, InternalProcedure<IntSet> originalProcedure) throws DatabaseException {
        QueryCache.deliverValue(graph, entry, originalProcedure, () -> {
            IntSet result = new IntSet(graph.processor.querySupport);
            result.addAll(QueryCache.resultDirectPredicates(graph, r, entry, null));
            IntArray principal = QueryCache.collect(p -> QueryCache.runnerPrincipalTypes(graph, r, entry, null, p));
            for (int i = 0; i < principal.size(); i++) {
                int type = principal.get(i);
                IntArray asserted = QueryCache.collect(p -> QueryCache.runnerAssertedPredicates(graph, type, entry, null, p));
                for (int j = 0; j < asserted.size(); j++) result.add(asserted.get(j));
            }
            return result;
        });
    }

    /** The keys of the set, as {@link PredicatesFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntSet) getResult()).toArray());
    }

}
