package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * Receives the statements a query finds as (subject, predicate, object) keys, then the end or the
 * failure.
 */
public interface TripleIntProcedure {

    void execute(ReadGraphImpl graph, int s, int p, int o) throws DatabaseException;

    void finished(ReadGraphImpl graph) throws DatabaseException;

    void exception(ReadGraphImpl graph, Throwable throwable) throws DatabaseException;

}
