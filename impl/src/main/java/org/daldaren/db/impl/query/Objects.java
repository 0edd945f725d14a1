package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * The objects of (subject, predicate), through the predicate and its subrelations, asserted ones included.
 */
public final class Objects extends BinaryQuery<IntProcedure> {

    public Objects(int r1, int r2) {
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
     * Computes the result; with an entry, the entry stores it (an IntArray) and is made ready
     * or excepted, and the procedure receives each element and then finished, or the failure.
     */
    public static void computeForEach(ReadGraphImpl graph, int r1, int r2, Objects entry, IntProcedure procedure) throws DatabaseException {
        QueryCache.deliverInts(graph, entry, procedure, false, () -> {
            IntArray triples = Statements.triples(graph, r1, r2, entry);
            IntSet seen = new IntSet(graph.processor.querySupport);
            IntArray result = new IntArray();
            for (int i = 2; i < triples.size(); i += 3)
                if (seen.add(triples.get(i))) result.add(triples.get(i));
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

    /** The keys in their order, as {@link ObjectsFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntArray) getResult()).toArray());
    }

}
