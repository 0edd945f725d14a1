package org.daldaren.db.request;

/**
 * A read of a value that lives outside the graph, of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface ExternalRead<T> {
}
