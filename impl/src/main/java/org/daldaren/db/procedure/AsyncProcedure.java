package org.daldaren.db.procedure;

import org.daldaren.db.AsyncReadGraph;

/**
 * Receives the single result of an asynchronous request, or its failure.
 */
public interface AsyncProcedure<T> {

    void execute(AsyncReadGraph graph, T result);

    void exception(AsyncReadGraph graph, Throwable throwable);

}
