package org.daldaren.db.request;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.procedure.AsyncMultiProcedure;

/**
 * An asynchronous read request with many results of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface AsyncMultiRead<T> {

    /** Computes the results, reading through the graph it is given, and hands each to the procedure, then finished. */
    void perform(AsyncReadGraph graph, AsyncMultiProcedure<T> procedure);

}
