/*
 * An IllegalAcornStateException subtype built from a message and a cause, so handlers can catch it
 * separately.
 */
package org.daldaren.acorn.exception;

public class PurgeAbortedException extends IllegalAcornStateException {

    private static final long serialVersionUID = -3187745407530951254L;

    public PurgeAbortedException(String message, Throwable cause) {
        super(message, cause);
    }

}
