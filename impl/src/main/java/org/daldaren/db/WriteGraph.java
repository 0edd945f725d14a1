package org.daldaren.db;

/**
 * The graph as a write request sees it: it reads as a {@link ReadGraph} does.
 */
public interface WriteGraph extends ReadGraph {
}
