package org.daldaren.db.impl.procedure;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * Receives the single result of an engine-internal query, or its failure.
 */
public interface InternalProcedure<T> {

    void execute(ReadGraphImpl graph, T result) throws DatabaseException;

    void exception(ReadGraphImpl graph, Throwable throwable) throws DatabaseException;

}
