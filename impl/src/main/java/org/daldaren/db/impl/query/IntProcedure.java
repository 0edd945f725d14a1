package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * Receives the resource keys a query finds, one by one, then the end or the failure.
 */
public interface IntProcedure {

    void execute(ReadGraphImpl graph, int i) throws DatabaseException;

    void finished(ReadGraphImpl graph) throws DatabaseException;

    void exception(ReadGraphImpl graph, Throwable throwable) throws DatabaseException;

}
