/*
 * Restores saved ValueQuery entries: readKey has the deserializer rebuild the query for the saved
 * resource, and readValue reads the byte array saved after it, which the default readEntry then
 * stores as that entry's result.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads ValueQuery records: a resource, then its value, null when it has none.
 */
public class ValueQueryFactory implements QueryFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        return (T) ((QueryDeserializerImpl) deserializer).readValueQuery();
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl) deserializer;
        return d.readByteArray();
    }

}
