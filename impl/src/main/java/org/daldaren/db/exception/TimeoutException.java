/*
 * Signals that a request did not complete in time, as a checked DatabaseException. It has message,
 * cause and combined constructors.
 */
package org.daldaren.db.exception;

/**
 * A request did not complete in time.
 */
public class TimeoutException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
