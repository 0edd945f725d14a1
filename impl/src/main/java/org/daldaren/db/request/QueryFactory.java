package org.daldaren.db.request;

import org.daldaren.db.exception.DatabaseException;

/**
 * Restores saved query cache entries of one kind. The factory of the kind named by a
 * {@link QueryFactoryKey} is the class of its class id plus "Factory".
 */
public interface QueryFactory {

    /**
     * Reads the key of a record: the request or cache entry it was saved for.
     */
    <T> T readKey(QueryDeserializer deserializer) throws DatabaseException;

    /**
     * Reads the value of a record whose key was just read.
     */
    Object readValue(QueryDeserializer deserializer, Object key) throws DatabaseException;

    /**
     * Reads one record, its key and then its value, and stores it in the cache.
     */
    default void readEntry(QueryDeserializer deserializer) throws DatabaseException {
        Object key = readKey(deserializer);
        deserializer.store(key, readValue(deserializer, key));
    }

}
