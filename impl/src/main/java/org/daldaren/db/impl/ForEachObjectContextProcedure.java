package org.daldaren.db.impl;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * As {@link ForEachObjectProcedure}, with a context handed to each call.
 */
public interface ForEachObjectContextProcedure<C> {

    void execute(ReadGraphImpl graph, C context, int object) throws DatabaseException;

    void finished(ReadGraphImpl graph, C context) throws DatabaseException;

}
