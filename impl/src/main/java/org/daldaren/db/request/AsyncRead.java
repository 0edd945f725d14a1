package org.daldaren.db.request;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.procedure.AsyncProcedure;

/**
 * An asynchronous read request with one result of type T. The engine caches its result with the request as the key, so a request implements equals and hashCode.
 */
public interface AsyncRead<T> {

    /** Computes the result, reading through the graph it is given, and hands it to the procedure. */
    void perform(AsyncReadGraph graph, AsyncProcedure<T> procedure);

}
