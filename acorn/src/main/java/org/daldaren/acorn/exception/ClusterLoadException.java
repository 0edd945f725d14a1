/*
 * An IllegalAcornStateException subtype built from a message and a cause, so handlers can catch it
 * separately.
 */
package org.daldaren.acorn.exception;

public class ClusterLoadException extends IllegalAcornStateException {

    private static final long serialVersionUID = 4630960522131637347L;

    public ClusterLoadException(String message, Throwable cause) {
        super(message, cause);
    }

}
