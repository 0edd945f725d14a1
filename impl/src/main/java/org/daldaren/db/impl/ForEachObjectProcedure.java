package org.daldaren.db.impl;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * Receives the objects that {@link ClusterI#forObjects(ReadGraphImpl, int, ForEachObjectProcedure)}
 * finds, one by one, then the end.
 */
public interface ForEachObjectProcedure {

    void execute(ReadGraphImpl graph, int object) throws DatabaseException;

    void finished(ReadGraphImpl graph) throws DatabaseException;

}
