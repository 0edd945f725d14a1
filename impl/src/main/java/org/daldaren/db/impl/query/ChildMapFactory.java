/*
 * Rebuilds ChildMap cache entries from a serialized query stream. The deserializer reads the key
 * and creates the map; readValue then fills the map with a count of name and child pairs.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.ObjectResourceIdMap;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads ChildMap records: a resource, then the count of its children and each name with its child.
 */
public class ChildMapFactory implements QueryFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        return (T) ((QueryDeserializerImpl) deserializer).readChildMap();
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl) deserializer;
        ObjectResourceIdMap<String> result = d.createChildMap();
        for (int n = d.readLE4(); n > 0; n--) {
            // The name must be read before the child's resource because each pair is stored in
            // that order in the stream. A count of zero or less leaves the map empty.
            String name = d.readString();
            result.putId(name, d.readResourceI());
        }
        return result;
    }

}
