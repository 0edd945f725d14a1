package org.daldaren.db.procedure;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

/**
 * Receives the results of a request one by one, then its end or its failure.
 */
public interface SyncMultiProcedure<T> {

    void execute(ReadGraph graph, T result) throws DatabaseException;

    void finished(ReadGraph graph) throws DatabaseException;

    void exception(ReadGraph graph, Throwable throwable) throws DatabaseException;

}
