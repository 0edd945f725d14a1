/*
 * Rebuilds SuperRelations records for the query cache. The key is read by the deserializer's own
 * reader. The value is read into an IntSet built on the deserializer's qs, matching the keys that
 * SuperRelations.serializeValue writes from its set.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads SuperRelations records: a relation, then its superrelations as a set.
 */
public class SuperRelationsFactory implements QueryFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        return (T) ((QueryDeserializerImpl) deserializer).readSuperRelations();
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl) deserializer;
        IntSet result = new IntSet(d.qs);
        // The loop reads a little-endian 4-byte count, then that many resource keys; with a count
        // of zero or below, the set stays empty.
        for (int n = d.readLE4(); n > 0; n--) result.add(d.readResourceI());
        return result;
    }

}
