/*
 * The checked failure of Acorn's internal state; ClusterLoadException and PurgeAbortedException
 * are its typed subclasses.
 */
package org.daldaren.acorn.exception;

/**
 * Acorn found its state unusable.
 */
public class IllegalAcornStateException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalAcornStateException(String message, Throwable cause) {
        super(message, cause);
    }

}
