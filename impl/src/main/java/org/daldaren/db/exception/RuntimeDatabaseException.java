/*
 * The unchecked counterpart of DatabaseException, extending RuntimeException. Handlers of
 * DatabaseException do not catch it, and it needs no throws clause.
 */
package org.daldaren.db.exception;

/**
 * The unchecked failure of a database operation.
 */
public class RuntimeDatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuntimeDatabaseException(String message) {
        super(message);
    }

    public RuntimeDatabaseException(Throwable cause) {
        super(cause);
    }

    public RuntimeDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
