/*
 * Signals a read of a cluster that does not exist, as a checked DatabaseException. It takes a
 * message, a cause, or both.
 */
package org.daldaren.db.exception;

/**
 * A cluster that a request reads does not exist.
 */
public class ClusterDoesNotExistException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public ClusterDoesNotExistException(String message) {
        super(message);
    }

    public ClusterDoesNotExistException(Throwable cause) {
        super(cause);
    }

    public ClusterDoesNotExistException(String message, Throwable cause) {
        super(message, cause);
    }
}
