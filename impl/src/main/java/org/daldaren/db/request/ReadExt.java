package org.daldaren.db.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

/**
 * A request that tells whether its result can be cached.
 */
public interface ReadExt {

    /**
     * Whether the result stays the same as long as the session runs, so that it can be cached.
     */
    boolean isImmutable(ReadGraph graph) throws DatabaseException;

}
