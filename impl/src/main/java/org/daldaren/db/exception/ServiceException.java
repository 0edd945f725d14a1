/*
 * A checked DatabaseException for a service that failed a request. DelayedReadOfOwnWrite extends
 * it, so handlers of this type also catch that.
 */
package org.daldaren.db.exception;

/**
 * A database service failed to serve a request.
 */
public class ServiceException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
