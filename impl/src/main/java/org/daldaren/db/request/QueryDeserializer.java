package org.daldaren.db.request;

/**
 * Reads the saved records of a query cache back: a {@link QueryFactory} reads a key and its value
 * with it and stores them as an entry of the cache.
 */
public interface QueryDeserializer {

    /**
     * Reads a byte array, written as its length followed by its bytes; null when it was saved as
     * null.
     */
    byte[] readByteArray();

    /**
     * Stores the value as the result of the entry the key names.
     */
    <K, V> void store(K key, V value);

}
