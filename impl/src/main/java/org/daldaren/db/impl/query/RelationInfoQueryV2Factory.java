/*
 * Rebuilds relation-info entries from serialized form: readKey passes reading to the
 * implementation deserializer, and readValue combines three flag bytes with the id of the key read
 * earlier.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.RelationInfo;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads RelationInfoQuery keys and their RelationInfo values (functional, final and asserted flags).
 */
public class RelationInfoQueryV2Factory implements QueryFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl)deserializer;
        return (T)d.readRelationInfoQuery();
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object v) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl)deserializer;

        // Read in this order: functional, final, asserted; only a byte equal to 1 means true.
        int isFunctional = d.readByte();
        int isFinal = d.readByte();
        int isAsserted = d.readByte();

        // v must be the RelationInfoQuery key read by readKey, since the value bytes carry no id.
        RelationInfoQuery relationInfoQuery = (RelationInfoQuery)v;
        int id = relationInfoQuery.id;

        return new RelationInfo(id, isFunctional == 1, isFinal == 1, isAsserted == 1);
    }
}
