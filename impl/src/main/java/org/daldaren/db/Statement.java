package org.daldaren.db;

/**
 * A statement of the graph: a subject, a predicate and an object.
 */
public interface Statement {
}
