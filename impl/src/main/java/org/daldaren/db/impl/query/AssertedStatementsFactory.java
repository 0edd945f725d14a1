/*
 * Rebuilds AssertedStatements cache entries from a serialized query stream. The deserializer reads
 * the key itself; readValue reads a count and then that many resources into one flat IntArray.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.QueryDeserializer;
import org.daldaren.db.request.QueryFactory;

/**
 * Reads AssertedStatements records: a subject and a predicate, then the asserted triples.
 */
public class AssertedStatementsFactory implements QueryFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readKey(QueryDeserializer deserializer) throws DatabaseException {
        return (T) ((QueryDeserializerImpl) deserializer).readAssertedStatements();
    }

    @Override
    public Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException {
        QueryDeserializerImpl d = (QueryDeserializerImpl) deserializer;
        IntArray result = new IntArray();
        // The count is of single resources, not triples: a count of 6 reads six ints, which is two
        // (s, p, o) triples in the layout that deliverTriples walks.
        for (int n = d.readLE4(); n > 0; n--) result.add(d.readResourceI());
        return result;
    }

}
