package org.daldaren.db.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.SyncMultiProcedure;

/**
 * A synchronous read request with many results of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface MultiRead<T> {

    /** Computes the results, reading through the graph it is given, and hands each to the procedure, then finished. */
    void perform(ReadGraph graph, SyncMultiProcedure<T> procedure) throws DatabaseException;

}
