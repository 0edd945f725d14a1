/*
 * The root checked exception of database operations. Its three constructors hand the message, the
 * cause or both unchanged to Exception.
 */
package org.daldaren.db.exception;

/**
 * The checked failure of a database operation.
 */
public class DatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
