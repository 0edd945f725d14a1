package org.daldaren.db.procedure;

/**
 * Receives the single result of a request, or its failure.
 */
public interface Procedure<T> {

    void execute(T result);

    void exception(Throwable throwable);

}
