package org.daldaren.db.procedure;

import org.daldaren.db.AsyncReadGraph;

/**
 * Receives the results of an asynchronous request one by one, then its end or its failure.
 */
public interface AsyncMultiProcedure<T> {

    void execute(AsyncReadGraph graph, T result);

    void finished(AsyncReadGraph graph);

    void exception(AsyncReadGraph graph, Throwable throwable);

}
