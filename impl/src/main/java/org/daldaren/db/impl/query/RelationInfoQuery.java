package org.daldaren.db.impl.query;

import org.daldaren.db.RelationInfo;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.procedure.InternalProcedure;
import org.daldaren.db.request.QueryFactoryKey;

/**
 * What is known of a relation: whether it is functional, final, asserted.
 */
public final class RelationInfoQuery extends UnaryQueryP<RelationInfo> {

    public RelationInfoQuery(int r) {
        super(r);
    }

    @Override
    public void removeEntry(QueryProcessor processor) {
        QueryCache.remove(processor, this);
    }

    @Override
    public void compute(ReadGraphImpl graph, InternalProcedure<RelationInfo> procedure) throws DatabaseException {
        computeForEach(graph, id, this, procedure);
    }

    /**
     * Computes the result of r; with an entry, the entry receives it and then hands it to the
     * procedure, without one the procedure receives it directly.
     */
    public static void computeForEach(ReadGraphImpl graph, int r, RelationInfoQuery entry, InternalProcedure<RelationInfo> originalProcedure) throws DatabaseException {
        QueryCache.deliverValue(graph, entry, originalProcedure, () -> {
            int functional = QueryCache.layer0(graph, "FunctionalRelation");
            boolean isFunctional = functional != 0 && QueryCache.resultTypes(graph, r, entry, null).contains(functional);
            boolean isFinal = QueryCache.directObjects(graph, r, QueryCache.layer0(graph, "SuperrelationOf"), entry).size() == 0;
            boolean isAsserted = QueryCache.directObjects(graph, r, QueryCache.layer0(graph, "HasPredicateInverse"), entry).size() > 0;
            return new RelationInfo(r, isFunctional, isFinal, isAsserted);
        });
    }

    /** Named as version 2, whose factory, {@link RelationInfoQueryV2Factory}, reads the records. */
    @Override
    public QueryFactoryKey classId() {
        return new QueryFactoryKey("org.daldaren.db.impl", "org.daldaren.db.impl.query.RelationInfoQueryV2");
    }

    /** The functional, final and asserted flags, a byte each. */
    @Override
    public void serializeValue(QuerySerializerImpl serializer) {
        RelationInfo info = getResult();
        serializer.addByte((byte) (info.isFunctional ? 1 : 0));
        serializer.addByte((byte) (info.isFinal ? 1 : 0));
        serializer.addByte((byte) (info.isAsserted ? 1 : 0));
    }

}
