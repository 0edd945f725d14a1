package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The principal types of a resource: the objects of its InstanceOf statements, less those that another of them inherits.
 */
public final class PrincipalTypes extends UnaryQuery<IntProcedure> {

    public PrincipalTypes(int r) {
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
    public static void computeForEach(ReadGraphImpl graph, int r, PrincipalTypes entry, IntProcedure procedure) throws DatabaseException {
        QueryCache.deliverInts(graph, entry, procedure, false, () -> {
            IntArray types = QueryCache.directObjects(graph, r, graph.processor.getInstanceOf(), entry);
            IntArray result = new IntArray();
            outer: for (int i = 0; i < types.size(); i++) {
                int type = types.get(i);
                for (int j = 0; j < types.size(); j++) {
                    int other = types.get(j);
                    if (other != type && QueryCache.resultSuperTypes(graph, other, entry, null).contains(type)) continue outer;
                }
                result.add(type);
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

    /** The keys in their order, as {@link PrincipalTypesFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
