package org.daldaren.db.request;

/**
 * An asynchronous read request with one result of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface AsyncRead<T> {
}
