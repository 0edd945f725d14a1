package org.daldaren.db.request;

/**
 * A synchronous read request with many results of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface MultiRead<T> {
}
