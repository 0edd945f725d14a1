package org.daldaren.db.request;

/**
 * A synchronous read request with one result of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface Read<T> {
}
