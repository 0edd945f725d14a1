package org.daldaren.db.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.procedure.Procedure;

/**
 * A read of a value that lives outside the graph, of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface ExternalRead<T> {

    /**
     * Registers the procedure that receives the value: the current one (or the failure to get it)
     * before this call returns, and then each new value whenever it changes.
     */
    void register(ReadGraph graph, Procedure<T> procedure);

}
