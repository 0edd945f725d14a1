/*
 * A checked DatabaseException for a cancelled transaction. Its constructors pass a message, a
 * cause or both to DatabaseException, so its handlers catch it.
 */
package org.daldaren.db.exception;

/**
 * The running transaction was cancelled.
 */
public class CancelTransactionException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public CancelTransactionException(String message) {
        super(message);
    }

    public CancelTransactionException(Throwable cause) {
        super(cause);
    }

    public CancelTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
