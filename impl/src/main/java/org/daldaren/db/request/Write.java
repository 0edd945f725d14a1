package org.daldaren.db.request;

import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;

/**
 * A write request: the session runs it in a write transaction.
 */
public interface Write {

    void perform(WriteGraph graph) throws DatabaseException;

}
