package org.daldaren.db.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

/**
 * A synchronous read request with one result of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface Read<T> {

    /** Computes the result, reading through the graph it is given. */
    T perform(ReadGraph graph) throws DatabaseException;

}
