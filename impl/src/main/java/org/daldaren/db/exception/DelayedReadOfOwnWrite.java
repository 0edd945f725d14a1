package org.daldaren.db.exception;

/**
 * A delayed write read what it wrote itself, which it would see in its old state.
 */
public class DelayedReadOfOwnWrite extends ServiceException {

    private static final long serialVersionUID = 1L;

    public DelayedReadOfOwnWrite(String message) {
        super(message);
    }

    public DelayedReadOfOwnWrite(Throwable cause) {
        super(cause);
    }

    public DelayedReadOfOwnWrite(String message, Throwable cause) {
        super(message, cause);
    }
}
