/*
 * Rebuilds a cached DirectSuperRelations query: readKey reads one resource and takes the entry for
 * it from the deserializer's qc, and readValue reads a count and then that many resources, in the
 * order DirectSuperRelations.serializeValue wrote them.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads DirectSuperRelations records: a relation, then the objects of its SubrelationOf statements in order.
 */
public class DirectSuperRelationsFactory implements QueryFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        return (T) readDirectSuperRelations((QueryDeserializerImpl) deserializer);
    }

    private static DirectSuperRelations readDirectSuperRelations(QueryDeserializerImpl d) throws DatabaseException {
        int r = d.readResourceI();
        // The resource read is used twice: to pick the object from qc and as the key of the entry
        // requested from it.
        return d.qc.get(r).getOrCreateDirectSuperRelations(r);
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl) deserializer;
        IntArray result = new IntArray();
        // A count of zero or less leaves the list empty, and repeated keys are kept.
        for (int n = d.readLE4(); n > 0; n--) result.add(d.readResourceI());
        return result;
    }

}
