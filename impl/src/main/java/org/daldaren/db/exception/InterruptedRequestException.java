/*
 * Signals that a request was interrupted before completing, as a checked DatabaseException. It has
 * message, cause and combined constructors.
 */
package org.daldaren.db.exception;

/**
 * A request was interrupted before it completed.
 */
public class InterruptedRequestException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public InterruptedRequestException(String message) {
        super(message);
    }

    public InterruptedRequestException(Throwable cause) {
        super(cause);
    }

    public InterruptedRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
