package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

/**
 * The superrelations of a relation, the relation itself excluded: the transitive closure of SubrelationOf.
 */
public final class SuperRelations extends UnaryQueryP<IntSet> {

    public SuperRelations(int r) {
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
    public static void computeForEach(ReadGraphImpl graph, int r, SuperRelations entry, InternalProcedure<IntSet> originalProcedure) throws DatabaseException {
        QueryCache.deliverValue(graph, entry, originalProcedure, () -> {
            IntSet result = new IntSet(graph.processor.querySupport);
            IntArray direct = QueryCache.collect(p -> QueryCache.runnerDirectSuperRelations(graph, r, entry, null, p));
            for (int i = 0; i < direct.size(); i++) {
                result.add(direct.get(i));
                result.addAll(QueryCache.resultSuperRelations(graph, direct.get(i), entry, null));
            }
            return result;
        });
    }

    /** The keys of the set, as {@link SuperRelationsFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntSet) getResult()).toArray());
    }

}
