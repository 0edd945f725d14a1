package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The elements of an ordered set, in order: the chain of its list relation from the set back to itself.
 */
public final class OrderedSet extends UnaryQuery<IntProcedure> {

    public OrderedSet(int r) {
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
    public static void computeForEach(ReadGraphImpl graph, int r, OrderedSet entry, IntProcedure procedure) throws DatabaseException {
        QueryCache.deliverInts(graph, entry, procedure, false, () -> {
            IntArray result = new IntArray();
            IntSet seen = new IntSet(graph.processor.querySupport, r);
            for (int current = r;;) {
                IntArray next = QueryCache.directObjects(graph, current, r, entry);
                if (next.size() == 0 || !seen.add(next.get(0))) return result;
                current = next.get(0);
                result.add(current);
            }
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

    /** The keys in their order, as {@link OrderedSetFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
