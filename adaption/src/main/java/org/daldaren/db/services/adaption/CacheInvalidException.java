package org.daldaren.db.services.adaption;

/**
 * Thrown when the adapter cache cannot be used and the definitions must be read again.
 */
public class CacheInvalidException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheInvalidException(String message) {
        super(message);
    }

    public CacheInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

}
