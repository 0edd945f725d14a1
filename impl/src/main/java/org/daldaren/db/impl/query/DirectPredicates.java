package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

/**
 * The predicates a resource holds statements of directly.
 */
public final class DirectPredicates extends UnaryQueryP<IntSet> {

    public DirectPredicates(int r) {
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
    public static void computeForEach(ReadGraphImpl graph, int r, DirectPredicates entry, InternalProcedure<IntSet> originalProcedure) throws DatabaseException {
        InternalProcedure<IntSet> procedure = entry != null ? entry : originalProcedure;
        IntSet result = new IntSet(graph.processor.querySupport);
        Throwable[] failure = new Throwable[1];
        graph.processor.querySupport.getPredicates(graph, r, new IntProcedure() {
            @Override public void execute(ReadGraphImpl graph, int p) { result.add(p); }
            @Override public void finished(ReadGraphImpl graph) {}
            @Override public void exception(ReadGraphImpl graph, Throwable t) { failure[0] = t; }
        });
        if (procedure != null) {
            if (failure[0] != null) procedure.exception(graph, failure[0]);
            else procedure.execute(graph, result);
        }
        if (entry != null) entry.performFromCache(graph, originalProcedure);
    }

    /** The keys of the set, as {@link DirectPredicatesFactory} reads them. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addResources(((IntSet) getResult()).toArray());
    }

}
