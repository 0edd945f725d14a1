package org.daldaren.db;

/**
 * The graph as an asynchronous request sees it. Callbacks of asynchronous procedures receive it
 * and hand it on; the engine's read graph implements it.
 */
public interface AsyncReadGraph {
}
