/*
 * Rebuilds URIToResource records for the query cache: the URI key through readURIToResource, and
 * the resource it named as the value. Both methods cast to QueryDeserializerImpl.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads URIToResource records: a URI, then the resource it names, 0 for none.
 */
public class URIToResourceFactory implements QueryFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        return (T) ((QueryDeserializerImpl) deserializer).readURIToResource();
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl) deserializer;
        // The value is one resource key with no count prefix, unlike the set factories.
        return d.readResourceI();
    }

}
