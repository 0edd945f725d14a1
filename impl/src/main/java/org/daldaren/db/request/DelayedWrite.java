package org.daldaren.db.request;

/**
 * A write request whose writes the session applies after its body has run, so the body reads the graph as it was before.
 */
public interface DelayedWrite {
}
