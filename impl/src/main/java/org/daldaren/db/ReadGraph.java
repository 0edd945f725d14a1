package org.daldaren.db;

import org.daldaren.databoard.binding.Binding;
import org.daldaren.db.exception.DatabaseException;

/**
 * The graph as a synchronous read request sees it.
 */
public interface ReadGraph {

    /**
     * The value of a literal resource, read with the given binding, or null when it has none.
     */
    <T> T getPossibleValue(Resource resource, Binding binding) throws DatabaseException;

    /**
     * The service of the given type that the session offers.
     */
    <T> T getService(Class<T> api);

}
