package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;

/**
 * The value of a literal resource, or null when it has none.
 */
public final class ValueQuery extends UnaryQueryP<byte[]> {

    public ValueQuery(int r) {
        super(r);
    }

    @Override
    public void removeEntry(QueryProcessor processor) {
        QueryCache.remove(processor, this);
    }

    @Override
    public void compute(ReadGraphImpl graph, InternalProcedure<byte[]> procedure) throws DatabaseException {
        computeForEach(graph, id, this, procedure);
    }

    /**
     * Computes the result of r; with an entry, the entry receives it and then hands it to the
     * procedure, without one the procedure receives it directly.
     */
    public static void computeForEach(ReadGraphImpl graph, int r, ValueQuery entry, InternalProcedure<byte[]> originalProcedure) throws DatabaseException {
        InternalProcedure<byte[]> procedure = entry != null ? entry : originalProcedure;
        byte[] value = null;
        Throwable failure = null;
        try {
            value = graph.processor.querySupport.getValue(graph, r);
        } catch (Throwable t) {
            failure = t;
        }
        if (procedure != null) {
            if (failure != null) procedure.exception(graph, failure);
            else procedure.execute(graph, value);
        }
        if (entry != null) entry.performFromCache(graph, originalProcedure);
    }

    /** The value, null as -1, as {@link ValueQueryFactory} reads it. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        serializer.addByteArray(getResult());
    }

}
