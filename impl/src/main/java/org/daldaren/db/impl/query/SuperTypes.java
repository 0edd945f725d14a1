package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

/**
 * The supertypes of a type, the type itself included: the transitive closure of Inherits.
 */
public final class SuperTypes extends UnaryQueryP<IntSet> {

    public SuperTypes(int r) {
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
    public static void computeForEach(ReadGraphImpl graph, int r, SuperTypes entry, InternalProcedure<IntSet> originalProcedure) throws DatabaseException {
        QueryCache.deliverValue(graph, entry, originalProcedure, () -> {
            IntSet result = new IntSet(graph.processor.querySupport, r);
            IntArray inherited = QueryCache.directObjects(graph, r, graph.processor.getInherits(), entry);
            for (int i = 0; i < inherited.size(); i++)
                result.addAll(QueryCache.resultSuperTypes(graph, inherited.get(i), entry, null));
            return result;
        });
    }

    /** The keys of the set, as {@link SuperTypesFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntSet) getResult()).toArray());
    }

}
