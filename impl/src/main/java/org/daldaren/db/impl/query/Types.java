package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

/**
 * The types of a resource: the objects of its InstanceOf statements and all their supertypes.
 */
public final class Types extends UnaryQueryP<IntSet> {

    public Types(int r) {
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
    public static void computeForEach(ReadGraphImpl graph, int r, Types entry, InternalProcedure<IntSet> originalProcedure) throws DatabaseException {
        QueryCache.deliverValue(graph, entry, originalProcedure, () -> {
            IntSet result = new IntSet(graph.processor.querySupport);
            IntArray principal = QueryCache.collect(p -> QueryCache.runnerPrincipalTypes(graph, r, entry, null, p));
            for (int i = 0; i < principal.size(); i++)
                result.addAll(QueryCache.resultSuperTypes(graph, principal.get(i), entry, null));
            return result;
        });
    }

    /** The keys of the set, as {@link TypesFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntSet) getResult()).toArray());
    }

}
