package org.daldaren.db.procedure;

/**
 * A listener of a request's result. The engine keeps it registered until it is disposed.
 */
public interface ListenerBase {

    /**
     * Whether the listener is disposed. It does not throw: a listener that cannot tell counts as
     * disposed.
     */
    boolean safeIsDisposed();

}
