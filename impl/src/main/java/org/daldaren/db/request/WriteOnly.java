package org.daldaren.db.request;

/**
 * A write request that writes without reading the graph.
 */
public interface WriteOnly {
}
