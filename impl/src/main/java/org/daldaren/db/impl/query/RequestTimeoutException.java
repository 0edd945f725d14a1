package org.daldaren.db.impl.query;

import org.daldaren.db.exception.DatabaseException;

/**
 * Signals that a database request timed out.
 */
public class RequestTimeoutException extends DatabaseException {

    private static final long serialVersionUID = -3547198630412760831L;

    public RequestTimeoutException(String message) {
        super(message);
    }

    /**
     * True if the throwable (or any cause in its chain) is a
     * RequestTimeoutException.
     * <p>
     * Fully defensive: it never throws, and the cause chain walk is bounded.
     */
    public static boolean isTimeout(Throwable t) {
        // The catch covers getCause overrides that throw, so the method still returns a result.
        try {
            Throwable cur = t;
            // The 32-step bound ends the walk on a cyclic cause chain. A null argument returns
            // false.
            for (int i = 0; cur != null && i < 32; ++i) {
                if (cur instanceof RequestTimeoutException)
                    return true;
                cur = cur.getCause();
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

}
