package org.daldaren.databoard.serialization;

import java.io.IOException;

/**
 * Bytes that were read could not be decoded to a value.
 */
public class SerializationException extends IOException {

    private static final long serialVersionUID = 1L;

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

}
