package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;

/**
 * What the update walk asks of a cached query: to compute its result again, to leave the cache,
 * and its update type.
 */
public interface Query {

    /** Set in {@link #type()} when the query is recomputed at once when what it read changes. */
    int IMMEDIATE_UPDATE = 1;

    void recompute(ReadGraphImpl graph) throws DatabaseException;

    void removeEntry(QueryProcessor processor);

    int type();

}
