/*
 * Reads persisted principal-types records; both methods cast the deserializer to
 * QueryDeserializerImpl, so any other implementation fails the cast.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads PrincipalTypes records: a resource, then its principal types in order.
 */
public class PrincipalTypesFactory implements QueryFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        return (T) ((QueryDeserializerImpl) deserializer).readPrincipalTypes();
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl) deserializer;
        IntArray result = new IntArray();
        // A count of 0 or less gives an empty array; a count of 2 makes two readResourceI calls,
        // added in stream order.
        for (int n = d.readLE4(); n > 0; n--) result.add(d.readResourceI());
        return result;
    }

}
